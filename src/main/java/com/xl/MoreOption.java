/*
 * An Activity that only calls the base onCreate and sets no layout.
 */
package com.xl;

import android.app.Activity;
import android.os.Bundle;

public class MoreOption extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
