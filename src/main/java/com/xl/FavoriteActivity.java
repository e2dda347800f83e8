/*
 * Lists locally saved favorites from MyFavorite's query cursor. The nick, age and comment columns
 * are bound directly, while FavoriteAdpter.bindView adds the head picture, grade icon and number.
 * Tapping a row opens ViewShopInfo with a ShopListItem carrying that row's xlno and finishes this
 * screen. A long press asks for confirmation, deletes by row id, re-queries and installs a fresh
 * adapter. After the first load and after each delete, the list is hidden when the cursor has no
 * rows.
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
import android.widget.TextView;

public class FavoriteActivity extends Activity {
	ListView list;
	FavoriteAdpter adapter;
	MyFavorite myfavorite;
	/**
	 * FROM and TO are paired by index: each column's value is written into the view at the same
	 * position.
	 */
	private static final String[] FROM = new String[] { "nick", 
		"age", 
		"comment"};   
	private static final int[] TO = new int[] { R.id.nick, 
		R.id.age, 
		R.id.comments,};   
	@Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.favorite);
		 
		 list = (ListView)findViewById(R.id.list);
		 myfavorite = new MyFavorite(this);
		 Cursor cursor = myfavorite.query();
		 adapter = new FavoriteAdpter(this,R.layout.favorite_item,cursor,FROM,TO);
		 startManagingCursor(cursor);
		 list.setAdapter(adapter);
		 list.setOnItemClickListener(onItemClick);
		 list.setOnItemLongClickListener(onItemLongClick);
		 myfavorite.close();
		 // An empty result hides the list instead of showing an empty row set.
		 if(!cursor.moveToFirst()){
		  list.setVisibility(View.GONE);
		 }
	}
	
	//点击列表的监听器
		AdapterView.OnItemClickListener onItemClick = 
			new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, 
				View view, int position,long rowId) {
				ShopListItem browse = new ShopListItem();
				Intent intent = new Intent();
				intent.setClass(FavoriteActivity.this, ViewShopInfo.class);
				Bundle bundle = new Bundle();
				
				String id = null;
				
				// For a cursor adapter the item is the shared cursor itself, so it is moved to the
				// clicked row before xlno is read; if the move fails, id stays null and is still
				// passed on.
				Cursor c = (Cursor)parent.getItemAtPosition(position);   
				 if (c.moveToPosition(position)) {        		    
						id = c.getString(c.getColumnIndex("xlno"));
				}
				
		        
		        browse.setId(id);
		        bundle.putSerializable("info",browse);
		        intent.putExtras(bundle);
		        startActivity(intent);//启动
		        finish();
		        
			}
		};
		//长按的监听器
		AdapterView.OnItemLongClickListener onItemLongClick=
			new AdapterView.OnItemLongClickListener(){

				// rowId is the cursor's _id value, which CursorAdapter requires, and it is what
				// del receives; returning true consumes the press, so no click follows.
				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int position, final long rowId) {
					AlertDialog.Builder builder = new AlertDialog.Builder(FavoriteActivity.this);
					builder.setMessage("真的要删除该记录吗？")
					       .setPositiveButton("是", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        	   myfavorite.del( (int)(rowId) );
					        	   // A fresh cursor and adapter replace the old ones so the
					        	   // deleted row disappears; the new cursor is also handed to the
					        	   // activity's cursor management.
					        	   Cursor c = myfavorite.query();
					        	   startManagingCursor(c);
					        	   SimpleCursorAdapter adapter = new FavoriteAdpter( 
					        			   getApplicationContext(), R.layout.favorite_item, c, FROM, TO);
					        	   list.setAdapter(adapter);
					        	   if(!c.moveToFirst()){
					        		    list.setVisibility(View.GONE);
					        		 }
					           }
					       })
					       .setNegativeButton("否", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					               
					           }
					       });
					AlertDialog ad = builder.create();
					ad.show();
					return true;
				}
			
			};
			
			
	//单元表示
	class FavoriteAdpter extends SimpleCursorAdapter{

		public FavoriteAdpter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
		}
		
		/**
		 * The base class fills the FROM/TO fields first; the remaining views need a lookup or a
		 * conversion that plain column binding cannot do.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			String head = cursor.getString(cursor.getColumnIndex("head"));
		    ImageView ivhead =(ImageView)view.findViewById(R.id.head_pic);
		    // The head column holds a key that ShopInfo.getHeadFn turns into a file path;
		    // decodeFile returns null for an unreadable file, which leaves the image empty.
		    Bitmap bm = BitmapFactory.decodeFile(ShopInfo.getHeadFn(head));  
		    ivhead.setImageBitmap(bm);//头像
		    
		    ImageView ivCredit =(ImageView)view.findViewById(R.id.creditimg);
		    
		    int grad = cursor.getInt(cursor.getColumnIndex("grad"));
		    ShopInfo.setGradIcon(ivCredit,grad);

			String id = cursor.getString( cursor.getColumnIndex("xlno"));
		    TextView tvid =(TextView)view.findViewById(R.id.no);
		    tvid.setText("NO." + id);
		    Log.i("bindView","id=" + id + "grad=" + grad);
		}
 
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the favorites store when the screen is destroyed.
		myfavorite.close();
	}
}
