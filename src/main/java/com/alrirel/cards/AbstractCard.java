package com.alrirel.cards;

import android.view.View;
import android.view.ViewGroup;

/**
 * A card builds its own view and keeps the last one it returned, so getCurrentView never creates a
 * view.
 */
public interface AbstractCard {

	/**
	 * Create view for the item.
	 * Same semantics as BaseAdapter.
	 * getCurrentView() will return the view that this method last returned.
	 * NEVER RECYCLE ANY OTHER VIEW FROM A CARD. NEVER
	 */
	View getView(ViewGroup parent, View recycleView);

	/**
	 * Does not create a new view. Returns the current one.
	 */
	View getCurrentView();
}
