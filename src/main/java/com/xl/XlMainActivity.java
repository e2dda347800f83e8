package com.xl;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

public class XlMainActivity extends TabActivity 
{
	final static String LOG_TAG = "XlMainActivity";
	/**
	 * Incremented per tab, so tab tags are "0", "1", "2" in insertion order; onTabChanged parses
	 * them back to indices.
	 */
	int m_useableid = 0; 
    TabHost tabhost;
    TabWidget tabWidget;
    public 	static int screenWidth,screenHeight;
    /**
     * Rows follow tab order; column 0 is the normal icon and column 1 the selected one.
     */
    int[][] icontab = {
						{R.drawable.maintabicon11, R.drawable.maintabicon12},
						{R.drawable.maintabicon21, R.drawable.maintabicon22},
						{R.drawable.maintabicon31, R.drawable.maintabicon32}
	};
	
	public static int needTip = 0;
    
	TextView msg_pop = null;
	
	View.OnClickListener onClickMsgPop = new View.OnClickListener(){
    	public void onClick(View v) {
    		msg_pop.setVisibility(View.GONE);
    		Intent intent = new Intent(XlMainActivity.this, ViewMsgActivity.class);
    		startActivity(intent);
    	}
    };
	XlMsgReceiver receiver = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xl_main_activity);
		
		tabhost = getTabHost();
		
		setIndicator(R.drawable.maintabicon11, R.string.mainpage,	new Intent(this, MainPage.class));
		setIndicator(R.drawable.maintabicon21, R.string.myxl, 		new Intent(this, MyXl.class));
		setIndicator(R.drawable.maintabicon31, R.string.more, 		new Intent(this, MoreActivity.class));
		
		tabWidget = tabhost.getTabWidget();
		
		// The first tab is selected at start, so it gets the selected icon.
		setIcons(0, tabWidget);
		
		tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) 
			{
				Log.i(LOG_TAG, "onTabChanged id=" + tabId);
				setIcons(Integer.parseInt(tabId), tabWidget);
			}
		});
		 WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		   screenWidth = wm.getDefaultDisplay().getWidth();
		   screenHeight = wm.getDefaultDisplay().getHeight();
		   
		   msg_pop = (TextView)findViewById(R.id.msg_pop);
		   msg_pop.setOnClickListener(onClickMsgPop);
		   Tips t = new Tips(this);
		   t.showTipMainPageTab();
		   
		   // The receiver registers itself in its constructor; onDestroy unregisters it.
		   receiver = new XlMsgReceiver(this, msg_pop, msg_pop);
		   
		   // Incoming messages arrive on msghdr, which runs on the UI thread.
		   thread = new MessageThread(msghdr,getApplicationContext());
		   thread.start();
	}
	MessageThread thread = null;
	@Override
	protected void onDestroy() {
		super.onDestroy();		
		if (receiver!=null) {
		   unregisterReceiver(receiver);
		   receiver = null;
		}
	}
	private void setIndicator(int icon, int title, Intent intent) 
	{
		View tabView = LayoutInflater.from(tabhost.getContext()).inflate(R.layout.tabitem, null);
		((ImageView)tabView.findViewById(R.id.main_activity_tab_image)).setBackgroundResource(icon);
		((TextView)tabView.findViewById(R.id.main_activity_tab_text)).setText(title);
		
		// The tag comes from m_useableid, so tab tags follow the order in which setIndicator is
		// called.
		TabHost.TabSpec mTabSpec = tabhost.newTabSpec("" + (m_useableid++)).setIndicator(tabView).setContent(intent);
		tabhost.addTab(mTabSpec);
	}
	
	void setIcons(int fcsID, TabWidget m_tabwidget)
	{
		Log.i("tabTest", "开始横向排列,个数=" + m_tabwidget.getChildCount());
		for (int i = 0; i < m_tabwidget.getChildCount(); i++) 
		{
			ImageView iv = (ImageView)m_tabwidget.getChildAt(i).findViewById(R.id.main_activity_tab_image);
			
			if (i==fcsID) {
				iv.setImageResource(icontab[i][1]);
			} else {
				iv.setImageResource(icontab[i][0]);
			}
		}
	}
	
	private void showTips() {
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle("退出程序")
				.setMessage("是否退出程序?")
				.setPositiveButton("确定",new DialogInterface.OnClickListener(){
					        @Override  
					        public void onClick(DialogInterface dialog, int which) 
					        {
					        	XlMainActivity.this.finish(); 
								// Kills the whole process, not just this activity.
								android.os.Process.killProcess(android.os.Process.myPid());
					        }  
					    }).setNegativeButton("取消",new DialogInterface.OnClickListener(){
					        @Override  
					        public void onClick(DialogInterface dialog, int which) {
					        	  
					        }  

					    }).create();
					alertDialog.show(); 
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		boolean flag = false;
		// Only the key-down of Back opens the exit dialog and is consumed; all other events go to
		// the default handling.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			showTips();
			flag = true;
		} else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}
	
	Handler msghdr = new Handler() {                                                                                                                               
        @Override
        public void handleMessage(Message msg) {
            // Each message is stored in the per-user MessageDB and then counted.
            MessageThread.XlMessage xlmsg = (MessageThread.XlMessage)msg.obj;
            Log.i(LOG_TAG, "msg receive:"+xlmsg.senderID+ xlmsg.senderNick + xlmsg.senderHead + xlmsg.content + xlmsg.attached + xlmsg.time);
            MessageDB msgdb = new MessageDB(XlMainActivity.this, MyAppAplication.getName());
            ContentValues cvs = new ContentValues();
            cvs.put("xlno", ""+xlmsg.senderID);
            cvs.put("nick",""+xlmsg.senderNick);
            cvs.put("content", ""+xlmsg.content);
            cvs.put("time", xlmsg.time);
            cvs.put("headmd5", ""+xlmsg.senderHead);
            msgdb.insert(cvs, false);
            Intent msgintent = new Intent(XlMsgReceiver.XL_NEW_MSG_INTENT);
            // The receiver takes this extra as the new count, so each message raises the badge by
            // one; it is raised here at once, as the messages of one poll all come before their
            // broadcasts.
            msgintent.putExtra("cnt", ++XlMsgReceiver.msgCnt);
        	sendBroadcast(msgintent);
        }
    };
	
	
	
}
