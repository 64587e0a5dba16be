package com.alrirel.badmintonumpire;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The statistics of a stored match: the pages of the free build, and the pro summary page.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchStatisticsActivityTest {

    private static void point(int pointIndex, int gameNo, int left, int right) {
        MatchState state = new MatchState();
        state.mMatchID = 9;
        state.mPointIndex = pointIndex;
        state.mGameNO = gameNo;
        state.mGameCount = 3;
        state.mIntervalPoint = 11;
        state.mLeftScore = left;
        state.mRightScore = right;
        state.mScorecardLeftPlayerName = "Ann";
        state.mScorecardRightPlayerName = "Bob";
        ApplicationEx.getInstance().mDBHelper.insertStateToDB(state);
    }

    private static MatchStatisticsActivity open(int matchId) {
        Intent intent = new Intent(ApplicationEx.getInstance(), MatchStatisticsActivity.class).putExtra("MATCH_ID", matchId);
        return Robolectric.buildActivity(MatchStatisticsActivity.class, intent).setup().get();
    }

    @Test
    public void freeBuildShowsAGraphPerPlayedGameAndTheScoreSheet() {
        point(0, 1, 0, 0);
        point(1, 1, 1, 0);
        point(2, 2, 0, 0);
        point(3, 2, 0, 1);
        ApplicationEx.getInstance().mDBHelper.markMatchAsComplete(9, "Ann won");

        MatchStatisticsActivity activity = open(9);
        shadowOf(Looper.getMainLooper()).idle();

        ActionBar bar = activity.getSupportActionBar();
        assertEquals(3, bar.getTabCount());
        assertEquals(activity.getString(R.string.game_no) + 1, bar.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.game_no) + 2, bar.getTabAt(1).getText().toString());
        assertEquals(activity.getString(R.string.score_sheet), bar.getTabAt(2).getText().toString());
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
    }

    @Test
    public void summaryShowsTheFinalStateItIsGiven() {
        long start = 1_700_000_000_000L;
        MatchState state = new MatchState();
        state.mMatchID = 11;
        state.mScorecardLeftPlayerName = "Ann";
        state.mScorecardRightPlayerName = "Bob";
        state.mAnnouncement = "Ann won";
        state.mMatchCompleted = true;
        state.mArenaCourtNumber = "4";
        state.mGameTimes = new MatchTimes("").setGameStartTime(1, start).setGameEndTime(1, start + 600_000)
                .setGameStartTime(2, start + 720_000).setGameEndTime(2, start + 1_800_000).toString();
        ApplicationEx.getInstance().mDBHelper.incrementShuttleCount(11, 2);
        MatchSummaryFragment fragment = new MatchSummaryFragment();
        Bundle args = new Bundle();
        args.putParcelable("FINAL_MATCH_STATE", state);
        fragment.setArguments(args);

        MatchStatisticsActivity activity = open(-1);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View view = fragment.getView();

        assertEquals("Ann Vs Bob", ((TextView) view.findViewById(R.id.textTitle)).getText().toString());
        assertEquals("Ann won", ((TextView) view.findViewById(R.id.textMatchResult)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.textMatchResult).getVisibility());
        assertEquals("4", ((TextView) view.findViewById(R.id.courtNumber)).getText().toString());
        assertEquals("00:30:00", ((TextView) view.findViewById(R.id.textMatchDuration)).getText().toString());
        assertEquals("3", ((TextView) view.findViewById(R.id.textShuttleCount)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.layoutGame2Summary).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.layoutGame3Summary).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.textMatchEndTime).getVisibility());
    }
}
