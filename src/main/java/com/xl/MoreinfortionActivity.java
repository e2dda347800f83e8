/*
 * An Activity that only shows the moreinfortion layout, with no further behaviour.
 */
package com.xl;

import android.app.Activity;
import android.os.Bundle;

public class MoreinfortionActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moreinfortion);
	}
}
