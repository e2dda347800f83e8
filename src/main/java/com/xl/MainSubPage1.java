/*
 * Shows a paged grid of entries fetched as JSON, where pull-down reloads from the first entry and
 * pull-up appends the next 24. Each list request runs through DownListTask. Its completion
 * callback parses rows into the list that GridAdapter also holds, then starts the thumbnail chain.
 * Thumbnails download one at a time: downNextImage picks the next entry whose head file is
 * missing, and DownImageTask saves it and calls downNextImage again. The downListTask and
 * downImageTask fields double as busy flags and are non-null while a request of that kind is in
 * flight.
 */
package com.xl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainSubPage1 extends Activity{
	final static String LOG_TAG = "MainSubPage1";
	/**
	 * getSmallImgaeUrl, getBigImgaeUrl and md5ToFileName concatenate these two values, so they
	 * decide every image URL and every saved file name.
	 */
	public static String DOWN_PIC_URL="";
	public static String DOWN_PIC_EXT="";
//下拉刷新控件
	private PullToRefreshGridView mPullRefreshGridView;
	/**
	 * Read from the "type" extra in onCreate and sent as the utype parameter; the value 2 also
	 * makes grid cells show the grade icon.
	 */
	public int reqType=1;	//用户类型
	/**
	 * Server-reported entry count from the "total" field. It stays 0 until a page parses, and
	 * downNextPage(false) treats 0 as meaning more entries remain.
	 */
	public int itemTotal=0;
	public int pageTotal=0;
	public int curPage=1;
	/**
	 * Page size sent as num on every list request; with 24 entries already loaded, the next
	 * request uses begin=25.
	 */
	public final int ITEM_PER_PAGE=24;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_sub_page1);
        Log.i(LOG_TAG, "onCreate");
        
        // Setup runs only while list is still null, so the views, the adapter and the first
        // download are created once per instance.
        if( this.list == null ) {
		
        	//获取Activity传递过来的参数
        	Intent it = getIntent();
        	Bundle b = it.getExtras();
        	// Requires the launching intent to carry extras with an int under "type".
        	reqType = b.getInt("type");
        	            
			this.mPullRefreshGridView=(PullToRefreshGridView) findViewById(R.id.gridview123);
			
			this.mGridView=mPullRefreshGridView.getRefreshableView();
	        this.list=new ArrayList<ShopListItem>();
	        
	        // The adapter keeps this same list object, so rows that parseListData adds or clears
	        // appear after the next notifyDataSetChanged.
	        this.adapter = new GridAdapter(this);
	        adapter.setList(list);
	        
	        this.mGridView.setAdapter(adapter);
	                
	        
			//刷新回调
			mPullRefreshGridView.setOnRefreshListener(m_refresh_listener);
	
			//点击回调
			mPullRefreshGridView.setOnItemClickListener1(new PullToRefreshBase.onItemClickListener1() {
				@Override
				public boolean onItemClick() {
					Log.i(LOG_TAG, "setOnItemClickListeneraaaaaaaa");
					return false;
				}
			});
						
			 
			this.mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Grid positions map directly to list indexes, and the whole item is passed as
					// a Serializable extra under "info".
					ShopListItem info=list.get(position);
					Intent intent=new Intent();
				    // getParent() supplies the context here and for both download tasks, so this
				    // activity is expected to run embedded in a parent activity.
				    intent.setClass(getParent(), ViewShopInfo.class);
				    Bundle b1=new Bundle();
				    b1.putSerializable("info", info);
				    intent.putExtras(b1);
				    startActivity(intent);
	        		Log.i(LOG_TAG, "onItemClick:" + info.id );
				}
			});
			
			
			this.initprogress =(ProgressBar) findViewById(R.id.main_init_progress);
			this.initlayout =(LinearLayout) findViewById(R.id.main_initial_layout);
			// The initial load always requests from the first entry.
			downNextPage(true);
		}
    }
    
    protected void onResume(ProgressBar mProgressBar01) {
        Log.i(LOG_TAG, "onResume");
        this.initprogress.setVisibility(View.VISIBLE);
        
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        Log.i(LOG_TAG, "onPause");
        super.onPause();
    }
    
    /**
     * Creates the image directory if needed and deletes any existing file, so the result holds
     * only the new bytes. Returns true only once write, flush and close all succeed, and false on
     * an IOException.
     */
    public static boolean saveImg(String fullPath, byte[] data, Context context)
    {
    	boolean bRet=false;
        Log.i("saveImg", "file:" +fullPath);
    	File fpath= new File(XlConfig.getImgSavePath());
    	if(false==fpath.exists()) { //目录不存在
    		Log.i(LOG_TAG, "saveImg->create dir:"+XlConfig.getImgSavePath());
    		
    		fpath.mkdirs();
    	}
        File file = new File(fullPath);
        if (file.exists()) {
         Log.i("AsyncTest", "Delete file first");
         file.delete();
        }
        
        try{ 
         FileOutputStream out = null;
         // For paths containing XlConfig.sysDir, only the last path segment is kept and written
         // through openFileOutput into the app's private files directory; for example "a/b/c.png"
         // becomes "c.png".
         if(fullPath.contains(XlConfig.sysDir))
         {//如果是存入data/data目录的文件，getFileStreamPath可获得文件句柄，但不存在。
          //通过openFileOutput，可获得文件的句柄
          String fn = fullPath.substring(fullPath.lastIndexOf('/')+1);
          Log.i("CopySdcardFile", "fn="+fn);
          out = context.openFileOutput(fn, Context.MODE_PRIVATE);
         }
         else
          out = new FileOutputStream(fullPath);
         if(out==null)
          Log.e("AsyncTest", "FileOutputStream error1"); 
         else {
          try {
           out.write(data); 
           out.flush(); 
          } finally {
           out.close();
          }
          Log.e("saveImg", "文件保存成功"); 
          bRet = true;
         }
        } catch(FileNotFoundException e) {
            Log.e("saveImg", "保存失败"); 
            e.printStackTrace();
        } catch(IOException e) {
            Log.e("saveImg", "保存失败"); 
            e.printStackTrace();
        }
        return bRet;
    }
    
    static String md5ToFileName(String md5)
    {
    	// Local path for an image: the save directory, then the md5, then DOWN_PIC_EXT.
    	String fn = XlConfig.getImgSavePath()+md5+DOWN_PIC_EXT;
    	return fn;
    }
    
    static String getSmallImgaeUrl(String md5){
    	return DOWN_PIC_URL + "/small/" + md5+DOWN_PIC_EXT;
    }
    
    static String getBigImgaeUrl(String md5){
    	return DOWN_PIC_URL + "/big/" + md5+DOWN_PIC_EXT;
    }
    
    /**
     * With refresh true, the request always uses begin=1. With refresh false, it uses
     * begin=list.size()+1, but only while fewer entries are held than itemTotal or the total is
     * still 0. The new task replaces downListTask, which RefreshListener checks to avoid
     * overlapping requests.
     */
    void downNextPage(boolean refresh)
    {
        Log.i(LOG_TAG, "downNextPage" + list.size() +itemTotal);
    	if(refresh)
    	{
    		downListTask=new DownListTask(getParent());
    		this.downListTask.m_params.clear();
    		this.downListTask.addParam("sid", MyAppAplication.getsessionsid());
    		this.downListTask.addParam("utype", ""+reqType);
    		this.downListTask.addParam("begin", "1");
    		this.downListTask.addParam("num", ""+ITEM_PER_PAGE);
    		this.downListTask.execute(HttpAsyncTask.REQ_LIST_URL);
    	}
    	else
    	{  
    		if( (this.list.size()<this.itemTotal) || this.itemTotal==0){//需要新的页面
    			downListTask=new DownListTask(getParent());
    			this.downListTask.m_params.clear();
    			this.downListTask.addParam("sid", MyAppAplication.getsessionsid());
    			this.downListTask.addParam("utype", ""+reqType);
    			this.downListTask.addParam("begin", ""+(this.list.size()+1));
    			this.downListTask.addParam("num", ""+ITEM_PER_PAGE);
    			this.downListTask.execute(HttpAsyncTask.REQ_LIST_URL);
    		}
    	}
    }
    
    /**
     * Parses a list response and then starts the thumbnail chain, in the same order DownListTask
     * uses.
     */
    void onListPageDownOK(byte[] data){
		parseListData(data);
    	downNextImage();
	}
        
    int downingPhotoIndex=0;
    DownImageTask downImageTask=null;
    /**
     * Starts at most one image download; a non-null downImageTask means one is already pending,
     * and the call does nothing.
     */
    void downNextImage(){
    	if(downImageTask==null){
    		this.downImageTask=new DownImageTask(getParent());
    		if(this.downingPhotoIndex >= this.itemTotal)
    		{
        		Log.i(LOG_TAG, "no image to down"+downingPhotoIndex+itemTotal );  		
    		}
    		
    		if(downImageTask.getStatus()!=AsyncTask.Status.RUNNING){
    			String imgUrl=null;
    			ShopListItem info = null;
    			//检查是否已经下载，如果已经下载，跳到下一个图片
    			while(this.downingPhotoIndex <= this.list.size()-1)
    			{
    				// Entries whose head file already exists are skipped. Each skip advances
    				// downingPhotoIndex and refreshes the grid so the cached picture shows.
    				info = this.list.get(this.downingPhotoIndex);
    				String filePathName = ShopInfo.getHeadFn(info.headmd5);
    				File file= new File(filePathName);
    		    	if(file.exists()){
    		    		//本地已经存在文件，跳过
    		    		this.downingPhotoIndex++;
    		    		this.adapter.notifyDataSetChanged();
    		    		info =  null;//表示不需要下载
    		    	}
    		    	else
    		    	{
    		    		break;//找到没有下载的图片
    		    	}
    			}
    			
    			// info is non-null only when the loop stopped on a missing file. If every
    			// remaining entry was cached, or the index is already past the list, the task is
    			// dropped so a later call can start a new one.
    			if(info!=null)
    			{
    				imgUrl = getSmallImgaeUrl(info.headmd5);
    				
            		Log.i(LOG_TAG, "downNextImage="+imgUrl);
    				
    				this.downImageTask.m_params.clear();
    				// The URL's last segment, the md5 followed by DOWN_PIC_EXT, is what
    				// DownImageTask later turns back into a file name.
    				this.downImageTask.execute(imgUrl);
    			}
    			else
    			{//所有图片都跳过了
    				this.downImageTask = null;
	        		Log.i(LOG_TAG, "down image all skiped"+downingPhotoIndex+", "+ this.list.size() );
    			}
    		}
    		else{
        		Log.i(LOG_TAG, "taskisstarted");
    		}
    	}
    }
    
    void onImgeDownOK(String pathname){
    	
    }
    
	/**
	 * Fills slots 0 to 5 of indexs with the column positions of uid, nick, age, sex, head and grad
	 * from items_head; for example, a head of ["nick","uid"] gives indexs[0]=1 and indexs[1]=0. A
	 * name that is absent leaves its slot at 0, and unknown names are ignored.
	 */
	void getItemIndexs(JSONArray itemhead, int[] indexs){
		for(int i=0; i<itemhead.length();i++){
			try {
				String name = itemhead.getString(i);
				if(name.equals("uid"))
					indexs[0]=i;
				else if(name.equals("nick"))
					indexs[1]=i;
				else if(name.equals("age"))
					indexs[2]=i;
				else if(name.equals("sex"))
					indexs[3]=i;
				else if(name.equals("head"))
					indexs[4]=i;
				else if(name.equals("grad"))
					indexs[5]=i;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Expects an object with total, items_head, items and begin. Each row of items is an array
	 * read at the positions from getItemIndexs, with age, sex and grad parsed as ints. Any
	 * exception, including a non-numeric field, stops parsing at that row, and rows already added
	 * are kept.
	 */
	void parseListData(byte[] data){
		try {
			JSONTokener jsonParser = new JSONTokener(new String(data));
			JSONObject jobj = (JSONObject) jsonParser.nextValue();
			this.itemTotal = jobj.getInt("total");
			JSONArray itemhead = jobj.getJSONArray("items_head");
			JSONArray items = jobj.getJSONArray("items");
			int begin = jobj.getInt("begin");
			int indexs[] = new int[10];
			getItemIndexs(itemhead,indexs);
			// A response starting at 1 is a full reload, so both the list and the thumbnail
			// position restart; any other begin value appends.
			if(begin==1){
				this.downingPhotoIndex = 0;
				this.list.clear();
			} 
			for (int i = 0; i < items.length(); i++) { //列表一行的属性
				JSONArray item = items.getJSONArray(i);
				String id = item.getString(indexs[0]);
				String nick = item.getString(indexs[1]);
				String str_age = item.getString(indexs[2]);
				String str_sex = item.getString(indexs[3]);
				int age = Integer.parseInt(str_age);
				int sex = Integer.parseInt(str_sex);
				String headmd5 = item.getString(indexs[4]);
				String str_grad = item.getString(indexs[5]);
				int igrad = Integer.parseInt(str_grad);
				ShopListItem sitem = new ShopListItem();
				sitem.setDatas(id, nick, age, sex, headmd5, igrad);
				Log.i(LOG_TAG, "ShopListItem"+i+"="+", nick="+nick+", age="+age
						+", sex="+sex+", md5"+headmd5+", igrad"+igrad);

				this.list.add(sitem);
			}
		} catch (JSONException e) {
			e.printStackTrace(); 
		}catch (Exception e) {
			e.printStackTrace(); 
		}
	}

	
	class DownImageTask extends HttpAsyncTask{
		DownImageTask(Context context) {
			super(context);
		}
		
		@Override
		void onHttpProgress(byte data[], int percent){
			if(percent==100){//下载完成,保存到sdcard
				// Recovers the file name from the URL's last segment, which is the md5 followed by
				// DOWN_PIC_EXT as built by getSmallImgaeUrl.
				String md5 = this.m_url.substring(this.m_url.lastIndexOf("/")+1);
				String filePathName = ShopInfo.getHeadFn(md5);
        		Log.i(LOG_TAG, "down finish="+filePathName);
				// Clearing downImageTask and advancing the index before saving lets the following
				// downNextImage call start on the next entry. If saving fails, the chain stops
				// here after the toast.
				downImageTask = null;
				downingPhotoIndex++;
		    	if(saveImg(filePathName, data, MainSubPage1.this)==false){
		    		Toast.makeText(getApplicationContext(), "保存文件失败，请确认T卡已经插入或者不处理usb优盘连接模式", Toast.LENGTH_LONG).show();
		    	}
		    	else{
		    		downNextImage();
		    	}
		    	adapter.notifyDataSetChanged();
			}
			else
			if(percent==HTTP_NET_ERROR|| percent==HTTP_TIME_OUT){
				downingPhotoIndex++; 
				downImageTask = null;
				downNextImage();
			}
		}
		
		@Override
		protected void onPostExecute(byte[] result) {
			super.onPostExecute(result);
		}
	}
	
	
	class DownListTask extends HttpAsyncTask{
		DownListTask(Context context) {
			super(context);
		}
		
		@Override
		void onHttpProgress(byte data[], int percent){
			// After the base handling, completion clears downListTask so refreshes and page loads
			// are accepted again.
			super.onHttpProgress(data, percent); 
			if(percent==100){//下载完成
				downListTask=null;
				mPullRefreshGridView.onRefreshComplete();
				// The list must be parsed before downNextImage so the new rows get scanned, and
				// the adapter is notified last.
				parseListData(data);
				
				initlayout.setVisibility(View.GONE);
				
				downNextImage();
				adapter.notifyDataSetChanged();
			}
			else if(percent==HTTP_NET_ERROR || percent==HTTP_TIME_OUT){
				// On failure the list is left unchanged; only the busy flag, the refresh indicator
				// and the loading layout are reset.
				downListTask=null;
				mPullRefreshGridView.onRefreshComplete();
				initlayout.setVisibility(View.GONE);
			}
		}
	}
    
	
	
	
	
	/*----------------------------------------------------------------
	以下是和控件相关的部分
	----------------------------------------------------------------*/

	private List<ShopListItem> list=null;
	private GridAdapter adapter=null;
	private GridView mGridView=null;
	private ProgressBar initprogress=null;   
	private LinearLayout initlayout=null;
	DownListTask downListTask=null;
	
    /**
     * Renders list entries into grid_item cells. setList must be called before getView because it
     * also obtains the LayoutInflater.
     */
    public class GridAdapter extends BaseAdapter {
    	private Context context;
    	private LayoutInflater mInflater;
    	private List<ShopListItem> list;

    	public GridAdapter(Context context) {
    		this.context = context;
    	}

    	public void setList(List<ShopListItem> list) {
    		this.list = list;
    		mInflater = (LayoutInflater) context
    				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}

    	public int getCount() {
    		return list.size();
    	}

    	public Object getItem(int index) {
    		return list.get(index);
    	}

    	public long getItemId(int index) {
    		return index;
    	}

    	/**
    	 * Reuses convertView through a GridHolder tag to avoid repeated findViewById calls. Each
    	 * property is set on every call because a recycled cell still carries the previous entry's
    	 * state.
    	 */
    	public View getView(int index, View convertView, ViewGroup parent) {
    		GridHolder holder;
    		if (convertView == null) {
    			convertView = mInflater.inflate(R.layout.grid_item, null);
    			holder = new GridHolder();
    			holder.image = (ImageView) convertView
    					.findViewById(R.id.main_page_item_image);
    			holder.text = (TextView) convertView
    					.findViewById(R.id.main_page_item_text);
    			holder.icon1 = (ImageView) convertView
    					.findViewById(R.id.main_page_item_small_icon1);
    			holder.icon2 = (ImageView) convertView
    					.findViewById(R.id.main_page_item_small_icon2);
    			convertView.setTag(holder);
    		} else {
    			holder = (GridHolder) convertView.getTag();
    		}
    		
    		convertView.setPadding(0, 0 , 0 ,0);
    		((RelativeLayout)convertView).setPadding(2, 2, 2, 2);
    		
    		holder.image.setPadding(0, 0, 0, 0);
    		holder.text.setPadding(0, 0, 0, 0);
    		holder.icon1.setPadding(0, 0, 0, 0);
    		holder.image.setScaleType(ImageView.ScaleType.FIT_XY); 
    		
    		ShopListItem info=list.get(index);
    		if(info!=null) {
    			String fn = ShopInfo.getHeadFn(info.headmd5);
    			// A nick longer than 4 characters is cut, so "abcdefg" shows as "abcd…", followed
    			// by the age.
    			String Nick1 = new String(info.nick);
    			if(info.nick.length()>4)
    			   Nick1 = Nick1.substring(0,4)+"…";
    			holder.text.setText(Nick1+" "+info.age+"岁");
    			File file = new File(fn);
    			// Uses the downloaded head picture when its file exists; otherwise it shows a
    			// default picture chosen by sex, where 1 picks the boy image.
    			if(file.exists()) {
    				Bitmap bm= BitmapFactory.decodeFile(fn);
    				holder.image.setImageBitmap(bm);
    			}else{
    				if(info.sex == 1) //男生
                       holder.image.setImageResource(R.drawable.logo_boy);
    				else
    				   holder.image.setImageResource(R.drawable.logo_girl);
    			}
    			// icon2 always shows sex. icon1 shows the grade only when reqType is 2 and is
    			// hidden otherwise.
    			if(info.sex == 1) //男生
   					holder.icon2.setImageResource(R.drawable.icon_boy);
   				else
   					holder.icon2.setImageResource(R.drawable.icon_girl);
    			//设置右上角小图标
    			if(reqType==2) {
    				ShopInfo.setGradIcon(holder.icon1,info.grad);
    			}
    			else {
   					holder.icon1.setVisibility(View.GONE);
    			}
    		}
    		return convertView;
    	}

    	private class GridHolder {
    		ImageView image;
    		TextView text;
    		ImageView icon1;
    		ImageView icon2;
    	}
    }
    
    /**
     * A single listener handles both pull directions of the grid.
     */
    PullToRefreshBase.OnRefreshListener m_refresh_listener = new RefreshListener();
  //刷新控件中包含的内容，这里有刷新和更多两部分内容
	class RefreshListener implements PullToRefreshBase.OnRefreshListener{
		@Override
		public boolean onRefresh() {
			// Pull-down reloads from the first entry only when no list request is pending, and
			// then returns true. While a request is pending it starts nothing and returns false.
			if(mPullRefreshGridView.getCurrentMode()==PullToRefreshBase.MODE_PULL_DOWN_TO_REFRESH){
				//刷新
				Log.i(LOG_TAG, "刷新");
				if(downListTask==null) {
					downNextPage(true);
					return true;
				}
			}else if(mPullRefreshGridView.getCurrentMode()==PullToRefreshBase.MODE_PULL_UP_TO_REFRESH){
				//更多
				Log.i(LOG_TAG, "更多");
				// Pull-up loads the next page when idle and the server total exceeds the entries
				// held. When everything is loaded, it shows a toast and ends the refresh animation
				// itself, since no task will. While a request is pending it does nothing.
				if(downListTask==null)
				if(itemTotal>list.size())
				{
					downNextPage(false);
				}
				else
				{
				Toast.makeText(getApplicationContext(), "嘎，没有更多鸟", Toast.LENGTH_LONG).show();
				
				mPullRefreshGridView.onRefreshComplete();
				}
			}
			return false;
		}
	}

	
}
