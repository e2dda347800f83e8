package com.xl;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows only the xiangliaoangle layout; it has no logic.
 */
public class Xiangliaoangle extends Activity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xiangliaoangle);
	}
}
