/*
 * Holds one user's profile fetched from the server, turns its fields into display strings, and
 * downloads the profile's head image, voice intro and pictures to local files. startDLInfo runs a
 * DownInfoTask. When that task reports progress 100, parseInfoData fills the public fields, the
 * listener gets SHOP_INFO, and one DownFileItem per head, voice and big picture is queued in
 * down_file_list. downNextTask and DownFileTask then fetch that list one file at a time through
 * the shared currentDownIndex, reporting each file to the onShopInfoDLEvent listener. CallSet
 * keeps per-weekday hour windows as JSON, and isCurTimeCanCall checks the current hour against
 * them to report online or offline.
 */
package com.xl;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ShopInfo implements Serializable{
	private static final long serialVersionUID = -7060210544600464481L;
	/**
	 * Exclusive upper bounds that pair by index with m_grad_icon. The final Integer.MAX_VALUE
	 * makes every smaller value fall into the eighth slot.
	 */
	static final int m_score2grad[] = {100, 500, 1200, 3000, 5000, 8000, 15000, Integer.MAX_VALUE};
	static final int m_grad_icon[] = {
	    R.drawable.grad1, R.drawable.grad2, R.drawable.grad3, 
	    R.drawable.grad4, R.drawable.grad5, R.drawable.grad6, 
	    R.drawable.grad7, R.drawable.grad8
	};
	public final static int DOWN_LOAD_OK = 0;
	public final static int DOWN_LOAD_FAIL = 1;
	public final static int SAVE_FILE_FAIL = 2;
	public final static int SHOP_INFO = 1001;
	public final static int SHOP_HEAD = 1002;
	public final static int SHOP_VOICE = 1003;
	public final static int SHOP_PIC = 1004;
	
	
	public boolean edited = false;
	private boolean infoGetOK = false;

    /**
     * type is one of the SHOP_* constants, fn is the local file name (empty for SHOP_INFO), and
     * result is one of DOWN_LOAD_OK, DOWN_LOAD_FAIL or SAVE_FILE_FAIL.
     */
    interface onShopInfoDLEvent{
    	void onEvent(int type, String fn, int result);
    }
    onShopInfoDLEvent m_ondlok;
    
	public String id = "";
	public String nick = "";
	public int age = 0;
	public int sex = 0;
	public int grad = 0;
	public String headmd5 = "";
	public String voicemd5 = "";
	List<String> pic_list = new ArrayList<String>();
	public int ans_time = 0;
	public int call_time = 0;
	public int chat_time = 0;
	
	/**
	 * Starts at 5, but parseInfoData overwrites it with 0 when the key is absent or not numeric.
	 */
	public int mtkType = 5;
	public int com_good = 0;
	public int com_total = 0;
	public int credit = 0;
	public int fee = 0;
	public String topic = "";
	public int mari = 0;
	public int ht = 0; //身高
	public int wt = 0; //体重
	public String job = ""; //职业
	public int edu = 0;
	public int salary = 0; //收入
	/**
	 * Holds province*100 + city, which getAddrString splits apart again.
	 */
	public int addr = 0;
	public int provinceIndex = 0; //省份索引 
	public int cityIndex = 0; //城市索引 
	public String interest = ""; //兴趣，json保存
	public String tel = ""; //手机号
	CallSet callSet = null;

	/**
	 * The id at position i selects the label mtkType_array[i]; for example, id 8 gives the second
	 * label.
	 */
	public static int [] mtk_type_id_array = {6, 8, 7};
	
	Context context;
	private final String[] sex_array;
	private final String[] income_array;
	private final String[] emotion_array;
	private final String[] edu_array;
	private final String[] mtkType_array;
	
	/**
	 * Position in down_file_list of the file being fetched. downNextTask and
	 * DownFileTask.onHttpProgress both read it, so it must not move while a download runs.
	 */
	int currentDownIndex = 0;
	public static final String LOG_TAG = "ShopInfo";
	/**
	 * Loads the label arrays once; the get*String methods index them from 1, with 0 meaning not
	 * given.
	 */
	public ShopInfo(Context _context, onShopInfoDLEvent ondlev){
		context = _context;
		Resources res = _context.getResources();
		sex_array = res.getStringArray(R.array.sexs);
		income_array = res.getStringArray(R.array.incomes);
		edu_array = res.getStringArray(R.array.educations);
		emotion_array = res.getStringArray(R.array.emotions);
		mtkType_array = res.getStringArray(R.array.usr_types);
		m_ondlok = ondlev;
	}
	
	DownInfoTask m_downinfotask;
	/**
	 * Sends uid to the info URL; the reply is handled in DownInfoTask.onHttpProgress.
	 */
	public void startDLInfo(String xlno){
    	m_downinfotask = new DownInfoTask(context);
    	m_downinfotask.addParam("uid", xlno);
    	m_downinfotask.execute(HttpAsyncTask.XL_GET_INFO_URL);
	}
	public void stopDl(){
		if(m_downinfotask != null){
			m_downinfotask.cancel(true);
			m_downinfotask = null;
		}
		if(m_downfiletask != null){
			m_downfiletask.cancel(true);
			m_downfiletask = null;
		}
	}
    /**
     * Resets every profile field except id and mtkType. It also empties the download queue and its
     * index, so a new parse builds a fresh list.
     */
    void dataInit(){
		nick = "";
		age = 0;
		sex = 0;
		grad = 0;
		headmd5 = "";
		voicemd5 = "";
		pic_list.clear();
		ans_time = 0;
		call_time = 0;
		chat_time = 0;
		com_good = 0;
		com_total = 0;
		credit = 0;
		fee = 0;
		topic = "";
		mari = 0;
		ht = 0; //身高
		wt = 0; //体重
		job = ""; //职业
		edu = 0;
		salary = 0; //收入
		addr = 0;
		provinceIndex = 0; //省份索引 
		cityIndex = 0; //城市索引 
		interest = ""; //兴趣，json保存
		tel = "";
		callSet = null;
		currentDownIndex = 0;
		down_file_list.clear();
    }
	DownFileTask m_downfiletask;
	/**
	 * Does nothing until an info reply has arrived. Restarting at index 0 re-reports files already
	 * on disk as DOWN_LOAD_OK and fetches the rest.
	 */
	public void startDlFile(){
		if(infoGetOK){ 
			if(m_downfiletask != null) m_downfiletask.cancel(true);
			currentDownIndex = 0;
			downNextTask();
		}
	}
	/**
	 * Accepts only digits, so a leading minus sign returns false. An empty string returns true,
	 * which is why callers check length first.
	 */
	public static boolean isNumeric(String str){	
		for (int i = str.length(); --i>=0;){   
		        if (!Character.isDigit(str.charAt(i))){
		            return false;
		        }
		    }
		    return true;
		}
	/**
	 * Reads the value as a string, so both "25" and 25 parse. A missing key, an empty value or
	 * text such as "-3" yields def.
	 */
	static int getIntFromJson(JSONObject jobj, String tag, int def){
		try {
			String value = jobj.getString(tag);
			if(value != null && value.length() != 0 &&
				isNumeric(value))
				def = Integer.parseInt(value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return def;	
	}
	/**
	 * type 0 allows calls at any time and 1 never. Any other type (createJson writes windows only
	 * for 2) uses set[i] = {startHour, endHour} for weekday i, with 0 as Sunday.
	 */
	public static class CallSet {
		public String call_set = "";
		public int type = 0;
		public int[][] set = {{0,24},{0,24},{0,24},{0,24},{0,24},{0,24},{0,24}};
		CallSet(int t, int[][] s){
			set(t, s);
		}
		CallSet(String cs){
			set(cs);
		}
		void set(String cs){
			call_set = (cs!=null)?cs:"";
			parseJson();
		}
		void set(int t, int[][] s){
			type = t; 
			set = s;
			createJson();
		}
		/**
		 * Strings shorter than 5 characters leave type 0. The windows are overwritten in place
		 * only when the array has exactly 14 ints; otherwise the previous hours stay.
		 */
		void parseJson(){
			Log.i("CallSet", "parse:" + call_set);
			type = 0;
			if(call_set != null && call_set.length() >= 5){
				try {
					JSONTokener jsonParser = new JSONTokener(call_set);
					JSONObject jobj = (JSONObject) jsonParser.nextValue();
					type = jobj.getInt("type");
					JSONArray jArray = jobj.getJSONArray("set");
					if(jArray != null && jArray.length() == 14){
						for(int i = 0; i < 7; i++){
							set[i][0] = jArray.getInt(2*i);
							set[i][1] = jArray.getInt(2*i+1);
						}						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}catch(Exception e){
					e.printStackTrace();
				}
				Log.i("CallSet", "parse end: type=" + type);
			}
			else{
				Log.i("CallSet", "parse stop (too short), type=" + type);	
			}
		}
		/**
		 * The set array is written only for type 2 with exactly 7 rows. For example, type 1
		 * produces {"type":1,"set":[]}.
		 */
		void createJson(){
			call_set = "";
			try {
				JSONObject jobj = new JSONObject();
				jobj.put("type", type);
				JSONArray jArray = new JSONArray();
				if(type == 2){
					if(set != null && set.length == 7){
						for(int i = 0; i < 7; i++){
							jArray.put(set[i][0]);
							jArray.put(set[i][1]);
						}	
					}
				}
				jobj.put("set", jArray);
				call_set = jobj.toString();
				Log.i("CallSet", "create:" + call_set);
			} catch (JSONException e) {
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Positive when the first time is later, negative when earlier. For equal hours it returns the
	 * minute difference, e.g. 10:05 against 10:20 gives -15.
	 */
	int compareTime(int h1, int m1, int h2, int m2){
		if(h1 > h2) 
			return 1;
		else if(h1 == h2)
			return m1 - m2;
		return -1;
	}
	
	boolean isCurTimeCanCall(){
		boolean ret = false;
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives index 0..6. Sunday's
		// yesterday wraps around to 6.
		int iToday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		int iYesterday = (iToday > 0)?(iToday - 1):6;
		
		
		if(callSet == null || callSet.type == 0){
			ret = true;
		} else if(callSet.type == 1){
			ret = false;			
		} else{
			Date date = new Date();
			// Only the hour (0-23) is compared; each window's end hour is exclusive.
			int tNow = date.getHours();
			int todayStart = callSet.set[iToday][0];
			int todayEnd = callSet.set[iToday][1]; 	
			int yesterdayStart = callSet.set[iYesterday][0];
			int yesterdayEnd = callSet.set[iYesterday][1]; 
			
			// today's period, today's period past midnight, or yesterday's period running into today
			if((tNow >= todayStart && tNow < todayEnd) ||
			    (todayStart >todayEnd && tNow >= todayStart)||
			    (yesterdayStart >yesterdayEnd && tNow < yesterdayEnd))
				ret = true;
		}

		return ret;
	}
	/**
	 * Returns true only for ret 0 with every required key present. A missing key such as topic
	 * throws partway through, leaving fields reset and partly filled and returning false.
	 */
	boolean parseInfoData(byte[] data){
		boolean result = false;		
    	try {
    		// Decodes the bytes with the platform default charset.
    		JSONTokener jsonParser = new JSONTokener(new String(data));
			JSONObject jobj = (JSONObject) jsonParser.nextValue();
			int retcode = jobj.getInt("ret");
			Log.i(LOG_TAG, "getinforet=" + retcode);
			if(retcode == 0){
				dataInit();
				id = jobj.getString("uid");
				nick = jobj.getString("nick");
				age = getIntFromJson(jobj, "age", 0);
				sex = getIntFromJson(jobj, "sex", 0);
				edu = getIntFromJson(jobj, "edu", 0);
				salary = getIntFromJson(jobj, "salary", 0);
				mari = getIntFromJson(jobj, "mari", 0);
				
				mtkType = getIntFromJson(jobj, "mtkType", 0);
				ans_time = getIntFromJson(jobj, "ans_time", 0);
				call_time = getIntFromJson(jobj, "call_time", 0);
				// Total minutes spent talking, in both directions.
				chat_time = ans_time + call_time;
				com_good = getIntFromJson(jobj, "score", 0);
				com_total = getIntFromJson(jobj, "score_num", 0);
				credit = getIntFromJson(jobj, "credit", 0);
				fee = getIntFromJson(jobj, "fee", 0);
				addr = getIntFromJson(jobj, "addr", 0);
				topic = jobj.getString("topic");
				
				mari = getIntFromJson(jobj, "mari", 0);
				wt = getIntFromJson(jobj, "wt", 0);
				ht = getIntFromJson(jobj, "ht", 0);
				interest = jobj.getString("interest");
				job = jobj.getString("job");
				
				
				String call_set = jobj.getString("call_set");
				
				callSet = new CallSet(call_set);
				
				JSONArray pic_list = jobj.getJSONArray("pic_list");	
				
				voicemd5 = jobj.getString("voc_intro"); //录音文件md5
				headmd5 = jobj.getString("pic"); //头像md5	
				// tel is optional, unlike the other string keys.
				if(jobj.has("tel"))
					tel = jobj.getString("tel");
				
				String picMd5;
				// Empty picture entries are skipped, so pic_list holds only usable md5 values.
				for(int i = 0; i < pic_list.length(); i++){
					picMd5 = pic_list.getString(i);
					if(picMd5 != null && !picMd5.equals(""))
						this.pic_list.add(picMd5);
				}
				result = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	catch(Exception e) 
        {
            e.printStackTrace();
        }
		    	
    	return result;
	}
	public static boolean fileExist(String fn){
		File file = new File(fn);
		return file.exists();
	}
	/**
	 * Points at the small variant; returns an empty string when there is no head md5.
	 */
	public String getHeadUrl(){
		String result = "";
		//small/md5
		if(headmd5 != null && !headmd5.equals("")){
			result = MainSubPage1.DOWN_PIC_URL + "/small/" + headmd5;
		}
		return result;
	}
	
	/**
	 * Voice files are fetched from the same host under the big path.
	 */
	public String getVoiceUrl(){
		String result = "";
		if(voicemd5 != null && !voicemd5.equals("")){
			result = MainSubPage1.DOWN_PIC_URL + "/big/" + voicemd5;
		}
		return result;
	}
	
	/**
	 * Drops any extension before mapping, e.g. "abc.jpg" becomes "abc".
	 */
	public static String getHeadFn(String md5){
		String result = "";

		if(md5 != null && !md5.equals("")){
			String hmd5 = md5;
			int index = hmd5.contains(".")? hmd5.lastIndexOf('.') : -1;
			if(index >= 0) hmd5 = hmd5.substring(0, index);

			result = MainSubPage1.md5ToFileName(hmd5);
		}
		return result;
	}
	
	public String getHeadFn(){
		return getHeadFn(this.headmd5);
	}

	public String getVoiceFn(){
		String result = "";
		if(voicemd5 != null && !voicemd5.equals("")){
			result = MainSubPage1.md5ToFileName(voicemd5);
		}
		return result;
	}
	
	public String getSmallPicUrl(String md5){
		return MainSubPage1.DOWN_PIC_URL + "/small/" + md5;
	}
	
	public String getBigPicUrl(String md5){
		return MainSubPage1.DOWN_PIC_URL + "/big/" + md5;
	}
	
	/**
	 * The "small" prefix keeps the local names of the small and big copies of one picture
	 * distinct, e.g. "p1.png" becomes "smallp1".
	 */
	public String getSmallPicFn(String _md5){
		String hmd5 = _md5;
		int index = hmd5.contains(".")? hmd5.lastIndexOf('.') : -1;
		if(index >= 0) hmd5 = hmd5.substring(0, index);		
		hmd5 = "small" + hmd5;
		return MainSubPage1.md5ToFileName(hmd5);
	}
	
	public String getBigPicFn(String _md5){
		String hmd5 = _md5;
		int index = hmd5.contains(".")? hmd5.lastIndexOf('.') : -1;
		if(index >= 0) hmd5 = hmd5.substring(0, index);		
		hmd5 = "big" + hmd5;
		return MainSubPage1.md5ToFileName(hmd5);
	}
	
	
	/**
	 * An age of 0 means not given and shows the placeholder.
	 */
	public static String getAgeString(int age){
		if(age == 0)return "保密";
		return  "" + age;
	}
	public String getAgeString(){	
		return getAgeString(age);
	}
	public String getCreditString(){
		return "";
	}
	public String getIdString(){
		return "想聊号:" + id;
	}
	public String getFeeString(){
		// fee is stored in hundredths, so 150 displays as 1.5.
		return "收费标准:" + (fee / 100.0f) + "银币/分钟";
	}
	public String getMtkTypeString(int typeid){
		String result = "";
		for(int i = 0; i<mtk_type_id_array.length&&i<mtkType_array.length; i++){
			if(mtk_type_id_array[i] == typeid){
				result = mtkType_array[i];
				break;
			}
		}
		return result;
	}
	public String getChatTimeString(){
		// chat_time is in minutes; for example, 135 shows as 2 hours 15 minutes.
		return "聊天时长:" + (chat_time / 60) + "小时" +  (chat_time % 60) + "分";				
	}
	public String getAnsTimeString(){
		return "累计接听时长:" + (ans_time / 60) + "小时" +  (ans_time % 60) + "分";		
	}
	public String getCallTimeString(){
		return "累计拨打时长:" + (call_time / 60) + "小时" +  (call_time % 60) + "分";						
	}
	public String getComRateString(){
		// Uses integer percentage, e.g. 45 of 50 gives 90. A zero total divides by 1, so the rate
		// shows 0 instead of throwing.
		return "好评率:" + com_good * 100 / (com_total == 0?1:com_total) + "%";						
	}
	public String getTelString(){
		return "手机号:" + tel;
	}
	public String getStatusString(){
		
		return isCurTimeCanCall()?"在线":"离线";
	}
	public String getWtString(){
		if(wt == 0)return "保密";
		return  wt + "kg";
	}
	public String getHtString(){
		if(ht == 0) return "保密";
		return  ht + "cm";
	}
	/**
	 * For example, 1103 splits into province 11 and city 3. If either name lookup returns empty,
	 * the text is unknown, prefixed with a label when b is true.
	 */
	public static String getAddrString(int _addr, boolean b){
		int  province= _addr / 100;
		int city = _addr % 100;	
		int[] r_iProvince = new int[1];
		int[] r_iCity = new int[1];	
		String strprovence = ViewShopInfo.getProvince(province, r_iProvince);
		String strcity = ViewShopInfo.getCity(province, city, r_iCity);
		String result = "";
		if(strprovence.equals("") || strcity.equals("")){
			result += (b?"所在地:":"") + "未知";	
		} else{
			result += strprovence + "-" + strcity;
		}
		return result;
	}
	public String getAddrString(boolean b){
		return getAddrString(addr, b);
	}
	
	
	public String getSexString(){
		// sex is 1-based; 0 or any value past the array length shows the placeholder, and the same
		// rule holds for edu, salary and mari.
		if(sex < 1 || sex > sex_array.length){
			return "保密";
		}	
		return sex_array[sex-1];
	}
	public String getEduString(){
		if(edu < 1 || edu > edu_array.length){
			return "保密";
		}
		return edu_array[edu-1];
	}
	public String getSalaryString(){
		if(salary < 1 || salary > income_array.length){
			return "保密";
		}
		return income_array[salary-1];
	}
	public String getMariString(){
		if(mari < 1 || mari > emotion_array.length){
			return "保密";
		}
		
		return emotion_array[mari-1];
	}
	
	
	/**
	 * Picks the first bracket the value is below, e.g. 600 selects the third icon.
	 * Integer.MAX_VALUE matches no bracket and leaves the view unchanged.
	 */
	public static void setGradIcon(ImageView iv, int grad){
		for(int i=0; i<m_score2grad.length; i++){
			if(grad < m_score2grad[i]){
				iv.setImageResource(m_grad_icon[i]);
				break;
			}
		}
	}
	
	public static int getGradIconID(int grad){
		for(int i=0; i<m_score2grad.length; i++){
			if(grad < m_score2grad[i]){
				return m_grad_icon[i];
			}
		}
		// Reached only when grad equals Integer.MAX_VALUE.
		return -1;
	}
	
	/**
	 * Only 1 gets the boy icon; every other value, including 0, gets the girl icon.
	 */
	public static void setDefaultHead(ImageView iv, int sex){
		if(sex == 1){
			iv.setImageResource(R.drawable.logo_boy);
		}
		else {
			iv.setImageResource(R.drawable.logo_girl);
		}
	}
	
	/**
	 * Stores every value as text. The grad column receives credit, and the age gets a unit suffix
	 * only when age is above 0. modify equal to 2 becomes the boolean passed to insert.
	 */
	public void updateOrAddtoFavorite(int modify, Context context){
		MyFavorite mf = new MyFavorite(context);
		ContentValues cvs = new ContentValues();
        cvs.put("nick", "" + nick);
        cvs.put("age", "" + getAgeString() + (age <= 0?"":"岁"));
        cvs.put("head", "" + headmd5);
        cvs.put("xlno", "" + id);
        cvs.put("grad", "" + credit);
        cvs.put("voice", "" + voicemd5);
        cvs.put("comment", getComRateString());
        cvs.put("sex", "" + sex);
		mf.insert(cvs, (modify==2));
	}
	
	
	class TimeItem{
		public int hour1 = 0;
		public int min1 = 0;
		public int hour2 = 24;
		public int min2 = 0;
	}
	/**
	 * One queued download: the SHOP_* type reported back, the source URL and the local target
	 * file.
	 */
	class DownFileItem{
		int type;
		String url;
		String fn;
		public DownFileItem(int _type, String _url, String _fn){
			type = _type;
			url = _url;
			fn = _fn;
		}
	}
	List<DownFileItem> down_file_list = new ArrayList<DownFileItem>();
	
	/**
	 * Skips files already on disk, reporting each one as DOWN_LOAD_OK, then starts a task for the
	 * first missing file. If all files exist, no task is started.
	 */
	private void downNextTask(){
		DownFileItem item = null;
		
		while(currentDownIndex < down_file_list.size()){
			item = down_file_list.get(currentDownIndex);
			if(fileExist(item.fn)){
				if(m_ondlok != null){
					m_ondlok.onEvent(item.type, item.fn, DOWN_LOAD_OK);
				}
				currentDownIndex++;
				item = null;
			} else{
				break;
			}
		}
    	
		// item is non-null only when the loop stopped at a missing file.
		if(item != null){
			Log.i(LOG_TAG, "index=" + currentDownIndex + "url=" + item.url);
	    	m_downfiletask = new DownFileTask(context);
	    	m_downfiletask.m_params.clear();
	    	m_downfiletask.execute(item.url);
		}
	}
	class DownFileTask extends HttpAsyncTask{
		DownFileTask(Context context) {
			super(context);
		}
		@Override
		void onHttpProgress(byte[] data, int progress) {
			// The finished file is always the one at currentDownIndex, because that index only
			// moves before the next task starts.
			DownFileItem item = down_file_list.get(currentDownIndex);  			
			if(progress == 100){
				if(item != null){
					if(MainSubPage1.saveImg(item.fn, data, context)){
						// The index advances before downNextTask, so the next file starts; the
						// listener hears about this file only after that launch.
						currentDownIndex++;
						
						downNextTask();
						if(m_ondlok != null){
							m_ondlok.onEvent(item.type, item.fn, DOWN_LOAD_OK);
						}		
					} else{
						if(m_ondlok != null){
							m_ondlok.onEvent(item.type, item.fn, SAVE_FILE_FAIL);
						}
					}
				}
			} else if(progress == HTTP_NET_ERROR || progress == HTTP_TIME_OUT){
				// download failed: report it and go on with the next file
				if(item != null){
					if(m_ondlok != null){
						m_ondlok.onEvent(item.type, item.fn, DOWN_LOAD_FAIL);
					}
				}
				currentDownIndex++;
				downNextTask();
			} 
		}
	}
	
	class DownInfoTask extends HttpAsyncTask{
		DownInfoTask(Context context) {
			super(context);
		}
		@Override
		void onHttpProgress(byte[] data, int progress) {
			if(progress == 100){ 
				// Set even when parsing fails, so startDlFile can still retry the queue.
				infoGetOK = true;
				boolean parseok = parseInfoData(data);
				if(parseok && m_ondlok != null){
					m_ondlok.onEvent(SHOP_INFO, "", DOWN_LOAD_OK);
				}
				
				
				// Queues the head first, then the voice, then each picture's big copy, which is
				// the order listeners receive them in.
				if(headmd5 != null && headmd5.length() > 0){
					down_file_list.add(new DownFileItem(SHOP_HEAD, getHeadUrl(), getHeadFn()));	
				}
				
				if(voicemd5 != null && voicemd5.length() > 0){
					down_file_list.add(new DownFileItem(SHOP_VOICE, getVoiceUrl(), getVoiceFn()));	
				}	
				
				for(int i=0; i < pic_list.size(); i++){
					String str = pic_list.get(i);
					if(str != null && str.length() > 0){
						down_file_list.add(new DownFileItem(SHOP_PIC, getBigPicUrl(str), getBigPicFn(str)));	
					}
				}
				// Starts the queue right after parsing, so callers do not need startDlFile for the
				// first pass.
				currentDownIndex = 0;
				downNextTask();
							
			} else if(progress == HTTP_NET_ERROR || progress == HTTP_TIME_OUT){
				if(m_ondlok != null){
					m_ondlok.onEvent(SHOP_INFO, "", DOWN_LOAD_FAIL);
				}
			}
		}
	}
}
