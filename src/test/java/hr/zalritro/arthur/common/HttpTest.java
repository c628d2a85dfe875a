/*
 * Runs HttpCallback against real local HTTP and HTTPS servers and reads its progress from the
 * recorded dispatchState engine calls. Each request gets its own self handle, so finish can pick
 * its calls out of the shared record. The states seen here are 1, then 2, then 3 with body bytes,
 * then 4 at the end, or 0 when open fails. Servers bind port 0, so the system picks a free port,
 * which url reads back.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class HttpTest extends AppTestCase {

    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", this::echo);
        // /secret requires Basic authentication and accepts only the driver account's credentials.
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

    /**
     * Answers 201 with the method, the request body and the X-Test header joined by spaces. A POST
     * of "payload" with X-Test 08:15 gives "POST payload 08:15", and a bare GET gives "GET  null".
     */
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
        // Waits for state 4 for this handle, since it is the last dispatch; only then is the set
        // of calls complete enough to read.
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
                // Each state 3 call carries a byte array and the count of valid bytes in it, so
                // only that prefix is appended.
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
        // self is set before open because every dispatchState call carries it and finish filters
        // on it.
        post.self = 7;
        assertTrue(post.open("POST", url("/echo"), true, null, null));
        // The value 08:15 arrives intact although it contains a colon of its own; a line with no
        // colon is refused.
        assertTrue(post.setRequestHeader("X-Test: 08:15"));
        assertFalse(post.setRequestHeader("X-Test"));
        post.send("payload");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        List<Short> states = finish(7, body);

        // A successful request reports each of the states 1 to 4 once, in order.
        assertEquals(List.of((short) 1, (short) 2, (short) 3, (short) 4), states);
        assertEquals("POST payload 08:15", body.toString());
        assertEquals(201, post.getStatus());
        assertEquals("Created", post.getStatusText());
        assertEquals("yes", post.getResponseHeader("X-Reply"));
        // Headers come back as name=value lines ending in CRLF; lower-casing avoids depending on
        // the case the server used for the name.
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
    public void forcedMobileDataOnADeviceWithoutMobileNetworkStillSends() {
        start();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No mobile network info exists while Wi-Fi is connected, yet forcing mobile data must
        // still let the request complete.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        HttpCallback get = (HttpCallback) HttpCallback.create();
        get.self = 15;
        get.open("GET", url("/echo"), true, null, null);
        get.forceData(true);
        get.send(null);
        finish(15, new ByteArrayOutputStream());
        assertEquals(201, get.getStatus());
    }

    @Test
    public void credentialsAnswerTheServersChallenge() {
        HttpCallback get = (HttpCallback) HttpCallback.create();
        get.self = 12;
        // Credentials given to open answer the server's challenge; the colon in the password is
        // allowed because Basic authentication splits at the first colon.
        assertTrue(get.open("GET", url("/secret"), true, "driver", "pa:ss"));
        get.send(null);
        finish(12, new ByteArrayOutputStream());
        assertEquals(201, get.getStatus());
    }

    @Test
    public void failedRequestsEndWithoutAResponse() throws Exception {
        HttpCallback unknown = (HttpCallback) HttpCallback.create();
        unknown.self = 9;
        // An unsupported method fails in open itself, which dispatches state 0 with no data at
        // once.
        assertFalse(unknown.open("PATCH", url("/echo"), true, null, null));
        assertArrayEquals(new Object[] {9L, (short) 0, null, 0}, lastCall("dispatchState"));

        int closedPort = server.getAddress().getPort();
        // Stopping the server leaves its port closed, so the connection is refused.
        server.stop(0);
        HttpCallback refused = (HttpCallback) HttpCallback.create();
        refused.self = 10;
        assertTrue(refused.open("GET", "http://127.0.0.1:" + closedPort + "/echo", true, null, null));
        refused.send(null);
        // A refused connection goes from 1 straight to 4, with status 0 and no headers.
        assertEquals(List.of((short) 1, (short) 4), finish(10, new ByteArrayOutputStream()));
        assertEquals(0, refused.getStatus());
        assertEquals(null, refused.getAllResponseHeaders());

        HttpCallback aborted = (HttpCallback) HttpCallback.create();
        aborted.self = 11;
        aborted.open("GET", url("/echo"), true, null, null);
        // abort reports state 4 before returning, since lastCall is read right after it.
        aborted.abort();
        assertArrayEquals(new Object[] {11L, (short) 4, null, 0}, lastCall("dispatchState"));
    }

    /**
     * Matches the store password given to keytool in certify.
     */
    private static final char[] PASS = "secret".toCharArray();

    /** A key and a certificate for the given host name, added to the key store at target/hosts.p12. */
    private static void certify(String host) throws Exception {
        // Uses keytool from the running JDK; the key store file gets one entry per host, with the
        // name as both CN and DNS SAN, valid for two days.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", host, "-keyalg", "RSA", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host, "-validity", "2",
                "-storetype", "PKCS12", "-keystore", "target/hosts.p12", "-storepass", "secret").inheritIO().start();
        // A non-zero exit, such as for an alias already in the store, fails the test.
        assertEquals(0, keytool.waitFor());
    }

    /** An HTTPS server on 127.0.0.1 that presents the certificate of the given host. */
    private HttpsServer httpsServer(KeyStore keys, String host) throws Exception {
        // Only this host's entry is copied into a fresh in-memory store, so the server cannot
        // present the other certificate from the shared file.
        KeyStore own = KeyStore.getInstance("PKCS12");
        own.load(null, null);
        own.setKeyEntry(host, keys.getKey(host, PASS), PASS, keys.getCertificateChain(host));
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(own, PASS);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers are enough because the server asks for no client certificate.
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/echo", this::echo);
        https.start();
        return https;
    }

    @Test
    public void httpsTrustsOnlyACertificateIssuedForTheHost() throws Exception {
        File store = new File("target/hosts.p12");
        // Deleting the store first keeps keytool from failing on aliases left by an earlier run.
        store.delete();
        certify("localhost");
        certify("arthur.test");
        // The app's TLS trusts what the platform trusts: here both certificates. Set before any TLS
        // context, which keeps the trust it was made with.
        System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(store), PASS);
        HttpsServer local = httpsServer(keys, "localhost");
        HttpsServer other = httpsServer(keys, "arthur.test");
        try {
            HttpCallback named = (HttpCallback) HttpCallback.create();
            named.self = 13;
            // The server's certificate names localhost, the host dialed, so the request succeeds.
            named.open("GET", "https://localhost:" + local.getAddress().getPort() + "/echo", true, null, null);
            named.send(null);
            finish(13, new ByteArrayOutputStream());
            assertEquals(201, named.getStatus());

            HttpCallback mismatched = (HttpCallback) HttpCallback.create();
            mismatched.self = 14;
            // This server presents the trusted arthur.test certificate to a client dialing
            // localhost; the name mismatch must end the request with 1 then 4 and status 0.
            mismatched.open("GET", "https://localhost:" + other.getAddress().getPort() + "/echo", true, null, null);
            mismatched.send(null);
            assertEquals(List.of((short) 1, (short) 4), finish(14, new ByteArrayOutputStream()));
            assertEquals(0, mismatched.getStatus());
        } finally {
            local.stop(0);
            other.stop(0);
            // The properties are cleared so later tests in the same JVM do not pick up this store.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            System.clearProperty("javax.net.ssl.trustStoreType");
        }
    }
}
