/*
 * Shows one user's profile, which arrives as a ShopListItem in the "info" extra, and lets the
 * signed-in user edit their own profile when the "editable" extra is true. onCreate binds the
 * views and starts a ShopInfo download. The m_ondlok callback then fills the header, the m_items
 * rows and each row's chooseIndex through setShopInfoToUI, and handles the head, voice and album
 * files as they arrive. Editing dialogs mark rows as edited and reveal the save bar; onClickSave
 * turns each edited row back into a server value for SubmitInfoTask. Province and city names come
 * from a static list parsed once from the city.xml asset. A Handler ticks once a second while the
 * activity is resumed and rotates the album gallery with a random animation.
 */
package com.xl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextPaint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Implements View.OnClickListener so one onClick dispatches the rows, the voice buttons, refresh,
 * comments, grade and call/save; the head, favorite, camera icon and gallery have their own
 * listeners.
 */
public class ViewShopInfo extends Activity implements View.OnClickListener {
	private final String LOG_TAG="ViewShopInfo";
	/**
	 * Every onClickPhoto call passes the width value for both size arguments, so the requested
	 * images are square: 150 for a head, 350 for an album photo.
	 */
	static public int HEAD_W=150,HEAD_H=150;
	static public int PHOTO_W=350,PHOTO_H=350;
	
	static public int PHOTO_PICKED_WITH_DATA=1000;
	static public int CAMERA_WITH_DATA=1001;

	/**
	 * Values of InfoItem.chooseoredit. CHOOSE opens a single-choice list from a string array
	 * resource; EDIT opens a text box, except for the address row.
	 */
	static public final int CHOOSE=0;
	static public final int EDIT=1;
	/**
	 * The list entry passed in by the previous page. Its id decides isViewSelf, and its myxl field
	 * starts the photo and voice pickers.
	 */
	ShopListItem m_ShopListItem;
	boolean m_editable;
	
	TextView head_id,head_age,head_addr,tv_tel;
	ImageView head_sex,iv_grad;
	
	
	TextView tv_nick_title,tv_status_title,tv_age_title,tv_xlnum,tv_charge,tv_chattime,tv_comments,tv_intime,tv_outtime,tv_refresh,tv_grad;
	ImageView iv_head_title,iv_head_title_bg,m_playvoice;
	ImageButton favrite = null;

	Gallery pic_list;
	LinearLayout llcamera_icon;
	TextView m_tvToShoper;
	LinearLayout ll_baseinfo=null;
	Button m_editvoice;
	
	/**
	 * Views are matched to rows by layout id. nodename is the parameter key that onClickSave
	 * sends. The address row goes to the province and city dialogs instead of the text box.
	 */
	InfoItem[] m_items = new InfoItem[]{
			new InfoItem("nick","昵称:",R.id.nick,EDIT,"输入昵称",-1,0,10),
			new InfoItem("sex","性别:",R.id.sex,CHOOSE,"请选择性别",-1,R.array.sexs,0),
			new InfoItem("age","年龄:",R.id.age,CHOOSE,"请选择年龄",-1,R.array.ages,0),
			new InfoItem("mtkType","所属分区:",R.id.mtktype,CHOOSE,"所属分区",-1,R.array.usr_types,50),		
			new InfoItem("mari","感情状况:",R.id.emotion,CHOOSE,"感情状况",-1,R.array.emotions,0),
			new InfoItem("ht","身高:",R.id.height,CHOOSE,"请选择身高(cm)",-1,R.array.heights,0),
			new InfoItem("wt","体重:",R.id.weight,CHOOSE,"请选择体重(kg)",-1,R.array.weights,0),
			new InfoItem("job","职业:",R.id.work,EDIT,"请输入职业",-1,0,20),
			new InfoItem("edu","学历:",R.id.dgree,CHOOSE,"请选择学历",-1,R.array.educations,0),
			new InfoItem("salary","收入:",R.id.income,CHOOSE,"请选择收入",-1,R.array.incomes,0),
			new InfoItem("addr","所在地:",R.id.live,EDIT,null,-1,0,0),	//该项在发生onClick时,不按照正常模式处理
			new InfoItem("interest","爱好话题:",R.id.hobby,EDIT,"爱好话题",-1,0,50)
	};
	HorizontalScrollView m_garally;
	LinearLayout bottom_laouts;
	
	ProgressBar progbar,m_voiceprogress;
	LinearLayout btn_call_or_save;
	
	
	XlMsgReceiver receiver = null;
	
	static final int DISP_PHOTO_W=80;
	
	/**
	 * One city parsed from city.xml; id is the numeric code sent to the server.
	 */
	static class CityItem {
		int id;
		String name;
	}
	static class ProItem {
		int id;
		String name;
		List<CityItem> citylist;
	}
	/**
	 * Shared by all instances and filled by proCityInit; the static lookup helpers below read it
	 * and assume it is already loaded.
	 */
	static List<ProItem> prolist;
	/**
	 * m_province and m_city hold the chosen province and city ids, which onClickSave formats as
	 * "%02d%02d". For example, province 3 and city 12 become "0312". The two index fields hold
	 * list positions for preselecting the dialogs; -1 means nothing has been chosen yet.
	 */
	int m_province=-1,m_city=-1;
	int m_chooseproindex=-1,m_choosecityindex=-1;
	
	
	View btn_call_or_save_icon;
	TextView btn_call_or_save_txt;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs first so the province list exists before any address dialog can open.
		proCityInit(this);
		
		setContentView(R.layout.viewshopinfo);

		Intent intent = getIntent(); 
		m_ShopListItem = (ShopListItem)intent.getSerializableExtra("info");	//上一个页面传入的列表项
		m_editable = intent.getBooleanExtra("editable", false);

		// Your own editable profile reuses the process-wide MyXl.my_shop_info, so edits stay after
		// this activity closes and onResume can spot them through the edited flag. Any other view
		// gets a fresh ShopInfo.
		if( isViewSelf() && m_editable ) {
			if(MyXl.my_shop_info==null){
				MyXl.my_shop_info = new ShopInfo(this,m_ondlok);
			}
			m_shopinfo = MyXl.my_shop_info;
		} else {
			m_shopinfo = new ShopInfo(this,m_ondlok);
		}
		// Copies the list item's nick, head key and grade so the header can be drawn before the
		// download finishes.
		m_shopinfo.nick = m_ShopListItem.nick;			//默认给昵称和头像的子段赋值
		m_shopinfo.headmd5 = m_ShopListItem.headmd5;
		m_shopinfo.grad=m_ShopListItem.grad;
		
		favrite = (ImageButton)findViewById(R.id.add_favrite);
		
		// 查找数据表存储中的favrite数据
		if(!isViewSelf()){
			MyFavorite mf = new MyFavorite(this );
			if(!mf.exist(m_ShopListItem.id)) {
				favrite.setBackgroundResource(R.drawable.button_add_favrite);
				Log.i(LOG_TAG,"button_add_favrite");
			}else{
				favrite.setBackgroundResource(R.drawable.button_del_favrite);
				Log.i(LOG_TAG,"button_del_favrite");
			}
			mf.close();
		}
		
		tv_refresh = (TextView)findViewById(R.id.refresh);							//刷新按钮相关
		progbar = (ProgressBar)findViewById(R.id.progress);		//滚动条
	
		
		iv_head_title_bg = (ImageView)findViewById(R.id.head_background);
		iv_head_title = (ImageView)findViewById(R.id.head_image);
		
		tv_nick_title = (TextView)findViewById(R.id.nick_title);
		tv_status_title = (TextView)findViewById(R.id.status_title);
		
		pic_list = (Gallery)findViewById(R.id.pic_list);
		llcamera_icon = (LinearLayout)findViewById(R.id.camera_icon);
		
		head_addr = (TextView)findViewById(R.id.head_addr);
		head_sex = (ImageView)findViewById(R.id.head_sex);
		head_id = (TextView)findViewById(R.id.head_id);
		head_age = (TextView)findViewById(R.id.head_age);
		m_voiceprogress = (ProgressBar)findViewById(R.id.play_voice_progress);
		m_playvoice = (ImageView)findViewById(R.id.play_voice);
		m_editvoice = (Button)findViewById(R.id.edit_voice);
		
		ll_baseinfo=(LinearLayout)findViewById(R.id.base_info);
		
		tv_tel = (TextView)findViewById(R.id.tel);
		tv_xlnum = (TextView)findViewById(R.id.xlnum);
		tv_charge = (TextView)findViewById(R.id.charge);
		tv_comments = (TextView)findViewById(R.id.head_comments);
		tv_chattime = (TextView)findViewById(R.id.chattime);
		tv_intime = (TextView)findViewById(R.id.intime);
		tv_outtime = (TextView)findViewById(R.id.outtime);
		tv_grad=(TextView)findViewById(R.id.grad_text);
		iv_grad = (ImageView)findViewById(R.id.grad_icon);
		btn_call_or_save = (LinearLayout)findViewById(R.id.call_or_save);
		btn_call_or_save_icon = findViewById(R.id.call_or_save_icon);
		btn_call_or_save_txt = (TextView)findViewById(R.id.call_or_save_txt);
		bottom_laouts = (LinearLayout)findViewById(R.id.bottom_laouts);
		
		
		// Binds each row. Clicks reach the else branch of onClick. The edit arrow is hidden unless
		// this is your own editable profile. The value shows the placeholder text until
		// setShopInfoToUI fills it.
		for(int i=0;i< m_items.length;i++){
			m_items[i].layout = findViewById(m_items[i].id);
			m_items[i].layout.setOnClickListener(this);
			ImageView ricon = (ImageView)((LinearLayout)m_items[i].layout).findViewById(R.id.icon);
			TextView tag = (TextView)((LinearLayout)m_items[i].layout).findViewById(R.id.tag);
			TextView value = (TextView)((LinearLayout)m_items[i].layout).findViewById(R.id.content);
			if( !isViewSelf() || !m_editable)
				ricon.setVisibility(View.GONE);
			tag.setText(m_items[i].tag);
			value.setText("保密");
		}
		
		// The touch listener returns false, so the gallery still scrolls and fires on_pic_click
		// after the slideshow timer is reset.
		pic_list.setOnTouchListener(on_pic_touch);
		pic_list.setOnItemClickListener(on_pic_click);
		
		pic_list.setAdapter(pic_adpter);
			

		m_tvToShoper = (TextView)findViewById(R.id.toshoper);
		ImageView iv_arrow_to_shoper=(ImageView)findViewById(R.id.arrow_to_shoper);
		TextPaint tp=m_tvToShoper.getPaint();
		tp.setFakeBoldText(true);
		
		tv_nick_title.setText(m_ShopListItem.nick);
		tv_status_title.setText("离线");
			
		tv_comments.setOnClickListener(this);
		favrite.setOnClickListener(onClickFavrite);
		tv_refresh.setOnClickListener(this);
		btn_call_or_save.setOnClickListener(this);
		tv_status_title.setOnClickListener(this);
		iv_head_title.setOnClickListener(m_onClickHead);
		iv_head_title_bg.setOnClickListener(m_onClickHead);
		m_playvoice.setOnClickListener(this);
		m_editvoice.setOnClickListener(this);
		tv_grad.setOnClickListener(this);
		iv_grad.setOnClickListener(this);
		llcamera_icon.setOnClickListener(m_onClickAddPhoto);
		m_tvToShoper.setOnClickListener(this);
		
		setHeadPic(m_ShopListItem.headmd5);
		
		// For another user this hides the phone number, the timing rows, the base info and the
		// address, and leaves the call/favorite bar. For yourself it hides that bar; onItemEdit
		// shows it again as a save button.
		if( !isViewSelf() ) {
			tv_tel.setVisibility(View.GONE);
			this.findViewById(R.id.info1).setVisibility(View.GONE);
			m_editvoice.setVisibility(View.GONE);
			llcamera_icon.setVisibility(View.GONE);
		
			tv_chattime.setVisibility(View.GONE);
			tv_intime.setVisibility(View.GONE);
			tv_outtime.setVisibility(View.GONE);
			
			m_tvToShoper.setVisibility(View.GONE);
			iv_arrow_to_shoper.setVisibility(View.GONE);
			
			this.findViewById(R.id.base_info_text).setVisibility(View.GONE);
			this.findViewById(R.id.base_info).setVisibility(View.GONE);
			this.findViewById(R.id.live).setVisibility(View.GONE);
			this.findViewById(R.id.live_line).setVisibility(View.GONE);
			this.findViewById(R.id.detail_text).setVisibility(View.GONE);
			
		} else {
			bottom_laouts.setVisibility(View.GONE);
			if(m_editable)
				m_editvoice.setVisibility(View.VISIBLE);
			else {
				m_editvoice.setVisibility(View.GONE);
				llcamera_icon.setVisibility(View.GONE);
			}
		}
		// Runs asynchronously; each finished part of the download comes back through m_ondlok.
		m_shopinfo.startDLInfo(m_ShopListItem.id);
		
		View msg_box_layout = findViewById(R.id.msg_box_layout);
		if( m_editable ) {
			// Tips and every dialog in this class are built on getParent(), the activity that
			// embeds this one.
			Tips t = new Tips(this.getParent());
			t.showTipAddPhoto();
		} else {
			msg_box_layout.setVisibility(View.GONE);
		}
		
		TextView msg_box_txt = (TextView)findViewById(R.id.msg_box_txt);
		// The receiver is unregistered in onDestroy.
		receiver = new XlMsgReceiver(this,msg_box_txt,msg_box_layout);
	}
	
	/**
	 * With no photos the gallery shows one placeholder item, so clicks are ignored. Your own
	 * editable album opens the action menu; any other album opens the viewer.
	 */
	AdapterView.OnItemClickListener on_pic_click = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
			Log.i(LOG_TAG,"photo");
			if( m_shopinfo.pic_list.size()>0 ) {
				if( m_editable && isViewSelf() ) {
					onClickPicSelf(pos);
				} else {
					onClickViewPic(pos);
				}
			}
		}
	};
	
	/**
	 * Sends a reduced ShopInfo holding only id, sex and the photo list. Its context is cleared
	 * before it is serialized into the bundle. "fcs" carries the clicked position.
	 */
	void onClickViewPic(int pos) {
		Intent intent = new Intent(ViewShopInfo.this,ViewPhoto.class);
		intent.putExtra("editable",m_editable);
		Bundle b = new Bundle();
		ShopInfo info = new ShopInfo(this,null);
		info.context=null;
		info.id = m_shopinfo.id;
		info.sex = m_shopinfo.sex;
		info.pic_list = m_shopinfo.pic_list;
		b.putSerializable("shopinfo", info);
		intent.putExtras(b);
		intent.putExtra("fcs", pos);
		startActivity(intent);
	}
	
	/**
	 * A pos of -1 comes from touching an empty gallery and drops the third choice, since there is
	 * no album to edit. At 40 photos the first two choices simply do nothing. A finished pick
	 * comes back through m_onPicUpLoadOK.
	 */
	void onClickPicSelf(final int pos) {
		Log.i("TakePhoto", "addphoto");
	    CharSequence[] items1 ={"拍摄新照片", "从相册选择","编辑相册" };
	    CharSequence[] items2 ={"拍摄新照片", "从相册选择" };
	    
	    CharSequence[] items = items1;
	    if( pos <= -1 ) items = items2;
	    
	    AlertDialog dlg = new AlertDialog.Builder(getParent()).setTitle("个人相册")
        .setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	if( which==0 ) {	//拍摄新照片
            		if (m_shopinfo.pic_list.size()<40) {
            			m_ShopListItem.myxl.onClickPhoto(PHOTO_W,PHOTO_W, pic_list,MyXl.ADD_PIC_CAMERA,m_onPicUpLoadOK,null);

					}
            	} else if( which ==1 ) {
            		if (m_shopinfo.pic_list.size()<40) {
            			m_ShopListItem.myxl.onClickPhoto(PHOTO_W,PHOTO_W, pic_list,MyXl.ADD_PIC_FILE,m_onPicUpLoadOK,null);
					}
            	} else if( which ==2 ) {
           			onClickViewPic(pos);
            	}

                dialog.dismiss();
            }
        })
        .create();//创建对话框
		dlg.show();
	}
	
	Handler m_handler = new Handler();
	int timer_count=0;
	int switch_time = 3;	//切换时间
	/**
	 * Ticks every 1000 ms while sistemIsRunning is set. Starting from onResume, the first switch
	 * comes at the third tick and then every fifth tick; for example, at seconds 3, 8, 13. With no
	 * photos the counter is reset on every tick, so no switch happens.
	 */
	Runnable m_runnable = new Runnable() {
		@Override
		public void run() {
			timer_count++;
			if(m_shopinfo.pic_list.size()>0){
				if( timer_count == switch_time ) {		//玩着玩着就的时候滚动一次
					switch_time = 5;
					timer_count = 0;
					onSwitchPic();
				}
			} else {
				switch_time=5;
				timer_count = 0;
			}
			// onPause clears the flag and removes the callback, so a tick already running does not
			// post itself again.
			if( sistemIsRunning )
				m_handler.postDelayed(this, 1000);
		}
	};
	
	/**
	 * Handler for the camera icon. It only acts on your own editable profile, and it shows a toast
	 * once the album holds 40 photos.
	 */
	View.OnClickListener m_onClickAddPhoto = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(LOG_TAG,"addphoto");
			if( isViewSelf() && m_editable ) {
				if( m_shopinfo.pic_list.size()<40 ) {
					m_ShopListItem.myxl.onClickPhoto(PHOTO_W,PHOTO_W, pic_list,MyXl.ADD_PIC,m_onPicUpLoadOK,null);
				} else {
					Toast.makeText(getApplicationContext(), "相册已满！上限40张，自恋无极限！", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	View.OnClickListener m_onClickPhoto = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(LOG_TAG,"photo");
			Intent intent = new Intent(ViewShopInfo.this,ViewPhoto.class);
			intent.putExtra("editable",m_editable);
			Bundle b = new Bundle();
			ShopInfo info = new ShopInfo(ViewShopInfo.this,null);
			info.context=null;
			info.id = m_shopinfo.id;
			info.sex = m_shopinfo.sex;
			info.pic_list = m_shopinfo.pic_list;
			b.putSerializable("shopinfo", info);
			intent.putExtras(b);
			//当前获得焦点的图片位置
			for(int k=0;k<pic_list.getChildCount();k++){
				if( pic_list.getChildAt(k) == pic_list.getFocusedChild() ) {
					intent.putExtra("fcs", k);
				}
			}
			startActivity(intent);
		}
	};
	
	/**
	 * Only your own editable profile can change its head picture. The clicked view is passed along
	 * with the EDIT_HEAD request code that m_onPicUpLoadOK dispatches on.
	 */
	View.OnClickListener m_onClickHead = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if( isViewSelf() && m_editable ) {
				m_ShopListItem.myxl.onClickPhoto(HEAD_W,HEAD_W, v,MyXl.EDIT_HEAD,m_onPicUpLoadOK,null);
			}
			Log.i(LOG_TAG,"head");
		}
	};
	
	/**
	 * Dispatches on the request code given to onClickPhoto. A head picture is shown at once. An
	 * album photo is appended and the gallery refreshed. A voice recording stores its key and
	 * hides the voice spinner.
	 */
	onPicSubOK m_onPicUpLoadOK = new onPicSubOK() {
		@Override
		public void onOK(File file,View view,int reqCode) {
			if( file.exists() ) {
				BitmapFactory.decodeFile(file.getAbsolutePath());
				// The file name becomes the stored key.
				if( reqCode ==MyXl.EDIT_HEAD ) {		
					m_shopinfo.headmd5 = file.getName();
					setHeadPic(m_shopinfo.headmd5);
				} else if(( reqCode ==MyXl.ADD_PIC )||(reqCode==MyXl.ADD_PIC_CAMERA)||(reqCode==MyXl.ADD_PIC_FILE)) {
					Log.i(LOG_TAG,"addpic,nowcnt="+pic_list.getChildCount());
					// Drops the first three characters of the file name; the rest is the key that
					// getSmallPicFn and getBigPicFn resolve.
					m_shopinfo.pic_list.add(file.getName().substring(3));
					pic_adpter.notifyDataSetChanged();			//刷新相册
				} else if(reqCode==MyXl.SET_VOICE){
					m_shopinfo.voicemd5 = file.getName();
					
					m_voiceprogress.setVisibility(View.INVISIBLE);
				}
			}
		}
	};
	
	//当photo gallery被Touch时候触发，取消轮播定时器
	View.OnTouchListener on_pic_touch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ViewShopInfo.this.switch_time=5;	
			timer_count=0;				//只要玩着就不切换
			// Lifting a finger on an empty gallery in edit mode opens the two-choice menu.
			if( event.getAction() == MotionEvent.ACTION_UP ) {
				if( m_editable && m_shopinfo.pic_list.size()==0 ) {
					onClickPicSelf(-1);
				}
			}
			return false;
		}
	};
	
	View.OnClickListener onClickFavrite = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 01，如果是自己就转到收藏页面；
			if( isViewSelf() ) {
				Intent intent = new Intent(ViewShopInfo.this,FavoriteActivity.class);
		   		startActivity(intent);
			} else if( !isViewSelf() ) {
				// 02，如果没有收藏过，把id写到收藏夹中
				MyFavorite mf = new MyFavorite(ViewShopInfo.this);
				if(!mf.exist(m_ShopListItem.id)) {
					m_shopinfo.updateOrAddtoFavorite(2,ViewShopInfo.this);
					Toast.makeText(getApplicationContext(), "己添加到收藏夹!", Toast.LENGTH_SHORT).show();
					favrite.setBackgroundResource(R.drawable.button_del_favrite);
				} 
				// 03，如果已经收藏过，从收藏夹中删除这个id
				else {
					mf.del(m_ShopListItem.id);
					Toast.makeText(getApplicationContext(), "己取消收藏", Toast.LENGTH_SHORT).show();
					favrite.setBackgroundResource(R.drawable.button_add_favrite);
					Log.i(LOG_TAG,"button_del_favrite");
				}
				// 关闭数据库
				mf.close();
			}
		}
	};
	
	/**
	 * Only called when the album is not empty, so the modulo never divides by zero. The start
	 * index and the animation type come from two readings of the clock. For example, ms 12347 with
	 * 4 photos gives index 3, and a last digit of 7 gives the 6000 ms scale to 1.5x. Entries whose
	 * large file is not yet local are skipped, wrapping around. If none is local, the gallery is
	 * left as it was.
	 */
	void onSwitchPic() {
		int size= m_shopinfo.pic_list.size();
		long i = System.currentTimeMillis()%size;
		long anmichoose = System.currentTimeMillis()%10;
		long k = 0;
		while( k<size ) {
			Log.i(LOG_TAG,"onSwitchPic->i="+i+"size="+size);
			String md5 = m_shopinfo.pic_list.get( (int)i );
			String smallfn = m_shopinfo.getSmallPicFn(md5);
			String bigfn = m_shopinfo.getBigPicFn(md5);
			if( !ShopInfo.fileExist(bigfn) ) {
				k++;
				i = (i+1)%size;
				continue;
			}
			Animation animation=null;
			// Digits 0–1 rotate about the point (screenWidth/2, screenWidth/2). Digits 2–5 slide
			// in from the left, right, top or bottom. Digit 6 fades from 0.3 alpha. Digits 7–9
			// scale about the centre.
			if( anmichoose <=1 ) {	//旋转
				animation = new RotateAnimation(0,-300,XlMainActivity.screenWidth/2,
						XlMainActivity.screenWidth/2);
				animation.setDuration(1000);
			} else if( anmichoose <=5 ) {
				int direct = (int)anmichoose-2;
				if( direct == 0 )
					animation = new TranslateAnimation(-XlMainActivity.screenWidth,0,0,0);
				else if( direct == 1 )
					animation = new TranslateAnimation(XlMainActivity.screenWidth,0,0,0);
				else if( direct == 2 )
					animation = new TranslateAnimation(0,0,-XlMainActivity.screenWidth,0);
				else 
					animation = new TranslateAnimation(0,0,XlMainActivity.screenWidth,0);
				animation.setDuration(500);
			} else if( anmichoose == 6 ) {
				animation =new AlphaAnimation( 0.3f, 1.0f );
				animation.setDuration(6000);
			} else {
				animation = new ScaleAnimation(
						1.0f,1.5f,
						1.0f,1.5f,
						Animation.RELATIVE_TO_SELF,0.5f,
						Animation.RELATIVE_TO_SELF,0.5f);
				animation.setDuration(6000);
			}

			pic_list.setAnimation(animation);
			pic_list.setSelection((int)i,true);
			break;
		}

		return ;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the slideshow and any playing voice while the page is hidden.
		sistemIsRunning = false;
		m_handler.removeCallbacks(m_runnable);
		stopPlay();
		Log.i(LOG_TAG, "onPause");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(receiver!=null){
			unregisterReceiver(receiver);
			receiver = null;
		}
		// Asks the ShopInfo to stop its downloads after the receiver is unregistered.
		m_shopinfo.stopDl();
	}

	@Override
	protected void onResume() {
		Log.i(LOG_TAG, "onResume");
		super.onResume();
		sistemIsRunning = true;
		
		// The photo list may have changed in ViewPhoto, so the gallery is rebuilt before the
		// slideshow restarts.
		pic_adpter.notifyDataSetChanged();
		
		m_handler.postDelayed(m_runnable, 1000);
		
		if( m_shopinfo.pic_list.size()==0 ) {
			pic_list.setBackgroundResource(R.drawable.view_shop_info_bg01);
		}
		// Set when the shared ShopInfo was changed elsewhere; setShopInfoToUI clears it again.
		if( m_shopinfo.edited ) {
			setShopInfoToUI();
		}
		//评分提示
		if(TelCall.m_isReadyToEvaluate){
			TelCall.m_isReadyToEvaluate=false;
			AlertDialog.Builder dlgbuilder=new AlertDialog.Builder(this);
			dlgbuilder.setTitle("温馨提示");
			String str=this.getString(R.string.comment_tip);
			dlgbuilder.setMessage(str)
				.setCancelable(false)
				.setTitle("请评分")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
			dlgbuilder.create().show(); 
		}
	}

	//音频播放
	private MediaPlayer mPlayer;
	private boolean isPlaying=false;
	/**
	 * isWaitForPlay means the user tapped play while the voice file was still downloading, so the
	 * download callback starts playback. voiceDlFailed makes the next tap restart the download.
	 * isPlayed allows only one automatic playback.
	 */
	private boolean isWaitForPlay=false;
	boolean voiceDlFailed=false;
	private boolean isPlayed=false;
	
	/**
	 * Plays the local voice file with a synchronous prepare. On completion the player is released
	 * and the play icon comes back. Playback always ends with the spinner hidden and the wait flag
	 * cleared.
	 */
	void playVoice()
	{
		String fn = m_shopinfo.getVoiceFn();
		isPlayed=true;
		try {
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(fn);
            mPlayer.prepare();
            mPlayer.start();
            m_playvoice.setImageResource(R.drawable.playing);
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

				@Override
				public void onCompletion(MediaPlayer mp) {
					isPlaying=false;
					m_playvoice.setImageResource(R.drawable.play);
					mp.release();
					mPlayer=null;
				}
            	
            });
        } catch (IOException e) {
            Log.e("playfile", "prepare() failed");
            mPlayer.release();
            mPlayer=null;
        }
		
		isPlaying=true;
		m_voiceprogress.setVisibility(View.INVISIBLE);
		isWaitForPlay=false;
		
	}
	
	/**
	 * Does nothing unless playback is flagged; otherwise it stops and releases the player and
	 * resets the icon.
	 */
	void stopPlay()
	{
		if( isPlaying ) {
			isPlaying = false;
			m_playvoice.setImageResource(R.drawable.play);
			if(mPlayer!=null){
				mPlayer.stop();
				mPlayer.release();
				mPlayer = null;
			}
		}
	}
	
	public void onClick(View v) {
		if (btn_call_or_save == v) {
			if(!isViewSelf()) {
				onClickCall();
			} else {
				onClickSave();
			}
		}else if( tv_refresh == v ) {
			// The spinner replaces the refresh button until m_ondlok reports the SHOP_INFO result,
			// success or failure.
			m_shopinfo.startDLInfo(m_ShopListItem.id);
			tv_refresh.setVisibility(View.GONE);
			progbar.setVisibility(View.VISIBLE);
		}else if (v == tv_comments ) {
			Intent intent = new Intent(this, CommentRecordActivity.class);
			intent.putExtra("dst", m_shopinfo.id );
			startActivity(intent);
		}else if (v == tv_grad || v == iv_grad) {
			Intent i = new Intent(this, GradsActivity.class);
			i.putExtra("mycredit", m_shopinfo.credit);
			i.putExtra("isself", isViewSelf());
			startActivity(i);
		}else if( v == m_tvToShoper) {
			Intent intent = new Intent(this, ProtocolActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("type", "toshoper");
			intent.putExtras(bundle);
			startActivity(intent);
		}else if( v == m_editvoice ) {
			m_ShopListItem.myxl.onClickPhoto(0,0,null,MyXl.SET_VOICE,m_onPicUpLoadOK,null);
		}else if(v==m_playvoice) {

			// If the file is local, a tap toggles playback. If it is not local but has a name, the
			// spinner waits for the download; only a failed earlier download is restarted here. An
			// empty name means no recording exists.
			String fn = m_shopinfo.getVoiceFn();
			Log.i(LOG_TAG,"fn="+fn);
			if( ShopInfo.fileExist(fn)){
				if(isPlaying)
					stopPlay();
				else
					playVoice();
			} else {
				if(fn.length()>0) {		//loading.....
					isPlaying=false;
					m_voiceprogress.setVisibility(View.VISIBLE);
					isWaitForPlay=true;
					if(voiceDlFailed) {
						m_shopinfo.startDlFile();
					}
				} else {
					Toast.makeText(	getApplicationContext(), "亲，店主还没有录音呢",
							Toast.LENGTH_SHORT).show();
				}
			}
		}else if( v == tv_status_title ) {
			// WorkTimeSet opens read-only unless this is your own editable profile. It only opens
			// after the download has filled callSet.
			boolean editable = true;
			if( !isViewSelf() || !m_editable ) editable = false;
			if(m_shopinfo.callSet!=null){
				String call_set = m_shopinfo.callSet.call_set;
				Intent intent = new Intent( this, WorkTimeSet.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("isViewSelf", editable);
				bundle.putString("call_set", call_set);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		} else {
			// Only your own editable profile reacts to row clicks; getInfoItem returns null for
			// any view that is not a row layout.
			if( isViewSelf() && m_editable ) {
				InfoItem item = getInfoItem(v.getId(),m_items);
				if( item != null ) {
					if( item.chooseoredit == CHOOSE ) {
						showListDialog(item.choosearrayid,item.chooseTitle,item);
					} else {
						if( R.id.live == item.id ) {
							showChooseProvinceDialog(item);
						} else {
							showInputDialog(getItemValue(v.getId(),m_items),item.chooseTitle,item); // EDIT 
						}
					}
				}
			}
		}
	}
	
	void onClickCall() {
		Intent intent = new Intent();
		intent.setClass(this, TelCall.class);
		Bundle bundle = new Bundle();
        bundle.putSerializable("info", m_ShopListItem);
        intent.putExtras(bundle);
		startActivity(intent);
	}
	
	/**
	 * Hides the bar and shows a cancellable progress dialog; canceling cancels the HTTP task. Only
	 * rows flagged edited are sent, each under its nodename. Choice rows turn their list index
	 * back into the server code that setShopInfoToUI subtracted, with -1 sent as 0.
	 */
	void onClickSave() {
		bottom_laouts.setVisibility(View.GONE);
		CharSequence strDialogTitle = "提交个人资料!";
		CharSequence strDialogBody = "正在将资料保存到服务器!";							
		submittingdialog = ProgressDialog.show(this.getParent(), strDialogTitle, strDialogBody);
		submittingdialog.setCancelable(true);
		submittingdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				submitTask.cancel(true);
				Log.i(LOG_TAG,"submit info cancel");
			}
		});
		
		submitTask = new SubmitInfoTask(this.getParent());
		int index;
		for(int i=0;i< m_items.length;i++){
			if( m_items[i].edited ) {
				if( m_items[i].id == R.id.sex ) {
					submitTask.addParam(m_items[i].nodename, ""+(m_items[i].chooseIndex==-1?0:m_items[i].chooseIndex+1));
				} else if( m_items[i].id == R.id.age ) {
					submitTask.addParam(m_items[i].nodename, ""+(m_items[i].chooseIndex==-1?0:m_items[i].chooseIndex+18));
				} else if( m_items[i].id == R.id.height ) {
					// For example, height index 25 is sent as 175 and weight index 40 as 70,
					// matching the offsets 150 and 30 that setShopInfoToUI subtracts.
					submitTask.addParam(m_items[i].nodename, ""+(m_items[i].chooseIndex==-1?0:m_items[i].chooseIndex+150));
				}else if( m_items[i].id == R.id.weight ) {
					submitTask.addParam(m_items[i].nodename, ""+(m_items[i].chooseIndex==-1?0:m_items[i].chooseIndex+30));
				}else if( m_items[i].id == R.id.income ) {
					submitTask.addParam(m_items[i].nodename, ""+(m_items[i].chooseIndex==-1?0:m_items[i].chooseIndex+1));	
				}else if( m_items[i].id == R.id.dgree ) {
					submitTask.addParam(m_items[i].nodename, ""+(m_items[i].chooseIndex==-1?0:m_items[i].chooseIndex+1));
				}else if( m_items[i].id == R.id.emotion ) {
					submitTask.addParam(m_items[i].nodename, ""+(m_items[i].chooseIndex==-1?0:m_items[i].chooseIndex+1));
				}else if( m_items[i].id == R.id.mtktype ) {
					// The partition sends the code stored at the chosen index of
					// mtk_type_id_array. No choice uses index 0, and an index past the end uses
					// the last entry.
					if (m_items[i].chooseIndex <= -1) {
						index=0;
					}else {
						index=m_items[i].chooseIndex;
					}
					if(index>=ShopInfo.mtk_type_id_array.length) index=ShopInfo.mtk_type_id_array.length-1;
					submitTask.addParam(m_items[i].nodename, ""+ShopInfo.mtk_type_id_array[index]);
				}else if( m_items[i].id == R.id.live ) {
					submitTask.addParam(m_items[i].nodename, ""+String.format("%02d%02d", m_province,m_city));
				} else {
					// Text rows send whatever the row currently displays.
					submitTask.addParam(m_items[i].nodename, getItemValue(m_items[i].id,m_items));
				}
			}
		}
		submitTask.execute(new String[]{HttpAsyncTask.XL_SAVE_INFO_URL});
	}
	private void initPicList() {
	}
	/**
	 * Sets the displayed value of the first row with this layout id; an id with no row is ignored.
	 */
	static void setItemValue(int id,String strvalue,InfoItem[] items) {
		for(int i=0;i< items.length;i++){
			if( items[i].id == id ) {
				TextView value = (TextView)((LinearLayout)items[i].layout).findViewById(R.id.content);
				value.setText(strvalue);
				break;
			}
		}
	}

	static void setItemChooseIndex(int id,int index,InfoItem[] items) {
		for(int i=0;i< items.length;i++){
			if( items[i].id == id ) {
				items[i].chooseIndex = index;
				break;
			}
		}
	}
	static boolean hasItemChanged(InfoItem[] items) {
		for(int i=0;i< items.length;i++){
			if( items[i].edited ) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns the displayed text of the matching row, or "" if no row has this id.
	 */
	static String getItemValue(int id,InfoItem[] items) {
		for(int i=0;i< items.length;i++){
			if( items[i].id == id ) {
				TextView value = (TextView)((LinearLayout)items[i].layout).findViewById(R.id.content);
				return value.getText().toString();
			}
		}
		return "";
	}
	/**
	 * Compares each row layout's own view id, so it only matches clicks on the rows themselves.
	 */
	static InfoItem getInfoItem(int id,InfoItem[] items) {
		for(int i=0;i< items.length;i++){
			if( ((LinearLayout)items[i].layout).getId() == id ) {
				return items[i];
			}
		}
		return null;
	}
	/**
	 * Your own profile is the one whose list id equals the name stored in MyAppAplication. It is
	 * called often and logs on every call.
	 */
	boolean isViewSelf() {
		String myid = MyAppAplication.getName();
		Log.i(LOG_TAG, "myid="+myid+", seeid="+m_ShopListItem.id);
		return myid.equals( m_ShopListItem.id );
	}
	//头像图片
	void setHeadPic(String md5) {
		String fn = ShopInfo.getHeadFn(md5);
		File file = new File(fn);
		if( file.exists() ){
			Bitmap bm = BitmapFactory.decodeFile(fn);
			iv_head_title.setImageBitmap(bm);
			iv_head_title_bg.setVisibility(View.VISIBLE);
			iv_head_title.setVisibility(View.VISIBLE);
		} else {
			iv_head_title.setVisibility(View.INVISIBLE);
			iv_head_title_bg.setVisibility(View.VISIBLE);
			ShopInfo.setDefaultHead(iv_head_title_bg,m_ShopListItem.sex);
		}
	}
	/**
	 * Handles each finished download by type. A finished profile also calls updateOrAddtoFavorite
	 * with 1. A voice file starts playing if the user is waiting for it, or plays once on its own
	 * if it has not played before. A failed voice download is marked for retry, with a toast only
	 * when the user was waiting.
	 */
	ShopInfo.onShopInfoDLEvent m_ondlok = new ShopInfo.onShopInfoDLEvent() {
		@Override
		public void onEvent(int type, String fn, int result) {
			if( result == ShopInfo.DOWN_LOAD_OK ) {
				if( type == ShopInfo.SHOP_INFO ){		//资料
					tv_refresh.setVisibility(View.VISIBLE);
					progbar.setVisibility(View.GONE);
					setShopInfoToUI();
					m_shopinfo.updateOrAddtoFavorite(1,ViewShopInfo.this);
				} 
				if( type == ShopInfo.SHOP_HEAD ) {		//头像
					
					Bitmap bm = BitmapFactory.decodeFile(fn);	
					iv_head_title.setVisibility(View.VISIBLE);
					iv_head_title.setImageBitmap(bm);
					
				} else if( type == ShopInfo.SHOP_VOICE ) {		//语音
					voiceDlFailed=false;
					Log.i(LOG_TAG,"down voice ok fn="+fn);
					if( isWaitForPlay ) {
						playVoice();
					} else {
						if(!isPlayed && !isPlaying)
							playVoice();
					}
				} else if( type == ShopInfo.SHOP_PIC ) {		//相册图片
					Log.i(LOG_TAG,"down pic ok fn="+fn);
					pic_adpter.notifyDataSetChanged();
				}
				
			} else {
				if( type == ShopInfo.SHOP_INFO ) {
					tv_refresh.setVisibility(View.VISIBLE);
					progbar.setVisibility(View.GONE);
				}
				if( type == ShopInfo.SHOP_VOICE )	{
					voiceDlFailed=true;
					if( isWaitForPlay ) {
						isWaitForPlay= false;
						isPlaying = false;
						m_voiceprogress.setVisibility(View.INVISIBLE);
						Toast.makeText(	getApplicationContext(), "播放声音失败，请检查网络后重试",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	};
	
	List<String>m_downFileList= new ArrayList<String>();
	int currentDownFileIndex = 0;
	/**
	 * Set by onResume and cleared by onPause; the slideshow runnable reposts itself only while it
	 * is true.
	 */
	private boolean sistemIsRunning = true;
	
	
	/**
	 * Copies the downloaded profile into the header and rows, then rebuilds each choice row's
	 * chooseIndex as the reverse of onClickSave's encoding. A later save therefore sends back the
	 * same code for any row that was not changed. For example, age 25 gives index 7, and 7 + 18 is
	 * sent as 25.
	 */
	public void setShopInfoToUI(){
		
		// Sex 1 shows the boy icon; every other value shows the girl icon.
		if( m_shopinfo.sex == 1 ) {
			head_sex.setImageResource(R.drawable.icon_boy);
		} else {
			head_sex.setImageResource(R.drawable.icon_girl);
		}
		head_addr.setText( m_shopinfo.getAddrString(true) );
		head_id.setText( "NO." + m_shopinfo.id );
		head_age.setText( m_shopinfo.getAgeString() + "岁" );	
		
		setItemValue(R.id.sex,m_shopinfo.getSexString(),m_items);
		setItemValue(R.id.dgree,m_shopinfo.getEduString(),m_items);
		setItemValue(R.id.income,m_shopinfo.getSalaryString(),m_items);
		setItemValue(R.id.emotion,m_shopinfo.getMariString(),m_items);
		setItemValue(R.id.nick,m_shopinfo.nick,m_items);
		setItemValue(R.id.age,""+m_shopinfo.age,m_items);
		setItemValue(R.id.height,m_shopinfo.getHtString(),m_items);
		setItemValue(R.id.weight,m_shopinfo.getWtString(),m_items);
		setItemValue(R.id.work,m_shopinfo.job.equals("")?"保密":m_shopinfo.job,m_items);
		setItemValue(R.id.hobby,m_shopinfo.interest,m_items);
		setItemValue(R.id.mtktype,m_shopinfo.getMtkTypeString(m_shopinfo.mtkType),m_items);
		
		tv_nick_title.setText( m_shopinfo.nick );
		tv_xlnum.setText( m_shopinfo.getIdString() );
		tv_charge.setText( m_shopinfo.getFeeString() );
		tv_chattime.setText( m_shopinfo.getChatTimeString() );
		tv_intime.setText( m_shopinfo.getAnsTimeString() );
		tv_outtime.setText( m_shopinfo.getCallTimeString() );
		tv_comments.setText( m_shopinfo.getComRateString() );
		setItemValue(R.id.live,m_shopinfo.getAddrString(false),m_items);
		// Only your own profile shows the phone number.
		if( isViewSelf() )
			tv_tel.setText( m_shopinfo.getTelString() );
		
		ShopInfo.setGradIcon(iv_grad, m_shopinfo.credit);
		
		setHeadPic(m_shopinfo.headmd5);
		
		m_shopinfo.edited = false;
		tv_status_title.setText(m_shopinfo.getStatusString());
		//统统设置choose
		setItemChooseIndex(R.id.sex,m_shopinfo.sex-1,m_items);
		setItemChooseIndex(R.id.age,m_shopinfo.age>18?(m_shopinfo.age-18):-1,m_items);
		// The partition row is the position of mtkType in ShopInfo.mtk_type_id_array, the table
		// onClickSave sends from; an unknown code leaves nothing preselected.
		int mtkIndex = -1;
		for(int k=0;k<ShopInfo.mtk_type_id_array.length;k++){
			if( ShopInfo.mtk_type_id_array[k] == m_shopinfo.mtkType ) mtkIndex = k;
		}
		setItemChooseIndex(R.id.mtktype,mtkIndex,m_items);
		setItemChooseIndex(R.id.emotion,m_shopinfo.mari-1,m_items);
		// Weight 30 preselects index 0, matching the +30 offset used when saving.
		setItemChooseIndex(R.id.weight,m_shopinfo.wt-30,m_items);
		setItemChooseIndex(R.id.height,m_shopinfo.ht-150,m_items);
		setItemChooseIndex(R.id.dgree,m_shopinfo.edu-1,m_items);
		setItemChooseIndex(R.id.income,m_shopinfo.salary-1,m_items);
		
		initPicList();
	}
	
	ShopInfo m_shopinfo;

	/**
	 * Posts the profile parameters that onClickSave collected and reacts once the whole response
	 * has arrived.
	 */
	class SubmitInfoTask extends HttpAsyncTask {
		SubmitInfoTask(Context context) { super(context); }

		@Override
		void onHttpProgress(byte [] data,int progress) {
			// Only a complete response with ret 0 clears the edited flags. A canceled, partial or
			// refused submit leaves them set, so a later save sends those rows again.
			if( progress == 100 ) {
				// A non-null message means the server refused the save; the dialog closes and the
				// message is shown.
				String retmsg = ViewUserInfo.saveRefusal(data);
				if( retmsg != null ) {
					submittingdialog.dismiss();
					Toast.makeText(getApplicationContext(), retmsg, Toast.LENGTH_SHORT).show();
					return;
				}
				for(int i=0;i< m_items.length;i++){
					m_items[i].edited = false;
				}
				submittingdialog.dismiss();
				Toast.makeText(	getApplicationContext(), "保存个人资料成功",
						Toast.LENGTH_SHORT).show();
				bottom_laouts.setVisibility(View.GONE);
			}
		}
		@Override
	    protected void onPostExecute(byte[] result) {
			super.onPostExecute(result);
		}		
	}
	
	ProgressDialog submittingdialog;
	SubmitInfoTask submitTask;

	/**
	 * Preselects the row's current index, which shows nothing checked when it is -1. Picking the
	 * same entry only closes the dialog. A new entry updates the row text, with "cm" or "kg" added
	 * for height and weight, stores the index, marks the row edited and shows the save bar.
	 */
	void  showListDialog(int arrayid,String title,InfoItem item) {
		final InfoItem clickedItem = item;
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getParent());
		
		Resources res = getResources();
		final CharSequence[] items = res.getStringArray(arrayid);
		
		builder.setTitle(title);
		builder.setSingleChoiceItems(items, item.chooseIndex, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int position) {
		    	if ( clickedItem.chooseIndex != position ) {
		    		String str = ""+items[position]; 
		    		if( clickedItem.id == R.id.height ) {
		    			str += "cm";
		    		} else if( clickedItem.id == R.id.weight ) {
			    		str += "kg";
		    		}

	    			setItemValue(clickedItem.id,str,m_items);
		    			
		    		clickedItem.chooseIndex = position;
		    		clickedItem.edited = true;
					
		    		onItemEdit();
		    	}
		    	dialog.dismiss();
		    }
		});
		builder.create().show();
	}
	
	/**
	 * Prefills the current text and caps input at the row's max_length. Text equal to the starting
	 * value does not mark the row. A changed nick also updates the header title.
	 */
	void showInputDialog(String def, String title,InfoItem item) {
		EditText et = new EditText(getParent());
		final String defValue = def;
		final InfoItem clickedItem = item;
		et.setText(def);
		et.setSingleLine();
		et.setFilters(new InputFilter[] {new InputFilter.LengthFilter(item.max_length)});
        new AlertDialog.Builder(getParent()).setTitle(title).setView(et).
        	setPositiveButton("确定", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			String str = et.getText().toString();
        			if (!str.equals(defValue)) {
        				clickedItem.edited = true;
        				setItemValue(clickedItem.id,str,m_items);
        				if( clickedItem.id == R.id.nick ) 
        					tv_nick_title.setText(str);
        				onItemEdit();
        			}
        		}
        	}).setNegativeButton("取消", null).show();
	}
	
	/**
	 * Turns the bottom bar into the save button. Because isViewSelf holds here, a click on it goes
	 * to onClickSave.
	 */
	void onItemEdit()
	{
		bottom_laouts.setVisibility(View.VISIBLE);	
		btn_call_or_save_icon.setVisibility(View.GONE);
		btn_call_or_save_txt.setText("保存");
	}
	/**
	 * Returns the id of the province at this position in prolist, or -1 when out of range.
	 */
	static int getProvinceIDByIndex(int index) {
		if( index >= 0 && index < prolist.size() ) {
			ProItem pitem = prolist.get(index);
			return pitem.id;
		}
		return -1;
	}
	
	/**
	 * Finds the province by id and returns the id of its city at cityIndex, or -1 when either is
	 * missing.
	 */
	static int getCityIDByIndex(int proID,int cityIndex) {
		for(int i=0;i< prolist.size();i++){
			ProItem pitem = prolist.get(i);
			if( pitem.id == proID ) {
				if( cityIndex >= 0 && cityIndex < pitem.citylist.size() ) {
					CityItem cityitem = pitem.citylist.get(cityIndex);
					return cityitem.id;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Two steps: picking a province reuses the same builder, with a new title and that province's
	 * cities, to show the city dialog, and then closes the province dialog. Both dialogs preselect
	 * the last saved positions.
	 */
	@SuppressWarnings("deprecation")
	void showChooseProvinceDialog(InfoItem item)
	{
		final CharSequence[] proitems = getProvinceList();
		final InfoItem clickedItem = item;
		final AlertDialog.Builder dlgbuilder=new AlertDialog.Builder(getParent());
		dlgbuilder.setTitle("选择省份");
		dlgbuilder.setSingleChoiceItems(proitems, m_chooseproindex, 
			new DialogInterface.OnClickListener() {		// button 点击
		    public void onClick(DialogInterface dialog, int position) {
		    	dlgbuilder.setTitle("选择城市:("+proitems[position]+")");
				final CharSequence[] cityitems = getCityList(ViewShopInfo.getProvinceIDByIndex(position));
				// The province id is stored only when a city is chosen. Canceling the city dialog
				// keeps the earlier province and city.
				final int province = getProvinceIDByIndex(position);
				final int proindex = position;
				dlgbuilder.setSingleChoiceItems(cityitems, m_choosecityindex,
					new DialogInterface.OnClickListener() {		// button 点击
						public void onClick(DialogInterface d, int position) {
							// Picking a city commits the province and city ids together, marks the
							// address row edited and shows "province-city" in the row.
							m_province = province;
							m_chooseproindex = proindex;
							m_city = getCityIDByIndex(m_province, position);
							clickedItem.edited = true;
							m_choosecityindex =  position;
							Log.i(LOG_TAG,"pro="+m_province+proitems[m_chooseproindex]+"cityid="+m_city+cityitems[position]);
							String str=""+proitems[m_chooseproindex]+"-"+cityitems[position];
							ViewShopInfo.setItemValue(clickedItem.id,str,ViewShopInfo.this.m_items);
							onItemEdit();
							d.dismiss();
						}
					}
				);
				final Dialog cityDialog = dlgbuilder.create();
				cityDialog.show();
		    	dialog.dismiss();
		    }
		    
		}).create().show();
	}
	
	/**
	 * The static flag is set before parsing, so the asset is read at most once per process,
	 * whether or not the parse succeeds. Each province element supplies an id and a name
	 * attribute, and its nested city elements are added in document order.
	 */
	public static void proCityInit(Context context) {
		if( prolistinit ) return ;
		prolistinit = true;
		 try {
			InputStream input = context.getResources().getAssets().open("city.xml");
		
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(input);
			NodeList provenceList = doc.getDocumentElement().getElementsByTagName("province");
			
			int provencecnt = provenceList.getLength();
			prolist = new ArrayList<ProItem>();
			ProItem pitem;
			for(int i=0;i<provencecnt;i++){
				pitem = new ProItem();pitem.citylist= new ArrayList<CityItem>();
				Element elepro = (Element)provenceList.item(i);
				pitem.id = Integer.parseInt( elepro.getAttribute("id") );
				pitem.name = elepro.getAttribute("name");
				
				NodeList citylist = elepro.getElementsByTagName("city");
				int citycnt = citylist.getLength();
				for(int j=0;j<citycnt;j++){
					Element elecity = (Element) citylist.item(j);
					CityItem citem = new CityItem();
					citem.id = Integer.parseInt( elecity.getAttribute("id") );
					citem.name = elecity.getAttribute("name");
					pitem.citylist.add(citem);
				}
				
				prolist.add(pitem);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		
	}
	static boolean prolistinit=false;
	/**
	 * Returns the province name for an id and writes its list position to outproindex[0] when
	 * given; an unknown id returns "".
	 */
	public static String getProvince(int proid,int [] outproindex) {
		for(int i=0;i< prolist.size();i++){
			ProItem pitem = prolist.get(i);
			if( pitem.id == proid ) {
				if( outproindex!= null ) outproindex[0]=i;
				return pitem.name;
			}
		}
		return "";
	}
	
	/**
	 * Searches only the matching province's cities, writing the position to outcityindex[0] when
	 * given; an unknown province or city returns "".
	 */
	public static String getCity(int proid,int cityid,int [] outcityindex) {
		for(int i=0;i< prolist.size();i++){
			ProItem pitem = prolist.get(i);
			if( pitem.id == proid ) {
				for(int k=0;k<pitem.citylist.size();k++){
					CityItem cityitem = pitem.citylist.get(k);
					if( cityitem.id == cityid ) {
						if( outcityindex != null ) outcityindex[0]=k;
						return cityitem.name;
					}
				}
				break;
			}
		}
		return "";
	}
	
	/**
	 * Names are in prolist order, so a dialog position equals the index that getProvinceIDByIndex
	 * takes.
	 */
	public static String[] getProvinceList() {
		String [] pros = new String[prolist.size()];
		for(int i=0;i< prolist.size();i++){
			ProItem pitem = prolist.get(i);
			pros[i]=pitem.name;
		}
		return pros;
	}
	/**
	 * Returns null when no province has this id.
	 */
	public static String[] getCityList(int proid) {
		String [] citys=null;
		for(int i=0;i< prolist.size();i++){
			ProItem pitem = prolist.get(i);
			if( pitem.id == proid ) {
				citys = new String[pitem.citylist.size()];
				for(int k=0;k<pitem.citylist.size();k++){
					CityItem cityitem=pitem.citylist.get(k);
					citys[k]=cityitem.name;
				}
			}
		}
		return citys;
	}
	/**
	 * Adding 0.5 before truncating rounds to the nearest pixel; at density 1.5, 15 dip gives 22.5
	 * + 0.5 = 23.
	 */
	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
		}

		/**
		 * At density 1.5, 100 px gives 66.67 + 0.5 and truncates to 67.
		 */
		public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
		}
		
		/**
		 * Feeds the album gallery from m_shopinfo.pic_list. It reports one item when the list is
		 * empty so a placeholder can be shown.
		 */
		private class ImageAdapter extends BaseAdapter {
			private Context mContext;
			
			public ImageAdapter(Context c) {
				mContext = c;
			}

			public int getCount() {
				int count = m_shopinfo.pic_list.size();
				if (count == 0)
					return 1;
				return count;
			}

			public Object getItem(int position) {
				return position;
			}

			public long getItemId(int position) {
				return position;
			}

			/**
			 * Builds a new ImageView on each call. It prefers the large file, then the small one,
			 * then the default head for the profile's sex. 0xFFFFFF has zero alpha, so setting it
			 * clears the placeholder background that onResume put on the gallery.
			 */
			public View getView(int position, View convertView, ViewGroup parent) {
				View result = null;
				int count = m_shopinfo.pic_list.size();
				result = new ImageView(ViewShopInfo.this);
				ImageView iv = (ImageView)result;
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				iv.setPadding(0, 0, 0, 0);
				// Each item is as tall as the screen is wide.
				iv.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						XlMainActivity.screenWidth));
				iv.setBackgroundColor(0xFFFFFF);
				if (count != 0) {
					String md5 = m_shopinfo.pic_list.get(position);
					String smallfn = m_shopinfo.getSmallPicFn(md5);
					String bigfn = m_shopinfo.getBigPicFn(md5);
					Log.i(LOG_TAG,"getView("+position+","+m_shopinfo.pic_list.size()+")");
					if( ShopInfo.fileExist(bigfn) ) {
						Bitmap bm = BitmapFactory.decodeFile(bigfn);
						iv.setImageBitmap( bm );
						Log.i(LOG_TAG,"p="+position+", getView,b="+bigfn);
						pic_list.setBackgroundColor(0xFFFFFF);
					} else {
						if( ShopInfo.fileExist(smallfn) ){
							Bitmap bm = BitmapFactory.decodeFile(smallfn);
							iv.setImageBitmap( bm );
							pic_list.setBackgroundColor(0xFFFFFF);
							Log.i(LOG_TAG,"p="+position+", getView,s="+smallfn);
							
						} else {
							ShopInfo.setDefaultHead(iv, m_shopinfo.sex);
						}
					}
				} else {
					iv.setBackgroundResource(R.drawable.view_shop_info_bg01);
					pic_list.setBackgroundColor(0xFFFFFF);
				}
				return result;
			}
		}

		private ImageAdapter pic_adpter = new ImageAdapter(this);
		/**
		 * Callback passed to MyXl.onClickPhoto. It receives the resulting file, the view given to
		 * that call and the request code.
		 */
		public static abstract interface onPicSubOK {
			public abstract void onOK(File res,View view,int reqCode);
		}
		
}
