package b00li.util;

import android.util.Log;

public class Logger {

    /**
     * Every message goes out under this one tag, so one logcat filter shows them all.
     */
    private static final String TAG = "b00li";

    /**
     * Writes msg to the Android log; level is an android.util.Log priority, e.g. 2 is VERBOSE.
     */
    public static void log(int level, String msg) {
        Log.println(level, TAG, msg);
    }
}
