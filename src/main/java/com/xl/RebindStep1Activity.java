/*
 * First step of changing a phone number: checks the typed number and a shared request counter,
 * then sends the number to the key-query URL through MyNetTask while a progress dialog is shown.
 * The task's callback hands the response to parseRet. On ret 0, parseRet raises the counter, opens
 * RebindStep2Activity with the number under the "pno" extra and closes this screen; any other
 * outcome is shown in an alert.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RebindStep1Activity extends Activity {
	private final String TAG="Rebind1";
	private EditText m_editPno;
	private Button m_btnOk;
	private LinearLayout m_layout1;
	private MyNetTask m_MyNetTask=null;
	private ProgressDialog m_Dialog=null;
	/**
	 * Limit for the counter read through MyAppAplication.getKeyTimes; RebindStep2Activity checks
	 * the same limit before resending.
	 */
	static final int MAX_KEYTIMES=5;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rebind_step1);
		
		m_editPno=(EditText)findViewById(R.id.pno);
		m_btnOk=(Button)findViewById(R.id.btn_ok);
		m_layout1=(LinearLayout)findViewById(R.id.layout1);
		
		m_btnOk.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				qry_key();
			}
			
		});
		
		m_layout1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				hide_imm();
			}
			
		});
		
	}
	
	/**
	 * Set each time a dialog is built and read by its button handler to decide whether pressing it
	 * closes the activity.
	 */
	private Boolean m_bSucceed=false;
	void show_result_dialog(String sErrMsg){
		String sMsg;
		if( sErrMsg==null ){
			sMsg="获取验证码成功";
			m_bSucceed=true;
		}else{
			sMsg=sErrMsg;
			m_bSucceed=false;
		}
		new AlertDialog.Builder(this)
		.setTitle("提示")
		.setMessage(sMsg)
		.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				if( m_bSucceed==true ){
					Log.d(TAG,"succeed.");
					finish();
				}
			}
		}).show();
	}
	
	void qry_key(){
		String sPno=m_editPno.getText().toString();
		// Only the length is checked, so any text of 11 or more characters, digits or not, is
		// sent.
		if( sPno.length()<11 ){
			show_result_dialog("手机号码长度不够");
		}else if( MyAppAplication.getKeyTimes()>=MAX_KEYTIMES ){
			show_result_dialog("亲，你今天获取验证码次数太多了，休息吧...");
		}else{
			m_Dialog = ProgressDialog.show(this, "请等待...", "正在处理...", true);
			m_MyNetTask=new MyNetTask(this);
			
			m_MyNetTask.addParam("new_pno", sPno);
			m_MyNetTask.execute(new String[]{HttpAsyncTask.XL_QRY_KEY_URL});
		}
	}
	void parseRet(byte[]data){
		// Starts at -1 so a body that is not a JSON object or has no integer "ret" ends in the
		// failure branch with the default message. Example: {"ret":3} without "retmsg" sets
		// retcode to 3, then getString throws and the default message is kept.
		int retcode=-1;
		String retmsg=getString(R.string.errmsg_server_data);
		try {
			JSONTokener jsonParser=new JSONTokener(new String(data));
			JSONObject jobj=(JSONObject)jsonParser.nextValue();
			retcode=jobj.getInt("ret");
			if( retcode!=0 ){
				retmsg=jobj.getString("retmsg");
			}else{
				retmsg="";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			Log.d(TAG,"ret="+retcode+",retmsg="+retmsg);
			// The counter rises only after the server confirms, so failed attempts do not count
			// toward MAX_KEYTIMES.
			if( retcode==0 ){
				MyAppAplication.addKeyTimes();
				Intent intent=new Intent(this,RebindStep2Activity.class);
				Bundle bundle=new Bundle();
				bundle.putString("pno", m_editPno.getText().toString());
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}else{
				show_result_dialog("获取验证码失败："+retmsg);
			}
		}
	}
	
	void hide_imm(){
		InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
		View focus=getCurrentFocus();
		if( imm.isActive() && focus!=null ){
			imm.hideSoftInputFromWindow(focus.getApplicationWindowToken(), 0); 
		}
	}
	
	private class MyNetTask extends HttpAsyncTask{
		MyNetTask(Context context){
			super(context);
		}

		@Override
		void onHttpProgress(byte[] data, int progress) {
			// 100: request finished
			if( progress==100 || 
				progress==HTTP_NET_ERROR ){
				m_MyNetTask=null;
				m_Dialog.dismiss();
				if( progress==100 ){
					parseRet(data); 
				}else{
					show_result_dialog(getString(R.string.errmsg_net_error));
				}
			}
		}
	}	
}
