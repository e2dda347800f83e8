package com.xl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

public class XlLoading extends Activity 
{
    private Handler m_handler = null; 
    private Runnable m_runnable = null;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.xlloading);
		m_handler = new Handler();
		// The runnable removes itself and then routes the user once.
		m_runnable = new Runnable() {
			
			public void run() {
				m_handler.removeCallbacks(m_runnable); 
				onDelayOk();
			}
		};
		m_handler.postDelayed(m_runnable, 1000);
		Log.i("run","4");
	}
	@Override
	protected void onDestroy() {
		m_handler.removeCallbacks(m_runnable);
		super.onDestroy();
	}
	void onDelayOk() 
	{
					// Unregistered users go to RegisterTipActivity, registered but logged-out
					// users to VoicechatActivity, and the rest to XlMainActivity.
					if (!isRegistered())
					{
						Intent intent = new Intent(XlLoading.this,RegisterTipActivity.class);
						startActivity(intent);
					}
					else
					{
						if (!isLogin()) 
						{
							Intent intent = new Intent(XlLoading.this, VoicechatActivity.class);
							startActivity(intent);
						} 
						else 
						{
							Intent intent = new Intent(XlLoading.this, XlMainActivity.class);
							startActivity(intent);
						}
					}
					// Finishing keeps this splash screen off the back stack.
					finish();
				
	}
	
	boolean isRegistered() {
		return MyAppAplication.isRegistered;
	}
	boolean isLogin() 
	{
		String sessionid = MyAppAplication.getsessionsid();
		String picUrl = MainSubPage1.DOWN_PIC_URL;
		// Logged in only when both the session id and DOWN_PIC_URL are non-empty.
		if ( sessionid.equals("") || picUrl.equals("") ) 
		{
			return false;
		} else 
		{
			return true;
		}
		
	}
}
