/*
 * Runs a phone call that a server places to the shop item passed in the "info" extra, and tracks
 * that call until it ends. onCreate shows the item's head image, registers a PHONE_STATE receiver
 * and sends the first request at once through CallTask. CallTask sends transport errors and
 * timeouts to onNetErr and sends a finished reply to parseCallRet. CallListener moves the state
 * forward only in order: accepted reply, then off-hook, then idle. When a connected call goes
 * idle, the receiver sets the static m_isReadyToEvaluate flag, and onRestart then closes the
 * activity.
 */
package com.xl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TelCall extends Activity {
	public static String TAG_ID = "id";
	public static String TAG_NICK = "nick";
	public static String TAG_MD5 = "md5";
	private ImageView ivheadLogo;
	ShopListItem m_shop_item;
	private TextView tv1;
	private TextView tv2;
	private Button btnback;
	private Button btnretry;
	private ProgressBar pb;
	/**
	 * Holds the server's "call_no" value. parseCallRet clears it on every reply it reads and sets
	 * it only when ret is "0".
	 */
	public String m_call_no = "";
	/**
	 * Set only by an accepted reply. The receiver uses it to tell this call's off-hook state apart
	 * from any earlier phone activity.
	 */
	public boolean m_isCallAcceped = false;
	public boolean m_isCallConnect = false;
	/**
	 * Static, so every TelCall instance shares it. onCreate resets it, the receiver sets it, and
	 * onRestart reads it.
	 */
	public static boolean m_isReadyToEvaluate = false;
	public boolean m_isEvaluated = false;
	LinearLayout errwidgets;
	/**
	 * Chooses what the retry button does. It starts as FUN_RETRY and changes to FUN_RECHARGE only
	 * when ret is "422"; nothing in this class changes it back.
	 */
	int retryButtonFun = 0;
	static final int FUN_RETRY = 0;
	static final int FUN_RECHARGE = 1;
	CallTask callTask;
	private final String LOG_TAG = "TelCall";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.calling);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		// The launching intent must carry a serializable ShopListItem under "info". Its id,
		// headmd5 and sex are used below.
		m_shop_item = (ShopListItem) bundle.getSerializable("info");

		
		ivheadLogo = (ImageView) findViewById(R.id.callimage1);

		tv1 = (TextView) this.findViewById(R.id.calltxt1);
		tv2 = (TextView) this.findViewById(R.id.calltxt2);
		pb = (ProgressBar) this.findViewById(R.id.callprogressbar1);
		errwidgets=(LinearLayout) this.findViewById(R.id.calltimeoutwidget);
		btnretry = (Button) this.findViewById(R.id.callretry);
		btnback = (Button) this.findViewById(R.id.callback);
		
		// Uses the cached head file named after the item's md5 when it exists. Otherwise it falls
		// back to the default image chosen by sex.
		String fn=ShopInfo.getHeadFn(m_shop_item.headmd5);
		File f=new File(fn);
		if(f.exists())
		{
			Bitmap bm=BitmapFactory.decodeFile(fn);
			ivheadLogo.setImageBitmap(bm);	
		}
		else
		{
			ShopInfo.setDefaultHead(ivheadLogo, m_shop_item.sex);
		}

		
		
		btnretry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View paramView) {
				if (retryButtonFun == FUN_RETRY)
					onClickRetry();
				else
					onClickRecharge();
			}
		});

		btnback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				onClickBack();
			}
		});

		// The receiver is registered before onClickRetry sends the request, so it is already
		// listening when the call can start.
		receiver = new CallListener();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.PHONE_STATE");
		registerReceiver(receiver, filter);
		m_isCallAcceped = false;
		m_isCallConnect = false;
		m_isReadyToEvaluate = false;
		
		// The first call request goes out as soon as the screen opens, with no tap needed.
		onClickRetry();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("TelCall", "onResume");
	}

	@Override
	protected void onRestart() {

		super.onRestart();
		Log.i("TelCall", "onRestart");
		// After a connected call has ended, coming back to this screen closes it.
		if (m_isReadyToEvaluate)
			this.finish();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// CallListener may already have unregistered itself and set receiver to null.
		// Unregistering a receiver that is not registered throws IllegalArgumentException.
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver =null;
		}
	}

	public String getCallNo() {
		return m_call_no;
	}

	/**
	 * Hides the error row and shows progress, then sends a new CallTask carrying the item id as
	 * dst_uid.
	 */
	void onClickRetry() {
		errwidgets.setVisibility(View.GONE);
		tv1.setText(R.string.callingtitle);
		pb.setVisibility(View.VISIBLE);
		callTask= new CallTask(this);
		callTask.addParam("dst_uid", m_shop_item.id);
		callTask.execute(new String[] { HttpAsyncTask.XL_CALLL_URL });

	}

	void onClickRecharge() {
		Intent myintent=new Intent(this,ReChargeActivity.class);
		startActivity(myintent);
		// Finishes this screen, so leaving the recharge screen does not return here.
		this.finish();

	}

	void onClickBack() {
		this.finish();
	}
	
	/**
	 * Shows the retry and back controls. Called on transport errors, on any non-zero ret and on a
	 * reply that cannot be read.
	 */
	void onNetErr(){
		errwidgets.setVisibility(View.VISIBLE);
		tv1.setText(R.string.callfailtitle);
		pb.setVisibility(View.INVISIBLE);
	}
	
	
	

 /**
  * Expects a JSON object with a string "ret". "0" means the call was accepted; any other value
  * shows "retmsg". A reply that cannot be read this way is printed and shows the retry and back
  * controls.
  */
 void parseCallRet(byte[] data)
	{
		JSONTokener jsonParser;
		try {
			jsonParser = new JSONTokener(new String(data));
			JSONObject jobj = (JSONObject) jsonParser.nextValue();
			String retcode = jobj.getString("ret");
			Log.i("TelCall", "getinforet=" + retcode);
			m_call_no="";
			if (retcode.equals("0")) {
				tv1.setText("呼叫成功");
				tv2.setText(R.string.calling2);
				m_call_no = jobj.getString("call_no");
				m_isCallAcceped = true;
			} else {
				String msg = jobj.getString("retmsg");
				tv1.setText("呼叫失败");
				tv2.setText(msg);
				onNetErr();
				// onNetErr has already shown the retry button. Ret "422" relabels it and switches
				// it to opening the recharge screen.
				if (retcode.equals("422")) {
					btnretry.setText("充值");
					retryButtonFun = FUN_RECHARGE;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			onNetErr();
		} catch (Exception e) {
			e.printStackTrace();
			onNetErr();
		}
	}

	CallListener receiver = null;

	public class CallListener extends BroadcastReceiver {
		 Context mcontext;
		@Override
		public void onReceive(Context context, Intent intent) {
			mcontext=context;
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(android.content.Context.TELEPHONY_SERVICE);
			// Reads the current state from TelephonyManager rather than from the broadcast's
			// extras.
			switch (tm.getCallState()) { 
			case TelephonyManager.CALL_STATE_RINGING:// 等待接电话
				Log.i("TelCall", "来电响铃   ");
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:// 拨打电话
				Log.i("TelCall", "来电接通 去电拨出 ");
				// Off-hook counts only after the server has accepted the call. Off-hook seen
				// before that leaves m_isCallConnect false.
				if (m_isCallAcceped)
					m_isCallConnect = true;
				break;
			case TelephonyManager.CALL_STATE_IDLE:// 通话结束
				// An idle state before any connection is ignored, for example an idle broadcast
				// that arrives before the call starts.
				if( m_isCallConnect)
				{
					m_isReadyToEvaluate=true;
					Log.i("TelCall", "挂断 isReadyToEvaluate=" + m_isReadyToEvaluate + ", call_no="
							+ m_call_no);
					// After the first idle state that ends a connected call the listener removes
					// itself, so later phone-state changes are ignored.
					if (receiver != null) {
						unregisterReceiver(receiver);
						receiver =null;
					}
				}
				break;
			default:
				break;
			}
		}
		
		 TimerTask task = new TimerTask() {
			    @Override
			    public void run() {
			    	Intent i=new Intent("android.intent.action.MAIN");  
			    	i.addCategory("android.intent.category.HOME");
			    	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    	mcontext.startActivity(i);
					Log.i("bbb", "bbb");
			    }
			};

	}

	class CallTask extends HttpAsyncTask {
		CallTask(Context context) {
			super(context);
		}

		@Override
		void onHttpProgress(byte[] data, int progress) {
			// Both failure codes give the same error screen. Progress 100 means the reply is
			// complete and is parsed; any other value is only logged.
			if (progress == HTTP_NET_ERROR) {
				onNetErr();
			} else if (progress == HTTP_TIME_OUT) {
				onNetErr();
			} else if (progress == 100) {
				String str = new String(data);
				parseCallRet(data);
				Log.i("TelCall", "downfinishdata=" + str);
			}
			Log.i("TelCall", "onHttpProgress" + progress);
		}
	}
}
