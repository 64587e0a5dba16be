/*
 * Runs three umpiring flows and reads the outcome from app.mCurrentMatchState, the shown texts and
 * the completed matches in the database. The first plays a best-of-three to 5 from Setup through
 * the interval and game complete screens, the second recreates the scoring screen mid-game and
 * undoes a rally, and the third retires a player from the menu.
 */
package com.alrirel.badmintonumpire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
        ScoringActivity scoring = MatchPlay.startSinglesMatch("Ann", "Bea", new ApplicationEx.MatchConfiguration(5, 7, 3, 3));
        // The name typed as the left even player shows at the left bottom.
        assertEquals("Ann", ((TextView) scoring.findViewById(R.id.leftBottomPlayerText)).getText().toString());

        // Game 1: Ann on the left wins 5-0.
        assertNull(MatchPlay.rally(scoring, R.id.buttonLeftScore));
        assertEquals(1, app.mCurrentMatchState.mLeftScore);
        // Four more make 5-0; rally presses Continue on the game complete screen and returns null,
        // as the match goes on.
        MatchPlay.rallies(scoring, R.id.buttonLeftScore, 4);
        // Game 2: ends changed, Bea on the left wins 5-0.
        assertEquals("Bea", ((TextView) scoring.findViewById(R.id.leftBottomPlayerText)).getText().toString());
        MatchPlay.rallies(scoring, R.id.buttonLeftScore, 5);
        // Game 3: Ann on the left again; the ends change at 3, so her last two points are on the right.
        MatchPlay.rallies(scoring, R.id.buttonLeftScore, 3);
        // Ann's 3 now sits on the right button because the ends changed at the interval point.
        assertEquals("3", ((TextView) scoring.findViewById(R.id.buttonRightScore)).getText().toString());
        // Ann kept the serve through the change of ends.
        assertFalse(((TextView) scoring.findViewById(R.id.announcementText)).getText().toString()
                .startsWith(app.getString(R.string.service_over)));
        MatchPlay.rallies(scoring, R.id.buttonRightScore, 1);
        // Ann's fifth point wins game 3 and the match, 2 games to 1, so rally returns the match
        // complete screen unclicked.
        GameCompleteActivity complete = MatchPlay.rally(scoring, R.id.buttonRightScore);
        complete.findViewById(R.id.buttonFinish).performClick();
        // Finish ends the complete screen; close hands its result back, after which the scoring
        // screen is finishing.
        MatchPlay.close(scoring, complete);

        assertTrue(scoring.isFinishing());
        List<MatchState> completed = app.mDBHelper.getCompletedMatches();
        assertEquals(1, completed.size());
        assertEquals(app.getString(R.string.match_won_by_2) + "Ann", completed.get(0).mAnnouncement);
        // LEFT although Ann ended the last game on the right.
        assertEquals(MatchState.Winner.LEFT, completed.get(0).getWinner(app, "", ""));
    }

    @Test
    public void recreationKeepsMatchAndUndoHistory() {
        ApplicationEx app = (ApplicationEx) RuntimeEnvironment.getApplication();
        // One game to 5: the ends change at 3, so the recreated match must know its settings.
        MatchState state = MatchPlay.singlesState(1, 5, 3, 7);
        Intent intent = new Intent(app, ScoringActivity.class)
                .putExtra(Setup.KEY_STATE, state).putExtra(Setup.KEY_MATCH_ATTRIBUTES, new MatchAttributes());
        ActivityController<ScoringActivity> controller = Robolectric.buildActivity(ScoringActivity.class, intent).setup();
        // Three points to Bea reach the interval point 3, so the ends change and her score moves
        // to the left button.
        for (int i = 0; i < 3; i++) {
            controller.get().findViewById(R.id.buttonRightScore).performClick();
        }
        // Kept to show that recreation continues the same match instead of starting another.
        int matchId = app.mCurrentMatchState.mMatchID;

        // recreate destroys the activity and builds a new one, so views are looked up again
        // through controller.get().
        controller.recreate();
        assertEquals(matchId, app.mCurrentMatchState.mMatchID);
        assertEquals("3", ((TextView) controller.get().findViewById(R.id.buttonLeftScore)).getText().toString());
        // Undo takes back Bea's third point and the change of ends with it, so her 2 is on the
        // right again.
        controller.get().findViewById(R.id.buttonUndo).performClick();
        assertEquals("2", ((TextView) controller.get().findViewById(R.id.buttonRightScore)).getText().toString());
    }

    @Test
    public void retiredPlayerLosesTheMatch() {
        ApplicationEx app = (ApplicationEx) RuntimeEnvironment.getApplication();
        ScoringActivity scoring = MatchPlay.openScoring(MatchPlay.singlesState(3, 21, 11, 30));
        scoring.findViewById(R.id.buttonLeftScore).performClick();

        shadowOf(scoring).clickMenuItem(R.id.actionRetired);
        // Item 0 is the left player, Ann, who leads 1-0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);  // Ann, on the left
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Retiring ends the match: the scoring screen starts the complete screen with
        // MATCH_COMPLETE set.
        assertTrue(shadowOf(scoring).getNextStartedActivityForResult().intent.getBooleanExtra("MATCH_COMPLETE", false));
        MatchState result = app.mDBHelper.getCompletedMatches().get(0);
        assertEquals("Ann" + app.getString(R.string.player_retired), result.mAnnouncement);
        // Bea, on the right, wins although Ann was ahead.
        assertEquals(MatchState.Winner.RIGHT, result.getWinner(app, "", ""));
    }
}
