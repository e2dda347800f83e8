/*
 * A rating dialog with three image buttons, each paired with one text view. A click swaps that
 * button's image, changes its paired text view and closes the dialog. The nested AsyncTask posts
 * an empty form to a rating URL on a background thread. It passes the XML reply through parseXML
 * and, back on the UI thread, shows an alert unless the answer is "0".
 */
package com.xl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

public class PingjiaDialog extends Dialog{
	Context context;
	ImageButton m_ImageButton1;
	ImageButton m_ImageButton2;
	ImageButton m_ImageButton3;
	TextView m_textView2;
	TextView m_textView3;
	TextView m_textView4;
	public PingjiaDialog(Context context) {
		super(context);
		this.context = context;
	}

	public PingjiaDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.pingjiadialong);
		
	    final View DialogView = LayoutInflater.from(context).inflate(R.layout.pingjiadialong, null); 
		DialogView.setBackgroundColor(Color.argb(0, 255, 255, 255));
		// findViewById on the dialog searches the layout installed by setContentView above, so
		// these lookups must come after that call.
		m_ImageButton1 = (ImageButton)this.findViewById(R.id.imageButton1);
		m_ImageButton2 = (ImageButton)this.findViewById(R.id.imageButton2);
		m_ImageButton3 = (ImageButton)this.findViewById(R.id.imageButton3);
		
		m_textView2 = (TextView)this.findViewById(R.id.textView2);
		m_textView3 = (TextView)this.findViewById(R.id.textView3);
		m_textView4 = (TextView)this.findViewById(R.id.textView4);
		
		
		// The three handlers run the same steps for their own button and text view: set the
		// xingxingpingjia1 image, set the width to 5000 pixels, set the text colour, and then
		// dismiss.
		m_ImageButton1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ImageButton ibButton = (ImageButton)v;
				ibButton.setImageResource(R.drawable.xingxingpingjia1);
				m_textView2.setWidth(5000);
				// Color.argb with alpha 0 gives a fully transparent colour, so the text stops
				// being visible even though its RGB is yellow.
				m_textView2.setTextColor(Color.argb(0, 255, 255, 0));
				PingjiaDialog.this.dismiss();
			}
		});
		m_ImageButton2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ImageButton ibButton = (ImageButton)v;
				ibButton.setImageResource(R.drawable.xingxingpingjia1);
				m_textView3.setWidth(5000);
				m_textView3.setTextColor(Color.argb(0, 255, 255, 0));
				PingjiaDialog.this.dismiss();
			}
		});
		m_ImageButton3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ImageButton ibButton = (ImageButton)v;
				ibButton.setImageResource(R.drawable.xingxingpingjia1);
				m_textView4.setTextColor(Color.argb(0, 255, 255, 0));
				m_textView4.setWidth(5000);
				PingjiaDialog.this.dismiss();
			}
		});
	}
	/**
	 * doInBackground runs off the UI thread. Its returned string is handed to onPostExecute on the
	 * UI thread.
	 */
	private class DownloadWebPageTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
	        Log.d("TAG", "1134");
			String answer = "";
			// If the task is executed with no arguments, no request is made. The answer stays "",
			// which onPostExecute treats as a failure.
			if(urls.length != 0)
			{
			String httpUrl = "http://rating.example/UploadifyTest/upload!doAssess.action?";
			// The query names are appended with empty values, which gives
			// "...doAssess.action?pno=&uid=&pwd=&call_no=".
			httpUrl = httpUrl + "pno=";
			httpUrl = httpUrl + "&uid=";
			httpUrl = httpUrl + "&pwd=";
			httpUrl = httpUrl + "&call_no=";
	        Log.d("TAG", "1135");
				HttpPost httpRequest = new HttpPost(httpUrl);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
		        Log.d("TAG", "1136");
		        try {
		        	Log.d("TAG", "1137");
					// The params list is empty, so the POST body is an empty form declared as
					// gb2312.
					HttpEntity httpentity = new UrlEncodedFormEntity(params, "gb2312");
					httpRequest.setEntity(httpentity);
					HttpClient httpclient = new DefaultHttpClient();  
					HttpResponse httpResponse = httpclient.execute(httpRequest);
					HttpEntity httpgetentity = httpResponse.getEntity();
				if (httpgetentity != null) {  
					String strResult = EntityUtils.toString(httpResponse.getEntity());  
					ByteArrayInputStream stream;
					stream = new ByteArrayInputStream(strResult.getBytes());
					answer = parseXML(stream);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			}
			return answer;
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d("TAG", "1138" + result);
			// Only the exact string "0" counts as success. The values "", null from parseXML and
			// any other code all show the alert.
			if(!"0".equals(result))
			{
				new AlertDialog.Builder(PingjiaDialog.this.context)
				.setTitle("error")
				.setMessage("error")
				.setPositiveButton(R.string.app_name,
						new DialogInterface.OnClickListener() {
							
							public void onClick(
									DialogInterface dialog,
									int which) {
								
				                Bundle bundle = new Bundle(); 
				                bundle.putDouble("zkhao1", 5);
				                bundle.putString("zkhao2", "nihao");
				            }
				        }).show();
			}
						
	    }
	}

	/**
	 * Walks the pull-parser events and returns the first attribute value of the first start tag
	 * named ans. For example, the reply <r><ans v="0"/></r> yields "0". If the document ends
	 * without an ans tag, the result is null. An ans tag with no attributes makes
	 * getAttributeValue(0) throw, and that exception reaches the caller.
	 */
	String parseXML(InputStream in) throws Exception {

		 XmlPullParser parser = Xml.newPullParser();
		 parser.setInput(in, "UTF-8"); //为Pull解释器设置要解析的XML数据
		 int event;
		 event = parser.getEventType(); 
	        
		 while (event != XmlPullParser.END_DOCUMENT) {
			 
			 switch (event) {
			 
				 case XmlPullParser.START_DOCUMENT:

				 break;

				 case XmlPullParser.START_TAG:
			 
					 // The log checks the attribute count before reading index 0. For a start tag
					 // getText returns null, so "null" appears in the message.
					 Log.i("TAG", "www" + parser.getName() + "333" + parser.getText() + (parser.getAttributeCount() > 0 ? parser.getAttributeValue(0) : ""));
			 
					 if ("ans".equals(parser.getName())) {
						return parser.getAttributeValue(0);
					}	
			 
				 break;

			 case XmlPullParser.END_TAG:
					
				 break;
			 }
			 event = parser.next();
		 }
		 return null;
	 }
}
