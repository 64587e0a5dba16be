package com.alrirel.badmintonumpire;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Plays matches for the tests: starts them from Setup and plays rallies on the scoring screen.
 */
final class MatchPlay {

    private MatchPlay() {
    }

    /**
     * Makes the configuration the default one and starts a singles match of the two players from
     * Setup. Gives the scoring screen it opens.
     */
    static ScoringActivity startSinglesMatch(String left, String right, ApplicationEx.MatchConfiguration config) {
        ApplicationEx app = ApplicationEx.getInstance();
        app.addMatchConfiguration(config);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_default_match_config), config.toString()).commit();
        app.getSharedPreferences("SETTINGS", 0).edit().putBoolean("setup_help_not_shown", false).commit();
        Setup setup = Robolectric.buildActivity(Setup.class, Setup.createIntent(app, true, null, null)).setup().get();
        ((EditText) setup.findViewById(R.id.setupLeftEvenPlayerText)).setText(left);
        ((EditText) setup.findViewById(R.id.setupRightEvenPlayerText)).setText(right);
        return startMatch(setup);
    }

    /** Starts the match set up on Setup. Gives the scoring screen it opens. */
    static ScoringActivity startMatch(Setup setup) {
        setup.findViewById(R.id.buttonStartMatch).performClick();
        return Robolectric.buildActivity(ScoringActivity.class,
                shadowOf(setup).getNextStartedActivityForResult().intent).setup().get();
    }

    /** A singles match of Ann on the left and Bea on the right, not yet begun. */
    static MatchState singlesState(int gameCount, int gamePoint, int intervalPoint, int ultimateGamePoint) {
        MatchState state = new MatchState();
        state.mLeftBottomPlayer = "Ann";
        state.mRightTopPlayer = "Bea";
        state.mGameCount = gameCount;
        state.mGamePoint = gamePoint;
        state.mIntervalPoint = intervalPoint;
        state.mUltimateGamePoint = ultimateGamePoint;
        return state;
    }

    /** The scoring screen opened on the state, as it is opened without Setup. */
    static ScoringActivity openScoring(MatchState state) {
        return Robolectric.buildActivity(ScoringActivity.class,
                new Intent(ApplicationEx.getInstance(), ScoringActivity.class).putExtra(Setup.KEY_STATE, state)).setup().get();
    }

    /**
     * Plays one rally, and goes on through the interval or game complete screen it opens by that
     * screen's own buttons. Where the rally ends the match, gives the match complete screen
     * unclicked (see {@link #close}); else null.
     */
    static GameCompleteActivity rally(ScoringActivity scoring, int button) {
        scoring.findViewById(button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(scoring).getNextStartedActivityForResult();
        if (started == null) {
            return null;
        }
        Activity next;
        if (MidGameIntervalActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
            next = Robolectric.buildActivity(MidGameIntervalActivity.class, started.intent).setup().get();
            next.findViewById(R.id.buttonStartCountdown).performClick();
            next.findViewById(R.id.buttonResumeGame).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } else {
            GameCompleteActivity complete = Robolectric.buildActivity(GameCompleteActivity.class, started.intent).setup().get();
            if (started.intent.getBooleanExtra("MATCH_COMPLETE", false)) {
                return complete;
            }
            complete.findViewById(R.id.buttonContinue).performClick();
            next = complete;
        }
        close(scoring, next);
        return null;
    }

    /**
     * FileProvider keeps each authority's roots in a static cache, which outlives a test's own
     * files folder here; a test that shares a file clears it first.
     */
    static void clearFileProviderRoots() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Plays the rallies, none of which may end the match. */
    static void rallies(ScoringActivity scoring, int button, int count) {
        for (int i = 0; i < count; i++) {
            assertNull(rally(scoring, button));
        }
    }

    /** Hands the result of a screen the scoring screen opened, which has finished, back to it. */
    static void close(ScoringActivity scoring, Activity next) {
        assertTrue(next.isFinishing());
        shadowOf(scoring).receiveResult(next.getIntent(), shadowOf(next).getResultCode(), shadowOf(next).getResultIntent());
        assertNull(shadowOf(scoring).getNextStartedActivityForResult());
    }
}
