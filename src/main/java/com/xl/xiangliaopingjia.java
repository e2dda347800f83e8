/*
 * Sets up a rating screen: it inflates a second layout for a dialog and keeps three of its text
 * views. A background task posts to an assess endpoint and reads an XML reply. It takes the first
 * attribute of the first "ans" element as the answer code. Any code other than "0" shows an error
 * dialog.
 */
package com.xl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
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

public class xiangliaopingjia extends Activity{
    int callrate=0;
    TextView m_textView2;
    TextView m_textView3;
    TextView m_textView4;
    ProgressDialog m_Dialog;
    RatingBar m_Ratingbar;
    private Context mContext;
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xiangliaopingjia);
        
        LayoutInflater factory = LayoutInflater.from(xiangliaopingjia.this);
		final View DialogView = factory.inflate(R.layout.pingjiadialong, null);
		// Alpha 0 leaves the inflated view's background fully transparent.
		DialogView.setBackgroundColor(Color.argb(0, 255, 255, 255));

		new AlertDialog.Builder(xiangliaopingjia.this)
				.setTitle("")
				.setView(DialogView)
				.setPositiveButton("",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {}
						}).create();
		// These views are looked up in the inflated dialog view, not in the activity's own layout.
		m_textView2=(TextView)DialogView.findViewById(R.id.textView2);
	    m_textView3=(TextView)DialogView.findViewById(R.id.textView3);
	    m_textView4=(TextView)DialogView.findViewById(R.id.textView4);
	}
    
    /**
     * Walks the pull-parser events until the document ends. It returns the first attribute value
     * of the first "ans" start tag, or null when no such tag appears. For example, a reply of <ans
     * code="0"/> yields "0".
     */
    String parseXML(InputStream responseStream) throws Exception
	{
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(responseStream,"UTF-8");
		int eventType = parser.getEventType();
		while(eventType != XmlPullParser.END_DOCUMENT)
		{
			switch(eventType)
			{
			case XmlPullParser.START_TAG:
				String tagName = parser.getName();
				Log.i("TAG","www"+tagName+"333"+parser.getText()+parser.getAttributeValue(0));
				if("ans".equals(tagName))
					return parser.getAttributeValue(0);
				break;
			case XmlPullParser.END_TAG:
				break;
				default:
					break;
			}
			eventType = parser.next();
		}
		return null;
	}

private class DownloadWebPageTask extends AsyncTask<String, Void, String> 
{
	
	@Override
	protected String doInBackground(String... urls) 
	{
		Log.d("TAG","1134");
		// Starts empty, so a failed request or missing entity reaches onPostExecute as "", which
		// is not "0".
		String answer="";
		if(urls.length!=0)
		{
			
			// Query keys pno, uid, pwd and call_no are appended with empty values.
			String httpUrl ="http://service.example/UploadifyTest/upload!doAssess.action?";
			httpUrl=httpUrl+"pno=";
			httpUrl=httpUrl+"&uid=";
			httpUrl=httpUrl+"&pwd=";
			httpUrl=httpUrl+"&call_no=";

			Log.d("TAG","1135");
			HttpPost httpRequest=new HttpPost(httpUrl);
			List<NameValuePair> params=new ArrayList<NameValuePair>();
			Log.d("TAG","1136");

			try
			{Log.d("TAG","1137");
				// The empty form body is encoded as gb2312, while the reply is parsed as UTF-8 in
				// parseXML.
				HttpEntity httpentity = new UrlEncodedFormEntity(params, "gb2312");
				httpRequest.setEntity(httpentity);
				HttpClient httpclient= new DefaultHttpClient();
				HttpResponse httpResponse = httpclient.execute(httpRequest);
				HttpEntity httpgetentity = httpResponse.getEntity();
				
				if(httpgetentity != null)
				{
					String strResult = EntityUtils.toString(httpResponse.getEntity());
					// The body decoded by EntityUtils is turned back into bytes with the platform
					// default charset before parsing.
					InputStream instream = new ByteArrayInputStream(strResult.getBytes());
					answer =parseXML(instream);					
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		// Holds "" on failure, null when the reply has no "ans" tag, or the parsed code otherwise.
		return answer;
	}
	protected void onPostExecute(String result)
	{
		Log.d("TAG","1138"+result);
		// Written as "0".equals(result), so a null result also takes the error path instead of
		// throwing.
		if(!"0".equals(result))
		{
        	new AlertDialog.Builder(xiangliaopingjia.this)
        	.setTitle("error")
        	.setMessage("error")
        	.setPositiveButton(R.string.app_name,
        	new DialogInterface.OnClickListener() {  
        	            	
        	 public void onClick(DialogInterface dialog, int which){
        	  //单击事件
        	
        		 Bundle bundle = new Bundle(); //创建Bundle对象
        				 
      	         bundle.putDouble("tester1", 5); //装入数据
      	         bundle.putString("tester2","nihao");
        	}
           }
          ).show();
        }
	}

}
}
