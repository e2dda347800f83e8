/*
 * Shows a list of call records grouped by date, loaded from the server each time the activity
 * resumes. onResume starts DownloadWebPageTask, which posts a request carrying the session id, and
 * jiexi turns the JSON reply into maps keyed textview1 to textview8. On the UI thread, load
 * regroups those maps into mListInfos. MainAdapter then renders each group as a nested ListView
 * through ChildListAdapter. retmsg is written by jiexi on the background thread and read and
 * cleared by onPostExecute to pick the failure dialog text. parseIncomeRet is a separate XML
 * parser that appends labelled rows to a caller-supplied list.
 */
package com.xl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import java.io.StringReader;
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
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class yingyejilu extends Activity {
	private static final String TITLE = "接听记录";
	/**
	 * BEGIN and NUM are sent unchanged as the begin and num query parameters.
	 */
	private static final String BEGIN = "1";
	private static final String NUM = "0";
	private static final String BIAOTOU1 = "对象";
	private static final String BIAOTOU2 = "来电时间";
	private static final String BIAOTOU3 = "时长(分钟)";
	private static final String BIAOTOU4 = "评分";
	private static final String WEIPINGFEN = "未评分";
	private TextView text;
	/**
	 * Holds the server's retmsg when ret is not "0"; onPostExecute shows it instead of the generic
	 * network message and resets it.
	 */
	private String retmsg = null;
	private TextView ts;
	/**
	 * Loading indicator, hidden once the task finishes whether it succeeded or not.
	 */
	private View load;

	private TextView m_textView;
	private ListView mListView;
	/**
	 * One inner list per run of consecutive rows sharing a date, rebuilt by load; both adapters
	 * index into it.
	 */
	private ArrayList<ArrayList<info>> mListInfos;
	ListView m_listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.consumptionrecord);
		text = (TextView) findViewById(R.id.title);
		text.setText(TITLE);
		load = findViewById(R.id.dengdai);
		ts = (TextView) findViewById(R.id.ts);
		m_textView = (TextView) findViewById(R.id.main_text);
		mListView = (ListView) findViewById(R.id.main_list);
	}

	@Override
	protected void onStart() {
		Log.e("info", "start");
		super.onStart();
	}

	@Override
	protected void onResume() {
		Log.e("info", "onResume");
		// A new task is created on every resume because an AsyncTask instance can only be executed
		// once.
		DownloadWebPageTask task = new DownloadWebPageTask();
		task.execute(new String[] { "http://192.168.202.1:8080//myWebservice//services//MyTest" });
		super.onResume();
	}

	private class DownloadWebPageTask extends
			AsyncTask<String, Void, ArrayList<HashMap<String, Object>>> {
		/**
		 * Runs off the main thread; returns null on any failure and an empty list when the server
		 * reports no records.
		 */
		@Override
		protected ArrayList<HashMap<String, Object>> doInBackground(
				String... urls) {
			
			Log.d("TAG","1134");
			ArrayList<HashMap<String, Object>> arraylist = null;
			// Only the argument count is checked; the request address comes from
			// HttpAsyncTask.XL_QRY_INCOME_URL plus the query parameters, so an empty argument
			// array yields null and the failure dialog.
			if (urls.length != 0) {
				String httpUrl = HttpAsyncTask.XL_QRY_INCOME_URL;
				httpUrl += "sid=" + MyAppAplication.getsessionsid();
				httpUrl += "&begin=" + BEGIN;
				httpUrl += "&num=" + NUM;
				// keep the session id out of the log
				Log.d("YingYe", httpUrl.replaceFirst("sid=[^&]*", "sid=***"));
				HttpPost httpRequest = new HttpPost(httpUrl);
				// The parameter list is empty, so the form body is empty and all data travels in
				// the query string.
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				try {
					HttpEntity httpentity = new UrlEncodedFormEntity(params,
							"gb2312");
					httpRequest.setEntity(httpentity);
					HttpClient httpclient = new DefaultHttpClient();
					HttpResponse httpResponse = httpclient
							.execute(httpRequest);
					HttpEntity httpgetentity = httpResponse.getEntity();
					if (httpgetentity != null) {
						// EntityUtils uses the charset from the response's Content-Type when
						// present and falls back to UTF-8 otherwise.
						String strResult = EntityUtils.toString(
								httpResponse.getEntity(), "UTF-8");
						Log.d("YingYe", strResult);
						arraylist = jiexi(strResult);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return arraylist;
		}

		/**
		 * Runs on the UI thread, so it may touch views; null means failure, while an empty list
		 * means success with nothing to show.
		 */
		@Override
		protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
			load.setVisibility(View.GONE);
			ts.setVisibility(View.VISIBLE);
			if (result != null) {
				if (result.size() == 0) {
					m_textView.setVisibility(View.VISIBLE);
					mListView.setVisibility(View.GONE);
				} else {
					m_textView.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
					// load must fill mListInfos before the adapter is built, since MainAdapter
					// reads it for its count and rows.
					load(result);
					ListAdapter adapter = new MainAdapter(yingyejilu.this);
					mListView.setAdapter(adapter);
					mListView.setOnItemClickListener(listener);
				}
			} else if (!isFinishing()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						yingyejilu.this);
				String str = retmsg != null ? retmsg : "请求服务器失败，请检查您的网络设置后重试";
				// Cleared so a later plain network failure does not repeat an earlier server
				// message.
				retmsg = null;
				builder.setMessage(str)
						.setCancelable(false)
						.setTitle("失败")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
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
	 * Expects an object with ret and either items or retmsg. Each item is an array of at least
	 * eight strings: index 0 holds date and time separated by a space, 1 user id, 2 nickname, 5
	 * rating code, 6 callNo and 7 duration. Returns null when ret is not "0" or on a JSON error.
	 */
	private ArrayList<HashMap<String, Object>> jiexi(String strResult) {
		ArrayList<HashMap<String, Object>> arraylist = null;
		try {
			JSONObject json = new JSONObject(strResult);
			String ret = json.getString("ret");
			if (ret.equals("0")) {
				JSONArray arry = json.getJSONArray("items");
				arraylist = new ArrayList<HashMap<String, Object>>();
				int cout = arry.length();
				for (int i = 0; i < cout; i++) {
					JSONArray item = arry.getJSONArray(i);
					String[] fields = new String[item.length()];
					for (int k = 0; k < fields.length; k++) fields[k] = item.getString(k);
					// For a field "A B", textview1 gets A (the grouping date) and textview2 gets
					// B.
					String[] dateTime = fields[0].split(" ");
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("textview1", dateTime[0]);// 日期
					map.put("textview2", dateTime[1]);// 来电时间
					map.put("textview3", fields[2]);// 对象昵称
					// Rating codes 0 to 3 map to unrated, good, medium and poor labels; any other
					// code leaves textview6 unset.
					int pingfeninfo = Integer.parseInt(fields[5]);
					switch (pingfeninfo) {
					case 0:
						map.put("textview6", "未评分");
						break;
					case 1:
						map.put("textview6", "好");
						break;
					case 2:
						map.put("textview6", "中");
						break;
					case 3:
						map.put("textview6", "差");
						break;
					default:
						break;
					}
					map.put("textview5", fields[7]);// 时长
					map.put("textview7", fields[1]);// 用户id
					map.put("textview8", fields[6]);// callNo
					arraylist.add(map);
				}
			} else {
				// arraylist stays null here, so onPostExecute takes the failure branch and shows
				// this message.
				retmsg = json.getString("retmsg");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			arraylist = null;
		}
		return arraylist;
	}

	/**
	 * Parses XML bytes whose root carries an err attribute and whose item elements hold one record
	 * each. Every record after the first becomes a map of labelled strings appended to the
	 * caller's list. Parse errors are printed, and rows added before the error remain in the list.
	 */
	void parseIncomeRet(byte[] data, ArrayList<HashMap<String, Object>> arraylist) {

		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			// external entities are never resolved
			docBuilder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			InputStream is1 = new ByteArrayInputStream(data);
			Document doc = docBuilder.parse(is1);
			Element rootElement = doc.getDocumentElement();
			String retCode = rootElement.getAttribute("err");
			NodeList itemNodes = rootElement.getElementsByTagName("item");
			// The first item is a header whose text is only logged, so at least one item element
			// is required.
			String str_no = itemNodes.item(0).getTextContent();

			int len = itemNodes.getLength();
			// Starts at 1 to skip the header item read above.
			for (int i = 1; i < len; i++)

			{
				Element element = (Element) itemNodes.item(i);
				
				String str1 = "日期:"+element.getAttribute("date").toString(); // 日期
				String str2 = "想聊号:"+element.getAttribute("uid").toString(); // 用户id
				String str3 = "昵称:"+element.getAttribute("nick").toString();// 昵称
				String str4 = "类型:"+element.getAttribute("ctype").toString();// 类型
				String str5 = "总金额:"+element.getAttribute("sum").toString();// 总额
				String str6 = "评分:"+element.getAttribute("atype").toString();// 评分
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("textview1", str1);
				map.put("textview2", str2);
				map.put("textview3", str3);
				map.put("textview4", str4);
				map.put("textview5", str5);
				map.put("textview6", str6);
				arraylist.add(map);
				Log.d("TAG", str_no+str1+len+str2+str3+str4+str5+str6);
			}
			if (retCode.equals("0")) {

				return;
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
	 * One call row: rq is the grouping date, sj the call time, keeptime the duration, pf the
	 * rating label and name the nickname.
	 */
	class info {
		String name;
		String sj;
		String keeptime;
		String pf;
		String rq;
		String userID;
		String callNo;
	}

	/**
	 * Groups only consecutive rows with equal dates, so dates A, A, B, A give three groups: [A,
	 * A], [B], [A]. An empty result leaves mListInfos empty. The empty starting rq makes the first
	 * row open a group.
	 */
	public void load(ArrayList<HashMap<String, Object>> result) {
		String rq = "";
		mListInfos = new ArrayList<ArrayList<info>>();
		ArrayList<info> mInfos_child = null;
		for (int i = 0; i < result.size(); i++) {
			HashMap<String, Object> map = result.get(i);
			if (!rq.equals(map.get("textview1").toString())) {
				if (mInfos_child != null) {
					mListInfos.add(mInfos_child);
				}
				mInfos_child = new ArrayList<info>();
				rq = map.get("textview1").toString();
			}
			info minfo = new info();
			minfo.name = map.get("textview3").toString();
			minfo.sj = map.get("textview2").toString();
			minfo.keeptime = map.get("textview5").toString();
			minfo.pf = map.get("textview6").toString();
			minfo.rq = map.get("textview1").toString();
			minfo.userID = map.get("textview7").toString(); // 用户id
			minfo.callNo = map.get("textview8").toString();
			mInfos_child.add(minfo);
			// The last group is flushed here because the flush inside the loop only happens when a
			// new date appears.
			if (i == result.size() - 1 && mInfos_child != null) {
				mListInfos.add(mInfos_child);
			}
		}
	}

	class MainAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;
		private Context context;

		MainAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		@Override
		public int getCount() {
			// The extra position is a footer row placed after all groups.
			return mListInfos.size() + 1;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			// The footer gets no tag, which the tag check below relies on to avoid reusing it as a
			// group row.
			if (position == mListInfos.size()) {
				convertView = mInflater.inflate(R.layout.child_info_text, null);
				convertView.setOnClickListener(noOpClickListener);
			} else {
				if (convertView == null || convertView.getTag() == null) {
					convertView = mInflater.inflate(R.layout.main_list, null);
					holder = new Holder();
					convertView.setTag(holder);
					holder.list = (ListView) convertView
							.findViewById(R.id.child_list);
				} else {
					holder = (Holder) convertView.getTag();
				}
				// A fresh child adapter is bound on every call, so a recycled row always shows its
				// current group.
				ChildListAdapter adapter = new ChildListAdapter(position);
				ViewGroup.LayoutParams params = null;
				holder.list.setAdapter(adapter);
				params = holder.list.getLayoutParams();
				// The nested list is given a fixed height because it sits inside another list. For
				// 3 calls the count is 5, so at density 2 this gives 500 px plus 5.
				params.height = convertDipOrPx(context, adapter.getCount() * 50)
						+ adapter.getCount();
				// The params object was changed in place above; passing it back makes the view lay
				// out again.
				holder.list.setLayoutParams(holder.list.getLayoutParams());
			}
			return convertView;
		}

		/**
		 * Child rows are laid out as follows: position 0 is the date title, 1 is the column
		 * header, and position p from 2 up shows call p-2 of the group.
		 */
		class ChildListAdapter extends BaseAdapter {
			private final LayoutInflater childInflater = LayoutInflater
					.from(context);
			private ArrayList<info> mInfo;
			private int num;

			public ChildListAdapter(int num) {
				this.num = num;
				mInfo = mListInfos.get(num);
			}

			@Override
			public int getCount() {
				// Adds two for the title and header rows.
				return mInfo.size() + 2;
			}

			@Override
			public Object getItem(int arg0) {
				return null;
			}

			@Override
			public long getItemId(int arg0) {
				
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Child_holder child_holder = null;
				if (position == 0) {
					convertView = childInflater.inflate(
							R.layout.child_info_text, null);
					TextView text = (TextView) convertView
							.findViewById(R.id.text);
					// Every group holds at least one call, because load adds a row before it can
					// store the group.
					text.setText(mInfo.get(0).rq + "");
				} else {
					int i = position - 1;
					// Title rows carry no tag, so a recycled title view is re-inflated instead of
					// being cast to Child_holder.
					if (convertView == null || convertView.getTag() == null) {
						convertView = childInflater.inflate(
								R.layout.child_info, null);
						child_holder = new Child_holder();
						convertView.setTag(child_holder);
						child_holder.text1 = (TextView) convertView
								.findViewById(R.id.child_info_name);
						child_holder.text2 = (TextView) convertView
								.findViewById(R.id.child_info_data);
						child_holder.text3 = (TextView) convertView
								.findViewById(R.id.child_info_time);
						child_holder.text4 = (TextView) convertView
								.findViewById(R.id.child_info_pf);
					} else {
						child_holder = (Child_holder) convertView.getTag();
					}
					if (i == 0) {
						child_holder.text1.setText(BIAOTOU1);
						child_holder.text2.setText(BIAOTOU2);
						child_holder.text3.setText(BIAOTOU3);
						child_holder.text4.setText(BIAOTOU4);
						child_holder.text1.setOnClickListener(noOpClickListener);
					} else {
						final info info1 = mInfo.get(i - 1);
						child_holder.text1.setText(info1.name);
						child_holder.text2.setText(info1.sj);
						child_holder.text3.setText(info1.keeptime);
						child_holder.text4.setText(info1.pf);
						View.OnClickListener listener = new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								
							}
						};
						child_holder.text1.setOnClickListener(listener);
					}
				}
				// Setting a listener makes the row clickable, so taps are consumed by the row and
				// never reach the enclosing list.
				convertView.setOnClickListener(noOpClickListener);
				return convertView;
			}

			class Child_holder {
				TextView text1;
				TextView text2;
				TextView text3;
				TextView text4;
			}
		}

		class Holder {
			ListView list;
		}
	}

	/**
	 * Converts dp to pixels and rounds half away from zero: dip 3 at density 1.5 gives 4.5 + 0.5 =
	 * 5, and dip -3 gives -5.
	 */
	public static int convertDipOrPx(Context context, int dip) {
		float scale = context.getResources().getDisplayMetrics().density;
		int px = (int) ((dip >= 0 ? 1 : -1) * 0.5F + dip * scale);
		return px;
	}

	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		}
	};
	/**
	 * Shared empty listener, used only to make views clickable so that they absorb taps.
	 */
	private View.OnClickListener noOpClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			
		}
		
	};
}
