/*
 * Runs an in-app update. execute records the version name and URL, derives a target path on
 * external storage and asks the user. On confirmation, a DownloadFileTask fetches the file behind
 * a cancelable progress dialog. A finished download is written to disk and handed to the system
 * installer only when its package name and signing certificates match the running app; otherwise
 * the file is deleted. Declining, cancelling, a failed check and a network error all end in the
 * optional listener's onFailure.
 */
package com.xl;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;

public class MyAutoUpdate {
	/**
	 * Called only on the failure paths; a successful install triggers no callback.
	 */
	public interface MyAutoUpdateListener {
		public void onFailure(String msgFail);
    }

	private static final String TAG = "AutoUpdate";
	private Context m_context;
	private String m_newVerName = "";
	private String m_newVerUrl = "";
	private MyAutoUpdateListener m_listener = null;
    private ProgressDialog m_Dialog = null;
    /**
     * Non-null only while a download runs, so the cancel listener can tell whether there is a task
     * to cancel.
     */
    private DownloadFileTask m_DownloadFileTask = null;
	private String m_dstFilename = null;

	private class DownloadFileTask extends HttpAsyncTask {
		DownloadFileTask(Context context) {
			super(context);
			
			// Empties the inherited m_params before the request is executed.
			m_params.clear();
		}

		@Override
		void onHttpProgress(byte[] data, int progress) {
			// 100 表示下载成功，HTTP_NET_ERROR 表示下载失败，其余为下载进度
			if (progress == 100 || progress == HTTP_NET_ERROR) {
				m_DownloadFileTask = null;
				m_Dialog.dismiss();
				// Only progress 100 carries the downloaded bytes; any other value reaching this
				// point is the error case.
				if (progress == 100) {
					writeFileSdcard(m_dstFilename, data);
					if (isSignedAsInstalled(m_dstFilename)) {
						installPackage(m_dstFilename);
					} else {
						Log.e(TAG, "package check failed: " + m_dstFilename);
						// A package that fails the check is deleted, so the installer is never
						// started on it.
						new File(m_dstFilename).delete();
						showMsgDialog("安装包校验失败，请稍后重试！");
					}
				}
				else {
					showMsgDialog("亲，网络不给力哦！");
				}
			} else {
				// Intermediate progress values drive the horizontal bar.
				m_Dialog.setProgress(progress);
			}
		}
	}

	public MyAutoUpdate(Context context) {
		m_context = context;
	}

	public void execute(String verName, String verUrl) {
		m_newVerName = verName;
		m_newVerUrl = verUrl;

		String savePath = Environment.getExternalStorageDirectory().getPath();
		// Keeps the last URL segment in lower case, so ".../XL_2.1.APK" is saved as
		// "<storage>/xl_2.1.apk". A URL with no slash uses the whole string.
		String name = verUrl.substring(verUrl.lastIndexOf("/") + 1, verUrl.length()).toLowerCase();
		m_dstFilename = savePath + "/" + name;
		Log.i(TAG, "url=" + m_newVerUrl + "-->file=" + m_dstFilename);

		showUpdateDialog();
	}

	public void setMyAutoUpdateListener(MyAutoUpdateListener l) {
		m_listener = l;
	}

	/**
	 * Does nothing when no listener has been set.
	 */
	private void doFailure(String msgFail) {
		if (m_listener != null) {
			m_listener.onFailure(msgFail);
		}
	}

	private void showMsgDialog(String sMsg) {
		// The OK button reports the same failure text whichever message was shown.
		new AlertDialog.Builder(m_context).setTitle("提示").setMessage(sMsg).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				doFailure("网络错误");
			}
		}).show();
	}

	private void showUpdateDialog() {
		String sMsg = "有最新版本：" + m_newVerName + "\n\n是否更新？";
		new AlertDialog.Builder(m_context).setTitle("软件更新").setMessage(sMsg).setPositiveButton("更新", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				doDownloadFile(m_newVerUrl, m_dstFilename);
			}
		}).setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				doFailure("用户暂不更新");
			}
		}).show();
	}

	private void showProgressDialog() {
        m_Dialog = new ProgressDialog(m_context);  
        m_Dialog.setMessage("正在下载...");
        m_Dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Backing out cancels the running task with interruption and then reports that the user
        // aborted.
        m_Dialog.setCancelable(true);
        m_Dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (m_DownloadFileTask != null) {
					boolean bCancel = m_DownloadFileTask.cancel(true);
					Log.i(TAG, "download is canceled=" + bCancel);
				}
				doFailure("用户中断下载");
			}
        	
		});
        m_Dialog.show();
	}
	
	private void doDownloadFile(String url, String dstFilename) {
		showProgressDialog();
		m_DownloadFileTask = new DownloadFileTask(m_context);
        m_DownloadFileTask.execute(new String[]{ url });
	}

	private boolean isSignedAsInstalled(String apk_filename) {
		try {
			PackageManager pm = m_context.getPackageManager();
			// Reads the downloaded file's own package name and certificates without installing it.
			PackageInfo archive = pm.getPackageArchiveInfo(apk_filename, PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !m_context.getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(m_context.getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the certificates pairwise in order, so both arrays must hold
			// the same signatures in the same order.
			return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			// Any lookup error counts as a failed check.
			return false;
		}
	}

	private void installPackage(String apk_filename) {
		String type = "application/vnd.android.package-archive";
		File f = new File(apk_filename);
		Intent intent = new Intent();
		// FLAG_ACTIVITY_NEW_TASK allows the start from a context that may not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		// A file Uri with the package-archive MIME type routes the intent to the system installer.
		intent.setDataAndType(Uri.fromFile(f), type);
		m_context.startActivity(intent);
	}

	/**
	 * Private copy of the application's helper; it returns false on any write error.
	 */
	private boolean writeFileSdcard(String fileName, byte[] data) {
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
}
