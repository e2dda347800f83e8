/*
 * Shows call records fetched from a server, grouped by date into nested lists. Each time the
 * activity resumes, a background task posts to a consume-query address built from the session id
 * and fixed begin and num values. jiexi turns the JSON reply into row maps, load() groups them
 * into mListInfos, and MainAdapter shows one child ListView per date group. If the request fails,
 * a dialog shows the server's retmsg or a default text. retmsg is written by jiexi on the
 * background thread and read and cleared by onPostExecute on the UI thread.
 */
package com.xl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class consumerecored extends Activity{
	/**
	 * One inner list for each run of consecutive rows sharing a date; rebuilt by load() and read
	 * by both adapters.
	 */
	private ArrayList<ArrayList<info>> mListInfos;
	/**
	 * Waiting indicator, hidden once the task finishes.
	 */
	private View load;
	private TextView m_textView;
	private ListView mListView;
	ListView m_listView;
	/**
	 * Sent as the num query parameter; BEGIN below is sent as begin.
	 */
	private static final String NUM="0";
	private static final String BEGIN="1";
	/**
	 * Must equal the literal jiexi stores for rating code 0, because the child adapter compares pf
	 * against it to decide whether the rating cell opens the rating dialog.
	 */
	private static final String WEIPINGFEN="未评分";
	
	private TextView text;
	private static final String TITLE="拨打记录";
	/**
	 * Texts for the column header row, the second row of each child list.
	 */
	private static final String BIAOTOU1="对象";
	private static final String BIAOTOU2="去电时间";
	private static final String BIAOTOU3="时长(分钟)";
	private static final String BIAOTOU4="评分";
	private TextView ts;
	/**
	 * Holds the server's message when ret is not "0"; null selects the default failure text.
	 */
	private String retmsg=null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.consumptionrecord);
	  text=(TextView) findViewById(R.id.title);
	  text.setText(TITLE);
	  load = findViewById(R.id.dengdai);
	  ts=(TextView)findViewById(R.id.ts);
	  m_textView=(TextView)findViewById(R.id.main_text);
	  mListView = (ListView)findViewById(R.id.main_list);
	  
	}
	protected void onStart() {
		Log.e("info", "start");
		super.onStart();
	}
	@Override
	protected void  onResume(){
		Log.e("info", "onResume");
		// A new task is started on every resume, because an AsyncTask instance can run only once.
		DownloadWebPageTask task = new DownloadWebPageTask();
		// doInBackground only checks that an argument was passed; the request address itself comes
		// from HttpAsyncTask.XL_QRY_CONSUME_URL.
		task.execute(new String[]{"http://192.168.202.1:8080//myWebservice//services//MyTest"});
		super.onResume();
		
	}
	/**
	 * A null result means failure (network error, JSON error or non-zero ret); an empty list means
	 * success with no records.
	 */
	private class DownloadWebPageTask extends AsyncTask<String, Void, ArrayList<HashMap<String, Object>>> {
		@Override
		protected ArrayList<HashMap<String, Object>> doInBackground(String... urls) {
			Log.d("TAG", "1134");
			ArrayList<HashMap<String, Object>> lis = null;
    	    if(urls.length==0)
    	    {return null;}  
			// Parameters are appended directly, so the base address must already end where a query
			// parameter can start; with BEGIN "1" and NUM "0" the tail is "&begin=1&num=0".
			String httpUrl = HttpAsyncTask.XL_QRY_CONSUME_URL;
			httpUrl = httpUrl + "sid="+MyAppAplication.getsessionsid();
			httpUrl = httpUrl + "&begin="+BEGIN;
			httpUrl = httpUrl + "&num="+NUM;
			// the session id stays out of the log
			Log.d("Consume", "begin="+BEGIN+"&num="+NUM);
			
			HttpPost httpRequest =new HttpPost(httpUrl);
			// The form body stays empty; every parameter travels in the address.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			try {
				//提交表单的实体
				HttpEntity httpentity = new UrlEncodedFormEntity(params, "gb2312");
				//设置表单的实体
				httpRequest.setEntity(httpentity);
				//创建一个以HTTP 1.1为为协议的httpclient
				HttpClient httpclient = new DefaultHttpClient();
				//取得HTTP response
				HttpResponse httpResponse = httpclient.execute(httpRequest);
				
				HttpEntity httpgetentity = httpResponse.getEntity();				
				if (httpgetentity != null) {
					// The reply is decoded as UTF-8, while the request form is encoded as gb2312.
					String strResult = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
					Log.d("Consume", strResult);
					lis = jiexi(strResult);							
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return lis;
		}
		/**
		 * Runs on the UI thread, so views can be changed here.
		 */
		protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
			load.setVisibility(View.GONE);
			ts.setVisibility(View.VISIBLE);
			if(result!=null)
			{
				// An empty list shows the main_text view in place of the list.
				if (result.size()==0) {
					m_textView.setVisibility(View.VISIBLE);
					mListView.setVisibility(View.GONE);
				}else{
					m_textView.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
					// load() must run before the adapter is created, because MainAdapter reads
					// mListInfos as it counts and binds rows.
					load(result);
					ListAdapter adapter = new MainAdapter(consumerecored.this);
					mListView.setAdapter(adapter);
					mListView.setOnItemClickListener(listener);
				}
				
				
			}else if (!isFinishing()) {
				
				AlertDialog.Builder builder=new AlertDialog.Builder(consumerecored.this);
				String msg=retmsg!=null?retmsg:"请求服务器失败，请检查您的网络设置后重试";
				// Cleared so a later failure without a server message falls back to the default
				// text.
				retmsg=null;
				builder.setMessage(msg)
				.setCancelable(false)
				.setTitle("失败")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				builder.show();
			}
		}
	}
	/**
	 * Expects an object with ret and items, where each item is an array holding: 0 a date and a
	 * time separated by a space, 1 user id, 2 nickname, 5 rating code, 6 call number, 7 duration.
	 * Returns the rows when ret is "0"; otherwise stores retmsg and returns null; also returns
	 * null on JSONException.
	 */
	private ArrayList<HashMap<String,Object>>  jiexi(String strResult ){
		ArrayList<HashMap<String, Object>> arraylist=null;
		try {
			JSONObject json = new JSONObject(strResult);
			// org.json's getString also turns a numeric 0 into "0", so either form counts as
			// success.
			if (json.getString("ret").equals("0")) {
				JSONArray arry = json.getJSONArray("items");
				arraylist=new ArrayList<HashMap<String, Object>>();
				for(int i=0,cout=arry.length();i<cout;i++){
					JSONArray a= arry.getJSONArray(i);
					String[] items=new String[a.length()];
					for(int k=0;k<items.length;k++) items[k]=a.getString(k);
					// A value "D T" puts D under textview1, which load() groups by, and T under
					// textview2.
					String[] day_time=items[0].split(" ");
					HashMap<String, Object> map=new HashMap<String, Object>();
					map.put("textview1", day_time[0]);// 日期
					map.put("textview2", day_time[1]);// 去电时间
					map.put("textview3", items[2]);// 昵称
					// Codes 0 to 3 map to rating labels; any other code puts no textview6 entry
					// into the map.
					switch (Integer.parseInt(items[5])) {
					case 0:
						map.put("textview6", "未评分");// 评分
						break;
					case 1:
						map.put("textview6", "好");// 评分
						break;
					case 2:
						map.put("textview6", "中");// 评分
						break;
					case 3:
						map.put("textview6", "差");// 评分
						break;
					default:
						break;
					}
					map.put("textview5", items[7]);// 时长
					map.put("textview7", items[1]);// 用户ID
					map.put("textview8", items[6]);// 通话号
					
					arraylist.add(map);
				}
				return arraylist;
			}else {
				retmsg=json.getString("retmsg");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			arraylist=null;
		}
		return arraylist;
	}
	/**
	 * Parses an XML reply: reads the root's err attribute, takes the first item element's text
	 * separately, and appends each later item's attributes as labelled strings to the caller's
	 * list. Parse or read errors are printed, and rows added before the error stay in the list.
	 */
	void  parseConsumeRet(byte[] xml,ArrayList<HashMap<String, Object>> arraylist)  {
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// Entity references are left unexpanded while parsing.
			docFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			int len;
			InputStream is = new ByteArrayInputStream(xml);
			Document doc = docBuilder.parse(is);
			Element rootElement = doc.getDocumentElement();
			String retCode = rootElement.getAttribute("err");
			NodeList itemNodes = rootElement.getElementsByTagName("item");
			// The first item is read as a separate value, so the loop starts at index 1.
			String str_no = itemNodes.item(0).getTextContent();
			for (int i = 1,cout=(len = itemNodes.getLength());i<cout;i++){
				Element element = (Element) itemNodes.item(i);		
				String str1 = "日期:" + element.getAttribute("date").toString();
				String str2 = "想聊号:" + element.getAttribute("uid").toString();
				String str3 = "昵称:" + element.getAttribute("nick").toString();
				String str4 = "类型:" + element.getAttribute("ctype").toString();
				String str5= "总金额:" + element.getAttribute("sum").toString();
				String str6 = "评分:" + element.getAttribute("atype").toString();
				HashMap<String, Object> map=new HashMap<String, Object>();
				map.put("textview1", str1);
				map.put("textview2", str2);
				map.put("textview3", str3);
				map.put("textview4", str4);
				map.put("textview5", str5);
				map.put("textview6", str6);
				arraylist.add(map);
				Log.d("TAG", str_no+str1+len+str2+str3+str4+str5+str6);		
			}
			if (!retCode.equals("0")){
			
			}else{
				
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Groups consecutive rows with the same textview1 value; each change of date closes the
	 * current group and opens a new one. Rows must already be sorted by date: dates A, A, B, A
	 * give groups [A, A], [B], [A]. The last group is added when the final index is reached, and
	 * an empty result leaves mListInfos empty. No group is ever empty.
	 */
	public void load(ArrayList<HashMap<String, Object>> result){
		mListInfos = new ArrayList<ArrayList<info>>();
	    ArrayList<info> mInfos_child=null;
	    String rq="";
		for(int i=0;i<result.size();i++){
			HashMap<String,Object> map=result.get(i);	

			if(!rq.equals(map.get("textview1").toString())){
				if(mInfos_child!=null){
					mListInfos.add(mInfos_child);
				}
				mInfos_child = new ArrayList<info>();
				rq=map.get("textview1").toString();
			}
			info minfo = new info();
			minfo.name=map.get("textview3").toString();
			minfo.sj=map.get("textview2").toString();
			minfo.keeptime=map.get("textview5").toString();
			minfo.pf=map.get("textview6").toString();
			minfo.rq=map.get("textview1").toString();
			minfo.userID=map.get("textview7").toString();
			minfo.callNo=map.get("textview8").toString();
			
			mInfos_child.add(minfo);
			
			if(i==result.size()-1){
				if(mInfos_child!=null){
					mListInfos.add(mInfos_child);
				}
			}
		}
	}
/**
 * One record, filled by load(): rq from textview1, sj from textview2, name from textview3,
 * keeptime from textview5, pf from textview6, userID from textview7, callNo from textview8.
 */
class info{
	String callNo;
	String name;
	String sj;
	String keeptime;
	String pf;
	String rq;
	String userID;
}
	//屏幕适配
    public static int convertDipOrPx(Context context, int dip) {
    	// Scales by display density and rounds half away from zero: 33 dip at density 1.5 gives
    	// 49.5 + 0.5 = 50, and -33 gives -50.
    	float scaledDensity = context.getResources().getDisplayMetrics().density;
    	return (int) (dip * scaledDensity + (dip >= 0 ? 0.5f : -0.5f));
    }

    
	/**
	 * Item clicks on the outer list do nothing; the actions are attached to child cells.
	 */
	android.widget.AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			
		}
	};
	
	
	//父级Listview的Adapter
	class MainAdapter extends BaseAdapter{
		private final LayoutInflater mInflater;
		private Context context;
		
	
		MainAdapter(Context context){
			mInflater = LayoutInflater.from(context);
			this.context=context;
		}
		
		@Override
		public int getCount() {
			// The extra row is the trailing footer.
			return mListInfos.size()+1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The footer gets no tag, so a recycled footer fails the tag check below and is
			// inflated again instead of being cast to Holder.
			if (position==mListInfos.size()) {
				convertView = mInflater.inflate(R.layout.child_info_text, null);
				convertView.setOnClickListener(noOpClickListener);
				
			}else{
				
				Holder holder;
				if(convertView==null||convertView.getTag()==null){
					convertView = mInflater.inflate(R.layout.main_list, null);
					holder = new Holder();
					convertView.setTag(holder);
					holder.list=(ListView) convertView.findViewById(R.id.child_list);
				}else{
					holder=(Holder) convertView.getTag();
				}
				 // A fresh child adapter is bound on every call and points at the group with this
				 // row's index.
				 ChildListAdapter adapter=new ChildListAdapter(position); 
				
				holder.list.setAdapter(adapter);
		  	    
		  	    ViewGroup.LayoutParams params=holder.list.getLayoutParams();
 		// The child list gets a fixed height so that all its rows show inside the outer list. For
 		// example, 3 records give a count of 5, so 250 dip, which at density 2 is 500 px, plus 5
 		// gives 505.
 		params.height=convertDipOrPx(context, adapter.getCount()*50)+adapter.getCount();
		// Handing the params back makes the view apply the new height.
		holder.list.setLayoutParams(holder.list.getLayoutParams());
		
			}
		    return convertView;
		}
		
		
		
		
		//组件
		class Holder{
			ListView list;
		}
		
		
		
		
		
		//子级Listview的adapfter
		class ChildListAdapter extends BaseAdapter{
			
				private final LayoutInflater childInflater = LayoutInflater.from(context);
				private ArrayList<info> mInfo;
				private int num;


				public ChildListAdapter(int num){
			            this.num=num; 
			            mInfo=mListInfos.get(num);
				}
				
				@Override
				public int getCount() {
					// Two extra rows for the date title and the column headers.
					return mInfo.size()+2;
				}

				@Override
				public Object getItem(int position) {
					return null;
				}

				@Override
				public long getItemId(int position) {
					return 0;
				}

				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					Child_holder child_holder;
					if(position==0){
						 // The title row is always inflated fresh and has no tag, so it is never
						 // reused for a header or record row.
						 convertView = childInflater.inflate(R.layout.child_info_text, null);
						 TextView text=(TextView) convertView.findViewById(R.id.text);
						 text.setText(""+mInfo.get(0).rq);
					}else{
							if(convertView==null||convertView.getTag()==null){
								convertView = childInflater.inflate(R.layout.child_info, null);
								child_holder = new Child_holder();
								
								convertView.setTag(child_holder);
								
						        child_holder.text1=(TextView) convertView.findViewById(R.id.child_info_name);
								
								child_holder.text2=(TextView) convertView.findViewById(R.id.child_info_data);
								child_holder.text3=(TextView) convertView.findViewById(R.id.child_info_time);
								child_holder.text4=(TextView) convertView.findViewById(R.id.child_info_pf);
								
							}else{
								child_holder=(Child_holder) convertView.getTag();
							}
							
							// The header row resets text4's colour and both listeners, because its
							// view may be a recycled record row.
							if(position-1==0){
								child_holder.text1.setText(""+BIAOTOU1);
								child_holder.text2.setText(""+BIAOTOU2);
								child_holder.text3.setText(""+BIAOTOU3);
								child_holder.text4.setText(""+BIAOTOU4);
								
								child_holder.text1.setOnClickListener(noOpClickListener);
								child_holder.text4.setOnClickListener(noOpClickListener);
								child_holder.text4.setTextColor(Color.rgb(0, 0, 0));
							}else{
								final info info1=mInfo.get(position-2);
								// The name is shown in blue and opens ViewShopInfo with a
								// ShopListItem holding the user id, stored under "info".
								child_holder.text1.setTextColor(Color.rgb(0, 0, 255));
								child_holder.text1.setText(""+info1.name);
								child_holder.text2.setText(""+info1.sj);
								child_holder.text3.setText(""+info1.keeptime);
								child_holder.text4.setText(""+info1.pf);
								View.OnClickListener listener1 = new View.OnClickListener() {								
									@Override
									public void onClick(View v) {
										ShopListItem item = new ShopListItem();
										Intent intent = new Intent();  									
										intent.setClass(consumerecored.this, ViewShopInfo.class);
										Bundle bundle = new Bundle();  
										item.setId(info1.userID);
										bundle.putSerializable("info",item);  
										intent.putExtras(bundle);
										startActivity(intent);
									}
								};
								child_holder.text1.setOnClickListener(listener1);		
								// Only unrated records get a blue rating cell that opens
								// DIalogActivity with CALL_NO; rated rows get black text and the
								// no-op listener, so a recycled view loses any old action.
								if (info1.pf.equals(WEIPINGFEN)) {
									View.OnClickListener listener2 = new View.OnClickListener() {								
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(context,DIalogActivity.class);
											intent.putExtra("CALL_NO", info1.callNo);
											startActivity(intent);
										}
									};
									child_holder.text4.setOnClickListener(listener2);
									child_holder.text4.setTextColor(Color.rgb(0, 0, 255));
									
								}else {
									child_holder.text4.setTextColor(Color.rgb(0, 0, 0));
									child_holder.text4.setOnClickListener(noOpClickListener);
								}
							 
							     
							}
					}
					 // Every child row gets a click listener that does nothing, so taps on the row
					 // are handled by the row itself.
					 convertView.setOnClickListener(noOpClickListener);
					
					return convertView;
				}
				
				
				class Child_holder{
					TextView text1;
					TextView text2;
					TextView text3;
					TextView text4;
				}
				
			}

	}
	/**
	 * Shared listener with no action, used to replace listeners on recycled views and to make
	 * views clickable.
	 */
	private View.OnClickListener noOpClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
		}
	};
}
