package com.xl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

public class XlMsgReceiver extends BroadcastReceiver {

	/**
	 * Used both as the broadcast action and as the filter this receiver registers for.
	 */
	public static final String XL_NEW_MSG_INTENT = "com.xl.XlMsgReceiver";
	public static int msgCnt = 0;
	TextView tv = null;

	Context context = null;

	/**
	 * Clicking the badge broadcasts a count of 0, which hides the badge, then opens the message
	 * list.
	 */
	public View.OnClickListener onclickpop = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(XL_NEW_MSG_INTENT);
			intent.putExtra("cnt", 0);
			context.sendBroadcast(intent);

			Intent intent2 = new Intent(context, ViewMsgActivity.class);
			context.startActivity(intent2);
		}
	};

	/**
	 * Registers itself with c; the owner must unregister it.
	 */
	XlMsgReceiver(Context c, TextView tv, View ownerview) {
		this.tv = tv;
		this.context = c;
		setTextNumber();
		ownerview.setOnClickListener(onclickpop);
		IntentFilter filter = new IntentFilter();
		filter.addAction(XL_NEW_MSG_INTENT);
		c.registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context receiveContext, Intent intent) {
		// The count is replaced by the extra, not added to; a missing extra resets it to 0.
		XlMsgReceiver.msgCnt = intent.getIntExtra("cnt", 0);
		setTextNumber();
	}

	void setTextNumber() {
		if (XlMsgReceiver.msgCnt <= 0) {
			tv.setVisibility(View.GONE);
		} else if (XlMsgReceiver.msgCnt > 9) {
			tv.setVisibility(View.VISIBLE);
			tv.setText("n");
		} else {
			tv.setVisibility(View.VISIBLE);
			tv.setText("" + XlMsgReceiver.msgCnt);
		}
	}
}
