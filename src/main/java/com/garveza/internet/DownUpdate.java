/*
 * Downloads an APK on a background thread while a dialog shows progress, then installs it only if
 * its signatures match the running app's. showdownload builds and shows the dialog and starts the
 * thread. The thread writes bytes to a file under the external cache directory and reports through
 * mHandler, which updates the bar and, on completion, dismisses the dialog and calls installApk.
 * Cancel sets interceptFlag, which ends the loop without the completion message, so no install
 * follows.
 */
package com.garveza.internet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.garveza.two.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

public class DownUpdate {
	private ProgressBar mprogress;
	/**
	 * Written by the dialog's cancel button on the UI thread and read by the download thread,
	 * hence volatile.
	 */
	private volatile boolean interceptFlag = false;
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	private Context mContext;

	private Dialog downloadDialog;

	private static final String savepath = "/sdcard/updatedemo/";

	private static final String savefilename = savepath + "dekelock.apk";

	/**
	 * Percentage computed on the download thread and read by mHandler when a DOWN_UPDATE message
	 * arrives.
	 */
	private int progress;

	private Thread downLoadThread;

	private AlertDialog.Builder builder;
	// 类的构造方法，上下文参数
	public DownUpdate(Context context) {
		mContext = context;
	}

	public void showdownload() {
		System.out.println("进入show");
		
		builder = new AlertDialog.Builder(mContext);
		builder.setTitle("正在下载...");
		View v = LayoutInflater.from(mContext).inflate(R.layout.progress, null,
				false);
		System.out.println(v);
		// The bar must be found before the thread starts, since the first progress message uses
		// it.
		mprogress = (ProgressBar) v.findViewById(R.id.progress);
		System.out.println(mprogress);
		builder.setView(v);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				interceptFlag = true;
			}
		});
		downloadDialog = builder.create();
		downloadDialog.show();
		downloadApk();
	}

	private void downloadApk() {
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	private Runnable mdownApkRunnable = new Runnable() {
		@Override
		public void run() {

			try {
				System.out.println("进入mdown");
				URL url = new URL("http://203.0.113.10:8080/apk/DKlock.apk");
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.connect();
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();

				System.out.println(mContext.getExternalCacheDir().getPath());
				FileOutputStream fos = new FileOutputStream(mContext
						.getExternalCacheDir().getPath()
						+ "DKlock.apk");
				int count = 0;
				byte buf[] = new byte[1024];
				do {
					int numread = is.read(buf);
					count += numread;
					// Percent of bytes so far over the content length, for example 1024 of 2048
					// bytes gives 50.
					progress = (int) (((float) count / length) * 100);
					mHandler.sendEmptyMessage(DOWN_UPDATE);
					// A read of zero or fewer bytes (-1 at end of stream) posts DOWN_OVER and
					// leaves the loop before any write.
					if (numread <= 0) {
						mHandler.sendEmptyMessage(DOWN_OVER);
						System.out.println("下载完成。。。");
						break;
					}
					fos.write(buf, 0, numread);
				} while (!interceptFlag);
				fos.close();
				is.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Built with the no-argument constructor, it binds to the looper of the thread that constructs
	 * the DownUpdate, so the object must be made on the UI thread for these view updates.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				mprogress.setProgress(progress);
				break;
			case DOWN_OVER:
				downloadDialog.dismiss();
				installApk();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Reads back the same path the download wrote; a missing file means nothing happens, and a
	 * file whose signers differ is deleted instead of installed.
	 */
	public void installApk() {
		File installapkfile = new File(mContext.getExternalCacheDir().getPath()
				+ "DKlock.apk");
		if (installapkfile.exists()) {
			if (!hasSameSigner(installapkfile)) {
				installapkfile.delete();
				return;
			}
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.parse("file://"+installapkfile.toString()),  
					"application/vnd.android.package-archive");  
					mContext.startActivity(i);
					
		}
	}

	private boolean hasSameSigner(File apkFile) {
		try {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getPath(),
					PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(
					mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| installed.signatures == null) {
				return false;
			}
			// Compares signer sets, so order does not matter; missing archive info, empty
			// signatures or any exception count as a mismatch.
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
