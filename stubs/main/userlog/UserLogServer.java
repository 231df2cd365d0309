/*
 * Stand-in for the user-log server behind https://userlog.example/ontrackuserdata.php, which
 * can't be had here (see README). Like it, it takes DatabaseUserLog's twelve fields as a query
 * string, stores each entry's decoded fields as one tab-separated row of a file, and answers one
 * JSON line: query_result SUCCESS, or FAILURE when a field is missing.
 * It answers HTTPS with a certificate for userlog.example that keytool makes at its first start in
 * a JVM, and is reached through its port as an HTTPS proxy: proxyThisJvm() sets the JVM's
 * https.proxyHost and https.proxyPort to it and trusts its certificate.
 * Run: java userlog.UserLogServer PORT ROWS_FILE
 */
package userlog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class UserLogServer {

    static final String[] FIELDS = {"TimeStamp", "Latitude", "Longitude", "StravaOn", "HeartRateOn",
            "RevGeo", "Traffic", "AutoLock", "GUID", "TrackIID", "Distance", "LogType"};

    private static final char[] PASSWORD = "userlog".toCharArray();

    /** Made on the first start and kept for the JVM's others: the server's keys and the trust in them. */
    private static SSLContext serverContext;
    private static SSLContext clientContext;

    private final HttpsServer server;
    private final ServerSocket proxy;

    private UserLogServer(HttpsServer server, ServerSocket proxy) {
        this.server = server;
        this.proxy = proxy;
    }

    /** Has keytool make the certificate for userlog.example, once. */
    private static synchronized void makeCertificate() throws Exception {
        if (serverContext != null) {
            return;
        }
        Path dir = Files.createTempDirectory("userlog");
        Path keys = dir.resolve("userlog.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "userlog", "-keyalg", "EC", "-dname", "CN=userlog.example",
                "-ext", "SAN=dns:userlog.example", "-validity", "30", "-storetype", "PKCS12",
                "-keystore", keys.toString(), "-storepass", new String(PASSWORD)).start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool could not make the certificate");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) {
            store.load(in, PASSWORD);
        }
        Files.delete(keys);
        Files.delete(dir);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, PASSWORD);
        serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);

        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(store);
        clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trustManagers.getTrustManagers(), null);
    }

    /** Starts the server with its proxy on this port of 127.0.0.1 (0 takes a free one), storing rows in rows. */
    public static UserLogServer start(int port, Path rows) throws Exception {
        makeCertificate();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/ontrackuserdata.php", exchange -> answer(exchange, store(exchange, rows)));
        server.start();
        ServerSocket proxy = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
        int serverPort = server.getAddress().getPort();
        new Thread(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    new Thread(() -> tunnel(client, serverPort)).start();
                } catch (IOException closed) {
                    // stop() closed the proxy
                }
            }
        }).start();
        return new UserLogServer(server, proxy);
    }

    /** The proxy's port. */
    public int port() {
        return proxy.getLocalPort();
    }

    /**
     * Points this JVM's HTTPS at the server through its proxy and trusts its certificate, as a
     * device trusts the real server's; stop() takes the proxy away again.
     */
    public void proxyThisJvm() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port()));
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
    }

    public void stop() throws IOException {
        proxy.close();
        server.stop(0);
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /** Answers a CONNECT to userlog.example:443 and carries its bytes to and from the HTTPS server. */
    private static void tunnel(Socket client, int serverPort) {
        try (client; Socket server = new Socket(InetAddress.getLoopbackAddress(), serverPort)) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (head.indexOf("\r\n\r\n") < 0) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.append((char) b);
            }
            boolean known = head.toString().startsWith("CONNECT userlog.example:443 ");
            client.getOutputStream().write((known ? "HTTP/1.1 200 Connection established\r\n\r\n"
                    : "HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            if (!known) {
                return;
            }
            Thread up = new Thread(() -> {
                try {
                    in.transferTo(server.getOutputStream());
                    server.shutdownOutput();
                } catch (IOException closed) {
                    // either side closed
                }
            });
            up.start();
            // When the server's side ends, closing both sockets ends the other direction too
            server.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException closed) {
            // either side closed
        }
    }

    private static synchronized String store(HttpExchange exchange, Path rows) throws IOException {
        Map<String, String> values = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String[] row = new String[FIELDS.length];
        for (int f = 0; f < FIELDS.length; f++) {
            row[f] = values.get(FIELDS[f]);
            if (row[f] == null) {
                return "FAILURE";
            }
        }
        Files.writeString(rows, String.join("\t", row) + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return "SUCCESS";
    }

    private static void answer(HttpExchange exchange, String result) throws IOException {
        byte[] body = ("{\"query_result\":\"" + result + "\"}\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        UserLogServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("User-log stand-in's HTTPS proxy on 127.0.0.1:" + server.port() + ", rows in " + args[1]);
    }
}
