/*
 * Runs the first step of shop registration: the user picks a head picture, may read the shop
 * protocol, then moves on to OpenShop_2. Picking and uploading both go through TakePhoto and are
 * told apart by request codes 1 and 2. The returned path lives in m_headpath, and the submited
 * flag records whether that picture has been uploaded. Choosing a new picture clears the flag, so
 * the next tap on next uploads it; after an upload, later taps go straight to OpenShop_2.
 */
package com.xl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class OpenShop_1 extends Activity implements View.OnClickListener {

	ImageView m_ivhead;

	TextView m_tvprotocol;

	Button m_btnnext;

	// 各布局所用标记
	static final int OPEN_SHOP1_EDIT_HEAD_PIC = 1;

	static final int OPEN_SHOP1_UPLOAD_HEAD_PIC = 2;

	String m_headpath = "";

	ShopListItem m_ShopListItem;
	
	private boolean	 submited = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i("MyXl", "addphoto");
		setContentView(R.layout.openshop1);
		//获取ShopListItem
		m_ShopListItem = (ShopListItem) getIntent().getSerializableExtra("info");

		
		m_ivhead = (ImageView) findViewById(R.id.head);
		m_tvprotocol = (TextView) findViewById(R.id.user_protocol);
		m_btnnext = (Button) findViewById(R.id.next);
		
		// Underlines the protocol text so it reads like a link.
		m_tvprotocol.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);


		m_ivhead.setOnClickListener(this);
		m_tvprotocol.setOnClickListener(this);
		m_btnnext.setOnClickListener(this);

	}

	
	@Override
	public void onClick(View v) {
		
		if (v == m_ivhead) {

			Intent camera=new Intent(this,TakePhoto.class);
			camera.putExtra( "reqcode", OPEN_SHOP1_EDIT_HEAD_PIC);
			camera.putExtra("picw", ViewShopInfo.HEAD_W );
			camera.putExtra("pich", ViewShopInfo.HEAD_H );
			camera.putExtra("eobj", MyXl.EDIT_HEAD );
			startActivityForResult( camera, OPEN_SHOP1_EDIT_HEAD_PIC );
		} else if( v == m_tvprotocol ){

			Intent intent = new Intent( this, ProtocolActivity.class );
			Bundle	bundle = new Bundle();
			bundle.putString( "type", "shop" );
			intent.putExtras(bundle);
			startActivity( intent );

		} else if( v == m_btnnext ) {
			
			// Next proceeds only when m_headpath names an existing file; otherwise a toast asks
			// the user to set a head picture first.
			File file = new File(m_headpath);
    		if( file.exists() ) {
   	
    				
    				if( submited ) { //已经提交过一次头像了
    					Intent intent = new Intent( OpenShop_1.this, OpenShop_2.class );
    					startActivity( intent );
    				}
    				else {
    					Intent camera=new Intent(this,TakePhoto.class);
    					camera.putExtra( "reqcode", OPEN_SHOP1_UPLOAD_HEAD_PIC);
    					camera.putExtra("picw",  ViewShopInfo.HEAD_W );
    					camera.putExtra("pich",  ViewShopInfo.HEAD_H );
    					camera.putExtra("eobj",  MyXl.EDIT_HEAD );
    					// Unlike the edit request, the upload request also passes the chosen path.
    					camera.putExtra( "path", m_headpath );
    					startActivityForResult( camera, OPEN_SHOP1_UPLOAD_HEAD_PIC );
    				}
    		} else {
    			Toast.makeText( OpenShop_1.this, "亲，先设置一下头像吧(点击图片修改)", Toast.LENGTH_SHORT ).show();
    		}		
		}
	}


	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ){
		final String LOG_TAG="openshop1";

		Log.i( LOG_TAG, "onActivityResultreqcode=" + requestCode+", rescode="+resultCode );

		try{
			// Results other than RESULT_OK are ignored, and any exception, such as a missing
			// extra, is caught with no feedback.
			if( resultCode == RESULT_OK ){
				if( requestCode == OPEN_SHOP1_EDIT_HEAD_PIC ){
					m_headpath = data.getStringExtra( "fn" );
					Log.i( LOG_TAG, "fn=" + m_headpath);
					onGetPic( m_headpath );
					// A freshly picked picture has not been uploaded yet, so the next tap on next
					// must upload it.
					submited = false;
				}
				else if( requestCode == OPEN_SHOP1_UPLOAD_HEAD_PIC  ){
					submited = true;
					Intent intent = new Intent( OpenShop_1.this, OpenShop_2.class );
					startActivity( intent );
				}
			}
		}catch (Exception e) {
		}

		}

	
	void onGetPic( String fn ){
		File file=new File( fn );
		// A missing file leaves the current image unchanged.
		if( file.exists() ){
			Bitmap bm = BitmapFactory.decodeFile( fn );
			m_ivhead.setImageBitmap( bm );
		}
	}

}
