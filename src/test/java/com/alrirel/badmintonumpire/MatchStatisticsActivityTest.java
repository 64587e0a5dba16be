/*
 * Builds a completed MatchState by hand, passes it to a MatchSummaryFragment under the
 * FINAL_MATCH_STATE argument and adds that fragment to a MatchStatisticsActivity opened with
 * MATCH_ID -1. It then checks the title, result, court, duration, shuttle count and which game
 * rows the summary shows.
 */
package com.alrirel.badmintonumpire;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The pro summary page of a stored match.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchStatisticsActivityTest {

    @Test
    public void summaryShowsTheFinalStateItIsGiven() {
        long start = 1_700_000_000_000L;
        MatchState state = new MatchState();
        // Match ID 11 ties this state to the shuttle count recorded for match 11 below.
        state.mMatchID = 11;
        state.mScorecardLeftPlayerName = "Ann";
        state.mScorecardRightPlayerName = "Bob";
        state.mAnnouncement = "Ann won";
        state.mMatchCompleted = true;
        state.mArenaCourtNumber = "4";
        // Game 1 runs 10 minutes and game 2 runs 18, starting 2 minutes after game 1 ends; the
        // expected duration of 00:30:00 is first start to last end, so the gap between games
        // counts.
        state.mGameTimes = new MatchTimes("").setGameStartTime(1, start).setGameEndTime(1, start + 600_000)
                .setGameStartTime(2, start + 720_000).setGameEndTime(2, start + 1_800_000).toString();
        ApplicationEx.getInstance().mDBHelper.incrementShuttleCount(11, 2);
        MatchSummaryFragment fragment = new MatchSummaryFragment();
        Bundle args = new Bundle();
        args.putParcelable("FINAL_MATCH_STATE", state);
        fragment.setArguments(args);

        Intent intent = new Intent(ApplicationEx.getInstance(), MatchStatisticsActivity.class).putExtra("MATCH_ID", -1);
        MatchStatisticsActivity activity = Robolectric.buildActivity(MatchStatisticsActivity.class, intent).setup().get();
        // commitNow runs the fragment's creation at once, so getView below already has a view.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View view = fragment.getView();

        assertEquals("Ann Vs Bob", ((TextView) view.findViewById(R.id.textTitle)).getText().toString());
        assertEquals("Ann won", ((TextView) view.findViewById(R.id.textMatchResult)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.textMatchResult).getVisibility());
        assertEquals("4", ((TextView) view.findViewById(R.id.courtNumber)).getText().toString());
        assertEquals("00:30:00", ((TextView) view.findViewById(R.id.textMatchDuration)).getText().toString());
        assertEquals("3", ((TextView) view.findViewById(R.id.textShuttleCount)).getText().toString());
        // Only games 1 and 2 have times, so the game 2 row is expected shown and the game 3 row
        // gone.
        assertEquals(View.VISIBLE, view.findViewById(R.id.layoutGame2Summary).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.layoutGame3Summary).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.textMatchEndTime).getVisibility());
    }
}
