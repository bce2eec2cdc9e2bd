/*
 * Stand-in for the device-management server and its file server, which are not available here.
 * An HTTP server on 127.0.0.1 at a free port:
 *   /dm           each POST is one engine session (see Engine): its body is recorded and the answer
 *                 is the next command list queued by queue(), or nothing, sent when the server is
 *                 not held (hold / release); each answer sets a new session cookie
 *                 (Set-Cookie: DMSESSION=<n>)
 *   /file/<name>  GET serves the bytes given to putFile (200) or 404 "not found"; PUT stores the
 *                 body (200)
 */
package dmstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DmServer {
    private static HttpServer sServer = null;
    private static final Deque<String> sAnswers = new ArrayDeque<>();
    private static final List<String> sRequests = new ArrayList<>();
    private static final Map<String, byte[]> sFiles = new HashMap<>();
    private static boolean sHeld = false;

    private DmServer() {
    }

    /** Starts the server if it is not running; returns its base URL. */
    public static synchronized String start() throws IOException {
        if (sServer == null) {
            sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            sServer.createContext("/dm", DmServer::handleDm);
            sServer.createContext("/file/", DmServer::handleFile);
            sServer.start();
        }
        return getUrl();
    }

    /** Stops the server and forgets what was queued, sent and stored. */
    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
        sAnswers.clear();
        sRequests.clear();
        sFiles.clear();
        release();
    }

    /** From now on a session waits for its answer, as on a slow server, until release(). */
    public static synchronized void hold() {
        sHeld = true;
    }

    public static synchronized void release() {
        sHeld = false;
        DmServer.class.notifyAll();
    }

    public static synchronized String getUrl() {
        return "http://127.0.0.1:" + sServer.getAddress().getPort();
    }

    /** The URL to put into ./DMAcc/AppAddr/Addr. */
    public static String getDmUrl() {
        return getUrl() + "/dm";
    }

    /** The URL of a file on the file endpoint. */
    public static String getFileUrl(String name) {
        return getUrl() + "/file/" + name;
    }

    /** Queues the answer to one later session, one command a line (see Engine). */
    public static synchronized void queue(String... commands) {
        sAnswers.add(String.join("\n", commands));
    }

    /** The request body of every session so far, oldest first. */
    public static synchronized List<String> getRequests() {
        return new ArrayList<>(sRequests);
    }

    public static synchronized void putFile(String name, byte[] data) {
        sFiles.put(name, data);
    }

    /** A file given to putFile or uploaded with PUT, or null. */
    public static synchronized byte[] getFile(String name) {
        return sFiles.get(name);
    }

    private static void handleDm(HttpExchange exchange) throws IOException {
        String answer;
        synchronized (DmServer.class) {
            sRequests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            while (sHeld) {
                try {
                    DmServer.class.wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
            answer = sAnswers.isEmpty() ? "" : sAnswers.poll();
            exchange.getResponseHeaders().add("Set-Cookie",
                    "DMSESSION=" + sRequests.size() + "; Path=/dm");
        }
        send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private static void handleFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/file/".length());
        if (exchange.getRequestMethod().equals("PUT")) {
            putFile(name, exchange.getRequestBody().readAllBytes());
            send(exchange, 200, new byte[0]);
        } else {
            byte[] data = getFile(name);
            // A 404 carries a short body, as servers send; HTTP clients may not expect an empty one.
            send(exchange, data == null ? 404 : 200,
                    data == null ? "not found".getBytes(StandardCharsets.UTF_8) : data);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
