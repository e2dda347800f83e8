package com.xl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// 设置服务时间
public class WorkTimeSet extends Activity 
{
    /**
     * Edits the service hours: radio 0 or 1 alone, or radio 2 with a start and end hour for each
     * of the seven weekdays.
     */
    final String LOG_TAG = "WorkTimeSet";
    final String SUBFIX = "点";
    
    
    RadioGroup m_RadioGroup;
    
    RadioButton[] m_Radios = new RadioButton[3];
    
    /**
     * One row per weekday and two hour fields per row; the 7 by 2 shape must match m_tvs and every
     * 7/2 loop below.
     */
    int[][] m_ids = 
    {
		{R.id.tv01, R.id.tv02},
		{R.id.tv11, R.id.tv12},
		{R.id.tv21, R.id.tv22},
		{R.id.tv31, R.id.tv32},
		{R.id.tv41, R.id.tv42},
		{R.id.tv51, R.id.tv52},
		{R.id.tv61, R.id.tv62}
    };
    
    TextView[][] m_tvs = new TextView[7][2];
    
    LinearLayout m_weeks;
    
    Button m_btnOk;
    
    /**
     * When false the screen is read-only: radios and hour fields are disabled and the OK button is
     * hidden.
     */
    boolean m_isViewSelf = false;
    String m_call_set = "";
    
    ShopInfo.CallSet m_oldCallSet = null;
    ShopInfo.CallSet m_newCallSet = null;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.worktimeset);
        
        m_RadioGroup = (RadioGroup)findViewById(R.id.RadioGroup01);
        
        m_Radios[0] = (RadioButton)findViewById(R.id.RadioButton1);
        m_Radios[1] = (RadioButton)findViewById(R.id.RadioButton2);
        m_Radios[2] = (RadioButton)findViewById(R.id.RadioButton3);
        
        
        m_btnOk = (Button)findViewById(R.id.btn_ok);
        m_weeks = (LinearLayout)findViewById(R.id.week1to7);
        
        
        Bundle extras = getIntent().getExtras();
		if (extras != null) 
		{
			m_isViewSelf = extras.getBoolean("isViewSelf");
			m_call_set = extras.getString("call_set");
		}
        
		
		// Only the third radio shows the weekday panel; the first two hide it.
		m_RadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) 
			{
				if (checkedId == m_Radios[0].getId() ||
						checkedId == m_Radios[1].getId())
				{
					setWeeksVisibleStatus(false);
				}
				else
				{
					setWeeksVisibleStatus(true);
				}
			}
		});
		
		m_btnOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View paramView) 
			{
				// Defaults to type 0 when neither radio 1 nor 2 is checked; the hour grid is sent
				// only for type 2, otherwise set stays null.
				int type = 0;
				int[][] set = null;
				
				if (m_Radios[2].isChecked())
				{
					type = 2;
					
					set = new int[7][2];
					
					for (int i = 0; i < 7; i++) 
			        {
						for (int j = 0; j < 2; j++) 
						{
							set[i][j] = getCheckedItem(m_tvs[i][j]);
						}
					}
				}
				else if (m_Radios[1].isChecked())
				{
					type = 1;
				}
				
				m_newCallSet = new ShopInfo.CallSet(type, set);
				
				// A request is sent only when the encoded setting differs from the one loaded in
				// onCreate; an unchanged setting just closes the screen.
				if (!m_oldCallSet.call_set.equals(m_newCallSet.call_set))
				{
					update_call_set(m_newCallSet.call_set);
				}
				else
				{
					Log.i(LOG_TAG, "data no change");
					WorkTimeSet.this.finish();
				}
			}
			
		});
		
		View.OnClickListener m_onClickTextView = new View.OnClickListener()
		{
			@Override
			public void onClick(final View v) 
			{
				WorkTimeSet.this.showListSelectDialog(v);
			}
		};
		
		// The fields must be looked up here, before setComponentEnabledStatus and
		// setComponentValues use them.
		for (int i = 0; i < 7; i++) 
        {
			for (int j = 0; j < 2; j++) 
			{
				m_tvs[i][j] = (TextView)findViewById(m_ids[i][j]);
				m_tvs[i][j].setOnClickListener(m_onClickTextView);
			}
		}
        
		m_oldCallSet = new ShopInfo.CallSet(m_call_set);
        
        setComponentEnabledStatus(m_isViewSelf);
        // Set directly because setChecked fires no change event when the radio is already checked.
        setWeeksVisibleStatus(m_oldCallSet.type == 2);
        setComponentValues(m_oldCallSet.type, m_oldCallSet.set);
    }
    
    void showListSelectDialog(final View v)
    {
		// Each item's index equals its hour, so the index "which" is the hour itself, from 0 to
		// 24.
		final String[] mItems = 
		{
			"0", "1", "2", "3", 
			"4", "5", "6", "7", 
			"8", "9", "10", "11",
			"12", "13", "14", "15",
			"16", "17", "18", "19",
			"20", "21", "22", "23",
			"24"
		};
		
		int checkedItem = getCheckedItem((TextView)v);
		
		new AlertDialog.Builder(this)
		.setTitle("选择时间")
		.setSingleChoiceItems(mItems, checkedItem, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				
				int checkedItem = getCheckedItem((TextView)v);
				
				// Red text marks a field the user changed; the "hour + 点" format is what
				// getCheckedItem parses back.
				if (which != checkedItem)
				{
					((TextView)v).setText(which + SUBFIX);
					((TextView)v).setTextColor(Color.RED);
				}
			}
		}).show();
    }
    
    void setComponentEnabledStatus(boolean enabled)
    {
    	for (int i = 0; i < 3; i++) 
        {
			m_Radios[i].setEnabled(enabled);
			m_Radios[i].setTextColor(enabled ? Color.BLACK : Color.GRAY);
		}
    	
    	for (int i = 0; i < 7; i++) 
        {
			for (int j = 0; j < 2; j++) 
			{
				m_tvs[i][j].setEnabled(enabled);
				m_tvs[i][j].setTextColor(enabled ? Color.BLACK : Color.GRAY);
			}
		}
    	
    	m_btnOk.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }
    
    void setWeeksVisibleStatus(boolean bVisible)
    {
    	if (bVisible)
		{
			m_weeks.setVisibility(View.VISIBLE);
		}
		else
		{
			m_weeks.setVisibility(View.GONE);
		}
    }
    
    void setComponentValues(int type, int[][] set)
    {
    	if (type < 0 ||
    		type > 2)
    	{
    		// Any type outside 0..2 shows as the first radio.
    		type = 0;
    	}
    	
    	m_Radios[type].setChecked(true);
    	
    	// The hour fields keep their layout text unless the type is 2 and a grid was given.
    	if (type == 2 && set != null)
    	{
    		for (int i = 0; i < 7; i++) 
            {
    			for (int j = 0; j < 2; j++) 
    			{
    				m_tvs[i][j].setText(set[i][j] + SUBFIX);
    			}
    		}
    	}
    }
    
    /**
     * Returns the number before 点, e.g. "9点" gives 9; text without 点 makes substring throw.
     */
    int getCheckedItem(final TextView v)
    {
    	String sData = v.getText().toString();
    	String sNum = sData.substring(0, sData.indexOf(SUBFIX));
    	
    	return Integer.valueOf(sNum);
    }
    
    void update_call_set(final String call_set)
    {
    	Log.i(LOG_TAG, "update_call_set begin...");
    	
    	// The task is kept in a field so the progress dialog's cancel can stop it.
    	m_MyNetTask = new MyNetTask(this);
    	m_MyNetTask.addParam("call_set", call_set);
    	m_MyNetTask.execute(new String[]{HttpAsyncTask.XL_SAVE_INFO_URL});
    	
    	m_Dialog = ProgressDialog.show(this, "请等待...", "正在处理...", true);
    	m_Dialog.setCancelable(true);
    	m_Dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
    	{
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				m_MyNetTask.cancel(true);
				
				Log.i(LOG_TAG, "update_call_set is canceled");
			}
		});
    }
    
   private MyNetTask m_MyNetTask = null;
    
    private ProgressDialog m_Dialog = null;
    
    private class MyNetTask extends HttpAsyncTask
    {
		MyNetTask(final Context c)
		{
			super(c);
		}
		
		@Override
		void onHttpProgress(final byte[] data, final int status)
		{
			// 100: finished
			if (status == 100 || status == HTTP_NET_ERROR)
			{
				m_MyNetTask = null;
				m_Dialog.dismiss();
				
				if (status == 100)
				{
					parseRet(data);
				}
				else
				{
					show_result_dialog(getString(R.string.errmsg_net_error));
				}
			}
		}
    }
    
    void parseRet(byte[] data)
    {
    	// Stays -1 when parsing fails or "ret" is missing, so such replies show the
    	// errmsg_server_data message.
    	int retcode = -1;
    	String retmsg = getString(R.string.errmsg_server_data);
    	
    	Log.i(LOG_TAG, "parseRet");
		
		try
		{
			JSONTokener jsonParser = new JSONTokener(new String(data));
			
			JSONObject jobj = (JSONObject)jsonParser.nextValue();
			
			retcode = jobj.getInt("ret"); 
			
			if (retcode != 0)
			{
				retmsg = jobj.getString("retmsg");
			}
			else
			{
				retmsg = "";
			}
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    	
		// Only a zero ret stores the new setting in MyXl.my_shop_info and marks it edited.
		if (retcode == 0)
		{
			Log.i(LOG_TAG, "ok, update my_shop_info.call_set");
			
			MyXl.my_shop_info.callSet.set(m_newCallSet.call_set);
			MyXl.my_shop_info.edited = true;
			
			WorkTimeSet.this.finish();
		}
		else
		{
			show_result_dialog("更新失败：" + retmsg);
		}
    }
    
    void show_result_dialog(String sErrMsg)
	{
		new AlertDialog.Builder(WorkTimeSet.this)  
			.setTitle("提示")
			.setMessage(sErrMsg)
			.setPositiveButton(R.string.sure, null)
			.show();
	}
}
