/*
 * Adds pull-to-refresh around any view a subclass supplies, and the subclass decides when that
 * view sits at an edge. Touches run through a small state machine. onInterceptTouchEvent records
 * the start and claims the gesture once it passes the touch slop toward a ready edge. onTouchEvent
 * then tracks the distance and sets the label. Release either fires the listener or resets. While
 * the state is REFRESHING every touch is ignored, so the owner must call onRefreshComplete after
 * each refresh, or pulling stays disabled.
 */
package com.xl;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical LinearLayout holding a header, the refreshable view and a footer. Dragging down
 * while the view is at its top (mode 1) shows the header, dragging up while it is at its bottom
 * (mode 2) shows the footer. Releasing past the threshold calls onRefresh in that mode, and
 * onRefreshComplete hides the header or footer again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	final static String LOG_TAG = "PullToRefreshBase";

	public static final int MODE_PULL_DOWN_TO_REFRESH = 1;
	public static final int MODE_PULL_UP_TO_REFRESH = 2;

	/**
	 * Values of mState. RELEASE_TO_REFRESH holds while the pull is at least mThreshold, and
	 * REFRESHING lasts from release until onRefreshComplete.
	 */
	static final int PULL_TO_REFRESH = 0;
	static final int RELEASE_TO_REFRESH = 1;
	static final int REFRESHING = 2;

	public interface OnRefreshListener {
		boolean onRefresh();
	}

	/**
	 * Fired on ACTION_UP of a gesture that never moved past the slop. Its return value becomes the
	 * intercept result for that UP.
	 */
	public interface onItemClickListener1 {
		boolean onItemClick();
	}

	T mRefreshableView;
	private View mHeaderLayout;
	private View mFooterLayout;
	private int mCurrentMode = MODE_PULL_DOWN_TO_REFRESH;
	private int mState = PULL_TO_REFRESH;
	private boolean mIsBeingDragged = false;
	/**
	 * Set once any move in the gesture passes the slop, even in a direction that starts no drag,
	 * so such a gesture is not treated as a tap.
	 */
	private boolean mMoved = false;
	private float mInitialY;
	private int mTouchSlop;
	private int mThreshold;
	private OnRefreshListener mOnRefreshListener;
	private onItemClickListener1 mOnItemClickListener1;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 60 dp in pixels: at density 2.0 a pull must reach 120 px before release refreshes.
		mThreshold = (int) (60 * context.getResources().getDisplayMetrics().density);

		LayoutInflater inflater = LayoutInflater.from(context);
		// The footer inflates the same layout with an up arrow. Both start hidden through
		// resetHeader at the end of the constructor.
		mHeaderLayout = inflater.inflate(R.layout.pull_to_refresh_header, this, false);
		((ImageView) mHeaderLayout.findViewById(R.id.pull_to_refresh_image))
				.setImageResource(R.drawable.pulltorefresh_down_arrow);
		addView(mHeaderLayout);

		mRefreshableView = createRefreshableView(context, attrs);
		// Height 0 with weight 1 gives the refreshable view whatever space the visible header or
		// footer leave.
		addView(mRefreshableView, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 0, 1.0f));

		mFooterLayout = inflater.inflate(R.layout.pull_to_refresh_header, this, false);
		((ImageView) mFooterLayout.findViewById(R.id.pull_to_refresh_image))
				.setImageResource(R.drawable.pulltorefresh_up_arrow);
		addView(mFooterLayout);

		resetHeader(mHeaderLayout);
		resetHeader(mFooterLayout);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullDown();

	protected abstract boolean isReadyForPullUp();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final int getCurrentMode() {
		return mCurrentMode;
	}

	public final void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public final void setOnItemClickListener1(onItemClickListener1 listener) {
		mOnItemClickListener1 = listener;
	}

	/**
	 * Acts only outside the idle state, so an extra call while idle is a no-op.
	 */
	public final void onRefreshComplete() {
		if (mState != PULL_TO_REFRESH) {
			mState = PULL_TO_REFRESH;
			resetHeader(mHeaderLayout);
			resetHeader(mFooterLayout);
		}
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {
		// While refreshing, declining both intercept and handling leaves touches to the child, and
		// no second refresh can start.
		if (mState == REFRESHING) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			checkStartDrag(event.getY());
			break;
		case MotionEvent.ACTION_UP:
			//点击，不是拖动
			if (!mIsBeingDragged && !mMoved && mOnItemClickListener1 != null) {
				return mOnItemClickListener1.onItemClick();
			}
			break;
		}
		// Returning true takes the rest of the gesture from the child, so later events come to
		// onTouchEvent.
		return mIsBeingDragged;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		if (mState == REFRESHING) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(event.getY());
			// The DOWN is claimed only when an edge is ready, so the following moves are delivered
			// here.
			return isReadyForPullDown() || isReadyForPullUp();
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged) {
				checkStartDrag(event.getY());
			}
			if (mIsBeingDragged) {
				pullEvent(event.getY());
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mIsBeingDragged) {
				mIsBeingDragged = false;
				// A CANCEL, or an UP short of the threshold, hides both header and footer without
				// calling the listener.
				if (mState == RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP) {
					setRefreshing();
				} else {
					mState = PULL_TO_REFRESH;
					resetHeader(mHeaderLayout);
					resetHeader(mFooterLayout);
				}
			}
			return true;
		}
		return false;
	}

	private void startTouch(float y) {
		mInitialY = y;
		mIsBeingDragged = false;
		mMoved = false;
	}

	private void checkStartDrag(float y) {
		// Example: with a slop of 16 px, a move from y=100 to y=120 gives dy 20 and starts a
		// pull-down if the view is at its top; a move to y=110 changes nothing yet.
		float dy = y - mInitialY;
		if (Math.abs(dy) > mTouchSlop) {
			mMoved = true;
			if (dy > 0 && isReadyForPullDown()) {
				mCurrentMode = MODE_PULL_DOWN_TO_REFRESH;
				mIsBeingDragged = true;
			} else if (dy < 0 && isReadyForPullUp()) {
				mCurrentMode = MODE_PULL_UP_TO_REFRESH;
				mIsBeingDragged = true;
			}
		}
	}

	private void pullEvent(float y) {
		// Distance is measured along the pull direction, so it is positive in both modes. Moving
		// back past the start makes it non-positive, and the header is then hidden.
		float dist = (mCurrentMode == MODE_PULL_DOWN_TO_REFRESH) ? (y - mInitialY) : (mInitialY - y);
		View header = (mCurrentMode == MODE_PULL_DOWN_TO_REFRESH) ? mHeaderLayout : mFooterLayout;
		TextView text = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		if (dist <= 0) {
			mState = PULL_TO_REFRESH;
			header.setVisibility(View.GONE);
			return;
		}
		header.setVisibility(View.VISIBLE);
		if (dist >= mThreshold) {
			mState = RELEASE_TO_REFRESH;
			text.setText(R.string.pull_to_refresh_release_label);
		} else {
			mState = PULL_TO_REFRESH;
			text.setText(R.string.pull_to_refresh_pull_label);
		}
	}

	private void setRefreshing() {
		Log.i(LOG_TAG, "setRefreshing mode=" + mCurrentMode);
		mState = REFRESHING;
		View header = (mCurrentMode == MODE_PULL_DOWN_TO_REFRESH) ? mHeaderLayout : mFooterLayout;
		header.setVisibility(View.VISIBLE);
		((TextView) header.findViewById(R.id.pull_to_refresh_text))
				.setText(R.string.pull_to_refresh_refreshing_label);
		// Swaps the arrow for the progress indicator; resetHeader swaps them back.
		header.findViewById(R.id.pull_to_refresh_image).setVisibility(View.GONE);
		header.findViewById(R.id.pull_to_refresh_progress).setVisibility(View.VISIBLE);
		if (mOnRefreshListener != null) {
			// The listener's boolean result is ignored. The state stays REFRESHING until
			// onRefreshComplete.
			mOnRefreshListener.onRefresh();
		}
	}

	private void resetHeader(View header) {
		// Restores the idle look: hidden, pull label, arrow shown, progress hidden.
		header.setVisibility(View.GONE);
		((TextView) header.findViewById(R.id.pull_to_refresh_text))
				.setText(R.string.pull_to_refresh_pull_label);
		header.findViewById(R.id.pull_to_refresh_image).setVisibility(View.VISIBLE);
		header.findViewById(R.id.pull_to_refresh_progress).setVisibility(View.GONE);
	}
}
