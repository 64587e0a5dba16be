/*
 * Drives MidGameIntervalActivity and GameCompleteActivity directly, with the extras the scoring
 * screen would pass, and reads back the result code and result intent each sets on finishing. A
 * fresh doubles state at 11-8 in game 1 feeds both screens. The confirm helper presses the
 * positive button of the latest dialog. The tests cover an interval that has already run out,
 * rearranging players, undo, stopping a match early and sharing the score card image.
 */
package com.alrirel.badmintonumpire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * The two screens the scoring screen opens between points: the mid-game interval and the end of
 * a game.
 */
@RunWith(RobolectricTestRunner.class)
public class IntervalAndGameCompleteTest {

    /**
     * Builds doubles match 7 at point index 3, game 1 of 3, with the left side leading 11-8. Ann
     * and Bob are on the left, Cy and Dee on the right, and the game 1 scores match the current
     * score. Each call returns a new object, so a test that stores or changes it does not affect
     * the others.
     */
    private static MatchState doublesState() {
        MatchState state = new MatchState();
        state.mMatchID = 7;
        state.mPointIndex = 3;
        state.mSingles = false;
        state.mGameNO = 1;
        state.mGameCount = 3;
        state.mLeftScore = 11;
        state.mRightScore = 8;
        state.mLeftTopPlayer = "Ann";
        state.mLeftBottomPlayer = "Bob";
        state.mRightTopPlayer = "Cy";
        state.mRightBottomPlayer = "Dee";
        state.mScorecardLeftPlayerName = "Ann / Bob";
        state.mScorecardRightPlayerName = "Cy / Dee";
        state.mG1LeftScore = "11";
        state.mG1RightScore = "8";
        return state;
    }

    private static void confirm() {
        // Idling first lets a posted dialog appear. Idling after the click lets the work posted by
        // the click run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void intervalAlreadyOverResumesWithoutAsking() {
        // Opened 70 s after the scoring screen asked for a 60 s interval, e.g. after a restart.
        Intent intent = new Intent(ApplicationEx.getInstance(), MidGameIntervalActivity.class)
                .putExtra("MATCH_STATE", doublesState())
                .putExtra("INTERVAL", 60)
                .putExtra("ANNOUNCEMENT", "11 8 interval")
                .putExtra("INVOKED_TIME", System.currentTimeMillis() - 70_000);
        // With 70 s elapsed against a 60 s interval, the remaining time shows 0 rather than a
        // negative number, and the countdown stays visible.
        MidGameIntervalActivity activity = Robolectric.buildActivity(MidGameIntervalActivity.class, intent).setup().get();
        assertEquals("0", ((TextView) activity.findViewById(R.id.remainingTime)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.countdownContainerLayout).getVisibility());

        activity.findViewById(R.id.buttonResumeGame).performClick();

        // One click finishes the screen with RESULT_OK and INTERVAL_COMPLETE set to true, and no
        // confirmation dialog is shown.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("INTERVAL_COMPLETE", false));
    }

    /**
     * Opens the game-complete screen with a fixed title, the four players taken from the state,
     * empty attributes and the match marked not complete.
     */
    private static GameCompleteActivity gameComplete(MatchState state) {
        Intent intent = new Intent(ApplicationEx.getInstance(), GameCompleteActivity.class)
                .putExtra("TITLE", "Ann / Bob won game 1")
                .putExtra("LEFT_TOP_PLAYER", state.mLeftTopPlayer)
                .putExtra("LEFT_BOTTOM_PLAYER", state.mLeftBottomPlayer)
                .putExtra("RIGHT_TOP_PLAYER", state.mRightTopPlayer)
                .putExtra("RIGHT_BOTTOM_PLAYER", state.mRightBottomPlayer)
                .putExtra("MATCH_STATE", state)
                .putExtra("MATCH_ATTRIBUTES", new MatchAttributes())
                .putExtra("MATCH_COMPLETE", false)
                .putExtra("SINGLES", state.mSingles);
        return Robolectric.buildActivity(GameCompleteActivity.class, intent).setup().get();
    }

    @Test
    public void continueReturnsTheRearrangedPlayers() {
        GameCompleteActivity activity = gameComplete(doublesState());

        // Swapping the left pair turns Ann top and Bob bottom into Bob top and Ann bottom. The
        // right pair is untouched, and the result carries all four new positions.
        activity.findViewById(R.id.buttonSwapLeftPlayers).performClick();
        activity.findViewById(R.id.buttonContinue).performClick();

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The default here is true, so the assertion passes only if the screen writes false
        // explicitly.
        assertFalse(result.getBooleanExtra("NEED_UNDO", true));
        assertEquals("Bob", result.getStringExtra("LEFT_TOP_PLAYER"));
        assertEquals("Ann", result.getStringExtra("LEFT_BOTTOM_PLAYER"));
        assertEquals("Cy", result.getStringExtra("RIGHT_TOP_PLAYER"));
        assertEquals("Dee", result.getStringExtra("RIGHT_BOTTOM_PLAYER"));
    }

    @Test
    public void undoAsksAndReturnsNeedUndo() {
        GameCompleteActivity activity = gameComplete(doublesState());

        activity.findViewById(R.id.buttonUndoLastAction).performClick();
        // Undo asks first, so the screen stays open until the dialog is confirmed.
        assertFalse(activity.isFinishing());
        confirm();

        assertTrue(activity.isFinishing());
        // The default here is false, so the screen must have set NEED_UNDO to true.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("NEED_UNDO", false));
    }

    @Test
    public void finishingAnUnfinishedMatchStoresItWithoutResult() {
        MatchState state = doublesState();
        // The state is stored first, so the screen has a stored match to mark as finished, which
        // getFinalMatchState later reads back.
        ApplicationEx.getInstance().mDBHelper.insertStateToDB(state);
        GameCompleteActivity activity = gameComplete(state);

        activity.findViewById(R.id.buttonFinish).performClick();
        confirm();

        // Stopping early reports the match as complete to the caller and stores the
        // stopped-without-result text as the match's announcement.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("MATCH_COMPLETE", false));
        MatchState stored = ApplicationEx.getInstance().mDBHelper.getFinalMatchState(state.mMatchID);
        assertTrue(stored.mMatchCompleted);
        assertEquals(activity.getString(R.string.match_stopped_without_result), stored.mAnnouncement);
    }

    @Test
    public void sharingWritesTheCardImage() throws Exception {
        GameCompleteActivity activity = gameComplete(doublesState());
        MatchPlay.clearFileProviderRoots();

        activity.findViewById(R.id.buttonShareOnFacebook).performClick();

        File image = new File(ApplicationEx.getSdCardDirectoryPath(), "share_image.png");
        // A non-empty PNG named share_image.png in the app's storage directory shows that the card
        // was drawn and written before the chooser started.
        assertTrue(image.length() > 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send);
        assertEquals("image/png", send.getType());
        // The receiving app can open the content URI only if read permission is granted on the
        // intent.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The authority is the package name followed by a fixed suffix, and the URI path ends in
        // the image's file name.
        assertEquals(activity.getPackageName() + ".com.alrirel.badmintonumpire.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("share_image.png"));
    }
}
