/*
 * Lists conversation rows from MessageDB.querylist. SimpleCursorAdapter maps the nick, last and
 * lasttime columns onto the item views, and bindView adds the head image and an unread badge.
 * Tapping a row opens ViewShopInfo for that row's xlno and closes the list. A long press asks for
 * confirmation, deletes the row by id, runs the query again and binds a new adapter. The activity
 * owns the current cursor and closes it in onDestroy, or when a delete replaces it.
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
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public class UnReadMsgListActivity extends Activity {

	ListView list;
	UnreadMsgAdpter adapter; 
	/**
	 * FROM and TO pair by index: nick to R.id.nick, last to R.id.content, and lasttime to
	 * R.id.time.
	 */
	private static final String FROM[] ={"nick","last","lasttime"};
	private static final int TO[] = {R.id.nick,R.id.content,R.id.time};
	Cursor cursor;
	MessageDB msgdb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.unreadmsg);

		list = (ListView) findViewById(R.id.list);
		msgdb = new MessageDB(this,MyAppAplication.getName());
		// The cursor stays open for as long as the adapter shows it.
		cursor = msgdb.querylist();
		adapter = new UnreadMsgAdpter(this,R.layout.unreadmsg_item, cursor, FROM, TO);
		list.setAdapter(adapter);
      
	    list.setOnItemClickListener(onItemClick);	
	    list.setOnItemLongClickListener(onItemLongClick);
	    msgdb.close();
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
			// Only the id is set on the item, so ViewShopInfo receives nothing else about the
			// shop.
			ShopListItem item=new ShopListItem();
			Intent intent=new Intent();
			intent.setClass(UnReadMsgListActivity.this, ViewShopInfo.class);
			Bundle bundle=new Bundle();
			// getItemAtPosition returns the adapter's cursor. moveToPosition puts it on the tapped
			// row; if that move fails, the id stays null.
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
			// Closing the list means going back from the shop screen does not return here.
			UnReadMsgListActivity.this.finish();
	  }
	};
	
	AdapterView.OnItemLongClickListener onItemLongClick=new AdapterView.OnItemLongClickListener(){
		public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id){
        	// id is the row id taken from the cursor's _id column, which SimpleCursorAdapter
        	// requires. It is narrowed to int for del.
        	AlertDialog.Builder builder = new AlertDialog.Builder(UnReadMsgListActivity.this);       
            builder.setMessage("真的要删除该记录吗？")
            .setPositiveButton("是", new DialogInterface.OnClickListener() {           
        		public void onClick(DialogInterface dialog, int which) {          
            		msgdb.del((int)id);
            		// The new cursor is bound before the old one is closed. Closing it first would
            		// leave the list pointing at a closed cursor.
            		Cursor c=msgdb.querylist();
            		SimpleCursorAdapter adapter=new UnreadMsgAdpter(getApplicationContext(),R.layout.unreadmsg_item, c, FROM, TO);
            		list.setAdapter(adapter);		
            		cursor.close();
            		cursor=c;
                }
            })
            .setNegativeButton("否",new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int which) {
            		return;
            	}
            });
            AlertDialog ad = builder.create();
            ad.show();
	    	// Returning true consumes the long press, so no item click follows it.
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
			// BitmapFactory.decodeFile returns null when the file cannot be read, and a null
			// bitmap clears the image.
			Bitmap bm=BitmapFactory.decodeFile(fn);
			ivhead.setImageBitmap(bm);
			
			ImageView ivnumber=(ImageView) view.findViewById(R.id.unreadmsgcnt);
			int unread=cursor.getInt(cursor.getColumnIndex("unread"));
			// Counts above 9 show the numn image. Smaller counts add to num0's id, so 3 picks num0
			// + 3. This relies on num0 to num9 having consecutive ids.
			if(unread>9){
				ivnumber.setImageResource(R.drawable.numn);
			}
			else
				ivnumber.setImageResource(R.drawable.num0+unread);
			
			Log.i("UnReadMsgListActivity", "unread="+unread);
		}
	}  
}
