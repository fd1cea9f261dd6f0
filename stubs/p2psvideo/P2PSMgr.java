// Stand-in for the p2p video library's P2PSMgr, which no registry reached here serves. It has no
// RTMFP peers: every read, RTMFP ones included, fetches the URL over plain HTTP.
package p2psvideo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class P2PSMgr {

    private final ExecutorService _executor = Executors.newCachedThreadPool();

    /**
     * Tells whether the manager takes reads.
     */
    public boolean ready() {
        return !_executor.isShutdown();
    }

    /**
     * Reads url off the calling thread. requestHeaders and range are left null by the callers, and
     * this stand-in always reads the whole resource.
     */
    public void readHttpRanges(String domain, final String url, Headers requestHeaders, String range,
                               final Interfaces.OnHttpProgressResponse cb) {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                read(url, cb);
            }
        });
    }

    /**
     * Without RTMFP peers, reads the same resource over HTTP; mode is not used.
     */
    public void readRtmfpRanges(String domain, String url, Headers requestHeaders, String range, int mode,
                                Interfaces.OnHttpProgressResponse cb) {
        readHttpRanges(domain, url, requestHeaders, range, cb);
    }

    /**
     * Reports the header, then each chunk while cb wants more, and always ends with onResponseEnd;
     * a failure to connect is reported as code -1 with the error's message.
     */
    private static void read(String url, Interfaces.OnHttpProgressResponse cb) {
        boolean aborted = true;
        boolean connected = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            connected = true;
            Headers headers = new Headers();
            headers.putAll(connection.getHeaderFields());
            if (!cb.onResponseHeader(code, headers, connection.getContentLengthLong(), 0,
                    connection.getResponseMessage())) {
                return;
            }
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                if (!cb.onProgress(buffer, n)) {
                    return;
                }
            }
            aborted = false;
        } catch (Exception e) {
            if (!connected) {
                cb.onResponseHeader(-1, null, -1, 0, e.toString());
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            cb.onResponseEnd(aborted);
        }
    }
}
