// Stand-in for the mail server FeedbackActivity sends its feedback to: an SMTP receiver
// (subethasmtp) on a free loopback port that accepts any sender, recipient and login (it offers
// AUTH PLAIN/LOGIN, no STARTTLS) and keeps every message it is given, decoded, for tests to read.
package stubserver;

import jakarta.mail.Address;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;

import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.UsernamePasswordValidator;
import org.subethamail.smtp.MessageContext;
import org.subethamail.smtp.helper.SimpleMessageListener;
import org.subethamail.smtp.server.SMTPServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public final class MailReceiver {

    /** One received message: envelope sender and recipient, decoded subject and text body. */
    public static final class Mail {
        public final String from;
        public final String to;
        public final String subject;
        public final String body;
        public final String contentType;
        public final byte[] raw;

        Mail(String from, String to, String subject, String body, String contentType, byte[] raw) {
            this.from = from;
            this.to = to;
            this.subject = subject;
            this.body = body;
            this.contentType = contentType;
            this.raw = raw;
        }

        @Override
        public String toString() {
            return "Mail{from=" + from + ", to=" + to + ", subject=" + subject + ", body=" + body + "}";
        }
    }

    private final List<Mail> mails = Collections.synchronizedList(new ArrayList<Mail>());
    private final SMTPServer server;

    MailReceiver() throws IOException {
        UsernamePasswordValidator anyLogin = new UsernamePasswordValidator() {
            @Override
            public void login(String username, String password, MessageContext context) {
                // every login is accepted
            }
        };
        SimpleMessageListener keep = new SimpleMessageListener() {
            @Override
            public boolean accept(String from, String recipient) {
                return true;
            }

            @Override
            public void deliver(String from, String recipient, InputStream data) throws IOException {
                byte[] raw = Http.readAll(data);
                mails.add(decode(from, recipient, raw));
            }
        };
        server = SMTPServer.port(0)
                .bindAddress(InetAddress.getByName("127.0.0.1"))
                .hostName("localhost")
                .simpleMessageListener(keep)
                .authenticationHandlerFactory(new EasyAuthenticationHandlerFactory(anyLogin))
                .build();
        server.start();
    }

    int port() {
        return server.getPortAllocated();
    }

    void stop() {
        server.stop();
    }

    List<Mail> mails() {
        synchronized (mails) {
            return new ArrayList<>(mails);
        }
    }

    private static Mail decode(String from, String to, byte[] raw) {
        String subject = "";
        String body = "";
        String type = "";
        try {
            MimeMessage m = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw));
            subject = m.getSubject() == null ? "" : m.getSubject();
            Address[] f = m.getFrom();
            if ((from == null || from.isEmpty()) && f != null && f.length > 0) {
                from = f[0].toString();
            }
            type = m.getContentType() == null ? "" : m.getContentType();
            body = text(m);
        } catch (Exception e) {
            body = new String(raw, StandardCharsets.UTF_8);
        }
        return new Mail(from, to, subject, body, type, raw);
    }

    /** The text of a part: its transfer encoding undone and its charset applied; for a
     *  multipart, the first text part. */
    private static String text(Part p) throws Exception {
        String ct = p.getContentType() == null ? "text/plain" : p.getContentType();
        ContentType type = new ContentType(ct);
        if (type.getPrimaryType().equalsIgnoreCase("multipart")) {
            Multipart mp = (Multipart) p.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                String t = text(mp.getBodyPart(i));
                if (!t.isEmpty()) {
                    return t;
                }
            }
            return "";
        }
        InputStream in;
        String enc;
        if (p instanceof MimeMessage) {
            in = ((MimeMessage) p).getRawInputStream();
            enc = ((MimeMessage) p).getEncoding();
        } else if (p instanceof jakarta.mail.internet.MimeBodyPart) {
            in = ((jakarta.mail.internet.MimeBodyPart) p).getRawInputStream();
            enc = ((jakarta.mail.internet.MimeBodyPart) p).getEncoding();
        } else {
            return String.valueOf(p.getContent());
        }
        if (enc != null) {
            in = MimeUtility.decode(in, enc);
        }
        byte[] bytes = Http.readAll(in);
        String cs = type.getParameter("charset");
        Charset charset = StandardCharsets.UTF_8;
        if (cs != null) {
            try {
                charset = Charset.forName(MimeUtility.javaCharset(cs));
            } catch (RuntimeException e) {
                charset = StandardCharsets.UTF_8;
            }
        }
        return new String(bytes, charset);
    }
}
