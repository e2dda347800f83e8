/*
 * Shows the user's cash-out records fetched from the server, grouped by day. onCreate starts a
 * DownloadWebPageTask, and its onHttpProgress parses the JSON reply into mListInfos, a list of
 * per-day lists of Info. It then shows either the list or the empty text. MainAdapter draws one
 * row per day, and each row holds a nested ListView driven by ChildListAdapter. Both adapters read
 * mListInfos directly, so they must be built only after parsing has filled it.
 */
package com.xl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CashRecord extends Activity
{

	private static final String TITLE = "兑现记录";
	/**
	 * NUM is the "ret" value that marks a successful reply.
	 */
	private static final String BEGIN = "1", NUM = "0";
	// 表头
	private static final String BIAOTOU1 = "时间", BIAOTOU2 = "银币", BIAOTOU3 = "人民币",
	BIAOTOU4 = "状态", WEIPINGFEN="未评分";

	private TextView text, ts, m_textView;
	private View load;
	private ListView mListView;



	private String retmsg = null; 

	/**
	 * The outer list holds one inner list per day, in reply order, and each inner list holds that
	 * day's records. It stays null until a successful reply is parsed.
	 */
	private ArrayList<ArrayList<Info>> mListInfos = null;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.consumptionrecord);
		text = (TextView) findViewById(R.id.title);
		text.setText(TITLE);

		load = findViewById(R.id.dengdai);
		ts = (TextView) findViewById(R.id.ts);
		ts.setVisibility(View.GONE);
		
		m_textView = (TextView) findViewById(R.id.main_text);
		mListView = (ListView) findViewById(R.id.main_list);

		// The request runs asynchronously, and the loading view stays visible until onHttpProgress
		// hides it.
		DownloadWebPageTask task = new DownloadWebPageTask(CashRecord.this);
		task.execute(HttpAsyncTask.XL_CASH_RECORD);
		
		

	}

	@Override
	protected void onStart() {
		Log.e("info", "start");
		super.onStart();
		
	}

	

	@Override
	protected void onResume() {
		Log.e("info", "onResume");
		super.onResume();		
	}

	private ArrayList<HashMap<String, Object>> jiexi(String strResult){

		return null;

	}



	class DownloadWebPageTask extends HttpAsyncTask  {

		DownloadWebPageTask(Context c) {
			super(c);
		}

		/**
		 * On result code 100 the body is parsed as JSON. A network error or timeout shows an alert
		 * instead, and any other code is ignored.
		 */
		void onHttpProgress(byte[] data, int resultCode) {
			if (resultCode == 100) {
				try {
					JSONObject mbJson = new JSONObject(new String(data));
					String state = mbJson.getString("ret");
					if (state.equals(NUM)) {
						JSONArray arry = mbJson.getJSONArray("encashs");
						int cout = arry.length();
						mListInfos = new ArrayList<ArrayList<Info>>();
						
						ArrayList<Info> subList = null;
						String date = "";
						// Each record's date is compared only with the previous one, so only
						// consecutive records of the same day share a sublist. Dates A, A, B give
						// [[A, A], [B]], while A, B, A give three groups.
						for (int i = 0; i < cout; i++) {
							JSONArray arry1 = arry.getJSONArray(i);
							Info info = new Info();
							// Each record is an array. Element 1 is a timestamp string whose first
							// ten characters become the date and whose characters 11 to 18 become
							// the time; element 2 is the coin amount and element 3 a status code.
							info.date = arry1.getString(1).substring(0, 10);
							info.time = arry1.getString(1).substring(11, 19);
							info.value = Integer.parseInt(arry1.getString(2));
							int status = Integer.parseInt(arry1.getString(3));
							String[] stsTab = { "未兑现", "已兑现", "兑现中" };
							// Status codes 1, 2 and 3 map to the three labels in order. Any other
							// code throws here and is caught below, and the records parsed so far
							// stay in mListInfos.
							info.status = stsTab[status-1];
							if (!date.equals(info.date)) {
								subList = new ArrayList<Info>();
								mListInfos.add(subList);
								date = info.date;
							}
							subList.add(info);
						}
					} else {
						// When ret is not the success value, mListInfos stays null, so the finally
						// block shows the empty text.
						retmsg = mbJson.getString("retmsg");

					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();

				} finally {
					// This block runs even when parsing throws, so on this path the loading view
					// is hidden and the screen ends in either the list state or the empty state.
					load.setVisibility(View.GONE);
					if(mListInfos != null&&mListInfos.size()!=0){
						m_textView.setVisibility(View.GONE);
						mListView.setVisibility(View.VISIBLE);
						MainAdapter adapter = new MainAdapter(CashRecord.this); 
						mListView.setAdapter(adapter);
						mListView.setOnItemClickListener(listener);						
						
					}else {
						m_textView.setVisibility(View.VISIBLE);
						mListView.setVisibility(View.GONE);						
					}
				}
			} else if ((resultCode==HTTP_NET_ERROR||resultCode == HTTP_TIME_OUT) && !isFinishing()) {
				load.setVisibility(View.GONE);

				AlertDialog.Builder builder = new AlertDialog.Builder(
						CashRecord.this);
				String errmsg = "请求服务器失败，请检查您的网络设置后重试";
				builder.setMessage(errmsg).setCancelable(false).setTitle(
				"失败").setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int id) {
						dialog.cancel();

					}
				});
				builder.show();
			}
		}
	}
	

	
	/**
	 * Each outer row is one day. getItem and getItemId return placeholders, so callers must not
	 * rely on them.
	 */
	class MainAdapter extends BaseAdapter{
		private final LayoutInflater mInflater;
		private Context context ;
		MainAdapter(Context c){
			mInflater = LayoutInflater.from(c);
			context =c;
		}
		@Override
		public int getCount() {
			return mListInfos.size();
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
			Holder holder;
			// A view without a Holder tag is inflated fresh rather than reused.
			if(convertView==null||convertView.getTag()==null){
				convertView = mInflater.inflate(R.layout.main_list, null);
				holder = new Holder();
				convertView.setTag(holder);
				holder.list = (ListView)convertView.findViewById(R.id.child_list);
			}else {
				holder = (Holder)convertView.getTag();
			}
			// A new child adapter is built on every bind, because the nested list must show the
			// day at this position.
			ChildListAdapter adapter = new ChildListAdapter(position);			
			holder.list.setAdapter(adapter);
			ViewGroup.LayoutParams param = holder.list.getLayoutParams();
			// The nested ListView gets a fixed height so all its rows fit inside the outer row: 50
			// dp per child row plus one pixel per row. For three records the count is 5, so at
			// density 2 the height is (int)(500 + 0.5) + 5 = 505 px.
			param.height = convertDipOrPx(context,adapter.getCount()*50)+adapter.getCount();
			holder.list.setLayoutParams(holder.list.getLayoutParams());
			return convertView;
		}
		
		class Holder{
			ListView list;
		}
		
		class ChildListAdapter extends BaseAdapter{
			private final LayoutInflater childInflater = LayoutInflater.from(context);
			private int num;
			private ArrayList<Info> mInfo;
			
			public ChildListAdapter(int num){
				this.num = num;
				mInfo = mListInfos.get(num);
			}
			
			@Override
			public int getCount() {
				// There are two extra rows: position 0 is the date heading and position 1 the
				// column header, so record k sits at position k + 2.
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
			public View getView(int position, View convertView, ViewGroup parent) {
								
				// The date heading is always inflated fresh and carries no tag, so the tag check
				// below never reuses it as a record row.
				if(position==0){
					convertView = childInflater.inflate(R.layout.child_info_text, null);
					TextView text = (TextView)convertView.findViewById(R.id.text);
					// Every record in a sublist shares one date, so the first record supplies the
					// heading.
					text.setText(mInfo.get(0).date+"");
				}else {
					Child_holder child_holder;
					// After this shift, 0 is the column header and n is record n - 1.
					position-=1;
					if (convertView == null || convertView.getTag() == null) {
						convertView = childInflater.inflate(R.layout.child_info,null);
						child_holder = new Child_holder();
						convertView.setTag(child_holder);
						// 每个孩子的布局
						child_holder.text1 = (TextView) convertView.findViewById(R.id.child_info_name);
						child_holder.text2 = (TextView) convertView.findViewById(R.id.child_info_data);
						child_holder.text3 = (TextView) convertView.findViewById(R.id.child_info_time);
						child_holder.text4 = (TextView) convertView.findViewById(R.id.child_info_pf);
					} else {
						child_holder = (Child_holder)convertView.getTag();					
					}
					if (position == 0) {
						child_holder.text1.setText(BIAOTOU1);
						child_holder.text2.setText(BIAOTOU2);
						child_holder.text3.setText(BIAOTOU3);
						child_holder.text4.setText(BIAOTOU4);
						child_holder.text1.setOnClickListener(noOpClickListener);
					} else {				
						Info info = mInfo.get(position-1);
						child_holder.text1.setText(info.time);
						
						child_holder.text2.setText(""+info.value);
						// The yuan column is the coin value times 0.4, so 250 coins shows 100.0.
						child_holder.text3.setText(""+info.value*0.4);						
						child_holder.text4.setText(info.status);
						View.OnClickListener listener = new View.OnClickListener() {

							@Override
							public void onClick(View v) {

							}
						};
						child_holder.text1.setOnClickListener(listener);
					}
					
					
				}
				// Every child row gets a click listener that does nothing.
				convertView.setOnClickListener(noOpClickListener);
				return convertView;
			}
			
			class Child_holder {
				TextView text1, text2, text3, text4;
			}
			
		}
	

}
	
	/**
	 * Converts dp to px by adding ±0.5 before truncating, which rounds half away from zero. 3 dp
	 * at density 1.5 gives (int)5.0 = 5, and -3 dp gives -5.
	 */
	public static int convertDipOrPx(Context context, int dipValue)
	{
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * density + (dipValue >= 0 ? 0.5f : -0.5f));
	}
	
	/**
	 * Holds one cash-out record: date is used for grouping and the day heading, and time, value
	 * and status fill a row.
	 */
	class Info{
		public String date;
		public String time;
		public int value;
		public String status;
	}
	

	/**
	 * Set on the outer list in onHttpProgress, and its handler does nothing.
	 */
	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
		}
	};  
		
	private View.OnClickListener noOpClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

		}
	};
	

}
