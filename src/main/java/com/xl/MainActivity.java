/*
 * Entry screen with four buttons, each opening another activity: shop info, recharge, a call
 * screen and the main page. The info and call buttons pass a ShopListItem in the extras under
 * "info". The main page receives id, nick and md5 strings instead, and every value sent is fixed
 * in the code. The activity also implements View.OnClickListener, but onCreate gives each button
 * its own anonymous listener.
 */
package com.xl;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class MainActivity extends Activity implements View.OnClickListener {
	Button m_btnReCharge;
	Button m_btnViewInfo;
	Button m_btnViewMainPage;
	Button m_btncall;
	EditText calldst;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Log.i("MainActivity", "onCreate");
		m_btnViewInfo = (Button) findViewById(R.id.viewinfobtn);
		m_btnReCharge = (Button) findViewById(R.id.rechargebtn);
		m_btncall = (Button) findViewById(R.id.telcallbtn);
		calldst = (EditText) findViewById(R.id.calldest);
		m_btnViewMainPage = (Button) findViewById(R.id.viewmainpage);
		
		m_btnViewInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View aView) {
				Intent intent = new Intent();
				// Only the id of the item is set before it is serialized into the extras under
				// "info".
				intent.setClass(MainActivity.this, ViewShopInfo.class);
				Bundle bundle = new Bundle();
				ShopListItem item = new ShopListItem();
				item.setId("1000001");
				bundle.putSerializable("info", item);
				intent.putExtras(bundle);
				startActivity(intent);

			}
		});

		m_btnReCharge.setOnClickListener(new View.OnClickListener() {
			public void onClick(View aView) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, ReChargeActivity.class);
				startActivity(intent);
				Log.i("MainActivity", "ClickRecharge");

			}
		});

		m_btncall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View aView) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, TelCall.class);
				
				Bundle bundle=new Bundle();
				ShopListItem item = new ShopListItem();
				// Fills all six fields at once, whereas the info button sets only the id.
				item.setDatas("1000001", "小苹果", 0, 0, "ASDASDFASDFASDFASDFAGDFHSASDFASFASDASDFASDFASDFASDFAGDFHSASDFASF", 0);
				bundle.putSerializable("info", item);
				intent.putExtras(bundle);
				startActivity(intent);

			}
		});

		m_btnViewMainPage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View aView) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, XlMainActivity.class);
				Bundle bundle=new Bundle();
				// The main page gets plain strings under id, nick and md5 rather than a serialized
				// ShopListItem.
				bundle.putString("id", "1000001");
				bundle.putString("nick", "小苹果");
				bundle.putString("md5", "ASDASDFASDFASDFASDFAGDFHSASDFASFASDASDFASDFASDFASDFAGDFHSASDFASF");
				intent.putExtras(bundle);
				startActivity(intent);

			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds no items to the menu.
		return true;
	}

	@Override
	public void onClick(View aView) {
		Log.i("MainActivity", "onClick");
		// Matches the clicked view by identity against the button fields; the info branch only
		// logs, while the recharge branch starts ReChargeActivity the same way as that button's
		// anonymous listener.
		if (aView == m_btnViewInfo) {
			Log.i("MainActivity", "clickViewInfo");
		} else if (aView == m_btnReCharge) {
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, ReChargeActivity.class);
			startActivity(intent);
			Log.i("MainActivity", "ClickRecharge");
		}

	}
	/**
	 * Builds a CommDialog with a fixed icon and title, the given text as its message, and one
	 * button that only dismisses it.
	 */
	private void showFullDialog(String contents) {
    	CommDialog dialog = new CommDialog(MainActivity.this);
    	
        dialog.setIcon(R.drawable.icon_down);
        
        dialog.setTitle(R.string.choosecardtype);
        
        dialog.setMessage(contents);
        
        dialog.setButton(getResources().getString(R.string.hello_world), new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dlg, int button){
            	
                dlg.dismiss();
            }
        });

        dialog.show();	
    }

}
