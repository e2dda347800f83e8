/*
 * Shows the about screen, putting a version label followed by
 * MyAppAplication.getCurrentVersionName into R.id.version.
 */
package com.xl;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class AboutActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		TextView tv_version = (TextView) findViewById(R.id.version);
		tv_version.setText("版本：" + MyAppAplication.getCurrentVersionName(this));
	}
}
