/*
 * Checks that ScoringExtrasActivity shows a match's recorded incidents as cards, in the order they
 * were stored, and that an injury card's scorecard shows the right-hand side in the red-warning
 * colour. The test first stores one MatchState and three MatchStateExtra rows through the
 * application's DB helper. All of them use match 5 and point 2. It then opens the activity with
 * that state in its intent and runs the main looper before reading the CardsView.
 */
package com.alrirel.badmintonumpire;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alrirel.cards.AbstractCard;
import com.alrirel.cards.CardsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The incidents screen lists what was recorded in a match and colours the carded player's side.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoringExtrasActivityTest {

    /**
     * Gives each extra the same match ID and point index as the stored state. Every extra gets the
     * injury text "ankle", but only the injury card is checked for it.
     */
    private static void record(MatchStateExtra.ExtraType type, String player, String warning, long time) {
        MatchStateExtra extra = new MatchStateExtra();
        extra.mMatchID = 5;
        extra.mPointIndex = 2;
        extra.mTimestamp = time;
        extra.mType = type;
        extra.mPlayer = player;
        extra.mWarning = warning;
        extra.mInjury = "ankle";
        ApplicationEx.getInstance().mDBHelper.insertStateExtraToDB(extra);
    }

    /**
     * Reads the text of a view inside a card. The cast fails if the id does not belong to a
     * TextView.
     */
    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void incidentsShowAsCardsAndColourTheScorecard() {
        MatchState state = new MatchState();
        state.mMatchID = 5;
        state.mPointIndex = 2;
        state.mSingles = false;
        state.mGameCount = 3;
        // In doubles each scorecard name joins both partners with the team separator. Bob is
        // therefore on the right, which is the label checked at the end.
        state.mScorecardLeftPlayerName = "Ann" + BadmintonMatch.SCORECARD_TEAM_SEPARATOR + "Cy";
        state.mScorecardRightPlayerName = "Bob" + BadmintonMatch.SCORECARD_TEAM_SEPARATOR + "Dee";
        ApplicationEx.getInstance().mDBHelper.insertStateToDB(state);
        record(MatchStateExtra.ExtraType.TYPE_WARNING, "Bob", GlobalDefs.WARNING_RED, 1000);
        // A later yellow card does not lighten the red one.
        record(MatchStateExtra.ExtraType.TYPE_WARNING, "Bob", GlobalDefs.WARNING_YELLOW, 2000);
        // The timestamps 1000, 2000 and 3000 rise in the order of insertion, so the expected order
        // red, yellow, injury fits both.
        record(MatchStateExtra.ExtraType.TYPE_INJURED, "Ann", "", 3000);

        ScoringExtrasActivity activity = Robolectric.buildActivity(ScoringExtrasActivity.class,
                new Intent(ApplicationEx.getInstance(), ScoringExtrasActivity.class).putExtra("MATCH_STATE", state))
                .setup().get();
        // Runs work posted to the main looper, so the cards exist before the view is read.
        shadowOf(Looper.getMainLooper()).idle();

        List<AbstractCard> cards = ((CardsView) activity.findViewById(R.id.cardsview)).getCards();
        assertEquals(3, cards.size());
        View red = cards.get(0).getCurrentView();
        assertEquals("Red " + activity.getString(R.string.card), text(red, R.id.cardTitle));
        assertEquals("Bob", text(red, R.id.playerName));
        assertEquals("Yellow " + activity.getString(R.string.card), text(cards.get(1).getCurrentView(), R.id.cardTitle));
        View injury = cards.get(2).getCurrentView();
        assertEquals("Ann" + activity.getString(R.string.player_injured), text(injury, R.id.cardTitle));
        assertEquals("ankle", text(injury, R.id.injuryDescription));
        // The scorecard is nested inside the injury card. Its right label is Bob's side, and it
        // shows the red colour even though Bob's last warning was yellow.
        TextView right = injury.findViewById(R.id.scorecard).findViewById(R.id.labelRightPlayer);
        assertEquals(Scorecard.RED_WARNING_COLOR, right.getCurrentTextColor());
    }
}
