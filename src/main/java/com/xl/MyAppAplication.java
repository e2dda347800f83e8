/*
 * Holds the user's login state and the update info in static fields. These are loaded once at
 * application start from a private properties file and written back as a whole on each save. Every
 * setter updates its field and, unless passed false, saves all fields at once, so several changes
 * can be batched by passing false until the last call. onCreate sets the static context before
 * reading, then resets the daily key counter and drops the session id when their stored dates are
 * not today. The class also offers small file, asset, date and version helpers.
 */
package com.xl;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class MyAppAplication extends Application {
    /**
     * Set to true in readAppData as soon as the config file opens, which shows that data was saved
     * before.
     */
    public static boolean isRegistered = false;
	private static final String TAG = "MyApp";
    private static final String XL_APP_CFG_FILENAME = "xlapp.dat";
    public static final String NO_UPDATE_TAG = "@"; //渠道包升级标记，不能升级
    public static final String NORMAL_USER = "1";	//普通用户
    public static final String SHPOER = "2";		//商家

	private static Context m_context = null;

	private static String m_uid = "";
	private static String m_pwd = "";
	private static String m_pno = "";		// 手机号码
	private static String m_sid = "";		// 会话id
	private static String m_noticeno = "0";	// 通知编号
	private static String m_user_type = NORMAL_USER;	// 用户类型
	private static String m_login_day = "";	// 最后一次登录日期，格式：yyyy-MM-dd，每天更新一次会话id
	private static String m_key_day = "";	// 当前key日期，格式：yyyy-MM-dd
	private static int m_key_times = 0;		// 今天已上传key次数
	private static int m_soft_ver = 0;		// 软件最新版本
	private static String m_soft_url = "";	// 软件下载url
	public static String firstClickZhaoLe = "y";//是否第一次点击找乐
	/**
	 * Read from the channel asset at start with newlines removed; it is empty if the asset cannot
	 * be read.
	 */
	private static String m_channel = "0";	// 渠道编号

	@Override
	public void onCreate() {
	    super.onCreate();
        XlConfig.init(getBaseContext());

        ViewShopInfo.proCityInit(getBaseContext());
		Log.i(TAG, "MyApp.onCreate");
		// Must be assigned before readAppData and saveAppData run, because both open files through
		// this context.
		m_context = this;
		
		readAppData();
		// For example, an asset holding a code followed by a trailing newline yields just the code
		// characters.
		m_channel = readFileAssets("channel", this).replaceAll("\n", "");
        
        String sToday = getToday();
        // Dates are compared as yyyy-MM-dd strings. On a new day the key counter is reset to 0 in
        // memory only, and the change is stored with the next save.
        if (!m_key_day.equals(sToday)) {
        	m_key_day = sToday;
        	m_key_times = 0;
        }

		// The session id is dropped in memory only, so a run on a later day starts without one
		// even though the file still holds the old value until the next save.
		if (!m_login_day.equals(sToday)) {
			Log.i(TAG, "clear sid.");
			m_sid = "";
		}
	}

	// 设置用户名
	static public void SetName(String name, boolean savefile) {
		m_uid = name;
		if (savefile) {
			saveAppData();
		}
	}

	/**
	 * Single-argument setters like this one always save immediately.
	 */
	static public void SetName(String name) {
		SetName(name, true);
	}

	// 获取用户名
	static public String getName() {
		return m_uid;
	}

	// 保存密码
	static public void setPassword(String pwd, boolean savefile) {
		m_pwd = pwd;
		if (savefile) {
			saveAppData();
		}
	}

	static public void setPassword(String pwd) {
		setPassword(pwd, true);
	}

	// 获取密码
	static public String getPassword() {
		return m_pwd;
	}

	// 保存手机号码
	static public void setPno(String pno, boolean savefile) {
		m_pno = pno;
		if (savefile) {
			saveAppData();
		}
	}

	static public void setPno(String pno) {
		setPno(pno, true);
	}

	static public String getPno() {
		return m_pno;
	}

	// 保存会话id
	static public void setsessionsid(String sid, boolean savefile) {
		m_sid = sid;
		if (savefile) {
			saveAppData();
		}
	}

	static public void setsessionsid(String sid) {
		setsessionsid(sid, true);
	}

	static public String getsessionsid() {
		return m_sid;
	}

	// 保存软件最新信息
	static public void setNewVerSoft(int ver, String url, boolean savefile) {
		m_soft_ver = ver;
		m_soft_url = url;
		if (savefile) {
			saveAppData();
		}
	}

	static public void setNewVerSoft(int ver, String url) {
		setNewVerSoft(ver, url, true);
	}

	// 获取软件最新版本
	static public int getNewVerCode() {
		return m_soft_ver;
	}
	// 获取软件下载地址
	static public String getNewVerUrl() {
		return m_soft_url;
	}

	// 保存通知号
	static public void setnoticeno(String noticeno, boolean savefile) {
		m_noticeno = noticeno;
		if (savefile) {
			saveAppData();
		}
	}

	static public void setnoticeno(String noticeno) {
		setnoticeno(noticeno, true);
	}

	static public String getnoticeno() {
		return m_noticeno;
	}
	
	// 保存类型
	static public void setuser_type(String user_type, boolean savefile) {
		m_user_type = user_type;
		if (savefile) {
			saveAppData();
		}
	}

	static public void setuser_type(String user_type) {
		setuser_type(user_type, true);
	}

	static public String getuser_type() {
		return m_user_type;
	}


	// 保存登录日期
	static public void setLoginDay(boolean savefile) {
		m_login_day = getToday();
		if (savefile) {
			saveAppData();
		}
	}

	static public void setLoginDay() {
		setLoginDay(true);
	}

	static public String getLoginDay() {
		return m_login_day;
	}

	// 保存当天key次数
	static public void addKeyTimes(boolean savefile) {
		// The counter only grows here; it returns to 0 only in onCreate, when the stored key day
		// is not today.
		m_key_times++;
		if (savefile) {
			saveAppData();
		}
	}

	static public void addKeyTimes() {
		addKeyTimes(true);
	}

	static public int getKeyTimes() {
		return m_key_times;
	}
	
	static public String getChannel() {
		return m_channel;
	}

	/**
	 * Returns true only when open, write, flush and close all succeed; any exception is logged and
	 * gives false. An existing file at the path is replaced.
	 */
	static public boolean writeFileSdcard(String fileName, byte[] data) {
		try {
			FileOutputStream fout = new FileOutputStream(fileName);
			fout.write(data);
			fout.flush();
			fout.close();
			return true;
		} catch (FileNotFoundException e) {
			Log.e(TAG, "write failed(FileNotFound): " + fileName);
			e.printStackTrace();
		} catch (Exception e) {
			Log.e(TAG, "write failed: " + fileName);
			e.printStackTrace();
		}

		return false;
	}

	static public boolean writeFileSdcard(String fileName, String str) {
		// Converts the string with the platform default charset.
		byte[] data = str.getBytes();
		return writeFileSdcard(fileName, data);
	}

	/**
	 * Reads the file in one read, sized by available(); an empty or unreadable file yields an
	 * empty string.
	 */
	static public String readFileSdcard(String fileName) {
		String data = "";
		try {
			FileInputStream fin = new FileInputStream(fileName);
			int length = fin.available();
			if (length > 0) {
				byte[] buffer = new byte[length];
				fin.read(buffer);

				data = new String(buffer);
			}

			fin.close();
		} catch (Exception e) {
			Log.d(TAG, "read failed: " + fileName);
			e.printStackTrace();
		}

		return data;
	}

	/**
	 * Reads an asset from the app package the same way; any failure gives an empty string.
	 */
	static public String readFileAssets(String fileName, Context ctx) {
		String data = "";
		try {
			InputStream in = ctx.getResources().getAssets().open(fileName);
			int length = in.available();
			if (length > 0) {
				byte[] buffer = new byte[length];
				in.read(buffer);

				data = new String(buffer);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return data;
	}

	static void readAppData() {
		Properties props = new Properties();
		try {
			// openFileInput throws FileNotFoundException when no file exists, so the field
			// defaults above stay in place.
			FileInputStream fin = m_context.openFileInput(XL_APP_CFG_FILENAME);
			if (fin != null) {
		        isRegistered=true;
		        
				props.load(fin);
				fin.close();

				m_pwd = props.getProperty("pwd", "");
				m_uid = props.getProperty("uid", "");
				m_pno = props.getProperty("pno", "");
				m_sid = props.getProperty("sid", "");
				m_noticeno = props.getProperty("noticeno", "0");
				// Missing keys fall back to defaults. A missing user type becomes "1", which is
				// NORMAL_USER, while a missing firstClickZhaoLe becomes an empty string rather
				// than the field's initial "y".
				m_user_type = props.getProperty("user_type", "1");
				m_login_day = props.getProperty("login_day", "");
				m_key_day = props.getProperty("key_day", "");
				m_key_times = Integer.valueOf(props.getProperty("key_times", "0"));
				m_soft_ver = Integer.valueOf(props.getProperty("soft_ver", "0"));
				m_soft_url = props.getProperty("soft_url", "");
				firstClickZhaoLe=props.getProperty("firstClickZhaoLe", "");
				// Two URLs held in other classes' static fields are also persisted in this file
				// and copied back into those fields here.
				MainSubPage1.DOWN_PIC_URL=props.getProperty("picurl", "");
				HttpUpload.XL_UPLOAD_URL=props.getProperty("uploadurl", "");
			}
		} catch (FileNotFoundException e) {
			Log.i(TAG, "file not found");
		} catch (IOException e) {
			e.printStackTrace();
		}

		Log.i(TAG, "read: uid=" + m_uid + ",pno=" + m_pno + ",noticeno=" + m_noticeno + ",user_type=" + m_user_type+ 
				",login_day=" + m_login_day + ",key_day=" + m_key_day + ",key_times=" + m_key_times + ",soft_ver=" + m_soft_ver + ",sofr_url=" + m_soft_url);
	}

	/**
	 * Writes every field, not just the changed one, and replaces the previous file in private
	 * mode.
	 */
	static void saveAppData() {
		Properties properties = new Properties();

		properties.put("uid", m_uid);
		properties.put("pwd", m_pwd);
		properties.put("pno", m_pno);
		properties.put("sid", m_sid);
		properties.put("noticeno", m_noticeno);
		properties.put("user_type", m_user_type);
		properties.put("login_day", m_login_day);
		properties.put("key_day", m_key_day);
		properties.put("key_times", String.valueOf(m_key_times));
		properties.put("soft_ver", String.valueOf(m_soft_ver));
		properties.put("soft_url", m_soft_url);
		properties.put("firstClickZhaoLe", firstClickZhaoLe);
		properties.put("picurl", MainSubPage1.DOWN_PIC_URL);
		properties.put("uploadurl", HttpUpload.XL_UPLOAD_URL);

		Log.i(TAG, "save: uid=" + m_uid + ",pno=" + m_pno + ",noticeno=" + m_noticeno + ",user_type=" + m_user_type+
				",login_day=" + m_login_day + ",key_day=" + m_key_day + ",key_times=" + m_key_times + ",soft_ver=" + m_soft_ver + ",sofr_url=" + m_soft_url);

		try {
			// Errors are only logged; callers get no result, and the in-memory values stay as they
			// were set.
			FileOutputStream stream = m_context.openFileOutput(XL_APP_CFG_FILENAME, MODE_PRIVATE);

			properties.store(stream, "");
			stream.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "properties.store Exception");
			e.printStackTrace();
		}
	}

	/**
	 * Uses the device's default time zone, so each day boundary falls at local midnight.
	 */
	static public String getToday()
	{
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(new Date());
	}
	
    /**
     * Returns 0 when the package lookup fails.
     */
    static public int getCurrentVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    static public String getCurrentVersionName(Context context) {
    	// This default is returned unchanged if the lookup throws.
    	String versionName = "0.01";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

	/**
	 * Splits a code into hundreds, then tens and units, and drops a zero units digit. For example,
	 * 123 gives "1.23", 120 gives "1.2" and 105 gives "1.05".
	 */
	static public String getVersionName(int ver) {
		int ver100 = ver / 100;
		int ver10 = ver % 100 / 10;
		int ver1 = ver % 10;

		return ver100 + "." + ver10 + (ver1 > 0 ? ver1 : "");
	}
}
