/*
 * Turns one Match into a card view built once in the constructor, showing tournament, umpire, both
 * team names, the start time and, once a team has won, the winner. The start button shows only
 * while no team has won, and tapping it hands this card to the listener, from which getMatch
 * returns the match.
 */
package com.alrirel.badmintonumpire;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alrirel.cards.AbstractCard;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AssignedMatchCard implements AbstractCard {

	public interface EventListener{
		void onStartMatch(AssignedMatchCard card);
	}
	
	private Match match;
	private View view;
	
	public AssignedMatchCard(Match match, Context context, final EventListener listener){
		this.match = match;
		
		view =  LayoutInflater.from(context).inflate(R.layout.assigned_match_card, null);

		TextView tournamentNameText = view.findViewById(R.id.tournamentNameText);
		TextView umpireText = view.findViewById(R.id.umpireText);
		TextView playerNamesText = view.findViewById(R.id.playerNamesText);
		TextView wonTeamText = view.findViewById(R.id.wonTeamText);
		TextView startTimeText = view.findViewById(R.id.startTimeText);
		Button startMatchButton = view.findViewById(R.id.startMatchButton);
		View gameResultLayout = view.findViewById(R.id.gameResultLayout);

		tournamentNameText.setText(match.tournamentName);
		umpireText.setText(match.umpire);
		playerNamesText.setText(match.team1.getTeamName() + " vs " + match.team2.getTeamName());
		
		// With a null listener the button gets no click handler.
		if (listener != null)
			startMatchButton.setOnClickListener(v -> listener.onStartMatch(AssignedMatchCard.this));

		Team winningTeam = match.getWinningTeam();
		startMatchButton.setVisibility(winningTeam == null ? View.VISIBLE : View.GONE);
		gameResultLayout.setVisibility(winningTeam == null ? View.GONE : View.VISIBLE);
		wonTeamText.setText(winningTeam == null ? "" : winningTeam.id + " won");

		// A start time of 0 or less leaves the layout's default text; otherwise the default
		// locale's date-time format is used.
		if (match.startTime > 0)
			startTimeText.setText(SimpleDateFormat.getDateTimeInstance().format(new Date(match.startTime)));
	}

	/**
	 * Ignores parent and convertView and always returns the single view built in the constructor.
	 */
	@Override
	public View getView(ViewGroup parent, View convertView) {
		return view;
	}
	
	@Override
	public View getCurrentView() {
		return view;
	}

	public Match getMatch() {
		return match;
	}
}
