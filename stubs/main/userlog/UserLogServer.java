/*
 * Stand-in for the user-log server behind http://userlog.example/ontrackuserdata.php, which
 * can't be had here (see README). Like it, it takes DatabaseUserLog's twelve fields as a query
 * string, stores each entry's decoded fields as one tab-separated row of a file, and answers one
 * JSON line: query_result SUCCESS, or FAILURE when a field is missing.
 * Run: java userlog.UserLogServer PORT ROWS_FILE; the app reaches it through the JVM's
 * http.proxyHost and http.proxyPort set to 127.0.0.1 and PORT.
 */
package userlog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class UserLogServer {

    static final String[] FIELDS = {"TimeStamp", "Latitude", "Longitude", "StravaOn", "HeartRateOn",
            "RevGeo", "Traffic", "AutoLock", "GUID", "TrackIID", "Distance", "LogType"};

    /** Starts the server on this port of 127.0.0.1 (0 takes a free one), storing rows in rows. */
    public static HttpServer start(int port, Path rows) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ontrackuserdata.php", exchange -> answer(exchange, store(exchange, rows)));
        server.start();
        return server;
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

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("User-log stand-in on 127.0.0.1:" + server.getAddress().getPort() + ", rows in " + args[1]);
    }
}
