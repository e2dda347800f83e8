/*
 * Shows a credit score from the "mycredit" extra, defaulting to 0, labelled as the user's own or
 * the shop owner's depending on "isself", which defaults to own. For mycredit 80 and isself true
 * it reads "我的信用等级:     80分".
 */
package com.xl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class GradsActivity extends Activity implements View.OnClickListener{

	TextView m_tvmygrad;
	Button m_btnsure;
	int mycredit=0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grads);
		Intent i = getIntent();
		int mycredit = i.getIntExtra("mycredit",0);
		boolean isViewSelf = i.getBooleanExtra("isself",true);
		m_tvmygrad = (TextView)findViewById(R.id.mygrad);
		m_btnsure = (Button)findViewById(R.id.sure);
		if(isViewSelf){
			m_tvmygrad.setText("我的信用等级:     "+mycredit+"分");
		}else{
			m_tvmygrad.setText("店主信用等级:     "+mycredit+"分");
		}
		m_btnsure.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		// The activity listens only to the confirm button, which closes it.
		if(v == m_btnsure){
			finish();
		}
	}

}
