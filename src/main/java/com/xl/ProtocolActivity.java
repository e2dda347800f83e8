/*
 * Shows one text loaded from the assets through MyAppAplication.readFileAssets, chosen by the
 * "type" extra of the launching intent. The "toshoper" and "shoper_mannual" types also set a
 * title.
 */
package com.xl;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ProtocolActivity extends Activity {
	private TextView tv_content;
	private TextView tv_title;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.protocol);

		tv_content = (TextView) this.findViewById(R.id.content);
		tv_title = (TextView) this.findViewById(R.id.title);
		// The intent must carry a "type" string extra. Without extras, getExtras returns null and
		// this line throws a NullPointerException. Without the key, the equals call below throws
		// one instead.
		String sType = this.getIntent().getExtras().getString("type");
		String sContent = "";
		if (sType.equals("user"))
			sContent = MyAppAplication
					.readFileAssets("user_proto.txt", this);
		else if (sType.equals("shop")) {
			sContent = MyAppAplication
							.readFileAssets("shop_proto.txt", this);
		}else if (sType.equals("toshoper")) {
			tv_title.setText("致店主");
			sContent = MyAppAplication
							.readFileAssets("toshoper.txt", this);
		}else if (sType.equals("shoper_mannual")) {
			tv_title.setText("店主手册");
			sContent = MyAppAplication
							.readFileAssets("shoper_mannual.txt", this);
		}
	
		else
			sContent = 
					MyAppAplication
					.readFileAssets("user_proto.txt",this) +
					MyAppAplication
					.readFileAssets("shop_proto.txt",this);
		// Any unmatched type shows user_proto.txt followed directly by shop_proto.txt. For
		// example, "abc" gives both texts joined.
		tv_content.setText(sContent);

	}

}
