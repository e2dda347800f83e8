/*
 * Lets the user change the password. chg_pwd checks the old password against the one held by
 * MyAppAplication and requires at least six characters for the new one. It then shows a progress
 * dialog and sends the new password through ChgPwdTask. The task's callback dismisses the dialog
 * and passes the reply to parseRet, which on success stores the new password locally.
 * show_result_dialog sets m_bSucceed, and its OK button reads that flag to decide whether to close
 * the activity.
 */
package com.xl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ChgPwdActivity extends Activity {	
	private final String TAG = "ChgPwd";
	private CheckBox m_cbShowPwd;
	private EditText m_editOldPwd;
	private EditText m_editNewPwd;
	private Button m_btnOk;
	private LinearLayout m_layout1;
	
	ProgressDialog m_Dialog=null; 
	ChgPwdTask m_ChgPwdTask=null;

	/**
	 * Written by show_result_dialog and read later by its OK handler, so it reflects the most
	 * recent dialog shown.
	 */
	private Boolean m_bSucceed=false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chg_pwd);
		
		m_editOldPwd = (EditText) findViewById(R.id.old_pwd);
		m_editNewPwd = (EditText) findViewById(R.id.new_pwd);		
		m_cbShowPwd = (CheckBox) findViewById(R.id.checkBox1);
		m_btnOk=(Button) findViewById(R.id.btn_ok);
		m_layout1 = (LinearLayout) findViewById(R.id.layout1);
		m_btnOk.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View paramView) {
				chg_pwd();				
			}
		});
		m_layout1.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View paramView) {
				hide_imm();				
			}
		});
		
		// Switches both fields between visible and masked text by reassigning their input type on
		// each change.
		m_cbShowPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (m_cbShowPwd.isChecked()) {
					m_editOldPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					m_editNewPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					m_editOldPwd.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					m_editNewPwd.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);					
				}
			}

		});
		// This is set after the listener is attached, so a state change here runs the listener.
		// The next line then makes the old-password field visible in any case.
		m_cbShowPwd.setChecked(true);
		m_editOldPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
	}

	
	void show_result_dialog(String sErrMsg)
	{
		String sMsg;
		if (sErrMsg == null) {
			sMsg = "修改密码成功";
			m_bSucceed=true;
		} else {
			sMsg = sErrMsg;
			m_bSucceed=false;
		}
					
		new AlertDialog.Builder(this)
		.setTitle("提示")
		.setMessage(sMsg)
		.setPositiveButton(R.string.sure,
		   new DialogInterface.OnClickListener()
		   {
			public void onClick(DialogInterface dialog, int which)
			{	
				if (m_bSucceed) {
					Log.d(TAG, "succeed.");

					finish();
				}
			}
		 }
		).show();
	}
	
	void chg_pwd()
	{
		String sOldPwd = m_editOldPwd.getText().toString();
		String sNewPwd = m_editNewPwd.getText().toString();		
		String strPassword = MyAppAplication.getPassword();
		// The old password is checked only on the device and is not added as a request parameter
		// here.
		if (!sOldPwd.equals(strPassword)) {
			show_result_dialog("原密码错误");
		} else if (sNewPwd.length() < 6) {
			show_result_dialog("新密码长度错误");
		} else {
			m_Dialog = ProgressDialog.show(this, "请等待...", "正在处理...", true);
			m_ChgPwdTask = new ChgPwdTask(this);
			m_ChgPwdTask.addParam("new_pwd", sNewPwd);
			m_ChgPwdTask.execute(new String[] { HttpAsyncTask.XL_CHG_PWD_URL });
		}
	}
	
	void parseRet(byte[] data)
	{
		String retmsg = this.getString(R.string.errmsg_server_data);
		// Starts at -1, so any parse failure falls into the error branch with the default
		// server-data message.
		int retcode = -1;
		try {
			JSONTokener jsonParser = new JSONTokener(new String(data));
			JSONObject jobj = (JSONObject) jsonParser.nextValue();
			retcode = jobj.getInt("ret");
			if (retcode != 0) {
				retmsg = jobj.getString("retmsg");
			} else {
				retmsg = "";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Log.d(TAG, "ret=" + retcode + ",retmsg=" + retmsg);
			if (retcode == 0) {
				// Takes the new password from the field as it reads when the reply arrives, not
				// when the request was sent.
				MyAppAplication.setPassword(m_editNewPwd.getText().toString());
				show_result_dialog(null);
			} else {
				show_result_dialog("修改密码失败：" + retmsg);
			}
		}
	}
	
	void hide_imm()
	{	
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		
		// The window token comes from the focused view, so nothing is hidden when no view has
		// focus.
		if (imm.isActive() && getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus()
					.getApplicationWindowToken(), 0);
		}
	}
	
	
	class ChgPwdTask extends HttpAsyncTask {

		ChgPwdTask(Context c) {
			super(c);
		}

		@Override
		void onHttpProgress(byte[] data, int resultCode) {
			// Codes 100 and HTTP_NET_ERROR both clear the task and dismiss the progress dialog,
			// and any other code leaves both untouched.
			if (resultCode == 100) {
				m_ChgPwdTask=null;				

				Log.d(TAG, "response received.");
				m_Dialog.dismiss();
				parseRet(data);
				
			} else if (resultCode == HTTP_NET_ERROR) {
				m_ChgPwdTask=null;
				m_Dialog.dismiss();
				show_result_dialog(getString(R.string.errmsg_net_error));
			}
		}
	}
	
}
