/*
 * Wraps a card list in a frame that adds swipe-to-dismiss with undo, an empty-state label and
 * animated insertion. Cards live in a CardAdapter whose event listener is this view. Each time the
 * adapter returns a card view, onCardViewCreated binds clicks, long clicks and the swipe touch
 * listener to it. A swipe removes the card, remembers it and its position, and shows an undo bar
 * that reinserts it. On insertion the card's view is hidden at first and then revealed by a
 * delayed animation after the list scrolls to it.
 */
package com.alrirel.cards;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class CardsView extends FrameLayout implements CardAdapter.EventListener {
	private ListView mListView;
	private SwipeRefreshLayout mSwipeRefresh;
	private CardAdapter mAdapter;
	private SwipeDismissListViewTouchListener mTouchListener;
	private LinearLayout mUndoLayout, mEmptyTextLayout;
	private Button mUndoButton;
	/**
	 * Holds only the most recent dismissal. When several positions are dismissed at once, the last
	 * one handled is what undo restores.
	 */
	private AbstractCard mDismissedCard;
	private View mUndoAckView;
	private int mDismissedPosition;
	private Handler mHandler;
	private TextView mEmptyLabel, mInstructionLabel;
	/**
	 * Set before a card is inserted so that its first bound view starts invisible until
	 * animateInsertCard reveals it.
	 */
	private AbstractCard animatingCard;
	private CardsViewActionListener mActionListener;
	private boolean mSwipeDismissEnabled = true;

	public CardsView(Context context) {
		super(context);
		initData(context);
	}

	public CardsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initData(context);
	}

	public CardsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initData(context);
	}

	private void initData(Context context) {
		mHandler = new Handler();
		mActionListener = null;
		mAdapter = new CardAdapter(new ArrayList<AbstractCard>(), this);

		LayoutInflater.from(context).inflate(R.layout.cards_view, this);

		mListView = (ListView) findViewById(R.id.listView);
		mSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
		mUndoLayout = (LinearLayout) findViewById(R.id.undoLayout);
		mEmptyTextLayout = (LinearLayout) findViewById(R.id.emptyTextLayout);
		mUndoButton = (Button) findViewById(R.id.buttonUndoDelete);
		mUndoAckView = findViewById(R.id.undoAckTouchView);
		mEmptyLabel = (TextView) findViewById(R.id.emptyLabel);
		mInstructionLabel = (TextView) findViewById(R.id.instruction);

		// The refresh gesture is off by default. Callers can reach the layout through
		// getSwipeRefreshLayout.
		mSwipeRefresh.setEnabled(false);

		mListView.setAdapter(mAdapter);
		mUndoLayout.setVisibility(View.GONE);
		// Any touch on the acknowledgement view hides the undo bar. Returning false lets the same
		// touch still reach the views underneath.
		mUndoAckView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mUndoLayout.setVisibility(View.GONE);
				return false; // should be false!
			}
		});

		mUndoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mUndoLayout.setVisibility(View.GONE);
				// The card goes back to the visible position it was removed from, with the scroll
				// and insert animation.
				addCard(mDismissedPosition, mDismissedCard, true);
				if (mActionListener != null) {
					mActionListener.onCardDismissUndone(mDismissedCard);
				}
			}
		});

		mTouchListener = new SwipeDismissListViewTouchListener(mListView, new SwipeDismissListViewTouchListener.DismissCallbacks() {
			@Override
			public boolean canDismiss(int position) {
				return true;
			}

			@Override
			public void onDismiss(ListView listView, int[] reverseSortedPositions) {
				// The positions arrive sorted from highest to lowest, so removing higher indices
				// first keeps the lower ones valid.
				for (int position : reverseSortedPositions) {
					mDismissedCard = (AbstractCard) mAdapter.getItem(position);
					mDismissedPosition = position;
					removeCard(position);

					if (mActionListener != null) {
						mActionListener.onCardDismissed(mDismissedCard);
					}
				}

				mAdapter.notifyDataSetChanged();
				mUndoLayout.setVisibility(View.VISIBLE);
			}
		});

		mListView.setOnScrollListener(mTouchListener.makeScrollListener());
	}

	@Override
	public void onCardViewCreated(final AbstractCard card, View view) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mActionListener != null) {
					mActionListener.onCardClicked(card);
				}
			}
		});

		view.setLongClickable(true);
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (mActionListener != null) {
					mActionListener.onCardLongClicked(card);
				}

				return true;
			}
		});

		// The swipe setting is read when a view is bound, so changing it affects only views bound
		// afterwards.
		if (isSwipeDismissEnabled()) {
			view.setOnTouchListener(mTouchListener);
		}

		// Clearing the marker here hides only the first binding of the inserted card.
		if (animatingCard == card) {
			animatingCard = null;
			view.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * SwipeRefreshLayout is provided by the parent. Do not put the listView into it.
	 */
	public void removeSwipeView() {
		// The list must leave its current parent before addView, because Android rejects a child
		// that already has a parent.
		mSwipeRefresh.removeView(mListView);
		addView(mListView);
		removeView(mSwipeRefresh);
	}

	/**
	 * Scrolls the card to the top over 500 ms. Any exception is printed and ignored.
	 */
	public void scrollToCard(int position) {
		try {
			mListView.smoothScrollToPositionFromTop(position, 0, 500);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void scrollToCard(int position, int offsetPx, int durationMs) {
		try {
			mListView.smoothScrollToPositionFromTop(position, offsetPx, durationMs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void scrollToY(int posPx) {
		try {
			mListView.scrollTo(0, posPx);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getFirstVisiblePosition() {
		return mListView.getFirstVisiblePosition();
	}

	public int getLastVisiblePosition() {
		return mListView.getLastVisiblePosition();
	}

	public ListView getScrollView() {
		return mListView;
	}

	/**
	 * Returns -1 when no card is visible.
	 */
	public int getLastCardStackPosition() {
		return mAdapter.getCount() - 1;
	}

	/**
	 * Add card at given position. If smoothScrollToCard, it will scroll to card and add an
	 * animation.
	 */
	public void addCard(int position, AbstractCard card, boolean smoothScrollToCard) {
		mAdapter.addCard(position, card);
		// The empty label stays while the filter hides every card.
		mEmptyTextLayout.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
		if (smoothScrollToCard) {
			animatingCard = card;
			scrollToCard(position);
			// The delay grows with the distance between the last visible row and the target,
			// measured just after the scroll starts.
			animateInsertCard(card, getScrollDuration(Math.abs(mListView.getLastVisiblePosition() - position)));
		}
	}

	/**
	 * Add card at the end. If smoothScrollToCard, it will scroll to card and add an
	 * animation.
	 */
	public void addCard(AbstractCard card, boolean smoothScrollToCard) {
		// The adapter gives the visible count, so a shown card is the last one.
		int pos = mAdapter.addCard(card) - 1;
		// pos is -1 only when the adapter reports no visible cards.
		mEmptyTextLayout.setVisibility(pos < 0 ? View.VISIBLE : View.GONE);
		if (smoothScrollToCard) {
			animatingCard = card;
			scrollToCard(pos);
			animateInsertCard(card, getScrollDuration(Math.abs(mListView.getLastVisiblePosition() - pos)));
		}
	}

	/**
	 * One step gives 50 + 60 = 110 ms and three steps give 230 ms. Steps are capped at 10, so the
	 * delay is at most 650 ms, and zero steps give 50 ms.
	 */
	private long getScrollDuration(int jumps) {
		if (jumps == 0)
			return 50;
		jumps = Math.min(jumps, 10);
		return 50 + jumps * 60;
	}

	/**
	 * If the card has no current view when the delay ends, the marker is cleared so that a later
	 * binding is not left hidden.
	 */
	private void animateInsertCard(final AbstractCard card, long delay) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				View v = card.getCurrentView();
				if (v != null) {
					v.setVisibility(View.VISIBLE);
					Animation addAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.card_add_animation);
					v.startAnimation(addAnimation);
				} else {
					animatingCard = null;
				}
			}
		}, delay);
	}

	/**
	 * The empty label is only ever shown here, because a removal cannot make a list non-empty.
	 */
	public void removeCard(int position) {
		mAdapter.removeCard(position);
		if (mAdapter.getCount() == 0) {
			mEmptyTextLayout.setVisibility(View.VISIBLE);
		}
	}

	public void removeCard(AbstractCard card) {
		mAdapter.removeCard(card);
		if (mAdapter.getCount() == 0) {
			mEmptyTextLayout.setVisibility(View.VISIBLE);
		}
	}

	public void clearCards() {
		mEmptyTextLayout.setVisibility(View.VISIBLE);
		// Replacing the list rebuilds the visible cards through the current filter and notifies
		// the list.
		mAdapter.setCards(new ArrayList<AbstractCard>());
	}

	public int getCardCount() {
		return mAdapter.getCount();
	}

	public void setActionListener(CardsViewActionListener actionListener) {
		mActionListener = actionListener;
	}

	public void setEmptyLabel(String text) {
		if (mEmptyLabel != null)
			mEmptyLabel.setText(text);
	}

	public void setInstructionLabel(String text) {
		if (mInstructionLabel != null)
			mInstructionLabel.setText(text);
	}

	public void setEmptyBackgroundColor(int color) {
		mEmptyTextLayout.setBackgroundColor(color);
	}

	public AbstractCard getCard(int position) {
		return (AbstractCard) mAdapter.getItem(position);
	}

	/**
	 * Measures every visible card at the list's width with unbounded height, reusing one view,
	 * then adds one divider between each pair. For example, three 100px cards with 2px dividers
	 * give 304. A width of 0 before layout gives unreliable heights.
	 */
	public int getTotalHeight() {
		int w = mListView.getWidth();
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

		View v = null;
		int height = 0;

		for (int i = 0; i < mAdapter.getCount(); ++i) {
			v = mAdapter.getView(i, v, mListView);
			v.measure(widthMeasureSpec, heightMeasureSpec);
			height += v.getMeasuredHeight();
		}

		height += mListView.getDividerHeight() * Math.max(mAdapter.getCount() - 1, 0);

		return height;
	}

	/**
	 * Change the height to total contents height. Generally for the
	 * parent to scroll.
	 */
	public void resizeToContents() {
		ViewGroup.LayoutParams lp = mListView.getLayoutParams();
		// Making the list as tall as its contents leaves scrolling to the parent.
		lp.height = getTotalHeight();
		mListView.setLayoutParams(lp);
		mListView.requestLayout();
	}

	public interface CardsViewActionListener {
		public void onCardClicked(AbstractCard card);

		public void onCardLongClicked(AbstractCard card);

		public void onCardDismissed(AbstractCard card);

		public void onCardDismissUndone(AbstractCard card);
	}

	public void setSwipeDismissEnabled(boolean enabled) {
		mSwipeDismissEnabled = enabled;
	}

	public boolean isSwipeDismissEnabled() {
		return mSwipeDismissEnabled;
	}

	public SwipeRefreshLayout getSwipeRefreshLayout() {
		return mSwipeRefresh;
	}

	public void setFilter(CardAdapter.Filter filter) {
		mAdapter.setFilter(filter);
		// The empty label follows the visible count after filtering, even when hidden cards
		// remain.
		mEmptyTextLayout.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	public void setItemDivider(Drawable divider) {
		mListView.setDivider(divider);
		// The divider height comes from a dimension resource, whatever the drawable's own size.
		mListView.setDividerHeight((int) mListView.getResources().getDimension(R.dimen.card_view_divider_height));
	}

	public List<AbstractCard> getCards() {
		return mAdapter.getCards();
	}

	/**
	 * Refresh any change, if cards already added into this.
	 */
	public void refresh() {
		mAdapter.notifyDataSetChanged();
	}
}
