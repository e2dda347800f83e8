/*
 * Builds a paged guide by inflating every layout of pageLayouts into one ViewFlipper, so page
 * order follows the array. Taps on the flipper move forward and stop at the last page. tv_enter
 * finishes the screen, and first starts XlMainActivity when the launch asked for it.
 */
package com.xl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ViewFlipper;

/**
 * Guide pages guide_item01..05 in a ViewFlipper; a tap shows the next page and tv_enter on the
 * last page leaves. With the extra bEnterMain true (after registering) it starts XlMainActivity.
 */
public class GuideActivity extends Activity {
	private final String LOG_TAG = "GuideActivity";
	private ViewFlipper guidePages;
	private boolean bEnterMain = false;
	int[] pageLayouts = {
			R.layout.guide_item01,
			R.layout.guide_item02,
			R.layout.guide_item03,
			R.layout.guide_item04,
			R.layout.guide_item05
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_main);

		// The launching Intent must carry an extras Bundle, since getExtras() is used without a
		// check; a missing bEnterMain key reads as false.
		bEnterMain = getIntent().getExtras().getBoolean("bEnterMain");
		Log.i(LOG_TAG, "onCreate bEnterMain=" + bEnterMain);

		guidePages = (ViewFlipper) findViewById(R.id.guidePages);
		LayoutInflater inflater = getLayoutInflater();
		for (int i = 0; i < pageLayouts.length; i++) {
			// attachToRoot true adds each inflated page straight into guidePages, in array order.
			inflater.inflate(pageLayouts[i], guidePages, true);
		}

		//点击翻到下一页
		guidePages.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With five pages the child count is 5, so showNext runs only for displayed
				// indexes 0 to 3. At index 4 taps do nothing, because ViewFlipper.showNext would
				// otherwise wrap back to the first page.
				if (guidePages.getDisplayedChild() < guidePages.getChildCount() - 1) {
					guidePages.showNext();
				}
			}
		});

		findViewById(R.id.tv_enter).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (bEnterMain) {
					startActivity(new Intent(GuideActivity.this, XlMainActivity.class));
				}
				finish();
			}
		});
	}
}
