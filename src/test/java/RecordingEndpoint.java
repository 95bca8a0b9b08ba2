/*
 * Serves HTTP for one JUnit test on a free loopback port. before starts the server with this
 * object as the handler of every path, and after stops it. For each request, handle stores the
 * method, raw query, three headers and the UTF-8 body in fields, then replies from the status,
 * setCookie and answer fields. Tests set the reply fields before a call and read the recorded
 * fields after it.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.rules.ExternalResource;

/**
 * A test's own endpoint on 127.0.0.1, started before each test and stopped after it: it keeps
 * what the last request sent and answers with the status, Set-Cookie and body that the test
 * gives it.
 */
class RecordingEndpoint extends ExternalResource implements HttpHandler {
    /**
     * Created in before. A test can stop it early so that its port refuses connections.
     */
    HttpServer server;
    /**
     * The recorded fields stay null until a request arrives.
     */
    String method;
    String query;
    String body;
    String contentType;
    String soapAction;
    String cookie;

    /**
     * The reply fields are read on every request, so a change applies from the next call on.
     */
    int status = 200;
    String setCookie;
    String answer;

    RecordingEndpoint(String answer) {
        this.answer = answer;
    }

    protected void before() throws IOException {
        // Port 0 lets the system choose a free port, which url reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    protected void after() {
        server.stop(0);
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void handle(HttpExchange exchange) throws IOException {
        method = exchange.getRequestMethod();
        query = exchange.getRequestURI().getRawQuery();
        contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        soapAction = exchange.getRequestHeaders().getFirst("SOAPAction");
        cookie = exchange.getRequestHeaders().getFirst("Cookie");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        // Reads the body to its end before replying, so the whole request is recorded even when it
        // is sent in several pieces.
        for (int b = in.read(); b != -1; b = in.read()) {
            bytes.write(b);
        }
        body = bytes.toString("UTF-8");
        if (setCookie != null) {
            exchange.getResponseHeaders().set("Set-Cookie", setCookie);
        }
        byte[] out = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, out.length);
        OutputStream response = exchange.getResponseBody();
        response.write(out);
        response.close();
    }
}
