/*
 * Custom view that shows the two player name labels and the scores of up to five games, colouring
 * each name by the most severe card its players hold. After construction, setState is the only
 * entry point. It copies names and scores from a MatchState, blanks games still at 0-0, hides game
 * columns beyond the match's game count, and then reads incidents from the database helper to pick
 * the name colours. Every constructor inflates the same layout and caches the twelve TextViews
 * that setState writes to.
 */
package com.alrirel.badmintonumpire;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Scorecard extends FrameLayout {
  private static final Logger LOGGER = LoggerFactory.getLogger(Scorecard.class);

  /**
   * Name colours for yellow, red and black cards. The red and black values are also compared with
   * a label's current text colour to rank warnings.
   */
  public static int YELLOW_WARNING_COLOR = Color.parseColor("#FFBB33");
  public static int RED_WARNING_COLOR = Color.parseColor("#FF4444");
  public static int BLACK_WARNING_COLOR = Color.parseColor("#222222");

  MatchState mState;

  TextView mTextViewScoringLeftPlayer;
  TextView mTextViewScoringRightPlayer;
  TextView mTextViewG1LeftScore;
  TextView mTextViewG2LeftScore;
  TextView mTextViewG3LeftScore;
  TextView mTextViewG4LeftScore;
  TextView mTextViewG5LeftScore;
  TextView mTextViewG1RightScore;
  TextView mTextViewG2RightScore;
  TextView mTextViewG3RightScore;
  TextView mTextViewG4RightScore;
  TextView mTextViewG5RightScore;

  public Scorecard(Context ctx, AttributeSet attrs) {
    super(ctx, attrs);
    initData(ctx);
  }

  public Scorecard(Context ctx) {
    super(ctx);
    initData(ctx);
  }

  public Scorecard(Context ctx, AttributeSet attrs, int defStyle) {
    super(ctx, attrs, defStyle);
    initData(ctx);
  }

  private void initData(Context ctx) {
    LayoutInflater inflater = LayoutInflater.from(ctx);
    // Inflating into this view places the layout's children under the FrameLayout, so the
    // findViewById calls below find them.
    inflater.inflate(R.layout.scorecard, this);

    mTextViewScoringLeftPlayer = (TextView) findViewById(R.id.labelLeftPlayer);
    mTextViewScoringRightPlayer = (TextView) findViewById(R.id.labelRightPlayer);
    mTextViewG1LeftScore = (TextView) findViewById(R.id.G1LeftScore);
    mTextViewG2LeftScore = (TextView) findViewById(R.id.G2LeftScore);
    mTextViewG3LeftScore = (TextView) findViewById(R.id.G3LeftScore);
    mTextViewG4LeftScore = (TextView) findViewById(R.id.G4LeftScore);
    mTextViewG5LeftScore = (TextView) findViewById(R.id.G5LeftScore);
    mTextViewG1RightScore = (TextView) findViewById(R.id.G1RightScore);
    mTextViewG2RightScore = (TextView) findViewById(R.id.G2RightScore);
    mTextViewG3RightScore = (TextView) findViewById(R.id.G3RightScore);
    mTextViewG4RightScore = (TextView) findViewById(R.id.G4RightScore);
    mTextViewG5RightScore = (TextView) findViewById(R.id.G5RightScore);
  }

  /**
   * Update score card with current match state
   *
   * @param matchState match state
   */
  public void setState(MatchState matchState) {
    mState = matchState;
    mTextViewScoringLeftPlayer.setText(mState.mScorecardLeftPlayerName);
    mTextViewScoringRightPlayer.setText(mState.mScorecardRightPlayerName);
    // A game with both scores at "0" is treated as not yet played and shown blank. A score of 21-0
    // still shows, because only one side is "0".
    if (mState.mG1LeftScore.equals("0") && mState.mG1RightScore.equals("0")) {
      mTextViewG1LeftScore.setText("");
      mTextViewG1RightScore.setText("");
    } else {
      mTextViewG1LeftScore.setText(mState.mG1LeftScore);
      mTextViewG1RightScore.setText(mState.mG1RightScore);
    }
    if (mState.mG2LeftScore.equals("0") && mState.mG2RightScore.equals("0")) {
      mTextViewG2LeftScore.setText("");
      mTextViewG2RightScore.setText("");
    } else {
      mTextViewG2LeftScore.setText(mState.mG2LeftScore);
      mTextViewG2RightScore.setText(mState.mG2RightScore);
    }
    if (mState.mG3LeftScore.equals("0") && mState.mG3RightScore.equals("0")) {
      mTextViewG3LeftScore.setText("");
      mTextViewG3RightScore.setText("");
    } else {
      mTextViewG3LeftScore.setText(mState.mG3LeftScore);
      mTextViewG3RightScore.setText(mState.mG3RightScore);
    }
    if (mState.mG4LeftScore.equals("0") && mState.mG4RightScore.equals("0")) {
      mTextViewG4LeftScore.setText("");
      mTextViewG4RightScore.setText("");
    } else {
      mTextViewG4LeftScore.setText(mState.mG4LeftScore);
      mTextViewG4RightScore.setText(mState.mG4RightScore);
    }
    if (mState.mG5LeftScore.equals("0") && mState.mG5RightScore.equals("0")) {
      mTextViewG5LeftScore.setText("");
      mTextViewG5RightScore.setText("");
    } else {
      mTextViewG5LeftScore.setText(mState.mG5LeftScore);
      mTextViewG5RightScore.setText(mState.mG5RightScore);
    }

    // Columns beyond mGameCount are hidden; for example, a count of 3 hides games 4 and 5. This
    // method never hides game 1.
    if (mState.mGameCount < 5) {
      mTextViewG5LeftScore.setVisibility(View.GONE);
      mTextViewG5RightScore.setVisibility(View.GONE);
    }
    if (mState.mGameCount < 4) {
      mTextViewG4LeftScore.setVisibility(View.GONE);
      mTextViewG4RightScore.setVisibility(View.GONE);
    }
    if (mState.mGameCount < 3) {
      mTextViewG3LeftScore.setVisibility(View.GONE);
      mTextViewG3RightScore.setVisibility(View.GONE);
    }
    if (mState.mGameCount < 2) {
      mTextViewG2LeftScore.setVisibility(View.GONE);
      mTextViewG2RightScore.setVisibility(View.GONE);
    }

    // If game 1 was blanked above for being 0-0, it is put back to "0" so a new match shows 0-0
    // instead of empty cells.
    if (mTextViewG1LeftScore.getText().toString().isEmpty() &&
        mTextViewG1RightScore.getText().toString().isEmpty()) {
      mTextViewG1LeftScore.setText("0");
      mTextViewG1RightScore.setText("0");
    }

    try {
      // split takes a regular expression, so the separator is read as a pattern. Each resulting
      // part is one player's name, to be matched against incidents.
      List<String> leftNames = Arrays.asList(mState.mScorecardLeftPlayerName
          .split(BadmintonMatch.SCORECARD_TEAM_SEPARATOR));
      List<String> rightNames = Arrays.asList(mState.mScorecardRightPlayerName
          .split(BadmintonMatch.SCORECARD_TEAM_SEPARATOR));

      // Show warnings if any
      Map<MatchStateExtra, MatchState> incidents =
          ApplicationEx.getInstance().mDBHelper.getIncidents(mState.mMatchID);
      // With no incidents, both names get the platform's light background colour.
      if (incidents.isEmpty()) {
        mTextViewScoringLeftPlayer
            .setTextColor(getContext().getResources().getColor(android.R.color.background_light));
        mTextViewScoringRightPlayer
            .setTextColor(getContext().getResources().getColor(android.R.color.background_light));
      }

      for (MatchStateExtra ex : incidents.keySet()) {
        TextView playerToUpdate = null;
        // An incident's player is matched by exact name against the split lists, left side first;
        // a player found in neither list changes nothing.
        if (leftNames.contains(ex.mPlayer)) {
          playerToUpdate = mTextViewScoringLeftPlayer;
        } else if (rightNames.contains(ex.mPlayer)) {
          playerToUpdate = mTextViewScoringRightPlayer;
        }

        if (playerToUpdate != null) {
          // A black card overrides any other warning colour
          if (ex.mWarning.equals(GlobalDefs.WARNING_BLACK)) {
            playerToUpdate.setTextColor(BLACK_WARNING_COLOR);
          } else if (playerToUpdate.getCurrentTextColor() != BLACK_WARNING_COLOR &&
              ex.mWarning.equals(GlobalDefs.WARNING_RED)) {
            playerToUpdate.setTextColor(RED_WARNING_COLOR);
          } else if (playerToUpdate.getCurrentTextColor() != RED_WARNING_COLOR &&
              playerToUpdate.getCurrentTextColor() != BLACK_WARNING_COLOR &&
              ex.mWarning.equals(GlobalDefs.WARNING_YELLOW)) {
            playerToUpdate.setTextColor(YELLOW_WARNING_COLOR);
          }
        }
      }
    } catch (Exception e) {
      LOGGER.warn("Exception occurred in setState. " + e.getLocalizedMessage(), e);
    }
  }
}
