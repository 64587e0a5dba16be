/*
 * Opens DiagnosticsActivity under Robolectric and reads its text views to check the app type,
 * version, Android version, screen size and IP lines. It then clicks the share menu item and
 * inspects the chooser intent that the screen starts.
 */
package com.alrirel.badmintonumpire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The diagnostics screen: what it tells of the app and device, and the log it shares.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsActivityTest {

    /**
     * Reads the current text of the view with the given id. The id must belong to a TextView, or
     * the cast fails.
     */
    private static String text(DiagnosticsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void linesTellTheAppAndDevice() {
        DiagnosticsActivity activity = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();

        assertEquals("App type: Free", text(activity, R.id.appType));
        assertEquals("App version: " + ApplicationEx.getAppVersion(), text(activity, R.id.appVersion));
        assertTrue(text(activity, R.id.androidVersion).contains("SDK: " + Build.VERSION.SDK_INT));
        // The version name is the one reported by the Robolectric SDK the tests run on, so this
        // line depends on that SDK.
        assertTrue(text(activity, R.id.androidVersion).endsWith("Version Name: VANILLA_ICE_CREAM"));
        // Width and height are whole dp values joined by " X ".
        assertTrue(text(activity, R.id.screenSize).matches("Screen size: \\d+dp X \\d+dp"));
        // Only the prefix is checked, since the address depends on the machine running the tests.
        assertTrue(text(activity, R.id.deviceIp).startsWith("Device IP: "));
    }

    @Test
    public void shareOffersTheAppLog() {
        DiagnosticsActivity activity = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();

        shadowOf(activity).clickMenuItem(R.id.actionShare);

        // The share is wrapped in a chooser. The inner intent is a SENDTO carrying the log file in
        // the app's storage directory as a file URI stream.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        assertEquals(Uri.fromFile(new File(ApplicationEx.getSdCardDirectoryPath(), "app.log")),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
