package com.xl;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

public class XlConfig {
	private static final String XL_DATA_SAVE_PATH = "/data/";
	private static final String XL_IMAGE_SAVE_PATH = "/";
	public static String sysDir = "" ;
	/**
	 * Until this runs, sysDir is empty and getUseableDir falls back to that.
	 */
	static void init(Context c) {
		sysDir = c.getFilesDir().getAbsolutePath();
	}
	
	public static String getImgSavePath() {
		return getUseableDir() + XL_IMAGE_SAVE_PATH;
	}

	static String getUseableDir() {
		String s = sdCardDir();
		if ((s != null) && (s.length() > 0)) {
			return s + "/xl";
		} else {
			return sysDir;
		}
	}

	/**
	 * Returns "" when no card is mounted or free space is 10 MB or less.
	 */
	static String sdCardDir() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File sdcardDir = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(sdcardDir.getPath());
			long blockSize = sf.getBlockSize();
			long blockCount = sf.getBlockCount();
			long availCount = sf.getAvailableBlocks();
			// 10 * 1024 * 1024 = 10485760 bytes; e.g. 4096-byte blocks need more than 2560 free
			// blocks.
			if (blockSize * availCount > 10 * 1024 *  1024) {
				return sdcardDir.getPath();
			} else {
				Log.i("XlConfig", "sdcard avablesize="
						+ blockSize * availCount / 1024 / 1024 + "M");
			}
		}
		return "";
	}
	static String getSystemStorageDir() {
        return sysDir + File.separator;
    }

}
