/*
 * Replaces the process-wide uncaught exception handler with one that posts a crash report to a
 * configured URL and then passes the error on to the handler installed before it. install must be
 * called first, because it sets the application reference used to read config and send the report.
 * It also saves the previous handler used for that hand-off.
 */
package com.brivolix.app.util.crash;

import android.content.pm.PackageInfo;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.brivolix.app.MyApplication;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Eagerly created singleton; each install call overwrites app and the saved previous handler.
	 */
	private static CrashHandler instance = new CrashHandler();
	private Thread.UncaughtExceptionHandler defaultHandler;
	
	MyApplication app;
	
	public static CrashHandler getInstance() {
		return instance;
	}
	
	private CrashHandler() {}
	
	public void install(MyApplication app) {
		this.app = app;
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	
	@Override
	public void uncaughtException(Thread thread, Throwable error) {
		// No report is sent when crash_report_url is absent or empty, but the error is still
		// forwarded below. A value not starting with "http" is treated as a path on the configured
		// host, e.g. "/crash" becomes host + "/crash".
		String url = (String)app.configGetInfo().get("crash_report_url");
		if(url != null && !"".equals(url)) {
			if(!url.startsWith("http")) {
				url = app.configGetHost() + url;
			}
			
			try {
				// Builds a plain-text report: app version name and code, Android release and API
				// level, manufacturer, model, CPU ABI, then the full stack trace.
				StringWriter stringWriter = new StringWriter();
				PrintWriter printWriter = new PrintWriter(stringWriter);
	            final PackageInfo pi = this.app.getPackageInfo();
	            printWriter.print("App Version: ");
	            printWriter.print(pi.versionName);
	            printWriter.print('_');
	            printWriter.println(pi.versionCode);
	            printWriter.print("OS Version: ");
	            printWriter.print("Android ");
	            printWriter.print(Build.VERSION.RELEASE);
	            printWriter.print("_");
	            printWriter.println(Build.VERSION.SDK_INT);
	            printWriter.print("Vendor: ");
	            printWriter.println(Build.MANUFACTURER);
	            printWriter.print("Model: ");
	            printWriter.println(Build.MODEL);
	            printWriter.print("CPU ABI: ");
	            printWriter.println(Build.CPU_ABI);
	            error.printStackTrace(printWriter);
	            printWriter.close(); 
	            
	            Map<String, Object> bugParams = new HashMap<>();
	            bugParams.put("appExceptionTrace", stringWriter.toString());
	            // Both callbacks just return true; the upload's outcome is not inspected.
	            this.app.httpSend(null, false, false, url, bugParams, new MyApplication.HttpCallback() {
	    			@Override
	    			public boolean handleResponse(boolean success, JSONObject json) throws Exception {
	    				return true;			
	    			}

	    			@Override
	    			public boolean handleError(String error) throws Exception {
	    				return true;
	    			}
	    		});
	            
			} catch(Throwable ex) {
				
			}
			
		}
		
		// Any Throwable raised while building or sending the report is swallowed above, so this
		// hand-off to the previous handler still happens.
		if(this.defaultHandler != null) {
			this.defaultHandler.uncaughtException(thread, error);
		}
	}
}
