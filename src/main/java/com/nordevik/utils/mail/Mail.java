/*
 * Holds the settings and text of one feedback mail, seeded from fixed class defaults, and hands
 * itself to a background SendMailTask when send is called. The inner SendTask forwards the task's
 * lifecycle to an optional OnSendListener: start before the work, then finish with a result code,
 * or CODE_MAIL_CANCENL on cancellation. getResultMsgRes maps those codes to string resources, and
 * getResultMsg resolves them through the Context kept by the latest constructor call, so a Mail
 * must be constructed before getResultMsg is used.
 */
package com.nordevik.utils.mail;

import android.content.Context;

import com.nordevik.eagle.R;
import com.nordevik.utils.AsyncTask;

import java.util.ArrayList;

public class Mail {

    private static final String TAG = Mail.class.getName();

    /**
     * Result codes passed to OnSendListener.finish and turned into messages by getResultMsgRes.
     */
    public static final int CODE_MAIL_OK = 800;
    public static final int CODE_MAIL_CANCENL = 801;
    public static final int CODE_MAIL_ERROR = 802;

    // eagle.mail.host: the mail server's host (the port stays MAIL_SMTP_SERVER_PORT)
    public static final String MAIL_SMTP_SERVER = System.getProperty("eagle.mail.host", "smtp.exmail.qq.com");
    public static final int MAIL_SMTP_SERVER_PORT = 465;
    public static final String MAIL_FROM_MAIL_ADDRESS = "feedback@mail.example";
    public static final String[] MAIL_TO_MAIL_ADDRESS = {"feedback@mail.example"};
    public static final String[] MAIL_TO_CC_ADDRESS = {};
    public static final String[] MAIL_TO_BCC_ADDRESS = {};
    public static final String MAIL_ACCOUNT_PASSWORD = "YOUR_MAIL_PASSWORD";

    /**
     * Static, so it is shared by every instance and replaced by each constructor call; the static
     * getResultMsg reads it.
     */
    private static Context mContext;
    private static final boolean USE_SERIAL_EXECUTOR = false;

    public String content;
    public String subject;
    public String[] toMail;
    public String fromMail;
    public String smtpServer;
    public String[] ccs;
    public String[] bccs;
    public int port;
    public String password;
    public String priority;
    public ArrayList<String> attachment;
    public boolean haveAttachment;
    public String fwInfo;
    private SendTask mSendWorker;
    private OnSendListener mListener;
    public String apVersionName;
    public int apVersionCode;

    /**
     * Copies the static defaults into the per-mail fields, which callers may overwrite before
     * send. The array fields refer to the same static arrays rather than copies. haveAttachment
     * starts true, but a null attachment list is skipped by the task.
     */
    public Mail(Context ctx) {
        mContext = ctx;
        toMail = MAIL_TO_MAIL_ADDRESS;
        fromMail = MAIL_FROM_MAIL_ADDRESS;
        smtpServer = MAIL_SMTP_SERVER;
        ccs = MAIL_TO_CC_ADDRESS;
        bccs = MAIL_TO_BCC_ADDRESS;
        port = MAIL_SMTP_SERVER_PORT;
        password = MAIL_ACCOUNT_PASSWORD;
        priority = SendMailTask.HIGH_PRIORITY;
        haveAttachment = true;
    }

    /**
     * The context parameter is the mail body, not an Android Context. Each call builds a fresh
     * SendTask on the thread pool executor, so repeated calls can run concurrently, and each reads
     * this object's fields from its own background thread.
     */
    public void send(String context, String subject) {
        content = context;
        this.subject = subject;
        mSendWorker = new SendTask();
        mSendWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    public static String getResultMsg(int code) {
        return mContext.getResources().getString(getResultMsgRes(code));
    }

    /**
     * Any other code, -1 included, keeps the unknown-error string; for example 801 selects the
     * cancel message.
     */
    public static int getResultMsgRes(int code) {
        int result = R.string.down_unknown_error;
        switch (code) {
            case CODE_MAIL_OK:
                result = R.string.feedback_send_mail_ok;
                break;
            case CODE_MAIL_CANCENL:
                result = R.string.feedback_send_mail_cancel;
                break;
            case CODE_MAIL_ERROR:
                result = R.string.feedback_send_mail_error;
                break;

        }
        return result;
    }

    /**
     * Links the task's main-thread callbacks to mListener, which is read when each callback runs,
     * so a listener set after send still receives later callbacks.
     */
    class SendTask extends SendMailTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mListener != null) {
                mListener.start();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (mListener != null) {
                mListener.finish(CODE_MAIL_CANCENL);
            }
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            if (mListener != null) {
                mListener.finish(integer);
            }
        }
    }

    public void setOnSendListener(OnSendListener l) {
        mListener = l;
    }

    /**
     * start comes before the send begins and finish once at the end with one of the CODE_MAIL_
     * codes.
     */
    public interface OnSendListener {
        void start();

        void finish(int code);
    }
}
