/*
 * Presents a two-entry recharge list and initializes the in-app Purchase SDK behind a blocking
 * progress dialog. When submit is pressed, it orders the paycode of the checked row. The SDK
 * answers through IAPListener: a successful init hides the progress dialog, and a failed init
 * closes the activity. A successful billing maps the returned paycode back to its index in
 * PAYCODE_LIST to pick the amount from PAY_VALUES. PayTask then posts that amount, the trade id
 * and the user name, and its progress decides between the success and failure dialogs, either of
 * which finishes the activity on confirm.
 */
package com.xl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

public class MMpayActivity extends Activity {
	private static final String TAG = "xiangliao.MMpayActivity";
	private static final String APPID = "YOUR_APP_ID";
	private static final String APPKEY = "YOUR_APP_KEY";
	//10元、30元
	private static final String[] PAYCODE_LIST = new String[] { "30000281519101",
																"30000281519102"};
	/**
	 * Amount for the paycode at the same index in PAYCODE_LIST; both arrays, and the row labels in
	 * mPayNumExplain, must keep the same length and order, or a purchase is reported with the
	 * wrong value.
	 */
	private static final int[] PAY_VALUES = new int[] {10,30};
	/**
	 * One listener instance serves both init and every order, so all SDK callbacks arrive in
	 * IAPListener.
	 */
	private IAPListener mListener;
	private Purchase purchase;
	/**
	 * Non-null while a result dialog is open; showPayDialog checks it so a second result dialog
	 * does not stack on top.
	 */
	private AlertDialog mDialog;
	private ListView mPayNumberList;
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mmpay_layout);
		// 设置充值列表控件属性
		mPayNumberList = (ListView) findViewById(R.id.payNumberList);

		final MyAdpter payNumberAdapter = new MyAdpter();
		mPayNumberList.setAdapter(payNumberAdapter);
		mPayNumberList.setItemsCanFocus(false);
		mPayNumberList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Preselects index 1, the 30 entry, so getCheckedItemPosition has a row when submit is
		// pressed without any tap.
		mPayNumberList.setItemChecked(1, true);
		
		mPayNumberList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Log.d("tester","onItemClick" + position);
				// Single-choice mode moves the checked position by itself; redrawing makes getView
				// move the checkbox mark to the new row.
				payNumberAdapter.notifyDataSetChanged();
			}
		});

		//初始化支付相关参数
    	showProgressDialog();
    	// Shown before init and not cancelable, so the list cannot be used until onInitFinish
    	// either dismisses it or closes the activity.
    	mListener = new IAPListener();
		purchase = Purchase.getInstance();
		try {
		    // 传入AppID/AppKey,必须
			purchase.setAppInfo(APPID, APPKEY);
			purchase.enableCache(true);
			// 如果需要监听计费付款和初始化结果,传入一个OnPurchaseListener对象。
			purchase.init(this, mListener);
		} catch (Exception e) {
			Log.e(TAG, "init Purchase is failed.");
			Toast.makeText(this, "充值失败。", Toast.LENGTH_SHORT).show();
			finish();
			// Leaves onCreate before the submit listener is attached, since the activity is
			// already finishing.
			return;
		}
		//设置提交按钮监听事件
		View submitBtn = findViewById(R.id.submit_btn);
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSubmitClick();
			}
		});
	}
	
	private void showProgressDialog() {
		// Built once and reused; later calls only re-show it if it is hidden.
		if(mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage("请稍候.....");
		}
		if(!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	/**
	 * Does nothing when the dialog was never created or is already hidden.
	 */
	public void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		
	}

	private class IAPListener implements OnPurchaseListener {

		@Override
		public void onAfterApply() {

		}

		@Override
		public void onAfterDownload() {

		}

		@Override
		public void onBeforeApply() {

		}

		@Override
		public void onBeforeDownload() {

		}

		@Override
		public void onInitFinish(int code) {
			// Only code 100 dismisses the wait dialog; any other code logs the SDK's reason, shows
			// a toast and closes the activity.
			if (code == 100) {
				dismissProgressDialog();
			}else {
				Log.d(TAG, "init Purchase failed! returncode:" + code + " reason:" + Purchase.getReason(code));
				Toast.makeText(MMpayActivity.this, "充值失败。", Toast.LENGTH_SHORT).show();
				finish();
			}
		}

		@Override
		public void onBillingFinish(int code, HashMap returnObject) {
			if (code == 102) { // 购买成功。
				String paycode = null;
				if(returnObject != null) {
					paycode = (String) returnObject.get("Paycode");
				}
				//从PAYCODE_LIST中的第几项购买成功，下面找到相应的充值金额。
				int chooseIndex = -1;
				for(int i=0; i<PAYCODE_LIST.length; i++) {
					if(PAYCODE_LIST[i].equals(paycode) ) {
						chooseIndex = i;
						break;
					}
				}
				if( chooseIndex == -1) {
					Log.e(TAG, "onBillingFinish() the paycode is error."
									+ "paycode:" + paycode);
					showPayFailedDialog();
					return;
				}
				String tradeId = (String) returnObject.get("TradeID");
				// Reports the finished purchase to the server; the outcome comes back in
				// PayTask.onHttpProgress, not here.
				PayTask payTask = new PayTask(MMpayActivity.this);
				payTask.addParam("pay_value", "" + PAY_VALUES[chooseIndex]);
				payTask.addParam("tradeId", tradeId);
				payTask.addParam("uid", MyAppAplication.getName());
				payTask.execute(HttpAsyncTask.XL_MM_PAY_URL);
			}else {
				Log.e(TAG, "onBillingFinish is failed. returncode:" + code 
						+ " reason:" + Purchase.getReason(code));
				showPayFailedDialog();
			}
		}

		@Override
		public void onQueryFinish(int code, HashMap returnObject) {
			
		}
		
	}
	
	private void onSubmitClick() {
		//获取该充值代码的位置
		int checkedPosition = mPayNumberList.getCheckedItemPosition();
		// The checked row is used directly as the index into PAYCODE_LIST, relying on list rows
		// and paycodes lining up one to one.
		final String paycode = PAYCODE_LIST[checkedPosition];
		//购买
		try {
			// The billing result is delivered later to mListener.onBillingFinish; only an
			// exception thrown during the call lands in the catch.
			purchase.order(MMpayActivity.this, paycode, mListener);
		} catch (Exception e) {
			Log.e(TAG, "call purchase.order() is failed.", e);
			showPayFailedDialog();
		}
	}
	
	//显示充值成功让玩家在等会儿查余额。
	private void showPaySuccessDialog() {
		showPayDialog("充值成功", "充值成功,请过一会儿再查询余额。");
	}

	//显示充值失败提示。
	private void showPayFailedDialog() {
		showPayDialog("充值失败", "请确认您使用的是移动的手机，已经连接网络并且有足够的余额！");
	}

	/**
	 * Ignores the call while a result dialog is still showing, so the first result shown is the
	 * one the user sees.
	 */
	private void showPayDialog(String title, String message) {
		if (mDialog != null && mDialog.isShowing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				if (mDialog != null) {
					mDialog = null;
				}
				// Confirming either result closes the recharge screen.
				finish();
			}
		});
		mDialog = builder.show();
	}

	private class MyAdpter extends BaseAdapter {
		public int getCount() {
			// Row count follows mPayNumExplain, which is set by its field initializer before
			// onCreate runs.
			return mPayNumExplain == null ? 0 : mPayNumExplain.length;
		}

		public String getItem(int position) {
			// Returns null for any index outside the array instead of throwing.
			return mPayNumExplain == null || 
					position >= mPayNumExplain.length || position < 0 ? null
			                : mPayNumExplain[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView,
				ViewGroup parent) {
			// Reuses a recycled row view and inflates only when none is offered.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.pay_num_list_item, parent, false);
			}
			TextView textView = (TextView) convertView.findViewById(R.id.text);
			CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.check_box);

			textView.setText(getItem(position));
			// 选定的项勾选，没选定的不勾选
			if (position == mPayNumberList.getCheckedItemPosition()) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
			}
			return convertView;
		}
	}
	
	//充值的名字和充值的费用
	private String[] mPayNumExplain = new String[] { "10元=10银币",
													 "30元=30银币",
	                                                 };
	
	class PayTask extends HttpAsyncTask {
		PayTask(Context context) {
			super(context);
		}
		
		/**
		 * Only progress 100 counts as a successful report; every other value shows the failure
		 * dialog.
		 */
		void onHttpProgress(byte[] data, int progress) {
			Log.d(TAG, "PayTask.onHttpProgress() progress:" + progress);
			//充值结果上报成功
			if (progress == 100) {
				showPaySuccessDialog();
				return;
			}
			//充值结果上报失败
			showPayFailedDialog();
		}
	}
}
