/*
 * Builds absolute paths under the external storage root for a hidden ".hiluo" folder and its
 * subfolders, and reports mount state and capacity. Most path helpers start from GetPath() and
 * join segments with File.separator. Directory helpers end with a separator so callers can append
 * a file name; file helpers end with a name and extension. Nothing here creates files or folders:
 * methods only build strings or query StatFs, and only getSDcardPath checks the mount state.
 */
package com.xl;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class SDCardUtils {
	/**
	 * 获取SD卡路径
	 * @return  SD卡路径
	 */
	public static String GetPath() {
		// No mount check is made here, so callers wanting a usable path should test isSDCardEnable
		// first.
		File file = Environment.getExternalStorageDirectory();
		return file.getAbsolutePath();
	}
	
	/**
	 * 获取系统存储路径
	 * @return  系统存储路径
	 */
	public static String GetSysPath(){
		File file =Environment.getRootDirectory();
		return file.getAbsolutePath();
	}

	/**
	 * SD卡是否可用
	 * @return 状态
	 */
	public static boolean isSDCardEnable(){
		// A read-only mount is not MEDIA_MOUNTED, so it reports false.
		//SD卡可用
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	/**
	 * 获取SD卡总空间
	 * @return
	 */
	public static long getTotalSize(){
		// Both counts are stored in long before multiplying so the byte total cannot overflow int;
		// for example 1,000,000 blocks of 4096 bytes gives 4,096,000,000.
		StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());//取得sdcard文件路径
		long nTotalBlocks = sf.getBlockCount();//获取总的block数
		long nBlocSize = sf.getBlockSize();//获得block大小
		return nTotalBlocks*nBlocSize;
		
	}
	
	/**
	 * 获得SD卡可用空间
	 * @return
	 */
	public static long getFreeSize(){
		StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());//取得sdcard文件路径
		long nBlocSize = sf.getBlockSize();//获得block大小
		long nAvailaBlock = sf.getAvailableBlocks();//获得可用的block数
		// Uses available blocks, those usable by the app, rather than all free blocks, multiplied
		// by block size to give bytes.
		return nAvailaBlock*nBlocSize;
		
	}
	
	/**
	 * 获取SD卡路径
	 * @return  SD卡路径
	 */
	public static String getSDcardPath() {
		String sdcard = null;
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			File path = Environment.getExternalStorageDirectory();
			// The trailing slash lets callers concatenate a file name; any state other than
			// MEDIA_MOUNTED, including read-only, leaves the result null.
			sdcard = path.getPath() + "/";
		}
		return sdcard;
	}

	/**
	 * 获取数据库目录
	 * @return
	 */
	public static String GetDBPath(){
		StringBuffer sFileName = new StringBuffer(GetPath());
		sFileName.append(File.separator+".hiluo"+File.separator);
		return sFileName.toString();
	}
	
	/**
	 * 获得多媒体文件存储路径
	 * @return
	 */
	public static String GetMediaPath(){
		StringBuffer sFileName = new StringBuffer(GetPath());
		sFileName.append(File.separator+".hiluo"+File.separator+"Media"+File.separator);
		return sFileName.toString();
	}
	
	/**
	 * 获取下载图片路径
	 * @return
	 */
	public static String GetpicPath(){
		StringBuffer sFileName = new StringBuffer(GetPath());
		sFileName.append(File.separator + ".hiluo" + File.separator
				+ "PicCache" + File.separator);
		return sFileName.toString();
	}
	
	/**
	 * 获取地区xml 目录
	 * @return
	 */
	public static String getProvinceXmlPath() {
		StringBuffer sFileName = new StringBuffer(GetPath());
		sFileName.append(File.separator + ".hiluo" + File.separator
				+ "province.xml");
		return sFileName.toString();
	}
	public static String getCityXmlPath() {
		StringBuffer sFileName = new StringBuffer(GetPath());
		sFileName.append(File.separator + ".hiluo" + File.separator
				+ "city.xml");
		return sFileName.toString();
	}
	
	/**
	 * 获取用户Logo目录
	 * @return
	 */
	public static String getUserLogoDertory() {
		StringBuffer sFileName = new StringBuffer(GetPath());
		sFileName.append(File.separator + ".hiluo" + File.separator
				+ "userLogo" + File.separator);
		return sFileName.toString();
	}
	
	/**
	 * 获取用户Logo 路径
	 * @param haiLuoNum
	 * @return
	 */
	public static String getUserLogo(String haiLuoNum) {
		StringBuffer sFileName = new StringBuffer(GetPath());
		// Same userLogo folder as getUserLogoDertory, with haiLuoNum used as given for the file
		// name.
		sFileName.append(File.separator + ".hiluo" + File.separator
				+ "userLogo" + File.separator + haiLuoNum +".png");
		return sFileName.toString();
	}
	/**
	 * 获取用户Logo 灰色logo  
	 * @param haiLuoNum
	 * @return
	 */
	public static String getUserLogoASH(String haiLuoNum) {
		StringBuffer sFileName = new StringBuffer(GetPath());
		sFileName.append(File.separator + ".hiluo" + File.separator
				+ "userLogo" +File.separator
 				+ haiLuoNum +"_ash" +".png");
		return sFileName.toString();
	}
	
	/**
	 * 历史头像
	 * 
	 * @param haiLuoNum
	 * @return
	 */
	public static String getOldLogo(String haiLuoNum) {
		StringBuffer sFileName = new StringBuffer(GetPath());
		sFileName.append(File.separator + ".hiluo" + File.separator
				+ "userLogo" + File.separator + haiLuoNum +"OldLogo.jpg");
		return sFileName.toString();
	}
	
	/**
	 *  用户Logo备份路径
	 * @param haiLuoNum
	 * @return
	 */
	public static String getLogo_backUp(String haiLuoNum) {
		StringBuffer sFileName = new StringBuffer(GetPath());
		sFileName.append(File.separator + ".hiluo" + File.separator
				+ "userLogo" + File.separator + haiLuoNum + "Logo_backUp.jpg");
		return sFileName.toString();
	}
	
	/**
	 * 获取crash文件路径
	 * @return
	 */
	public static String getCarshFilePath() {
		// Sits directly at the storage root, not inside the .hiluo folder.
		return GetPath()+"/hiluo.carsh";
	}
	
	/**
	 * 获得文件扩展名
	 * @param strFileName
	 * @return
	 */
	public static String getFileExtension(String strFileName){
		int index1 = strFileName.lastIndexOf("/");
		int index2 = strFileName.lastIndexOf(".");
		// A slash after the last dot means the dot belongs to a directory: "a.b/c" gives index1=3,
		// index2=1, so null.
		if(index1>=0){
			if(index1>index2)
				return null;
		}
		// "dir/photo.jpg" yields "jpg", "file." yields an empty string, and "name" with no dot
		// yields null.
		if(index2>=0)
			return strFileName.substring(index2+1);
		return null;
	}
	
	/**
	 * 获取新的关于用户附件照片路径
	 * @return
	 */
	public static String newImagePath(String haiLuoNum){
		StringBuffer sFileName = new StringBuffer(GetpicPath());
		// No separator between haiLuoNum and the millisecond timestamp, so names for one haiLuoNum
		// differ only by the time of the call.
		sFileName.append(haiLuoNum).append(System.currentTimeMillis()).append(".jpg");
		return sFileName.toString();
	}
	
	/**
	 * 获取新的图片路径
	 * @return
	 */
	public static String newPicPath(String fileName){
		StringBuffer sFileName = new StringBuffer(GetpicPath());
		// fileName is used as given, so a name already ending in an extension gets ".png" appended
		// after it.
		sFileName.append(fileName).append(".png");
		return sFileName.toString();
	}
	
}
