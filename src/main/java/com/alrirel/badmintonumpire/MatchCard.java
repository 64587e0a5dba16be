/*
 * Builds a list card summarising one match from a MatchState. The whole view is inflated and
 * filled once in the constructor, and getView and getCurrentView both hand back that same view. A
 * delete control asks for confirmation before passing the card to the EventListener.
 * showMatchStatistics opens a statistics screen keyed by the state's match ID.
 */
package com.alrirel.badmintonumpire;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alrirel.cards.AbstractCard;

public class MatchCard implements AbstractCard
{
	protected View mView;
	protected MatchState mState;
	FrameLayout deleteFrame;
	TextView mCardTitle;
	TextView mWonPlayer;
	EventListener eventListener;
	Scorecard mScorecard;

	public MatchCard(MatchState state, Context context, EventListener eventListener)
	{
		mState = state;
		this.eventListener = eventListener;

		LayoutInflater inflater = LayoutInflater.from(context);

		mView = inflater.inflate(R.layout.match_card, null);

		mScorecard = mView.findViewById(R.id.scorecard);
		mScorecard.setState(mState);

		deleteFrame = mView.findViewById(R.id.deleteFrame);
		// Without a listener the delete control is made invisible rather than gone, so it still
		// takes up its space in the layout.
		if (eventListener != null) deleteFrame.setOnClickListener(view -> {
			AlertDialog dialog = new AlertDialog.Builder(view.getContext())
					.setInverseBackgroundForced(true)
					.setTitle(R.string.confirm_action)      // Set the title
					.setMessage(R.string.are_you_sure_delete_match)    // Set the dialog message
					.setNegativeButton(android.R.string.no, null)
					.setPositiveButton(android.R.string.yes, (dialog1, which) -> {
                        dialog1.dismiss();
                        eventListener.onDelete(MatchCard.this);
                    })
					.create();
			dialog.show();
		});
		else deleteFrame.setVisibility(View.INVISIBLE);

		mCardTitle = (TextView) mView.findViewById(R.id.card_name);
		mCardTitle.setText(mState.mTeamEvent?
				mState.mLeftTeamName + context.getString(R.string.vs) + mState.mRightTeamName :
				mState.mScorecardLeftPlayerName + context.getString(R.string.vs) + mState.mScorecardRightPlayerName);

		mWonPlayer = (TextView) mView.findViewById(R.id.match_result);
		// A non-empty announcement wins. Otherwise a match win shows when the left side has 2 wins
		// or mGameNO minus left wins is 3; for example, mGameNO 3 with 0 left wins names the right
		// player. Otherwise, at mGameNO 2 the left player is named as game winner if left wins is
		// 1, else the right player. Any other case hides the line.
		if (!mState.mAnnouncement.isEmpty()) mWonPlayer.setText(mState.mAnnouncement);
		else if (mState.mLeftWinCount == 2 || mState.mGameNO - mState.mLeftWinCount == 3) mWonPlayer.setText((mState.mLeftWinCount == 2 ? mState.mScorecardLeftPlayerName : mState.mScorecardRightPlayerName) + context.getString(R.string.won_match));
		else if (mState.mGameNO == 2) mWonPlayer.setText((mState.mLeftWinCount == 1 ? mState.mScorecardLeftPlayerName : mState.mScorecardRightPlayerName) + context.getString(R.string.won_game));
		else {
			mWonPlayer.setVisibility(View.GONE);
		}
	}

	@Override
	public View getView(ViewGroup parent, View convertView)
	{
		// The parent and convertView arguments are ignored; this card never takes over a recycled
		// view.
		return mView;
	}

	@Override
	public View getCurrentView()
	{
		return mView;
	}

	public void showMatchStatistics(Context context) {
		Intent intent = new Intent(context, MatchStatisticsActivity.class);
		intent.putExtra("MATCH_ID", mState.mMatchID);
		context.startActivity(intent);
	}

	MatchState getMatchState() { return mState; }

	public interface EventListener
	{
		void onDelete(MatchCard card);
	}
}
