/*
 * Shows a shop's photos in a swipeable gallery and fetches their full-size images one at a time in
 * the background. onCreate picks the shop, sizes the tagTab flags to its photo list and starts the
 * download chain. Each DownFileTask result saves the file, refreshes the adapter and calls
 * downNextPhoto, which asks getNextDownIndex for the next photo that has no big file yet. When the
 * viewer owns the shop and opened it editable, tapping a photo offers deletion through
 * DeletePhotoTask. A successful delete removes the name from pic_list and shifts tagTab so the two
 * stay aligned. The HTTP callbacks, the click handler and the adapter all share m_shop,
 * selectedIndex and progressdialog.
 */
package com.xl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ViewPhoto extends Activity {
	private final String LOG_TAG = "ViewPhoto";
	/**
	 * Set from the "editable" extra; together with isViewSelf it decides whether a tap opens the
	 * photo menu.
	 */
	boolean m_editable; 
	private MyGallery mGallery;
	LayoutInflater inflater; 
	ProgressDialog progressdialog; 
	/**
	 * Shop whose pic_list holds the photo names; each name also keys that photo's small and big
	 * files and its download URL.
	 */
	ShopInfo m_shop;
    ImageAdapter adpter = null;
    /**
     * Position selected first in the gallery, read from the "fcs" extra and defaulting to 0.
     */
    int m_fcs = 0;
    /**
     * Position of the last tapped photo; the delete and set-head replies act on this index, not on
     * the name that was sent.
     */
    int selectedIndex = -1;
    /**
     * Index of the photo being fetched when its download started. A delete meanwhile shifts the
     * indexes, so the download itself goes by its photo's name (DownFileTask.md5).
     */
    int currentDownIndex = -1;
    DownFileTask m_downfiletask = null;
    
    DeletePhotoTask m_del_task;
    SetToHeadTask m_setheadtask;
   
    
    /**
     * One flag per pic_list entry, set once that photo's download finished or failed so
     * getNextDownIndex skips it; onItemDeleteed keeps it parallel to pic_list.
     */
    boolean []tagTab = null;
    
    /**
     * Handles the server's reply to a set-head request; only the final callback, with progress
     * 100, is acted on.
     */
    class SetToHeadTask extends HttpAsyncTask {
		SetToHeadTask(Context context) {
			super(context);
		}
		
		@Override
		void onHttpProgress(byte[] data, int progress)  {
    		if (progress == 100) {
    			// parsing return code in json.
    			try 
    			{
    			      // The body is decoded with the platform default charset and must be a JSON
    			      // object carrying "ret", where "0" means success.
    			      JSONTokener jsonParser = new JSONTokener(new String (data));     
    			        
    			      JSONObject jobj = (JSONObject) jsonParser.nextValue();     
    			      String ret = jobj.getString("ret");
    			      if (ret.equals("0")) {
    			    	  // success.
    			    	progressdialog.dismiss();
     					Toast.makeText(getApplicationContext(), "设置头像成功", Toast.LENGTH_SHORT).show();
    				    // The name is looked up through selectedIndex, so it is the photo that was
    				    // tapped before the request.
    				    m_shop.headmd5 = m_shop.pic_list.get(selectedIndex);
    					m_shop.edited = true;
    					return;
    			      }
    			      
    			      String retmsg = jobj.getString("retmsg");
    			      progressdialog.dismiss();
  					 Toast.makeText(getApplicationContext(), retmsg, Toast.LENGTH_SHORT).show();
     			}
    			catch (JSONException ex) {
    				ex.printStackTrace();	
    				}
    			catch (Exception e) {
    				e.printStackTrace();
    			}
    			
    			progressdialog.dismiss();
    			Toast.makeText(getApplicationContext(), "设置头像失败，服务器不响应", Toast.LENGTH_SHORT).show();
	        }
		}
    };
    
    class DeletePhotoTask extends HttpAsyncTask {
		DeletePhotoTask(Context context) {
			super(context);
		}
		
		@Override
		void onHttpProgress(byte[] data, int progress)  {
    		if (progress == 100) {
    			// parsing return code in json.
    			try 
    			{
    			      // Same reply format as SetToHeadTask: "ret" of "0" is success, otherwise
    			      // "retmsg" carries the message that is shown.
    			      JSONTokener jsonParser = new JSONTokener(new String (data));     
    			        
    			      JSONObject jobj = (JSONObject) jsonParser.nextValue();     
    			      String ret = jobj.getString("ret");
    			      if (ret.equals("0")) {
    			    	  // success.
    			    	progressdialog.dismiss();
     					Toast.makeText(getApplicationContext(), "删除相册成功", Toast.LENGTH_SHORT).show();
    				    // The name is removed by selectedIndex first, then tagTab is shifted the
    				    // same way so that flag i still belongs to photo i.
    				    m_shop.pic_list.remove(selectedIndex);
    					onItemDeleteed(selectedIndex);
    					m_shop.edited = true;
    					
    					
    					// With no photos left the gallery would be empty, so the screen closes
    					// instead of refreshing.
    					if (m_shop.pic_list.size() == 0) {
    						ViewPhoto.this.finish();
    						return;
    					}
    					adpter.notifyDataSetChanged();
    					
    					return;
    			      }
    			      
    			      String retmsg = jobj.getString("retmsg");
    			      progressdialog.dismiss();
  					 Toast.makeText(getApplicationContext(), retmsg, Toast.LENGTH_SHORT).show();
     			}
    			catch (JSONException ex) {
    				ex.printStackTrace();	
    				}
    			catch (Exception e) {
    				e.printStackTrace();
    			}
    			
    			progressdialog.dismiss();
    			Toast.makeText(getApplicationContext(), "删除相册图片失败，服务器不响应", Toast.LENGTH_SHORT).show();
	        }
		}
    };
    
    /**
     * Fetches one photo's big image; its callback saves the image and starts the next download,
     * which chains the downloads one after another.
     */
    class DownFileTask extends HttpAsyncTask {
		String md5;	// the photo fetched
		DownFileTask(Context context) {
			super(context);
		}
		
		@Override
		void onHttpProgress(byte[] data, int progress)  {
			
			// Resolved from the photo's name, not its index: a delete since the start shifts the
			// indexes (-1 when this photo itself was deleted).
			int index = m_shop.pic_list.indexOf(md5);
			String fn = m_shop.getBigPicFn(md5);
			
    		if (progress == 100) {
    			
    			// The list is refreshed and the next download started only when saveImg reports
    			// success.
    			if (MainSubPage1.saveImg(fn, data, ViewPhoto.this))	{
	    			adpter.notifyDataSetChanged();
	    			
	    			if (index >= 0)
	    				tagTab[index] = true;
	    			
	    			downNextPhoto();
    			}
    			return;
	        }
    		
    		// download failed: mark this photo as handled and go on with the next one
    		if (progress == HTTP_NET_ERROR ||
    				progress == HTTP_TIME_OUT) {
    			
    			if (index >= 0)
    				tagTab[index] = true;
    			downNextPhoto();
    		}
    	
		}
		
    };
    
    ///////////////////////////////////////////////////////////////////////////////////////
    private class ImageAdapter extends BaseAdapter {
        private Context mContext;
        private Integer[] mImage = {
        		R.drawable.grad1, R.drawable.grad2, 
        		R.drawable.grad3, R.drawable.grad4, 
        		R.drawable.grad5, R.drawable.grad6, 
        		R.drawable.grad7, R.drawable.grad8
        };

        public ImageAdapter(Context c) {
            mContext = c;
        }

        /**
         * One gallery item per name in pic_list, so the count drops as deletes remove names.
         */
        @Override
        public int getCount() {
        	return m_shop.pic_list.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        /**
         * Ids equal positions; the click handler relies on this when it uses id as the pic_list
         * index.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	
        	// convertView is never reused: each call decodes the file again and builds a new view.
        	View ret;
            
        	String md5 = m_shop.pic_list.get(position);
			String smallfn = m_shop.getSmallPicFn(md5);
			String bigfn = m_shop.getBigPicFn(md5);
			
			Log.i(LOG_TAG, "getView(" + position + "," + m_shop.pic_list.size() + ")");
			

			// A downloaded big image is shown in a MyImageView sized by the bitmap's width and
			// height. Otherwise the photoitem layout shows the small image or, when that is
			// missing too, a default picture chosen by the shop's sex.
			if (ShopInfo.fileExist(bigfn)) {
				Bitmap bm = BitmapFactory.decodeFile(bigfn);

				ImageView iv = new MyImageView(ViewPhoto.this, bm.getWidth(), bm.getHeight());
				iv.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				iv.setBackgroundColor(0xffffff);
				
				iv.setImageBitmap(bm);
					
				Log.i(LOG_TAG, "p=" + position + ", getView,b=" + bigfn);
				ret = iv;
			}
			else {
		        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(ViewPhoto.this)
					.inflate(R.layout.photoitem, null);
			
		        ImageView iv = (ImageView) (layout.findViewById(R.id.image));
		    	
		    	if (ShopInfo.fileExist(smallfn)) {
					Bitmap bm = BitmapFactory.decodeFile(smallfn);
					iv.setImageBitmap(bm);
					
					Log.i(LOG_TAG, "p=" + position + ", getView,s=" + smallfn);
			    }
				else {
					ShopInfo.setDefaultHead(iv, m_shop.sex);
				}
				ret = layout;
        }                                                      
            return ret;
        }
    }                                
    ///////////////////////////////////////////////////////////////////////////////////////

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewphoto);
        
        Intent intent = getIntent();
        Bundle bundle = getIntent().getExtras();
        // A missing extra means read-only.
        m_editable = bundle.getBoolean("editable", false);
        
        m_shop = (ShopInfo) intent.getSerializableExtra("shopinfo");
        
        // When the viewer owns the shop and may edit, the shared MyXl.my_shop_info replaces the
        // passed copy, so deletes and head changes update that shared object.
        if (isViewSelf() && m_editable) {
        	m_shop = MyXl.my_shop_info;
        }
        
        // Sized only after m_shop is settled, so it matches the list that the adapter and the
        // downloads use.
        tagTab = new boolean[m_shop.pic_list.size()];
        tagTabInit();
        
        m_fcs = intent.getIntExtra("fcs", 0);
        
        Log.i(LOG_TAG, "create fcs=" + m_fcs);
        
        mGallery = (MyGallery) findViewById(R.id.gallery);
        adpter = new ImageAdapter(this);
        mGallery.setAdapter(adpter);
        mGallery.setSelection(m_fcs);
        
        inflater = getLayoutInflater();
        

        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 
			@Override
			public void onItemClick(AdapterView parent, View arg1,
					int position, long id) {
				// Only the owner in edit mode gets the photo menu; for anyone else a tap closes
				// the screen.
				if (isViewSelf() && m_editable) {
				
					// id equals the position here because getItemId returns the position.
					selectedIndex = (int) id;
					
					String photo = m_shop.pic_list.get((int)id);
				
					onClickPhoto(photo);
				}
				else
					ViewPhoto.this.finish();
			}
        	
        });
        
        // Starts the download chain; each finished or failed download calls downNextPhoto again.
        downNextPhoto();
    }
    
    /**
     * Builds a one-item menu; item 0 deletes the photo whose name was captured in PHOTO.
     */
    void onClickPhoto(String photo) {	
        final String PHOTO = photo;
        
        final String[] items = new String[] { "删除该图片"};
        
	    new AlertDialog.Builder(this)
        .setTitle("图片处理")
        .setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            	
            	
            	switch (item) {
            	case 0:
            		deletePhoto(PHOTO);
            		break;
            	}

				dialog.dismiss();
            }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		})
        .create().show();
    }
    
    /**
     * Sends pic=md5 to the server. Cancelling the progress dialog cancels the task, and the local
     * removal uses selectedIndex.
     */
    void deletePhoto(String md5) {
    	 final CharSequence 	strDialogTitle = "删除相册"; 
	        final CharSequence 	strDialogBody = "正在从服务器删除相册，请稍等...";
	        
	        m_del_task = new DeletePhotoTask(this);
			
			m_del_task.addParam("pic", md5);
			m_del_task.execute(new String[]{HttpAsyncTask.XL_DEL_PIC});

	        // The dialog is kept in progressdialog so the task's callback can dismiss it when the
	        // reply arrives.
	        progressdialog = ProgressDialog.show(ViewPhoto.this, 
	        		strDialogTitle, 
	        		strDialogBody);
	        progressdialog.setCancelable(true);
	        progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					m_del_task.cancel(true);
					Log.i(LOG_TAG, "submit info cancel");
				}
	        });
    }
    
    /**
     * Asks the server to make photo md5 the shop's head, with the same cancellable progress dialog
     * as deletePhoto; SetToHeadTask records the result.
     */
    void setToHead(String md5) {
    	 CharSequence 	strDialogTitle = "设置头像"; 
	        CharSequence 	strDialogBody = "正在将相册设置为头像，请稍等";
	        
	        m_setheadtask = new SetToHeadTask(this);
			
			m_setheadtask.addParam("pic", md5);
			m_setheadtask.execute(new String[]{HttpAsyncTask.XL_CHG_HEAD});

	        progressdialog = ProgressDialog.show(ViewPhoto.this, 
	        		strDialogTitle, 
	        		strDialogBody);
	        progressdialog.setCancelable(true);
	        progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					m_setheadtask.cancel(true);
					Log.i(LOG_TAG, "submit info cancel");
				}
	        });
    };

	/**
	 * Reads the whole file into memory in 1 KB chunks and decodes it to a drawable; returns null
	 * when the path does not exist.
	 */
	public static BitmapDrawable getImageDrawable(String path)
			throws IOException {
		File f = new File(path);
		if (!f.exists()) {
			return null;
		}

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buff = new byte[1024];
		int r_len;
		FileInputStream in = new FileInputStream(f);

		for (r_len = in.read(buff); r_len != -1; r_len = in.read(buff)) {
			outStream.write(buff, 0, r_len);
		}
		in.close();

		byte[] data = outStream.toByteArray();
		Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);

		return new BitmapDrawable(bm);
	}
    
    /**
     * True when the signed-in name from MyAppAplication equals the shop id, meaning the viewer is
     * looking at their own shop.
     */
    boolean isViewSelf() {
		String myid = MyAppAplication.getName();
		
		Log.i(LOG_TAG, "myid=" + myid + ", seeid=" + m_shop.id);
		
		return myid.equals(m_shop.id);
		
	}    
    /**
     * Starts a DownFileTask for the next photo still lacking its big file, and does nothing when
     * getNextDownIndex returns -1.
     */
    private void downNextPhoto() {
        	
        	int index = getNextDownIndex();
        	
        	if (index < 0 || index >= m_shop.pic_list.size())
        		return;
        	
            String pic = m_shop.pic_list.get(index);
        	
        	currentDownIndex = index;
        	
        	if (pic != null)
        	{
        		Log.i(LOG_TAG, "down newxt photo index=" + currentDownIndex);
        		
        		m_downfiletask =  new DownFileTask(this);
        		m_downfiletask.md5 = pic;
        		// No request parameters are sent: the photo is fetched by its URL alone.
        		m_downfiletask.m_params.clear();
        		
        		m_downfiletask.execute(new String[]{m_shop.getBigPicUrl(pic)});
        	}
    }
    
    
    
    
    void tagTabInit() {
    	for (int i = 0; i < tagTab.length; i++) {
    		tagTab[i] = false;
    	}
    }
    
    /**
     * Shifts the flags after index one place left to follow the removal from pic_list, while the
     * array keeps its length. For example, flags [a,b,c,d] with index 1 become [a,c,d,d].
     */
    void onItemDeleteed(int index) {
    	for (int i = index; i < tagTab.length - 1; i++) {
    		tagTab[i] = tagTab[i + 1];
    	}
    }
    
    /**
     * Returns the first photo, starting at the gallery's selected item, that is not flagged in
     * tagTab and has no big file on disk. Returns -1 when no such photo remains or the list is
     * empty.
     */
    int getNextDownIndex() {
    	
    	// With size 5 and selection 3, the order tried is 3, 4, 0, 1, 2.
    	int current = mGallery.getSelectedItemPosition();
    	
    	int size = m_shop.pic_list.size();
    	
    	// walk the list once, starting at the selected photo and wrapping around
    	for (int j = 0, i = current; j < size; j++, i = (i + 1) % size) {
    		if (!tagTab[i]) {
	    		String md5 = m_shop.pic_list.get(i);
		    	String fn = m_shop.getBigPicFn(md5);
		    	
		    	if (ShopInfo.fileExist(fn) == false) {
		    		return i;
		    	}
    		}
    	}
    	
    	return -1;
    }
}
