/*
 * Gets an image from the gallery or the camera, crops it to the caller's size, saves it as a JPEG
 * and then either returns its path or uploads it. onCreate reads the request extras and picks a
 * route. onActivityResult then chains the steps by request code: pick or capture, then crop, then
 * onFileOK. An upload runs UpLoadPicTask, and on success it starts SetFileToUIDTask, whose server
 * reply decides whether a renamed copy of the file is returned to the caller. m_PicFile carries
 * the current image through every step, and the progress dialog's listeners end the activity when
 * the upload finishes or is cancelled.
 */
package com.xl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TakePhoto extends Activity{
	
	private static final String IMAGE_UNSPECIFIED = "image/*";
	public static final String LOG_TAG = "TakePhoto";
	/**
	 * Values of the "reqcode" extra: REQ_TAKE_PHOTO and REQ_DEFAULT both start getting an image,
	 * while REQ_UPLOAD_AND_SET uploads the existing file named by the "path" extra.
	 */
	public static final int REQ_TAKE_PHOTO=1;
	public static final int REQ_UPLOAD_AND_SET=2;
	public static final int REQ_DEFAULT=3;
	
	/**
	 * Request codes for child activities, compared only against requestCode in onActivityResult.
	 */
	private final int CHOOSE_FROM_PHOTO = 3;
	private final int TAKE_FROM_CAMERA = 4;
	private final int REQ_ZOOM_IMAGE = 5;
	/**
	 * Set before a camera launch when an output path is used, replaced by each saved JPEG, and
	 * read by the upload tasks to build the "pic" name.
	 */
	private File m_PicFile = null;
	/**
	 * Crop output width and height, from the "picw" and "pich" extras, 100 each by default.
	 */
	private int m_picW=0;
	private int m_picH=0;
	private int m_req_type = REQ_DEFAULT;
	/**
	 * Values of the "eobj" extra that skip the source dialog and go straight to the camera or the
	 * gallery; onFileOK also uploads in these cases instead of returning the path.
	 */
	public static final int ADD_PIC_CAMERA=4;
	public static final int ADD_PIC_FILE = 5;
	private View m_PicView=null;
	/**
	 * Taken from "eobj" (default ADD_PIC); it chooses the source route, the dialog text, the
	 * server endpoint and how the saved copy is named.
	 */
	private int m_chg_obj=0;
	private static final int EDIT_HEAD = 1;
	private static final int ADD_PIC = 2;
	private ViewShopInfo.onPicSubOK m_onFileUpLoadOK=null;
    private UpLoadPicTask m_uploadpictask=null;
    private SetFileToUIDTask m_setfileuidtask=null;
    private ProgressDialog progressdialog = null;  //上传进度
    /**
     * Worked out once when the class loads; only doTakePhotoCamera creates the directory, and the
     * file names come from getPhotoFn.
     */
    private static final File PHOTO_DIR = new File(Environment.getExternalStorageDirectory() + "/DCIM/xl");
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.takephoto);
		
	    Intent intent = this.getIntent();
	    m_req_type = intent.getIntExtra("reqcode", REQ_DEFAULT);
	    m_picW = intent.getIntExtra("picw", 100);
	    m_picH = intent.getIntExtra("pich",100);
	    m_chg_obj = intent.getIntExtra("eobj", ADD_PIC);
	    Log.i(LOG_TAG,"onCreate:req_type="+m_req_type+", picw="+m_picW+", pich="+m_picH);
	    // For example, reqcode=1 with eobj=4 opens the camera, eobj=5 opens the gallery, and any
	    // other eobj shows the source dialog.
	    if( m_req_type == REQ_TAKE_PHOTO || m_req_type == REQ_DEFAULT ){
	    	if( m_chg_obj == TakePhoto.ADD_PIC_CAMERA ){
	    		doTakePhotoCamera();
	    	}
	    	else if( m_chg_obj == TakePhoto.ADD_PIC_FILE )
	    		choosePhotoFromFile();
	    	else
	    		doTakePhoto();
	    }
	    else if( m_req_type == REQ_UPLOAD_AND_SET ){
	    	// If the path is missing or the file doesn't exist, this only logs, and the activity
	    	// stays open with nothing started.
	    	String fn = intent.getStringExtra("path");
	    	if( fn != null ){
		    	Log.i(LOG_TAG,"upload fn="+fn);
		    	m_PicFile = new File(fn);
		    	if(m_PicFile.exists()){
		    		uploadFile(m_PicFile);
		    	}
		    	else
		    		Log.i(LOG_TAG,"file not exist");
	    	}
	    	else
	    		Log.i(LOG_TAG,"file is null");
	    }
	}
	@Override
	protected void onResume(){
		super.onResume();
		Log.i(LOG_TAG,"onResume");
	}
	 
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i(LOG_TAG, "onRestart!") ;
	}
	@Override
	protected void onActivityResult(int requestCode,int resultCode, Intent data){
		Log.i(LOG_TAG,"onActivityResultreqcode=" + requestCode + ", rescode=" + resultCode);
		try{	
			// A cancel at any step finishes the activity; other result codes are ignored.
			if (resultCode == Activity.RESULT_OK){
				if (requestCode == CHOOSE_FROM_PHOTO) {
					Uri uri = data.getData();
					Log.i(LOG_TAG,"uri=" + uri.toString());
					ContentResolver cr = this.getContentResolver();
					// The picked URI must resolve to a row with a DATA column holding a file path;
					// a null cursor or a missing column ends in the catch below.
					Cursor cursor = cr.query(uri, null, null, null, null);
					cursor.moveToFirst();
					String imgPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)); // 图片路径
					// Column 2 is read only for the log.
					String imgSize = cursor.getString(2);
					cursor.close();
					Log.i(LOG_TAG,"imgPath=" + imgPath + ",imgSize=" + imgSize);
					startPhotoZoom(Uri.fromFile(new File(imgPath)));
				}
				else if(requestCode == TAKE_FROM_CAMERA){
					//处理takePhotoCamera返回数据，如果指定了输出路径这里intent要为null////////
					if( m_PicFile != null ){
						startPhotoZoom(Uri.fromFile(m_PicFile));
					}
					else{
						// Without an output path, the code first tries to decode the returned
						// URI's path as a local file.
						Bitmap photo = null;
						Uri uri = data.getData();
						if( uri != null ){
							photo = BitmapFactory.decodeFile(uri.getPath());
							if( photo != null ){
								Log.i(LOG_TAG,"拍照图片w="+photo.getWidth()+", h="+photo.getHeight());
								m_PicFile = new File(uri.getPath());
								startPhotoZoom(Uri.fromFile(m_PicFile));
							}	
						}//end if uri != null//
						
						// Fallback: the thumbnail bitmap in the "data" extra is saved as a JPEG at
						// quality 75 under a rotating name and then cropped.
						if( photo == null ){
							Bundle bundle = data.getExtras();
							if( bundle != null ){
								photo = (Bitmap) bundle.get("data"); //get bitmap拍的缩略图
								Log.i(LOG_TAG,"拍照图片w="+photo.getWidth()+", h="+photo.getHeight());
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								photo.compress(Bitmap.CompressFormat.JPEG, 75, baos);
								String fn = getPhotoFn();
								MainSubPage1.saveImg(fn, baos.toByteArray(),this);
								m_PicFile = new File(fn);
								startPhotoZoom(Uri.fromFile(m_PicFile));
							}
							else
								Toast.makeText(TakePhoto.this, "拍照失败",Toast.LENGTH_LONG).show();
						}
					}
				}//end request == TAKE_FROM_CAMERA//
				else if(requestCode == REQ_ZOOM_IMAGE){
					// Because startPhotoZoom sets return-data, the crop returns a bitmap, not a
					// file; it is saved under a fresh name, so with camera input photo1.jpg the
					// cropped result goes to photo2.jpg.
					Bundle extras = data.getExtras();	
					if (extras != null) {				
						Bitmap photo = extras.getParcelable("data");
						Log.i(LOG_TAG,"拍照裁剪图片w="+photo.getWidth()+", h="+photo.getHeight());
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						photo.compress(Bitmap.CompressFormat.JPEG, 75, baos);
						String fn = getPhotoFn();
						MainSubPage1.saveImg(fn, baos.toByteArray(),this);
						m_PicFile = new File(fn);
						onFileOK(m_PicFile);
					}
				}
			}//end RESULT_OK//
			else if (resultCode == Activity.RESULT_CANCELED){
				Log.i(LOG_TAG,"finish");
				finish();
			}
		}//end try//
		catch(Exception e){
			Toast.makeText(TakePhoto.this, "选择图片错误，图片只能为jpg格式",Toast.LENGTH_SHORT).show();
		}
	}
	
	public void doTakePhoto(){
		Log.i(LOG_TAG, "addphoto" );
		CharSequence[] sources = 	{"相册" ,
			    "相机"
		};
		// Item 0 opens the gallery and item 1 the camera; backing out of the dialog finishes the
		// activity, since nothing else is pending.
		new AlertDialog.Builder(this).setTitle("选择图片来源").setItems(sources,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if( which == 0 )
					choosePhotoFromFile();
				else
					doTakePhotoCamera();
		    	dialog.dismiss();
			 }
		}).setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				Log.i(LOG_TAG, "cancel dialog");
				finish();
			}
		}).create().show();
	}
	
	/**
	 * The crop result comes back under REQ_ZOOM_IMAGE, scaled to m_picW by m_picH.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("outputX", m_picW);
		intent.putExtra("outputY",m_picH);
		intent.putExtra("return-data", true);
		startActivityForResult(intent,REQ_ZOOM_IMAGE);
	}
	
	void choosePhotoFromFile(){
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);  //可在content provider中query
		intent.setType(IMAGE_UNSPECIFIED);
		startActivityForResult(Intent.createChooser(intent, "选择图片"),
				CHOOSE_FROM_PHOTO);
	}
	
	/**
	 * With a non-empty SD card directory, a target file is assigned and passed as EXTRA_OUTPUT;
	 * otherwise m_PicFile keeps its earlier value and the result is read from the returned intent.
	 */
	protected void doTakePhotoCamera(){
		try{
				PHOTO_DIR.mkdirs();// 创建照片的存储目录
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				String sdcarddir = XlConfig.sdCardDir();
				if( sdcarddir != null && !sdcarddir.equals("") ){
					m_PicFile = new File(getPhotoFn());
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(m_PicFile));//返回data为null，根据文件路径读取
				}
				// If no camera activity exists, the exception is swallowed and the activity stays
				// open with nothing started.
				startActivityForResult(intent,TAKE_FROM_CAMERA);
		}
		catch(ActivityNotFoundException e){
		}
	}
	
	/**
	 * Static, so the counter is shared by every instance: calls give photo1, photo2, photo0,
	 * photo1 and so on, and only three file names are ever used.
	 */
	static private int m_cnt=0;
	String getPhotoFn(){
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
		sDateFormat.format(new Date());
		m_cnt = (m_cnt + 1)%3;
		String fn = XlConfig.getImgSavePath() + "photo"+m_cnt+".jpg";
		Log.i("getPhotoFn", "fn=" + fn);
        File file = new File( fn );
        // Any old file with that name is deleted before the name is handed out.
        file.delete();  //删除原文件
		return fn;
	}
	
	/**
	 * The path comes back in the "fn" extra without an upload only when reqcode isn't REQ_DEFAULT
	 * and eobj isn't 4 or 5. For example, reqcode=1 with eobj=1 returns the path, while reqcode=3
	 * uploads. A missing file in that branch finishes without setting a result.
	 */
	void onFileOK( File file ){
		if( m_req_type != REQ_DEFAULT && m_chg_obj != ADD_PIC_CAMERA && m_chg_obj != ADD_PIC_FILE )	{
			if (file != null && file.exists() ){
				Intent backintent = new Intent();
				backintent.putExtra("fn", file.getAbsolutePath());
				TakePhoto.this.setResult(RESULT_OK,backintent);
			}
			finish();
		}
		else if( file != null && file.exists() ){
			uploadFile(file);
		}
		else{
			Log.i(LOG_TAG,"onFileOK error");
			finish();
		}
	}
	
	/**
	 * Names the copy from MD5.md5sum of the file's path. Picture kinds copy twice, to "small"+md5
	 * and "big"+md5, and return the big name. EDIT_HEAD uses the bare md5, and other kinds add the
	 * suffix. It returns "" when the file is null or missing.
	 */
	static String saveFileToMd5(File file,int chgObj,String suffix,Context context){
		String retfn="";
		if( file != null && file.exists() ){
			String fn = file.getAbsolutePath();
			String strMD5 = MD5.md5sum(fn);
			if (chgObj == ADD_PIC || chgObj == ADD_PIC_CAMERA || chgObj ==ADD_PIC_FILE) {
				retfn = MainSubPage1.md5ToFileName("small" + strMD5 + "");
				CopySdcardFile(fn, retfn,context);
				retfn = MainSubPage1.md5ToFileName("big" + strMD5 + "");
			}
			else if (chgObj == EDIT_HEAD) { // 编辑头像
				retfn = MainSubPage1.md5ToFileName(strMD5 + "");// 头像没有扩展名
			}
			else
				retfn = MainSubPage1.md5ToFileName(strMD5 + suffix);
			CopySdcardFile(fn, retfn, context); //复制临时文件
		}
		return retfn;
	}
	
	public static int CopySdcardFile(String fromFile, String toFile,Context context) {
		try {
			InputStream fosfrom = new FileInputStream(fromFile);
			OutputStream fosto;
			// A destination inside XlConfig.sysDir is written by its last path segment only, into
			// the app's private storage through openFileOutput; any other destination is opened at
			// its full path.
			if(toFile.contains(XlConfig.sysDir)){
				String fn = toFile.substring(toFile.lastIndexOf('/')+1);
				Log.i("CopySdcardFile", "fn="+fn);
				fosto = context.openFileOutput(fn,Context.MODE_PRIVATE);
			}
			else
				fosto = new FileOutputStream(toFile);
			byte bt[] = new byte[1024];
			int c;
			while ((c = fosfrom.read(bt)) > 0) {
				fosto.write(bt, 0, c);
			}
			fosfrom.close();
			fosto.close();
			// Returns 0 after a full copy in 1024-byte chunks and -1 on any exception.
			return 0;
		} catch (Exception ex) {
			return -1;
		}
	}
	
    class SetFileToUIDTask extends HttpAsyncTask{  //设置文件名到uid
    	SetFileToUIDTask(Context ctx){
    		super(ctx);
    	}
    	@Override
    	void onHttpProgress(byte data[], int percent) {
    		// 100 means the whole server reply is in data.
    		if( percent == 100 ){  //result is in byte[]  data
    			// The dismiss listener set in uploadFile finishes the activity, so error replies
    			// also end it after their toast.
    			progressdialog.dismiss();
    			JSONTokener jsonParser = new JSONTokener(new String(data));  
                // 此时还未读取任何json文本，直接读取就是一个JSONObject对象。  
                try{
        	        JSONObject jobj = (JSONObject) jsonParser.nextValue();  
        	        // "ret" equal to "0" means success: the caller gets the name of the md5-named
        	        // copy with the ".jpg" suffix. Any other value shows the server's "retmsg".
        	        if( jobj.getString("ret").equals("0") ){
        	        	if(m_chg_obj == EDIT_HEAD)
        	        		Toast.makeText(TakePhoto.this, "设置个人头像OK", Toast.LENGTH_SHORT).show();
        	        	else if(m_chg_obj == ADD_PIC || m_chg_obj == ADD_PIC_CAMERA || m_chg_obj == ADD_PIC_FILE)
        	        		Toast.makeText(TakePhoto.this, "添加图片OK", Toast.LENGTH_SHORT).show();
        	        	
        	        	Intent backintent = new Intent();
        	        	backintent.putExtra("fn",(saveFileToMd5(m_PicFile,m_chg_obj,".jpg",TakePhoto.this)));
        	        	TakePhoto.this.setResult(RESULT_OK,backintent);
        				finish();
        	        	return;
        	        }
        	        else{ 
        	        	String retmsg = jobj.getString("retmsg");
        	        	Toast.makeText(TakePhoto.this,retmsg, Toast.LENGTH_SHORT).show();
        	    		return;
        	        }
                }catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached only when parsing throws, for example when the reply isn't a JSON object
                // or lacks "ret".
                Toast.makeText(TakePhoto.this, "服务器数据错误！", Toast.LENGTH_SHORT).show();
    		}
    		else if( percent == HTTP_NET_ERROR || percent == HTTP_TIME_OUT ){
    			progressdialog.dismiss();
    			Toast.makeText(TakePhoto.this, "上传图片失败!!", Toast.LENGTH_SHORT).show();
    		}
    	}
    }
    /**
     * Starts the upload with the file path, the user name from MyAppAplication and the file's md5,
     * then shows a progress dialog titled by the eobj kind.
     */
    public void uploadFile(File file){
    	Log.i(LOG_TAG,"upload start" );
    	try{
    		m_uploadpictask = new TakePhoto.UpLoadPicTask(); 
    		String filename = file.getAbsolutePath();
            String uid = MyAppAplication.getName();
            String md5 = MD5.md5sum(filename);
    		m_uploadpictask = new TakePhoto.UpLoadPicTask();
    		m_uploadpictask.execute( filename,uid,md5 );
    		if( m_chg_obj==ADD_PIC || m_chg_obj == ADD_PIC_CAMERA || m_chg_obj == ADD_PIC_FILE )
    			progressdialog = ProgressDialog.show(TakePhoto.this, "添加相册", "正在添加图片到相册...");
    		else if( m_chg_obj == EDIT_HEAD )
    			progressdialog = ProgressDialog.show(TakePhoto.this, "设置头像", "正在上传头像...");
    		
    		progressdialog.setCancelable(true);
    		progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
    			@Override
    			public void onCancel(DialogInterface dialog) {
    				// A user cancel stops the running upload and leaves without a result.
    				m_uploadpictask.cancel(true);
    				finish();
    				Log.i(LOG_TAG, "progress cancel");
    			}
    		});
    		progressdialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
    			@Override
    			public void onDismiss(DialogInterface dialog) {
    				finish();
    				Log.i(LOG_TAG, "progress dismiss");
    			}
    		});
    		// Logged once the task has started, not when the upload completes.
    		Log.i(LOG_TAG, "upload success");
    	}
    	catch( Exception e ){
    		    Log.i(LOG_TAG, "upload error");
    			e.printStackTrace();
    	}
    	Log.i(LOG_TAG, "upload end");
    }
    
    /**
     * A non-null result from the upload starts SetFileToUIDTask with the md5 name plus ".jpg",
     * sent to XL_CHG_HEAD for the profile picture or to XL_ADD_PIC for album pictures.
     */
    class UpLoadPicTask extends HttpUpload
    {
    	@Override
    	protected void onPostExecute(String result){
    		if( result != null ){
    			if( m_chg_obj == EDIT_HEAD ){
    				m_setfileuidtask = new SetFileToUIDTask(TakePhoto.this);
        			m_setfileuidtask.addParam("pic", MD5.md5sum(m_PicFile.getAbsolutePath())+".jpg");
           			m_setfileuidtask.execute(HttpAsyncTask.XL_CHG_HEAD);
    			}
    			else if( m_chg_obj == ADD_PIC || m_chg_obj == ADD_PIC_CAMERA || m_chg_obj == ADD_PIC_FILE ){
    				m_setfileuidtask = new SetFileToUIDTask(TakePhoto.this);
        			m_setfileuidtask.addParam("pic", MD5.md5sum(m_PicFile.getAbsolutePath())+".jpg");
           			m_setfileuidtask.execute(HttpAsyncTask.XL_ADD_PIC);
    			}
        	}
         	else{
        		// A null result means the upload failed; dismissing the dialog also finishes the
        		// activity through its listener.
        		progressdialog.dismiss();
        		Toast.makeText(TakePhoto.this, "上传文件失败!", Toast.LENGTH_SHORT).show();
        	}
    	}
    }
}
