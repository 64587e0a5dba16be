/*
 * Measures each adapter item once to record its top offset, so the scroll position can be reported
 * in pixels of the whole content. computeScrollY must run before getComputedScrollY, which reads
 * those offsets.
 */
package com.alrirel.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class QuickReturnListView extends ListView {

	private boolean mScrollIsComputed = false;
	private int[] mItemOffsetY;
	private int mItemCount;
	private int mHeight;

	public QuickReturnListView(Context context) {
		super(context);
	}

	public QuickReturnListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getListHeight() {
		return mHeight;
	}

	public void computeScrollY() {
		mHeight = 0;

		try {
			mItemCount = getAdapter().getCount();

			// grow the offsets array when the adapter has more items than before
			if (mItemOffsetY == null || mItemOffsetY.length < mItemCount) {
				mItemOffsetY = new int[mItemCount];
			}

			View view = null;
			for (int i = 0; i < mItemCount; ++i) {
				view = getAdapter().getView(i, null, this);
				view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				mItemOffsetY[i] = mHeight;
				mHeight += view.getMeasuredHeight();
			}

			mScrollIsComputed = true;
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	public boolean scrollYIsComputed() {
		return mScrollIsComputed;
	}

	public int getComputedScrollY() {
		int pos = getFirstVisiblePosition();
		View view = getChildAt(0);
		// The first visible item's offset minus its top. For example, offset 300 and top -40 give
		// 340.
		return mItemOffsetY[pos] - view.getTop();
	}
}
