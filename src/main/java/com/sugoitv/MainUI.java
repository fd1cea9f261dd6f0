/*
 * Builds a screen in code with a server field, a Test button and a results view. Each press starts
 * four checks through one EnvironmentTesting: internet reachability, server status, and HTTP and
 * RTMFP reads of SPEED_TEST_PATH through the application's P2PSMgr. Every callback call appends
 * one line to the results view, in whatever order the calls arrive. onDestroy releases the
 * EnvironmentTesting.
 */
package com.sugoitv;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import b00li.util.EnvironmentTesting;

import p2psvideo.P2PSMgr;

/**
 * The main screen: a server address, a Test button and one result line per check.
 */
public class MainUI extends Activity {

    /** The speed-test file that the HTTP and RTMFP tests read from the server. */
    static final String SPEED_TEST_PATH = "/speedtest.bin";

    /**
     * Package-private, so RunMainUI in the same package can type into _server, click _test and
     * read _results.
     */
    EditText _server;
    Button _test;
    TextView _results;
    /**
     * Created in onCreate and destroyed in onDestroy, and every press of Test reuses this one
     * instance.
     */
    private EnvironmentTesting _environmentTesting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _environmentTesting = new EnvironmentTesting();

        _server = new EditText(this);
        _server.setHint("http://host:port");
        _test = new Button(this);
        _test.setText("Test");
        _test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding whitespace is trimmed before the address reaches any of the four
                // checks.
                test(_server.getText().toString().trim());
            }
        });
        _results = new TextView(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(_server);
        layout.addView(_test);
        layout.addView(_results);
        setContentView(layout);
    }

    private void test(final String server) {
        // Clearing the view first means addLine sees an empty view and puts no leading newline
        // before the first line of the new run.
        _results.setText("");
        _environmentTesting.checkInternet(new EnvironmentTesting.OnDiagnoseInternetCallBack() {
            @Override
            public void onSuccess() {
                addLine("Internet: OK");
            }

            @Override
            public void onFailed(String errorMsg) {
                addLine("Internet: failed " + errorMsg);
            }
        });
        _environmentTesting.checkServerStatus(server, new EnvironmentTesting.OnDiagnoseServerCallBack() {
            @Override
            public void onSuccess() {
                addLine("Server: OK");
            }

            @Override
            public void onFailed(int code, String domain, String msg) {
                addLine("Server: failed " + code + " " + domain + " " + msg);
            }
        });
        // The cast throws ClassCastException unless the running Application is a
        // SugoiTVApplication.
        P2PSMgr p2PSMgr = ((SugoiTVApplication) getApplication()).getP2PSMgr();
        // Both speed reads use the same server and path, so their lines differ only in the label
        // given to speedLine.
        _environmentTesting.readServerHttp(server, SPEED_TEST_PATH, p2PSMgr, speedLine("HTTP"));
        _environmentTesting.readServerRtmfp(server, SPEED_TEST_PATH, p2PSMgr, speedLine("RTMFP"));
    }

    /**
     * Builds one callback per speed test, and name prefixes each line, e.g. "HTTP: 12 bytes/ms" or
     * "RTMFP: failed 402 ...".
     */
    private EnvironmentTesting.OnServerHTTPProtocalCallBack speedLine(final String name) {
        return new EnvironmentTesting.OnServerHTTPProtocalCallBack() {
            @Override
            public void onFailed(int code, String errorMsg) {
                addLine(name + ": failed " + code + " " + errorMsg);
            }

            @Override
            public void onSuccess(byte[] data, long speed) {
                addLine(name + ": " + speed + " bytes/ms");
            }
        };
    }

    private void addLine(String line) {
        // A newline goes only between lines: on an empty view "Internet: OK" is appended as is,
        // and a later "Server: OK" becomes "\nServer: OK".
        _results.append(_results.length() == 0 ? line : "\n" + line);
    }

    @Override
    protected void onDestroy() {
        _environmentTesting.destroy();
        super.onDestroy();
    }
}
