/*
 * Hosts a two-tab screen that embeds one child activity at a time in a container, picking the
 * children by the user type from MyAppAplication. It also brokers picture and voice picking.
 * onClickPhoto stores the callback, target view and request kind, then launches TakePhoto or
 * VoiceRecord; onActivityResult hands the returned file back through that callback. The static
 * myxl field points at the most recently created instance, so code elsewhere can reach it to start
 * these requests.
 */
package com.xl;

import android.app.ActivityGroup;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;

public class MyXl extends ActivityGroup {
	private Button button1;

	private Button button2;

	

	private LinearLayout container;

	public static  MyXl myxl;

	public static ShopInfo  my_shop_info=null;

	static int m_cnt = 0;
	
	public final static int	REQ_PHOTO = 3;
	public final static int REQ_CAMERA = 4;
	public static final int REQ_ZOOM = 5;

	/**
	 * Voice recording shares the value 3 with REQ_PHOTO, so a VoiceRecord result is handled by the
	 * REQ_PHOTO branch of onActivityResult.
	 */
	public static final int SET_VOICE = REQ_PHOTO;

	public  final static int EDIT_HEAD = 1;

	public  final static int ADD_PIC = 2;

	public final static int ADD_PIC_CAMERA = 4;

	public final static int ADD_PIC_FILE = 5;

	
	private ProgressDialog	m_ProgressDialog;

	
	public static final String	IMAGE_UNSPECIFIED	= "image/*";

	private final static File	PHOTO_DIR		= new File( 
		Environment.getExternalStorageDirectory() + "/DCIM/xl");

	File m_PicFile = null;

	int		m_picW=0;
	int		m_picH=0;

	public View	m_view;

	View m_PicView = null;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		myxl = this;
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.myxl);
		// Keeps the root view of the inflated layout, which is the first child of the content
		// frame.
		m_view = ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
		
		button1 = (Button) findViewById(R.id.main_page_button1);
		
		button2 = (Button) findViewById(R.id.main_page_button2);

		
		container = (LinearLayout) findViewById(R.id.container);
		

		button1.setOnClickListener(tabClickListener);
		button2.setOnClickListener(tabClickListener);
		
		switchActivity(0);


	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		my_shop_info = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}

	private void switchActivity(int subActivity) {
		// The previous child's view is removed before the new one is added, so only one tab's
		// content is shown.
		container.removeAllViews();
		Intent intent = null;
		Bundle bundle = new Bundle();
		String	utype=MyAppAplication.getuser_type();
		// User type "1" shows ViewUserInfo as the first tab, and every other type shows
		// ViewShopInfo in editable mode. Both receive a ShopListItem for the logged-in name with a
		// back reference to this group.
		if( utype.equals("1") ){
			
			switch (subActivity) {
			
			
			case 0:
				intent = new Intent(MyXl.this, ViewUserInfo.class);
				ShopListItem m_ShopListItem = new ShopListItem();
				m_ShopListItem.id = MyAppAplication.getName();
				m_ShopListItem.myxl = this;
				bundle.putSerializable("info", m_ShopListItem);
				break;
				
			case 1:
				intent = new Intent(MyXl.this, myxiangliaozhanghu.class);
				break;
				
			
			default:
				break;
			}
		}else{
			switch (subActivity) {
			
			case 0:
				ShopListItem m_ShopListItem = new ShopListItem();
				m_ShopListItem.id = MyAppAplication.getName();
				m_ShopListItem.myxl = this;
				bundle.putSerializable("info", m_ShopListItem);
				intent = new Intent(MyXl.this, ViewShopInfo.class);
				intent.putExtra("editable", true);
				break;
				
			case 1:
				intent = new Intent(MyXl.this, myxiangliaozhanghu.class);
				break;
				
			
			default:
				break;
			}
		}

		setButtonBG(subActivity);
		intent.putExtras(bundle);

		// The id joins user type and tab index, e.g. "subActivity10", so the same tab for the same
		// user type is always started under the same id, and the two user types never share one.
		Window subActivityWindow = getLocalActivityManager().startActivity(
						"subActivity" +utype+ subActivity, intent);
		container.addView(subActivityWindow.getDecorView(), ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);
	}

	void setButtonBG(int fcsid) {
		// Index 0 highlights button1 and index 1 highlights button2; any other value leaves both
		// unfocused.
		Button[] tabs = new Button[] { button1, button2};

		for (int i = 0; i < tabs.length; i++) {
			if (fcsid == i) {
				tabs[i].setBackgroundResource(R.drawable.tab_button_focus);
			} else {
				tabs[i].setBackgroundResource(R.drawable.tab_button_unfocus);
			}
		}
	}

	private View.OnClickListener tabClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.main_page_button1:
				switchActivity(0);
				break;
			case R.id.main_page_button2:
				switchActivity(1);
				break;
			
			default:
				break;
			}
		}
	};
	

	
	/**
	 * m_chg_obj and m_onFileUpLoadOK are set by onClickPhoto and passed back unchanged when the
	 * result arrives.
	 */
	int	m_chg_obj;

	ViewShopInfo.onPicSubOK	m_onFileUpLoadOK;

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ){
		final String LOG_TAG="MyXl";

		Log.i( LOG_TAG, "onActivityResultreqcode=" + requestCode+", rescode="+resultCode );

		try{
			getContentResolver();
			// Results other than RESULT_OK are ignored. Each handled request code reads the path
			// from the "fn" extra and passes the file, the saved target view and the request kind
			// to the stored callback.
			if( resultCode == RESULT_OK ){

			    if( requestCode == EDIT_HEAD ){
					String fn = data.getStringExtra( "fn" );
					Log.i( LOG_TAG, "fn=" + fn);
					File PicFile =new File(fn);
					m_onFileUpLoadOK.onOK(PicFile,m_PicView,m_chg_obj);
			    }
			    else if( requestCode == ADD_PIC || requestCode==ADD_PIC_CAMERA || requestCode==ADD_PIC_FILE ){ //根据相机来的自拍界面获取图片

			    	String fn = data.getStringExtra( "fn" );
					Log.i( LOG_TAG, "fn=" + fn);
					File PicFile =new File(fn);
					//利用接口实现把选择好图片的传回viewshopinfo
					m_onFileUpLoadOK.onOK(PicFile,m_PicView,m_chg_obj);
				}
				 else if( requestCode == MyXl.REQ_PHOTO ){ 
					String fn = data.getStringExtra( "fn" );
					Log.i( LOG_TAG, "fn=" + fn);
				
					File PicFile =new File(fn);
					m_onFileUpLoadOK.onOK(PicFile,m_PicView,m_chg_obj);
				}
	
			}
		}catch (Exception e) {
			// Any exception, such as a missing "fn" extra or a null callback, ends up here and
			// only shows a toast.
			Toast.makeText(  
                    MyXl.this, "选择图片错误，图片只能为jpg格式",  
                    Toast.LENGTH_SHORT).show();  
		}

	}

	
	public void onClickPhoto( int w, int h,	View v, int	chg_obj, ViewShopInfo.onPicSubOK onok,Context context ) {
		m_onFileUpLoadOK = onok;
		m_chg_obj = chg_obj;
		
		// Kind 3 (SET_VOICE) opens VoiceRecord. Any other kind opens TakePhoto with the requested
		// width and height and uses the kind itself as the request code, so EDIT_HEAD (1) comes
		// back through the EDIT_HEAD branch.
		if(chg_obj == SET_VOICE) { //录音
			Intent intent =new Intent();
			intent.setClass(getParent(), VoiceRecord.class);
			this.startActivityForResult(intent, SET_VOICE);
		
			
		} else {
			Log.i("MyXl", "addphoto");
			
			m_picW = w;
			m_picH = h;
			m_PicView = v;
			
			m_onFileUpLoadOK = onok;
				
				Intent intent = new Intent(this, TakePhoto.class);
				// TakePhoto always receives REQ_PHOTO as its reqcode extra, while the result's
				// request code is chg_obj.
				intent.putExtra("reqcode", REQ_PHOTO);
				intent.putExtra("picw", w);
				intent.putExtra("pich", h);
				intent.putExtra("eobj", chg_obj);
				this.startActivityForResult(intent, chg_obj);
		}
	}


}
