/*
 * Recovers a password for a phone number entered by the user. get_pwd checks the number, shows a
 * blocking progress dialog and starts a MyNetTask with the number as "pno". The task callback
 * ignores intermediate progress; on completion or network error it dismisses the dialog and routes
 * to parseRet or an error dialog. show_result_dialog records the outcome in m_bSucceed, and its OK
 * button closes the activity only on success. Tapping the background layout hides the soft
 * keyboard.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GetPwdActivity extends Activity {
	private final String TAG = "GetPwd";

	private LinearLayout m_layout1;

	private EditText m_editPno;
	private Button m_btnOk;
	private ProgressDialog m_Dialog = null;
	private MyNetTask m_MyNetTask = null;

	/**
	 * Written by show_result_dialog and read when its OK button is pressed, so it reflects the
	 * most recently shown result.
	 */
	private Boolean m_bSucceed = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.get_pwd);

		m_editPno = (EditText) findViewById(R.id.pno);

		m_btnOk = (Button) findViewById(R.id.btn_ok);
		m_layout1 = (LinearLayout) findViewById(R.id.layout1);
		m_btnOk.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				get_pwd();
			}
		});

		m_layout1.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				hide_imm();
			}
		});
	}

	/**
	 * A null argument means success; any other string is shown as the error text.
	 */
	void show_result_dialog(String sErrMsg) {
		String sMsg;
		if (sErrMsg == null) {
			sMsg = "取回密码成功";
			m_bSucceed = true;
		}
		else {
			sMsg = sErrMsg;
			m_bSucceed = false;
		}
		new AlertDialog.Builder(GetPwdActivity.this)
		.setTitle("提示")
		.setMessage(sMsg)
		.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which){
				if (m_bSucceed) {
					Log.d(TAG, "succeed.");
					finish();
				}
			}
		})
		.show();
	}

	void get_pwd() {
		String sPno = m_editPno.getText().toString();
		// 检查电话
		if (sPno.length() < 11) {
			show_result_dialog("手机号码长度不够");
			return;
		}
		// With only the indeterminate flag set, the dialog does not offer cancel, so it stays
		// until the task callback dismisses it.
		m_Dialog = ProgressDialog.show(GetPwdActivity.this, "请等待...",
				"正在处理...", true);
		// 开始网络处理
		m_MyNetTask = new MyNetTask(GetPwdActivity.this);
		m_MyNetTask.addParam("pno", sPno);
		m_MyNetTask.execute(HttpAsyncTask.XL_GET_PWD_URL);
	}

	void parseRet(byte[] data) {
		// Starting at -1 means any parse failure ends in the failure branch of the finally block.
		int ret = -1;
		String retmsg = getString(R.string.errmsg_server_data);

		// 读取返回信息
		try {
			JSONTokener jsonParser = new JSONTokener(new String(data));
			JSONObject jobj = (JSONObject) jsonParser.nextValue();

			ret = jobj.getInt("ret");
			if (ret != 0) {
				// If "ret" is nonzero but "retmsg" is missing, this throws after ret is set, so
				// the failure dialog shows the server-data error text.
				retmsg = jobj.getString("retmsg");
			} else {
				retmsg = "";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The finally block ensures one result dialog per response: {"ret":0} gives success,
			// {"ret":3,"retmsg":"x"} gives the failure prefix followed by "x".
			Log.d(TAG, "ret=" + ret + ",retmsg=" + retmsg);
			if (ret == 0) {// 成功
				show_result_dialog(null);
			} else {
				show_result_dialog("取回密码失败：" + retmsg);
			}
		}
	}

	void hide_imm() {
		// 隐藏输入法
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Checking the focused view avoids a null window token when nothing has focus.
		if (imm.isActive() && this.getCurrentFocus() != null) { // 软键盘已打开
			imm.hideSoftInputFromWindow(this.getCurrentFocus()
					.getApplicationWindowToken(), 0);
		}
	}
	
	/*
	 * ************************************************** 网络处理部分
	 * **************************************************
	 */
	// 取回密码时的网络处理
	private class MyNetTask extends HttpAsyncTask {
		MyNetTask(Context context) {
			super(context);
		}

		@Override
		void onHttpProgress(byte[] data, int progress) {

			if ((progress != 100)
					&& (progress != HTTP_NET_ERROR)) {
				// Intermediate progress values leave the dialog and task in place.
				return;
			}

			m_MyNetTask = null;
			m_Dialog.dismiss();

			if (progress == 100) {
				parseRet(data);
			} else {
				show_result_dialog(getString(R.string.errmsg_net_error));
			}
		}
	}
}
