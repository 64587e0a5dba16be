/*
 * Before each test, one finished match is stored with the same two DatabaseHelper calls the
 * scoring screen makes. Each test then builds MainActivity and acts on its CardsView. Taps, touch
 * drags and dialog buttons drive the screen. Results are read from the card list, from the started
 * intents, and from a count of the match's database rows. The last test goes from the settings
 * screen through Setup to check that the warm-up timer preference leads to WarmUpTimerActivity.
 */
package com.alrirel.badmintonumpire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alrirel.cards.AbstractCard;
import com.alrirel.cards.CardsView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The home screen: the history card of a finished match, its statistics, swipe delete with undo,
 * the delete button, and the settings screen reached from the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ApplicationEx mApp;
    /**
     * Holds the id from the most recent finishMatch call; matchRows counts rows for this id only.
     */
    private int mMatchId;

    /**
     * Runs before each test, and is called again inside the filter test to add more matches. Each
     * call takes a new id from getNextMatchID.
     */
    @Before
    public void finishMatch() {
        mApp = (ApplicationEx) RuntimeEnvironment.getApplication();
        // The rows ScoringActivity leaves: the last rally, then the completion row.
        MatchState state = new MatchState();
        mMatchId = mApp.getNextMatchID();
        state.mMatchID = mMatchId;
        state.mPointIndex = 0;
        state.mGameNO = 2;
        // Game 2 with a left win count of 2 describes a match won by the left side.
        state.mLeftWinCount = 2;
        // Each chained assignment sets a court position and the scorecard name in one step: Ann on
        // the left bottom, Bea on the right top.
        state.mLeftBottomPlayer = state.mScorecardLeftPlayerName = "Ann";
        state.mRightTopPlayer = state.mScorecardRightPlayerName = "Bea";
        mApp.mDBHelper.insertStateToDB(state);
        mApp.mDBHelper.markMatchAsComplete(mMatchId, "Match won by Ann");
    }

    @Test
    public void cardOfFinishedMatchOpensItsStatistics() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CardsView cards = main.findViewById(R.id.cardsView);
        // Exactly one finished match is stored, so exactly one card is shown.
        assertEquals(1, cards.getCardCount());

        // firstRow idles the looper so the card's row exists in the scroll view before it is
        // clicked.
        firstRow(cards).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MatchStatisticsActivity.class.getName(), started.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the test.
        assertEquals(mMatchId, started.getIntExtra("MATCH_ID", -1));
    }

    @Test
    public void swipedCardIsDeletedAndUndoBringsItBack() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CardsView cards = main.findViewById(R.id.cardsView);
        View row = firstRow(cards);

        // A drag of 0.75 of the width deletes the card while 0.25 in shortDragReturnsTheCard does
        // not, so the swipe threshold lies between the two.
        drag(row, 0.75f);

        assertEquals(0, cards.getCardCount());
        // The database rows are removed at once, not only when the undo chance has passed.
        assertEquals(0, matchRows());
        // The drag was not taken as a click, so no statistics screen was started.
        assertNull(shadowOf(main).getNextStartedActivity());

        // The undo button lives inside the CardsView and puts back both the card and the match's
        // rows.
        cards.findViewById(R.id.buttonUndoDelete).performClick();
        assertEquals(1, cards.getCardCount());
        assertTrue(matchRows() > 0);
    }

    @Test
    public void swipeUnderAFilterDeletesTheShownCardAndUndoPutsItBackInPlace() {
        // Two more matches make three cards, and mMatchId now refers to the last of them.
        finishMatch();
        finishMatch();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CardsView cards = main.findViewById(R.id.cardsView);
        List<AbstractCard> all = cards.getCards();
        AbstractCard hidden = all.get(1);
        // The filter hides the middle card, so the scroll view shows cards 0 and 2 as its children
        // 0 and 1.
        cards.setFilter(card -> card != hidden);
        shadowOf(Looper.getMainLooper()).idle();

        // Dragging visible child 1 deletes all.get(2), the card shown in that row, not all.get(1),
        // which sits at index 1 of the full list. The hidden card stays in the list.
        drag(cards.getScrollView().getChildAt(1), 0.75f);
        assertEquals(Arrays.asList(all.get(0), hidden), cards.getCards());

        cards.findViewById(R.id.buttonUndoDelete).performClick();
        // Undo puts the card back at its old place, last, so the full order is the same as before.
        assertEquals(all, cards.getCards());
    }

    @Test
    public void shortDragReturnsTheCard() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CardsView cards = main.findViewById(R.id.cardsView);
        View row = firstRow(cards);

        drag(row, 0.25f);

        assertEquals(1, cards.getCardCount());
        // The row springs back to zero translation, and the card stays in both the list and the
        // database.
        assertEquals(0f, row.getTranslationX(), 0f);
        assertTrue(matchRows() > 0);
    }

    @Test
    public void deleteButtonDeletesTheMatch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CardsView cards = main.findViewById(R.id.cardsView);

        // The delete frame asks for confirmation first, and confirming removes the card and the
        // match's rows.
        firstRow(cards).findViewById(R.id.deleteFrame).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, cards.getCardCount());
        assertEquals(0, matchRows());
    }

    @Test
    public void warmUpTimerSetInSettingsOpensBeforeTheMatch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric only records the started intent, so the test builds the settings activity
        // from it.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent settingsIntent = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = settings.findViewById(android.R.id.list);
        String key = settings.getString(R.string.pref_key_warm_up_timer);
        // The warm-up timer preference is found by its key, not by position, and clicking it turns
        // it on.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((android.preference.Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean(key, false));

        mApp.getSharedPreferences("SETTINGS", 0).edit().putBoolean("setup_help_not_shown", false).commit();
        main.findViewById(R.id.buttonSingles).performClick();
        // The singles button starts Setup, and the recorded intent is built into a Setup activity
        // that is filled in with two players.
        Setup setup = Robolectric.buildActivity(Setup.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) setup.findViewById(R.id.setupLeftEvenPlayerText)).setText("Ann");
        ((EditText) setup.findViewById(R.id.setupRightEvenPlayerText)).setText("Bea");
        setup.findViewById(R.id.buttonStartMatch).performClick();
        // With the preference on, starting the match opens the warm-up timer screen.
        assertEquals(WarmUpTimerActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Drags the row right by the given share of its width, in two slow moves, and lets it settle.
     */
    private static void drag(View row, float share) {
        // Every event shares the same down time, which marks them as one gesture, and the moves
        // come 200 ms apart.
        long down = SystemClock.uptimeMillis();
        // For example, a 400-pixel row with a share of 0.75 ends at x = 300, with a middle move at
        // x = 150. All coordinates are relative to the row.
        float end = row.getWidth() * share;
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_MOVE, end / 2, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_MOVE, end, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_UP, end, 10, 0));
        // Advancing the clock by one second lets the slide-out or spring-back animation and any
        // posted removal finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static View firstRow(CardsView cards) {
        shadowOf(Looper.getMainLooper()).idle();
        // Child 0 of the scroll view is the first card shown, which under a filter need not be
        // card 0 of the list.
        return cards.getScrollView().getChildAt(0);
    }

    /**
     * Counts the BADMINTON_MATCH rows of the most recent match: 0 after a delete, more than 0
     * otherwise.
     */
    private long matchRows() {
        return DatabaseUtils.queryNumEntries(mApp.mDBHelper.getReadableDatabase(), "BADMINTON_MATCH",
                "MATCH_ID = ?", new String[]{String.valueOf(mMatchId)});
    }
}
