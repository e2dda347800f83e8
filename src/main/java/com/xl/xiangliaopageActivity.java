/*
 * Embeds two activities, highqulitypeople and Xiangliaoangle, as tabs of a TabHost taken from the
 * layout, and opens on the first one.
 */
package com.xl;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

public class xiangliaopageActivity extends ActivityGroup{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xiangliaopage);
        
        TabHost mTabHost = (TabHost) findViewById(R.id.mytabhost);
        // The host must be set up with this group's LocalActivityManager before any tab with
        // Intent content is added; otherwise addTab fails.
        mTabHost.setup(this.getLocalActivityManager());
        mTabHost.getTabWidget();
        
        // Each tab uses the same string as both its tag and its indicator label.
        mTabHost.addTab(mTabHost.newTabSpec("\u8d44\u6599")
        .setIndicator("\u8d44\u6599") 
        .setContent(new Intent(this,highqulitypeople.class)));
        
        mTabHost.addTab(mTabHost.newTabSpec("\u8d26\u6237")
                .setIndicator("\u8d26\u6237") 
                .setContent(new Intent(this,Xiangliaoangle.class)));
        
        mTabHost.setCurrentTab(0);//设置初始化tab
    }
}
