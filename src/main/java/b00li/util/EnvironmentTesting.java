/*
 * Runs network diagnostics and reports each result through callbacks posted to a Handler, which
 * binds to the Looper of the thread that constructs this object, so that thread must have one.
 * checkInternet probes three public hosts one after another and reports one success or one
 * combined failure. checkServerStatus delegates to NetWork. readServerRtmfp and readServerHttp
 * time a download through P2PSMgr and report bytes per millisecond. destroy sets the shared
 * _destroyed flag, cancels the internet probe and drops posted callbacks.
 */
package b00li.util;

import android.os.Build;
import android.os.Handler;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import p2psvideo.Headers;
import p2psvideo.Interfaces;
import p2psvideo.P2PSMgr;

public class EnvironmentTesting {

    private Handler _handler = new Handler();
    private NetWork _netWork = new NetWork();
    /**
     * Holds only the most recent checkInternet subscription, so destroy disposes that one alone.
     */
    private Disposable _internetDisposable;
    /**
     * Volatile so the write in destroy is seen by whichever thread runs the progress callbacks and
     * SpeedTestCtx.end.
     */
    private volatile boolean _destroyed;

    public interface OnDiagnoseInternetCallBack {

        void onSuccess();

        void onFailed(String errorMsg);
    }

    public void checkInternet(final OnDiagnoseInternetCallBack onDiagnoseInternetCallBack) {

        InternetObservable checker = new InternetObservable();
        // concat subscribes to each probe only after the previous one completes, and all three run
        // even after a success. For example, if the first host fails and the second answers 200,
        // onNext posts onSuccess for the second and the third is still probed.
        Observable.concat(checker.check("http://www.baidu.com")
                , checker.check("http://www.google.com")
                , checker.check("http://www.bing.com"))
                .subscribe(new InternetObServer() {
                    public void onSubscribe(Disposable d) {
                        Logger.log(Log.VERBOSE, "onSubscribe d:" + d);
                        // Kept so that destroy can cancel the remaining probes.
                        _internetDisposable = d;
                    }

                    public void onNext(Result result) {
                        list.add(result);
                        if (result.connected) {
                            // _callbacked limits the caller to a single callback for the whole
                            // chain. The null check lets the probe run with no listener.
                            if (onDiagnoseInternetCallBack != null && !_callbacked) {
                                _handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onDiagnoseInternetCallBack.onSuccess();
                                    }
                                });
                                _callbacked = true;
                            }
                        }
                        Logger.log(Log.VERBOSE, "onNext result:" + result);
                    }

                    // Only logs and posts no callback. checkDomain catches its own exceptions, so
                    // each probe emits a Result rather than an error.
                    public void onError(Throwable e) {

                        Logger.log(Log.VERBOSE, "onError ");
                    }

                    public void onComplete() {
                        Logger.log(Log.VERBOSE, "onComplete  list length:" + list.size() + ",_callbacked:" + _callbacked);
                        StringBuffer sb = new StringBuffer();
                        // Collects failure text up to the first connected result. When a success
                        // exists, onNext has normally reported it already and this branch changes
                        // nothing.
                        for (Result result : list) {
                            if (!result.connected) {
                                sb.append("ERROR Code:" + result.code + ",msg:" + result.message);
                            } else {
                                if (onDiagnoseInternetCallBack != null && !_callbacked) {
                                    _handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onDiagnoseInternetCallBack.onSuccess();
                                        }
                                    });
                                    _callbacked = true;
                                }
                                break;
                            }
                        }

                        // Reached with _callbacked still false only when no host answered 200, so
                        // the failure text covers every probe.
                        if (onDiagnoseInternetCallBack != null && !_callbacked) {
                            _handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onDiagnoseInternetCallBack.onFailed(sb.toString());
                                }
                            });
                            _callbacked = true;
                        }
                    }
                });

    }

    /**
     * Empty Observer base whose list and _callbacked flag belong to one subscription. They are
     * touched only on the main thread because each probe delivers there.
     */
    public static class InternetObServer implements Observer<Result> {

        public boolean _callbacked = false;
        public List<Result> list = new ArrayList<Result>();

        @Override
        public void onSubscribe(Disposable d) {

        }

        @Override
        public void onNext(Result result) {

        }

        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void onComplete() {

        }
    }

    public class InternetObservable {
        /**
         * Cold observable: no request is made until it is subscribed. The blocking HTTP call runs
         * on the io scheduler and the Result is delivered on the Android main thread.
         */
        public Observable<Result> check(String url) {
            return Observable.create(new ObservableOnSubscribe<Result>() {
                @Override
                public void subscribe(ObservableEmitter<Result> emitter) throws Exception {
                    // A probe disposed before it starts makes no request.
                    if (!emitter.isDisposed()) {
                        emitter.onNext(checkDomain(url));
                        emitter.onComplete();
                    }
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        }

        public Result checkDomain(String url) {

            Result ret = new Result();
            HttpURLConnection urlConnection = null;
            try {
                // A null url falls back to the first probed host.
                if (url == null) {
                    url = "http://www.baidu.com";
                }
                URL obj = new URL(url);
                urlConnection = (HttpURLConnection) obj.openConnection();
                urlConnection.setRequestProperty("User-Agent",
                        "Android Application:" + Build.VERSION.SDK_INT);
                urlConnection.setRequestProperty("Connection", "close");
                // Connecting and reading are each bounded to 10 seconds.
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                urlConnection.connect();

                int code = urlConnection.getResponseCode();
                // Only exactly 200 counts as connected. A 302, for example, yields code 302,
                // connected false and a null message, which appears as "ERROR Code:302,msg:null"
                // in the failure text.
                if (code == 200) {
                    ret.code = code;
                    ret.connected = true;

                } else {
                    ret.code = code;
                    ret.connected = false;
                }
                return ret;
            } catch (MalformedURLException e) {
                ret.code = 404;
                ret.connected = false;
                ret.message = url;
                return ret;
            } catch (Exception e) {
                ret.code = 404;
                ret.connected = false;
                ret.message = url;
                return ret;
            } finally {
                if (urlConnection != null) {
                    try {
                        // Opening the input stream can itself throw, for example after a failed
                        // connect. That is only logged, and disconnect still runs.
                        if (urlConnection.getInputStream() != null)
                            urlConnection.getInputStream().close();
                    } catch (Exception e) {
                        Logger.log(Log.VERBOSE, "Close InputStream failed");
                    }
                    urlConnection.disconnect();
                }
            }
        }
    }

    public static class Result {

        public int code;
        public boolean connected;
        public String message;

        public Result() {
        }

        public Result(boolean connected, int code, String message) {
            this.connected = connected;
            this.code = code;
            this.message = message;
        }

        public Result(boolean connected, int code) {
            this.connected = connected;
            this.code = code;
        }

        /**
         * Serialises the fields as JSON for log lines, and falls back to "{}" if JSONObject
         * rejects a value.
         */
        public String toString() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("connected", this.connected);
                obj.put("code", this.code);
                obj.put("message", this.message);
                return obj.toString();

            } catch (JSONException e) {
                return "{}";
            }

        }
    }

    public interface OnDiagnoseServerCallBack {

        void onSuccess();

        void onFailed(int code, String domain, String msg);
    }

    public void checkServerStatus(final String domain, final OnDiagnoseServerCallBack onDiagnoseServerCallBack) {
        try {
            // The callback is used without a null check, so a listener must be supplied. Each
            // NetWork result is forwarded to the handler as onSuccess or as onFailed with its
            // code, host and message.
            _netWork.checkDomain(domain, new NetWork.NetWorkState() {
                @Override
                public void onChangStatu(final NetWork.Result result) {
                    if (result.connected) {
                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onDiagnoseServerCallBack.onSuccess();
                            }
                        });
                    } else {
                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onDiagnoseServerCallBack.onFailed(result.code, result.host, result.message);
                            }
                        });
                    }
                }
            });
        } catch (final Exception e) {
            e.printStackTrace();
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    onDiagnoseServerCallBack.onFailed(-1, "", e.getMessage());
                }
            });
        }

    }

    public interface OnServerHTTPProtocalCallBack {
        void onFailed(int code, String errorMsg);

        void onSuccess(byte[] data, long speed);
    }

    public void readServerRtmfp(String domain, String url, P2PSMgr p2PSMgr, OnServerHTTPProtocalCallBack onServerCallBack) {
        // A missing or not-ready manager fails at once with 401, called directly on the calling
        // thread rather than posted.
        if (p2PSMgr == null || !p2PSMgr.ready()) {
            onServerCallBack.onFailed(401, "");
            return;
        }

        // The context is created before the request, so the measured time includes connection
        // setup.
        final SpeedTestCtx ctx = new SpeedTestCtx(onServerCallBack, _handler);
        p2PSMgr.readRtmfpRanges(domain, domain + url, null, null, 0xff, new Interfaces.OnHttpProgressResponse() {
            @Override
            public boolean onResponseHeader(int code, Headers headers, long length, int realmfpTimeoutSeconds, String statusDescription) {
                if (code != 200) {
                    // Returning false stops the read. A later onResponseEnd then reaches end
                    // again, and the ended guard ignores it.
                    ctx.end(402, "Invalid response code: " + code+",errMsg="+statusDescription);
                    return false;
                }
                return true;
            }

            @Override
            public boolean onProgress(byte[] buffer, int len) {
                ctx.add(len);
                // Stops after 30 seconds and reports success, so the speed reflects at most about
                // that much of the download.
                if (ctx.elapse() > 30000) {
                    ctx.end(0, "");
                    return false;
                }
                // A false return after destroy stops the transfer.
                return !_destroyed;
            }

            @Override
            public void onResponseEnd(boolean aborted) {
                // Reports success even when aborted is true, unless an earlier end already
                // reported.
                ctx.end(0, "");
            }
        });
    }


    /**
     * Same flow as readServerRtmfp, with the same codes and the 30-second cap, but the download
     * uses readHttpRanges.
     */
    public void readServerHttp(String domain, String url, P2PSMgr p2PSMgr, OnServerHTTPProtocalCallBack onServerCallBack) {
        if (p2PSMgr == null || !p2PSMgr.ready()) {
            onServerCallBack.onFailed(401, "");

            return;
        }

        final SpeedTestCtx ctx = new SpeedTestCtx(onServerCallBack, _handler);
        p2PSMgr.readHttpRanges(domain, domain + url, null, null, new Interfaces.OnHttpProgressResponse() {
            @Override
            public boolean onResponseHeader(int code, Headers headers, long length, int realmfpTimeoutSeconds, String statusDescription) {
                if (code != 200) {
                    ctx.end(402, "Invalid response code: " + code+",errMsg="+statusDescription);
                    return false;
                }
                return true;
            }

            @Override
            public boolean onProgress(byte[] buffer, int len) {
                ctx.add(len);
                if (ctx.elapse() > 30000) {
                    ctx.end(0, "");
                    return false;
                }
                return !_destroyed;
            }

            @Override
            public void onResponseEnd(boolean aborted) {
                ctx.end(0, "");
            }
        });

    }

    public void destroy() {
        if (_netWork != null) {
            _netWork.destroy();
        }
        if (_internetDisposable != null) {
            _internetDisposable.dispose();
        }
        // Stops running speed tests and drops their results.
        _destroyed = true;

        // A null token removes every pending callback and message on this handler, so results
        // already posted but not yet run are dropped.
        _handler.removeCallbacksAndMessages(null);
    }

    /**
     * Accumulates bytes read and reports at most one result, and none after destroy; the guard in
     * end makes repeated calls harmless.
     */
    class SpeedTestCtx {
        /**
         * System.nanoTime is monotonic, so the timing is unaffected by changes to the wall clock.
         */
        long startTime = System.nanoTime();
        long size, endTime;
        OnServerHTTPProtocalCallBack cb;
        Handler handler;
        boolean ended;

        SpeedTestCtx(OnServerHTTPProtocalCallBack cb, Handler handler) {
            this.cb = cb;
            this.handler = handler;
        }

        void add(int size) {
            this.size += size;
        }

        long elapse() {
            // Elapsed time in milliseconds.
            return (System.nanoTime() - startTime) / 1000000;
        }

        /**
         * Code 0 means success and any other value is a failure code passed to onFailed.
         */
        void end(final int code, final String msg) {
            // The check runs before posting, so destroy stops new reports. Reports already posted
            // are removed by destroy itself.
            if (this.ended || _destroyed) {
                return;
            }
            this.ended = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (code != 0) {
                        cb.onFailed(code, msg);
                    } else {
                        // endTime is taken when the runnable runs, so the handler's queue delay
                        // counts toward the elapsed time.
                        endTime = System.nanoTime();
                        // bytes read per millisecond of elapsed time
                        long speed = size * 1000000 / (endTime - startTime);
                        cb.onSuccess(null, speed);
                    }
                }
            });
        }
    }

}
