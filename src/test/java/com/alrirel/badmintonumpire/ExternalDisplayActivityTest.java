/*
 * Checks that the external display screen shows a link and copies it to the clipboard. The link is
 * the score feed URL string followed by the readable device id. It also checks that in the free
 * build the server button is disabled, the status reads not running, and the application's match
 * server itself has not started.
 */
package com.alrirel.badmintonumpire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The score feed screen: the link it offers and, in the free build, a server that cannot be
 * started.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalDisplayActivityTest {

    @Test
    public void copyPutsTheDevicesScoreFeedLinkOnTheClipboard() {
        ExternalDisplayActivity activity = Robolectric.buildActivity(ExternalDisplayActivity.class).setup().get();
        // The expected link is the URL resource with the device id appended directly, with no
        // separator between them.
        String link = activity.getString(R.string.score_feed_url) + ApplicationEx.getReadableDeviceId();
        assertEquals(link, ((TextView) activity.findViewById(R.id.scoreFeedLinkLabel)).getText().toString());

        activity.findViewById(R.id.buttonCopyToClipboard).performClick();

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The first item of the primary clip must hold exactly the text shown in the label.
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void freeBuildCannotStartTheServer() {
        ExternalDisplayActivity activity = Robolectric.buildActivity(ExternalDisplayActivity.class).setup().get();

        assertFalse(activity.findViewById(R.id.buttonStartStopServer).isEnabled());
        assertEquals(activity.getString(R.string.score_server_not_running),
                ((TextView) activity.findViewById(R.id.textViewScoreServerStatus)).getText().toString());
        // This checks the server object itself, not only what the screen shows.
        assertFalse(ApplicationEx.getInstance().mMatchServer.isServerStarted());
    }
}
