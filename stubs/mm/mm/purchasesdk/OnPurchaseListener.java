/*
 * Stand-in for the listener of China Mobile's MM billing SDK, which can't be had here.
 * It holds only the callbacks MMpayActivity implements.
 */
package mm.purchasesdk;

import java.util.HashMap;

public interface OnPurchaseListener {
	void onAfterApply();
	void onAfterDownload();
	void onBeforeApply();
	void onBeforeDownload();
	void onInitFinish(int code);
	void onBillingFinish(int code, HashMap returnObject);
	void onQueryFinish(int code, HashMap returnObject);
}
