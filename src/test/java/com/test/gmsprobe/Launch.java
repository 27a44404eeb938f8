/*
 * Boots MainActivity under Robolectric and returns the text of its first on-screen view once both
 * asynchronous ids appear in it. start() prints that text, and MainActivityTest calls run()
 * directly so that every test drives the app the same way.
 */
package com.test.gmsprobe;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * The app's start: Robolectric hosts MainActivity as a device would. Run with
 * {@code mvn -q test -Dtest=Launch}; the log goes to standard output, then the screen's text.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        // Sends android.util.Log output to standard output, so the app's log lines print ahead of
        // the screen text.
        ShadowLog.stream = System.out;
        System.out.println(run());
    }

    /** Starts MainActivity, waits for its reader thread and idles until both async ids are in. */
    static String run() throws Exception {
        // Makes the directory for the app's dump file; without it the write fails.
        new File("/sdcard/Download").mkdirs();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 30 seconds for each live thread named pkprobe, so whatever it puts on screen
        // is in place before polling starts.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("pkprobe")) t.join(30000);
        // Assumes the content view's first child is a ViewGroup whose first child is the TextView.
        ViewGroup sv = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        TextView tv = (TextView) sv.getChildAt(0);
        // Polls at most 50 rounds of about 100 ms, roughly 5 seconds, then returns whatever text
        // is there, even without the ids.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String s = tv.getText().toString();
            if (s.contains("app_set_id=") && s.contains("firebase_installation_id=")) break;
            Thread.sleep(100);
        }
        return tv.getText().toString();
    }
}
