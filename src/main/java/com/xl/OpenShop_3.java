/*
 * Collects a real name, bank, bank city and card number and sends them to the card-setting URL. It
 * then either finishes opening the shop or, in cash mode, hands the card details back. The
 * "reqtype" extra picks the mode in onCreate, and REQ_TYPE_CASH retitles the screen and hides the
 * later button. onClickFinish validates the form and starts SubmitInfoTask; an accepted reply
 * either stores the card fields in myxiangliaozhanghu, broadcasts and finishes (cash mode), or
 * chains OpenShopTask, which opens OpenShop_4. onClickLater skips the card and runs OpenShopTask
 * directly, and both paths share the progress dialog submittingdialog.
 */
package com.xl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OpenShop_3 extends Activity 
implements View.OnClickListener
{
	private final String LOG_TAG="OpenShop_2";
	public final int CARD_NUM_MAX_LEN=20;
	/**
	 * m_items[0] is the city row and m_items[1] is the bank row; onClickFinish reads them by these
	 * fixed positions.
	 */
	InfoItem [] m_items=
	{
		new InfoItem("site","",R.id.city,1,null,-1,0,0),//0
		new InfoItem("bank","",R.id.bank,0,"请选择银行",-1,R.array.banks,0),//1
	} 
	; 

	Button m_btnfinish;
	Button m_btnlater;
	EditText m_evname;
	EditText m_evcard;
	OpenShopTask openshoptask;
	/**
	 * These hold the row positions of the last confirmed province and city, used to pre-check the
	 * dialogs; -1 checks nothing.
	 */
	int m_chooseproindex=-1;
	int m_choosecityindex=-1;
	TextView title;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Any value other than REQ_TYPE_CASH runs the open-shop path, since only cash mode is
		// tested for here and in SubmitInfoTask.
		m_req_type=getIntent().getIntExtra("reqtype", REQ_TYPE_OPEN_SHOP);
		setContentView(R.layout.openshop3);
		title=(TextView)findViewById(R.id.title);
		m_btnfinish=(Button)findViewById(R.id.finish);
		m_btnlater=(Button)findViewById(R.id.later);
		m_evname=(EditText)findViewById(R.id.name);
		m_evcard=(EditText)findViewById(R.id.card);
		m_evcard.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CARD_NUM_MAX_LEN)});
		for(int i=0;i<m_items.length;++i)
		{
			m_items[i].layout=findViewById(m_items[i].id);

			m_items[i].layout.setOnClickListener(this); 
			TextView tag=(TextView)((LinearLayout)m_items[i].layout).findViewById(R.id.tag);
			TextView value=(TextView)((LinearLayout)m_items[i].layout).findViewById(R.id.content);
			tag.setText(m_items[i].tag);
			
			{
				value.setText("未选择");
			}
		}
		
		m_btnfinish.setOnClickListener(this);
		m_btnlater.setOnClickListener(this);
		if(m_req_type==REQ_TYPE_CASH)
		{
			title.setText("兑现");
			m_btnlater.setVisibility(View.GONE);
		}
	}
	@Override
	public void onClick(View v) 
	{
		if(v==m_btnfinish)
		{
			onClickFinish();
		}
		else if(m_btnlater==v)
		{
			onClickLater();
		}
		else
		{
			InfoItem item=ViewShopInfo.getInfoItem(v.getId(),m_items);
			if(item!=null)
			{
				// The city row is not a list row; it opens the two-step province and city picker
				// instead of a text input.
				if(item.chooseoredit==0)
					showListDialog(item.choosearrayid,item.chooseTitle,item);
				else if(R.id.city==item.id)
				{
					showChooseProvinceDialog(item);
				}
			}
			
		}
	}
	void onClickLater()
	{
		CharSequence strDialogTitle = "开店";
		CharSequence strDialogBody = "正在完成开店，请稍等";

		// The cancel listener reads openshoptask only when it fires, so assigning the task after
		// the dialog is shown is enough.
		submittingdialog=ProgressDialog.show(this, strDialogTitle, strDialogBody);
		submittingdialog.setCancelable(true);
		submittingdialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{ 
			
			@Override
			public void onCancel(DialogInterface dialog) {
				openshoptask.cancel(true);
				Log.i(LOG_TAG,"submit info cancel");
			} 
	    });
		openshoptask=new OpenShopTask(this);
		openshoptask.addParam("uid",MyAppAplication.getName());
		openshoptask.execute(new String[]{HttpAsyncTask.XL_OPEN_SHOP});
	}
	/**
	 * These fields copy the last submitted card details, and in cash mode SubmitInfoTask passes
	 * them on once the server accepts them.
	 */
	public String name;
	public String bank;
	public int site;
	public String card;
	
	void onClickFinish()
	{
		String inputName=m_evname.getText().toString();
		String inputCard=m_evcard.getText().toString();
		if(inputName.equals(""))
		{
			Toast.makeText(getApplicationContext(), 
					"请输入您的真实姓名!", Toast.LENGTH_SHORT).show();
		}
		else if(m_items[1].edited==false)
		{
			Toast.makeText(getApplicationContext(), 
					"请选择你的开户行", Toast.LENGTH_SHORT).show();			
		}
		else if(m_items[0].edited==false)
		{
			Toast.makeText(getApplicationContext(), 
					"请选择你的开户行城市", Toast.LENGTH_SHORT).show();			
		}
		else if(inputCard.length()<10)
		{
			Toast.makeText(getApplicationContext(), 
					"银行卡提交后不可更改，请输入正确的银行卡卡号！", Toast.LENGTH_SHORT).show();			
		}
		else
		{
			CharSequence strDialogTitle = "设置银行卡";
			CharSequence strDialogBody = "正在提交数据，请稍等 !";
			submitTask=new SubmitInfoTask(this);
			String bankCode="";
			// The bank row's chooseIndex indexes bank_code_tab, so R.array.banks must list its
			// banks in the same order as bank_code_tab.
			bankCode+=bank_code_tab[m_items[1].chooseIndex];
			// Province and city ids are packed as province*100+city and zero-padded to four
			// digits, so province 3 with city 5 gives 305 and is sent as "0305". The edited check
			// above ensures a city pick has set both ids.
			int siteCode=m_province*100+m_city;
			submitTask.addParam(m_items[0].nodename,String.format("%04d", 
					siteCode));
			submitTask.addParam(m_items[1].nodename,bankCode);
			
			submitTask.addParam("name",inputName);
			submitTask.addParam("card", inputCard);
	
			name=inputName;
			bank=bankCode;
			site=siteCode;
			card=inputCard;
			submitTask.execute(new String[]{HttpAsyncTask.SET_CARD});
			
			submittingdialog=ProgressDialog.show(this, strDialogTitle, strDialogBody);
			submittingdialog.setCancelable(true);
			submittingdialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{ 
				
				@Override
				public void onCancel(DialogInterface dialog) {
					submitTask.cancel(true);
					// In open-shop mode the same dialog stays up while OpenShopTask runs, so
					// cancelling must stop whichever task is in flight.
					if(openshoptask!=null)openshoptask.cancel(true);
					Log.i(LOG_TAG,"submit info cancel");
				} 
		    });
		}
				
	}
	
	class SubmitInfoTask extends HttpAsyncTask
	{
		SubmitInfoTask(Context c) {
			super(c);
		}

		@Override
		void onHttpProgress(byte[] result,int progress) 
		{
			super.onHttpProgress(result, progress); 

			if(progress==100)
			{
				try{
					// A parse failure, a reply that is not an object, or a missing "ret" or
					// "retmsg" key falls through to the generic error toast below.
					JSONTokener jsonParser =new JSONTokener(new String(result));
					JSONObject  jobj = (JSONObject)jsonParser.nextValue();

					if(jobj.getString("ret").equals("0"))
					{
						if(m_req_type==REQ_TYPE_CASH)
						{
							submittingdialog.dismiss();
							setResult(RESULT_OK);
							myxiangliaozhanghu.name=name;
							myxiangliaozhanghu.bank=bank;
							myxiangliaozhanghu.site=site;
							myxiangliaozhanghu.card=card;
				        	Intent it = new Intent("com.xl.readytocash");
				        	sendBroadcast(it);
							finish();
							return;
						}
						else
						{
						//完成开店
						openshoptask=new OpenShopTask(OpenShop_3.this);
						openshoptask.addParam("uid",MyAppAplication.getName());
						openshoptask.execute(new String[]{HttpAsyncTask.XL_OPEN_SHOP});
						return;
						}
					}

					String retmsg=jobj.getString("retmsg");
					submittingdialog.dismiss();
					Toast.makeText(getApplicationContext(), 
							""+retmsg, Toast.LENGTH_SHORT).show();
					return;
				}
				catch(JSONException e1)
				{
					e1.printStackTrace();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				submittingdialog.dismiss();
				Toast.makeText(getApplicationContext(), 
						"亲，提交银行卡信息错误了", Toast.LENGTH_SHORT).show();

				return;
			}
		}

	} 
	class OpenShopTask extends HttpAsyncTask
	{
		OpenShopTask(Context c) {
			super(c);
		}
		@Override
		void onHttpProgress(byte[] result,int progress) 
		{
			// Unlike SubmitInfoTask, this does not call the base onHttpProgress, so only the final
			// progress of 100 is acted on.
			if(progress==100)
			{
				try{
					JSONTokener jsonParser =new JSONTokener(new String(result));
					JSONObject  jobj = (JSONObject)jsonParser.nextValue();

					if(jobj.getString("ret").equals("0"))
					{
						// On success OpenShop_4 is started and Tips.justOpenShop is set, while
						// this activity itself stays open.
						Intent intent=new Intent();
						intent.putExtra("src", 2);
						intent.setClass(OpenShop_3.this, OpenShop_4.class);
						startActivity(intent);
						submittingdialog.dismiss();
						Tips.justOpenShop=1;
						return;
					}

					String retmsg=jobj.getString("retmsg");
					submittingdialog.dismiss();
					Toast.makeText(getApplicationContext(), 
							""+retmsg, Toast.LENGTH_SHORT).show();
					return;
				}
				catch(JSONException e1)
				{
					e1.printStackTrace();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				submittingdialog.dismiss();
				Toast.makeText(getApplicationContext(), 
						"开店失败，服务器不响应", Toast.LENGTH_SHORT).show();

				return;
			}
		}
		
	}

	void showChooseProvinceDialog(InfoItem item)
	{
		final CharSequence [] proitems=ViewShopInfo.getProvinceList();
		final InfoItem selected=item;
		final AlertDialog.Builder dlgbuilder=new AlertDialog.Builder(this);
		dlgbuilder.setTitle("选择省份");
		dlgbuilder.setSingleChoiceItems(proitems, m_chooseproindex, 
				new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// The same builder is reused for the city step. Its title and items are replaced,
				// a new dialog is shown, and then the province dialog is dismissed.
				dlgbuilder.setTitle("选择城市:("+String.valueOf(proitems[which])+")");
				final CharSequence [] cityitems=ViewShopInfo.getCityList(
						ViewShopInfo.getProvinceIDByIndex(which));
				// m_province is set only when a city is picked, together with edited, so
				// onClickFinish waits for the city and backing out keeps the earlier site.
				final int province=ViewShopInfo.getProvinceIDByIndex(which);
				final int proindex=which;
				// The city list pre-checks m_choosecityindex from the last pick, even when that
				// pick was in another province.
				dlgbuilder.setSingleChoiceItems(cityitems, m_choosecityindex,
						new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						m_province=province;
						m_chooseproindex=proindex;
						m_city=ViewShopInfo.getCityIDByIndex(m_province,which);
						selected.edited=true;
						m_choosecityindex=which;
						Log.i(LOG_TAG,"pro="+m_province+String.valueOf(proitems[
						           m_chooseproindex])+"cityid="+
						           m_city+String.valueOf(cityitems[which]));
						// The row shows "province-city", built from the names at the chosen
						// positions.
						String str=String.valueOf(proitems[
						           m_chooseproindex])+"-"+
						           String.valueOf(cityitems[which]);
						ViewShopInfo.setItemValue(selected.id, str, m_items);
						dialog.dismiss();
						
					}
				});
				Dialog dlg=dlgbuilder.create();
				dlg.show();
				dialog.dismiss();
			}
		});
		dlgbuilder.create().show();
		
	}
	void showListDialog(int arrayid,String title,final InfoItem item)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Resources res=getResources();
		final CharSequence [] items=res.getStringArray(arrayid);
		builder.setTitle(title);
		builder.setSingleChoiceItems(items, item.chooseIndex, 
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				if(item.chooseIndex!=which)
				{
					String str=""+items[which];

					ViewShopInfo.setItemValue(item.id, str, m_items);
					
					item.chooseIndex=which;
					item.edited=true;
				}
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	SubmitInfoTask submitTask;
	ProgressDialog submittingdialog;
	
	
		 

	public static final String[] bank_code_tab= 
	{ 
	"GS",
	"JS",
	"NY",
	"ZG",
	"ZS",
	"JT",
	"YZ",
	};
	
	/**
	 * This searches the codes one by one for an exact, case-sensitive match.
	 */
	public static boolean bankCodeCheck(String bank)
	{
		for(int i=0;i<bank_code_tab.length;++i)
		{
			if(bank_code_tab[i].equals(bank))return true;
		}
		return false;
	}
	/**
	 * The code maps to the name at the same position in R.array.banks. An unknown code returns a
	 * fixed error text rather than null.
	 */
	public static String getBankName(String bank,Context c)
	{

		CharSequence [] banks=c.getResources().getStringArray(R.array.banks);
		for(int i=0;i<bank_code_tab.length;++i)
		{
			if(bank_code_tab[i].equals(bank))
				return ""+banks[i];
		}
		return "错误的银行编码";
	}

	public static final int REQ_TYPE_OPEN_SHOP=1;
	public static final int REQ_TYPE_CASH=2;
	int m_req_type=REQ_TYPE_OPEN_SHOP;
	/**
	 * The ids of the chosen province and city stay at -1 until the first city is confirmed in
	 * showChooseProvinceDialog.
	 */
	int m_province=-1;
	int m_city=-1;
}
