/*
 * Renders one match configuration as a list card with delete, edit and mark-as-default actions.
 * Each action is forwarded to an EventListener with the card, so the caller can reach the
 * configuration through getMatchConfiguration. allowEditDelete decides whether delete and edit are
 * shown, and isDefault swaps the mark-as-default button for a default label. getView builds the
 * view, possibly reusing a recycled one, and the latest view is kept for getCurrentView.
 */
package com.alrirel.badmintonumpire;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrirel.cards.AbstractCard;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MatchConfigCard implements AbstractCard
{
	private static final Logger LOGGER = LoggerFactory.getLogger(MatchConfigCard.class);
	protected View mView;
	protected ApplicationEx.MatchConfiguration matchConfiguration;
	protected EventListener eventListener;
	protected boolean allowEditDelete;
	protected boolean isDefault;

	public MatchConfigCard(ApplicationEx.MatchConfiguration matchConfiguration, EventListener eventListener, boolean allowEditDelete, boolean isDefault)
	{
		this.matchConfiguration = matchConfiguration;
		this.eventListener = eventListener;
		this.allowEditDelete = allowEditDelete;
		this.isDefault = isDefault;
	}

	@Override
	public View getView(ViewGroup parent, View convertView)
	{
		mView = createView(parent, convertView);
		// Listeners are attached on every getView call, replacing any left on a recycled view by
		// another card, so clicks report this card.
		mView.findViewById(R.id.deleteButton).setOnClickListener(view -> {
			AlertDialog dialog = new AlertDialog.Builder(view.getContext())
					.setInverseBackgroundForced(true)
					.setTitle(R.string.confirm_action)      // Set the title
					.setMessage(R.string.are_you_sure_delete_config)    // Set the dialog message
					.setNegativeButton(android.R.string.no, null)
					.setPositiveButton(android.R.string.yes, (dialog1, which) -> {
                        dialog1.dismiss();
                        eventListener.onDelete(MatchConfigCard.this);
                    })
					.create();
			// Deletion reaches the listener only after the user confirms; choosing no just closes
			// the dialog.
			dialog.show();
		});
		mView.findViewById(R.id.editButton).setOnClickListener(view -> eventListener.onEdit(MatchConfigCard.this));
		mView.findViewById(R.id.markAsDefaultButton).setOnClickListener(view -> eventListener.onMarkAsDefault(MatchConfigCard.this));

		return mView;
	}

	@Override
	public View getCurrentView() {
		return mView;
	}

	private View createView(ViewGroup parent, View convertView) {
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.card_match_config, parent, false);
		}

		TextView name = convertView.findViewById(R.id.configNameText);
		TextView interval = convertView.findViewById(R.id.intervalPoint);
		TextView ultimate = convertView.findViewById(R.id.ultimateGamePoint);
		name.setText(matchConfiguration.mGameCount + ApplicationEx.getInstance().getString(R.string.games_of) + matchConfiguration.mGamePoint + ApplicationEx.getInstance().getString(R.string.points));
		// An interval above the game point, or an ultimate point above 1000, is shown as None.
		// With game point 21, an interval of Integer.MAX_VALUE shows "Interval: None" and 11 shows
		// "Interval: 11".
		interval.setText("Interval: " + ((matchConfiguration.mIntervalPoint > matchConfiguration.mGamePoint) ? "None" : "" + matchConfiguration.mIntervalPoint));
		ultimate.setText("Ultimate: " + ((matchConfiguration.mUltimateGamePoint > 1000) ? "None" : matchConfiguration.mUltimateGamePoint));
		// Visibility is set both ways on every bind because a recycled view may still carry
		// another card's state.
		convertView.findViewById(R.id.deleteButton).setVisibility(allowEditDelete ? View.VISIBLE : View.GONE);
		convertView.findViewById(R.id.editButton).setVisibility(allowEditDelete ? View.VISIBLE : View.GONE);
		convertView.findViewById(R.id.defaultText).setVisibility(isDefault ? View.VISIBLE : View.GONE);
		convertView.findViewById(R.id.markAsDefaultButton).setVisibility(isDefault ? View.GONE : View.VISIBLE);

		return convertView;
	}

	public ApplicationEx.MatchConfiguration getMatchConfiguration() { return matchConfiguration; }

	public interface EventListener
	{
		void onDelete(MatchConfigCard card);
		void onEdit(MatchConfigCard card);
		void onMarkAsDefault(MatchConfigCard card);
	}
}
