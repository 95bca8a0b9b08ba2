/*
 * Stand-in for the target HTTP endpoint (a web service or XML server) that the resources send
 * their documents to: no such service is to be had here.
 *
 * Usage: EchoEndpoint <port>   serves on 127.0.0.1 until stopped.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Answers a request that has a body with that body, and keeps it; a request with a query string
 * and no body with its first parameter's value as it was sent (still URL-encoded); any other
 * request with the last body kept, or 404 while there is none.
 */
public class EchoEndpoint implements HttpHandler {
    private byte[] lastBody;

    /** Starts an endpoint on 127.0.0.1; port 0 takes a free port (see getAddress) */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new EchoEndpoint());
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String query = exchange.getRequestURI().getRawQuery();
        byte[] answer;
        if (body.length > 0) {
            lastBody = body;
            answer = body;
        } else if (query != null) {
            String first = query.split("&")[0];
            answer = first.substring(first.indexOf('=') + 1).getBytes("UTF-8");
        } else {
            answer = lastBody;
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("EchoEndpoint listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
