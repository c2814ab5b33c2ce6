/*
 * Downloads a URL to a file on a background thread and reports the outcome. The task's parameters
 * are the URL, an optional file name and an optional directory. doInBackground passes them to
 * downloadFile, which streams the body to disk and hands the File to the callback. With verbose
 * set, a timer samples the byte counters every 500 ms to update a DownloadNotification through the
 * handler and to publish progress. Toasts announce the start, the progress and the result.
 */
package com.brivolix.app.util.download;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;

import com.brivolix.app.MyActivity;
import com.brivolix.app.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 下载管理器
 */
public class DownloadTask extends AsyncTask {
	
	/**
	 * State codes read by DownloadNotification.run to pick the progress, success or failure view.
	 */
	public static final int NOTIFICATION_PROGRESS_UPDATE = 16;
	public static final int NOTIFICATION_PROGRESS_SUCCEED = 17;
	public static final int NOTIFICATION_PROGRESS_FAILED = 18;
	
	private MyActivity activity = null; 
	private MyApplication app = null;
	private DownloadNotification notifier = null;
	private Handler handler = null;
	private boolean verbose = false;
	private Callback callback;
	
	private Timer progressTimer;
	private TimerTask progressTask;
	
	/**
	 * Written by the worker thread and sampled by the timer thread to compute the percentage.
	 */
	private long totalBytes;
	private long downloadedBytes;

	public DownloadTask(MyApplication app, MyActivity activity, Handler handler, boolean verbose, Callback callback) {	
		this.app = app;
		this.activity = activity;
		this.handler = handler;
		this.verbose = verbose;
		this.callback = callback;
	}
	
	protected Boolean downloadFile(String... params) {
		String url = params[0];
		String filename = (params.length > 1 ? params[1] : "");
		String dir = (params.length > 2 ? params[2] : "");
		
		if(url == null || "".equals(url)) {
			return false;
		}
		
		if(filename == null || "".equals(filename)) {
			filename = url.substring(url.lastIndexOf("/") + 1);
		}
		
		if(dir == null || "".equals(dir)) {
			dir = this.app.externalStorageGetCommonPath(Environment.DIRECTORY_DOWNLOADS).toString();
		}
		
		if(this.verbose) {
			this.notifier = new DownloadNotification(this.activity);
			this.progressTimer = new Timer();
			this.progressTask = new TimerTask() {
				@Override
				public void run() {
					// Percentage from the counters: 512 of 2048 bytes gives 25.
					int p = Double.valueOf(downloadedBytes * 1.0 / totalBytes* 1.0 * 100).intValue();
					notifier.setStatusAndProgress(NOTIFICATION_PROGRESS_UPDATE, p);
                    handler.post(notifier);
                    publishProgress(new Double[] { p * 1.0 }); 
				}
			};
			this.progressTimer.schedule(this.progressTask, 0, 500);
		}
		
		try {
			// Runs before any connection is made. A rejected name goes to the catch below, which
			// reports failure and stops the timer.
			if(!isInsideDir(dir, filename)) {
				throw new IOException("Invalid file name: " + filename);
			}
			
			URL u = new URL(url);
			
			URLConnection conn = u.openConnection();
			conn.setRequestProperty("Method", "POST");
	        conn.setRequestProperty("Accept-Encoding", "identity");
	        conn.setRequestProperty("User-Agent", " Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2062.120 Safari/537.36");
			            
			// getContentLength returns -1 when the server sends no length.
			this.totalBytes = conn.getContentLength();
			InputStream is = conn.getInputStream();
			
		    new File(dir).mkdirs();
		    OutputStream os = null;
		    File fileOut = new File(dir + "/" + filename);
		    os = new FileOutputStream(fileOut);
		    
			byte[] data = new byte[1024];
			int len = 0;
			try {
				// Reads 1 KB at a time and adds each chunk to downloadedBytes; the finally block
				// closes both streams even if a read or write fails.
				while((len = is.read(data)) != -1) {
					this.downloadedBytes += len;
					os.write(data, 0, len);
				}
				os.flush();
			} finally {
				is.close();
				os.close();
			}
			
			if(this.verbose) {
				this.notifier.setStatusAndProgress(NOTIFICATION_PROGRESS_SUCCEED, 0);
				this.handler.post(this.notifier); 
				if(this.progressTimer != null && this.progressTask != null) {
					this.progressTimer.cancel();
					this.progressTask.cancel();
				}
			}
			
			// Runs on the background thread; an exception thrown here is caught below, and the
			// download is reported as failed.
			this.callback.onComplete(fileOut);
		} catch (Exception e) {
			e.printStackTrace();
			if(this.verbose) {
				this.notifier.setStatusAndProgress(NOTIFICATION_PROGRESS_FAILED, 0);
				this.handler.post(this.notifier); 
				if(this.progressTimer != null && this.progressTask != null) {
					this.progressTimer.cancel();
					this.progressTask.cancel();
				}
			}
			
			return false;
		} 
		
		return true;
	}

	/**
	 * Compares canonical paths, so a name like "../x" that resolves outside dir is rejected. The
	 * length check also rejects a name that resolves to dir itself.
	 */
	private static boolean isInsideDir(String dir, String filename) throws IOException {
		String basePath = new File(dir).getCanonicalPath();
		String filePath = new File(dir + "/" + filename).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix) && filePath.length() > prefix.length();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		if(this.verbose) {
			this.app.toastShowShort("开始下载更新");
		}
	}
	
	@Override
	protected Object doInBackground(Object[] params) {
		// Copies the untyped parameters into a String[]; a non-String argument makes the copy
		// throw ArrayStoreException.
		return this.downloadFile(Arrays.copyOf(params, params.length, String[].class));
	}

	@Override
	protected void onPostExecute(Object result) {
		this.showResult((Boolean)result);
	}

	@Override
	protected void onProgressUpdate(Object[] values) {
		this.reportProgress((Double[])values);
	}
	  
	protected void showResult(Boolean result)
	{
		super.onPostExecute(result);
		if(this.verbose) {
			if(result) {
				this.app.toastShowShort("下载更新成功!");
			}
			else {
				this.app.toastShowShort("下载更新失败!");
			}
		}
	}
	  
	protected void reportProgress(Double... values) {
		super.onProgressUpdate(values);
		// values[0] holds the whole percent as a Double, so the toast reads e.g. "25.0%".
		this.app.toastShowShort("正在下载更新 : " + values[0] + "%");
	}
}
