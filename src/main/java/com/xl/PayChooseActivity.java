/*
 * Sets up the pay_choose layout so that each of its two buttons starts its own screen. czk_btn
 * starts ReChargeActivity and mm_btn starts MMpayActivity. Both are started as plain new
 * activities on top of this one, so Back returns here.
 */
package com.xl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * 用户支付时选择支付方式。 分别跳转到充值卡支付Activity、MM支付Activity
 * 
 */
public class PayChooseActivity extends Activity {
	private static final String TAG = "xiangliao.PayChooseActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_choose);

		View czkBtn = this.findViewById(R.id.czk_btn);

		// The anonymous listeners only forward to the private handlers below, which build the
		// Intent.
		czkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCZKBtnClick();
			}
		});
		
		View mmBtn = this.findViewById(R.id.mm_btn);
		mmBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				onMMbtnClick();
			}
		});
	}

	/**
	 * Starts AlipayActivity with a plain Intent, in the same way the two button handlers start
	 * their screens.
	 */
	private void useAlipay() {
		Intent myintent = new Intent(this, AlipayActivity.class);
		startActivity(myintent);
	}

	private void onCZKBtnClick() {
		Intent myintent = new Intent(this, ReChargeActivity.class);
		startActivity(myintent);
	}
	
	private void onMMbtnClick(){
		Intent myintent = new Intent(this, MMpayActivity.class);
		startActivity(myintent);
	}
}
