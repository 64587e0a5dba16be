package com.alrirel.cards;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every card in mCards and shows only those passing the filter in mVisibleCards; getItem and
 * getView positions index the visible list.
 */
public class CardAdapter extends BaseAdapter {
	public interface Filter {
		public boolean match(AbstractCard card);
	}

	public interface EventListener {
		void onCardViewCreated(AbstractCard card, View view);
	}

	private List<AbstractCard> mCards;
	private List<AbstractCard> mVisibleCards;
	private EventListener mEventListener;
	/**
	 * Any value of zero or below means item views are not wrapped to a fixed ratio.
	 */
	private double itemAspectRatio = -1;
	private Filter filter = null;

	public CardAdapter(List<AbstractCard> cards, EventListener listener) {
		// The caller's list is held, not copied, so adding or removing cards here also changes it.
		mCards = cards;
		mVisibleCards = new ArrayList<>(cards);
		mEventListener = listener;
	}

	@Override
	public int getCount() {
		return mVisibleCards.size();
	}

	@Override
	public Object getItem(int position) {
		return mVisibleCards.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AbstractCard card = (AbstractCard) getItem(position);
		View v = card.getView(parent, convertView);

		// Only a view the card newly built is wrapped; a convertView the card hands back is reused
		// as it is.
		if (itemAspectRatio > 0 && v != convertView) {
			final View content = v;
			v = new LinearLayout(parent.getContext()) {
				{
					content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					addView(content);
				}

				@Override
				public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
					// Height is forced to width times ratio, e.g. width 400 and ratio 0.5 give
					// exactly 200.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(widthMeasureSpec) * itemAspectRatio), MeasureSpec.EXACTLY));
				}
			};
		}

		if (mEventListener != null) {
			mEventListener.onCardViewCreated(card, v);
		}

		return v;
	}

	public void setCards(ArrayList<AbstractCard> cards) {
		mCards = cards;
		filterAndPopulateVisibleCardsList();
		notifyDataSetChanged();
	}

	private void filterAndPopulateVisibleCardsList() {
		mVisibleCards = new ArrayList<>();
		for (AbstractCard card : mCards) {
			if (filter != null && !filter.match(card))
				continue;
			mVisibleCards.add(card);
		}
	}

	/**
	 * If card matches the applied filter, then the added
	 * card will be visibly shown, otherwise it won't be.
	 *
	 * @return number of visible cards
	 */
	public int addCard(AbstractCard card) {

		mCards.add(card);

		// The card is always stored but is shown only if no filter is set or the filter matches
		// it.
		if (filter == null || filter.match(card)) {
			mVisibleCards.add(card);
		}

		notifyDataSetChanged();

		return mVisibleCards.size();
	}

	/**
	 * Inserts the card at the visible position, that is before the card shown there, or after all
	 * cards at the end. If a filter is applied, the visible cards list is rebuilt from the filter.
	 */
	public void addCard(int position, AbstractCard card) {
		mCards.add(position < mVisibleCards.size() ? mCards.indexOf(mVisibleCards.get(position)) : mCards.size(), card);
		// Without a filter both lists line up index for index, so the same position serves both;
		// with a filter the visible list is rebuilt.
		if (filter == null) {
			mVisibleCards.add(position, card);
		} else {
			filterAndPopulateVisibleCardsList();
		}

		notifyDataSetChanged();
	}

	/**
	 * Removes the card at the visible position.
	 */
	public void removeCard(int position) {
		mCards.remove(mVisibleCards.get(position));

		if (filter == null) {
			mVisibleCards.remove(position);
		} else {
			filterAndPopulateVisibleCardsList();
		}

		notifyDataSetChanged();
	}

	/**
	 * Same card object should be used to remove the card.
	 */
	public void removeCard(AbstractCard card) {
		mCards.remove(card);
		// The list is notified only when the removed card was visible.
		if (mVisibleCards.remove(card)) {
			notifyDataSetChanged();
		}
	}

	/**
	 * When creating a new view, each item's view is resized to fit
	 * this aspect ratio.
	 * 
	 * @param ratio
	 *            h/w
	 */
	public void setItemAspectRatio(double ratio) {
		itemAspectRatio = ratio;
	}

	public Filter getFilter() {
		return filter;
	}

	public void setFilter(Filter filter) {
		this.filter = filter;
		filterAndPopulateVisibleCardsList();
		notifyDataSetChanged();
	}

	public List<AbstractCard> getCards() {
		// Returns a copy, so changes to it do not reach the adapter.
		return new ArrayList<>(mCards);
	}
}
