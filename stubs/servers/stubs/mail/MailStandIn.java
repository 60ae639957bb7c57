/*
 * Stand-in for the feedback mail server (SMTP with implicit TLS, port 465; test class path only;
 * loopback). Plays the server behind Mail.MAIL_SMTP_SERVER, which the app takes from
 * -Deagle.mail.host=<host>. It answers the dialogue SendMailTask speaks: EHLO (which advertises
 * AUTH; after HELO, AUTH is refused), AUTH LOGIN (each credential line arrives as base64 + "\r\n";
 * empty lines are skipped; checked against setAccount's, when one is set), MAIL FROM, RCPT TO and
 * DATA (each refused with 530 until a login succeeded) ... ".", QUIT. SendMailTask reads one reply
 * line after each command and then, for most commands, one more whole reply, so those replies
 * are sent as two-line SMTP replies ("250-..." and "250 ..."); nothing then waits for its 2.5 s
 * read timeout, except the one read it makes after the message, before sending ".".
 * Each message is stored in the store folder as mail-<n>.txt (the headers, a blank line, then the
 * decoded text part) and its attachments as mail-<n>-<filename>.
 * Certificate: the self-signed key in mail-stand-in.p12 beside this file (PKCS12, password
 * "changeit"). Clients trust it with -Djavax.net.ssl.trustStore=<that file>
 * -Djavax.net.ssl.trustStorePassword=changeit, or with trustAt(host).
 * Start by hand: java stubs.mail.MailStandIn <host[:port]> <store folder>
 */
package stubs.mail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

public class MailStandIn {

    public static final File KEYSTORE = new File("stubs/servers/stubs/mail/mail-stand-in.p12");
    public static final char[] PASSWORD = "changeit".toCharArray();
    public static final int PORT = 465;

    private final File mStore;
    private volatile String mUser;
    private volatile String mPassword;
    private final List<File> mMessages = new ArrayList<>();
    private ServerSocket mServer;
    private Thread mAcceptThread;

    public MailStandIn(File store) {
        mStore = store;
    }

    public void start(String host, int port) throws Exception {
        mStore.mkdirs();
        mServer = serverContext().getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName(host));
        ((SSLServerSocket) mServer).setNeedClientAuth(false);
        mAcceptThread = new Thread(this::acceptLoop, "mail-stand-in");
        mAcceptThread.setDaemon(true);
        mAcceptThread.start();
    }

    /**
     * Returns once nothing listens any more: a ServerSocket closed while a thread is blocked in its
     * accept() stops listening only when that thread wakes up.
     */
    public void stop() throws IOException {
        if (mServer != null) {
            mServer.close();
            try {
                mAcceptThread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The one account that may log in; until it is set, any user name and password may. */
    public void setAccount(String user, String password) {
        mUser = user;
        mPassword = password;
    }

    /** The mail-<n>.txt files of the messages received so far, in order. */
    public List<File> messages() {
        synchronized (mMessages) {
            return new ArrayList<>(mMessages);
        }
    }

    /** A server SSLContext with this stand-in's key; the update stand-in serves HTTPS with it too. */
    public static SSLContext serverContext() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore(), PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** A client SSLContext trusting this stand-in's certificate. */
    public static SSLContext clientContext() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }

    /**
     * Makes the JVM's default TLS trust this stand-in's certificate, which names 127.0.0.1, and lets
     * that name stand for host, the loopback address in use; close() restores both defaults.
     */
    public static AutoCloseable trustAt(String host) throws Exception {
        SSLContext savedDefault = SSLContext.getDefault();
        HostnameVerifier savedVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        SSLContext.setDefault(clientContext());
        HttpsURLConnection.setDefaultHostnameVerifier((name, session) ->
                savedVerifier.verify(host.equals(name) ? "127.0.0.1" : name, session));
        return () -> {
            SSLContext.setDefault(savedDefault);
            HttpsURLConnection.setDefaultHostnameVerifier(savedVerifier);
        };
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, PASSWORD);
        }
        return ks;
    }

    private void acceptLoop() {
        while (!mServer.isClosed()) {
            try {
                final Socket s = mServer.accept();
                Thread t = new Thread(() -> session(s), "mail-stand-in-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void session(Socket s) {
        try (Socket sock = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = sock.getOutputStream();
            reply(out, 1, "220 stand-in mail server ready");
            int authStep = 0;
            boolean ehlo = false;
            boolean loggedIn = false;
            String user = null;
            String line;
            while ((line = in.readLine()) != null) {
                String cmd = line.toUpperCase(Locale.US);
                if (line.isEmpty()) {
                    continue;
                } else if (authStep == 1) {
                    authStep = 2;
                    user = decode(line);
                    reply(out, 2, "334 UGFzc3dvcmQ6");
                } else if (authStep == 2) {
                    authStep = 0;
                    loggedIn = mUser == null || (mUser.equals(user) && mPassword.equals(decode(line)));
                    reply(out, 2, loggedIn ? "235 authenticated" : "535 authentication failed");
                } else if (cmd.startsWith("HELO")) {
                    reply(out, 1, "250 hello");
                } else if (cmd.startsWith("EHLO")) {
                    out.write("250-stand-in mail server\r\n250 AUTH LOGIN\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    ehlo = true;
                } else if (cmd.startsWith("AUTH LOGIN") && !ehlo) {
                    reply(out, 2, "503 AUTH needs EHLO first");
                } else if (cmd.startsWith("AUTH LOGIN")) {
                    authStep = 1;
                    reply(out, 2, "334 VXNlcm5hbWU6");
                } else if (!loggedIn && (cmd.startsWith("MAIL FROM") || cmd.startsWith("RCPT TO") || cmd.equals("DATA"))) {
                    reply(out, cmd.startsWith("RCPT TO") ? 1 : 2, "530 authentication required");
                } else if (cmd.startsWith("MAIL FROM")) {
                    reply(out, 2, "250 sender ok");
                } else if (cmd.startsWith("RCPT TO")) {
                    reply(out, 1, "250 recipient ok");
                } else if (cmd.equals("DATA")) {
                    reply(out, 2, "354 end data with <CRLF>.<CRLF>");
                    List<String> data = new ArrayList<>();
                    while ((line = in.readLine()) != null && !line.equals(".")) {
                        data.add(line.startsWith("..") ? line.substring(1) : line);
                    }
                    store(data);
                    reply(out, 2, "250 queued");
                } else if (cmd.equals("QUIT")) {
                    reply(out, 1, "221 bye");
                    return;
                } else {
                    reply(out, 1, "502 command not implemented");
                }
            }
        } catch (IOException e) {
            // connection dropped
        }
    }

    private static String decode(String base64) {
        try {
            return new String(Base64.getDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Writes the reply as n lines: n-1 "code-text" continuation lines, then "code text". */
    private static void reply(OutputStream out, int n, String codeText) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < n; i++) {
            sb.append(codeText, 0, 3).append('-').append(codeText.substring(4)).append("\r\n");
        }
        sb.append(codeText).append("\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private void store(List<String> data) throws IOException {
        int n;
        synchronized (mMessages) {
            n = mMessages.size() + 1;
        }
        StringBuilder text = new StringBuilder();
        int i = 0;
        while (i < data.size() && !data.get(i).isEmpty()) {
            text.append(data.get(i++)).append("\r\n");
        }
        text.append("\r\n");
        String headers = text.toString();
        Matcher m = Pattern.compile("boundary=\"?([^\";\r\n]+)\"?", Pattern.CASE_INSENSITIVE).matcher(headers);
        if (m.find()) {
            String boundary = "--" + m.group(1);
            List<String> part = null;
            for (i++; i <= data.size(); i++) {
                String l = i < data.size() ? data.get(i) : boundary + "--";
                if (l.startsWith(boundary)) {
                    if (part != null) {
                        storePart(n, part, text);
                    }
                    part = new ArrayList<>();
                } else if (part != null) {
                    part.add(l);
                }
            }
        }
        File file = new File(mStore, "mail-" + n + ".txt");
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        synchronized (mMessages) {
            mMessages.add(file);
        }
    }

    /** A text part is decoded into the message file; any other named part is saved beside it. */
    private void storePart(int n, List<String> part, StringBuilder text) throws IOException {
        int i = 0;
        StringBuilder headers = new StringBuilder();
        while (i < part.size() && !part.get(i).isEmpty()) {
            headers.append(part.get(i++)).append('\n');
        }
        if (headers.length() == 0) {
            return;
        }
        boolean base64 = headers.toString().toLowerCase(Locale.US).contains("content-transfer-encoding: base64");
        Matcher name = Pattern.compile("(?:file)?name=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE).matcher(headers);
        if (name.find()) {
            StringBuilder b64 = new StringBuilder();
            for (i++; i < part.size(); i++) {
                b64.append(part.get(i).trim());
            }
            byte[] bytes = base64 ? Base64.getMimeDecoder().decode(b64.toString())
                    : b64.toString().getBytes(StandardCharsets.ISO_8859_1);
            Files.write(new File(mStore, "mail-" + n + "-" + new File(name.group(1)).getName()).toPath(), bytes);
        } else {
            StringBuilder body = new StringBuilder();
            for (i++; i < part.size(); i++) {
                String l = part.get(i).trim();
                if (!l.isEmpty()) {
                    body.append(base64 ? l : l + "\r\n");
                }
            }
            text.append(base64 ? new String(Base64.getMimeDecoder().decode(body.toString()), StandardCharsets.UTF_8) : body);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: MailStandIn <host[:port]> <store folder>   (run from the project folder)");
            System.exit(2);
        }
        String host = args[0];
        int port = PORT;
        int colon = host.lastIndexOf(':');
        if (colon > 0) {
            port = Integer.parseInt(host.substring(colon + 1));
            host = host.substring(0, colon);
        }
        new MailStandIn(new File(args[1])).start(host, port);
        System.out.println("mail stand-in on smtps://" + host + ":" + port + " storing into " + args[1]
                + " (-Deagle.mail.host=" + host + ")");
        Thread.currentThread().join();
    }
}
