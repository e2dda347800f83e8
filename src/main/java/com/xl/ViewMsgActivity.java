/*
 * Shows the stored conversations with each contact's nick, last message, head image and a
 * shortened time. It hides the list when the query returns no rows, both at start and after a
 * delete. Tapping a row opens ViewShopInfo for that row's xlno and finishes this screen. A long
 * press confirms, deletes by the row's _id, queries again, binds a new adapter and closes the old
 * cursor. bindView draws the head image only when its file exists, and it formats lasttime with
 * getTimeString.
 */
package com.xl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ViewMsgActivity extends Activity {

	ListView list;
	UnreadMsgAdpter adapter; 
	/**
	 * lasttime is left out of FROM because bindView fills R.id.time itself, through getTimeString.
	 */
	private static final String FROM[] ={"nick","last"};
	private static final int TO[] = {R.id.nick,R.id.content};
	Cursor cursor;
	MessageDB msgdb;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.view_msg);

		list = (ListView) findViewById(R.id.list);
		msgdb = new MessageDB(this,MyAppAplication.getName());
		cursor = msgdb.querylist();
		adapter = new UnreadMsgAdpter(this,R.layout.view_msg_item, cursor, FROM, TO);
		list.setAdapter(adapter);

	    list.setOnItemClickListener(onItemClick);	
	    list.setOnItemLongClickListener(onItemLongClick);
	    msgdb.close();
	    // moveToFirst returns false only for an empty cursor, and then the list is hidden.
	    if(!cursor.moveToFirst())
	    {
	    	list.setVisibility(View.GONE);
	    }
	}
	
	@Override
    protected void onDestroy() { 	
		msgdb.close();
		cursor.close();
		super.onDestroy();
    }
		
	AdapterView.OnItemClickListener onItemClick=new AdapterView.OnItemClickListener(){
		public void onItemClick( AdapterView<?> parent,   View view,   
	                int position,   long rowId){
			ShopListItem item=new ShopListItem();
			Intent intent=new Intent();
			intent.setClass(ViewMsgActivity.this, ViewShopInfo.class);
			Bundle bundle=new Bundle();
			// The adapter's cursor is moved to the tapped row to read xlno. If the move fails, the
			// id passed on is null.
			Cursor c=(Cursor)parent.getItemAtPosition(position);
			String id=null;
			    if(c.moveToPosition(position))
			    {
			    	id= c.getString(c.getColumnIndex("xlno"));
			    }
			item.setId(id);
			bundle.putSerializable("info", item);
			intent.putExtras(bundle);
			startActivity(intent);
			// The screen is finished, so going back from the shop screen does not return to this
			// list.
			ViewMsgActivity.this.finish();
	  }
	};
	
	AdapterView.OnItemLongClickListener onItemLongClick=new AdapterView.OnItemLongClickListener(){
		public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id){
        	AlertDialog.Builder builder = new AlertDialog.Builder(ViewMsgActivity.this);       
            builder.setMessage("真的要删除该消息吗？")
            .setPositiveButton("是", new DialogInterface.OnClickListener() {           
        		public void onClick(DialogInterface dialog, int which) {          
            		// id is the row's _id, narrowed to int for del.
            		msgdb.del((int)id);
            		Cursor c=msgdb.querylist();
            		SimpleCursorAdapter adapter=new UnreadMsgAdpter(getApplicationContext(),R.layout.view_msg_item, c, FROM, TO);
            		// The new adapter is set before the old cursor is closed, so the list is never
            		// bound to a closed cursor.
            		list.setAdapter(adapter);		           		
            		cursor.close();
            		cursor=c;
            		// Deleting the last row hides the list. Nothing in this class shows it again.
            		if(!c.moveToFirst())
            		{
            			list.setVisibility(View.GONE);
            		}
                }
            })
            .setNegativeButton("否",new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int which) {
            		return;           		
            	}
            });
            AlertDialog ad = builder.create();
            ad.show();
	    	return true;
	  }
	};
	
	class UnreadMsgAdpter extends SimpleCursorAdapter{
		public UnreadMsgAdpter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
		}

		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			
			String head=cursor.getString(cursor.getColumnIndex("headmd5"));
			ImageView ivhead=(ImageView) view.findViewById(R.id.head_pic);
			String fn=ShopInfo.getHeadFn(head);
			// When the head file is missing, the image view is left as it was.
			if(ShopInfo.fileExist(fn))
			{
				Bitmap bm=BitmapFactory.decodeFile(fn);
				ivhead.setImageBitmap(bm);
			}
			
			TextView tvTime = (TextView) view.findViewById(R.id.time);
			String msgTime = cursor.getString(cursor.getColumnIndex("lasttime"));
			tvTime.setText(getTimeString(msgTime));	

		}	
	}  
	/**
	 * Shortens a stored timestamp when it is from today. Both strings start with a ten-character
	 * yyyy-MM-dd date. If those parts match, the text from index 11 onward is kept, so a
	 * 19-character timestamp from today becomes its last 8 characters. Input that is null or
	 * shorter than ten characters throws inside the try; the message is printed and the input is
	 * returned unchanged.
	 */
	public static String getTimeString(String time){
        try
        {
        	// 定义日期格式
            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");    
            String 	date = sDateFormat.format(new Date()); 
            // Both substrings are ten characters long, so endsWith here works as an equality test
            // on the date part.
            if(time.substring(0, 10).endsWith(date.substring(0, 10)))
            {
            	time=time.substring(11);
            }     	
        }
        catch (Exception ex) {
             System.out.println(ex.getMessage());
          }     
    	return time;
    }

}
