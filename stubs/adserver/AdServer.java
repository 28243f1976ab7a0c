/*
 * Stands in for the sponsor-ad export service (http://ad.getjar.com/export/), which can't be had
 * here. The app reaches it through the JVM's proxy settings, so requests arrive with absolute
 * URLs. It answers the export request with the ads listed in a text file (lines id__file__label,
 * an empty file name making a text ad), serves the image files beside that list, hands out a userID
 * and a click link back to itself, and logs each request's form fields and each click to stdout.
 *
 *   java stubs/adserver/AdServer.java PORT stubs/adserver/ads.txt
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class AdServer {

    private final HttpServer server;
    private final Path dir;
    private final List<String> ads = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    private int users;

    public AdServer(int port, String adsFile) throws IOException {
        Path file = Paths.get(adsFile).toAbsolutePath();
        dir = file.getParent();
        for (String line : Files.readAllLines(file)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                ads.add(line);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/export/", this::export);
        server.createContext("/click", this::click);
        server.createContext("/img/", this::image);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The log lines so far. */
    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    public void close() {
        server.stop(0);
    }

    private synchronized void log(String line) {
        log.add(line);
        System.out.println(line);
    }

    private void export(HttpExchange ex) throws IOException {
        String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        log("export " + form.replace('&', ' '));
        String userId = "";
        for (String field : form.split("&")) {
            if (field.startsWith("userID=")) {
                userId = field.substring(7);
            }
        }
        if (userId.isEmpty()) {
            synchronized (this) {
                userId = "user" + (++users);
            }
        }
        String base = "http://127.0.0.1:" + getPort();
        StringBuilder reply = new StringBuilder("userID=" + userId + "\nlink=" + base + "/click?userID=" + userId + "\n");
        for (String ad : ads) {
            String[] f = ad.split("__", 3);
            reply.append("ad=").append(f[0]).append("__").append(f[1].isEmpty() ? "" : base + "/img/" + f[1]).append("__").append(f[2]).append("\n");
        }
        send(ex, "text/plain", reply.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private void click(HttpExchange ex) throws IOException {
        log("click " + ex.getRequestURI().getRawQuery().replace('&', ' '));
        send(ex, "text/plain", "Thanks for visiting the sponsor.\n".getBytes(StandardCharsets.ISO_8859_1));
    }

    private void image(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/img/".length());
        log("image " + name);
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif" : "image/jpeg";
        send(ex, type, Files.readAllBytes(dir.resolve(name)));
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        AdServer s = new AdServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("ad server stand-in on 127.0.0.1:" + s.getPort());
    }
}
