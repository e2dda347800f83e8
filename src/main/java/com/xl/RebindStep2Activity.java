/*
 * Second step of changing a phone number: takes the number from the "pno" extra and sends it with
 * the typed key to the bind URL, or asks for a new key once the resend button's 180-second
 * countdown ends. Each request shows a progress dialog and runs through its own HttpAsyncTask
 * subclass, whose callback dismisses the dialog and passes the bytes to the matching parse method.
 * A successful bind stores the number with MyAppAplication.setPno and shows a dialog whose button
 * closes the activity. A successful resend only raises the counter shared with step one.
 */
package com.xl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RebindStep2Activity extends Activity {
	private final String TAG="Rebind2";
	/**
	 * Countdown length in one-second ticks, about three minutes.
	 */
	private final int MAX_COUNT=180;
	/**
	 * Keeps its empty value when no extras arrive, and that value is then sent in both requests.
	 */
	private String m_pno="";
	private EditText m_editKey;
	private Button m_btnOk,m_btnAgain;
	private LinearLayout m_layout1;
	private MyNetTask m_MyNetTask=null;
	private ProgressDialog m_Dialog=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rebind_step2);
		
		Bundle bundle=getIntent().getExtras();
		if( bundle!=null ){
			m_pno=bundle.getString("pno");
		}
		m_editKey=(EditText)findViewById(R.id.key);
		m_btnOk=(Button)findViewById(R.id.btn_ok);
		m_layout1=(LinearLayout)findViewById(R.id.layout1);
		m_btnAgain=(Button)findViewById(R.id.btn_again);
		
		m_btnAgain.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				qry_key_again();				
			}			
		});
		m_btnOk.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				bind_pno();
			}
			
		});
		m_layout1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				hide_imm();
			}			
		});
		
		m_handler=new Handler(); 
		// Each run lowers the count and reposts itself only while the count is still positive.
		// Example: 180 becomes 179 after the first second and reaches 0 after 180 runs, when the
		// chain stops and the button is enabled.
		m_runnable=new Runnable(){
			@Override
			public void run() {
				m_count--;
				set_timer_button_name();
				if( m_count>0 ){
					m_handler.postDelayed(this,1000);/* run() every 1s */
				}
			}
		};
		// The countdown starts as soon as the screen opens, so the resend button begins disabled.
		start_timer_button();
	}
	
	private Boolean m_bSucceed=false;
	void show_result_dialog(String sErrMsg){
		String sMsg;
		if( sErrMsg==null ){
			sMsg="绑定手机号成功，以后请用新的手机号登录";
			m_bSucceed=true;
		}else{
			sMsg=sErrMsg;
			m_bSucceed=false;
		}
		new AlertDialog.Builder(this)
		.setTitle("提示")
		.setMessage(sMsg)
		.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				if( m_bSucceed==true ){
					Log.d(TAG,"succeed.");
					finish();
				}
			}
		}).show();
	}
	
	void bind_pno(){
		String sKey=m_editKey.getText().toString();
		// Only the length is checked: 4 or more characters are sent.
		if( sKey.length()<4 ){
			show_result_dialog("请输入4位数字的验证码");
		}else{
			m_Dialog = ProgressDialog.show(this, "请等待...", "正在处理...", true);
			m_MyNetTask=new MyNetTask(this);
			
			m_MyNetTask.addParam("new_pno", m_pno);
			m_MyNetTask.addParam("key", sKey);
			m_MyNetTask.execute(new String[]{HttpAsyncTask.XL_BIND_PNO_URL});
		}
	}
	void parseRet(byte[]data){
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
			if( retcode==0 ){
				// The number is stored locally only after the server returns ret 0.
				MyAppAplication.setPno(m_pno);
				show_result_dialog(null);
			}else{
				show_result_dialog("绑定手机号失败："+retmsg);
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
	
	void qry_key_again(){
		// Uses the same counter and limit as step one, so first requests and resends together
		// count toward one cap.
		if( MyAppAplication.getKeyTimes()>=RebindStep1Activity.MAX_KEYTIMES ){
			show_result_dialog("亲，你今天获取验证码次数太多了，休息吧...");
		}else{
			m_Dialog = ProgressDialog.show(this, "请等待...", "正在处理...", true);
			m_QryKeyAgainTask=new QryKeyAgainTask(this);
			
			m_QryKeyAgainTask.addParam("new_pno", m_pno);
			m_QryKeyAgainTask.execute(new String[]{HttpAsyncTask.XL_QRY_KEY_URL});
		}
	}
	void parseRet_QryKeyAgain(byte[]data){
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
			// Nothing is shown on success; the restarted countdown is the only visible change.
			if( retcode==0 ){
				MyAppAplication.addKeyTimes();
			}else{
				show_result_dialog("获取验证码失败："+retmsg);
			}
		}
	}
	
	private Handler m_handler=null;
	private Runnable m_runnable=null;
	private int m_count=0;
	/**
	 * While the count is positive, the label shows the seconds left and clicks are blocked; at 0
	 * the plain label returns and the button is enabled.
	 */
	void set_timer_button_name(){
		String btnName;
		if( m_count>0 ){
			btnName="重新获取（"+m_count+"）";
			m_btnAgain.setText(btnName);
			m_btnAgain.setEnabled(false);
		}else{
			btnName="重新获取";
			m_btnAgain.setText(btnName);
			m_btnAgain.setEnabled(true);
		}
	}
	/**
	 * Resets the count to MAX_COUNT and posts the first tick one second later. The button is
	 * enabled only after a chain has stopped at 0, so a restart from the resend task never runs
	 * two chains at once.
	 */
	void start_timer_button(){
		m_count=MAX_COUNT;
		set_timer_button_name();
		m_handler.postDelayed(m_runnable,1000);
	}
	private QryKeyAgainTask m_QryKeyAgainTask=null;
	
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
	private class QryKeyAgainTask extends HttpAsyncTask{
		QryKeyAgainTask(Context context){
			super(context);
		}

		@Override
		void onHttpProgress(byte[] data, int progress) {
			// 100: request finished
			if( progress==100 || 
				progress==HTTP_NET_ERROR ){
				m_QryKeyAgainTask=null;
				m_Dialog.dismiss();
				if( progress==100 ){
					parseRet_QryKeyAgain(data); 
				}else{
					show_result_dialog(getString(R.string.errmsg_net_error));
				}				
				// The countdown restarts after every finished or failed resend, whatever the
				// server answered.
				start_timer_button();
			}
		}
	}	
}
