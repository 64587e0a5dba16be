package com.alrirel.badmintonumpire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * Umpires a singles match from Setup to the last rally, through the interval and game complete
 * screens by their own buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoringActivityTest {

    @Test
    public void singlesBestOfThreeIsPlayedToTheEnd() {
        ApplicationEx app = (ApplicationEx) RuntimeEnvironment.getApplication();
        // Best of 3 games to 5, interval at 3.
        ApplicationEx.MatchConfiguration config = new ApplicationEx.MatchConfiguration(5, 7, 3, 3);
        app.addMatchConfiguration(config);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_default_match_config), config.toString()).commit();
        app.getSharedPreferences("SETTINGS", 0).edit().putBoolean("setup_help_not_shown", false).commit();

        Setup setup = Robolectric.buildActivity(Setup.class, Setup.createIntent(app, true, null, null)).setup().get();
        ((EditText) setup.findViewById(R.id.setupLeftEvenPlayerText)).setText("Ann");
        ((EditText) setup.findViewById(R.id.setupRightEvenPlayerText)).setText("Bea");
        setup.findViewById(R.id.buttonStartMatch).performClick();
        ScoringActivity scoring = Robolectric.buildActivity(ScoringActivity.class,
                shadowOf(setup).getNextStartedActivity()).setup().get();
        shadowOf(setup).clearNextStartedActivities();
        assertEquals("Ann", ((TextView) scoring.findViewById(R.id.leftBottomPlayerText)).getText().toString());

        // Game 1: Ann on the left wins 5-0.
        rally(scoring, R.id.buttonLeftScore);
        assertEquals(1, app.mCurrentMatchState.mLeftScore);
        rallies(scoring, R.id.buttonLeftScore, 4);
        // Game 2: ends changed, Bea on the left wins 5-0.
        assertEquals("Bea", ((TextView) scoring.findViewById(R.id.leftBottomPlayerText)).getText().toString());
        rallies(scoring, R.id.buttonLeftScore, 5);
        // Game 3: Ann on the left again; the ends change at 3, so her last two points are on the right.
        rallies(scoring, R.id.buttonLeftScore, 3);
        assertEquals("3", ((TextView) scoring.findViewById(R.id.buttonRightScore)).getText().toString());
        // Ann kept the serve through the change of ends.
        assertFalse(((TextView) scoring.findViewById(R.id.announcementText)).getText().toString()
                .startsWith(app.getString(R.string.service_over)));
        rallies(scoring, R.id.buttonRightScore, 2);

        assertTrue(scoring.isFinishing());
        List<MatchState> completed = app.mDBHelper.getCompletedMatches();
        assertEquals(1, completed.size());
        assertEquals(app.getString(R.string.match_won_by_2) + "Ann", completed.get(0).mAnnouncement);
        assertEquals(MatchState.Winner.LEFT, completed.get(0).getWinner(app, "", ""));
    }

    @Test
    public void recreationKeepsMatchAndUndoHistory() {
        ApplicationEx app = (ApplicationEx) RuntimeEnvironment.getApplication();
        MatchState state = new MatchState();
        state.mLeftBottomPlayer = "Ann";
        state.mRightTopPlayer = "Bea";
        // One game to 5: the ends change at 3, so the recreated match must know its settings.
        state.mGameCount = 1;
        state.mGamePoint = 5;
        state.mIntervalPoint = 3;
        state.mUltimateGamePoint = 7;
        Intent intent = new Intent(app, ScoringActivity.class)
                .putExtra(Setup.KEY_STATE, state).putExtra(Setup.KEY_MATCH_ATTRIBUTES, new MatchAttributes());
        ActivityController<ScoringActivity> controller = Robolectric.buildActivity(ScoringActivity.class, intent).setup();
        for (int i = 0; i < 3; i++) {
            controller.get().findViewById(R.id.buttonRightScore).performClick();
        }
        int matchId = app.mCurrentMatchState.mMatchID;

        controller.recreate();
        assertEquals(matchId, app.mCurrentMatchState.mMatchID);
        assertEquals("3", ((TextView) controller.get().findViewById(R.id.buttonLeftScore)).getText().toString());
        controller.get().findViewById(R.id.buttonUndo).performClick();
        assertEquals("2", ((TextView) controller.get().findViewById(R.id.buttonRightScore)).getText().toString());
    }

    @Test
    public void retiredPlayerLosesTheMatch() {
        ApplicationEx app = (ApplicationEx) RuntimeEnvironment.getApplication();
        MatchState state = new MatchState();
        state.mLeftBottomPlayer = "Ann";
        state.mRightTopPlayer = "Bea";
        state.mGameCount = 3;
        state.mGamePoint = 21;
        state.mIntervalPoint = 11;
        state.mUltimateGamePoint = 30;
        ScoringActivity scoring = Robolectric.buildActivity(ScoringActivity.class,
                new Intent(app, ScoringActivity.class).putExtra(Setup.KEY_STATE, state)).setup().get();
        scoring.findViewById(R.id.buttonLeftScore).performClick();

        shadowOf(scoring).clickMenuItem(R.id.actionRetired);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);  // Ann, on the left
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(scoring).getNextStartedActivityForResult().intent.getBooleanExtra("MATCH_COMPLETE", false));
        MatchState result = app.mDBHelper.getCompletedMatches().get(0);
        assertEquals("Ann" + app.getString(R.string.player_retired), result.mAnnouncement);
        assertEquals(MatchState.Winner.RIGHT, result.getWinner(app, "", ""));
    }

    private static void rallies(ScoringActivity scoring, int button, int count) {
        for (int i = 0; i < count; i++) {
            rally(scoring, button);
        }
    }

    /**
     * Plays one rally, then goes through any screen it opens by that screen's own buttons.
     */
    private static void rally(ScoringActivity scoring, int button) {
        scoring.findViewById(button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(scoring).getNextStartedActivityForResult();
        if (started == null) {
            return;
        }
        Activity next;
        if (MidGameIntervalActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
            next = Robolectric.buildActivity(MidGameIntervalActivity.class, started.intent).setup().get();
            next.findViewById(R.id.buttonStartCountdown).performClick();
            next.findViewById(R.id.buttonResumeGame).performClick();
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } else {
            next = Robolectric.buildActivity(GameCompleteActivity.class, started.intent).setup().get();
            boolean matchComplete = started.intent.getBooleanExtra("MATCH_COMPLETE", false);
            next.findViewById(matchComplete ? R.id.buttonFinish : R.id.buttonContinue).performClick();
        }
        assertTrue(next.isFinishing());
        shadowOf(scoring).receiveResult(started.intent, shadowOf(next).getResultCode(), shadowOf(next).getResultIntent());
        assertNull(shadowOf(scoring).getNextStartedActivityForResult());
    }
}
