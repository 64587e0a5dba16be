/*
 * Shows a one-page summary of a match from the MatchState passed under the "FINAL_MATCH_STATE"
 * argument: players, result, court, date, the times of the first three games, duration and shuttle
 * count. All the work is done in onCreateView, which inflates the layout, binds the widgets and
 * fills them. Times come from parsing the state's mGameTimes string with MatchTimes. The per-game
 * rows start hidden and are revealed in order, each only if the one before it was shown. The
 * shuttle count is read from the database helper by match id.
 */
package com.alrirel.badmintonumpire;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Expects its arguments to be set before the view is created, as PageAdapter.getItem does.
 */
public class MatchSummaryFragment extends Fragment {

    // Data
    Scorecard mScorecard;
    /**
     * Read again from the arguments each time the view is created.
     */
    MatchState mFinalMatchState;

    // UI
    TextView mTextViewTitle;
    TextView mTextViewResult;
    TextView mCourtNumber;
    TextView mMatchDate;
    TextView mTextViewMatchDuration;
    TextView mTextViewMatchStartTime;
    TextView mTextViewMatchEndTime;
    TextView mTextViewMatchEndTimeLabel;
    TextView mTextViewGame1StartTime;
    TextView mTextViewGame1EndTime;
    TextView mTextViewGame2StartTime;
    TextView mTextViewGame2EndTime;
    TextView mTextViewGame3StartTime;
    TextView mTextViewGame3EndTime;
    LinearLayout mLayoutGame1Summary;
    LinearLayout mLayoutGame2Summary;
    LinearLayout mLayoutGame3Summary;
    TextView mTextViewShuttleCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the XML based view tree
        View rootView = inflater.inflate(R.layout.match_summary_fragment, container, false);
        // Without arguments, getArguments() returns null and this line throws.
        mFinalMatchState = getArguments().getParcelable("FINAL_MATCH_STATE");

        // Find the widgets
        mTextViewTitle = rootView.findViewById(R.id.textTitle);
        mTextViewResult = rootView.findViewById(R.id.textMatchResult);
        // The custom scorecard view is filled directly from the final state below.
        mScorecard = rootView.findViewById(R.id.scorecard);
        mCourtNumber = rootView.findViewById(R.id.courtNumber);
        mMatchDate = rootView.findViewById(R.id.matchDate);
        mTextViewMatchStartTime = rootView.findViewById(R.id.textMatchStartTime);
        mTextViewMatchEndTime = rootView.findViewById(R.id.textMatchEndTime);
        mTextViewMatchDuration = rootView.findViewById(R.id.textMatchDuration);
        mTextViewShuttleCount = rootView.findViewById(R.id.textShuttleCount);
        mLayoutGame1Summary = rootView.findViewById(R.id.layoutGame1Summary);
        mLayoutGame2Summary = rootView.findViewById(R.id.layoutGame2Summary);
        mLayoutGame3Summary = rootView.findViewById(R.id.layoutGame3Summary);
        mTextViewGame1StartTime = rootView.findViewById(R.id.textGame1StartTime);
        mTextViewGame1EndTime = rootView.findViewById(R.id.textGame1EndTime);
        mTextViewGame2StartTime = rootView.findViewById(R.id.textGame2StartTime);
        mTextViewGame2EndTime = rootView.findViewById(R.id.textGame2EndTime);
        mTextViewGame3StartTime = rootView.findViewById(R.id.textGame3StartTime);
        mTextViewGame3EndTime = rootView.findViewById(R.id.textGame3EndTime);
        mTextViewMatchEndTimeLabel = rootView.findViewById(R.id.textMatchEndTimeLabel);

        // Populate UI elements
        mScorecard.setState(mFinalMatchState);
        // In landscape, the scorecard width is fixed at 350 dp converted to pixels; for example,
        // at density 2.0 that is 700 px.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ViewGroup.LayoutParams layoutParams = mScorecard.getLayoutParams();
            layoutParams.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 350, getResources().getDisplayMetrics());
            mScorecard.setLayoutParams(layoutParams);
        }
        // The title uses the scorecard's left and right names, the same names the graph pages use.
        mTextViewTitle.setText(mFinalMatchState.mScorecardLeftPlayerName + " Vs " + mFinalMatchState.mScorecardRightPlayerName);
        mTextViewResult.setText(mFinalMatchState.mAnnouncement);
        // The result announcement is shown only for completed matches.
        mTextViewResult.setVisibility(mFinalMatchState.mMatchCompleted ? View.VISIBLE : View.GONE);

        // Populate Match times. If not available, hide the UI.
        MatchTimes matchTimes = new MatchTimes(mFinalMatchState.mGameTimes);
        // The date comes from the match start, which MatchTimes takes from game 1's start time.
        mMatchDate.setText(ApplicationEx.getFormattedDate(matchTimes.mMatchStartTime));
        mTextViewGame1StartTime.setText(ApplicationEx.getFormattedTime(matchTimes.mGame1StartTime));
        mTextViewGame2StartTime.setText(ApplicationEx.getFormattedTime(matchTimes.mGame2StartTime));
        mTextViewGame3StartTime.setText(ApplicationEx.getFormattedTime(matchTimes.mGame3StartTime));
        mTextViewGame1EndTime.setText(ApplicationEx.getFormattedTime(matchTimes.mGame1EndTime));
        mTextViewGame2EndTime.setText(ApplicationEx.getFormattedTime(matchTimes.mGame2EndTime));
        mTextViewGame3EndTime.setText(ApplicationEx.getFormattedTime(matchTimes.mGame3EndTime));
        // All game rows are hidden first, so the checks below only need to reveal them.
        mLayoutGame1Summary.setVisibility(View.GONE);
        mLayoutGame2Summary.setVisibility(View.GONE);
        mLayoutGame3Summary.setVisibility(View.GONE);
        // Nested so that game 2's row is considered only if game 1's row was shown, and game 3's
        // only if game 2's was.
        if (showLayoutIfNotEmpty(mLayoutGame1Summary, mTextViewGame1StartTime, mTextViewGame1EndTime))
            if (showLayoutIfNotEmpty(mLayoutGame2Summary, mTextViewGame2StartTime, mTextViewGame2EndTime))
                showLayoutIfNotEmpty(mLayoutGame3Summary, mTextViewGame3StartTime, mTextViewGame3EndTime);

        // Populate match details.
        mCourtNumber.setText(mFinalMatchState.mArenaCourtNumber.isEmpty() ? ApplicationEx.getInstance().getString(R.string.not_available) : mFinalMatchState.mArenaCourtNumber);
        // Same value as the date above, formatted as a time.
        mTextViewMatchStartTime.setText(ApplicationEx.getFormattedTime(matchTimes.mMatchStartTime));
        mTextViewMatchEndTime.setText(ApplicationEx.getFormattedTime(matchTimes.mMatchEndTime));
        // End time and its label are hidden until the match is completed.
        mTextViewMatchEndTime.setVisibility(mFinalMatchState.mMatchCompleted ? View.VISIBLE : View.GONE);
        mTextViewMatchEndTimeLabel.setVisibility(mFinalMatchState.mMatchCompleted ? View.VISIBLE : View.GONE);
        // Empty when the end time is not after the start time.
        mTextViewMatchDuration.setText(matchTimes.getMatchDuration());
        // Concatenating "" passes a string to setText, because setText with an int would be
        // treated as a resource id.
        mTextViewShuttleCount.setText(ApplicationEx.getInstance().mDBHelper.getShuttleCount(mFinalMatchState.mMatchID) + "");

        // Return the view with UI elements.
        return rootView;
    }

    // This is used to hide layouts where there is no data available.
    private boolean showLayoutIfNotEmpty(LinearLayout layout, TextView startTimeText, TextView endTimeText) {
        // A row is shown when either of its time texts is non-empty. When both are empty it
        // returns false, and the layout keeps its earlier visibility.
        if (startTimeText.getText().toString().isEmpty() && endTimeText.getText().toString().isEmpty())
            return false;
        else {
            layout.setVisibility(View.VISIBLE);
            return true;
        }
    }

}
