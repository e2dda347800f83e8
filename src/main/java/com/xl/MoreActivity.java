/*
 * Shows the settings menu. Each text row opens another screen. The version row compares the
 * installed version code with the latest one stored in MyAppAplication, then either starts
 * MyAutoUpdate or says the app is current. The logout button asks for confirmation and then runs a
 * LogoutTask behind a progress dialog. When that task reports completion or a network error, the
 * stored password and session id are wiped, VoicechatActivity is opened and this screen closes.
 * Some rows are hidden at creation, depending on the channel string and the stored user type.
 */
package com.xl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

public class MoreActivity extends Activity {
	private final String TAG = "More";
	private TextView rl_chg_pwd, rl_chk_new_ver, rl_rebind_pno, rl_guide, rl_protocol, rl_about, tv_shoper_mannual, tv_feedback;
	private Button btn_logout;

	/**
	 * Created in logout() and dismissed in LogoutTask.onHttpProgress; a new dialog is assigned on
	 * each logout.
	 */
	private ProgressDialog m_Dialog = null;
	/**
	 * Holds the running logout request and is set back to null when it ends.
	 */
	private LogoutTask m_LogoutTask = null;
	private MyAutoUpdate m_MyAutoUpdate=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);

		rl_chg_pwd = (TextView) findViewById(R.id.txt_chg_pwd);
		rl_chk_new_ver = (TextView) findViewById(R.id.txt_chk_new_ver);
		rl_rebind_pno = (TextView) findViewById(R.id.txt_rebind_pno);
		rl_guide = (TextView) findViewById(R.id.txt_guide);
		rl_protocol = (TextView) findViewById(R.id.txt_protocol);
		rl_about = (TextView) findViewById(R.id.txt_about);
		tv_shoper_mannual = (TextView) findViewById(R.id.shoper_mannual);
		tv_feedback = (TextView) findViewById(R.id.feedback);

		btn_logout = (Button) findViewById(R.id.logout);

		rl_chg_pwd.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MoreActivity.this,ChgPwdActivity.class));
			}
		});

		rl_chk_new_ver.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "rl_chk_new_ver");
				int curVerCode = MyAppAplication.getCurrentVersionCode(MoreActivity.this);
				int newVerCode = MyAppAplication.getNewVerCode();

				// An update is offered only when the stored latest code is strictly greater. For
				// example, installed 120 and stored 121 offers version "1.21"; with the default
				// stored value 0 the up-to-date message shows instead.
				if (curVerCode < newVerCode) {
					String newVerName = MyAppAplication.getVersionName(newVerCode);
					String newVerUrl = MyAppAplication.getNewVerUrl();
					
					// No listener is set on this MyAutoUpdate, so its failure callbacks have no
					// effect here.
					new MyAutoUpdate(MoreActivity.this).execute(newVerName,newVerUrl);
				} else {
		        	showMsgDialog(MoreActivity.this, "您正在使用想聊最新版，祝使用愉快！");
				}
			}
		});

		rl_rebind_pno.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MoreActivity.this,RebindStep1Activity.class));
			}
		});

		rl_guide.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MoreActivity.this, GuideActivity.class);
				
				Bundle bundle = new Bundle();
				// GuideActivity reads bEnterMain; this screen always passes false.
				bundle.putBoolean("bEnterMain", false);
				intent.putExtras(bundle);
				
				startActivity(intent);
			}
		});

		rl_protocol.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MoreActivity.this, ProtocolActivity.class);
				
				Bundle bundle = new Bundle();
				// ProtocolActivity is opened with type "all" here and with "shoper_mannual" from
				// the manual row below.
				bundle.putString("type", "all");
				intent.putExtras(bundle);
				
				startActivity(intent);
				
			}
		});

		tv_shoper_mannual.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MoreActivity.this, ProtocolActivity.class);
				
				Bundle bundle = new Bundle();
				bundle.putString("type", "shoper_mannual");
				intent.putExtras(bundle);
				
				startActivity(intent);
			}
		});
		
		tv_feedback.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MoreActivity.this, Feedback.class);
				
				startActivity(intent);
			}
		});

		rl_about.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MoreActivity.this, AboutActivity.class));
			}
		});

		btn_logout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDialog_logout();
			}
		});
		
        String channel = MyAppAplication.getChannel();
        // A channel string containing NO_UPDATE_TAG hides the version check row, so that build
        // never reaches MyAutoUpdate from this screen.
        if (channel.contains(MyAppAplication.NO_UPDATE_TAG) ) {
            //渠道包
        	rl_chk_new_ver.setVisibility(View.GONE);
        }
        
        // Only the user type NORMAL_USER hides the manual row; any other stored type, such as
        // SHPOER, keeps it visible.
        if(MyAppAplication.getuser_type().equals(MyAppAplication.NORMAL_USER))
        	tv_shoper_mannual.setVisibility(View.GONE);
	}

	/**
	 * Only the positive button calls logout(); the negative button just closes the dialog.
	 */
	void showDialog_logout() {
		String sMsg = "注销登录将清除密码，是否确定注销？";
		new AlertDialog.Builder(MoreActivity.this).setTitle("注销登录").setMessage(sMsg)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						logout();
					}
				}).setNegativeButton("取消", null).show();
	}

	void logout() {
		// The progress dialog is created before the task starts, so onHttpProgress always finds
		// m_Dialog set when it dismisses it.
		m_Dialog = ProgressDialog.show(MoreActivity.this, "请等待...", "正在注销...", true);
		m_LogoutTask = new LogoutTask(MoreActivity.this);
		m_LogoutTask.execute(new String[] { HttpAsyncTask.XL_LOGOUT_URL });
	}

	/**
	 * Static, so that any Context can show this one-button notice.
	 */
	static public void showMsgDialog(Context context, String sMsg) {
		new AlertDialog.Builder(context).setTitle("提示").setMessage(sMsg).setPositiveButton("确定", null).show();
	}

	class LogoutTask extends HttpAsyncTask {

		LogoutTask(Context context) {
			super(context);
		}

		@Override
		void onHttpProgress(byte[] data, int progress) {
			// 请求结束（成功或失败）后都清除本地登录信息
			if(progress==100||progress==HTTP_NET_ERROR)
			{
				// Both 100 and HTTP_NET_ERROR end the request. Any other progress value is ignored.
				m_LogoutTask=null;
				m_Dialog.dismiss();
				// The password is cleared in memory only; the following session id call saves, and
				// that single save writes both values to the config file.
				MyAppAplication.setPassword("", false);
			    MyAppAplication.setsessionsid("", true);
			    
			    // VoicechatActivity is started before finish(), so the user lands there rather
			    // than on the previous screen.
			    Intent intent = new Intent();
			    intent.setClass(MoreActivity.this, VoicechatActivity.class);
			    startActivity(intent);
			    finish();
			}
		}
	}
}
