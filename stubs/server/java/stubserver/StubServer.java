// Stand-in for the app's REST backend (http/HttpServer.java) and the other web services it calls:
// one loopback HTTP server answering
//   {base}/api/v1/...                     the REST API (base URL = the app's host setting)
//   {base}/download/{beta|release}/cattle/version.json and the APK it points to (version check)
//   {base}/tencent/ws/...                 place suggestion, nearby search, reverse geocode
//   {base}/amap/regeo, {base}/amap/weather  for the app-side AMap stand-in
// plus an SMTP receiver for the feedback mail. main() starts it for hand use; tests call start().
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {

    /** The app's own version (BuildConfig.VERSION_CODE / VERSION_NAME), offered by default. */
    public static final int APP_VERSION_CODE = 32;
    public static final String APP_VERSION_NAME = "1.0.32";

    private static volatile int offeredCode = APP_VERSION_CODE;
    private static volatile String offeredName = APP_VERSION_NAME;
    private static volatile int forcedCode = 0;

    private static final Pattern VERSION_PATH = Pattern.compile("/download/(beta|release)/cattle/version\\.json");
    private static final Pattern APK_PATH = Pattern.compile("/download/cattle-([^/]+)\\.apk");

    private final HttpServer http;
    private final ExecutorService pool;
    private final MailReceiver mail;
    private final Store store;
    private final RestApi api;
    private final Places places;
    private final boolean log;

    private StubServer(int port, boolean log) throws IOException {
        this.log = log;
        this.store = new Store(System.currentTimeMillis());
        this.api = new RestApi(store);
        this.places = new Places(store);
        this.mail = new MailReceiver();
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.pool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(pool);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        http.start();
    }

    // ------------------------------------------------------------------ API for tests

    /** Starts the server on 127.0.0.1 (port 0 = a free port) with its SMTP receiver. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port, Boolean.getBoolean("stub.log"));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Root of everything this server answers: http://127.0.0.1:PORT */
    public String rootUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The app's host setting (cattle.host.debug / cattle.host.release): http://127.0.0.1:PORT/api */
    public String baseUrl() {
        return rootUrl() + "/api";
    }

    public int smtpPort() {
        return mail.port();
    }

    public Store store() {
        return store;
    }

    /** Every mail the SMTP receiver got, oldest first. */
    public List<MailReceiver.Mail> mails() {
        return mail.mails();
    }

    /**
     * The Java system properties that point the app at this server, name to value:
     * cattle.host.debug, cattle.host.release, cattle.apk.url, cattle.apk.url.debug,
     * cattle.tencent.url, cattle.amap.url, cattle.mail.host, cattle.mail.port.
     */
    public Map<String, String> appProperties() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("cattle.host.debug", baseUrl());
        m.put("cattle.host.release", baseUrl());
        m.put("cattle.apk.url", rootUrl() + "/download/release/cattle/version.json");
        m.put("cattle.apk.url.debug", rootUrl() + "/download/beta/cattle/version.json");
        m.put("cattle.tencent.url", rootUrl() + "/tencent");
        m.put("cattle.amap.url", rootUrl() + "/amap");
        m.put("cattle.mail.host", "127.0.0.1");
        m.put("cattle.mail.port", String.valueOf(smtpPort()));
        return m;
    }

    /** Sets {@link #appProperties()} as system properties of this JVM. */
    public void applyAppProperties() {
        for (Map.Entry<String, String> e : appProperties().entrySet()) {
            System.setProperty(e.getKey(), e.getValue());
        }
    }

    /** Stops the HTTP server and the SMTP receiver, and puts the offered version back to the
     *  app's own. */
    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        mail.stop();
        setOfferedVersion(APP_VERSION_CODE, APP_VERSION_NAME, 0);
    }

    /** The version the version check offers (forced update code left as it is). */
    public static void setOfferedVersion(int code, String name) {
        offeredCode = code;
        offeredName = name;
    }

    /** The version the version check offers, and the version code below which the update is
     *  forced (0 = none). */
    public static void setOfferedVersion(int code, String name, int forceCode) {
        offeredCode = code;
        offeredName = name;
        forcedCode = forceCode;
    }

    // ------------------------------------------------------------------ serving

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        Http.Reply reply;
        try {
            reply = route(ex, path);
        } catch (Http.Fail f) {
            reply = Http.error(f.code, f.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Http.error(500, "服务器内部错误: " + e);
        }
        if (log) {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.code);
        }
        Http.send(ex, reply);
    }

    private Http.Reply route(HttpExchange ex, String path) throws IOException {
        if (path.startsWith("/api/")) {
            Http.Request req = new Http.Request(ex, path.substring(4));
            synchronized (store) {
                return api.handle(req);
            }
        }
        if (path.startsWith("/tencent/")) {
            Http.Request req = new Http.Request(ex, path.substring(8));
            String p = req.path.endsWith("/") ? req.path.substring(0, req.path.length() - 1) : req.path;
            synchronized (store) {
                switch (p) {
                    case "/ws/place/v1/suggestion":
                        return places.suggestion(req);
                    case "/ws/place/v1/search":
                        return places.search(req);
                    case "/ws/geocoder/v1":
                        return places.geocoder(req);
                    default:
                        throw new Http.Fail(404, "not found");
                }
            }
        }
        if (path.startsWith("/amap/")) {
            Http.Request req = new Http.Request(ex, path.substring(5));
            synchronized (store) {
                switch (req.path) {
                    case "/regeo":
                        return places.amapRegeo(req);
                    case "/weather":
                        return places.amapWeather(req);
                    default:
                        throw new Http.Fail(404, "not found");
                }
            }
        }
        Matcher m = VERSION_PATH.matcher(path);
        if (m.matches()) {
            JsonObject o = new JsonObject();
            String name = offeredName;
            o.addProperty("code", offeredCode);
            o.addProperty("name", name);
            o.addProperty("force_code", forcedCode);
            o.addProperty("path", rootUrl() + "/download/cattle-" + name + ".apk");
            o.addProperty("tips", "新版本 " + name + "|" + ("beta".equals(m.group(1)) ? "测试版" : "正式版"));
            return Http.json(200, o);
        }
        m = APK_PATH.matcher(path);
        if (m.matches()) {
            byte[] apk = ("PK\u0003\u0004cattle " + Http.decode(m.group(1)) + "\n").getBytes(StandardCharsets.UTF_8);
            return Http.bytes(200, apk, "application/vnd.android.package-archive");
        }
        throw new Http.Fail(404, "not found");
    }

    // ------------------------------------------------------------------ command line

    /** Starts the server on 127.0.0.1 (port from args[0], else -Dstub.port, else 8080; 0 = free)
     *  and prints where it listens, the seeded accounts and the app's system properties. */
    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("stub.port", 8080);
        if (args.length > 0) {
            port = Integer.parseInt(args[0]);
        }
        String logProp = System.getProperty("stub.log");
        StubServer s = new StubServer(port, logProp == null || Boolean.parseBoolean(logProp));
        System.out.println("Cattle backend stand-in listening on 127.0.0.1:" + s.port());
        System.out.println("  port:     " + s.port());
        System.out.println("  base URL: " + s.baseUrl());
        System.out.println("  SMTP:     127.0.0.1:" + s.smtpPort());
        System.out.println("  seed:     " + s.store.seedPath());
        System.out.println("Seeded accounts (user name / password / role):");
        JsonArray plain = s.store.demoAccounts();
        for (JsonElement e : plain) {
            JsonObject a = e.getAsJsonObject();
            System.out.println("  " + Store.str(a, "username") + " / " + Store.str(a, "plain") + " / "
                    + Store.str(a, "role"));
        }
        System.out.println("System properties for the app:");
        StringBuilder flags = new StringBuilder();
        for (Map.Entry<String, String> e : s.appProperties().entrySet()) {
            System.out.println("  -D" + e.getKey() + "=" + e.getValue());
            flags.append(" -D").append(e.getKey()).append('=').append(e.getValue());
        }
        System.out.println("As one line:" + flags);
        System.out.println("Try: curl -si -X POST " + s.baseUrl() + "/v1/login -d '{\"username\":\"admin\",\"password\":\""
                + Store.passwordHash("admin", "admin123") + "\"}'");
    }
}
