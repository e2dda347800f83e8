/*
 * Shows the openshop4 layout. Tapping the finish button records user type "2" through
 * MyAppAplication and then opens XlMainActivity.
 */
package com.xl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class OpenShop_4 extends Activity implements View.OnClickListener{
	private final String LOG_TAG = "OpenShop_2";
	Button m_btnfinish = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.openshop4);
        m_btnfinish = (Button)this.findViewById(R.id.finish);
        m_btnfinish.setOnClickListener(this);
    }
    
	public void onClick(View v){
		if (v == m_btnfinish){
			MyAppAplication.setuser_type("2");
			Intent intent = new Intent(this, XlMainActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP closes any activities above an XlMainActivity already in the
			// task, so the user returns to that instance rather than stacking a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(intent); 
		}
	}
}
