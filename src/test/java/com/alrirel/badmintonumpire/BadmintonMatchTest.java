/*
 * Tests BadmintonMatch's scoring rules on singles matches built by startMatch. startMatch sets the
 * game count, game point, interval point and ultimate point, records each MatchEventListener
 * callback in mEvents as a prefixed string, and starts game 1. play feeds in rallies as L and R
 * letters, and the tests then check scores, court positions, announcements, cards and undo. The
 * last two tests go through ScoringActivity instead, using MatchPlay helpers, to check game times
 * and recreation between games.
 */
package com.alrirel.badmintonumpire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The scoring rules, on singles matches of Ann (left, serving) against Bea with small game points.
 */
@RunWith(RobolectricTestRunner.class)
public class BadmintonMatchTest {

    /**
     * JUnit creates a new instance for each test, so each test starts with an empty event list.
     */
    private final List<String> mEvents = new ArrayList<>();

    @Test
    public void gameEndsTwoClearAtGamePointOrAtUltimatePoint() {
        // Three games, game point 5, interval at 9, ultimate point 7.
        BadmintonMatch match = startMatch(3, 5, 9, 7);
        // Five L and four R give 5-4; Ann has reached game point but leads by only one.
        play(match, "LRLRLRLRL");
        assertTrue(match.isGameInProgress());   // 5-4
        play(match, "L");
        // 6-4 is two clear and ends the game; the single event is the game's, as 9 was never
        // reached.
        assertFalse(match.isGameInProgress());  // 6-4
        assertEquals(1, mEvents.size());
        assertEquals(6, match.getGameResult(1).getTeam1Score());

        match.startGame();
        // Game 2 goes to 6-6, so neither side can win two clear before the ultimate point 7.
        play(match, "LRLRLRLRLRLR");
        assertTrue(match.isGameInProgress());   // 6-6
        play(match, "R");                       // Ann, now on the right, reaches 7
        assertEquals(7, match.getGameResult(2).getTeam1Score());
        // Index 1 is the match event, so the deciding game 2 sends no separate game event: 7-6 at
        // the ultimate point wins 2-0 in a best of three.
        assertEquals("match:" + ApplicationEx.getInstance().getString(R.string.match_won_by_2) + "Ann",
                mEvents.get(1));
    }

    @Test
    public void gamePointIsCalledInDeuce() {
        BadmintonMatch match = startMatch(3, 5, 9, 7);
        // Bea leads 4-0, then Ann scores five in a row to reach game point 5 at 5-4; the
        // announcement gives the server's score first.
        play(match, "RRRRLLLLL");               // 5-4, Ann serving on
        assertEquals("5" + ApplicationEx.getInstance().getString(R.string.game_point_2) + "4", match.getAnnouncement());
    }

    @Test
    public void endsChangeAtFinalGameInterval() {
        // A one-game match, so the only game is also the final game, and its interval at 3 brings
        // a change of ends.
        BadmintonMatch match = startMatch(1, 5, 3, 7);
        play(match, "LL");
        assertEquals("Ann", match.getPlayerName(BadmintonMatch.Court.COURT_LEFT_BOTTOM));
        // The third point reaches the interval at 3-0. onInterval fires, the ends change and the
        // announcement says so. Ann's 3 is now the right score, with Ann on the right and Bea on
        // the left.
        play(match, "L");
        assertEquals(Arrays.asList("interval"), mEvents);
        assertTrue(match.getAnnouncement().endsWith(ApplicationEx.getInstance().getString(R.string.change_ends)));
        assertEquals(3, match.getRightScore());
        assertEquals("Ann", match.getPlayerName(BadmintonMatch.Court.COURT_RIGHT_BOTTOM));
        assertEquals("Bea", match.getPlayerName(BadmintonMatch.Court.COURT_LEFT_TOP));
        // R is now Ann's point, making 4-0; this is still below game point 5, so no other event
        // follows.
        play(match, "R");
        assertEquals(4, match.getGameResult(1).getTeam1Score());
        assertEquals(1, mEvents.size());
    }

    @Test
    public void undoRightAfterGameStartBringsBackPreviousGame() {
        // Game point 3 and ultimate 5, so LLL wins game 1 at 3-0.
        BadmintonMatch match = startMatch(3, 3, 9, 5);
        play(match, "LLL");
        match.startGame();
        // Ends change between games, which puts Ann on the right.
        assertEquals("Ann", match.getPlayerName(BadmintonMatch.Court.COURT_RIGHT_TOP));

        // With no rally yet in game 2, undo goes back to the end of game 1: 3-0, Ann on the left,
        // and no game in progress.
        assertTrue(match.undoLastPoint());
        MatchState state = match.getCurrentState();
        assertEquals(1, state.mGameNO);
        assertEquals(3, state.mLeftScore);
        assertEquals(0, state.mRightScore);
        assertEquals("Ann", state.mLeftTopPlayer);
        assertFalse(match.isGameInProgress());

        // The next game starts again as before.
        match.startGame();
        assertEquals(2, match.getCurrentGame());
        assertEquals("Ann", match.getPlayerName(BadmintonMatch.Court.COURT_RIGHT_TOP));
        // Ann is on the right again, so R adds her first point of game 2.
        play(match, "R");
        assertEquals(1, match.getGameResult(2).getTeam1Score());
    }

    @Test
    public void redCardGivesPointToOtherSide() {
        BadmintonMatch match = startMatch(3, 5, 9, 7);
        // Each red card gives a point to the other side: Bea's gives Ann 1-0, and Ann's then gives
        // Bea 1-1 and the serve.
        match.giveRedCard("Bea");
        assertEquals(1, match.getLeftScore());
        match.giveRedCard("Ann");
        assertEquals(1, match.getRightScore());
        assertEquals(2, match.getServingTeam());
        assertTrue(match.getAnnouncement().startsWith(
                "Ann" + ApplicationEx.getInstance().getString(R.string.fault_for_misconduct)));
    }

    @Test
    public void blackCardEndsMatchForGood() {
        ApplicationEx app = ApplicationEx.getInstance();
        BadmintonMatch match = startMatch(3, 5, 9, 7);
        play(match, "L");
        // The black card ends the match at 1-0 with only the match event, no game event. Undo is
        // refused, and the stored final state names the left side, Ann's, as winner.
        match.giveBlackCard("Bea");
        assertEquals(Arrays.asList("match:Bea" + app.getString(R.string.disqualified_for_misconduct)), mEvents);
        assertFalse(match.canUndo());
        assertEquals(MatchState.Winner.LEFT,
                app.mDBHelper.getFinalMatchState(match.getMatchId()).getWinner(app, "", ""));
    }

    @Test
    public void undoingFirstRallyKeepsGameStartTime() {
        ScoringActivity scoring = MatchPlay.openScoring(MatchPlay.singlesState(3, 21, 11, 30));
        scoring.findViewById(R.id.buttonLeftScore).performClick();
        scoring.findViewById(R.id.buttonUndo).performClick();
        scoring.findViewById(R.id.buttonLeftScore).performClick();
        // The only rally of game 1 was undone, yet scoring again must leave game 1 with a start
        // time set.
        assertTrue(new MatchTimes(ApplicationEx.getInstance().mCurrentMatchState.mGameTimes).getGameStartTime(1) > 0);
    }

    @Test
    public void recreatedBetweenGamesNextGameStartsAtLoveAll() {
        ActivityController<ScoringActivity> controller = Robolectric.buildActivity(ScoringActivity.class,
                new Intent(ApplicationEx.getInstance(), ScoringActivity.class)
                        .putExtra(Setup.KEY_STATE, MatchPlay.singlesState(3, 3, 9, 5))).setup();
        // Three left rallies end game 1, and the scoring activity starts the complete screen for a
        // result; its intent is kept before the recreate.
        for (int i = 0; i < 3; i++) {
            controller.get().findViewById(R.id.buttonLeftScore).performClick();
        }
        Intent gameComplete = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // Destroys and rebuilds the scoring activity between the two games, as a configuration
        // change would.
        controller.recreate();

        GameCompleteActivity complete = Robolectric.buildActivity(GameCompleteActivity.class, gameComplete).setup().get();
        complete.findViewById(R.id.buttonContinue).performClick();
        MatchPlay.close(controller.get(), complete);
        // After Continue, the recreated activity must show the right score as 0, so game 2 starts
        // at 0-0 and does not carry over game 1's score.
        assertEquals("0", ((TextView) controller.get().findViewById(R.id.buttonRightScore)).getText().toString());
    }

    private BadmintonMatch startMatch(int gameCount, int gamePoint, int intervalPoint, int ultimatePoint) {
        BadmintonMatch match = new BadmintonMatch("Ann", "Bea", true);
        match.setGameCount(gameCount);
        match.setGamePoint(gamePoint);
        match.setIntervalPoint(intervalPoint);
        match.setUltimateGamePoint(ultimatePoint);
        // Each callback is stored with a prefix so that tests can tell the kind of event from its
        // message; intervals carry no message.
        match.setMatchEventListener(new BadmintonMatch.MatchEventListener() {
            @Override
            public void onInterval(int remainingIntervalSeconds) {
                mEvents.add("interval");
            }

            @Override
            public void onGameComplete(String message, int remainingIntervalSeconds) {
                mEvents.add("game:" + message);
            }

            @Override
            public void onMatchComplete(String message) {
                mEvents.add("match:" + message);
            }
        });
        match.startGame();
        return match;
    }

    /**
     * Scores one rally per letter: L for the left side, R for the right.
     */
    private static void play(BadmintonMatch match, String rallies) {
        // Any letter other than L counts as a rally won by the right side.
        for (char side : rallies.toCharArray()) {
            if (side == 'L') {
                match.leftScoreUp();
            } else {
                match.rightScoreUp();
            }
        }
    }
}
