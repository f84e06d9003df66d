/*
 * Collects a free-text feedback note and sends it as an email over SMTP, showing a waiting dialog
 * while the send runs. A click on the submit button reaches clickListener, which calls
 * startfeedback to reject empty text and then startSendMail. startSendMail disables the input,
 * then builds and sends the message on a new background thread. Each transport listener callback,
 * and the outer catch, posts back to the UI thread to dismiss the shared dlg dialog, show a result
 * toast and re-enable the input. dlg must therefore be assigned before the thread starts.
 */
package com.brivoro.cattle.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.brivoro.cattle.R;
import com.brivoro.cattle.http.WaitLoadingDialog;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.elbelix.library.StatusBarUtil;

import java.util.Date;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class FeedbackActivity extends BaseActivity implements ToolBarClick{

    /**
     * Disabled while a send runs and re-enabled by each result path; cleared only when delivery is
     * reported.
     */
    private EditText et_note;
    /**
     * Replaced by createProgress on every send and dismissed on the UI thread by whichever result
     * path runs.
     */
    private WaitLoadingDialog dlg;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_feedback);
        setToolBar();

        et_note = (EditText)findViewById(R.id.et_note);
        // This activity is the listener; the submit id is matched in clickListener.
        findViewById(R.id.btn_submmit).setOnClickListener(this);
    }

    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow),"意见反馈","",null, visible, visible, invisible, gone);
        setToolbarClick(this);
        StatusBarUtil.setColor(this,getResources().getColor(R.color.text_black_32),0);
    }

    @Override
    protected void initData() {

    }

    /**
     *   点击提交按钮
     */
    private void startfeedback() {
        String note = et_note.getText().toString();
        // TextUtils.isEmpty is true only for null or zero-length text, so a note of only spaces
        // passes and is sent.
        if(TextUtils.isEmpty(note)){
            toastWarring("请描述您的意见");
        }else{
            startSendMail(note);
        }
    }

    private void startSendMail(final String note) {
        // The dialog and the disabled field are set on the UI thread before the worker starts, so
        // every result path finds dlg assigned.
        createProgress();
        et_note.setEnabled(false);
        // Mail I/O runs on a new thread because Android does not allow network calls on the main
        // thread; every UI change from it goes through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    Properties props = new Properties();
                    // Host and port can be overridden through JVM system properties; otherwise the
                    // defaults given here are used.
                    props.put("mail.smtp.host", System.getProperty("cattle.mail.host", "smtp.qq.com"));
                    int port = Integer.getInteger("cattle.mail.port", 465);
                    props.put("mail.smtp.port", port);
                    // Direct SSL is on only for port 465; port 587, for example, gives "false", so
                    // the connection starts plain and can upgrade through STARTTLS, which is
                    // enabled below.
                    props.put("mail.smtp.ssl.enable", String.valueOf(port == 465));
                    props.put("mail.smtp.auth", "true");
                    props.put("mail.smtp.starttls.enable","true");
                    // No Authenticator is given; user name and password go to connect instead,
                    // which mail.smtp.auth requires.
                    Session session = Session.getInstance(props);
                    // 2. 编写要传输的消息
                    MimeMessage message = new MimeMessage(session);
                    message.setFrom(new InternetAddress("feedback@mail.example"));
                    message.setRecipient(Message.RecipientType.TO, new InternetAddress("feedback@mail.example"));

                    message.setSubject("FeedBack from Android");
                    // The note becomes the body as typed, sent as text/html with the GBK charset.
                    message.setContent(note, "text/html;charset=gbk");

                    message.setSentDate(new Date());
                    // saveChanges fills in headers derived from the content, so it must follow all
                    // setters and precede sending.
                    message.saveChanges();
                    // 3. 发送消息
                    Transport transport = session.getTransport("smtp");
                    // Counted down by whichever listener callback runs, so the worker knows the
                    // result was reported before it closes the transport.
                    final CountDownLatch told = new CountDownLatch(1);
                    transport.addTransportListener(new TransportListener() {
                        @Override
                        public void messageDelivered(TransportEvent transportEvent) {
                            // Counting down first lets the worker go on to close; the UI work is
                            // only queued to the main thread.
                            told.countDown();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dlg.dismiss();
                                    toastSusses("提交成功");
                                    et_note.setText("");
                                    et_note.setEnabled(true);
                                }
                            });
                        }

                        @Override
                        public void messageNotDelivered(TransportEvent transportEvent) {
                            told.countDown();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dlg.dismiss();
                                    toastError("提交失败");
                                    et_note.setEnabled(true);
                                }
                            });
                        }

                        @Override
                        public void messagePartiallyDelivered(TransportEvent transportEvent) {
                            // A partial delivery is shown to the user the same as a full one.
                            told.countDown();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dlg.dismiss();
                                    toastSusses("提交成功");
                                    et_note.setText("");
                                    et_note.setEnabled(true);
                                }
                            });
                        }
                    });
                    // connect must come before sendMessage. The listener is told on the mail
                    // library's own event thread, and close ends that thread's queue, so close
                    // comes only after one of the callbacks has run. A failed send is told to the
                    // listener too; a failure in connect or close, or a failed send that no
                    // callback reported, goes to the catch below, which restores the UI like
                    // messageNotDelivered.
                    transport.connect("feedback_user", "SMTP_PASSWORD_PLACEHOLDER");
                    try {
                        transport.sendMessage(message, message.getAllRecipients());
                        // Blocks until a callback has counted down, because sendMessage can return
                        // before the listener is told on its event thread.
                        told.await();
                    } catch (MessagingException e) {
                        // On a send error, waits up to 5 seconds for the listener's report; if it
                        // came, the UI is already handled and the exception is dropped, otherwise
                        // it is rethrown to the outer catch.
                        if (!told.await(5, TimeUnit.SECONDS)) {
                            throw e;
                        }
                    } finally {
                        // Runs after success, after a dropped error and before a rethrow, so the
                        // connection is closed on every path once connect succeeded.
                        transport.close();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dlg.dismiss();
                            toastError("提交失败");
                            et_note.setEnabled(true);
                        }
                    });
                }
            }
        }).start();
    }

    public void createProgress() {
        // A new dialog per send; the field always points at the latest one, which the result paths
        // dismiss.
        dlg = new WaitLoadingDialog(activity, "sending....");
        dlg.show();
    }

    @Override
    protected void clickListener(View v) {
        // Only the submit button id is handled; other ids do nothing.
        switch (v.getId()){
            case R.id.btn_submmit:
                startfeedback();
                break;
        }
    }

    @Override
    public void leftImgClick() {
        // Closing the screen does not stop a running send thread; its callbacks still post to this
        // activity.
        finish();
    }

    @Override
    public void rightImgClick() {

    }

    @Override
    public void rightTextClick() {

    }
}
