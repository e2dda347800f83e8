/*
 * Runs the phone-and-password login screen. Both fields are pre-filled from MyAppAplication, and
 * login() checks their lengths. It then shows a blocking progress dialog, and sendReq_login posts
 * the credentials with version, notice number and channel through a MyNetTask to XL_LOGIN_URL. The
 * task's final callback clears m_MyNetTask, dismisses the dialog and passes the reply body to
 * parseRet. On ret 0, parseRet stores the session data and opens either the main screen or the
 * notice screen. Auto-login from the launching intent skips the button tap but takes the same
 * path.
 */
package com.xl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class VoicechatActivity extends Activity {
    // Private instance variables
    private final String TAG	= "Login";
	private EditText    m_editPno;
	private EditText    m_editPwd;
	private TextView    m_tvForgetPwd;
	private Button      m_btnLogin;
	private LinearLayout m_layout1;
	private TextView    m_tvRegister;
	/**
	 * Created in login() just before the request and dismissed only from MyNetTask's final
	 * callback.
	 */
	private ProgressDialog m_Dialog = null;
	/**
	 * Holds the request in flight; reset to null once it ends with data or a network error.
	 */
	private MyNetTask m_MyNetTask = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login);
        m_layout1  = (LinearLayout) findViewById(R.id.layout1);
		m_editPno  = (EditText)findViewById(R.id.pno);
        m_editPwd = (EditText)findViewById(R.id.pwd);
        m_tvForgetPwd = (TextView) findViewById(R.id.forget_pwd);
		m_btnLogin  = (Button)findViewById(R.id.login);
		m_tvRegister = (TextView) findViewById(R.id.register);	
		 
		// Pre-filling here comes before the auto-login check below, so an automatic login sends
		// the saved credentials.
		m_editPno.setText(MyAppAplication.getPno());
		m_editPwd.setText(MyAppAplication.getPassword());
		Log.i(TAG, Thread.currentThread().toString());
		
		m_btnLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	login();
            }
		});
		m_layout1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				hide_imm();
			}
		});
		m_tvRegister.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(VoicechatActivity.this, RegisterTipActivity.class));
				// Finishing means Back from the registration flow does not return to this login
				// screen.
				finish();
				
			}
		});
		m_tvForgetPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(VoicechatActivity.this, GetPwdActivity.class));
			}
		});
        Intent it = getIntent();
		// The "auto" extra defaults to false, so an ordinary launch waits for the button.
		boolean autologin = it.getBooleanExtra("auto",false);
		if (autologin) {
			login();
		}
}
    // 显示结果
    void show_result_dialog(String sErrMsg){
    	new AlertDialog.Builder(this).setTitle("提示").setMessage(sErrMsg)
    	.setPositiveButton(R.string.sure, null)
		.show();
    }
    void login() {
   		String sPno = m_editPno.getText().toString();
      	String sPwd = m_editPwd.getText().toString();
      		
	    // Only lengths are checked: the phone must be exactly 11 characters and the password at
	    // least 6. A 10-character phone is rejected before any request or dialog appears.
	    if (sPno.length() != 11)
      	{
    		show_result_dialog("请输入正确的手机号");
      		return;
      	}  
      	if (sPwd.length() < 6)
      	{
      		show_result_dialog("请输入正确的密码");
      		return;
      	}
      	Log.i(TAG, "login begin...");
      	// The indeterminate dialog must be shown before sendReq_login, because the task callback
      	// dismisses m_Dialog unconditionally.
      	m_Dialog = ProgressDialog.show(this, "请等待...", "正在登录...", true);
      	sendReq_login();	
    }

    // 登录请求
    void sendReq_login() {
    	
    	Log.i(TAG, "sendReq_login");
    	// Reads the fields again rather than taking them from login(), so both must still hold the
    	// validated text.
    	String sPno = m_editPno.getText().toString();
      	String sPwd = m_editPwd.getText().toString();
      	// The version code is turned into a string by concatenating it with an empty string.
      	String sVer = "" + MyAppAplication.getCurrentVersionCode(this);
      	String sNoticeno = MyAppAplication.getnoticeno();
      	String sChn = MyAppAplication.getChannel();
      	m_MyNetTask = new MyNetTask(this);
      	// Clears the parameter list before the five fields are added.
      	m_MyNetTask.m_params.clear();
      	m_MyNetTask.addParam("pno", sPno);
      	m_MyNetTask.addParam("pwd", sPwd);
      	m_MyNetTask.addParam("ver", sVer);
      	m_MyNetTask.addParam("noticeno", sNoticeno);
      	m_MyNetTask.addParam("chn", sChn);
      	m_MyNetTask.execute(HttpAsyncTask.XL_LOGIN_URL);
    }
    private class MyNetTask extends HttpAsyncTask {
    	MyNetTask(Context c) {
    		super(c);
    	}
    	@Override
    	void onHttpProgress(byte[] data, int progress) {
    		// Only the two final states are handled; other progress values are ignored, leaving
    		// the dialog up.
    		if (progress == 100 || progress == HTTP_NET_ERROR) {
    			m_MyNetTask = null;
    			m_Dialog.dismiss();
    			if (progress == 100)
    				parseRet(data);
    			else
    				show_result_dialog(getString(R.string.errmsg_net_error));
    		}
    	}
    }
    void parseRet(byte[] data) {
    	// The defaults mean failure: retcode -1 with the server-data message, so any reply that
    	// cannot be parsed ends in the failure dialog.
    	int retcode = -1;
    	String retmsg = getString(R.string.errmsg_server_data);
    	String uid = "";
    	String sid = "";
    	String utype = "1";
    	String picpath = "";
    	String uploadurl = "";
    	String notice_no = null;
    	String notice_txt = null;
    	int soft_ver = 0;
    	String soft_url = "";
    	Log.i(TAG, "parseRet");
    	try {
    		String apiResult = new String(data);
    		// Parse JSON 
    		JSONTokener jsonParser = new JSONTokener(apiResult); 
    		// A reply that is not a JSON object fails this cast and is handled by the general
    		// Exception catch.
    		JSONObject jobj = (JSONObject)jsonParser.nextValue();
			retcode = jobj.getInt("ret");
    		// On a nonzero ret only retmsg is read, and it is shown after "登录失败：".
    		if (retcode != 0) {
    			retmsg = jobj.getString("retmsg");
    		}
    		else {
    			retmsg = "";
    			uid = jobj.getString("uid");
    			sid = jobj.getString("sid");
    			utype = jobj.getString("utype");
    			picpath = jobj.getString("picpath");
    			uploadurl = jobj.getString("up_url");
    			// The "notice" and "soft" objects are optional; when they are absent, notice_txt
    			// stays null and soft_ver stays 0.
    			if (jobj.has("notice")){
    				// 提取 通告信息
        			JSONObject jNotice = jobj.getJSONObject("notice");
        			notice_no = jNotice.getString("no");
        			notice_txt = jNotice.getString("txt");
    			}
    			else{
    				Log.i(TAG, "not exist notice");
    			}
    			if (jobj.has("soft")){
    				// 提取软件版本 
    				JSONObject jSoft = jobj.getJSONObject("soft");
    				soft_ver = jSoft.getInt("ver");
    				soft_url = jSoft.getString("url");
    			}
    		}
		} catch (JSONException e) {
			e.printStackTrace();
			// retcode is reset here because it may already be 0 when a later key is missing. For
			// example, ret 0 without "sid" still ends as a failed login.
			retcode = -1;
			retmsg = getString(R.string.errmsg_server_data);
		} catch (Exception e) {
			e.printStackTrace();
			retcode = -1;
			retmsg = getString(R.string.errmsg_server_data);
		}
    	finally {
    		
        	// The finally block acts on whatever the try left behind, whether it completed or was
        	// caught.
        	Log.i(TAG, "ret="+retcode+",retmsg="+retmsg);
    		if (retcode == 0) {
    			MyAppAplication.SetName(uid, false);
    			MyAppAplication.setsessionsid(sid, false);
    			// The static download and upload URLs are replaced only by non-empty values, so
    			// empty fields keep the current ones.
    			if (picpath.length() > 0){
    				MainSubPage1.DOWN_PIC_URL = picpath;
    			}
    			if (uploadurl.length() > 0){
    				HttpUpload.XL_UPLOAD_URL = uploadurl;
    			}
    			MyAppAplication.setLoginDay(false);
    			// The notice number is stored only when its text is non-empty.
    			if (notice_txt != null && notice_txt.length() >0 )
    			{
    				MyAppAplication.setnoticeno(notice_no, false);
    			}
    			// A new-version record needs both a positive version and a non-empty URL.
    			if (soft_ver > 0 && soft_url != null && soft_url.length() > 0 ){
    				MyAppAplication.setNewVerSoft(soft_ver, soft_url, false);
    			}
    			// The typed credentials are saved so that the next launch pre-fills them.
    			MyAppAplication.setPno(m_editPno.getText().toString(),false);
    			MyAppAplication.setPassword(m_editPwd.getText().toString(),false);  
    			MyAppAplication.setuser_type(utype,true);
        		// No notice text opens XlMainActivity; otherwise GonggaoActivity receives the text
        		// under the "text" extra.
        		if (notice_txt == null || notice_txt.length() == 0)
        		{
                	startActivity(new Intent(this, XlMainActivity.class));	
        		}
        		else
        		{
        			Log.i(TAG, notice_txt);
                	Intent myintent = new Intent(this, GonggaoActivity.class);
                	Bundle bundle = new Bundle();  	                	
                	bundle.putString("text", notice_txt);
                	myintent.putExtras(bundle);
                	startActivity(myintent);   
        		}             	
		    
        		// Finishing happens only on success; a failure keeps this screen open behind the
        		// error dialog.
        		finish();
    	    }
    		else {
    			show_result_dialog("登录失败："+retmsg);
    		}
    	}
    }
    void hide_imm() {
		InputMethodManager m_imm = (InputMethodManager)
				this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden only when the input method is active and a view has focus,
		// because getCurrentFocus() can return null.
		if (m_imm.isActive() && getCurrentFocus() != null)
		{
			m_imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), 0);
		}
	}
}
