/*
 * Lets the user rate a call record, identified by the "CALL_NO" extra, with one to three stars and
 * an optional remark. Clicks flow through onClick: the star views set rating, and the submit view
 * calls next, which locks further clicks and starts DownloadWebPageTask. The task posts the rating
 * to the assess endpoint, and jiexi turns the JSON reply into a map. onPostExecute shows the
 * outcome in a custom toast, and the handler closes the activity two seconds later.
 */
package com.xl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DIalogActivity extends Activity implements View.OnClickListener{
	
		TextView text1;
		TextView text2;
		TextView text3;
		TextView text4;
		EditText etContent = null;
		String httpUrl = "";
		private String callNo = null;
		/**
		 * Code sent to the server as atype: 0 means nothing chosen yet, 1 good, 2 medium and 3
		 * poor; onClick maps the star count to it in reverse.
		 */
		private int rating = 0;
		/**
		 * Set once a submission starts; from then on onClick ignores every click, so the rating
		 * cannot change while the request runs.
		 */
		private boolean pingfening = false;
		
		/**
		 * Any message closes the activity; onPostExecute posts one after a two-second delay so the
		 * toast is seen first.
		 */
		Handler handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				close();
				super.handleMessage(msg);
			}
			
		};
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.bill_dialog);
			// getExtras() is dereferenced directly, so the activity must be started with an extras
			// bundle.
			callNo = getIntent().getExtras().getString("CALL_NO");
			Log.e("info", "===" + callNo);
			init();
		}

		private void init() {
			text1 = (TextView) findViewById(R.id.pingjia1);
			text2 = (TextView) findViewById(R.id.pingjia2);
			text3 = (TextView) findViewById(R.id.pingjia3);
			text4 = (TextView) findViewById(R.id.pf_button);
			etContent = (EditText) findViewById(R.id.content);
			
			text1.setOnClickListener(this);
			text2.setOnClickListener(this);
			text3.setOnClickListener(this);
			text4.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if (!pingfening) {
			switch (v.getId()) {
			// Filled stars count up with the view, but the stored code counts down: one star sends
			// 3 (poor), two stars send 2, three stars send 1 (good).
			case R.id.pingjia1:
				text1.setBackgroundResource(R.drawable.xing_man);
				text2.setBackgroundResource(R.drawable.xing_kong);
				text3.setBackgroundResource(R.drawable.xing_kong);
				rating = 3;
				break;
			case R.id.pingjia2:
				text1.setBackgroundResource(R.drawable.xing_man);
				text2.setBackgroundResource(R.drawable.xing_man);
				text3.setBackgroundResource(R.drawable.xing_kong);
				rating = 2;
				break;
			case R.id.pingjia3:
				text1.setBackgroundResource(R.drawable.xing_man);
				text2.setBackgroundResource(R.drawable.xing_man);
				text3.setBackgroundResource(R.drawable.xing_man);
				rating = 1;
				break;
			case R.id.pf_button:
				// Submitting needs a chosen star; with an empty remark the user must confirm
				// before next runs with an empty string.
				if (rating != 0) {
					String content = etContent.getText().toString();
					if (content.length() > 0) {
						next(rating, content);
					}else{
						AlertDialog alertDialog = new AlertDialog.Builder(this)
						.setMessage("确定不说点啥?")
						.setPositiveButton("确定", new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								next(rating, "");
							}}).setNegativeButton("取消", new DialogInterface.OnClickListener(){

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
									 
								 }).create();
						alertDialog.show();
					}
				}else{
					// Without a rating, a custom-layout toast asks the user to rate first and
					// nothing is sent.
					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
					View layout = inflater.inflate(R.layout.toast,null);   
					TextView text =  (TextView) layout.findViewById(R.id.toast_message);
					Toast mToast = new Toast(DIalogActivity.this);  
					mToast.setDuration(Toast.LENGTH_LONG);  
					mToast.setView(layout);  
					text.setText("你尚未评分");
					mToast.show();
				}
				break;

			default:
				break;
			}		
			}
		}
		/**
		 * Marks the dialog busy and disables the submit view before the request starts; neither is
		 * reset afterwards, since the activity closes once the reply is shown.
		 */
		private void next(int score,String content) {
			pingfening = true;
			text4.setText("正在评分");
			text4.setClickable(false);
			DownloadWebPageTask task = new DownloadWebPageTask();   
	        task.execute(new String[] { "http://192.168.202.1:8080//myWebservice//services//MyTest" });
			
		}
		private void close(){
			finish();
		}
		/**
		 * Puts "ret" in the map, and "retmsg" only when ret is not "0" (optString gives an empty
		 * string when it is absent); returns null when the text cannot be parsed as a JSON object,
		 * which the caller reports as a network failure.
		 */
		private HashMap<String, Object> jiexi(String strResult) {
			HashMap<String, Object> result = null;
			try {
				JSONObject json = new JSONObject(strResult);
				result = new HashMap<String, Object>();
				String state = json.getString("ret");
				result.put("ret", state);
				if(!state.equals("0")){
					String retmsg = json.optString("retmsg");
					result.put("retmsg", retmsg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}


		private class DownloadWebPageTask extends AsyncTask<String, Void, HashMap<String, Object>> {
			  @Override    
			  protected HashMap<String, Object> doInBackground(String... urls) {
				  HashMap<String, Object> result = null;
				  // With no URL argument nothing is sent, and null reaches onPostExecute.
				  if(urls.length!=0){
					  
					  String content = etContent.getText().toString();
					  // The session id, call number and rating go in the query string, while the
					  // remark travels in the UTF-8 form body as "des".
					  String httpUrl = HttpAsyncTask.IP + "/xl/assess.do?";
					  
					  		 //评价
					  		 httpUrl+= "sid="+MyAppAplication.getsessionsid();
						     httpUrl+= "&call_no="+callNo;
						     httpUrl+= "&atype="+rating;//1好,2中,3差
					     
					  		 /**发送HTTP请求**/
					  		 Log.e("info", "==call_no=" + callNo + "&atype=" + rating);
					  		 HttpPost httpRequest = new  HttpPost(httpUrl); 
					  		 
					  		 List<NameValuePair> params = new ArrayList<NameValuePair>(); 
					  		 params.add(new BasicNameValuePair("des", content)); 
					 
					         //Http post请求
					  		 try {  
					  		 //设置HTTP POST请求参数
					  		 HttpEntity httpentity = null; 
					         httpentity = new UrlEncodedFormEntity(params, "utf8");
					         httpRequest.setEntity(httpentity);
					         HttpClient httpclient = new DefaultHttpClient();
					         // Any exception while encoding, sending or reading the body is only
					         // printed and leaves result null, which onPostExecute shows as a
					         // network failure.
					         HttpResponse httpResponse = httpclient.execute(httpRequest);
					         HttpEntity httpgetentity = httpResponse.getEntity();
					         if (httpgetentity != null) {
					        	 String strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");//解析返回的内容
					        	 result = jiexi(strResult);
					         }
					        } catch (Exception e1) {
					         // 处理错误信息
					         e1.printStackTrace();
					        }
					   
				  }
				return result;
			  }
			 
			  @Override    
			  protected void onPostExecute(HashMap<String, Object> result) {
				  String msg;
				  
				  // A null map means there was no usable reply; otherwise ret "0" is success, and
				  // any other ret shows the server's retmsg.
				  if(result!=null){
						  if(result.get("ret").toString().equals("0")){
							  msg = "评价成功！";
						  }else{
							  String retmsg = result.get("retmsg").toString();
							  msg="评价失败！错误原因："+retmsg;
						  }
				  }else {
					  msg="请求服务器失败，请检查您的网络设置后重试\n";
				  }
				  LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
				  View layout = inflater.inflate(R.layout.toast, null);
				  TextView text =  (TextView) layout.findViewById(R.id.toast_message);
				  
				  Toast mToast = new Toast(DIalogActivity.this);  
				  mToast.setDuration(Toast.LENGTH_LONG);  
				  mToast.setView(layout);      
				  text.setText(msg);
				  mToast.show();
				  
				  // The activity closes two seconds after the toast appears, whatever the outcome.
				  handler.sendEmptyMessageDelayed(0, 2000); 

			  }
			}
}
