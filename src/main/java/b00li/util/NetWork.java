package b00li.util;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetWork {

    private final ExecutorService _executor = Executors.newSingleThreadExecutor();

    public interface NetWorkState {
        void onChangStatu(Result result);
    }

    public static class Result {
        public boolean connected;
        public int code;
        public String host;
        public String message;
    }

    /**
     * Checks the domain on the worker and hands the result to state once. Throws at once after
     * destroy, as the worker then takes no more tasks.
     */
    public void checkDomain(final String domain, final NetWorkState state) {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                Result result = check(domain);
                // Checked under the lock destroy takes, so a result is delivered wholly before
                // shutdown or not at all.
                synchronized (NetWork.this) {
                    if (!_executor.isShutdown()) {
                        state.onChangStatu(result);
                    }
                }
            }
        });
    }

    /**
     * Only status 200 counts as connected; a failure to connect is code 404.
     */
    private static Result check(String domain) {
        Result ret = new Result();
        ret.host = domain;
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(domain).openConnection();
            urlConnection.setRequestProperty("Connection", "close");
            urlConnection.setConnectTimeout(10000);
            // A host that accepts but never answers fails after this 10 s read timeout.
            urlConnection.setReadTimeout(10000);
            ret.code = urlConnection.getResponseCode();
            ret.connected = ret.code == 200;
            ret.message = urlConnection.getResponseMessage();
        } catch (Exception e) {
            // Any exception, a malformed URL or a timeout included, becomes 404 with its text, so
            // 404 does not tell an HTTP 404 from no answer.
            ret.code = 404;
            ret.connected = false;
            ret.message = e.toString();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return ret;
    }

    /**
     * Stops the worker; a result that is still being checked is not delivered.
     */
    public synchronized void destroy() {
        _executor.shutdownNow();
    }
}
