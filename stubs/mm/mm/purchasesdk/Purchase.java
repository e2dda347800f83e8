/*
 * Stand-in for China Mobile's MM billing SDK, which can't be had here. No money moves: init always
 * succeeds (100) and every order answers unpaid, unless a test's own call to payNextOrder has
 * confirmed the next one, which then reports 102 with its Paycode and TradeID.
 */
package mm.purchasesdk;

import java.util.HashMap;

import android.content.Context;

public class Purchase {
	public static final int INIT_OK = 100;
	public static final int BILLING_OK = 102;
	public static final int NOT_PAID = 401;

	private static Purchase sInstance;
	private static String sPaidTradeId;

	public static synchronized Purchase getInstance() {
		if (sInstance == null) {
			sInstance = new Purchase();
		}
		return sInstance;
	}

	public static String getReason(int code) {
		return code == NOT_PAID ? "not paid" : "code " + code;
	}

	/** Test hook: the next order is confirmed as paid under this trade id. */
	public static synchronized void payNextOrder(String tradeId) {
		sPaidTradeId = tradeId;
	}

	public void setAppInfo(String appId, String appKey) {
	}

	public void enableCache(boolean enable) {
	}

	public void init(Context context, OnPurchaseListener listener) {
		listener.onInitFinish(INIT_OK);
	}

	public void order(Context context, String paycode, OnPurchaseListener listener) {
		String tradeId;
		synchronized (Purchase.class) {
			tradeId = sPaidTradeId;
			sPaidTradeId = null;
		}
		if (tradeId == null) {
			listener.onBillingFinish(NOT_PAID, null);
			return;
		}
		HashMap<String, String> ret = new HashMap<String, String>();
		ret.put("Paycode", paycode);
		ret.put("TradeID", tradeId);
		listener.onBillingFinish(BILLING_OK, ret);
	}
}
