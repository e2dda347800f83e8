/*
 * Shows the shop-opening tip and, when the confirm button is tapped, replaces itself with the
 * first shop-registration screen.
 */
package com.xl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class OpenShopTipActivity extends Activity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.openshoptip);

		findViewById(R.id.sure_to_register).setOnClickListener(onClickOpenShop);
	}

	View.OnClickListener onClickOpenShop = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Finishing first drops the tip from the back stack, so backing out of OpenShop_1 does
			// not return here.
			finish();
			startActivity(new Intent(OpenShopTipActivity.this, OpenShop_1.class));
		}
	};
}
