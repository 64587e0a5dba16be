/*
 * Follows a doubles start through the warm-up timer. With the timer preference on, Setup's start
 * button opens WarmUpTimerActivity for a result instead of scoring. On the timer screen the test
 * swaps sides, swaps the left pair, gives service to the right and confirms. Setup then gets that
 * activity's result and starts ScoringActivity with a state that reflects the arrangement.
 */
package com.alrirel.badmintonumpire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * With the warm-up timer on, Setup opens the timer first; the players arranged there start the
 * match.
 */
@RunWith(RobolectricTestRunner.class)
public class WarmUpTimerActivityTest {

    @Test
    public void arrangementOnTheTimerStartsTheMatch() {
        ApplicationEx app = ApplicationEx.getInstance();
        // Writes the same SETTINGS flag that SetupTest writes before each test.
        app.getSharedPreferences("SETTINGS", 0).edit().putBoolean("setup_help_not_shown", false).commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_key_warm_up_timer), true).commit();
        Setup setup = Robolectric.buildActivity(Setup.class, Setup.createIntent(app, false, null, null)).setup().get();
        ((TextView) setup.findViewById(R.id.setupLeftOddPlayerText)).setText("Ann");
        ((TextView) setup.findViewById(R.id.setupLeftEvenPlayerText)).setText("Bob");
        ((TextView) setup.findViewById(R.id.setupRightEvenPlayerText)).setText("Cy");
        ((TextView) setup.findViewById(R.id.setupRightOddPlayerText)).setText("Dee");
        setup.findViewById(R.id.buttonStartMatch).performClick();
        // Setup must use startActivityForResult here, so the timer's answer comes back to it.
        ShadowActivity.IntentForResult toTimer = shadowOf(setup).getNextStartedActivityForResult();
        assertEquals(WarmUpTimerActivity.class.getName(), toTimer.intent.getComponent().getClassName());

        // Robolectric does not start the target itself, so the timer is built from the intent
        // Setup sent.
        WarmUpTimerActivity timer = Robolectric.buildActivity(WarmUpTimerActivity.class, toTimer.intent).setup().get();
        // Trace from Ann, Bob, Cy and Dee in the left-top, left-bottom, right-top and right-bottom
        // fields. Swapping sides gives Cy and Dee on the left with Ann and Bob on the right.
        // Swapping the left pair then puts Dee on top and Cy below, which is what is asserted at
        // the end.
        timer.findViewById(R.id.buttonSwapSides).performClick();
        timer.findViewById(R.id.buttonSwapLeftPlayers).performClick();
        timer.findViewById(R.id.rightServing).performClick();
        // Starting asks for confirmation first. Only the positive button finishes the timer with
        // RESULT_OK.
        timer.findViewById(R.id.buttonStartMatch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(timer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(timer).getResultCode());

        // Hands the timer's result intent back to Setup, as onActivityResult would receive it,
        // because Robolectric does not pass results between activities on its own.
        shadowOf(setup).receiveResult(toTimer.intent, Activity.RESULT_OK, shadowOf(timer).getResultIntent());

        Intent toScoring = shadowOf(setup).getNextStartedActivity();
        assertEquals(ScoringActivity.class.getName(), toScoring.getComponent().getClassName());
        MatchState state = toScoring.getParcelableExtra(Setup.KEY_STATE);
        assertEquals("Dee", state.mLeftTopPlayer);
        assertEquals("Cy", state.mLeftBottomPlayer);
        assertEquals("Ann", state.mRightTopPlayer);
        assertEquals("Bob", state.mRightBottomPlayer);
        // rightServing was clicked, so the left side must not serve.
        assertFalse(state.mLeftServing);
        assertTrue(toScoring.hasExtra(Setup.KEY_MATCH_ATTRIBUTES));
    }
}
