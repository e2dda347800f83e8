/*
 * Shows the comment records for one user: onCreate reads the user id from the "dst" extra and
 * starts a DownloadTask with uid, begin and num parameters. When the download reports completion,
 * the JSON reply is parsed into commentlist. Then either the list with a MainAdapter or the empty
 * view is shown, and the loading view is hidden. A network error or timeout instead raises a
 * one-button alert. commentlist is the only data MainAdapter reads, so the adapter is attached
 * only after the list has been filled.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentRecordActivity extends Activity {
	private View loading_view;//正在加载
	private View empty_view;//没有数据
	private ListView mListView;
	
	
	/**
	 * Uid sent to the server; it comes from the launching intent and is null if the extra is
	 * absent.
	 */
	String viwID = "" ;
	DownloadTask dltsk = null;
	/**
	 * Stays null until a successful reply is parsed; the display step treats null and empty the
	 * same way.
	 */
	private ArrayList<CommentItem>commentlist = null;
	
	
	/**
	 * One row of the reply; comment holds the rating code that getCommentString turns into a
	 * label.
	 */
	class CommentItem {
		public String time;
		public String nick;
		public int comment;
		public String content;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_record);
		
		viwID = getIntent().getStringExtra("dst");
		
		loading_view = findViewById(R.id.loading);
		empty_view = findViewById(R.id.empty);
		
		mListView = (ListView) findViewById(R.id.main_list);
		
		dltsk = new DownloadTask(this);
		dltsk.addParam("uid", viwID);
		dltsk.addParam("begin", "1");
		dltsk.addParam("num", "0");
		dltsk.execute(new String[] {
				HttpAsyncTask.XL_QRY_INCOME_URL 
				});
	}

	 @Override
	 protected void onStart() {
		Log.e("info", "start" );
	    super.onStart();
	 }

	@Override
	protected void onResume() {
		Log.e("info", "onResume");
	    super.onResume();
	}

	 class Holder {
		TextView nick;
		TextView content;
		TextView comment;
		TextView time;
	 }
	 
	 class MainAdapter extends BaseAdapter  {
			private final LayoutInflater mInflater;
			private Context context;
	    	
		 	MainAdapter(Context context) { 
		 		mInflater = LayoutInflater.from(context);
		 		this.context = context ;
			}
		 
			@Override
			public int getCount() {				
				// Assumes commentlist is non-null; the adapter is only created in the branch where
				// the list holds items.
				return commentlist.size();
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
			public View getView(int pos, View v, ViewGroup p) {
				Holder holder;
				// Reuses a recycled row when it carries a Holder tag, which skips inflation and
				// the findViewById lookups.
				if( v != null && v.getTag() != null) {
					holder = (Holder)v.getTag();
				}
				else {
					v = mInflater.inflate(R.layout.comment_record_item, null);
					holder = new Holder();
					v.setTag(holder);
					
					holder.nick = (TextView)v.findViewById(R.id.nick);
					holder.content = (TextView)v.findViewById(R.id.content);
					holder.comment = (TextView)v.findViewById(R.id.comment);
					holder.time = (TextView)v.findViewById(R.id.time);
				}
				
				CommentItem li = commentlist.get(pos);
				holder.nick.setText(li.nick);
				holder.content.setText(getContentString(li.content) );
				holder.comment.setText(getCommentString( li.comment) );
				holder.time.setText( getDateString( li.time) );
		        return v;
			}
		}
	 
	 
	 /**
	  * Maps rating codes 1, 2 and 3 to good, medium and poor labels; any other value, such as 0 or
	  * 4, yields an empty string, so the field shows nothing.
	  */
	 String getCommentString(int c) {
		 String s = "";
		 switch(c) {
		 case 1:
			 s = "[评价:好]";
			 break;
		 case 2:
			 s = "[评价:中]";
			 break;
		 case 3:
			 s = "[评价:差]";
			 break;
		 }
		 return s;
	 }
	 
	 
	 String getDateString(String date) {
		 return ViewMsgActivity.getTimeString(date);
	 }
  
	 /**
	  * Substitutes a placeholder remark when the content is null, empty, or the literal text
	  * "null".
	  */
	 String getContentString(String content) {
		 if( content == null ||
			 content.equals("") ||
			 content.equals("null") ) {
			 return "这家伙很懒，啥子都木有说!";
		 }
		 else return content;		 
	 }
	 
	 class DownloadTask extends HttpAsyncTask {
        DownloadTask(Context context) {
        	super(context);
        }

        @Override
        void onHttpProgress(byte[] data, int progress) {	
        	// Only a progress of 100 carries the full body; any other value is ignored unless it
        	// is one of the two error codes handled below.
        	if( progress == 100) {	
        		
        		try {
        			JSONObject jo = new JSONObject(new String(data));
        			// A ret other than "0" leaves commentlist null, which the finally block shows
        			// as the empty view.
        			if( jo.getString("ret").equals("0") ) {
        				JSONArray arry = jo.getJSONArray("items");
        				commentlist = new ArrayList<CommentItem>(); 
        				int i;
        				for( i = 0 ; i < arry.length() ; i ++) {
        					// Each item is a positional array: index 0 is the time, 2 the
        					// nickname, 5 the rating code and 8 the content; the other indices are
        					// not read.
        					JSONArray retItem = (JSONArray) arry.get(i);
        					CommentItem item= new CommentItem();
        					item.time = retItem.getString(0);
        					item.nick = retItem.getString(2);
        					item.comment = retItem.getInt(5);	
        					item.content = retItem.getString(8);
        					commentlist.add(item);
    				       }
    			      }
    		       }
        		catch( JSONException je) {
 				      je.printStackTrace();
 			      }
 			      catch( Exception e) {
 				      e.printStackTrace();
 			      } 
	            finally {
	            	 loading_view.setVisibility( View.GONE );
		             if( commentlist == null || commentlist.size() == 0) {
		            	 empty_view.setVisibility( View.VISIBLE );
		            	 mListView.setVisibility( View.GONE );    		            	 
		             }
		             else {
		            	 
		            	 empty_view.setVisibility( View.GONE );
		                 mListView.setVisibility( View.VISIBLE );

		                 // A new adapter is built for each completed download, and it reads
		                 // commentlist through the outer activity.
		                 MainAdapter adapter = new MainAdapter(CommentRecordActivity.this);
		            	 mListView.setAdapter(adapter);
		    		 
		                 mListView.setOnItemClickListener(listener);
		             }
	            }         
        	} 
        	else if( progress == HTTP_NET_ERROR || 
        			 progress == HTTP_TIME_OUT ) {
	        		// The alert cannot be dismissed by the back key, and the loading view stays
	        		// visible because only the completion path hides it.
	        		AlertDialog.Builder builder = new AlertDialog.Builder(CommentRecordActivity.this);
	                String msg = "请求服务器失败，请检查您的网络设置后重试";
	            
	                builder.setMessage( msg )
	                	.setCancelable(false)
	                	.setTitle("失败")
	                	.setPositiveButton("确定", 
	                	new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   dialog.cancel();
				           }
	                	});
	                builder.show();
	            }
	        }
        }
	 
	 AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {   //第三个position表示你点击的位置
				
			}
		 
	 };

}
