package com.sugoitv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on its main screen, types -Dserver=..., presses Test and prints the result lines.
 * Run by the README's start command; surefire's default includes skip it.
 */
@RunWith(RobolectricTestRunner.class)
public class RunMainUI {

    @Test
    public void run() throws Exception {
        for (String line : pressTest(System.getProperty("server", ""))) {
            System.out.println(line);
        }
    }

    /** Opens com.tallario.MainUI, presses Test with server and returns the four result lines. */
    public static List<String> pressTest(String server) throws InterruptedException {
        final MainUI mainUI = Robolectric.buildActivity(com.tallario.MainUI.class).setup().get();
        mainUI._server.setText(server);
        mainUI._test.performClick();
        // Returns whatever lines exist after a minute, so the caller's assertions see a short
        // list.
        idleUntil(() -> lines(mainUI).size() == 4);
        return lines(mainUI);
    }

    private static List<String> lines(MainUI mainUI) {
        String text = mainUI._results.getText().toString();
        // An empty text splits into one empty string, so it is mapped to no lines.
        return text.isEmpty() ? Arrays.<String>asList() : Arrays.asList(text.split("\n"));
    }

    /** Runs the main looper until done holds, for at most a minute. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Runs callbacks posted to the main looper; the sleep lets worker threads progress
            // between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
