/*
 * Stand-in for the analytics server that com.iv.ant uploads to. Plain HTTP answers the route
 * request (GET /route) with the JSON AntNetUtils.AntResponse parses, naming the HTTPS address
 * where the uploads go; HTTPS takes the multipart POST /upload (field "uploadfile") and stores
 * each file it receives. Its key pair is ant-standin.p12 beside this file (password "standin");
 * the certificate is the one in src/main/res/raw/mykeystore. Point the app at it with the
 * system property eagle.ant.server=host:routePort.
 *
 * By hand: java -cp <test classpath> stubs.ant.AntStandIn [host [routePort [uploadPort [folder]]]]
 */
package stubs.ant;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AntStandIn {
    public static final File KEY_FILE = new File("stubs/servers/stubs/ant/ant-standin.p12");
    private static final char[] KEY_PASSWORD = "standin".toCharArray();

    private final File mFolder;
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer mRouteServer;
    private HttpsServer mUploadServer;
    private String mHost;

    /** folder: where received files are stored. */
    public AntStandIn(File folder) {
        mFolder = folder;
    }

    /** Binds host on ephemeral ports. */
    public void start(String host) throws Exception {
        start(host, 0, 0);
    }

    public void start(String host, int routePort, int uploadPort) throws Exception {
        mHost = host;
        mFolder.mkdirs();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_FILE)) {
            ks.load(in, KEY_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEY_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        mUploadServer = HttpsServer.create(new InetSocketAddress(host, uploadPort), 0);
        mUploadServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mUploadServer.createContext("/upload", this::upload);
        mUploadServer.start();

        mRouteServer = HttpServer.create(new InetSocketAddress(host, routePort), 0);
        mRouteServer.createContext("/route", this::route);
        mRouteServer.start();
    }

    public void stop() {
        if (mRouteServer != null) mRouteServer.stop(0);
        if (mUploadServer != null) mUploadServer.stop(0);
    }

    /** Value for eagle.ant.server: host:routePort. */
    public String address() {
        return mHost + ":" + mRouteServer.getAddress().getPort();
    }

    /** Request lines received, in order. */
    public List<String> requests() {
        return new ArrayList<String>(mRequests);
    }

    /** Folder of the files received. */
    public File received() {
        return mFolder;
    }

    private void route(HttpExchange ex) throws IOException {
        mRequests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
        String json = "{\"Msg\":\"OK\",\"Data\":\"\",\"Code\":0,\"Route\":\"" + mHost + ":"
                + mUploadServer.getAddress().getPort() + "\",\"Country\":\"NO\"}";
        reply(ex, 200, json);
    }

    private void upload(HttpExchange ex) throws IOException {
        mRequests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (!"POST".equals(ex.getRequestMethod()) || b < 0) {
            reply(ex, 400, "{\"Msg\":\"bad request\",\"Data\":\"\",\"Code\":400}");
            return;
        }
        byte[] delimiter = ("\r\n--" + type.substring(b + 9)).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int header = text.indexOf("name=\"uploadfile\"; filename=\"");
        int headerEnd = text.indexOf("\r\n\r\n", header);
        if (header < 0 || headerEnd < 0) {
            reply(ex, 400, "{\"Msg\":\"no uploadfile\",\"Data\":\"\",\"Code\":400}");
            return;
        }
        int nameStart = header + "name=\"uploadfile\"; filename=\"".length();
        String name = new File(text.substring(nameStart, text.indexOf('"', nameStart))).getName();
        int start = headerEnd + 4;
        int end = text.indexOf(new String(delimiter, StandardCharsets.ISO_8859_1), start);
        try (OutputStream out = new FileOutputStream(new File(mFolder, name))) {
            out.write(body, start, end - start);
        }
        reply(ex, 200, "{\"Msg\":\"OK\",\"Data\":\"\",\"Code\":0}");
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int routePort = args.length > 1 ? Integer.parseInt(args[1]) : 8090;
        int uploadPort = args.length > 2 ? Integer.parseInt(args[2]) : 8443;
        File folder = new File(args.length > 3 ? args[3] : "target/ant-uploads");
        AntStandIn standIn = new AntStandIn(folder);
        standIn.start(host, routePort, uploadPort);
        System.out.println("Analytics stand-in: -Deagle.ant.server=" + standIn.address()
                + ", uploads to https://" + host + ":" + uploadPort + "/upload into " + folder);
    }
}
