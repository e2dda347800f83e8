/*
 * Runs phone-number registration: once the form passes its checks, it asks the server for SMS
 * gateway numbers, texts the SIM's IMSI to the first gateway, then polls the server with that IMSI
 * until it returns the phone number, and finally posts number, nickname, password and channel as
 * the registration request. Each request runs on its own HttpAsyncTask subclass, whose final
 * callback hands the response to the matching parseRet_ method, and that method starts the next
 * step, so the steps run strictly one after another. The progress dialog opened by register()
 * stays up across all steps. A successful result saves the account through MyAppAplication and
 * leads to GuideActivity.
 */
package com.xl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/*
 * 帐号注册页,流程:
 * 1)查询短信网关号,向网关发送imsi短信,再根据imsi轮询查询手机号(pno)
 * 2)手机号有了,向服务器发送完整注册信息
 * 3)注册成功后显示提示,确认后进入过渡页GuideActivity
 * */
public class RegActivity extends Activity {
	
	private final String TAG = "Reg";
	/**
	 * Used as the gateway only when the server answers ret 0 with an empty smsNo list.
	 */
	private final String DST_PNO = "13800000000"; //默认网关号
	/**
	 * Upper bound on phone-number polls; with the 5 s delay in start_loop_qry_pno this allows
	 * about a minute of waiting.
	 */
	private final int MAX_QRY_NUM = 12;
	private EditText m_editNick, m_editPwd;
	private TextView m_tvUserProtocol, m_tvLogin; 
	private Button m_btnRegister;
	private LinearLayout m_layout1;
	private ProgressDialog m_Dialog = null;
	private QryTask m_QryTask = null;
	private QrySmsNoTask m_QrySmsNoTask = null;
	private MyNetTask m_MyNetTask = null;
	private Boolean m_bSucceed = false; 
	private String m_imsi = null;
	private String m_pno = null;
	private String m_mainSmsNo; //首选网关,如果有2个,第一个就是首选
	private String m_backupSmsNo; //备用网关
	/**
	 * Number of polls started so far; reset to 0 after the IMSI SMS is sent and incremented before
	 * each poll.
	 */
	private int m_qry_num = 0;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reg);
        
        // A broadcast PendingIntent with an empty Intent, passed as the sent-intent in send_sms;
        // it must exist before any SMS is sent.
        paIntent = PendingIntent.getBroadcast(this, 0, new Intent(), 0);
		smsManager = SmsManager.getDefault();
        
        m_editNick = (EditText)findViewById(R.id.nick);
        m_editPwd = (EditText)findViewById(R.id.pwd);
        
        m_tvUserProtocol = (TextView)findViewById(R.id.user_protocol);
        m_tvLogin = (TextView)findViewById(R.id.login); 
        m_btnRegister = (Button)findViewById(R.id.register);
        m_layout1= (LinearLayout)findViewById(R.id.layout1);
        
        m_tvUserProtocol.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//设置下划线
        m_tvUserProtocol.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				Intent intent = new Intent(RegActivity.this,ProtocolActivity.class);
				Bundle bundle = new Bundle();
				//用户注册协议
				bundle.putString("type", "user");
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
        m_tvLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				startActivity(new Intent(RegActivity.this, VoicechatActivity.class));
				RegActivity.this.finish();
			}
		});
        m_btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				register();
			}
		});
        // Tapping the background layout dismisses the soft keyboard.
        m_layout1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				hide_imm();
			}
		});
   }
	
	/**
	 * A null argument means success and shows the success text; any other string is shown as the
	 * error. The OK button only logs on success and does not navigate.
	 */
	void show_result_dialog(String sErrMsg) {
		String sMsg;
		
		if(sErrMsg==null) {
			sMsg = "注册成功";
			m_bSucceed = true;
		} else {
			sMsg = sErrMsg;
			m_bSucceed = false;
		}
		new AlertDialog.Builder(this)
		.setTitle("提示")
		.setMessage(sMsg)
		.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {  
            @Override  
            public void onClick(DialogInterface dialog, int which) {
            	if(m_bSucceed) {
            		Log.d(TAG, "succeed.");
            	}
            }
        })  
	    .show();
	}
	
	/**
	 * Checks run in order (SIM present, nickname non-empty, password at least 6 characters) and
	 * stop at the first failure. Only a fully valid form opens the progress dialog and starts the
	 * gateway query.
	 */
	void register() {
		String sNick = m_editNick.getText().toString();
		String sPwd = m_editPwd.getText().toString();
		
		m_imsi = get_imsi();
		if(m_imsi==null)
			show_result_dialog("请插入手机卡");
		else if(sNick.length()==0)
			show_result_dialog("请设置昵称");
		else if(sPwd.length()<6)
			show_result_dialog("密码长度不够");
		else {
			Log.i(TAG, "register begin...");
			m_Dialog = ProgressDialog.show(this, "请等待...", "正在处理...", true); 
			//先查询网关号
			sendReq_qry_smsno();
		}
	}
	
	/**
	 * Handles one phone-number poll. Parse errors are swallowed, so retcode stays -1 unless "ret"
	 * was read. The finally block then decides: ret 0 registers; otherwise polling continues while
	 * m_qry_num < 12. Example: the first poll runs with m_qry_num 1, so after the 12th failing
	 * poll m_qry_num is 12 and the code gives up.
	 */
	void parseRet_Qry(byte[] data) {
		int retcode = -1;
		
		Log.i(TAG, "parseRet_Qry");
		//解析返回的数据
		try { 
			JSONTokener jsonParser = new JSONTokener(new String(data)); 
			// 此时还未读取任何json文本，直接读取就是一个JSONObject对象
			// 接下来的所有操作都是建立在该JSONObject对象之上的
			JSONObject jobj = (JSONObject) jsonParser.nextValue(); 
			retcode = jobj.getInt("ret");
			if(retcode == 0) {
				m_pno = jobj.getString("pno");
				Log.d(TAG, "pno=" + m_pno);
			}
		} catch (JSONException e) { e.printStackTrace();
		} catch (Exception e) { e.printStackTrace(); } 
		finally {
			Log.i(TAG, "ret=" + retcode);
			// The progress dialog is left open on the register and retry paths, because later
			// steps still use it.
			if(retcode == 0) {
				sendReq_reg();
			}
			else if(m_qry_num<MAX_QRY_NUM) {
				start_loop_qry_pno();
			} else {
				String sPwd = m_editPwd.getText().toString();
				//测试用(仅调试版):密码为10038开头的11位号码时当作手机号
				if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)!=0
						&& sPwd.length()==11 && sPwd.substring(0, 5).equals("10038")) {
					m_pno = sPwd;
					Log.d(TAG, "Test pno=" + m_pno);
					sendReq_reg();
				} else {
					m_Dialog.dismiss();
					show_result_dialog("注册失败（无法获取手机号），请稍后再试");
				}
			}
		}
		return;
	}
	
	/**
	 * Parses the gateway list as a comma-separated "smsNo" string, for example "106,107": main
	 * becomes "106" and backup "107". A single entry sets only the main number, and the backup is
	 * cleared first on each ret 0 response.
	 */
	void parseRet_Qry_SmsNo(byte[] data) {
		int retcode = -1;
		String smsNoList = null;
		String smsNos[] = null;
		
		Log.i(TAG, "parseRet_Qry_SmsNo");
		//解析返回的数据
		try { 
			JSONTokener jsonParser = new JSONTokener(new String(data)); 
			// 此时还未读取任何json文本，直接读取就是一个JSONObject对象
			// 接下来的所有操作都是建立在该JSONObject对象之上的
			JSONObject jobj = (JSONObject) jsonParser.nextValue(); 
			retcode = jobj.getInt("ret");
			if(retcode == 0) {
				smsNoList = jobj.getString("smsNo");
				smsNos = smsNoList.split(",");
				m_backupSmsNo = null;
				if(smsNoList==null || smsNoList.length()==0) {
					m_mainSmsNo = DST_PNO;
				} else {
					if(smsNos.length>=2) {
						m_mainSmsNo = smsNos[0];
						m_backupSmsNo = smsNos[1];
					} else {
						m_mainSmsNo = smsNos[0];
					}
				}
				Log.d(TAG, "smsNo=" + smsNoList);
			}
		} catch (JSONException e) { e.printStackTrace();
		} catch (Exception e) { e.printStackTrace(); } 
		finally {
			Log.i(TAG, "ret=" + retcode);
			if(retcode == 0) {
				// The SMS body is the IMSI itself, so that the server can later map this IMSI to
				// the number the SMS came from.
				if(!send_sms(m_mainSmsNo, m_imsi)) {
					m_Dialog.dismiss();
					show_result_dialog("亲，发送取手机号的短信失败啦");
				} else {
					// The counter is reset before polling starts, so each registration attempt
					// gets the full 12 polls.
					m_qry_num = 0;
					start_loop_qry_pno();
				}
			} else {
				m_Dialog.dismiss();
				show_result_dialog("注册失败（无法获取短信网关号码），请稍后再试");
			}
		}
	}
	
	/**
	 * Increments the counter, shows it in the progress dialog and schedules the next poll 5000 ms
	 * later on a Handler bound to the calling thread's looper.
	 */
	void start_loop_qry_pno() {
		m_qry_num++;
		Log.i(TAG, "start_loop_qry_pno:" + m_qry_num);
		m_Dialog.setMessage("正在处理..."+m_qry_num);
		new Handler().postDelayed(new Runnable() {  
            public void run() {   
        		sendReq_qry_pno(); 
            }  
        }, 5000); 
	}
	
	// 发请求
	void sendReq_qry_pno() {
		Log.i(TAG, "sendReq_qry_pno");
		
		// A fresh task is built for every poll, since an AsyncTask instance can be executed only
		// once.
		m_QryTask = new QryTask(this);
		m_QryTask.m_params.clear();
		m_QryTask.addParam("imsi",m_imsi);
		m_QryTask.addParam("chn", MyAppAplication.getChannel());
		m_QryTask.execute(new String[]{ 
				HttpAsyncTask.XL_QRY_PNO_URL });
	}
	
	// 发请求
	void sendReq_qry_smsno() {
		Log.i(TAG, "sendReq_qry_pno");
		
		// The gateway query sends no parameters.
		m_QrySmsNoTask = new QrySmsNoTask(this);
		m_QrySmsNoTask.m_params.clear();
		m_QrySmsNoTask.execute(new String[]{ 
				HttpAsyncTask.XL_QRY_SMS_NO_URL });
	}
	
	/**
	 * Nickname and password are read again from the fields when the request is sent, not taken
	 * from the values checked in register().
	 */
	void sendReq_reg() {
		Log.i(TAG, "sendReq_reg");
		
		//再请求服务器进行注册
		String sNick = m_editNick.getText().toString();
		String sPwd = m_editPwd.getText().toString();
		String sChn = MyAppAplication.getChannel();  
		
		m_MyNetTask = new MyNetTask(this);
		m_MyNetTask.m_params.clear();
		m_MyNetTask.addParam("pno", m_pno);
		m_MyNetTask.addParam("nick", sNick);
		m_MyNetTask.addParam("pwd", sPwd);
		m_MyNetTask.addParam("chn", sChn);
		m_MyNetTask.execute(new String[]{ 
				HttpAsyncTask.XL_REG_URL });
	}
	
	/**
	 * retmsg starts as the generic server-data error, so a response that cannot be parsed still
	 * gives a readable failure message. The user type is always "1" here; it is not read from the
	 * response.
	 */
	void parseRet_Reg(byte[] data) {
		String retmsg = this.getString(R.string.errmsg_server_data);
		int retcode = -1;
		String uid="", sid="", utype="1", picpath="", uploadurl="", tipContent="";
	
		Log.i(TAG, "parseRet_Reg");
		//解析返回的数据
		try { 
			JSONTokener jsonParser = new JSONTokener(new String(data)); 
			// 此时还未读取任何json文本，直接读取就是一个JSONObject对象
			// 接下来的所有操作都是建立在该JSONObject对象之上的
			JSONObject jobj = (JSONObject) jsonParser.nextValue(); 
			retcode = jobj.getInt("ret");
			if(retcode != 0) {
				retmsg = jobj.getString("retmsg");
			} else {
				retmsg = "";
				uid = jobj.getString("uid");
				sid = jobj.getString("sid");
				picpath = jobj.getString("picpath");
				uploadurl = jobj.getString("up_url");
				tipContent = jobj.getString("notice");
			}
		} catch (JSONException e) { e.printStackTrace();
		} catch (Exception e) { e.printStackTrace(); } 
		finally {
			Log.i(TAG, "ret=" + retcode + ",retmsg=" + retmsg);
			if(retcode == 0) {
				MyAppAplication.SetName(uid, false);
				MyAppAplication.setsessionsid(sid, false);
				// Empty values leave the global download and upload URLs unchanged.
				if(picpath.length()>0)
					MainSubPage1.DOWN_PIC_URL = picpath;
				if(uploadurl.length()>0)
					HttpUpload.XL_UPLOAD_URL = uploadurl;
				MyAppAplication.setPno(m_pno, false);//记录本地手机号
				MyAppAplication.setPassword(m_editPwd.getText().toString(), false);
				// Only this last save passes true, unlike the earlier saves in this block.
				MyAppAplication.setuser_type(utype, true);//注册成功，就是准用户了
				
		    	onRegisterOK(tipContent);
			} else {
				show_result_dialog("注册失败："+retmsg);
			}
		}
		return;
	}
	
	/**
	 * Shows the server's notice text. The button opens GuideActivity with bEnterMain set, sets
	 * Tips.justRestered and closes this page.
	 */
	void onRegisterOK(String msg) {
		AlertDialog alertDialog = new  
        AlertDialog.Builder(RegActivity.this)  
		.setMessage(msg)  
        .setPositiveButton("开始想聊", new  DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
      			Intent intent = new Intent(RegActivity.this,GuideActivity.class);
      			Bundle bundle = new Bundle();
      			bundle.putBoolean("bEnterMain", true);
      			intent.putExtras(bundle);
      			startActivity(intent);
      			Tips.justRestered = 1;
      			RegActivity.this.finish();
            }
        })  
        .create(); 
		alertDialog.show();
    }
	
	void hide_imm() {
		InputMethodManager imm = (InputMethodManager) getSystemService(  
				INPUT_METHOD_SERVICE);
		// Without current focus there is no window token to pass, so the call is skipped.
		if (imm.isActive() && getCurrentFocus() != null) {
 
			imm.hideSoftInputFromWindow(
					getCurrentFocus().getApplicationWindowToken(),
					0);
		}
	}
	
//------------------------------------------------------------------------------------------------
	private class MyNetTask extends HttpAsyncTask {
		//参数为acticity本身
		MyNetTask(Context context) { super(context); }
	
		/**
		 * Only progress 100 or HTTP_NET_ERROR ends the request. This task dismisses the dialog
		 * before parsing, because parseRet_Reg never dismisses it. The do/while(true) body always
		 * runs exactly once and leaves through the break.
		 */
		void onHttpProgress(byte[] data, int progress) {
			//注意返回码的判断，见HttpAsyncTask内定义 
			if(progress == 100 /*ERR_HTTP_OK*/ 
					|| progress == HTTP_NET_ERROR) {
				do {
					m_MyNetTask = null;
					m_Dialog.dismiss();
					if(progress == 100) {
						parseRet_Reg(data);
					} else {
						show_result_dialog(RegActivity.this.getString(R.string.errmsg_net_error));
					}
					break;
				} while(true);
			}
		}
	}
	
	private class QrySmsNoTask extends HttpAsyncTask {
		//参数为acticity本身
		QrySmsNoTask(Context context) { super(context); }
	
		/**
		 * Final callback of the gateway query; on success the dialog is left to
		 * parseRet_Qry_SmsNo, which dismisses it on failure or keeps it for polling.
		 */
		void onHttpProgress(byte[] data, int progress) {
			//注意返回码的判断，见HttpAsyncTask内定义 
			if(progress == 100 /*ERR_HTTP_OK*/ 
					|| progress == HTTP_NET_ERROR) {
				do {
					m_QrySmsNoTask = null;
					if(progress == 100) {
						parseRet_Qry_SmsNo(data); //会取消等待对话框
					} else {
						m_Dialog.dismiss();
						show_result_dialog(RegActivity.this.getString(R.string.errmsg_net_error));
					}
					break;
				} while(true);
			}
		}
	}
	
	private class QryTask extends HttpAsyncTask {
		//参数为acticity本身
		QryTask(Context context) { super(context); }
	
		/**
		 * Final callback of each phone-number poll; clearing m_QryTask first means the field
		 * refers only to a request still in flight.
		 */
		void onHttpProgress(byte[] data, int progress) {
			//注意返回码的判断，见HttpAsyncTask内定义 
			if(progress == 100 /*ERR_HTTP_OK*/ 
					|| progress == HTTP_NET_ERROR) {
				do {
					m_QryTask = null;
					if(progress == 100) {
						parseRet_Qry(data); //会取消等待对话框
					} else {
						m_Dialog.dismiss();
						show_result_dialog(RegActivity.this.getString(R.string.errmsg_net_error));
					}
					break;
				} while(true);
			}
		}
	}
	
	//-------------------------------------------------------------------------
	//发短信
	PendingIntent paIntent;
	SmsManager smsManager;
	// 发短信
	boolean send_sms(String dst_pno, String text) {
		try {
			smsManager.sendTextMessage(dst_pno, null, text, paIntent, null);
		} catch(Exception e) {
			Log.e(TAG, "sendTextMessage Exception");
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * getSubscriberId returns null when no SIM is available, and register() treats that as "no SIM
	 * card". The else branch only assigns null again.
	 */
	String get_imsi() {
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
		String imsi = mTelephonyMgr.getSubscriberId(); 
		if(imsi!=null) {
			Log.i("IMSI", imsi);
		} else {
			//无手机卡
			imsi = null;
		}
		return imsi;
	}
	
}
