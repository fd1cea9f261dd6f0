/*
 * Provides a local HTTP server and its address for the tests, and runs one end-to-end check. The
 * application must come up with a ready P2PSMgr. Pressing Test on the main screen against the
 * local server must then give four lines, with a successful server check and numeric HTTP and
 * RTMFP speeds. The internet line is matched only by prefix, so the test passes with or without
 * outside access.
 */
package com.sugoitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.tallario.TVApplication;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** A local server: 200 at "/", a speed-test file at MainUI.SPEED_TEST_PATH, 404 elsewhere. */
    public static HttpServer serve() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals(MainUI.SPEED_TEST_PATH)) {
                // Declares exactly 100000 bytes and writes that many zero bytes, giving the speed
                // reads a body to time.
                exchange.sendResponseHeaders(200, 100000);
                exchange.getResponseBody().write(new byte[100000]);
            } else {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(path.equals("/") ? 200 : 404, -1);
            }
            // Closing ends the exchange, so the client sees a complete response.
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String address(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void startsAndTestsALocalServer() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TVApplication);
        assertTrue(((SugoiTVApplication) RuntimeEnvironment.getApplication()).getP2PSMgr().ready());

        HttpServer server = serve();
        try {
            List<String> lines = RunMainUI.pressTest(address(server));
            assertEquals(lines.toString(), 4, lines.size());
            assertTrue(lines.toString(), lines.stream().anyMatch(line -> line.startsWith("Internet: ")));
            assertTrue(lines.toString(), lines.contains("Server: OK"));
            assertTrue(lines.toString(), lines.stream().anyMatch(line -> line.matches("HTTP: \\d+ bytes/ms")));
            assertTrue(lines.toString(), lines.stream().anyMatch(line -> line.matches("RTMFP: \\d+ bytes/ms")));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server bound.
            server.stop(0);
        }
    }
}
