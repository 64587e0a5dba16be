package com.alrirel.badmintonumpire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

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
                shadowOf(setup).getNextStartedActivityForResult().intent).setup().get();
        // Ann wins 5-1 on the left, then 5-0 from the right after the change of ends.
        rally(scoring, R.id.buttonRightScore);
        for (int i = 0; i < 5; i++) {
            rally(scoring, R.id.buttonLeftScore);
        }
        for (int i = 0; i < 4; i++) {
            rally(scoring, R.id.buttonRightScore);
        }
        scoring.findViewById(R.id.buttonRightScore).performClick();
        GameCompleteActivity complete = Robolectric.buildActivity(GameCompleteActivity.class,
                shadowOf(scoring).getNextStartedActivityForResult().intent).setup().get();

        complete.findViewById(R.id.buttonScoreGraph).performClick();
        MatchStatisticsActivity statistics = Robolectric.buildActivity(MatchStatisticsActivity.class,
                shadowOf(complete).getNextStartedActivityForResult().intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = statistics.findViewById(R.id.pager);
        PagerAdapter pages = pager.getAdapter();
        assertEquals(3, pages.getCount());
        assertEquals(app.getString(R.string.game_no) + 1, pages.getPageTitle(0).toString());
        assertEquals(app.getString(R.string.game_no) + 2, pages.getPageTitle(1).toString());
        assertEquals(app.getString(R.string.score_sheet), pages.getPageTitle(2).toString());
        for (int page = 0; page < 2; page++) {
            pager.setCurrentItem(page);
            shadowOf(Looper.getMainLooper()).idle();
            ScoreGraphFragment graph = (ScoreGraphFragment) ((MatchStatisticsActivity.PageAdapter) pages).getItem(page);
            assertTrue(graph.getView().findViewById(R.id.chart) instanceof LineChart);
            assertTrue(graph.getView().findViewById(R.id.chart).isShown());
        }
    }

    /**
     * Plays one rally, and goes on through the interval or game complete screen it opens by that
     * screen's own buttons.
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
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            next = Robolectric.buildActivity(GameCompleteActivity.class, started.intent).setup().get();
            next.findViewById(R.id.buttonContinue).performClick();
        }
        shadowOf(scoring).receiveResult(started.intent, shadowOf(next).getResultCode(), shadowOf(next).getResultIntent());
        assertNull(shadowOf(scoring).getNextStartedActivityForResult());
    }
}
