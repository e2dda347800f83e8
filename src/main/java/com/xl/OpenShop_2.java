/*
 * Collects a nickname, sex, age and category for the shop-opening flow, prefills them from
 * ViewUserInfo, and posts them to the save-info URL. onCreate binds each row of m_items to its
 * layout. onClick opens a row as either a single-choice list or a text input dialog, and both
 * write the shown value and chooseIndex back into the same item. onClickSave validates the rows
 * and turns them into request parameters for SubmitInfoTask. On an accepted reply the task starts
 * VoiceRecord for a result, and a RESULT_OK from it in onActivityResult opens OpenShop_3.
 */
package com.xl;

import android.app.Activity;
import android.app.AlertDialog;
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

public class OpenShop_2 extends Activity 
implements View.OnClickListener
{
	private final String LOG_TAG="OpenShop_2";

	ShopListItem m_ShopListItem;
	/**
	 * The order of rows here is the order in which onClickSave adds parameters. Each row's id must
	 * match a row layout in openshop2 that holds tag and content TextViews, because onCreate casts
	 * the row and looks both up.
	 */
	InfoItem [] m_items=
	{
		new InfoItem("nick","昵称:",R.id.nick,1,"输入昵称",-1,0,10),
		new InfoItem("sex","性别:",R.id.sex,0,"请选择性别",-1,R.array.sexs,0),
		new InfoItem("age","年龄:",R.id.age,0,"请选择年龄",-1,R.array.ages,0),
		new InfoItem("mtkType","选择分类:",R.id.usertype,0,"选择分类",0,R.array.usr_types,0),
	} 
	; 
	Button m_btnnext;
	private final int REQ_RECORD=1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.openshop2);
		
		for(int i=0;i<m_items.length;++i)
		{
			m_items[i].layout=findViewById(m_items[i].id);

			m_items[i].layout.setOnClickListener(this); 
			TextView tag=(TextView)((LinearLayout)m_items[i].layout).findViewById(R.id.tag);
			TextView value=(TextView)((LinearLayout)m_items[i].layout).findViewById(R.id.content);
			tag.setText(m_items[i].tag);
			
			// Rows with chooseoredit 0 open a list dialog in onClick and the others open a text
			// input, so the placeholder matches the kind of entry.
			if(m_items[i].chooseoredit==0)
				value.setText("请选择");
			else
				value.setText("请输入");
		}
		
		//初始化默认选择
		{
			Resources res=getResources();
			// The stored sex is 1-based: id 2 shows sexs[1], while 0 or any id past the end of the
			// array keeps "保密".
			int sexid=ViewUserInfo.sex;
			String [] sexs=res.getStringArray(R.array.sexs);
			String sex="保密";
			if(sexid>=1 && sexid<=sexs.length)
				sex=sexs[sexid-1];
			ViewShopInfo.setItemValue(R.id.nick,ViewUserInfo.name, m_items);
			ViewShopInfo.setItemValue(R.id.sex,sex, m_items);
			ViewShopInfo.setItemValue(R.id.age,ShopInfo.getAgeString(ViewUserInfo.age), m_items);
			ViewShopInfo.setItemValue(R.id.usertype,"情感", m_items);
			
			// These indexes mirror what onClickSave sends back. The sex index sexid-1 is sent as
			// index+1, and the age index age-18 is sent as index+18, so age 25 becomes row 7 and
			// is sent as "25". A stored value of 0 gives -1, which onClickSave rejects until the
			// user picks a row.
			ViewShopInfo.setItemChooseIndex(R.id.sex, sexid-1, m_items);
			ViewShopInfo.setItemChooseIndex(R.id.age, ViewUserInfo.age==0?-1:ViewUserInfo.age-18, m_items);
		}
		m_btnnext=(Button)findViewById(R.id.next);
		m_btnnext.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) 
	{
		if(v==m_btnnext)
		{
			onClickSave();
		}
		else
		{
			InfoItem item=ViewShopInfo.getInfoItem(v.getId(),m_items);
			if(item!=null)
			{
				if(item.chooseoredit==0)
					showListDialog(item.choosearrayid,item.chooseTitle,item);
				else
				{
					// The input dialog starts empty unless the row was already edited here, and
					// showInputDialog only accepts text that differs from this starting value.
					String def="";
					if(item.edited)
						def=ViewShopInfo.getItemValue(v.getId(), m_items);
					showInputDialog(def,item.chooseTitle,item);
				}
			}
			
		}
	}
	@Override
	protected void onActivityResult(int reqcode,int rescode,Intent data)
	{
		final String LOG_TAG="openshop2";
		Log.i(LOG_TAG,"onActivityResultreqcode="+reqcode+", rescode="+rescode);
		switch(reqcode)
		{
		// REQ_RECORD is the request code SubmitInfoTask uses to start VoiceRecord. Only a
		// RESULT_OK reply moves on; any other result leaves this form open.
		case REQ_RECORD:
			if(rescode==RESULT_OK)
			{
				Intent intent=new Intent(this,OpenShop_3.class);
				startActivity(intent);
			}
			break;
		}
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
				// Picking the row that is already checked only closes the dialog. A new row
				// updates the shown text, chooseIndex and edited together.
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
	void showInputDialog(String def,String title,final InfoItem item)
	{
		final EditText et=new EditText(this);
		final String savedDef=def;
		et.setText(def);
		et.setSingleLine();
		et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(item.max_length)});
		new AlertDialog.Builder(this).setTitle(title).setView(et).
		setPositiveButton("确定",new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				String str=et.getText().toString();
				// Text equal to the starting value, including an empty box left empty, changes
				// nothing and leaves edited as it was. "取消" has no listener and just closes the
				// dialog.
				if(!str.equals(savedDef))
				{
					item.edited=true;
					ViewShopInfo.setItemValue(item.id, str, m_items);
				}
			}
		}).
		setNegativeButton("取消", null).show();
		
	}
	SubmitInfoTask submitTask;
	ProgressDialog submittingdialog;
	void onClickSave()
	{
		CharSequence strDialogTitle = "提交个人资料!";
		CharSequence strDialogBody = "正在将资料保存到服务器!";
		// Parameters are added while the rows are checked, so a failed check returns before
		// execute and the partly filled task is dropped. Each press replaces submitTask.
		submitTask=new SubmitInfoTask(this);
		for(int i=0;i<m_items.length;++i)
		{
			if(m_items[i].id==R.id.sex)
			{
				if(m_items[i].chooseIndex==-1)
				{
					Toast.makeText(getApplicationContext(), 
							"请选择你的性别！", Toast.LENGTH_SHORT).show();
					return;
				}
				else
				{
					// Sex is sent 1-based, so row 0 goes out as "1".
					submitTask.addParam(m_items[i].nodename,
							""+(m_items[i].chooseIndex==-1?0:m_items[i].chooseIndex+1));
				}
			}
			else if(m_items[i].id==R.id.age)
			{
				if(m_items[i].chooseIndex==-1)
				{
					Toast.makeText(getApplicationContext(), 
								"请选择你的年龄！", Toast.LENGTH_SHORT).show();
					return;
				}
				else
				submitTask.addParam(m_items[i].nodename,
						""+(m_items[i].chooseIndex==-1?0:m_items[i].chooseIndex+18));
			}
			else if(m_items[i].id==R.id.usertype)
			{
				// Category is sent as its code in ShopInfo.mtk_type_id_array, so row 0 sends "6". An
				// index of -1 sends "0".
				submitTask.addParam(m_items[i].nodename,
						""+(m_items[i].chooseIndex==-1?0:ShopInfo.mtk_type_id_array[m_items[i].chooseIndex]));
			}
			else
			{
				// Any other row, here the nickname, must have a non-empty shown value, which is
				// then read again for the parameter.
				String value=ViewShopInfo.getItemValue(m_items[i].id,m_items);
				if(value==null || value.equals(""))
				{
				Toast.makeText(getApplicationContext(), 
							"请完善你的资料", Toast.LENGTH_SHORT).show();
				return;
				}
				else
				{
					submitTask.addParam(m_items[i].nodename,
							ViewShopInfo.getItemValue(m_items[i].id, m_items));
				}
			}
		}
		
		// The progress dialog is shown after the request starts. Cancelling it cancels the task,
		// and SubmitInfoTask dismisses it on errors, refusals and success.
		submitTask.execute(new String[]{HttpAsyncTask.XL_SAVE_INFO_URL});
		
		submittingdialog=ProgressDialog.show(this, strDialogTitle, strDialogBody);
		submittingdialog.setCancelable(true);
		submittingdialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{ 
			
			@Override
			public void onCancel(DialogInterface dialog) {
				submitTask.cancel(true);
				
				Log.i(LOG_TAG,"submit info cancel");
			} 
	    });

	}
	
	class SubmitInfoTask extends HttpAsyncTask
	{
		SubmitInfoTask(Context c) {
			super(c);
		}

		@Override
		void onHttpProgress(byte[] result,int progress) 
		{
			// A network error shows the base class's error dialog and closes the progress dialog.
			// A progress of 100 moves on when the reply has ret 0; a refusal shows its message.
			super.onHttpProgress(result, progress);
			if(progress==HTTP_NET_ERROR || progress==HTTP_TIME_OUT)
			{
				submittingdialog.dismiss();
			}
			if(progress==100)
			{
				// saveRefusal returns null for an accepted reply. Any other value is the message
				// shown to the user, and the form stays open.
				String retmsg=ViewUserInfo.saveRefusal(result);
				if(retmsg!=null)
				{
					submittingdialog.dismiss();
					Toast.makeText(getApplicationContext(), retmsg, Toast.LENGTH_SHORT).show();
					return;
				}
				{
					for(int i=0;i<m_items.length;++i)
					{
						
					}
				}

					// The src value 2 and startActivityForResult route VoiceRecord's result back
					// to onActivityResult under REQ_RECORD.
					Intent intent=new Intent();
					intent.putExtra("src", 2);
					intent.setClass(OpenShop_2.this, VoiceRecord.class);
					startActivityForResult(intent,REQ_RECORD);
				submittingdialog.dismiss();
				return;
			}
		}
		@Override
		protected void onPostExecute(byte[] result)
		{
			super.onPostExecute(result);
		}
	} 
}
