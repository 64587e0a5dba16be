/*
 * Runs the match configuration list together with its editor. List actions start
 * MatchConfigActivity for a result. The test builds that activity from the recorded intent, clicks
 * its add button and hands the result back to the list with receiveResult. After each change it
 * opens a new Setup and reads the spinner's selection to see which configuration is the default. A
 * second test checks that the editor refuses an empty game point and a configuration equal to the
 * standard one.
 */
package com.alrirel.badmintonumpire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.alrirel.cards.CardsView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Adds, edits, marks as default and deletes a match configuration through the screens, and checks
 * what Setup's spinner selects after each.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchConfigsActivityTest {
    private ApplicationEx mApp;

    @Before
    public void setUp() {
        mApp = (ApplicationEx) RuntimeEnvironment.getApplication();
        // Runs before each test and sets this SETTINGS flag to false before any Setup is built.
        mApp.getSharedPreferences("SETTINGS", 0).edit().putBoolean("setup_help_not_shown", false).commit();
    }

    @Test
    public void addEditMarkDefaultAndDelete() {
        MatchConfigsActivity configs = Robolectric.buildActivity(MatchConfigsActivity.class).setup().get();
        CardsView cards = configs.findViewById(R.id.cardsView);
        // Card 0 is the standard configuration, which cannot be edited or deleted and starts as
        // the default.
        View standard = cardView(cards, 0);
        assertEquals(View.GONE, standard.findViewById(R.id.editButton).getVisibility());
        assertEquals(View.GONE, standard.findViewById(R.id.deleteButton).getVisibility());
        assertEquals(View.VISIBLE, standard.findViewById(R.id.defaultText).getVisibility());

        // Add 5 games of 11, no interval.
        shadowOf(configs).clickMenuItem(R.id.action_add_config);
        // The menu action starts the editor with no configuration. openConfigScreen only peeks at
        // the intent, leaving it queued for finishConfigScreen to take.
        MatchConfigActivity add = openConfigScreen(configs);
        ((Spinner) add.findViewById(R.id.spinnerGameCount)).setSelection(2);
        ((EditText) add.findViewById(R.id.editTextGamePoint)).setText("11");
        finishConfigScreen(configs, add);
        // The new configuration appears as card 1, after the standard one.
        assertEquals(2, cards.getCardCount());

        // Edit it: interval at 6.
        cardView(cards, 1).findViewById(R.id.editButton).performClick();
        MatchConfigActivity edit = openConfigScreen(configs);
        // The editor opened from card 1 is filled in from the stored configuration.
        assertEquals("11", ((EditText) edit.findViewById(R.id.editTextGamePoint)).getText().toString());
        ((EditText) edit.findViewById(R.id.editTextInterval)).setText("6");
        finishConfigScreen(configs, edit);
        // Entry 1 of getMatchConfigs is the same configuration as card 1. It keeps the 5 games set
        // when it was added and now has an interval at 6.
        ApplicationEx.MatchConfiguration edited = mApp.getMatchConfigs().get(1);
        assertEquals(5, edited.mGameCount);
        assertEquals(6, edited.mIntervalPoint);

        cardView(cards, 1).findViewById(R.id.markAsDefaultButton).performClick();
        // Only one card shows the default text at a time, so marking card 1 hides it on the
        // standard card.
        assertEquals(View.VISIBLE, cardView(cards, 1).findViewById(R.id.defaultText).getVisibility());
        assertEquals(View.GONE, cardView(cards, 0).findViewById(R.id.defaultText).getVisibility());
        // Setup's spinner selects the default configuration. The comparison relies on
        // MatchConfiguration's equals, or on the same object being returned.
        assertEquals(edited, selectedInSetup());

        // Deleting the default asks for confirmation. After the delete, the standard configuration
        // is the default again and Setup falls back to STANDARD_MATCH_CONFIG.
        cardView(cards, 1).findViewById(R.id.deleteButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, cards.getCardCount());
        assertEquals(1, mApp.getMatchConfigs().size());
        assertEquals(View.VISIBLE, cardView(cards, 0).findViewById(R.id.defaultText).getVisibility());
        assertEquals(MatchConfigsActivity.STANDARD_MATCH_CONFIG, selectedInSetup());
    }

    @Test
    public void configScreenRefusesEmptyGamePointAndExistingConfig() {
        // Passing null to createIntent opens the editor for a new configuration.
        MatchConfigActivity add = Robolectric.buildActivity(MatchConfigActivity.class, MatchConfigActivity.createIntent(mApp, null)).setup().get();
        add.findViewById(R.id.buttonAdd).performClick();
        // With the game point empty, the click shows a toast and the editor stays open.
        assertEquals(mApp.getString(R.string.enter_game_point), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        // The standard configuration: 3 games of 21, interval at 11, ultimate 30.
        ((EditText) add.findViewById(R.id.editTextGamePoint)).setText("21");
        ((EditText) add.findViewById(R.id.editTextInterval)).setText("11");
        ((EditText) add.findViewById(R.id.editTextUltimateGamePoint)).setText("30");
        add.findViewById(R.id.buttonAdd).performClick();
        // Values equal to the standard configuration are refused as a duplicate, and the stored
        // list still holds one entry.
        assertEquals(mApp.getString(R.string.similar_match_config_exists), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertEquals(1, mApp.getMatchConfigs().size());
    }

    /**
     * Idles first so the card has a view. The view is fetched again after each change instead of
     * being kept, since getCurrentView returns whatever view the card has now.
     */
    private static View cardView(CardsView cards, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return cards.getCard(position).getCurrentView();
    }

    private static MatchConfigActivity openConfigScreen(MatchConfigsActivity configs) {
        // The assertion fails if the action opened some other screen.
        ShadowActivity.IntentForResult started = shadowOf(configs).peekNextStartedActivityForResult();
        assertEquals(MatchConfigActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(MatchConfigActivity.class, started.intent).setup().get();
    }

    /**
     * Clicks add and expects the editor to finish. It then removes the pending start and delivers
     * the editor's result code and intent to the list, which is what updates the list.
     */
    private static void finishConfigScreen(MatchConfigsActivity configs, MatchConfigActivity screen) {
        screen.findViewById(R.id.buttonAdd).performClick();
        assertTrue(screen.isFinishing());
        ShadowActivity.IntentForResult started = shadowOf(configs).getNextStartedActivityForResult();
        shadowOf(configs).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private Object selectedInSetup() {
        // A new Setup is built on each call, so its spinner reflects the default stored at that
        // moment.
        Setup setup = Robolectric.buildActivity(Setup.class, Setup.createIntent(mApp, true, null, null)).setup().get();
        return ((Spinner) setup.findViewById(R.id.configurationSpinner)).getSelectedItem();
    }
}
