/*
 * Shows the user's account balances and links to the recharge, cash-out and record screens. Every
 * onResume, and each tap on the refresh view, starts DownloadWebPageTask. That task posts the
 * session id off the UI thread, passes the JSON reply to parseFundRet, and lets onPostExecute fill
 * the balance labels or show a failure dialog. parseFundRet also caches payout details in static
 * fields that the cash-out button checks. If any of those details is missing, the button opens
 * OpenShop_3 and registers Listener, whose broadcast then opens Withdrawls.
 */
package com.xl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

//我的账户
public class myxiangliaozhanghu extends Activity {
TextView m_total;
TextView m_canuse;
TextView m_cancash;
TextView m_button1;
TextView m_button2;
TextView m_callrecord;
TextView m_anserrecord;
TextView m_tvCashrecord;
TextView shuaxin;
ProgressBar shuaxinprogressbar;
/**
 * Receiver for the "com.xl.readytocash" broadcast. It is non-null only while registered, because
 * every unregister path either sets it back to null or replaces it at once.
 */
Listener receiver = null;
/**
 * Waiting view, hidden after every finished fetch. The refresh tap starts a fetch only when this
 * view was found in the layout.
 */
private  View load;
private String netErrMsg="\u8bf7\u6c42\u670d\u52a1\u5668\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u60a8\u7684\u7f51\u7edc\u8bbe\u7f6e\u540e\u91cd\u8bd5";
/**
 * Holds the server's retmsg from the last reply whose ret was not "0". It is written on the
 * background thread in parseFundRet and read in onPostExecute.
 */
private String retmsg;
/**
 * Request code for the OpenShop_3 launch; the step on to Withdrawls arrives through Listener's
 * broadcast.
 */
static final int REQ_SET_CARD = 9987;

/**
 * Payout details cached statically by parseFundRet when a reply carries name and bank. A site of
 * -1 or a null or empty string counts as not yet set when the cash-out button checks them.
 */
public static String name=null;
public static String bank=null;
public static int site=-1;
public static String card= null;
/**
 * Income from the last successful reply, parsed as a float; for example, income "70" gives 70.0.
 */
public static float cancash=0;

public static Activity mActivity;

@Override
public void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
	setContentView(R.layout.myaccount);
	 // Activity that embeds this screen; the failure dialogs and Tips are also built on
	 // getParent() rather than on this activity.
	 mActivity = this.getParent();
	m_total=(TextView)findViewById(R.id.total);
	m_canuse=(TextView)findViewById(R.id.canuse_text);
	m_cancash=(TextView)findViewById(R.id.cancash_text);
	
	m_callrecord=(TextView)findViewById(R.id.callrecord);
	m_anserrecord=(TextView)findViewById(R.id.anserrecord);
	m_tvCashrecord = (TextView)findViewById(R.id.cashrecord);
	
	m_button1=(TextView)findViewById(R.id.canuse_button);
	m_button2=(TextView)findViewById(R.id.cancash_button);
	shuaxin=(TextView)findViewById(R.id.sx);
	load =findViewById(R.id.dengdai);
	shuaxinprogressbar = (ProgressBar)findViewById(R.id.progress);
	Log.d("TAG", "1122tester");
	shuaxin.setOnClickListener(new View.OnClickListener()
	{
		public void onClick(View v)
		{	
			// Swaps the refresh label for the spinner; onPostExecute swaps them back whether the
			// fetch succeeded or failed.
			if(load!=null)
			{
				shuaxin.setVisibility(View.GONE);
				shuaxinprogressbar.setVisibility(View.VISIBLE);
			DownloadWebPageTask task = new DownloadWebPageTask();
			task.execute(new String[] { "http://192.168.202.1:8080//myWebservice//services//MyTest" }); 
			}
		}
	});
	
	m_callrecord.setOnClickListener(new View.OnClickListener()
	{
		public void onClick(View arg0)
        {
			Intent myintent = new Intent(myxiangliaozhanghu.this,consumerecored.class);
			myxiangliaozhanghu.this.startActivity(myintent);
			
        }
	});
	
	m_tvCashrecord.setOnClickListener(new View.OnClickListener()
	{
		public void onClick(View arg0)
		{
			Intent myintent = new Intent(myxiangliaozhanghu.this,CashRecord.class);
			myxiangliaozhanghu.this.startActivity(myintent);
		}
	});
	
	m_anserrecord.setOnClickListener(new View.OnClickListener()
	{

		public void onClick(View v)
		{
			Intent myintent = new Intent(myxiangliaozhanghu.this,yingyejilu.class);
			myxiangliaozhanghu.this.startActivity(myintent);
		}
		
	});
	
	
	
	
	//我要充值
	m_button1.setOnClickListener(new View.OnClickListener()
	{

		public void onClick(View arg0)
		{
			
			Intent myintent = new Intent(myxiangliaozhanghu.this,PayChooseActivity.class);
			myxiangliaozhanghu.this.startActivity(myintent);
		}
		
	});
	
	//我要兑现 ：判断是否已设置兑现信息，若无，先去设置
	m_button2.setOnClickListener(new View.OnClickListener()
	{

		public void onClick(View v)
		{
			
			// Any one of four gaps sends the user to setup first: name null or empty, bank failing
			// OpenShop_3.bankCodeCheck, site still -1, or card null or empty.
			if((name==null||name.equals(""))||(!OpenShop_3.bankCodeCheck(bank))||(site==-1)||(card==null||card.equals("")))
			{
				Intent myintent =new Intent(myxiangliaozhanghu.this,OpenShop_3.class);
				myintent.putExtra("reqtype",2);
				myxiangliaozhanghu.this.startActivityForResult(myintent,REQ_SET_CARD);
				// Drops a receiver left from an earlier tap before registering a new one, so only
				// one Listener answers the broadcast and Withdrawls starts once.
				if(receiver!=null) unregisterReceiver(receiver);
				receiver = new Listener();
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.xl.readytocash");
				myxiangliaozhanghu.this.registerReceiver(receiver,filter);
			}
			else
			{
				Intent myintent = new Intent(myxiangliaozhanghu.this,Withdrawls.class);
				myxiangliaozhanghu.this.startActivity(myintent);
			}
		}
		
	});
	
	
	// For user type "1", the cash-out section and the answer and cash record entries are hidden.
	if(MyAppAplication.getuser_type().equals("1"))
	{
		RelativeLayout cancash =(RelativeLayout)findViewById(R.id.cancash);
		cancash.setVisibility(View.GONE);
		m_anserrecord.setVisibility(View.GONE);
		m_tvCashrecord.setVisibility(View.GONE);
	}
	
	Tips t= new Tips(this.getParent());
	t.showTipAccount();
}

protected void onDestroy()
{
	super.onDestroy();
	
	// Unregisters here in case the broadcast never came, since a receiver registered by this
	// activity must not outlive it.
	if(receiver!=null)
	{
	unregisterReceiver(receiver);
	receiver = null;
	}
}

protected void onResume()
{
	
	// Refreshes on every return to the screen, including the first show after onCreate, so
	// balances changed in screens opened from here are reloaded.
	DownloadWebPageTask task = new DownloadWebPageTask();
	task.execute(new String[] { "http://192.168.202.1:8080//myWebservice//services//MyTest" });
	
	
	super.onResume();
}

/**
 * Fills map from the JSON reply. On ret "0" it copies ret, uid, consume and income and updates the
 * static payout fields; otherwise it stores ret and keeps retmsg. If parsing fails before any put,
 * map stays empty, and onPostExecute treats that as a failure.
 */
void parseFundRet(String strresult,Map<String,String>map)
{
	try 
	{
		JSONTokener jsonParser = new JSONTokener(strresult);
		JSONObject jobj = (JSONObject) jsonParser.nextValue();
		//获取josn中的ret返回值
		String stranswer = jobj.getString("ret");
		
		if(stranswer.equals("0"))
		{
			String struid = jobj.getString("uid");
			String strcousume=jobj.getString("consume");//消费金额
			String strincome = jobj.getString("income");//收入金额
			map.put("ret", stranswer);
			map.put("uid",struid);
			map.put("consume", strcousume);
			map.put("income", strincome);
			
			cancash = Float.valueOf(strincome);
			
			if(jobj.has("name") &&jobj.has("bank"))
			{
			name =jobj.getString("name");
			bank =jobj.getString("bank");
			site = ShopInfo.getIntFromJson(jobj,"site",-1);
			card = jobj.getString("card");
			
			}
		
		}
		else
				
		{
			map.put("ret", stranswer);
			retmsg =jobj.getString("retmsg");
		}
	}
	catch (JSONException e) 
	{	
		e.printStackTrace();
	}
}
private class DownloadWebPageTask extends AsyncTask<String, Void, Map<String,String>> 
{
	
@Override
protected Map<String, String> doInBackground(String... urls) 
{
	Log.d("TAG","1134");
	Map<String,String> mapresult=null;
	if(urls.length!=0)
	{
		
		// The url argument is only checked for being non-empty; the request goes to
		// HttpAsyncTask.XL_QRY_FUND_URL with the session id appended as sid.
		String httpUrl =HttpAsyncTask.XL_QRY_FUND_URL;
		
		httpUrl=httpUrl+"sid="+MyAppAplication.getsessionsid();
		// the session id is masked in the log
		Log.d("Account",httpUrl.substring(0,httpUrl.indexOf("sid="))+"sid=***");
		
		HttpPost httpRequest=new HttpPost(httpUrl);//建立http请求对象
	
		// The form body is empty, so the session id travels only in the query string.
		List<NameValuePair> params=new ArrayList<NameValuePair>();//建立参数队列
		try
		{
			HttpEntity httpentity = new UrlEncodedFormEntity(params, "UTF-8");//设置参数实体
			httpRequest.setEntity(httpentity);                                                                                                  
			HttpClient httpclient= new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);//获得相应对象
			HttpEntity httpgetentity = httpResponse.getEntity();
			
			if(httpgetentity != null)
			{
				//获取响应内容
				String strResult = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
				// the holder's name, bank and card stay out of the log
				Log.d("Account","fund answered");
				// The map exists only once a response body arrived, so a null result in
				// onPostExecute means there was no usable answer from the network.
				mapresult = new HashMap<String,String>();
				parseFundRet (strResult,mapresult);
				
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	// Stays null when urls was empty, the request threw, or the response had no entity.
	return mapresult;
}
protected void onPostExecute(Map<String,String> result)
{
	// Placeholders kept on failure, so the labels show blanks instead of numbers.
	String sum="  ";
	String consume="  ";
	String income="  ";
	if(result == null)
	{
		AlertDialog.Builder builder= new AlertDialog.Builder(myxiangliaozhanghu.this.getParent());
		builder.setMessage(netErrMsg).setCancelable(false).setTitle("\u5931\u8d25").setPositiveButton("\u786e\u5b9a",new DialogInterface.OnClickListener()
				{public void onClick(DialogInterface dialog,int id){dialog.cancel();}});
		builder.show();
	}
	else if(result.size()==0||!result.get("ret").equals("0"))
	{
		AlertDialog.Builder builder= new AlertDialog.Builder(myxiangliaozhanghu.this.getParent());
		String msg;
		if(retmsg==null ||retmsg.equals(""))
		msg=  netErrMsg;
		else
		msg =  retmsg;
		builder.setMessage(msg).setCancelable(false).setTitle("\u5931\u8d25").setPositiveButton("\u786e\u5b9a",new DialogInterface.OnClickListener()
				{public void onClick(DialogInterface dialog,int id){dialog.cancel();}});
		
		builder.show();
	}
	else
	{
	consume =result.get("consume");
	income =result.get("income");
	// consume and income are integer strings summed for the total; for example, "30" and "70" give
	// "100".
	int i=Integer.parseInt(consume);
	int j=Integer.parseInt(income);
	sum=String.valueOf(i+j);
	}
	
	// The labels are rewritten on every result, success or not.
	m_total.setText("\u8d26\u6237\u603b\u91d1\u989d:"+sum+"\u94f6\u5e01");
	m_canuse.setText("\u53ef\u6d88\u8d39\u91d1\u989d:"+consume+"\u94f6\u5e01");
	m_cancash.setText("\u53ef\u5151\u73b0\u91d1\u989d:"+income+"\u94f6\u5e01");
	m_callrecord.setText("\u62e8\u6253\u8bb0\u5f55");
	m_anserrecord.setText("\u63a5\u542c\u8bb0\u5f55");
	m_button1.setText("\u6211\u8981\u5145\u503c");
	m_button2.setText("\u6211\u8981\u5151\u73b0");
	
	shuaxin.setVisibility(View.VISIBLE);
	shuaxinprogressbar.setVisibility(View.GONE);
	load.setVisibility(View.GONE);
}
}

/**
 * Fired by the "com.xl.readytocash" broadcast registered before OpenShop_3 opens. It starts
 * Withdrawls and unregisters itself, so a later broadcast is ignored.
 */
public class Listener extends BroadcastReceiver
{
	Context mcontext;
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent i = new Intent(myxiangliaozhanghu.this,Withdrawls.class);
		myxiangliaozhanghu.this.startActivity(i);
		
		if(receiver != null)
		{
			unregisterReceiver(receiver);
			receiver = null;
		}
		
	}

}
}
