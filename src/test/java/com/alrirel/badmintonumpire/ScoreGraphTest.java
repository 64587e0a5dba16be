/*
 * Plays a best-of-three singles match to 5 points from Setup through MatchPlay, presses the score
 * graph button on the match complete screen and builds the statistics screen from the intent it
 * starts. The pager is expected to hold one graph page per game played plus the score sheet, and
 * each game page must show a LineChart.
 */
package com.alrirel.badmintonumpire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The score graphs of a match played from Setup to the end, opened from the match complete
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoreGraphTest {

    @Test
    public void twoGameMatchHasAGraphPagePerGameAndTheScoreSheet() {
        ApplicationEx app = ApplicationEx.getInstance();
        // Games to 5, interval at 3.
        ScoringActivity scoring = MatchPlay.startSinglesMatch("Ann", "Bea", new ApplicationEx.MatchConfiguration(5, 7, 3, 3));
        // Ann wins 5-1 on the left, then 5-0 from the right after the change of ends.
        MatchPlay.rallies(scoring, R.id.buttonRightScore, 1);
        MatchPlay.rallies(scoring, R.id.buttonLeftScore, 5);
        MatchPlay.rallies(scoring, R.id.buttonRightScore, 4);
        // The fifth rally on the right gives Ann game 2 and the match, so rally hands back the
        // match complete screen instead of null.
        GameCompleteActivity complete = MatchPlay.rally(scoring, R.id.buttonRightScore);

        complete.findViewById(R.id.buttonScoreGraph).performClick();
        MatchStatisticsActivity statistics = Robolectric.buildActivity(MatchStatisticsActivity.class,
                shadowOf(complete).getNextStartedActivityForResult().intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = statistics.findViewById(R.id.pager);
        PagerAdapter pages = pager.getAdapter();
        // Two games played give two graph pages, titled with the game_no string and the game
        // number, then the score sheet: three in all.
        assertEquals(3, pages.getCount());
        assertEquals(app.getString(R.string.game_no) + 1, pages.getPageTitle(0).toString());
        assertEquals(app.getString(R.string.game_no) + 2, pages.getPageTitle(1).toString());
        assertEquals(app.getString(R.string.score_sheet), pages.getPageTitle(2).toString());
        for (int page = 0; page < 2; page++) {
            // Selecting the page and idling the looper creates its fragment's view; isShown then
            // needs it attached and visible.
            pager.setCurrentItem(page);
            shadowOf(Looper.getMainLooper()).idle();
            ScoreGraphFragment graph = (ScoreGraphFragment) ((MatchStatisticsActivity.PageAdapter) pages).getItem(page);
            assertTrue(graph.getView().findViewById(R.id.chart) instanceof LineChart);
            assertTrue(graph.getView().findViewById(R.id.chart).isShown());
        }
    }
}
