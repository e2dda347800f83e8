/*
 * Shows the highqulitypeople layout and does nothing else.
 */
package com.xl;

import android.app.Activity;
import android.os.Bundle;

public class highqulitypeople extends Activity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.highqulitypeople);
	}

}
