/*
 * Stand-in for the firmware update server (HTTPS; test class path only; loopback).
 * Plays the server behind UpgradeManager.REQUEST_NETWORK_UPDATE_INFO_PATH: GET
 * /static/firmware/version.prod.json answers {"Zcamera":[{Name, Model, Version, Md5, ReleaseDate,
 * Path, BinName}]}, built on each request from a folder laid out as <Model>/<Version>/<BinName>,
 * with each file's real MD5 and a Path URL back to this server (/files/<Model>/<Version>/<BinName>),
 * on a second port that speaks plain HTTP: the MD5 from the list checks the file.
 * Files are served honouring "Range: bytes=N-" / "bytes=N-M" (206) and answer 416 past the end.
 * The app is pointed at it with -Deagle.update.host=host[:port].
 * Certificate: the mail stand-in's key (stubs/servers/stubs/mail/mail-stand-in.p12, valid for
 * 127.0.0.1), so clients trust it as they trust that one, e.g. with MailStandIn.trustAt(host).
 * Run it from the project folder: it reads the key by a relative path.
 * Start by hand: java stubs.update.UpdateStandIn <host[:port]> <folder>
 */
package stubs.update;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.mail.MailStandIn;

public class UpdateStandIn {

    public static final String LIST_PATH = "/static/firmware/version.prod.json";

    private final File mRoot;
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, String> mMd5Override = new HashMap<>();
    private volatile long mCutAfter = -1;
    private ServerSocket mServer;
    private ServerSocket mFilesServer;
    private Thread mAcceptThread;
    private Thread mFilesAcceptThread;
    private String mFilesAuthority;

    public UpdateStandIn(File root) {
        mRoot = root;
    }

    /** Binds host:port (port 0 picks a free one); returns the "host:port" the app must be given. */
    public String start(String host, int port) throws Exception {
        mServer = MailStandIn.serverContext().getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName(host));
        mFilesServer = new ServerSocket(0, 50, InetAddress.getByName(host));
        mFilesAuthority = host + ":" + mFilesServer.getLocalPort();
        mAcceptThread = new Thread(() -> acceptLoop(mServer), "update-stand-in");
        mAcceptThread.setDaemon(true);
        mAcceptThread.start();
        mFilesAcceptThread = new Thread(() -> acceptLoop(mFilesServer), "update-stand-in-files");
        mFilesAcceptThread.setDaemon(true);
        mFilesAcceptThread.start();
        return host + ":" + mServer.getLocalPort();
    }

    /**
     * Returns once nothing listens any more: a ServerSocket closed while a thread is blocked in its
     * accept() stops listening only when that thread wakes up.
     */
    public void stop() throws IOException {
        if (mServer != null) {
            mServer.close();
            mFilesServer.close();
            try {
                mAcceptThread.join(5000);
                mFilesAcceptThread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Request lines received, each followed by " Range: ..." when the request carried one. */
    public List<String> requests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    /** Lists md5 for the model instead of its file's real MD5. */
    public synchronized void overrideMd5(String model, String md5) {
        mMd5Override.put(model, md5);
    }

    /** The next file response declares its full length but the connection drops after n body bytes. */
    public void cutNextDownloadAfter(long n) {
        mCutAfter = n;
    }

    private void acceptLoop(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "update-stand-in-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket sock = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            if (requestLine == null) {
                return;
            }
            String range = null;
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range")) {
                    range = line.substring(colon + 1).trim();
                }
            }
            mRequests.add(range == null ? requestLine : requestLine + " Range: " + range);
            String[] parts = requestLine.split(" ");
            String path = parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "/";
            OutputStream out = sock.getOutputStream();
            if (path.equals(LIST_PATH)) {
                byte[] body = versionList().getBytes(StandardCharsets.UTF_8);
                head(out, "200 OK", "application/json", body.length, null);
                out.write(body);
            } else if (path.startsWith("/files/") && !path.contains("..")
                    && new File(mRoot, path.substring(7)).isFile()) {
                sendFile(out, new File(mRoot, path.substring(7)), range);
            } else {
                head(out, "404 Not Found", "text/plain", 0, null);
            }
            out.flush();
        } catch (IOException e) {
            // connection dropped
        }
    }

    private void sendFile(OutputStream out, File f, String range) throws IOException {
        long len = f.length();
        long from = 0;
        long to = len - 1;
        boolean partial = false;
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", -1);
            from = Long.parseLong(r[0].trim());
            if (r.length > 1 && !r[1].trim().isEmpty()) {
                to = Math.min(Long.parseLong(r[1].trim()), len - 1);
            }
            if (from >= len) {
                head(out, "416 Range Not Satisfiable", "text/plain", 0, "bytes */" + len);
                return;
            }
            partial = true;
        }
        long count = to - from + 1;
        head(out, partial ? "206 Partial Content" : "200 OK", "application/octet-stream", count,
                partial ? "bytes " + from + "-" + to + "/" + len : null);
        long cut = mCutAfter;
        mCutAfter = -1;
        long send = cut >= 0 ? Math.min(cut, count) : count;
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            raf.seek(from);
            byte[] buf = new byte[8192];
            while (send > 0) {
                int n = raf.read(buf, 0, (int) Math.min(buf.length, send));
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                send -= n;
            }
        }
    }

    private static void head(OutputStream out, String status, String type, long length, String contentRange)
            throws IOException {
        StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
        sb.append("Content-Type: ").append(type).append("\r\n");
        sb.append("Content-Length: ").append(length).append("\r\n");
        if (contentRange != null) {
            sb.append("Content-Range: ").append(contentRange).append("\r\n");
        }
        sb.append("Accept-Ranges: bytes\r\nConnection: close\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    /** {"Zcamera":[...]} for every <Model>/<Version>/<BinName> file under the folder. */
    private synchronized String versionList() throws IOException {
        StringBuilder sb = new StringBuilder("{\"Zcamera\":[");
        boolean first = true;
        for (File model : sorted(mRoot)) {
            for (File version : sorted(model)) {
                for (File bin : sorted(version)) {
                    if (!bin.isFile()) {
                        continue;
                    }
                    String md5 = mMd5Override.containsKey(model.getName()) ? mMd5Override.get(model.getName()) : md5(bin);
                    String path = "http://" + mFilesAuthority + "/files/" + model.getName() + "/" + version.getName() + "/" + bin.getName();
                    sb.append(first ? "" : ",").append('{')
                            .append(q("Name")).append(':').append(q(model.getName())).append(',')
                            .append(q("Model")).append(':').append(q(model.getName())).append(',')
                            .append(q("Version")).append(':').append(q(version.getName())).append(',')
                            .append(q("Md5")).append(':').append(q(md5)).append(',')
                            .append(q("ReleaseDate")).append(':').append(q(new java.sql.Date(bin.lastModified()).toString())).append(',')
                            .append(q("Path")).append(':').append(q(path)).append(',')
                            .append(q("BinName")).append(':').append(q(bin.getName())).append('}');
                    first = false;
                }
            }
        }
        return sb.append("]}").toString();
    }

    private static List<File> sorted(File dir) {
        File[] files = dir.listFiles();
        List<File> list = new ArrayList<>();
        if (files != null) {
            Collections.addAll(list, files);
            Collections.sort(list);
        }
        return list;
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String md5(File f) throws IOException {
        try (InputStream in = Files.newInputStream(f.toPath())) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: UpdateStandIn <host[:port]> <folder of Model/Version/BinName>");
            System.exit(2);
        }
        String host = args[0];
        int port = 80;
        int colon = host.lastIndexOf(':');
        if (colon > 0) {
            port = Integer.parseInt(host.substring(colon + 1));
            host = host.substring(0, colon);
        }
        String at = new UpdateStandIn(new File(args[1])).start(host, port);
        System.out.println("update stand-in on https://" + at + LIST_PATH + " (-Deagle.update.host=" + at + ")");
        Thread.currentThread().join();
    }
}
