/*
 * Sends HTTP GET or POST requests on a new background thread and hands the response text back,
 * through a Handler, to a callback on the thread that called sendRequest. sendRequest builds the
 * address, then RequestTask runs on its own thread and calls executeGet or executePost on the
 * static Apache HttpClient. ResponseHandler then passes the text to the ResponseCallback. Every
 * instance shares that one client: the constructor and resetConnection each replace it with a new
 * one, whose thread-safe connection manager serves http on port 80 and https on 443. Any exception
 * is turned into a JSON error string instead of reaching the caller.
 */
package com.brivolix.app.util.http;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import com.alibaba.fastjson.JSON;
import com.brivolix.app.AppInfo;

public class HttpHelper {

	// 全局变量
	private static String userAgent = "(" + AppInfo.appVersion + " sampleclient Android " + Build.VERSION.RELEASE + ";)";
	/**
	 * Shared by all instances and all request threads; it is null only before the first HttpHelper
	 * is built and briefly inside resetConnection.
	 */
	private static HttpClient httpClient = null;
	
	/**
	 * @Description:初始化http客户端
	 */
	public HttpHelper(){
		
		// 设置超时
		HttpParams httpParams = new BasicHttpParams(); 		
		// The connect timeout is 5000 ms; a read that gets no data for 10000 ms fails.
		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		
		// 设置http和https支持
		SchemeRegistry schemeRegistry = new SchemeRegistry(); 
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80)); 
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		
		// The thread-safe manager lets several RequestTask threads run requests on this one client
		// at the same time.
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
		// Each new HttpHelper swaps in a fresh client for every instance, so requests made through
		// an older instance also use it.
		httpClient = new DefaultHttpClient(cm, httpParams);

	}

	/**
	 * @Description:重新连接服务器，如果之前已经有连接则关闭，并重新建立一个链接
	 */
	public void resetConnection() {
		// On API levels above 9 this lifts StrictMode checks for the calling thread, so network or
		// disk work done on that thread is not flagged.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		// Shutting down the old manager closes its pooled connections before the field is
		// replaced.
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
			httpClient = null;
		}
		
		// 设置超时
		HttpParams httpParams = new BasicHttpParams(); 		
		// Same timeouts and schemes as the constructor, so a reset client behaves like a newly
		// built one.
		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		
		// 设置http和https支持
		SchemeRegistry schemeRegistry = new SchemeRegistry(); 
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80)); 
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
		httpClient = new DefaultHttpClient(cm, httpParams);
	}

	/**
	 * @Description:请求服务器数据--GET方式
	 */
	private String executeGet(Uri.Builder builder, ArrayList<String> keys,ArrayList<String> values) throws IOException {

		// 请求数据
		StringBuilder rspBuf = new StringBuilder();

		// 请求参数
		for (int i = 0; i < keys.size(); i++) {
			// keys and values are parallel lists: values needs at least as many entries as keys,
			// and an empty keys list adds no query. appendQueryParameter encodes each pair, e.g.
			// key q with value a b gives ?q=a%20b.
			builder.appendQueryParameter(keys.get(i), values.get(i));
		}
		// The parameters are already in the query string built above.
		HttpGet get = new HttpGet(builder.build().toString());	
		
		//设置主机名校验
		SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();		
		// Sets browser-compatible hostname checking on the factory returned by getSocketFactory,
		// the same call that supplies the https scheme's factory.
		socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);	
		
        // String.format ignores surplus arguments, so the empty strings leave the class-load-time
        // user agent text as it is unless that text holds format specifiers.
        get.setHeader("User-Agent", String.format(userAgent,"","","","",""));

		HttpResponse response = httpClient.execute(get);				
		// A response without a body yields an empty string, not an error; the status code is not
		// checked here or in executePost.
		if (response.getEntity() == null) {
			return "";
		}

		// The cast holds because the constructor and resetConnection only ever store a
		// DefaultHttpClient. Every cookie the client holds, from this and earlier responses, is
		// printed to standard output.
		AbstractHttpClient hc = (AbstractHttpClient) httpClient;
	    CookieStore cookieStore = hc.getCookieStore();  
	    List<Cookie> cookies = cookieStore.getCookies();  
	    for (Cookie cookie : cookies) {  
	        String cookieString = cookie.getName() + ",path="  
	                + cookie.getPath() + ",domain=" + cookie.getDomain() + ",expires="  
	                + cookie.getExpiryDate();  
	        System.out.println(cookieString);  
	    }  

		// The reader decodes with the platform default charset.
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(response.getEntity().getContent()));

		// readLine drops line breaks, so a body with the lines a and b comes back as ab;
		// executePost keeps them.
		while (true) {
			String line = reader.readLine();
			if (line == null) {
				break;
			}
			rspBuf.append(line);
		}
		return rspBuf.toString();
	}

	/**
	 * @Description:请求服务器数据--POST方式
	 */
	private String executePost(Uri.Builder builder, ArrayList<String> keys,ArrayList<String> values) throws IOException {
		
		
		// Uri.Builder.toString gives the built address; unlike executeGet, the parameters go in
		// the request body, not the query.
		HttpPost post = new HttpPost(builder.toString());	
		
		//设置主机名校验
		SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();		
		socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);	
	
		// 设置客户端信息
        post.setHeader("User-Agent", String.format(userAgent,"","","","",""));
		
		// 设置编码	
		post.addHeader("charset", "UTF-8");
		
		// 检查是否有文件上传
		boolean isFileUpLoad = false;
		// A single key that begins with imageUpload_ is enough to send the whole form as
		// multipart.
		for (String key : keys) {
			if (key.startsWith("imageUpload_")) {
				isFileUpLoad = true;
				break;
			}
		}	
			
		if (isFileUpLoad) {
			
			// 设置请求参数
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,null, Charset.forName("UTF-8"));	  
	        for (int i = 0; i < keys.size(); i++) {
				if(keys.get(i).startsWith("imageUpload_")){
			        // For such keys the value is a local file path, sent as a file part typed
			        // image/jpg; e.g. keys name and imageUpload_1 with values a and a path give
			        // one text part and one file part.
			        FileBody bin = new FileBody(new File(values.get(i)), "image/jpg");  
			        entity.addPart(keys.get(i), bin);
				}else{
					StringBody strBody = new StringBody(values.get(i), Charset.forName("UTF-8"));
			        entity.addPart(keys.get(i), strBody);					
				}
			}		
	        // 设置请求实体
			post.setEntity(entity); 
		}else{
			
			// 设置请求参数
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			// With no files, the pairs become a UTF-8 url-encoded body such as name=a&age=3.
			for (int i = 0; i < keys.size(); i++) {
			    nvps.add(new BasicNameValuePair(keys.get(i), values.get(i)));
			}		
			
			// 设置请求实体
			post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8")); 
		}	
		
		
		//执行请求并读取服务器返回信息
		HttpResponse response = httpClient.execute(post);	
		
	    // A response without an entity is not mapped to an empty string here; whatever EntityUtils
	    // throws reaches RequestTask.run, which reports it as a connection failure.
	    String responseBody = EntityUtils.toString(response.getEntity());  

		AbstractHttpClient hc = (AbstractHttpClient) httpClient;
	    CookieStore cookieStore = hc.getCookieStore();  
	    List<Cookie> cookies = cookieStore.getCookies();  
	    for (Cookie cookie : cookies) {  
	        String cookieString = cookie.getName() + ",path="  
	                + cookie.getPath() + ",domain=" + cookie.getDomain() + ",expires="  
	                + cookie.getExpiryDate();  
	        System.out.println(cookieString);  
	    }  

	    return responseBody;
	    
	}

	/**
	 * @Description:创建一次请求，并创建一个线程处理
	 */
	public void sendRequest(String path, final ResponseCallback<String> callback,ArrayList<String> keys, ArrayList<String> values, Boolean useGet) {

		// 创建一次http请求
		Uri.Builder builder = new Uri.Builder();
		builder.encodedPath(path);
		System.out.println(builder.toString()); 

		// 创建一个线程处理请求
		ResponseHandler handler = new ResponseHandler(callback);
		// Each request gets its own new thread; the handler was made on the calling thread, so the
		// callback later runs there.
		new Thread(new RequestTask(builder, keys, values, useGet, callback,handler)).start();
	}

	/**
	 * @Description:具体的网络传输实现
	 */
	public class RequestTask implements Runnable {
		
		/**
		 * builder is the one sendRequest made, and executeGet appends the query to it, so running
		 * the same task twice would add the parameters twice.
		 */
		Uri.Builder builder;
		ArrayList<String> keys;
		ArrayList<String> values;
		Boolean useGet;
		ResponseCallback<String> callback;
		Handler handler;

		/**
		 * @Description:初始化Runable成员
		 */
		public RequestTask(Uri.Builder builder, ArrayList<String> keys,ArrayList<String> values, Boolean useGet, ResponseCallback<String> callback, Handler handler) {
			this.builder = builder;
			this.keys = keys;
			this.values = values;
			this.useGet = useGet;
			this.callback = callback;
			this.handler = handler;
		}

		@Override
		public void run() {			
			String jsonRsp = null;
			// 尝试连接网络，失败时返回连接服务器失败
			try {
				// useGet is unboxed inside the try, so a null value throws there and is reported
				// like a network failure.
				if (useGet) {
					jsonRsp = executeGet(builder, keys, values);
				} else {
					jsonRsp = executePost(builder, keys, values);
				}
			} catch (Throwable e) {
				// JSON.toJSONString quotes and escapes the message, so the result stays valid JSON
				// with res_code 0; on success the server text is passed on unchanged.
				jsonRsp = "{\"res_code\":0, \"res_msg\":" + JSON.toJSONString("连接服务器失败,请检查网络(" + e.getMessage() + ")") + "}";

			}
			// 网络连接成功或者失败的消息
			System.out.println(jsonRsp);

			// 执行结果使用消息通知
			Message msg = new Message();
			Bundle bundle = new Bundle();
			// The key json_rsp must match the one ResponseHandler reads.
			bundle.putString("json_rsp", jsonRsp);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	/**
	 * @Description 消息处理回调
	 */
	public interface ResponseCallback<T> {
		/**
		 * Only String results are produced in this class.
		 */
		public void onResult(T result);
	}
	
	/**
	 * @Description 服务器回传执行情况给业务层的消息中转
	 */
	public static class ResponseHandler extends Handler {

		/**
		 * As a static nested class, the handler keeps no reference to its HttpHelper; callback
		 * must be non-null because handleMessage calls it for each message.
		 */
		ResponseCallback<String> callback;

		/**
		 * The implicit super() call ties the handler to the Looper of the constructing thread, so
		 * sendRequest must run on a thread that has one, such as the main thread.
		 */
		public ResponseHandler(ResponseCallback<String> callback) {
			this.callback = callback;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String jsonRsp = msg.getData().getString("json_rsp");
			callback.onResult(jsonRsp);
		}
	}
}
