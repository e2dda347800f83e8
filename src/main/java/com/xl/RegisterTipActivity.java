/*
 * Shows a registration prompt screen whose button opens RegActivity.
 */
package com.xl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class RegisterTipActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registertip);
		findViewById(R.id.sure_to_register).setOnClickListener(onClickRegister);
	}
	
	View.OnClickListener onClickRegister = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 注册
			RegisterTipActivity.this.finish();
			// finish() runs first, so this prompt leaves the back stack once registration opens.
			startActivity(new Intent(RegisterTipActivity.this, RegActivity.class));
		}
	};
}
