package hr.zalritro.arthur.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpTest extends AppTestCase {

    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", this::echo);
        server.createContext("/secret", this::echo).setAuthenticator(new BasicAuthenticator("arthur") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return user.equals("driver") && password.equals("pa:ss");
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void echo(HttpExchange exchange) throws java.io.IOException {
        String body = new String(exchange.getRequestBody().readAllBytes());
        byte[] reply = (exchange.getRequestMethod() + " " + body + " " + exchange.getRequestHeaders().getFirst("X-Test")).getBytes();
        exchange.getResponseHeaders().add("X-Reply", "yes");
        exchange.sendResponseHeaders(201, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The states dispatched for the request, after it ended; the body bytes are collected. */
    private static List<Short> finish(long self, ByteArrayOutputStream body) {
        waitFor(() -> {
            for (Object[] call : calls("dispatchState")) {
                if ((Long) call[0] == self && (Short) call[1] == 4) {
                    return true;
                }
            }
            return false;
        });
        List<Short> states = new ArrayList<Short>();
        for (Object[] call : calls("dispatchState")) {
            if ((Long) call[0] == self) {
                states.add((Short) call[1]);
                if ((Short) call[1] == 3) {
                    body.write((byte[]) call[2], 0, (Integer) call[3]);
                }
            }
        }
        return states;
    }

    @Test
    public void requestsGoOutAndResponsesStreamToTheEngine() {
        HttpCallback post = (HttpCallback) HttpCallback.create();
        post.self = 7;
        assertTrue(post.open("POST", url("/echo"), true, null, null));
        assertTrue(post.setRequestHeader("X-Test: 08:15"));
        post.send("payload");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        List<Short> states = finish(7, body);

        assertEquals(List.of((short) 1, (short) 2, (short) 3, (short) 4), states);
        assertEquals("POST payload 08:15", body.toString());
        assertEquals(201, post.getStatus());
        assertEquals("Created", post.getStatusText());
        assertEquals("yes", post.getResponseHeader("X-Reply"));
        assertTrue(post.getAllResponseHeaders().toLowerCase().contains("x-reply=yes\r\n"));

        HttpCallback get = (HttpCallback) HttpCallback.create();
        get.self = 8;
        assertTrue(get.open("GET", url("/echo"), true, null, null));
        get.send(null);
        body.reset();
        finish(8, body);
        assertEquals("GET  null", body.toString());
    }

    @Test
    public void credentialsAnswerTheServersChallenge() {
        HttpCallback get = (HttpCallback) HttpCallback.create();
        get.self = 12;
        assertTrue(get.open("GET", url("/secret"), true, "driver", "pa:ss"));
        get.send(null);
        finish(12, new ByteArrayOutputStream());
        assertEquals(201, get.getStatus());
    }

    @Test
    public void failedRequestsEndWithoutAResponse() throws Exception {
        HttpCallback unknown = (HttpCallback) HttpCallback.create();
        unknown.self = 9;
        assertFalse(unknown.open("PATCH", url("/echo"), true, null, null));
        assertArrayEquals(new Object[] {9L, (short) 0, null, 0}, lastCall("dispatchState"));

        int closedPort = server.getAddress().getPort();
        server.stop(0);
        HttpCallback refused = (HttpCallback) HttpCallback.create();
        refused.self = 10;
        assertTrue(refused.open("GET", "http://127.0.0.1:" + closedPort + "/echo", true, null, null));
        refused.send(null);
        assertEquals(List.of((short) 1, (short) 4), finish(10, new ByteArrayOutputStream()));
        assertEquals(0, refused.getStatus());
        assertEquals(null, refused.getAllResponseHeaders());

        HttpCallback aborted = (HttpCallback) HttpCallback.create();
        aborted.self = 11;
        aborted.open("GET", url("/echo"), true, null, null);
        aborted.abort();
        assertArrayEquals(new Object[] {11L, (short) 4, null, 0}, lastCall("dispatchState"));
    }
}
