/*
 * Shows a withdrawal form built from the five InfoItem rows in m_items. The name, card, city and
 * bank rows are filled from myxiangliaozhanghu. onClick routes taps: the protocol link opens
 * ProtocolActivity, the cash row opens a numeric input dialog, and submit runs onClickSubmit.
 * onClickSubmit checks the amount against a minimum, the available balance and multiples of 100.
 * It then sends the amount with the user id through SubmitInfoTask to XL_CASH_URL behind a
 * cancellable progress dialog. The task's callback parses the JSON reply and reports the result in
 * a toast.
 */
package com.xl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Withdrawls extends Activity implements View.OnClickListener{

	private final String LOG_TAG="Withdrawls";
	TextView protocol;
	Button submit;
	/**
	 * Kept as a field so the progress dialog's cancel listener can reach the running request.
	 */
	SubmitInfoTask submitTask;
	ProgressDialog submittingdialog;
	public Withdrawls() {
		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.withdrawls);
		// m_items is a field initializer, so it is filled before onCreate runs. Every row gets
		// this as its listener, but onClick acts only on the cash row.
		for (int i = 0 ; i < m_items.length; i++)
		{
			m_items[i].layout = findViewById(m_items[i].id);
			m_items[i].layout.setOnClickListener(this);
			
			// Each row layout must be a LinearLayout holding children with the ids icon, tag and
			// content.
			ImageView ricon = (ImageView) ((LinearLayout)m_items[i].layout).findViewById(R.id.icon);
			TextView tag = (TextView) ((LinearLayout)m_items[i].layout).findViewById(R.id.tag);
			TextView value = (TextView) ((LinearLayout)m_items[i].layout).findViewById(R.id.content);
			tag.setText(m_items[i].tag);
			// Rows are labelled with a choose or input prompt according to chooseoredit, before
			// setItemValue overwrites some of them.
			if (m_items[i].chooseoredit == 0)
			{
				value.setText("请选择");
			}
			else if (m_items[i].chooseoredit == 1)
			{
				value.setText("请输入");
			}
			// The right-hand icon is shown only on the cash row, the one row that opens a dialog.
			if (m_items[i].id == R.id.cash)
			{
				ricon.setVisibility(View.VISIBLE);
				
			}
			else
			{
				ricon.setVisibility(View.GONE);
			}
			
		}
		protocol = (TextView)findViewById(R.id.protocol);
		submit = (Button)findViewById(R.id.submit);

		
		// The protocol text is underlined so it reads as a tappable link.
		protocol.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG ); 
		
		// Values are written by view id through setItemValue, which is given the whole m_items
		// array.
		ViewShopInfo.setItemValue(R.id.name, myxiangliaozhanghu.name,m_items);
		ViewShopInfo.setItemValue(R.id.card, myxiangliaozhanghu.card,m_items);
		protocol.setOnClickListener(this);
		submit.setOnClickListener(this);
		ViewShopInfo.setItemValue(R.id.site, ShopInfo.getAddrString(myxiangliaozhanghu.site, false), m_items);
		ViewShopInfo.setItemValue(R.id.bank, OpenShop_3.getBankName(myxiangliaozhanghu.bank, this), m_items);
	}
	@Override
	public void onClick(View v) {
		if(v == protocol)
		{
			Intent intent = new Intent(Withdrawls.this,ProtocolActivity.class);
			Bundle bundle = new Bundle();  
			bundle.putString("type", "shop");
			intent.putExtras(bundle);
			startActivity(intent); 
	        
		}
		else if(v.getId() == R.id.cash){
				 
			 // Index 4 is the cash entry, so reordering m_items would change which item the dialog
			 // edits.
			 InfoItem item = m_items[4];
			 
			 String text = ViewShopInfo.getItemValue(v.getId(), m_items);
			 
			 // A numeric current value becomes the dialog's default; anything else, such as the
			 // initial prompt, gives an empty default.
			 if (ShopInfo.isNumeric(text))
				 showInputDialog(text, item.chooseTitle, item);
			 else
				 showInputDialog("", item.chooseTitle, item);

		}
		else if(v == submit)
		{
			onClickSubmit();
		}
		
	}

    InfoItem m_items[] = {
    		new InfoItem("name", "姓名:", R.id.name, 101, "输入昵称", -1, 0, 10),
    		new InfoItem("site", "城市:", R.id.site, 100, "请选择性别", -1, R.array.sexs, 0),
            new InfoItem("bank", "开户行:", R.id.bank, 100, "请选择年龄", -1, R.array.ages, 0),
            new InfoItem("card", "卡号:", R.id.card, 100, "请选择年龄", -1, R.array.ages, 0),
            new InfoItem("cash", "兑现银币数:", R.id.cash, 1, "请输入兑换金额", -1, R.array.ages, 4)
    };
    
    void onClickSubmit() {
    		
    		String cash = ViewShopInfo.getItemValue(R.id.cash, m_items);
    		
    		// The checks run in order. For example, with a balance of 500, the value 150 fails the
    		// minimum and 250 fails the multiple-of-100 check. 300 passes and is sent.
    		if(cash.equals(""))
    		{
    			Toast.makeText(this.getApplicationContext(), "请输入你要兑现的金额",
    					Toast.LENGTH_SHORT).show();	
    		}
    		else if(ShopInfo.isNumeric(cash))
    		{
    			int icash = Integer.valueOf(cash);
    	  
    	    	if(icash < 200 )
    	    	{
    	    		Toast.makeText(this.getApplicationContext(), "单笔兑现金额不能低于200银币！",
        					Toast.LENGTH_SHORT).show();	 
    	    	}
    	    	else if( icash > myxiangliaozhanghu.cancash)
    	    	{
    	    		Toast.makeText(this.getApplicationContext(), "余额不足！",
        					Toast.LENGTH_SHORT).show();	
    	    	}
    	    	else if(icash % 100 != 0)
    	    	{
    	    		Toast.makeText(this.getApplicationContext(), "只能兑100银币的整数倍",
        					Toast.LENGTH_SHORT).show();	
    	    	}
    	    	else
    	    	{
    	    		CharSequence strDialogTitle = "提现";
    	    		CharSequence strDialogBody = "正在申请提现，请稍候";
    	    		 
       	    		// The request starts before the progress dialog is shown.
       	    		submitTask = new SubmitInfoTask(this);
                    submitTask.addParam("encashNo", "" + icash);
                    submitTask.addParam("uid",MyAppAplication.getName());
                   	submitTask.execute(HttpAsyncTask.XL_CASH_URL);

        	    	submittingdialog=ProgressDialog.show(Withdrawls.this,
    	    				strDialogTitle,strDialogBody);
    	    		// Cancelling the dialog cancels the task as well.
    	    		submittingdialog.setCancelable(true);
       	    		submittingdialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
    					@Override
    					public void onCancel(DialogInterface dialog) {
    						submitTask.cancel(true);
    						Log.i(LOG_TAG, "submit info cancel");			
    					} 		  
    	    		});
    	    	}
    		}
    		else
    		{
    			Toast.makeText(this.getApplicationContext(), "非法输入",
    					Toast.LENGTH_SHORT).show();	
    		}
    	}
    class SubmitInfoTask extends HttpAsyncTask {
		SubmitInfoTask(Context c) {
			super(c);
		}  
		@Override
		void onHttpProgress(byte[] data, int progress) {	
			// The base handler runs first for every progress value; this override then handles the
			// dialog and the reply.
			super.onHttpProgress(data, progress);
			// A network error or timeout only closes the dialog here.
			if (progress == HTTP_NET_ERROR || progress == HTTP_TIME_OUT)
				submittingdialog.dismiss();
			if (progress == 100) {
				try {
					JSONTokener jsonParser = new JSONTokener(new String(data)); 
	    			JSONObject jobj = (JSONObject)jsonParser.nextValue();
	    			// ret is read as a string, so the reply passes only when it is exactly "0".
	    			String retcode = jobj.getString("ret");
	    			Log.i(LOG_TAG, "getinforet="+retcode);
	    			if (retcode.equals("0"))
	    			{
	    				submittingdialog.dismiss();
	    				Toast.makeText(Withdrawls.this.getApplicationContext(), "申请提现成功，我们将在月结日将资金打入你的银行账户！",
	        					Toast.LENGTH_SHORT).show();	 
	    			}
	    			else
	    			{
	    				String retmsg = jobj.getString("retmsg");
	    				submittingdialog.dismiss();
	    				Toast.makeText(Withdrawls.this.getApplicationContext(), retmsg,
	        					Toast.LENGTH_SHORT).show();	
	    			}
				} catch (JSONException e) {
					e.printStackTrace();
					submittingdialog.dismiss();
					super.onHttpProgress(null, HTTP_NET_ERROR);
				} catch (Exception e) {
					e.printStackTrace();
					submittingdialog.dismiss();
					super.onHttpProgress(null, HTTP_NET_ERROR);
				}
			}
		}			
		@Override
		protected void onPostExecute(byte[] result) {
			super.onPostExecute(result);
		}
    }

    /**
     * The numeric, single-line input is limited to item.max_length characters. The row is updated
     * and marked edited only when the text differs from the default, so confirming an unchanged
     * "300" changes nothing.
     */
    void showInputDialog(String def, String title, InfoItem item) {
		final EditText et = new EditText(this);
		final String defValue = def;
		final InfoItem targetItem = item;
 		et.setInputType(InputType.TYPE_CLASS_NUMBER); 
 		et.setSingleLine();
		InputFilter[] filters = new InputFilter[1];
		filters[0] = new InputFilter.LengthFilter(item.max_length);
		et.setFilters(filters);
		new AlertDialog.Builder(this).setTitle(title)
		.setView(et)
		.setPositiveButton("确定",		
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				String text = et.getText().toString();
				if (!text.equals(defValue))
				{
					targetItem.edited = true;
					ViewShopInfo.setItemValue(targetItem.id, text, m_items);
				}
			}
		}).setNegativeButton("取消", null).show();
	}

}
