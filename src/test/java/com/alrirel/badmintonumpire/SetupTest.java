/*
 * Drives the Setup activity under Robolectric, sets the court name fields directly, then clicks
 * its buttons. A start is blocked when names are missing, when a doubles name appears twice, or
 * when only one team is named, and each block is read from the latest AlertDialog. A start that
 * goes through is read from the next started intent, which carries the MatchState and
 * MatchAttributes extras. Other tests check the swap button, the more-settings dialog feeding the
 * attributes, a configuration passed in the intent, and the stored player list being filled and
 * offered as a picker.
 */
package com.alrirel.badmintonumpire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The match setup screen: its checks before a start, the swaps, the more-settings dialog and the
 * player list it feeds.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    private final ApplicationEx app = ApplicationEx.getInstance();

    /**
     * Runs before each test, so every Setup opened afterwards sees the setup_help_not_shown flag
     * in the SETTINGS file as false.
     */
    @Before
    public void skipHelpOverlay() {
        app.getSharedPreferences("SETTINGS", 0).edit().putBoolean("setup_help_not_shown", false).commit();
    }

    /**
     * Passes only the singles flag to createIntent. setup() takes the activity through create,
     * start and resume.
     */
    private Setup open(boolean singles) {
        return Robolectric.buildActivity(Setup.class, Setup.createIntent(app, singles, null, null)).setup().get();
    }

    /** Fills the four court fields, top left, bottom left, top right, bottom right. */
    private static void names(Setup s, String leftTop, String leftBottom, String rightTop, String rightBottom) {
        ((TextView) s.findViewById(R.id.setupLeftOddPlayerText)).setText(leftTop);
        ((TextView) s.findViewById(R.id.setupLeftEvenPlayerText)).setText(leftBottom);
        ((TextView) s.findViewById(R.id.setupRightEvenPlayerText)).setText(rightTop);
        ((TextView) s.findViewById(R.id.setupRightOddPlayerText)).setText(rightBottom);
    }

    private static String text(Setup s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    /**
     * Meant for starts that must fail: it asserts that no activity was launched before it returns
     * the dialog the click produced.
     */
    private static AlertDialog startAndGetAlert(Setup s) {
        s.findViewById(R.id.buttonStartMatch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("the match must not start", shadowOf(s).getNextStartedActivity());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void missingPlayerNameStopsTheStart() {
        // Singles uses the left-even and right-even fields. Here the right one is empty.
        Setup s = open(true);
        names(s, "", "Ann", "", "");

        AlertDialog alert = startAndGetAlert(s);

        assertEquals(s.getString(R.string.player_names_missing), shadowOf(alert).getTitle().toString());
    }

    @Test
    public void equalNamesInDoublesStopTheStart() {
        Setup s = open(false);
        // Bob is placed in both bottom fields, so the two doubles names clash.
        names(s, "Ann", "Bob", "Cy", "Bob");

        AlertDialog alert = startAndGetAlert(s);

        assertEquals(s.getString(R.string.player_names_not_unique), shadowOf(alert).getTitle().toString());
    }

    @Test
    public void singleTeamNameStopsTheStart() {
        Setup s = open(true);
        // Only the left team name is filled. The expected message asks for the right team.
        names(s, "", "Ann", "Bob", "");
        ((EditText) s.findViewById(R.id.leftTeam)).setText("Club A");

        AlertDialog alert = startAndGetAlert(s);

        assertEquals(s.getString(R.string.team_name_missing), shadowOf(alert).getTitle().toString());
        assertEquals(s.getString(R.string.enter_right_team), shadowOf(alert).getMessage().toString());
    }

    @Test
    public void swapSidesMovesPlayersAcrossTheNet() {
        // After the swap, left top takes right top (Cy) and left bottom takes right bottom (Dee).
        // The right side takes Ann and Bob the same way, so each player keeps the top or bottom
        // row.
        Setup s = open(false);
        names(s, "Ann", "Bob", "Cy", "Dee");

        s.findViewById(R.id.buttonSwapSides).performClick();

        assertEquals("Cy", text(s, R.id.setupLeftOddPlayerText));
        assertEquals("Dee", text(s, R.id.setupLeftEvenPlayerText));
        assertEquals("Ann", text(s, R.id.setupRightEvenPlayerText));
        assertEquals("Bob", text(s, R.id.setupRightOddPlayerText));
    }

    @Test
    public void moreSettingsReachTheMatchAttributes() {
        // The umpire name saved in the default preferences is expected to be filled in when the
        // dialog opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_umpire_name), "Uma").commit();
        Setup s = open(true);
        names(s, "", "Ann", "Bob", "");

        s.findViewById(R.id.moreButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Uma", ((TextView) dialog.findViewById(R.id.umpireText)).getText().toString());
        ((TextView) dialog.findViewById(R.id.tournamentText)).setText("Open");
        ((TextView) dialog.findViewById(R.id.eventText)).setText("MS");
        ((TextView) dialog.findViewById(R.id.matchNumberText)).setText("12");
        ((TextView) dialog.findViewById(R.id.serviceJudgeText)).setText("Sam");
        // The positive button must close the dialog and keep the values typed in, because the
        // start below reads them.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        s.findViewById(R.id.buttonStartMatch).performClick();
        Intent started = shadowOf(s).getNextStartedActivity();
        MatchAttributes attributes = started.getParcelableExtra(Setup.KEY_MATCH_ATTRIBUTES);
        assertEquals("Open", attributes.tournamentName);
        assertEquals("MS", attributes.event);
        assertEquals("12", attributes.matchNumber);
        assertEquals("Uma", attributes.umpire);
        assertEquals("Sam", attributes.serviceJudge);
        // The scheduled time is not set by the test, so a value above zero shows that starting
        // filled it in.
        assertTrue(attributes.scheduledTimestamp > 0);
    }

    @Test
    public void configurationFromTheIntentIsKept() {
        // Only the 15 and the 1 are checked below, as game point and game count. The other two
        // arguments are not asserted.
        Setup s = Robolectric.buildActivity(Setup.class,
                Setup.createIntent(app, true, null, new ApplicationEx.MatchConfiguration(15, 20, 8, 1))).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        names(s, "", "Ann", "Bob", "");

        s.findViewById(R.id.buttonStartMatch).performClick();

        MatchState state = shadowOf(s).getNextStartedActivity().getParcelableExtra(Setup.KEY_STATE);
        assertEquals(1, state.mGameCount);
        assertEquals(15, state.mGamePoint);
    }

    @Test
    public void startingAddsNewNamesToThePlayerList() {
        String key = app.getString(R.string.pref_key_player_list);
        // Turns on auto-adding and stores a list that already holds "ann" in lower case.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_key_auto_add_players_to_list), true)
                .putStringSet(key, new HashSet<>(Arrays.asList("ann"))).commit();
        Setup s = open(true);
        // With a stored list the name fields open a picker, so the names are set directly.
        names(s, "", "Ann", "Bob", "");

        s.findViewById(R.id.buttonStartMatch).performClick();

        // The warm-up timer preference is not set here, so the start goes straight to
        // ScoringActivity.
        assertEquals(ScoringActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        Set<String> players = PreferenceManager.getDefaultSharedPreferences(app).getStringSet(key, null);
        // The set must be exactly "ann" and "Bob". "Ann" was not added beside "ann", so the check
        // for names already in the list ignores case.
        assertEquals(new HashSet<>(Arrays.asList("ann", "Bob")), players);
    }
    @Test
    public void nameFieldPicksFromThePlayerList() {
        // A HashSet has no order, yet the picker must list "Ann" first.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet(
                app.getString(R.string.pref_key_player_list), new HashSet<>(Arrays.asList("Bob", "Ann"))).commit();
        Setup s = open(true);

        s.findViewById(R.id.setupLeftEvenPlayerText).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        AutoCompleteTextView input = picker.findViewById(R.id.playerNameText);
        assertEquals("Ann", input.getAdapter().getItem(0));
        // The spaces around " Bob " must be trimmed before the name reaches the court field.
        input.setText(" Bob ");
        picker.findViewById(R.id.okButton).performClick();

        assertEquals("Bob", text(s, R.id.setupLeftEvenPlayerText));
        assertFalse(picker.isShowing());
    }
}
