/*
 * Keeps the score and court positions of one badminton match and builds the umpire's call after
 * each rally. A constructor or createFromBundle sets the match up, and startGame opens each game.
 * Every point, whether from leftScoreUp, rightScoreUp or giveRedCard, runs through scoreUp, which
 * raises a team score, decides whether the game or match is over, moves players between courts,
 * rebuilds the announcement and snapshots everything into a MatchState. Each snapshot is pushed
 * onto a history stack and written to the database through ApplicationEx, and undoLastPoint pops
 * that stack and rebuilds the fields from the snapshot below. Scores, serving team and win counts
 * are kept per team, names are kept per court slot, and isTeam1InLeft links the two from the game
 * number and the final-game interval.
 */
package com.alrirel.badmintonumpire;

import android.os.Bundle;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Deque;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Points only count between startGame and the end of that game. Between games, scoreUp returns
 * without effect until startGame is called again.
 */
public class BadmintonMatch {
    // Logger
    private static final Logger LOGGER = LoggerFactory.getLogger(BadmintonMatch.class);

    /**
     * Joins the two doubles names of a team into its scorecard name. It is public and not final,
     * and the constructors read it only once, so a change affects only matches built afterwards.
     */
    public static String SCORECARD_TEAM_SEPARATOR = " / ";

    /**
     * Key for every database call on this match. It comes from ApplicationEx at construction, or
     * from the saved state on restore.
     */
    private int mMatchId;
    private boolean mSingles;
    private boolean mTeamEvent;
    /**
     * Scores of the current game, kept per team and not per side. After a game that does not end
     * the match, scoreUp resets them to 0; startGame does not.
     */
    private int mTeam1Score = 0;
    private int mTeam2Score = 0;
    /**
     * Number of games in the match. With the default 3, isMatchComplete ends the match once one
     * team leads by more games than remain.
     */
    private int mGameCount = 3;
    /**
     * Current game number: 0 until the first startGame and 1-based after it. It always equals the
     * size of mGameResults.
     */
    private int mCurrentGame = 0;
    /**
     * Names per court slot. In singles, one slot on each side holds an empty string, which
     * updateSinglesPlayerNames uses to find the player.
     */
    private String mLeftTopPlayerName = "";
    private String mLeftBottomPlayerName = "";
    private String mRightTopPlayerName = "";
    private String mRightBottomPlayerName = "";
    /**
     * Latest umpire call. updateAnnouncement rebuilds it, and each saved state gets a copy.
     */
    private String mAnnouncement = "";
    /**
     * Team names used in team events. For other matches they start equal to the scorecard names.
     */
    private String mTeam1Name;
    private String mTeam2Name;
    private String mTeam1ScorecardName;
    private String mTeam2ScorecardName;
    /**
     * Games won by team 1. Team 2's total is not stored; it is computed as the number of finished
     * games minus this one.
     */
    private int mTeam1WinCount = 0;
    /**
     * 1 or 2 for the team that won the last rally and serves next. It is 0 only before a
     * constructor sets it.
     */
    private int mServingTeam = 0;
    /**
     * Latest snapshot, or null until the first updateCurrentState. updateAnnouncement reads its
     * mLeftServing as the side that served before the current point.
     */
    private MatchState mCurrentState = null;
    /**
     * Snapshots, newest on top. The bottom one is the start of game 1, which undoLastPoint never
     * removes.
     */
    private Deque<MatchState> mStateHistory = new ArrayDeque<>();
    /**
     * One entry per started game, at index game number minus 1. scoreUp updates the current entry
     * after every point.
     */
    private Vector<GameResult> mGameResults = new Vector<>();
    /**
     * True from startGame until a point finishes the game; scoreUp ignores points while it is
     * false.
     */
    private boolean mGameInProgress = false;
    /**
     * Score that wins a game when the leader is two points clear.
     */
    private int mGamePoint = 21;
    /**
     * Score that wins a game outright and ends deuce; with 30, the score 30-29 ends the game.
     */
    private int mUltimateGamePoint = 30;
    /**
     * Score at which the leader's interval is called, and at which ends change in the final game.
     */
    private int mIntervalPoint = 11;

    // Listener for match events
    private MatchEventListener mMatchEventListener = null;

    /**
     * Arena court label, copied into every snapshot and restored from it.
     */
    private String mCourtNumber = "";

    /**
     * Set by giveBlackCard. Once it is set, canUndo returns false, and saveState and
     * restoreState(Bundle) carry it over.
     */
    private boolean mMatchCompletedDueToBlackCard = false;

    /**
     * Court slots. Per getServingCourt, LEFT_BOTTOM and RIGHT_TOP are where each side serves from
     * on an even score.
     */
    public enum Court {
        COURT_LEFT_TOP,
        COURT_LEFT_BOTTOM,
        COURT_RIGHT_TOP,
        COURT_RIGHT_BOTTOM
    }

    // No Arg Constructor
    private BadmintonMatch(){}

    // Doubles Constructor
    public BadmintonMatch(String pPlayer1, String pPlayer2, String pPlayer3, String pPlayer4, boolean team1Serves) {
        // Names go into the slots in argument order. mCurrentGame stays 0 here, so no side rule
        // applies until startGame.
        mMatchId = ApplicationEx.getInstance().getNextMatchID();
        mSingles = false;
        mLeftTopPlayerName = pPlayer1;
        mLeftBottomPlayerName = pPlayer2;
        mRightTopPlayerName = pPlayer3;
        mRightBottomPlayerName = pPlayer4;
        mTeam1ScorecardName = mLeftTopPlayerName + SCORECARD_TEAM_SEPARATOR + mLeftBottomPlayerName;
        mTeam1Name = getTeam1ScorecardName();
        // Team 2's name lists the bottom slot first: with C on top and D at the bottom it gives "D
        // / C", while team 1 gives "A / B" for A on top and B at the bottom.
        mTeam2ScorecardName = mRightBottomPlayerName + SCORECARD_TEAM_SEPARATOR + mRightTopPlayerName;
        mTeam2Name = getTeam2ScorecardName();
        mServingTeam = team1Serves ? 1 : 2 ;    // Assumes Team 1 is in Left and Team 2 is in Right;
    }

    // Singles Constructor
    public BadmintonMatch(String pPlayer1, String pPlayer2, boolean team1Serves) {
        mMatchId = ApplicationEx.getInstance().getNextMatchID();
        mSingles = true;
        // The two players start in LEFT_BOTTOM and RIGHT_TOP, the even-score serving courts, and
        // the other two slots stay empty for updateSinglesPlayerNames.
        mLeftBottomPlayerName = pPlayer1;
        mRightTopPlayerName = pPlayer2;
        mTeam1ScorecardName = mLeftBottomPlayerName;
        mTeam2ScorecardName = mRightTopPlayerName;
        mTeam1Name = mLeftBottomPlayerName;
        mTeam2Name = mRightTopPlayerName;
        mServingTeam = team1Serves ? 1 : 2 ;    // Assumes Team 1 is in Left and Team 2 is in Right;
    }

    /**
     * Rebuilds a match written by saveState. The private constructor leaves every field at its
     * default until restoreState fills it, and the event listener is not in the bundle, so it must
     * be set again.
     */
    public static BadmintonMatch createFromBundle(Bundle savedInstanceState) {
        BadmintonMatch result = new BadmintonMatch();
        result.restoreState(savedInstanceState);
        return result;
    }

    // Call when a point goes to Left player
    public void leftScoreUp() {
        // scoreUp turns a left point into a team point through isTeam1InLeft.
        scoreUp(true, "");
    }

    // Call when a point goes to Right player
    public void rightScoreUp() {
        scoreUp(false, "");
    }

    /**
     * Used once the interval pause ends. It rebuilds the call so it ends with the play text and
     * skips the final-game service flip; no score changes and no state is saved.
     */
    public void markIntervalComplete() {
        updateAnnouncement("", true);
    }

    // The master score up function
    private void scoreUp(boolean leftPlayerScored, String reason) {
        // Before the first startGame or between games, points are dropped without any state
        // change.
        if (!isGameInProgress()) {
            return;
        }

        LOGGER.info("scoreUp TIME: " + new SimpleDateFormat("HH:mm:ss").format(Calendar.getInstance().getTime()));

        // A non-empty reason is made to end with a period and a space so the score can follow it,
        // e.g. "X fault" becomes "X fault. ". An empty reason stays empty.
        reason = reason.trim();
        if (!reason.isEmpty())
        {
            if (!reason.endsWith(".")) reason += ".";
            reason +=" ";
        }

        // isTeam1InLeft maps the side to a team and is read before the score changes. The scoring
        // team serves next, so a change of serving team means the service passed over.
        boolean scoredForTeam1 = (isTeam1InLeft() == leftPlayerScored);
        int newServingTeam = scoredForTeam1 ? 1 : 2 ;
        boolean isNewService = (newServingTeam != mServingTeam);
        mServingTeam = newServingTeam;

        if (scoredForTeam1) {
            // Increase Team1 score
            setTeam1Score(getTeam1Score() + 1);
        } else {
            // Increase Team2 score
            setTeam2Score(getTeam2Score() + 1);
        }

        // Update Game Result
        mGameResults.elementAt(getCurrentGame() - 1).mTeam1Score = getTeam1Score();
        // Both scores of the game entry are rewritten. startGame added the entry, so index
        // getCurrentGame() - 1 exists while a game is in progress.
        mGameResults.elementAt(getCurrentGame() - 1).mTeam2Score = getTeam2Score();

        boolean isGameComplete = isGameComplete();
        if (isGameComplete) {
            // The end time goes on the previous snapshot, so updateCurrentState, which carries
            // mGameTimes forward from it, copies the time into the new snapshot.
            mCurrentState.mGameTimes = new MatchTimes(mCurrentState.mGameTimes).setGameEndTime(mCurrentGame,
                    Calendar.getInstance().getTimeInMillis()).toString();
            mGameInProgress = false;
            if (scoredForTeam1) {
                // Counted before updateAnnouncement and isMatchComplete run, because both derive
                // team 2's wins from this number.
                mTeam1WinCount += 1;
            }
        }

        // Must run before updateCurrentState replaces mCurrentState, because the service-over
        // check compares against the side that served in the previous snapshot.
        updateAnnouncement(reason, false);

        if (isGameComplete && isMatchComplete()) {
            // The final state keeps the winning score and the current ends; no end change or reset
            // follows.
            updateCurrentState();
            // Match completed
            String matchWonBy = ApplicationEx.getInstance().getString(R.string.match_won_by_2) + ((scoredForTeam1) ? ( (isTeamEvent()) ? getTeam1Name() : getTeam1ScorecardName() ) :  ((isTeamEvent()) ? getTeam2Name() : getTeam2ScorecardName() ));
            // The winner is named by team name in team events and by scorecard name otherwise.
            ApplicationEx.getInstance().mDBHelper.markMatchAsComplete(mMatchId, matchWonBy);
            if (mMatchEventListener != null) {
                mMatchEventListener.onMatchComplete(matchWonBy);
            }
        } else {
            if (!isGameComplete) {
                // The same team served and won, so in doubles the server and partner exchange
                // service courts on that side. A lost serve leaves positions as they are.
                if (!isNewService) {
                    // Player scored while in Receiving Court. Therefore, interchange serving players.
                    if (leftPlayerScored) {
                        swapLeftPlayers();
                    } else {
                        swapRightPlayers();
                    }
                }

                // Each diagonal swap moves a player to the other side and the other row, e.g.
                // LEFT_TOP to RIGHT_BOTTOM. For odd game counts, isTeam1InLeft flips at the same
                // score, so team scores still line up with the new sides.
                if (getCurrentGame() == getGameCount() && isInterval()) {
                    // Change ends at the final game interval
                    swapPlayers(Court.COURT_LEFT_TOP, Court.COURT_RIGHT_BOTTOM);
                    swapPlayers(Court.COURT_RIGHT_TOP, Court.COURT_LEFT_BOTTOM);
                }
            }

            // Done after any swaps, so each lone player ends up in the court that matches the new
            // serving score.
            if (isSingles()) {
                updateSinglesPlayerNames();
            }
            updateCurrentState();

            // The state above was saved with the finished game's score and ends. The end change
            // and the 0-0 reset below stay in memory only until startGame saves the next state,
            // and undoLastPoint and restoreState(Bundle) repeat them for such a state.
            if (isGameComplete) {
                // The winner's score comes first; team 2 winning 21-18 gives "21 - 18".
                String gameScore;
                if (scoredForTeam1) {
                    gameScore = (getTeam1Score() + " - " + getTeam2Score());
                } else {
                    gameScore = (getTeam2Score() + " - " + getTeam1Score());
                }

                // Change ends and reset scores for the next game
                swapPlayers(Court.COURT_LEFT_TOP, Court.COURT_RIGHT_BOTTOM);
                swapPlayers(Court.COURT_RIGHT_TOP, Court.COURT_LEFT_BOTTOM);
                setTeam1Score(0);
                setTeam2Score(0);

                // Fire Game Complete Event
                if (mMatchEventListener != null) {
                    // The game number still refers to the finished game here, because mCurrentGame
                    // advances only in startGame.
                    String eventMessage = getStringRepresentation(getCurrentGame()) + ApplicationEx.getInstance().getString(R.string.game_won_by)
                                          + (scoredForTeam1 ? ( (isTeamEvent()) ? getTeam1Name() : getTeam1ScorecardName() ) :  ( (isTeamEvent()) ? getTeam2Name() : getTeam2ScorecardName() ))
                                          + " (" + gameScore + ")";
                    // Finishing game 2 of 3 without ending the match means each team has won one
                    // game, so the one-game-all text is added. The 120 passed to the listener is
                    // the break length in seconds.
                    if (getCurrentGame() == 2 && getGameCount() == 3) {
                        eventMessage += ApplicationEx.getInstance().getString(R.string.one_game_all);
                    }
                    mMatchEventListener.onGameComplete(eventMessage, 120);
                }
            } else {
                // Fire Interval Event
                if (isInterval() && mMatchEventListener != null) {
                    // Fires when the leader reaches the interval point while serving, and passes
                    // 60 seconds as the break length.
                    mMatchEventListener.onInterval(60);
                }
            }
        }
    }

    /**
     * Maps a 1-based game number to its ordinal text, from 1 up to 5; numbers above 5 give an
     * empty string. Callers pass getCurrentGame(), which is at least 1 once startGame has run.
     */
    private String getStringRepresentation(final int gameNumber) {
        if (gameNumber > 5) {
            return "";
        } else {
            String ordinals[] = { ApplicationEx.getInstance().getString(R.string.first),
                                  ApplicationEx.getInstance().getString(R.string.second),
                                  ApplicationEx.getInstance().getString(R.string.third),
                                  ApplicationEx.getInstance().getString(R.string.fourth),
                                  ApplicationEx.getInstance().getString(R.string.fifth) };
            return ordinals[gameNumber - 1];
        }
    }

    // Moves the Singles Players on each side into the courts matching the serving court
    private void updateSinglesPlayerNames() {

        // The receiver stands diagonally opposite the server: LEFT_TOP pairs with RIGHT_BOTTOM,
        // and LEFT_BOTTOM with RIGHT_TOP. A side's player is moved only if found in the other slot
        // by a non-empty name. For example, left serving at 3 (LEFT_TOP) moves the left player up
        // from LEFT_BOTTOM and the right player down from RIGHT_TOP.
        switch (getServingCourt()) {
            case COURT_LEFT_TOP:
                if (!getPlayerName(Court.COURT_LEFT_BOTTOM).isEmpty()) {
                    swapLeftPlayers();
                }
                if (!getPlayerName(Court.COURT_RIGHT_TOP).isEmpty()) {
                    swapRightPlayers();
                }
                break;
            case COURT_LEFT_BOTTOM:
                if (!getPlayerName(Court.COURT_LEFT_TOP).isEmpty()) {
                    swapLeftPlayers();
                }
                if (!getPlayerName(Court.COURT_RIGHT_BOTTOM).isEmpty()) {
                    swapRightPlayers();
                }
                break;
            case COURT_RIGHT_TOP:
                if (!getPlayerName(Court.COURT_RIGHT_BOTTOM).isEmpty()) {
                    swapRightPlayers();
                }
                if (!getPlayerName(Court.COURT_LEFT_TOP).isEmpty()) {
                    swapLeftPlayers();
                }
                break;
            case COURT_RIGHT_BOTTOM:
                if (!getPlayerName(Court.COURT_RIGHT_TOP).isEmpty()) {
                    swapRightPlayers();
                }
                if (!getPlayerName(Court.COURT_LEFT_BOTTOM).isEmpty()) {
                    swapLeftPlayers();
                }
                break;
        }
    }

    /**
     * Picks one call in this order: match over, game over, 0-0 start of a game, or the running
     * score. The first two ignore the reason.
     */
    private void updateAnnouncement(String reason, boolean intervalCompleted) {
        if (isMatchComplete()) {
            mAnnouncement = ApplicationEx.getInstance().getString(R.string.match);
        } else if (isGameComplete()) {
            mAnnouncement = ApplicationEx.getInstance().getString(R.string.game);
        } else if (getTeam1Score() == 0 && getTeam2Score() == 0 ){
            if (getCurrentGame() == 1) {
                // At 0-0 the server stands in the even court of the serving side, LEFT_BOTTOM or
                // RIGHT_TOP, and the receiver in the even court opposite.
                String serverName = getPlayerName(isLeftServing() ? Court.COURT_LEFT_BOTTOM : Court.COURT_RIGHT_TOP);
                String receiverName = getPlayerName(isLeftServing() ? Court.COURT_RIGHT_TOP : Court.COURT_LEFT_BOTTOM);
                // Team events name the serving team, and in doubles also the server and receiver.
                // Otherwise singles names only the server, and doubles names both server and
                // receiver.
                mAnnouncement = (isTeamEvent()) ?
                        ((isSingles()) ?
                                ((isLeftServing() ? getTeam1Name() : getTeam2Name()) + ApplicationEx.getInstance().getString(R.string.to_serve)) :
                                ((isLeftServing() ? getTeam1Name() : getTeam2Name()) + ApplicationEx.getInstance().getString(R.string.to_serve_2) + serverName + ApplicationEx.getInstance().getString(R.string.to) + receiverName)) :
                        ((isSingles()) ?
                                (serverName + ApplicationEx.getInstance().getString(R.string.to_serve)) :
                                (serverName + ApplicationEx.getInstance().getString(R.string.to_serve_to) + receiverName));
                mAnnouncement += ApplicationEx.getInstance().getString(R.string.love_all_play);
            } else if (getCurrentGame() == getGameCount()) {
                // Games after the first only say which game starts: the final game has its own
                // text, and other games use the ordinal.
                mAnnouncement = ApplicationEx.getInstance().getString(R.string.final_game_love_all_play);
            } else {
                mAnnouncement = getStringRepresentation(getCurrentGame()) + ApplicationEx.getInstance().getString(R.string.game_love_all_play);
            }
        } else {
            // Game in progress
            boolean serviceChanged = (mCurrentState.mLeftServing != isLeftServing());
            // Ends are changed at the final game interval, which flips the serving side. Once the
            // interval is over, the saved state already holds the changed ends.
            if (!intervalCompleted && getCurrentGame() == getGameCount() && isInterval()) {
                serviceChanged = !serviceChanged;
            }

            // Scores are called from the serving team's side, serving score first. With team 2
            // serving, team 1 on 7 and team 2 on 5, the call gives 5 then 7.
            int servingTeamPoints = (getServingTeam() == 1) ? getTeam1Score() : getTeam2Score();
            int receivingTeamPoints = (getServingTeam() == 1) ? getTeam2Score() : getTeam1Score();

            // The reason from scoreUp leads the call, and the service-over text follows it.
            mAnnouncement = reason;
            if (serviceChanged) {
                mAnnouncement += ApplicationEx.getInstance().getString(R.string.service_over);
            }

            // Check for game point or match point
            int gamePointStatus = checkGamePoint();

            if (getTeam1Score() == getTeam2Score()) {
                if (gamePointStatus == 1) {
                    // A tie with a non-zero status can only be getUltimateGamePoint()-1 all, so
                    // that number is announced, e.g. 29 with the default 30.
                    mAnnouncement += (getUltimateGamePoint() - 1) + ApplicationEx.getInstance().getString(R.string.game_point_all);
                    return;
                } else if (gamePointStatus == 2) {
                    mAnnouncement += (getUltimateGamePoint() - 1) + ApplicationEx.getInstance().getString(R.string.match_point_all);
                    return;
                }
            }

            // For unequal scores, the status text goes between the two numbers, e.g. 20 game point
            // 18, and a receiving score of 0 is read as love.
            mAnnouncement += servingTeamPoints;
            if (getTeam1Score() == getTeam2Score()) {
                mAnnouncement += ApplicationEx.getInstance().getString(R.string.all);
            } else {
                if (gamePointStatus == 1) {
                    mAnnouncement += ApplicationEx.getInstance().getString(R.string.game_point_2);
                } else if (gamePointStatus == 2) {
                    mAnnouncement += ApplicationEx.getInstance().getString(R.string.match_point);
                } else {
                    mAnnouncement += ", ";
                }
                mAnnouncement += (receivingTeamPoints == 0) ? ApplicationEx.getInstance().getString(R.string.love) : receivingTeamPoints + "";
            }

            // Commentate Intervals
            if (isInterval()) {
                // Before the pause, the call adds the interval text and, in the final game, change
                // ends. After markIntervalComplete it adds play instead.
                if (!intervalCompleted) {
                    mAnnouncement += ApplicationEx.getInstance().getString(R.string.interval_2);
                    if (getCurrentGame() == getGameCount()) {
                        mAnnouncement += ApplicationEx.getInstance().getString(R.string.change_ends);
                    }
                } else {
                    mAnnouncement += ApplicationEx.getInstance().getString(R.string.play);
                }
            } else {
                // A call that starts with a card reason ends with play.
                if (!reason.isEmpty()) {
                    mAnnouncement += ApplicationEx.getInstance().getString(R.string.play);
                }
            }
        }
    }

    /**
     * True only while the leader holds exactly the interval point and serves, which under rally
     * scoring is the score at which the leader reached it. For example, 11-9 with team 1 serving
     * gives true, while 11-11 or 12-9 give false.
     */
    public boolean isInterval() {
        return (getTeam1Score() > getTeam2Score() && getTeam1Score() == getIntervalPoint() && getServingTeam() == 1) ||
                (getTeam2Score() > getTeam1Score() && getTeam2Score() == getIntervalPoint() && getServingTeam() == 2);
    }

    // Returns 0 Not Game Point, 1 for Game Point, 2 for Match Point
    public int checkGamePoint() {

        // Flags a score of getUltimateGamePoint()-1 for either team, or getGamePoint()-1 or more
        // for a team that leads and serves. With the defaults, 20-18 and 22-21 with the leader
        // serving and 29-29 qualify, while 20-20 does not.
        if ( getTeam1Score() == getUltimateGamePoint() - 1 ||
                getTeam2Score() == getUltimateGamePoint() - 1 ||
                ( getTeam1Score() >= getGamePoint() - 1 && getTeam1Score() > getTeam2Score() && getServingTeam() == 1) ||
                ( getTeam2Score() >= getGamePoint() - 1 && getTeam2Score() > getTeam1Score() && getServingTeam() == 2)) {
            // In the last game, any game point is a match point.
            if (getCurrentGame() == getGameCount()) {
                // Final Game
                return 2;
            } else {
                // Each branch assumes the leader takes this game and compares the games left with
                // the lead in games that would result.
                int team2CurrentWinCount;
                // Compare team1WinCount with a game win requirement
                if (getTeam1Score() > getTeam2Score()) {
                    // Team 1 is leading
                    team2CurrentWinCount = getCurrentGame() - (mTeam1WinCount + 1);
                    // Example, game 2 of 3 with mTeam1WinCount 1: team 1 would have 2 wins and
                    // team 2 none. One game left is fewer than the lead of 2, so it is a match
                    // point.
                    if (getGameCount() - getCurrentGame() < ((mTeam1WinCount + 1 ) - team2CurrentWinCount)) {
                        return 2;
                    } else {
                        return 1;
                    }
                } else if (getTeam2Score() > getTeam1Score()) {
                    // Team 2 is leading
                    team2CurrentWinCount = getCurrentGame() - mTeam1WinCount;
                    // Here this game counts for team 2. Game 2 of 3 with mTeam1WinCount 1 gives
                    // team 2 one win and a lead of 0, so it is only a game point.
                    if (getGameCount() - getCurrentGame() < (team2CurrentWinCount - mTeam1WinCount)) {
                        return 2;
                    } else {
                        return 1;
                    }
                } else {
                    // Tied Scores
                    int highestWinCount;
                    // Reached only at getUltimateGamePoint()-1 all, where either team may win, so
                    // the larger possible win total decides. Example: game 2 of 3, mTeam1WinCount
                    // 1 gives max(2, 1) = 2, which is more than 3/2 = 1.
                    if (mTeam1WinCount + 1 > getCurrentGame() - mTeam1WinCount) {
                        highestWinCount = mTeam1WinCount + 1;
                    } else {
                        highestWinCount = getCurrentGame() - mTeam1WinCount;
                    }
                    if (highestWinCount > getGameCount()/2) {
                        return 2;
                    } else {
                        return 1;
                    }
                }
            }

        }
        // Returned for any score not near the end, e.g. 15-12.
        return 0;
    }

    /**
     * Opens the next game: it throws if a game is running, then adds a 0-0 result, advances the
     * game number and saves the opening state with the love-all call. Scores are not reset here;
     * the first game starts at 0, and scoreUp reset the scores for later games.
     */
    public void startGame() {
        if (isGameInProgress()) {
            throw new RuntimeException(ApplicationEx.getInstance().getString(R.string.game_already_in_progress));
        }
        mGameInProgress = true;
        mGameResults.addElement(new GameResult(0,0));
        mCurrentGame += 1;
        // Singles players are placed for a 0-0 serve before the call names them.
        if (isSingles()) {
            updateSinglesPlayerNames();
        }
        updateAnnouncement("", false);
        updateCurrentState();
        // The start time is set on mCurrentState after it was saved, and reaches later states when
        // updateCurrentState carries mGameTimes forward. The saved copy gets it too, so an undo
        // back to the game start keeps it.
        mCurrentState.mGameTimes = new MatchTimes(mCurrentState.mGameTimes).setGameStartTime(mCurrentGame,
                                      Calendar.getInstance().getTimeInMillis()).toString();
        mStateHistory.peek().mGameTimes = mCurrentState.mGameTimes;
    }

    /**
     * Returns the name in a slot; in singles, two of the slots return empty strings.
     */
    public String getPlayerName(Court pCourt) {
        switch (pCourt) {
            case COURT_LEFT_TOP:
                return mLeftTopPlayerName;
            case COURT_LEFT_BOTTOM:
                return mLeftBottomPlayerName;
            case COURT_RIGHT_TOP:
                return mRightTopPlayerName;
            case COURT_RIGHT_BOTTOM:
                return mRightBottomPlayerName;
            default:
                throw new IllegalArgumentException("Incorrect value " + pCourt + " for court argument");
        }
    }

    public void setPlayerName(Court pCourt, String pPlayerName) {
        switch (pCourt) {
            case COURT_LEFT_TOP:
                mLeftTopPlayerName = pPlayerName;
                break;
            case COURT_LEFT_BOTTOM:
                mLeftBottomPlayerName = pPlayerName;
                break;
            case COURT_RIGHT_TOP:
                mRightTopPlayerName = pPlayerName;
                break;
            case COURT_RIGHT_BOTTOM:
                mRightBottomPlayerName = pPlayerName;
                break;
            default:
                throw new IllegalArgumentException("Incorrect value " + pCourt + " for court argument");
        }
    }

    /**
     * Games 1, 3 and 5 put team 1 on the left, and games 2 and 4 put it on the right. Before the
     * first startGame, game 0 gives false.
     */
    public boolean isTeam1InLeft () {
        // Default is to follow odd-even alternation of games.
        boolean result = (getCurrentGame() % 2 == 1);

        // Example, best of 3: in game 3, team 1 starts on the left and moves to the right once
        // either score reaches the interval point, e.g. at 11-8.
        if (getGameCount() % 2 == 1 && getCurrentGame() == getGameCount()) {
            if ( mTeam1Score >= getIntervalPoint() || mTeam2Score >= getIntervalPoint()) {
                // Change sides during final game interval for odd game count matches
                result = !result;
            }
        }
        return result;
    }

    private boolean isGameComplete() {
        final int requiredLead = 2;
        // A game ends when a team reaches getGamePoint() two points clear, or when either team
        // reaches getUltimateGamePoint(). With the defaults, 21-19 and 30-29 end it and 21-20
        // does not.
        if ( getTeam1Score() < getGamePoint() && getTeam2Score() < getGamePoint() ) {
            return false;
        } else if (Math.abs(getTeam1Score() - getTeam2Score()) < requiredLead &&
                getTeam1Score() != getUltimateGamePoint() && getTeam2Score() != getUltimateGamePoint()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Team 2's wins are the finished games, including the current one, minus team 1's wins. The
     * match is over when the games left cannot close the gap. Best of 3 after game 2: 2-0 gives 1
     * < 2, so true; 1-1 gives 1 < 0, so false. The final game always ends the match.
     */
    private boolean isMatchComplete () {
        if (!isGameComplete()) {
            return false;
        }
        if (getCurrentGame() == getGameCount()) {
            return true;
        } else {
            int team2WinCount = getCurrentGame() - mTeam1WinCount;
            return getGameCount() - getCurrentGame() < Math.abs(mTeam1WinCount - team2WinCount);
        }
    }

    public void swapLeftPlayers() {
        swapPlayers(Court.COURT_LEFT_BOTTOM, Court.COURT_LEFT_TOP);
    }

    public void swapRightPlayers() {
        swapPlayers(Court.COURT_RIGHT_BOTTOM, Court.COURT_RIGHT_TOP);
    }

    /**
     * Exchanges the names in two slots; scores and serving team stay unchanged.
     */
    private void swapPlayers(Court pCourtSwap1, Court pCourtSwap2) {
        String temp1 = getPlayerName(pCourtSwap2);
        setPlayerName(pCourtSwap2, getPlayerName(pCourtSwap1));
        setPlayerName(pCourtSwap1, temp1);
    }

    /**
     * Gives the side the serving team is on now. In the final game of an odd count, this depends
     * on whether the interval point has been reached.
     */
    private boolean isLeftServing() {
        return (mServingTeam == 1 && isTeam1InLeft()) || (mServingTeam != 1 && !isTeam1InLeft());
    }

    /**
     * Uses the serving side's own score: even scores serve from LEFT_BOTTOM or RIGHT_TOP, and odd
     * scores from LEFT_TOP or RIGHT_BOTTOM. Left serving at 7 gives LEFT_TOP.
     */
    public Court getServingCourt() {
        if (isLeftServing()) {
            return ((getLeftScore() % 2 == 0) ? Court.COURT_LEFT_BOTTOM : Court.COURT_LEFT_TOP);
        } else {
            return ((getRightScore() % 2 == 0) ? Court.COURT_RIGHT_TOP : Court.COURT_RIGHT_BOTTOM);
        }
    }

    /**
     * Snapshots the match into a new MatchState numbered one past the previous one (0 for the
     * first). It pushes a copy onto the history and inserts the snapshot into the database. The
     * copy keeps later edits to mCurrentState, such as game times, out of the history unless they
     * are written there too.
     */
    private void updateCurrentState() {

        MatchState previousState = mCurrentState;

        mCurrentState = new MatchState();

        mCurrentState.mMatchID = mMatchId;

        if (previousState == null) {
            mCurrentState.mPointIndex = 0;
        } else {
            mCurrentState.mPointIndex = (previousState.mPointIndex + 1);
        }

        mCurrentState.mLeftTopPlayer = getPlayerName(Court.COURT_LEFT_TOP);
        mCurrentState.mLeftBottomPlayer = getPlayerName(Court.COURT_LEFT_BOTTOM);
        mCurrentState.mRightTopPlayer = getPlayerName(Court.COURT_RIGHT_TOP);
        mCurrentState.mRightBottomPlayer = getPlayerName(Court.COURT_RIGHT_BOTTOM);

        mCurrentState.mSingles = isSingles();
        // Same rule as isLeftServing, stored by side so restoreState can rebuild the serving team.
        mCurrentState.mLeftServing = (isTeam1InLeft() && mServingTeam == 1) || (!isTeam1InLeft() && mServingTeam == 2);

        // Scores here are stored by side. The per-game scores, win count and scorecard names below
        // hold team 1 in the Left fields and team 2 in the Right fields.
        mCurrentState.mLeftScore = getLeftScore();
        mCurrentState.mRightScore = getRightScore();
        mCurrentState.mGameNO = getCurrentGame();

        mCurrentState.mLeftWinCount = mTeam1WinCount;

        mCurrentState.mScorecardLeftPlayerName = getTeam1ScorecardName();
        mCurrentState.mScorecardRightPlayerName = getTeam2ScorecardName();

        // Games not yet started are stored as empty strings, and restoreState parses only the
        // games up to mGameNO.
        mCurrentState.mG1LeftScore = (mGameResults.size() > 0) ? "" + mGameResults.elementAt(0).getTeam1Score() : "";
        mCurrentState.mG2LeftScore = (mGameResults.size() > 1) ? "" + mGameResults.elementAt(1).getTeam1Score() : "";
        mCurrentState.mG3LeftScore = (mGameResults.size() > 2) ? "" + mGameResults.elementAt(2).getTeam1Score() : "";
        mCurrentState.mG4LeftScore = (mGameResults.size() > 3) ? "" + mGameResults.elementAt(3).getTeam1Score() : "";
        mCurrentState.mG5LeftScore = (mGameResults.size() > 4) ? "" + mGameResults.elementAt(4).getTeam1Score() : "";

        mCurrentState.mG1RightScore = (mGameResults.size() > 0) ? "" + mGameResults.elementAt(0).getTeam2Score() : "";
        mCurrentState.mG2RightScore = (mGameResults.size() > 1) ? "" + mGameResults.elementAt(1).getTeam2Score() : "";
        mCurrentState.mG3RightScore = (mGameResults.size() > 2) ? "" + mGameResults.elementAt(2).getTeam2Score() : "";
        mCurrentState.mG4RightScore = (mGameResults.size() > 3) ? "" + mGameResults.elementAt(3).getTeam2Score() : "";
        mCurrentState.mG5RightScore = (mGameResults.size() > 4) ? "" + mGameResults.elementAt(4).getTeam2Score() : "";

        mCurrentState.mAnnouncement = mAnnouncement;
        mCurrentState.mGameCount = mGameCount;
        mCurrentState.mGamePoint = mGamePoint;
        mCurrentState.mIntervalPoint = mIntervalPoint;
        mCurrentState.mUltimateGamePoint = mUltimateGamePoint;
        mCurrentState.mGameInProgress = isGameInProgress();
        mCurrentState.mTeamEvent = isTeamEvent();
        mCurrentState.mLeftTeamName = getTeam1Name();
        mCurrentState.mRightTeamName = getTeam2Name();
        // Game start and end times pass from snapshot to snapshot; the first snapshot starts with
        // an empty string.
        mCurrentState.mGameTimes =  (previousState != null) ? previousState.mGameTimes : "";
        mCurrentState.mArenaCourtNumber = getCourtNumber();

        // Save new state to DB and to State History
        mStateHistory.push(new MatchState(mCurrentState));
        // The database gets mCurrentState itself, while the history gets its copy.
        ApplicationEx.getInstance().mDBHelper.insertStateToDB(mCurrentState);
    }

    /**
     * Rebuilds the fields from a snapshot but does not set mCurrentState, the history or the
     * black-card flag; callers do that.
     */
    private void restoreState(MatchState pState) {

        mMatchId = pState.mMatchID;

        setPlayerName(Court.COURT_LEFT_TOP, pState.mLeftTopPlayer);
        setPlayerName(Court.COURT_LEFT_BOTTOM, pState.mLeftBottomPlayer);
        setPlayerName(Court.COURT_RIGHT_TOP, pState.mRightTopPlayer);
        setPlayerName(Court.COURT_RIGHT_BOTTOM, pState.mRightBottomPlayer);

        mSingles = pState.mSingles;

        // The side rule below reads the game count and interval point, so they are set first.
        setGameCount(pState.mGameCount);
        setGamePoint(pState.mGamePoint);
        setIntervalPoint(pState.mIntervalPoint);
        setUltimateGamePoint(pState.mUltimateGamePoint);
        mCurrentGame = pState.mGameNO;
        // Team 1's side is recomputed from the saved side scores with the isTeam1InLeft rule,
        // because the team scores that rule reads are not set yet.
        boolean team1InLeft = (getCurrentGame() % 2 == 1);

        if (getGameCount() % 2 == 1 && getCurrentGame() == getGameCount()) {
            if ( pState.mLeftScore >= getIntervalPoint() || pState.mRightScore >= getIntervalPoint()) {
                // Change sides during final game interval for odd game count matches
                team1InLeft = !team1InLeft;
            }
        }

        setTeam1Score( team1InLeft ? pState.mLeftScore : pState.mRightScore);
        setTeam2Score( team1InLeft ? pState.mRightScore : pState.mLeftScore);

        // The serving team is the team on the saved serving side.
        mServingTeam = (team1InLeft == pState.mLeftServing) ? 1 : 2;

        mTeam1WinCount = pState.mLeftWinCount;

        setTeam1Name(pState.mLeftTeamName);
        setTeam2Name(pState.mRightTeamName);

        setTeam1ScorecardName(pState.mScorecardLeftPlayerName);
        setTeam2ScorecardName(pState.mScorecardRightPlayerName);

        mGameResults.clear();
        // Rebuilds one result per started game from the team 1 and team 2 strings. Later games are
        // left out, so their empty strings are never parsed.
        if (mCurrentGame > 0) mGameResults.addElement(new GameResult(Integer.parseInt(pState.mG1LeftScore), Integer.parseInt(pState.mG1RightScore)));
        if (mCurrentGame > 1) mGameResults.addElement(new GameResult(Integer.parseInt(pState.mG2LeftScore), Integer.parseInt(pState.mG2RightScore)));
        if (mCurrentGame > 2) mGameResults.addElement(new GameResult(Integer.parseInt(pState.mG3LeftScore), Integer.parseInt(pState.mG3RightScore)));
        if (mCurrentGame > 3) mGameResults.addElement(new GameResult(Integer.parseInt(pState.mG4LeftScore), Integer.parseInt(pState.mG4RightScore)));
        if (mCurrentGame > 4) mGameResults.addElement(new GameResult(Integer.parseInt(pState.mG5LeftScore), Integer.parseInt(pState.mG5RightScore)));

        mAnnouncement = pState.mAnnouncement;
        mGameInProgress = pState.mGameInProgress;
        setTeamEvent(pState.mTeamEvent);
        setCourtNumber(pState.mArenaCourtNumber);
    }

    /**
     * Writes the current snapshot, the whole history and the black-card flag. ArrayDeque lists its
     * head first, so the newest state comes first in the array.
     */
    public void saveState(Bundle savedInstanceState) {
        savedInstanceState.putParcelable("STATE", mCurrentState);
        MatchState[] array = new MatchState[mStateHistory.size()];
        savedInstanceState.putParcelableArray("STATE_HISTORY", mStateHistory.toArray(array));
        savedInstanceState.putBoolean("STOPPED_DUE_TO_BLACK_CARD", mMatchCompletedDueToBlackCard);
    }

    /**
     * Reverses saveState: the snapshot rebuilds the fields and becomes mCurrentState, and then the
     * history is rebuilt.
     */
    public void restoreState(Bundle savedInstanceState) {
        mCurrentState = savedInstanceState.getParcelable("STATE");
        restoreState(mCurrentState);
        // A finished game that did not end the match was saved before the end change and 0-0
        // reset, which scoreUp made in memory only, so they are repeated as undoLastPoint does.
        if (!isGameInProgress() && !isMatchComplete()) {
            swapPlayers(Court.COURT_LEFT_TOP, Court.COURT_RIGHT_BOTTOM);
            swapPlayers(Court.COURT_RIGHT_TOP, Court.COURT_LEFT_BOTTOM);
            setTeam1Score(0);
            setTeam2Score(0);
        }
        // If no history array was saved, the history stays empty, so canUndo and undoLastPoint
        // report that there is nothing to undo.
        mStateHistory = new ArrayDeque<>();
        Parcelable[] restoredStateArray = savedInstanceState.getParcelableArray("STATE_HISTORY");
        if (restoredStateArray != null) {
            // saveState wrote the newest state first, so appending keeps it on top.
            for (Parcelable state : restoredStateArray) {
                mStateHistory.addLast((MatchState) state);
            }
        }
        mMatchCompletedDueToBlackCard = savedInstanceState.getBoolean("STOPPED_DUE_TO_BLACK_CARD");
    }

    /**
     * Needs at least two snapshots, so the opening state of game 1 stays. It clears the completion
     * mark and deletes the newest snapshot from the database and the stack. It then rebuilds from
     * a copy of the snapshot below, so later edits do not touch the history. It returns whether
     * another undo is possible, and false if nothing was undone. The black-card flag is not
     * checked here.
     */
    public boolean undoLastPoint() {
        if (mStateHistory.size() > 1 && mCurrentState != null) {
            // Clear the completed mark in case the match was completed
            ApplicationEx.getInstance().mDBHelper.unMarkMatchAsComplete(mMatchId);
            // A 0-0 snapshot marks the start of a game, so the one below it is the finished
            // previous game, saved before the end change and reset. Those steps are repeated
            // below, which leaves the match between games with mGameInProgress false.
            boolean undoingGameStart = (mCurrentState.mLeftScore == 0 && mCurrentState.mRightScore == 0);
            ApplicationEx.getInstance().mDBHelper.deleteStateFromDB( mCurrentState );
            mStateHistory.pop();    // Pop the latest state
            mCurrentState = new MatchState(mStateHistory.peek());
            restoreState(mCurrentState);

            if (undoingGameStart) {
                // Swap players as required
                swapPlayers(Court.COURT_LEFT_TOP, Court.COURT_RIGHT_BOTTOM);
                swapPlayers(Court.COURT_RIGHT_TOP, Court.COURT_LEFT_BOTTOM);
                setTeam1Score(0);
                setTeam2Score(0);
            }

        } else {
            return false;
        }
        return (mStateHistory.size() > 1);
    }

    // Completely deletes a Match from the database
    public void deleteMatchFromDb() {
        ApplicationEx.getInstance().mDBHelper.completelyDeleteMatchFromDB(mMatchId);
    }

    /**
     * GameResult class for passing the result of a single game to the UI.
     */
    public static class GameResult {

        /**
         * Scores of one game by team; scoreUp writes the fields directly after each point.
         */
        public GameResult(int team1Score, int team2Score) {
            mTeam1Score = team1Score;
            mTeam2Score = team2Score;
        }

        public int getTeam1Score() {
            return mTeam1Score;
        }

        public int getTeam2Score() {
            return mTeam2Score;
        }

        private int mTeam1Score;
        private int mTeam2Score;

    }

    /**
     * Events raised by scoreUp and giveBlackCard. The int is the break length in seconds: 60 for
     * an interval and 120 between games.
     */
    public interface MatchEventListener {
        void onInterval(int remainingIntervalSeconds);
        void onGameComplete(String message, int remainingIntervalSeconds);
        void onMatchComplete(String message);
    }

    /**
     * Takes a 1-based game number; games not yet started give null.
     */
    public GameResult getGameResult(final int gameNumber) {
        if (mGameResults.size() >= gameNumber) {
            return mGameResults.elementAt(gameNumber - 1);
        } else {
            return null;
        }
    }

    /**
     * A point goes to the side opposite the named player, with the misconduct text as the reason
     * in the call, so a left-slot name scores for the right side. Names found on neither side are
     * ignored, and scoreUp drops the point between games.
     */
    public void giveRedCard(String pPlayerName) {

        boolean pointScoredForLeftPlayer = false;

        if (pPlayerName.equals(getPlayerName(Court.COURT_RIGHT_TOP)) || pPlayerName.equals(getPlayerName(Court.COURT_RIGHT_BOTTOM))) {
            pointScoredForLeftPlayer = true;
        } else if (!pPlayerName.equals(getPlayerName(Court.COURT_LEFT_TOP)) && !pPlayerName.equals(getPlayerName(Court.COURT_LEFT_BOTTOM))) {
            // Cannot issue a card for a player not currently playing in a match
            return;
        }

        String message = pPlayerName + ApplicationEx.getInstance().getString(R.string.fault_for_misconduct);

        scoreUp(pointScoredForLeftPlayer, message);
    }

    /**
     * Ends the match at once through the database mark and the listener, without touching the
     * score, game state or history. The flag then blocks canUndo, and the name is not checked
     * against the courts.
     */
    public void giveBlackCard(String pPlayerName) {

        mMatchCompletedDueToBlackCard = true;
        // Set <Match> Complete
        String matchOverMessage = pPlayerName + ApplicationEx.getInstance().getString(R.string.disqualified_for_misconduct);
        ApplicationEx.getInstance().mDBHelper.markMatchAsComplete(mMatchId, matchOverMessage);
        if (mMatchEventListener != null) {
            mMatchEventListener.onMatchComplete(matchOverMessage);
        }
    }

    /**
     * Shuttle counts live only in the database, keyed by match id. The increment adds 1 and
     * returns the count the helper reports.
     */
    public int getShuttleCount() {
        return ApplicationEx.getInstance().mDBHelper.getShuttleCount(mMatchId);
    }

    public int incrementShuttleCount() {
        return ApplicationEx.getInstance().mDBHelper.incrementShuttleCount(mMatchId, 1);
    }

    public int getServingTeam() {
        return mServingTeam;
    }

    public int getGamePoint() {
        return mGamePoint;
    }

    public void setGamePoint(int mGamePoint) {
        this.mGamePoint = mGamePoint;
    }

    public int getUltimateGamePoint() {
        return mUltimateGamePoint;
    }

    public void setUltimateGamePoint(int mUltimateGamePoint) {
        this.mUltimateGamePoint = mUltimateGamePoint;
    }

    public int getIntervalPoint() {
        return mIntervalPoint;
    }

    public void setIntervalPoint(int mIntervalPoint) {
        this.mIntervalPoint = mIntervalPoint;
    }

    public boolean isSingles() {
        return mSingles;
    }

    public String getAnnouncement() {
        return mAnnouncement;
    }

    public int getTeam1Score() {
        return mTeam1Score;
    }

    private void setTeam1Score(int mTeam1Score) {
        this.mTeam1Score = mTeam1Score;
    }

    public int getTeam2Score() {
        return mTeam2Score;
    }

    public void setTeam2Score(int mTeam2Score) {
        this.mTeam2Score = mTeam2Score;
    }

    /**
     * Scores by side, mapped through isTeam1InLeft; in game 2 the left score is team 2's.
     */
    public int getLeftScore() {
        return (isTeam1InLeft()) ? getTeam1Score() : getTeam2Score();
    }

    public int getRightScore() {
        return (isTeam1InLeft()) ? getTeam2Score() : getTeam1Score();
    }

    public int getCurrentGame() {
        return mCurrentGame;
    }

    public String getTeam1Name() {
        return mTeam1Name;
    }

    public void setTeam1Name(String mTeam1Name) {
        this.mTeam1Name = mTeam1Name;
    }

    public void setTeam2Name(String mTeam2Name) {
        this.mTeam2Name = mTeam2Name;
    }

    public String getTeam2Name() {
        return mTeam2Name;
    }

    public void setMatchEventListener(MatchEventListener listener) {
        mMatchEventListener = listener;
    }

    /**
     * Null in a newly built match until the first startGame.
     */
    public MatchState getCurrentState() {
        return mCurrentState;
    }

    public int getGameCount() {
        return mGameCount;
    }

    public void setGameCount(int mGameCount) {
        this.mGameCount = mGameCount;
    }

    public boolean isTeamEvent() {
        return mTeamEvent;
    }

    public void setTeamEvent(boolean mTeamEvent) {
        this.mTeamEvent = mTeamEvent;
    }

    public String getTeam1ScorecardName() {
        return mTeam1ScorecardName;
    }

    public void setTeam1ScorecardName(String mTeam1ScorecardName) {
        this.mTeam1ScorecardName = mTeam1ScorecardName;
    }

    public String getTeam2ScorecardName() {
        return mTeam2ScorecardName;
    }

    public void setTeam2ScorecardName(String mTeam2ScorecardName) {
        this.mTeam2ScorecardName = mTeam2ScorecardName;
    }

    public boolean isGameInProgress() {
        return mGameInProgress;
    }

    /**
     * Undo is offered only when there are two or more snapshots and no black card has been given.
     */
    public boolean canUndo() {
        return (!mMatchCompletedDueToBlackCard && mStateHistory.size() > 1);
    }

    public String getCourtNumber() {
        return mCourtNumber;
    }

    public void setCourtNumber(String mCourtNumber) {
        this.mCourtNumber = mCourtNumber;
    }

    public int getMatchId() {
        return mMatchId;
    }
}
