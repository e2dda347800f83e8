/*
 * Supplies a GridView as the refreshable view. Reports when the grid sits at its top or bottom
 * edge, which PullToRefreshBase checks before allowing a pull in that direction.
 */
package com.xl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;

/**
 * The GridView gets the XML attributes (numColumns, spacing...) of this view, and its own id so
 * that findViewById(R.id.gridview123) finds this view.
 */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs) {
		GridView gv = new GridView(context, attrs);
		gv.setId(R.id.gridview);
		return gv;
	}

	@Override
	protected boolean isReadyForPullDown() {
		Adapter adapter = mRefreshableView.getAdapter();
		// An absent or empty adapter counts as ready at both edges, so an empty grid can be pulled
		// either way.
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		if (mRefreshableView.getFirstVisiblePosition() == 0) {
			View first = mRefreshableView.getChildAt(0);
			// A null first child means nothing is laid out yet. Otherwise the top row must start
			// at or below the top padding.
			return first == null || first.getTop() >= mRefreshableView.getPaddingTop();
		}
		return false;
	}

	@Override
	protected boolean isReadyForPullUp() {
		Adapter adapter = mRefreshableView.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		int last = mRefreshableView.getLastVisiblePosition();
		if (last >= adapter.getCount() - 1) {
			// getChildAt takes an on-screen index, so the adapter position is offset by the first
			// visible one. For example, last 19 and first 12 give child 7.
			View lastView = mRefreshableView.getChildAt(last - mRefreshableView.getFirstVisiblePosition());
			return lastView == null
					|| lastView.getBottom() <= mRefreshableView.getHeight() - mRefreshableView.getPaddingBottom();
		}
		return false;
	}
}
