/*
 * Shows an announcement whose body comes from the launching intent's "text" extra; the button
 * opens XlMainActivity and closes this screen, so back does not return to it.
 */
package com.xl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class GonggaoActivity extends Activity {
TextView m_button;
TextView m_titleView;
TextView m_contentView;
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.announcement);
	m_titleView=(TextView)findViewById(R.id.title);
	m_contentView=(TextView)findViewById(R.id.content);
	m_button=(TextView)findViewById(R.id.button);
	Bundle bundle=getIntent().getExtras();
	// The intent must carry extras with a "text" entry; otherwise the toString call fails with a
	// null reference.
	String text=bundle.get("text").toString();
	
	m_contentView.setText(text);

    m_button.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.i("GonggaoActivity", "jump to main activity");

        	Intent myintent = new Intent(
        			GonggaoActivity.this,
					XlMainActivity.class);
        	startActivity(myintent);
        	finish();
		}
	});

}

	

}
