/*
 * Sends one Mail over SMTP on a TLS socket from doInBackground, returning Mail.CODE_MAIL_OK or
 * Mail.CODE_MAIL_ERROR. Once the host name is checked against the server certificate, it walks a
 * fixed command sequence: EHLO, AUTH LOGIN with base64 user name and password, MAIL FROM, one RCPT
 * TO per To and Cc address, DATA, then a multipart MIME body built by formatHeader, formatContent,
 * the attachment parts and formatTail, closed by "." and QUIT. The send and response helpers share
 * one writer and reader, so the number of reply lines each step reads must stay in step with the
 * server.
 */
package com.nordevik.utils.mail;

import android.util.Base64;
import android.util.Log;

import com.nordevik.utils.AsyncTask;
import com.nordevik.utils.FileUtils;
import com.nordevik.utils.TimeUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SendMailTask extends AsyncTask<Mail, Void, Integer> {

    private static final String TAG = SendMailTask.class.getName();

    private static final String COMMAND_EHLO = "EHLO HELLO";
    private static final String COMMAND_AUTH_LOGIN = "AUTH LOGIN";
    private static final String COMMAND_DATA = "DATA";
    private static final String COMMAND_QUIT = "QUIT";
    private static final String COMMAND_POINT = ".";

    /**
     * Separates the MIME parts: formatHeader declares it, and formatContent,
     * formatAttachmentHeader and formatTail delimit parts with it, so all of them must use this
     * same value.
     */
    private static final String COMMAND_BOUNDARY = "=====002_Dragon307572345230_=====";
    /**
     * Kept as a field so the finally block in doInBackground can close it on every exit path.
     */
    private SSLSocket mSocket;

    public static final String HIGH_PRIORITY = "High";
    public static final String LOW_PRIORITY = "Low";
    public static final String NORMAL_PRIORITY = "Normal";

    /**
     * Indexed by Calendar.MONTH, which counts from zero, so month 0 gives "Jan" and 11 gives
     * "Dec".
     */
    public static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected Integer doInBackground(Mail... params) {
        // Only the first Mail is sent; an invalid one returns an error before any connection is
        // opened.
        Mail mail = params[0];
        if (!checkValid(mail)) {
            return Mail.CODE_MAIL_ERROR;
        }
        // Every path below assigns result or returns, so -1 never leaves this method.
        int result = -1;
        PrintWriter writer = null;
        BufferedReader reader = null;
        try {
            // TLS starts with the connection itself (implicit TLS, as on port 465); there is no
            // STARTTLS step.
            mSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(mail.smtpServer, mail.port);
            mSocket.setTcpNoDelay(true);
            // A read waiting longer than 2500 ms throws, which send and response catch and log,
            // returning null while the sequence goes on.
            mSocket.setSoTimeout(2500);
            // SSLPeerUnverifiedException is an IOException, so a host name mismatch ends in the
            // catch below with CODE_MAIL_ERROR.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(mail.smtpServer, mSocket.getSession())) {
                throw new SSLPeerUnverifiedException("Server certificate does not match " + mail.smtpServer);
            }
            writer = new PrintWriter(new OutputStreamWriter(mSocket.getOutputStream()));
            reader = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));

            // send() already reads one reply line after each command, and every response() call
            // reads one more reply, all lines of a multi-line one. The number of lines consumed
            // per step depends on this exact order.
            send(writer, reader, COMMAND_EHLO);
            response(reader);
            send(writer, reader, COMMAND_AUTH_LOGIN);
            response(reader);
            // AUTH LOGIN takes the user name and password as single base64 lines; the early
            // returns below still pass through finally, which closes the socket.
            String name = getBase64Str(mail.fromMail);
            if (name != null) {
                send(writer, reader, name, false);
            } else {
                return Mail.CODE_MAIL_ERROR;
            }
            response(reader);
            String str = getBase64Str(mail.password);
            if (str != null) {
                send(writer, reader, str, false);
            } else {
                return Mail.CODE_MAIL_ERROR;
            }
            response(reader);
            send(writer, reader, getMailFrom(mail.fromMail));
            response(reader);
            // send to
            for (int i = 0; i < mail.toMail.length; i++) {
                send(writer, reader, getMailTo(mail.toMail[i]));
            }
            for (int i = 0; i < mail.ccs.length; i++) {
                send(writer, reader, getMailTo(mail.ccs[i]));
            }
            // data
            send(writer, reader, COMMAND_DATA);
            response(reader);
            // print does not flush, so the header, body and attachments are buffered and go out
            // with the flush in the next send.
            writer.print(formatHeader(mail));
            // content

            writer.print(formatContent(mail));

            // attachment
            if (mail.haveAttachment) {
                sendAttachment(writer, mail.attachment);
            }

            // end
            send(writer, reader, formatTail());
            String accepted = send(writer, reader, COMMAND_POINT);
            response(reader);

            // send quit
            send(writer, reader, COMMAND_QUIT);

            // quit from smtp server
            response(reader);
            // The mail is sent only when the server accepted it with 250 after the ".". A refused
            // login or recipient, or a dropped connection, leaves no such reply.
            result = accepted != null && accepted.startsWith("250") ? Mail.CODE_MAIL_OK : Mail.CODE_MAIL_ERROR;
        } catch (UnknownHostException e) {
            result = Mail.CODE_MAIL_ERROR;
            e.printStackTrace();
        } catch (IOException e) {
            result = Mail.CODE_MAIL_ERROR;
            e.printStackTrace();
        } finally {
            try {
                if (mSocket != null) {
                    mSocket.close();
                }
                if (writer != null) {
                    writer.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * A path containing the separator is named after its last segment, e.g. "/data/log/a.txt"
     * gives "a.txt"; a bare name is replaced by today's string plus ".JPG". Each entry writes its
     * part header, then its data.
     */
    private void sendAttachment(PrintWriter writer, ArrayList<String> attachments) {
        if (attachments != null) {
            String fullPath = null;
            String fileName = null;
            for (int i = 0; i < attachments.size(); i++) {
                fullPath = attachments.get(i);
                if (fullPath == null || fullPath.length() < 0) {
                    continue;
                }
                if (fullPath.contains(File.separator)) {
                    fileName = fullPath.substring(fullPath.lastIndexOf(File.separator) + 1);
                } else {
                    fileName = TimeUtils.getStringToday() + ".JPG";
                }
                String header = formatAttachmentHeader(fileName);
                writer.print(header);
                sendAttachmentData(writer, fullPath);
            }
        }
    }

    /**
     * Reads the whole file into memory before encoding, so memory use grows with file size; a
     * missing or unreadable file is logged and its data is skipped.
     */
    private void sendAttachmentData(PrintWriter writer, String path) {
        File imgFile = new File(path);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(imgFile);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] b = new byte[10 * 1024];
            int len = 0;
            while ((len = fis.read(b)) != -1) {
                baos.write(b, 0, len);
            }
            String base64Img = getBase64Str(baos.toByteArray());
            writer.print(base64Img);
            writer.print("\r\n");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileUtils.closeQuietly(fis);
        }
    }

    /**
     * Logs the command as sent; only credentials use the four-argument form with logging off.
     */
    private String send(PrintWriter mWriter, BufferedReader mReader, String command) {
        return send(mWriter, mReader, command, true);
    }

    // Credentials are sent with logCommand set to false so they never reach the log.
    // Returns the reply line read, or null when none came.
    private String send(PrintWriter mWriter, BufferedReader mReader, String command, boolean logCommand) {
        Log.i(TAG, "email client:" + (logCommand ? command : "<hidden>"));
        mWriter.print(command);
        mWriter.print("\r\n");
        // Flushed before the blocking readLine so the server has the command before a reply is
        // awaited.
        mWriter.flush();
        String msg = null;
        try {
            // Reads a single line, so any further lines of a multi-line reply stay buffered for
            // the next read.
            msg = mReader.readLine();
            Log.i(TAG, "email smtp server:" + msg);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Reads one reply; a multi-line one ("250-..." lines) ends with its "250 ..." line, which is
     * returned. Returns null on an IOException or at end of stream. Every caller ignores the value.
     */
    private String response(BufferedReader mReader) {
        String ret = null;
        try {
            ret = mReader.readLine();
            // A fourth character of '-' marks a continuation, e.g. "250-SIZE" is skipped and "250
            // OK" ends the loop; lines of three characters or fewer also end it.
            while (ret != null && ret.length() > 3 && ret.charAt(3) == '-') {
                ret = mReader.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Rejects a null or empty sender, recipient array, password, body or server, and a negative
     * port; port 0 and an empty subject pass. Cc addresses are not checked.
     */
    private boolean checkValid(Mail mail) {
        String from = mail.fromMail;
        String[] to = mail.toMail;
        String pwd = mail.password;
        String content = mail.content;
        String server = mail.smtpServer;
        int port = mail.port;
        if (from == null || from.length() < 1) {
            return false;
        }
        if (to == null || to.length < 1) {
            return false;
        }
        if (pwd == null || pwd.length() < 1) {
            return false;
        }
        if (content == null || content.length() < 1) {
            return false;
        }
        if (server == null || server.length() < 1) {
            return false;
        }
        if (port < 0) {
            return false;
        }
        return true;
    }

    /**
     * SMTP command verbs are case-insensitive, so the lowercase "mail from" and "rcpt to" are
     * accepted.
     */
    private String getMailFrom(String remail) {
        return "mail from:<" + remail + ">";
    }

    private String getMailTo(String remail) {
        return "rcpt to:<" + remail + ">";
    }

    private String getSubject(String title) {
        return "subject:" + title;
    }

    private String getDataFromMail(String from) {
        return "from:<" + from + ">";
    }

    private String getDataToMail(String to) {
        return "to:<" + to + ">";
    }

    /**
     * Base64.NO_WRAP gives a single line without a line terminator; for example "abc"
     * becomes "YWJj".
     */
    private String getBase64Str(String srcStr) {
        String retStr = null;
        try {
            byte[] arrayStr = srcStr.getBytes("UTF-8");
            retStr = Base64.encodeToString(arrayStr, Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return retStr;
    }

    /**
     * DEFAULT with CRLF breaks the output into lines of 76 characters ended by CRLF, the line form
     * MIME base64 bodies use.
     */
    private String getBase64Str(byte[] srcStr) {
        String retStr = Base64.encodeToString(srcStr, Base64.DEFAULT | Base64.CRLF);
        return retStr;
    }

    /**
     * The pieces are joined and base64-encoded as one text. A null fwInfo appears as "null".
     */
    protected String formatContent(Mail mail) {
        StringBuffer content = new StringBuffer();
        // The leading CRLF ends the header block's blank line area and the boundary opens the
        // first part.
        content.append("\r\n" + "--" + COMMAND_BOUNDARY + "\r\n");
        content.append("Content-Type: text/plain;charset=\"us-ascii\"\r\n");
        content.append("Content-Transfer-Encoding: base64\r\n\r\n");
        String title = "Firmware info:\r\n";
        StringBuffer text = new StringBuffer(title);
        text.append(mail.fwInfo);
        title = "\r\n\r\nAPP Info:\r\n";
        text.append(title);
        String apInfo = "Version name: " + mail.apVersionName + "\r\n" + "Version code: " + mail.apVersionCode;
        text.append(apInfo);
        title = "\r\n\r\nDescription:\r\n";
        text.append(title);
        text.append(mail.content);
        // Encoding the whole text as base64 keeps user text from producing a line of just "." that
        // would end the DATA section early.
        content.append(getBase64Str(text.toString().getBytes(Charset.forName("UTF-8"))));
        content.append("\r\n\r\n");
        return content.toString();
    }

    /**
     * The name is placed inside quotes as given for both the type and disposition parameters.
     */
    protected String formatAttachmentHeader(String name) {
        StringBuffer content = new StringBuffer();
        content.append("--" + COMMAND_BOUNDARY + "\r\n");
        content.append("Content-Type: application/octet-stream;name=\"" + name + "\"\r\n");
        content.append("Content-Transfer-Encoding: base64\r\n");
        content.append("Content-Disposition: attachment;filename=\"" + name + "\"\r\n\r\n");
        return content.toString();
    }

    protected String formatTail() {
        StringBuffer content = new StringBuffer();
        // The trailing "--" after the boundary closes the multipart body; doInBackground writes
        // this through send, so a CRLF and flush follow before the "." line.
        content.append("\r\n" + "--" + COMMAND_BOUNDARY + "--" + "\r\n");
        return content.toString();
    }

    /**
     * Fields are appended unpadded, e.g. hour 9, minute 7, second 3 gives "9:7:3"; the line has no
     * weekday or time zone. The From line carries the address only, without a display name.
     */
    protected String formatHeader(Mail mail) {
        StringBuffer content = new StringBuffer();
        Calendar timeInfo = Calendar.getInstance();
        content.append("Date: ");
        content.append(timeInfo.get(Calendar.DAY_OF_MONTH));
        content.append(" ");
        content.append(MONTHS[timeInfo.get(Calendar.MONTH)]);
        content.append(" ");
        content.append(timeInfo.get(Calendar.YEAR));
        content.append(" ");
        content.append(timeInfo.get(Calendar.HOUR_OF_DAY));
        content.append(":");
        content.append(timeInfo.get(Calendar.MINUTE));
        content.append(":");
        content.append(timeInfo.get(Calendar.SECOND));
        content.append("\r\n");
        content.append("From: ");
        content.append(" <");
        content.append(mail.fromMail);
        content.append(">\r\n");

        content.append("X-Priority: ");
        content.append(getPriority(mail.priority));
        content.append("\r\n");

        content.append("To: ");
        String[] to = mail.toMail;
        // Several recipients are joined with "," on a single To line.
        for (int i = 0; i < to.length; i++) {
            content.append(to[i]);
            if (i < to.length - 1) {
                content.append(", ");
            }
        }
        content.append("\r\n");
        String[] cc = mail.ccs;
        // A Cc header is written only when there is at least one Cc address.
        if (cc.length > 0) {
            content.append("Cc: ");
            for (int i = 0; i < cc.length; i++) {
                content.append(cc[i]);
                if (i < cc.length - 1) {
                    content.append(", ");
                }
            }
            content.append("\r\n");
        }
        content.append("Subject: ");
        content.append(" ");
        // The subject gets a fixed bracketed prefix before the caller's text.
        content.append("[Z CAM]" + mail.subject);
        content.append("\r\n");
        content.append("MIME-Version: 1.0\r\n");
        content.append("Content-Type: multipart/mixed;boundary=\"" + COMMAND_BOUNDARY + "\"\r\n");
        // The empty line ends the header block; the first boundary follows in formatContent.
        content.append("\r\n");
        return content.toString();
    }

    protected int smtpDigits(String meaage) {
        System.out.println(meaage);
        if (meaage == null || meaage.length() == 0) {
            return 0;
        }
        char[] buffData = meaage.toCharArray();
        return buffData[0] * 100 + buffData[1] * 10 + buffData[2];
    }

    /**
     * equals is called on the constant, so a null priority also falls through to "3 (Normal)", as
     * do NORMAL_PRIORITY and any unknown value.
     */
    protected String getPriority(String priority) {
        String retValue = "3 (Normal)";
        if (HIGH_PRIORITY.equals(priority)) {
            retValue = "2 (High)";
        } else if (LOW_PRIORITY.equals(priority)) {
            retValue = "4 (Low)";
        }
        return retValue;
    }

    /**
     * Only defers to the superclass; Mail.SendTask overrides it to pass the code to the listener.
     */
    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
    }
}
