package com.alrirel.cards;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Set on each row view of a ListView. A row dragged sideways past half its width, or flung
 * sideways, slides out and its position goes to DismissCallbacks.onDismiss; a shorter drag slides
 * it back. Swiping is paused while the list is being scrolled by touch.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	public interface DismissCallbacks {
		boolean canDismiss(int position);

		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	private final ListView mListView;
	private final DismissCallbacks mCallbacks;
	private final int mTouchSlop;
	private final int mMinFlingVelocity;
	private final int mMaxFlingVelocity;
	private final long mAnimationTime;

	private boolean mPaused;
	private boolean mSwiping;
	private float mDownX;
	private float mDownY;
	private VelocityTracker mVelocityTracker;

	public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
		mListView = listView;
		mCallbacks = callbacks;
		ViewConfiguration configuration = ViewConfiguration.get(listView.getContext());
		mTouchSlop = configuration.getScaledTouchSlop();
		// Several times the platform's minimum, so a slow release after a short drag returns the row.
		mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 8;
		mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		mAnimationTime = listView.getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	/**
	 * For the list's setOnScrollListener: no swipe starts while a touch scroll is in progress.
	 */
	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mPaused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		};
	}

	/**
	 * Returns false until a swipe starts, so the row's own click and long click still work for a
	 * tap.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				reset();
				int position = mListView.getPositionForView(view);
				if (mPaused || position == ListView.INVALID_POSITION || !mCallbacks.canDismiss(position)) {
					return false;
				}
				// Raw coordinates, because the row's own coordinates move with its translation.
				mDownX = event.getRawX();
				mDownY = event.getRawY();
				mVelocityTracker = VelocityTracker.obtain();
				mVelocityTracker.addMovement(event);
				return false;

			case MotionEvent.ACTION_MOVE:
				if (mVelocityTracker == null) {
					return false;
				}
				mVelocityTracker.addMovement(event);
				float dx = event.getRawX() - mDownX;
				if (!mSwiping && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(event.getRawY() - mDownY)) {
					mSwiping = true;
					mListView.requestDisallowInterceptTouchEvent(true);
					// The row stops being pressed, so no click or long click follows the swipe.
					MotionEvent cancel = MotionEvent.obtain(event);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					view.onTouchEvent(cancel);
					cancel.recycle();
				}
				if (mSwiping) {
					view.setTranslationX(dx);
					view.setAlpha(Math.max(0f, 1f - Math.abs(dx) / Math.max(1, view.getWidth())));
					return true;
				}
				return false;

			case MotionEvent.ACTION_UP:
				if (!mSwiping) {
					reset();
					return false;
				}
				mVelocityTracker.addMovement(event);
				mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
				float distance = event.getRawX() - mDownX;
				float velocityX = mVelocityTracker.getXVelocity();
				boolean fling = Math.abs(velocityX) >= mMinFlingVelocity
						&& Math.abs(velocityX) > Math.abs(mVelocityTracker.getYVelocity())
						&& (velocityX > 0) == (distance > 0);
				if (fling || Math.abs(distance) > view.getWidth() / 2f) {
					slideOut(view, distance > 0);
				} else {
					slideBack(view);
				}
				reset();
				return true;

			case MotionEvent.ACTION_CANCEL:
				if (mSwiping) {
					slideBack(view);
				}
				reset();
				return false;

			default:
				return false;
		}
	}

	private void reset() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
		mSwiping = false;
	}

	private void slideBack(View view) {
		view.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
	}

	private void slideOut(final View view, boolean toRight) {
		view.animate().translationX(toRight ? view.getWidth() : -view.getWidth()).alpha(0).setDuration(mAnimationTime)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						view.animate().setListener(null);
						// Looked up again, as rows may have moved while the row slid out.
						int position = mListView.getPositionForView(view);
						if (position != ListView.INVALID_POSITION) {
							mCallbacks.onDismiss(mListView, new int[]{position});
						}
						// The row's view may be shown again (undo, or recycled for another row).
						view.setTranslationX(0);
						view.setAlpha(1);
					}
				});
	}
}
