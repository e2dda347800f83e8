/*
 * Builds a three-tab host whose tabs each run a whole activity: MainPage, xiangliaopageActivity
 * and MoreinfortionActivity. Each tab is given a tag, an Intent as content and an indicator label.
 * The first tab is selected at start.
 */
package com.xl;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TabHost;

public class personalmainpage extends TabActivity{
   
	 TabHost mTabHost;
	  FrameLayout m_FrameLayout;
	  Button m_button1;
	  Button m_button2;
	  Button m_button3;
	  Button m_button4;
	  Button m_button5;
	 
	  /** Called when the activity is first created. */
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.personalmainpage);
	    mTabHost = getTabHost();
	    
	    // Tags tab1 to tab3 identify the tabs inside the host; the indicator strings are what the
	    // user sees.
	    TabHost.TabSpec ts1 = mTabHost.newTabSpec("tab1");
	    ts1.setContent(new Intent(this, MainPage.class));
	    ts1.setIndicator("\ufffd\ufffd\u04b3");
	    mTabHost.addTab(ts1);

	    
	    
	    TabHost.TabSpec  ts2 =mTabHost.newTabSpec("tab2");
	    ts2.setContent(new Intent(this, xiangliaopageActivity.class));
	    ts2.setIndicator("\ufffd\u04b5\ufffd\ufffd\ufffd\ufffd\ufffd");
	    mTabHost.addTab(ts2);
	    
	    TabHost.TabSpec ts3= mTabHost.newTabSpec("tab3");
	    ts3.setContent(new Intent(this, MoreinfortionActivity.class));
	    ts3.setIndicator("\ufffd\ufffd\ufffd");
	    mTabHost.addTab(ts3);
	    // Alpha 150 of 255 makes the host background partly transparent.
	    mTabHost.setBackgroundColor(Color.argb(150, 22, 70, 150));
	    mTabHost.setCurrentTab(0);//设置初始化tab
	    

	   }
}
