/*
 * Exercises EnvironmentTesting against StartTest's local server, a fake proxy, and closed or
 * silent sockets. The test class itself is every callback, so each call is recorded as a string in
 * calls. Each test starts checks, runs the main looper with idleUntil until the expected number of
 * calls arrive, and then compares the strings. The JVM-wide http.proxyHost and http.proxyPort
 * properties steer the internet probes to loopback. After every test they are cleared, the
 * EnvironmentTesting is destroyed and the server is stopped.
 */
package b00li.util;

import static com.sugoitv.RunMainUI.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sugoitv.StartTest;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import p2psvideo.P2PSMgr;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentTestingTest implements EnvironmentTesting.OnDiagnoseInternetCallBack,
        EnvironmentTesting.OnDiagnoseServerCallBack, EnvironmentTesting.OnServerHTTPProtocalCallBack {

    /**
     * One log shared by all three callback interfaces, and both onSuccess overloads write the same
     * text, so only the failure strings tell the checks apart.
     */
    private final List<String> calls = new ArrayList<>();
    private final EnvironmentTesting testing = new EnvironmentTesting();
    private HttpServer server;
    private String domain;

    @Before
    public void serve() throws IOException {
        // A fresh server on a free port for each test, with domain as its base URL.
        server = StartTest.serve();
        domain = StartTest.address(server);
    }

    @After
    public void stop() {
        testing.destroy();
        server.stop(0);
        // The proxy properties are global to the JVM, so clearing them keeps one test's proxy from
        // redirecting later tests.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Override
    public void onSuccess() {
        calls.add("onSuccess");
    }

    @Override
    public void onFailed(String errorMsg) {
        calls.add("onFailed " + errorMsg);
    }

    @Override
    public void onFailed(int code, String domain, String msg) {
        calls.add("onFailed " + code + " " + domain + " " + msg);
    }

    @Override
    public void onFailed(int code, String errorMsg) {
        calls.add("onFailed " + code + " " + errorMsg);
    }

    @Override
    public void onSuccess(byte[] data, long speed) {
        calls.add("onSuccess");
    }

    private void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @Test
    public void internetCheckSucceedsWhenAProbeAnswers200() throws Exception {
        // Port 0 picks a free port, bound to loopback only.
        try (final ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                while (true) {
                    try (Socket socket = proxy.accept()) {
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                        // Reads the request headers up to the blank line that ends them before
                        // answering, and every request gets the same empty 200.
                        while (!in.readLine().isEmpty()) {
                        }
                        socket.getOutputStream().write(
                                "HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                    } catch (IOException e) {
                        // accept throws once try-with-resources closes proxy, which ends this
                        // thread.
                        return;
                    }
                }
            }).start();
            proxyTo(proxy.getLocalPort());
            testing.checkInternet(this);
            // Returns at the first call, and the assertion then requires exactly one onSuccess for
            // all the probes.
            idleUntil(() -> !calls.isEmpty());
        }
        assertEquals(List.of("onSuccess"), calls);
    }

    @Test
    public void internetCheckJoinsEachProbeErrorWhenNoneConnects() throws Exception {
        // Binding and then closing yields a port with nothing listening, so every proxied probe
        // fails to connect.
        ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        closed.close();
        proxyTo(closed.getLocalPort());
        testing.checkInternet(this);
        idleUntil(() -> !calls.isEmpty());
        // The expected message is each probe's error joined with no separator, each with code 404
        // and its URL.
        assertEquals(List.of("onFailed ERROR Code:404,msg:http://www.baidu.com"
                + "ERROR Code:404,msg:http://www.google.com"
                + "ERROR Code:404,msg:http://www.bing.com"), calls);
    }

    @Test
    public void checksFailWhenAHostAcceptsButNeverAnswers() throws Exception {
        String url;
        // silent accepts connections through its backlog but never reads or replies, so both
        // checks wait until their read timeout.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            url = "http://127.0.0.1:" + silent.getLocalPort();
            testing.checkServerStatus(url, this);
            // Checks the InternetObservable path on the same URL, which should yield a Result of
            // not connected with code 404.
            testing.new InternetObservable().check(url).subscribe(result -> calls.add(result.toString()));
            idleUntil(() -> calls.size() == 2);
        }
        assertTrue(calls.toString(), calls.contains(
                "onFailed 404 " + url + " java.net.SocketTimeoutException: Read timed out"));
        assertTrue(calls.toString(), calls.contains(
                new EnvironmentTesting.Result(false, 404, url).toString()));
    }

    @Test
    public void serverCheckReportsTheCodeDomainAndMessageOfAFailure() throws Exception {
        testing.checkServerStatus(domain + "/missing", this);
        // An empty address fails before any connection is made, and it is reported with an empty
        // domain, which leaves two spaces before the MalformedURLException text.
        testing.checkServerStatus("", this);
        idleUntil(() -> calls.size() == 2);
        assertTrue(calls.toString(), calls.contains("onFailed 404 " + domain + "/missing Not Found"));
        assertTrue(calls.toString(), calls.contains("onFailed 404  java.net.MalformedURLException: no protocol: "));
    }

    @Test
    public void speedTestsFailWith402OnAMissingFileAnd401WithoutAManager() throws Exception {
        P2PSMgr p2PSMgr = new P2PSMgr();
        // With a live manager, both reads of a missing path get 404 and are expected to fail with
        // 402, with the status line in the message.
        testing.readServerHttp(domain, "/missing", p2PSMgr, this);
        testing.readServerRtmfp(domain, "/missing", p2PSMgr, this);
        idleUntil(() -> calls.size() == 2);
        assertEquals(List.of("onFailed 402 Invalid response code: 404,errMsg=Not Found",
                "onFailed 402 Invalid response code: 404,errMsg=Not Found"), calls);

        calls.clear();
        // There is no idleUntil here, so both 401 failures with empty messages must already be in
        // calls when these calls return.
        testing.readServerHttp(domain, "/missing", null, this);
        testing.readServerRtmfp(domain, "/missing", null, this);
        assertEquals(List.of("onFailed 401 ", "onFailed 401 "), calls);
    }

    @Test
    public void destroyDropsThePendingResultAndLaterChecksFailWithMinusOne() throws Exception {
        testing.checkServerStatus(domain, this);
        // Destroyed right after starting. The sleep and the looper pass give a late result time to
        // arrive, and none may.
        testing.destroy();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), calls);

        // After destroy, a new check must fail within one looper pass with code -1 and an empty
        // domain, even though domain was passed.
        testing.checkServerStatus(domain, this);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(calls.toString(), 1, calls.size());
        assertTrue(calls.toString(), calls.get(0).startsWith("onFailed -1  "));
    }
}
