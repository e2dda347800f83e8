package com.xl;

import android.app.Activity;
import android.os.Bundle;

/**
 * Only shows the forgetpassword layout; no listeners are attached here.
 */
public class ForpasswordAcivity extends Activity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgetpassword);
	}
}
