/*
 * Renders one player name as a card and forwards its buttons to an EventListener: delete only
 * after a yes in a confirmation dialog, edit at once. getView inflates the card layout or reuses
 * the supplied view, sets the name text, rebinds both buttons to this card and records the view
 * that getCurrentView returns.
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

/**
 * Card to hold player name. Show delete and edit options in it. Persistence is left to the
 * EventListener owner.
 */
class PlayerNameCard implements AbstractCard {
	private static final Logger LOGGER = LoggerFactory.getLogger(PlayerNameCard.class);

	/**
	 * Called without a null check on every button press, so it must be set.
	 */
	protected EventListener eventListener;
	protected String playerName;

	protected View mView;

	public PlayerNameCard(String playerName, EventListener eventListener) {
		this.playerName = playerName;
		this.eventListener = eventListener;
	}

	@Override
	public View getView(ViewGroup parent, View convertView) {
		mView = createView(parent, convertView);
		mView.findViewById(R.id.deleteButton).setOnClickListener(v -> {
			AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext())
					.setInverseBackgroundForced(true)
					.setTitle(R.string.confirm_action)
					.setMessage(R.string.are_you_sure_delete_player)
					.setNegativeButton(android.R.string.no, null)
					.setPositiveButton(android.R.string.yes, (dialog, id) -> {
						dialog.dismiss();
						eventListener.onDelete(PlayerNameCard.this);
					});
			AlertDialog alert = builder.create();
			alert.show();
		});
		mView.findViewById(R.id.editButton).setOnClickListener(v -> eventListener.onEdit(PlayerNameCard.this));
		return mView;
	}

	@Override
	public View getCurrentView() {
		return mView;
	}

	private View createView(ViewGroup parent, View convertView) {
		View view = convertView;
		LayoutInflater layoutInflater;
		// A recycled view is not inflated again, but its text is always reset, so it never shows
		// the previous card's name.
		if (view == null) {
			layoutInflater = LayoutInflater.from(parent.getContext());
			view = layoutInflater.inflate(R.layout.card_player_name, parent, false);
		}

		((TextView)view.findViewById(R.id.playerNameText)).setText(playerName);
		return view;
	}

	public String getPlayerName() {
		return playerName;
	}

	public interface EventListener {
		void onDelete(PlayerNameCard playerNameCard);
		void onEdit(PlayerNameCard playerNameCard);
	}
}
