/*
 * Runs one HTTP request per task on a background thread and hands the response bytes back on the
 * UI thread. Callers add form pairs with addParam, can set m_postData, then execute with a base
 * URL. doInBackground appends the URL-encoded pairs as a query string, sends the request, and
 * reads the body into m_RecvBytes while publishing (total, received) progress. Failures are
 * published as HTTP_NET_ERROR, which onProgressUpdate routes to onHttpProgress to show an alert. A
 * complete body first goes through dataPreProcess, and only if that does not take over is it
 * passed to onHttpProgress with progress 100.
 */
package com.xl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpAsyncTask extends AsyncTask<String, Integer, byte[]> {
	private final String LOG_TAG = "HttpAsyncTask";
	/**
	 * Read once when the class is initialised, so the xl.server property must be set before this
	 * class is first used. The .do endpoints below are built from it, each ending in '?' so
	 * reqParamToString output can be appended directly.
	 */
	public static final String IP = System.getProperty("xl.server", "http://app.example");

	public static final String REQ_LIST_URL = IP + "/xl/qry_users.do?";
	public static final String XL_LOGIN_URL = IP + "/xl/login.do?";
	public static final String XL_LOGOUT_URL = IP + "/xl/logout.do?";
	public static final String XL_REG_URL = IP + "/xl/reg.do?";
	public static final String XL_GET_PWD_URL = IP + "/xl/get_pwd.do?";
	public static final String XL_CHG_PWD_URL = IP + "/xl/chg_pwd.do?";
	public static final String XL_BIND_PNO_URL = IP + "/xl/bind_pno.do?";
	public static final String XL_QRY_PNO_URL = IP + "/xl/qry_pno.do?";
	public static final String XL_QRY_SMS_NO_URL = IP +"/xl/qry_sms.do?";
	public static final String XL_GET_INFO_URL = IP + "/xl/qry_binfo.do?";
	public static final String XL_SAVE_INFO_URL = IP + "/xl/chg_info.do?";
	public static final String XL_CALLL_URL = IP + "/xl/clientCall/doCall.do?";
	public static final String XL_MM_PAY_URL = IP +"/xl/mm_pay.do?";
	public static final String XL_CHARGE_URL = IP + "/xl/prepaid.do?";
	public static final String XL_QRY_CHARGE_URL = IP + "/xl/qry_pay.do?";
	public static final String XL_QRY_INCOME_URL = IP + "/xl/qry_income.do?";
	public static final String XL_QRY_CONSUME_URL = IP + "/xl/qry_consume.do?";
	public static final String XL_CASH_URL= IP + "/xl/reg_encash.do?";
	public static final String XL_BONUS_INFO = IP + "/xl/qry_pay_bonus.do?";
	public static final String XL_QRY_FUND_URL = IP + "/xl/qry_fund.do?";
	public static final String XL_OPEN_SHOP = IP + "/xl/reg_shop.do?";
	public static final String XL_ADD_PIC = IP + "/xl/add_photo.do?";
	public static final String XL_DEL_PIC = IP + "/xl/del_photo.do?";
	public static final String SET_CARD = IP + "/xl/set_card.do?";
	public static final String XL_CHG_HEAD = IP + "/xl/chg_head.do?";
	/**
	 * Unlike the other endpoints this one is not built from IP, so setting xl.server leaves it
	 * unchanged.
	 */
	public static final String UPLOAD_FILE_URL = "http://file.app.example:8099/upload";
	public static final String XL_CASH_RECORD = IP + "/xl/qry_encash.do?";
    public static final String XL_CHG_VOICE =IP + "/xl/chg_voc.do?";
    public static final String XL_FEED_BACK = IP + "/xl/feedback.do?";
    public static final String XL_SEND_MSG =IP + "/xl/send_msg.do?";
    public static final String XL_QRY_KEY_URL = IP + "/xl/qry_key.do?";
    public static final String XL_RECV_MSG = IP + "/xl/recv_msg.do?";
    /**
     * Marker values sent in the first progress slot instead of a content length; onProgressUpdate
     * and onHttpProgress compare against them to tell failures from progress.
     */
    public static final  int  HTTP_NET_ERROR = 0x0FFFFFF0;
    public static final  int  HTTP_TIME_OUT = 0x0FFFFFF1;
    /**
     * Both timeouts are in milliseconds and are applied to every connection in doInBackground.
     */
    public static final int MS_CONNECT_TIMEOUT = 30000;
    public static final int MS_READ_TIMEOUT = 30000;

	Context m_context;
	/**
	 * Form pairs in insertion order; the constructor puts sid first.
	 */
	List<NameValuePair> m_params = new ArrayList<NameValuePair>();
	/**
	 * Optional raw body; when non-null it forces POST and is written after connect.
	 */
	byte[] m_postData=null;
	String m_url;
	/**
	 * Response buffer sized to the full body length before reading; it may be only partly filled
	 * if the stream ends early or the task is cancelled.
	 */
	byte[] m_RecvBytes=null;
	/**
	 * Set true only when every expected byte was read; onPostExecute delivers nothing otherwise.
	 */
	boolean m_dataok =false;
	HttpAsyncTask(Context context){
		m_context = context;
		// Every request carries the session id as its first parameter.
		m_params .add(new BasicNameValuePair("sid", MyAppAplication.getsessionsid()));
	}
	
	void addParam(String key, String value){
		m_params.add(new BasicNameValuePair(key, value));
	}
	
	/**
	 * Builds the query string by letting UrlEncodedFormEntity encode the pairs in UTF-8 as
	 * key=value joined with '&', then reading that content back; returns an empty string if
	 * encoding or reading fails.
	 */
	String reqParamToString(){
		String strContent="";
        try {            
             UrlEncodedFormEntity httpentity = new UrlEncodedFormEntity(m_params,"UTF-8");  
             InputStream is = httpentity.getContent();  
             StringBuffer out = new StringBuffer();  
             byte[] b = new byte[4096];  
             for (int n; (n = is.read(b)) != -1;) {  
            	 out.append(new String(b, 0, n));  
             }  
             strContent = out.toString();  
              
        } catch (UnsupportedEncodingException e) {            
             e.printStackTrace();  
        } catch (IllegalStateException e) {            
             e.printStackTrace();  
        } catch (IOException e) {            
             e.printStackTrace();  
        }
        return strContent;
	}

	/**
	 * paraurl[0] is the base URL, expected to end in '?' as the constants do. After an exception
	 * the current m_RecvBytes is still returned, possibly partial, so callers must rely on
	 * m_dataok rather than a non-null result.
	 */
	@Override
	protected byte[] doInBackground(String... paraurl) {
		Log.i(LOG_TAG, "doInBackground");
		// Cleared first so every early return or exception leaves the result marked incomplete.
		m_dataok =false;
		try {
			m_url = paraurl[0];
			// With no active connection the task stops before any URL is built and reports
			// HTTP_NET_ERROR.
			if(!isNetworkAvailable(m_context)){
				Log.e(LOG_TAG, "isNetworkAvailable==false");
				publishProgress(HTTP_NET_ERROR,0);
				return null;
			}
			String fullurl = m_url + reqParamToString();
			// The query string carries the session id, so only the base url is logged
			Log.i(LOG_TAG, "url=" + m_url);
			
			URL url = new URL(fullurl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			// The constructor adds the sid pair, so with the list as built here this takes the
			// POST branch; the parameters still travel in the URL and the body is m_postData, if
			// any.
			if(m_params.size()>0 ||(m_postData!=null && m_postData.length>0)){
				con.setDoOutput(true);
				con.setRequestMethod("POST");
			}
			else
			{
				con.setRequestMethod("GET");
			}
			
			con.setUseCaches(false);
			con.setInstanceFollowRedirects(true);
			
			con.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			con.setConnectTimeout(MS_CONNECT_TIMEOUT); 
			con.setReadTimeout(MS_READ_TIMEOUT);
			con.connect();
			Log.i(LOG_TAG, "connect");
			// Written before getInputStream, since reading the response completes the request.
			if(m_postData!=null){

				OutputStream out = con.getOutputStream();
				out.write(m_postData);
			}

			InputStream is = con.getInputStream();
			// Read Server Response
			int maxSize = con.getContentLength();
			// getContentLength is -1 when the server gives no length; the body is then buffered
			// fully so maxSize becomes its real size and the same copy loop runs over a
			// ByteArrayInputStream.
			if (maxSize < 0) {
				// No length given (chunked or compressed body): read it all, then copy it as below
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				for (int n; (n = is.read(buf)) != -1;) {
					body.write(buf, 0, n);
				}
				is.close();
				is = new ByteArrayInputStream(body.toByteArray());
				maxSize = body.size();
			}
			// An empty body, whether declared or buffered, counts as a network error.
			if (maxSize <= 0) {
				Log.e(LOG_TAG, "error maxSize=" + maxSize);
				con.disconnect();
				publishProgress(HTTP_NET_ERROR,0);
				return null;
			}
			m_RecvBytes = new byte[maxSize];
			// and read the response
			int nowSize = 0;
			// Reads in chunks of at most 1024 bytes, never past maxSize: for maxSize 2500 it asks
			// for 1024, 1024, then 452, after which len becomes 0. A shorter read just advances
			// nowSize less, and the next request is recomputed from what remains.
			int len = maxSize < 1024?maxSize:1024;
			// Stops when len reaches 0 (buffer full), when read returns -1 (stream ended early),
			// or on cancellation checked after each chunk.
			while (len > 0 && (len = is.read(m_RecvBytes, nowSize, len)) != -1) {
				nowSize += len;
				Log.i(LOG_TAG, "data: len=" + len + ","+nowSize + "/" + maxSize);
				// Sends (total, received), e.g. (2500, 1024), which onProgressUpdate turns into
				// 40%.
				this.publishProgress(maxSize, nowSize);
				len = (maxSize - nowSize)<1024 ? (maxSize - nowSize) : 1024;
				if (isCancelled()) {
					Log.i(LOG_TAG, "isCancelled()");
					break;
				}
			}

			is.close();
			con.disconnect();
			// A cancelled partial read leaves m_dataok false without raising the error dialog.
			if (nowSize == maxSize) {
				m_dataok= true;
			} else if (!isCancelled()) {
				Log.e(LOG_TAG, "data not over: " + nowSize + "/" + maxSize);
				publishProgress(HTTP_NET_ERROR,0);
			}

		} catch (MalformedURLException e) {
			Log.e(LOG_TAG, "MalformedURLException");			
			e.printStackTrace();
			publishProgress(HTTP_NET_ERROR,0);
		} catch (IOException e) {
			Log.e(LOG_TAG, "IOException");
			e.printStackTrace();
			publishProgress(HTTP_NET_ERROR, 0);
        }
		// Only bodies under 2048 bytes are logged, decoded with the platform default charset.
		if(m_RecvBytes!=null && m_RecvBytes.length<2048){
			String strforlog = new String(m_RecvBytes);
			Log.i(LOG_TAG, "data"+strforlog);
		}
		return m_RecvBytes;
	}
	
	/**
	 * Runs on the UI thread. Complete data goes to onHttpProgress with 100 only if dataPreProcess
	 * did not handle it; incomplete data produces no call here, since errors were already reported
	 * through progress.
	 */
	@Override
	protected void onPostExecute(byte[] result) {
		Log.i(LOG_TAG, "onPostExecute");
		if(m_dataok && !dataPreProcess(result)){
			onHttpProgress(result, 100);
		}
	}
	
	/**
	 * values[0] is either an error marker or the total size, and values[1] the bytes received.
	 * Only percentages below 100 are forwarded, so the 100 call comes solely from onPostExecute
	 * after the data is verified; e.g. (2500, 2500) gives 100 and is dropped here.
	 */
	protected void onProgressUpdate(Integer... values) {
		int percent = 0;
		if((values[0]==HTTP_NET_ERROR) || (values[0]==HTTP_TIME_OUT)){
			onHttpProgress(null, values[0]);
		}
		else if (values[0]>0) {
			percent = (values[1] * 100) / (values[0]);
			if(percent<100){
				onHttpProgress(m_RecvBytes, percent);
			}
		}
		Log.i(LOG_TAG, "onProgressUpdate=" + percent + "%");
	}
	/**
	 * Shows a dismiss-only alert for the error markers when a context is present; data and
	 * ordinary percentages are ignored in this class.
	 */
	void onHttpProgress(byte[] data, int progress){
		Log.i(LOG_TAG, "progress" + progress);
		if((progress ==HTTP_NET_ERROR) || (progress ==HTTP_TIME_OUT)){
			if(m_context!=null){
				AlertDialog alertDialog = new AlertDialog.Builder(m_context)  
						.setTitle("网络错误")
                        .setMessage("亲，网络不给力哦...")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();								
							}
						})
                        .create();
				alertDialog.show();
			}
		}

	}
 
    /**
     * Returns false when there is no connected active network or the lookup throws.
     */
    public static boolean isNetworkAvailable(Context ctx) {  
        // Without a context the network is assumed to be available
        boolean canuse = true;  
        if (ctx == null) {  
            Log.d("check", "ctx==null");  
        } else {    
            try {
                ConnectivityManager cm = (ConnectivityManager) ctx  
                        .getSystemService(Context.CONNECTIVITY_SERVICE);  
                NetworkInfo info = cm.getActiveNetworkInfo();  
                if (info == null || !info.isConnected()) {  
                    canuse = false;  
                }  
            } catch (Exception e) {
                e.printStackTrace();
                canuse = false;
            }
        }  
        return canuse;  
    }
    /**
     * Parses the body as a JSON object. When its ret field is 102 and a context exists, it starts
     * VoicechatActivity with auto=true and FLAG_ACTIVITY_CLEAR_TOP and returns true, so
     * onPostExecute skips normal delivery. A parse failure, a non-object value, null data or a
     * missing ret all return false.
     */
    boolean dataPreProcess(byte[] data)
    {
		try {
			JSONTokener jsonParser = new JSONTokener(new String(data));
			JSONObject jobj = (JSONObject) jsonParser.nextValue();
			int retcode = jobj.getInt("ret");
			Log.i(LOG_TAG, "getinforet=" + retcode);
			if(retcode == 102 && m_context != null)
			{
				Intent intent=new Intent(m_context, VoicechatActivity.class);
				intent.putExtra("auto", true);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				m_context.startActivity(intent);
				return true;
			}
			
		} catch (JSONException e) {

		}
		catch (Exception e) {
		}
		return false;
    }
}
