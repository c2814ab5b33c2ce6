/*
 * Acts as the process-wide hub that the rest of the app reaches through the static accessor.
 * onCreate first loads the asset config, then sets up crash capture, the database and HTTP
 * helpers, image loading, the X5 web core, Umeng push and the WeChat API. Later callers use its
 * helpers for images, storage, device info, cached and signed HTTP requests, toasts and dialogs.
 * Each WeChat flow is split into a begin call that stores one pending callback and an end call
 * that answers it once and clears it. configInfo drives host resolution and every debug switch, so
 * relative URLs and logging depend on the config having loaded.
 */
package com.brivolix.app;

import Decoder.BASE64Decoder;
import Decoder.BASE64Encoder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.storage.StorageManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.smtt.sdk.QbSdk;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengCallback;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;
import com.brivolix.app.act.main.MainAct;
import com.brivolix.app.util.crash.CrashHandler;
import com.brivolix.app.util.http.HttpHelper;
import com.brivolix.app.util.sql.SqlDatabase;
import com.brivolix.app.util.jsbridge.MarshallableObject;
import com.brivolix.app.util.jsbridge.ServerCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.com.salsoft.sqlitestudioremote.SQLiteStudioService;

/**
 * The suppression covers the dialog and list-row inflations below, which pass a null root view.
 */
@SuppressLint("InflateParams")
public class MyApplication extends Application {
    /**
     * Assigned at the start of onCreate, so me() returns null until the platform has created the
     * application object.
     */
    private static MyApplication instance;
    public static MyApplication me() { return instance; }

    /**
     * Created in weixinInitApi during onCreate; the oauth, share and pay begin methods all call
     * sendReq on it, so they need onCreate to have run.
     */
    private IWXAPI               wxApi = null;
    /**
     * Each of the three pending callbacks holds at most one waiting caller: a new begin call
     * replaces the previous one, and the matching end call invokes it once and sets it back to
     * null, so a second end call does nothing.
     */
    private ServerCallback       oauthCallback = null;
    private ServerCallback       shareCallback = null;
    private ServerCallback       payCallback   = null;
    /**
     * Main-looper handler created lazily in umengPushInit; the share worker thread posts its error
     * toast and reports through it, so it must exist before a share can fail.
     */
    private Handler              mainHandler   = null;
    /**
     * Stays empty until the push registration callback delivers a token, so umengGetDeviceToken
     * returns "" until then.
     */
    private String               deviceToken   = "";
    private PushAgent            pushAgent     = null;
    /**
     * Written from the X5 pre-init callback, so it reads false until the SDK reports that the web
     * view core finished loading.
     */
    private boolean              tbsX5Loaded   = false;
    private SqlDatabase          sqlProxy      = null;
    private HttpHelper           httpRequester = null;
    /**
     * Cleared and refilled by configInitInfo; its HOST key feeds configGetHost, DEBUG feeds
     * configEnableDebug and crash_report_url feeds bugReport.
     */
    private Map<String, Object>  configInfo    = new HashMap<>();
    /**
     * One shared Toast reused by both show methods, so a new message replaces the visible text
     * instead of queueing another toast.
     */
    private Toast                toast         = null;
    /**
     * Holds the dialog from the latest dialogLoadingShow so that dialogLoadingHide can close it.
     */
    private Dialog               loadingDialog = null;

    @Override
    public void onCreate() {
        // super.onCreate runs first, and the instance is stored right after it so that the helpers
        // called below, which may reach me(), find it set.
        super.onCreate();
        //保存全局变量
        instance = this;

        //加载assets中的配置信息
        try {
            // Config must load before the debug checks and push setup, since configEnableDebug and
            // configGetHost read configInfo; if the asset is missing or lacks HOST the exception
            // is only printed and startup continues with an empty config, so DEBUG reads false and
            // the host resolves to "".
            configInitInfo(JSON.parseObject(getAssetsFileContent("config.json")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        //初始化系统崩溃监听
        CrashHandler crashHandler = CrashHandler.getInstance();
        // Installed before the remaining setup steps, so whatever crash handling it provides also
        // covers them.
        crashHandler.install(this);

        //初始化数据库和网络访问类
        sqlProxy = new SqlDatabase();
        // Both helpers are created once here; sqlProxyGet, httpSend and httpReset use these
        // instances, so they are null if reached before onCreate.
        httpRequester = new HttpHelper();

        //初始化图片加载库
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .build();
        // Memory-cached images are decoded to at most 300x300, only one size per image is kept in
        // memory, and the most recently queued load task runs first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .memoryCacheExtraOptions(300, 300)
                .defaultDisplayImageOptions(defaultOptions)
                .denyCacheImageMultipleSizesInMemory()
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // Must precede any imageLoadUrlForView call, which uses the same ImageLoader singleton.
        ImageLoader.getInstance().init(config);

        //腾讯X5内核预加载
        HashMap<String, Object> x5InitMap = new HashMap<>();
        // The settings map is handed over before initX5Environment so the class loader option
        // applies to this initialisation.
        x5InitMap.put("use_speedy_classloader", true);
        QbSdk.initTbsSettings(x5InitMap);
        QbSdk.PreInitCallback x5InitCb = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean x5Loaded) {
                // Runs asynchronously after initX5Environment returns, so isTbsX5Loaded can be
                // read before this assignment happens.
                tbsX5Loaded = x5Loaded;
                Log.d("app", "----x5内核加载状态 is " + x5Loaded);
            }

            @Override
            public void onCoreInitFinished() {
            }
        };
        QbSdk.initX5Environment(getApplicationContext(), x5InitCb);

        //调试模式下启动SQLiteStudio远程服务
        if (configEnableDebug()) {
            // Runs only when DEBUG is true in the config; onTerminate makes the matching call
            // under the same check.
            SQLiteStudioService.b().a(this);
        }

        //初始化友盟APP推送配置
        String ume_app_key               = "xxxx";          //友盟APP的APPKEY
        String ume_push_secret           = "xxxx"; //推送密钥
        // Push init also creates mainHandler, which the share error path relies on.
        umengPushInit(ume_app_key, ume_push_secret);

        //初始化微信API
        String wx_app_id                 = "xxxx";          //微信开放平台APPID
        // The oauth, share and pay begin calls all send through the api created here.
        weixinInitApi(wx_app_id);
    }

    @Override
    public void onTerminate() {
        // Uses the same DEBUG check as onCreate, so this call runs exactly when the matching one
        // in onCreate ran.
        if (configEnableDebug()) {
            SQLiteStudioService.b().a();
        }
    }

    //imageview异步加载图片
    public void imageLoadUrlForView(final String url, final ImageView contentView) {
        // A null or empty url leaves the view untouched.
        if (url == null || "".equals(url)) {
            return;
        }
        String actualUrl = url;
        // Anything without an http or https scheme is treated as relative to HOST: with HOST set
        // to H, "/img/a.png" becomes H + "/img/a.png".
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            actualUrl = configGetHost() + url;
        }
        // loadImage rather than displayImage is used, so the bitmap is applied only in the
        // completion callback and a failed or cancelled load leaves the view's previous image in
        // place.
        ImageLoader.getInstance().loadImage(actualUrl, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                contentView.setImageBitmap(loadedImage);
            }
        });
    }

    //根据后端相对路径加载图片,返回bitmap对象
    public Bitmap imageLoadUrl(String url) throws Exception {
        // Reads the network synchronously, so callers must run it off the main thread; returns
        // null for empty input and otherwise whatever BitmapFactory decodes, which is null for
        // undecodable data.
        if (url == null || "".equals(url)) {
            return null;
        }
        String actualUrl = url;
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            actualUrl = configGetHost() + url;
        }
        // Same HOST-relative rule as imageLoadUrlForView.
        URL picUri = new URL(actualUrl);
        InputStream in = picUri.openStream();
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        in.close();
        return bitmap;
    }

    //截屏,去除statusbar
    public Bitmap imageCaptureScreen(Activity activity) {
        // Captures the decor view through its drawing cache and then crops the status bar rows off
        // the top.
        View rootView = activity.getWindow().getDecorView();
        // 打开图形缓存
        rootView.setDrawingCacheEnabled(true);
        // 必须调用buildDrawingCache，否则缓存获取为null
        rootView.buildDrawingCache();
        // get bitmap
        Bitmap drawingCache = rootView.getDrawingCache();
        // 获取状态栏高度
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The top of the visible display frame gives the status bar height in pixels; a frame top
        // of 72 makes the crop start at row 72.
        int statusHeight = frame.top;
        // 获取屏幕宽高生成bitmap
        int width = getScreenWidth(activity);
        int height = getScreenHeight(activity);
        // The crop height is screen height minus status height, e.g. 1920 - 72 = 1848 rows
        // starting at y=72; createBitmap throws if that region runs past the cached bitmap.
        Bitmap bitmap = Bitmap.createBitmap(drawingCache, 0, statusHeight, width, height - statusHeight);
        drawingCache.recycle();
        // 关闭图形缓存
        rootView.destroyDrawingCache();
        return bitmap;
    }

    //保存bitmap为文件
    public String imageSaveToFile(String fileName, Bitmap bitmap) {
        // Writes into the shared public Pictures directory, so the file is visible outside the app
        // and needs external storage mounted and writable.
        File file = externalStorageGetCommonPath(Environment.DIRECTORY_PICTURES);
        if (!file.exists()) {
            // mkdir creates only the last level and its result is not checked; if the directory is
            // still missing, opening the stream below throws IOException.
            file.mkdir();
        }
        // ".jpg" is always appended, and an existing file of the same name is overwritten.
        file = new File(file, fileName + ".jpg");
        FileOutputStream fos;
        try {
            // Returns the absolute path on success; on IOException it prints the trace and returns
            // null.
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    //缩小bitmap
    public Bitmap imageScaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        // Scales in two passes while keeping the aspect ratio: first fit the width, then fit the
        // height of the already scaled size; neither pass ever enlarges.
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        int resultWidth = bitmapWidth;
        int resultHeight = bitmapHeight;
        if (bitmapWidth > newWidth) {
            // Example: 600x400 into 150x150 gives scale 0.25, so 150x100; the height 100 is within
            // 150, so the second pass is skipped.
            double scale = (newWidth * 1.0) / (bitmapWidth * 1.0);
            resultWidth = Double.valueOf(bitmapWidth * scale).intValue();
            resultHeight = Double.valueOf(bitmapHeight * scale).intValue();
        }
        // Compares the width-adjusted height, e.g. 100x600 into 150x150 skips the width pass and
        // scales by 0.25 to 25x150.
        if (resultHeight > newHeight) {
            double scale = (newHeight * 1.0) / (resultHeight * 1.0);
            resultWidth = Double.valueOf(resultWidth * scale).intValue();
            resultHeight = Double.valueOf(resultHeight * scale).intValue();
        }
        Bitmap result = Bitmap.createScaledBitmap(bitmap, resultWidth, resultHeight, true);
        // The input is recycled only when a new bitmap came back, so callers must stop using the
        // argument afterwards unless it is the returned object.
        if (result != bitmap) bitmap.recycle();
        return result;
    }

    //压缩bitmap
    public Bitmap imageCompressBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        // Round-trips the bitmap through the chosen encoding so the result carries its compression
        // loss; the input is always recycled, so callers may only use the returned bitmap.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(format, quality, baos);
        byte[] bytes = baos.toByteArray();
        Bitmap result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        bitmap.recycle();
        return result;
    }

    //将bitmap转换为base64字符串
    public String imageConvertBase64(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(format, quality, baos);
        byte[] bitmapBytes = baos.toByteArray();
        // Base64.DEFAULT wraps lines, so the returned string contains line breaks.
        return Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
    }

    //将bitmap转换为byte数组
    public byte[] imageConvertByteArray(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        // Same encoding step as imageConvertBase64 but returns the raw bytes and leaves the input
        // bitmap unrecycled.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(format, quality, baos);
        return baos.toByteArray();
    }

    //将文件转换为base64字符串
    public String base64ConvertFromFile(String filePath) throws Exception {
        // Reads the file into a buffer sized by available() in a single read, closes the stream in
        // finally even if reading throws, and encodes with the Decoder package encoder.
        InputStream in = null;
        byte[] data;
        try {
            in = new FileInputStream(filePath);
            data = new byte[in.available()];
            in.read(data);
            in.close();
        } finally {
            if (in != null) {
                in.close();
            }
        }
        BASE64Encoder encoder = new BASE64Encoder();
        return encoder.encode(data);
    }

    //将base64转换为文件
    public void base64ConvertToFile(String filePath, String content) throws Exception {
        // Decodes the Base64 text with the Decoder package decoder and writes the bytes,
        // overwriting any existing file; the finally closes the stream if decoding or writing
        // fails.
        FileOutputStream out = null;
        try {
            File file = new File(filePath);
            File dir = file.getParentFile();
            // Only the immediate parent directory is created; mkdir does not create missing
            // ancestors.
            if (!dir.exists()) {
                dir.mkdir();
            }
            out = new FileOutputStream(file);
            BASE64Decoder decoder = new BASE64Decoder();
            byte[] bytes = decoder.decodeBuffer(content);
            out.write(bytes);
            out.flush();
            out.close();
        } finally {
            if (out != null) {
               out.close();
            }
        }
    }

    //判断外部存储是否可写
    public boolean externalStorageExist() {
        // True only for MEDIA_MOUNTED; a read-only mount reports a different state and returns
        // false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    //获取外部存储根目录对象
    public File externalStorageGetRootPath() {
        return Environment.getExternalStorageDirectory();
    }

    //获取外部存储公共文件夹对象
    public File externalStorageGetCommonPath(String subDir) {
        // Returns the shared directory for a type such as Environment.DIRECTORY_PICTURES; it may
        // not exist yet, which imageSaveToFile handles.
        return Environment.getExternalStoragePublicDirectory(subDir);
    }

    //获取应用专属目录对象
    public File externalStorageGetPrivatePath(String subPath) {
        // getExternalFilesDir returns the app-specific directory and can return null when shared
        // storage is unavailable.
        return getExternalFilesDir(subPath);
    }

    //获取所有的外部sd卡路径
    public List<String> externalStorageGetSdCardPaths() throws Exception {
        List<String> sdList = new ArrayList<>();
        StorageManager storageManager = (StorageManager)getSystemService(Context.STORAGE_SERVICE);
        // getVolumeList, and each volume's getPath and isRemovable, are reached by reflection; any
        // missing method throws out of this method, which declares Exception.
        Method getVolumeList = storageManager.getClass().getDeclaredMethod("getVolumeList");
        Object[] volumes = (Object[])getVolumeList.invoke(storageManager);
        for (Object volume : volumes) {
            Method getPath = volume.getClass().getDeclaredMethod("getPath");
            Method isRemovable = volume.getClass().getDeclaredMethod("isRemovable");
            String path = (String)getPath.invoke(volume);
            boolean removable = (Boolean)isRemovable.invoke(volume);
            // Only removable volumes are kept, so built-in storage is excluded and the list is
            // empty on a device without removable media.
            if (removable) {
                sdList.add(path);
            }
        }
        // The paths are logged only when DEBUG is set, through logInfo.
        for (String sdPath : sdList) {
            logInfo("sd card path = > " + sdPath);
        }
        return sdList;
    }

    //检查网络连接
    public boolean isNetworkAvailable() {
        // Returns true as soon as any network reports CONNECTED, false when there is no
        // connectivity service or none is connected.
        ConnectivityManager manager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo network[] = manager.getAllNetworkInfo();
        for (int i = 0; i < network.length; i++) {
            if (network[i].getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }
        return false;
    }

    //检查腾讯X5内核是否加载
    public boolean isTbsX5Loaded() {
        return tbsX5Loaded;
    }

    //计算md5
    public String getMd5(String text) {
        // Returns the lowercase hex MD5 of the text's bytes in the platform default charset, 32
        // characters long; on NoSuchAlgorithmException the trace is printed and an empty string
        // comes back.
        String result = new String();
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(text.getBytes());
            byte[] digest = messageDigest.digest();
            StringBuffer hexString = new StringBuffer("");
            for (int i = 0; i < digest.length; i++) {
                int b = digest[i];
                // Maps the signed byte to 0..255, e.g. -1 becomes 255, which prints as "ff".
                if (b < 0) {
                    b += 256;
                }
                // Pads values below 16, e.g. 10 becomes "0a" instead of "a", keeping exactly two
                // characters per byte.
                if (b < 16) {
                    hexString.append("0");
                }
                hexString.append(Integer.toHexString(b));
            }
            result = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    //获取assets目录下的文件内容
    public String getAssetsFileContent(String assetLocation) throws Exception {
        if (assetLocation.startsWith("file:///android_asset")) {
            assetLocation = assetLocation.substring("file:///android_asset".length());
        }
        if (assetLocation.startsWith("/")) {
            assetLocation = assetLocation.substring(1);
        }
        // The stream is read in one call sized by available() and decoded as UTF-8; a missing
        // asset throws out of the method.
        InputStream in = getAssets().open(assetLocation);
        byte[] data = new byte[in.available()];
        in.read(data);
        in.close();
        return new String(data, "utf-8");
    }

    //获取当前apk包所有属性
    public PackageInfo getPackageInfo() throws Exception {
        PackageManager pkManger = getPackageManager();
        String pkName = getPackageName();
        // Flags 0 requests no optional sections; a failed lookup throws to the caller.
        return pkManger.getPackageInfo(pkName, 0);
    }

    //获取设备信息
    public String getDeviceInfo() {
        // Builds a one-line description from model, manufacturer, product, OS release and the
        // ANDROID_ID setting.
        String deviceId = android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        return Build.MODEL + " [" + Build.MANUFACTURER + " " + Build.PRODUCT + "] OS Version " + Build.VERSION.RELEASE + " DeviceID " + deviceId;
    }

    //获取手机屏幕宽度
    public int getScreenWidth(Context context) {
        // Both screen methods read the metrics of the default display from the given context's
        // window manager.
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    //获取手机屏幕高度
    public int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    //获取状态条高度
    public int getStatusHeight(Context context) {
        // Stays -1 when the reflective lookup below fails.
        int statusHeight = -1;
        try {
            // Reads the framework's internal status_bar_height resource id by reflection, then
            // converts it to pixels through the context's resources.
            Class<?> clazz = Class.forName("com.android.internal.R$dimen");
            Object object = clazz.newInstance();
            int height = Integer.parseInt(clazz.getField("status_bar_height").get(object).toString());
            statusHeight = context.getResources().getDimensionPixelSize(height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusHeight;
    }

    //初始化微信api
    public void weixinInitApi(String appId) {
        wxApi = WXAPIFactory.createWXAPI(this, appId, false);
        // Registration follows creation so that requests sent later through this instance are tied
        // to the app id.
        wxApi.registerApp(appId);
    }
    public IWXAPI weixinGetApi() {
        return wxApi;
    }

    //发送微信授权请求
    public void weixinOauthBegin(String appCmd, ServerCallback callback) {
        // Replaces any earlier pending oauth callback; state carries appCmd so weixinOauthEnd can
        // hand it back alongside the code.
        oauthCallback = callback;
        //发送登录请求
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = appCmd;
        wxApi.sendReq(req);
    }
    //通知js获取微信返回的code
    public void weixinOauthEnd(String wxCode, String appCmd) {
        // Does nothing when no oauth is pending or it was already answered.
        if (oauthCallback == null) {
            return;
        }
        Map<String, Object> resMap = new HashMap<>();
        resMap.put("res_code", 1);
        resMap.put("res_msg", "取得微信授权CODE成功");
        resMap.put("code", wxCode);
        resMap.put("state", appCmd);
        // The map is serialised to JSON, e.g.
        // {"res_code":1,"res_msg":...,"code":wxCode,"state":appCmd}, and the callback is cleared
        // afterwards so later results are dropped.
        oauthCallback.invoke("zybapp", new MarshallableObject(JSON.toJSONString(resMap)));
        oauthCallback = null;
    }

    //发送微信分享请求
    public void weixinShareBegin(String title, String content, String imgURL, String clickUrl, String shareType, ServerCallback callback) throws Exception {
        // The callback is stored before the worker starts and is answered later by weixinShareEnd;
        // the image fetch runs on a new thread so the network read does not block the caller.
        shareCallback = callback;
        //请求图片，发送数据
        Runnable run = new Runnable() {
            @SuppressLint("DefaultLocale")
            @Override
            public void run() {
                try {
                    //封装数据
                    WXWebpageObject webPage = new WXWebpageObject();
                    webPage.webpageUrl = clickUrl;
                    WXMediaMessage msg = new WXMediaMessage(webPage);
                    msg.title = title;
                    msg.description = content;
                    // imgURL must be absolute here: unlike imageLoadUrl, no HOST prefix is added.
                    URL picUri = new URL(imgURL);
                    InputStream in = picUri.openStream();
                    Bitmap bmp = BitmapFactory.decodeStream(in);
                    in.close();
                    // The thumbnail is bounded to 150x150 before encoding, and imageScaleBitmap
                    // recycles the full-size bitmap when it creates a new one.
                    bmp = imageScaleBitmap(bmp, 150, 150);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Only .png, .jpg and .jpeg endings choose an encoder; any other ending leaves
                    // the thumbnail bytes empty.
                    if (imgURL.toLowerCase().endsWith(".png")) {
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    } else if (imgURL.toLowerCase().endsWith(".jpg") || imgURL.toLowerCase().endsWith(".jpeg")) {
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    }
                    bmp.recycle();
                    msg.thumbData = baos.toByteArray();
                    baos.close();
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.message = msg;
                    // Any shareType other than the two named ones falls back to the timeline
                    // scene.
                    if (shareType.equals("WXSceneSession")) {
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                    } else if (shareType.equals("WXSceneFavorite")) {
                        req.scene = SendMessageToWX.Req.WXSceneFavorite;
                    } else {
                        req.scene = SendMessageToWX.Req.WXSceneTimeline;
                    }
                    // The title doubles as the request's transaction value.
                    req.transaction = title;
                    wxApi.sendReq(req);
                } catch (Throwable th) {
                    // Any failure, such as a bad image URL, is caught so the worker thread ends
                    // quietly and the error is reported instead.
                    String errMsg = "加载微信分享时发生异常,请检查图片链接是否正确. " + th.getMessage();
                    //提示和报告需要在主线程中进行
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            toastShowLong(errMsg);
                            bugReport(errMsg);
                            bugReport(th);
                        }
                    });
                }
            }
        };
        Thread thread = new Thread(run);
        thread.start();
    }
    //通知js微信分享已调起
    public void weixinShareEnd() {
        // Same once-only rule as weixinOauthEnd: the share callback is answered once and then
        // cleared.
        if (shareCallback == null) {
            return;
        }
        Map<String, Object> resMap = new HashMap<>();
        resMap.put("res_code", 1);
        resMap.put("res_msg", "调起微信分享成功");
        shareCallback.invoke("zybapp", new MarshallableObject(JSON.toJSONString(resMap)));
        shareCallback = null;
    }

    //发送微信支付请求
    public void weixinPayBegin(String appId, String nonceStr, String packageValue, String partnerId, String prepayId, String sign, String timeStamp, String extData, ServerCallback callback) {
        // The fields are copied unchanged into the PayReq; extData is what weixinPayEnd later
        // hands back to the caller.
        payCallback = callback;
        PayReq req = new PayReq();
        req.appId = appId;
        req.nonceStr = nonceStr;
        req.packageValue = packageValue;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.sign = sign;
        req.timeStamp = timeStamp;
        req.extData = extData;
        wxApi.sendReq(req);
    }
    //通知js微信支付已调起
    public void weixinPayEnd(String extData) {
        // Answers the pending pay callback once with extData echoed back, then clears it.
        if (payCallback == null) {
            return;
        }
        Map<String, Object> resMap = new HashMap<>();
        resMap.put("res_code", 1);
        resMap.put("res_msg", "调起微信支付成功");
        resMap.put("extData", extData);
        payCallback.invoke("zybapp", new MarshallableObject(JSON.toJSONString(resMap)));
        payCallback = null;
    }

    //友盟推送初始化
    public void umengPushInit(String appKey, String secret) {
        //创建主线程handler
        if (mainHandler == null) {
            // Created here rather than in onCreate, so mainHandler exists only after push init has
            // run.
            mainHandler = new Handler(Looper.getMainLooper());
        }
        //初始化友盟推送
        UMConfigure.init(this, appKey, null, UMConfigure.DEVICE_TYPE_PHONE, secret);
        // SDK logging is switched on only when DEBUG is set in the config.
        if (configEnableDebug()) {
            UMConfigure.setLogEnabled(true);
        }
        //参数初始化
        pushAgent = PushAgent.getInstance(this);
        pushAgent.setNotificationPlaySound(1);
        pushAgent.setNotificationPlayVibrate(1);
        pushAgent.setNotificationPlayLights(1);
        //点击通知时带附加参数跳转首页
        UmengNotificationClickHandler clickHandler = new UmengNotificationClickHandler() {
            // Only messages carrying extra parameters reopen MainAct, which receives them as JSON
            // in the umengPushParams extra; NEW_TASK is needed because the click context need not
            // be an activity.
            private void startMainWithExtra(Context context, UMessage uMessage) {
                if (uMessage.extra == null) {
                    return;
                }
                try {
                    Intent main = new Intent(context, MainAct.class);
                    main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    main.putExtra("umengPushParams", JSON.toJSONString(uMessage.extra));
                    context.startActivity(main);
                } catch (Throwable th) {
                    // Errors are toasted and reported rather than propagated into the push SDK.
                    String errMsg = "点击通知消息时,处理附加参数时发生异常. " + th.getMessage();
                    toastShowLong(errMsg);
                    bugReport(errMsg);
                    bugReport(th);
                }
            }
            @Override
            public void launchApp(Context context, UMessage uMessage) {
                // Each standard click action first runs the SDK's default behaviour, then opens
                // MainAct with the extras.
                super.launchApp(context, uMessage);
                startMainWithExtra(context, uMessage);
            }
            @Override
            public void openUrl(Context context, UMessage uMessage) {
                super.openUrl(context, uMessage);
                startMainWithExtra(context, uMessage);
            }
            @Override
            public void openActivity(Context context, UMessage uMessage) {
                super.openActivity(context, uMessage);
                startMainWithExtra(context, uMessage);
            }
            @Override
            public void dealWithCustomAction(Context context, UMessage uMessage) {
                // A custom action shows its non-empty custom text as a toast and skips the SDK's
                // default handling.
                if (uMessage.custom != null && !"".equals(uMessage.custom)) {
                    toastShowLong(uMessage.custom);
                }
                startMainWithExtra(context, uMessage);
            }
        };
        pushAgent.setNotificationClickHandler(clickHandler);
        // 注册推送服务, 每次调用register都会回调该接口
        pushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                MyApplication.this.deviceToken = deviceToken;
            }
            @Override
            public void onFailure(String s, String s1) {
                // Failures only go to bugReport; no retry happens here.
                bugReport("umeng注册失败：-------->  s:" + s + ",s1:" + s1);
            }
        });
        //检查启用状态
        Map<String, ?> appSettings = sharedPreferencesGetMap();
        // A missing umengEnabled flag means push was never switched either way, so it is enabled
        // once; an explicit false stored by umengDisablePush is kept.
        Boolean umengEnabled = (Boolean)appSettings.get("umengEnabled");
        if (umengEnabled == null) {
            umengEnablePush();
        }
    }
    //获取友盟外部设备号
    public String umengGetDeviceToken() {
        return deviceToken;
    }
    //绑定友盟推送别名
    public void umengBindClientAlias(String alias, final String aliasType) {
        // pushAgent is null until umengPushInit, so alias binding and enabling or disabling must
        // come after onCreate; failures are reported with the alias and its type.
        pushAgent.setAlias(alias, aliasType, new UTrack.ICallBack() {
            @Override
            public void onMessage(boolean success, String message) {
                if (!success) {
                    bugReport("umeng设置别名失败：-------->  " + message + ", alias:" + alias + ", aliasType:" + aliasType);
                }
            }
        });
    }
    //启用推送通知
    public void umengEnablePush() {
        pushAgent.enable(new IUmengCallback() {
            @Override
            public void onSuccess() {
                // The flag is stored only after the SDK confirms, so umengIsEnabled reflects the
                // last successful switch; the whole preference map is read and written back with
                // this key overwritten.
                Map<String, ?> umengSettings = sharedPreferencesGetMap();
                ((Map)umengSettings).put("umengEnabled", true);
                sharedPreferencesSetMap(umengSettings);
            }
            @Override
            public void onFailure(String s, String s1) {
                bugReport("umeng启用失败：-------->  s:" + s + ",s1:" + s1);
            }
        });
    }
    //禁用推送通知
    public void umengDisablePush() {
        pushAgent.disable(new IUmengCallback() {
            @Override
            public void onSuccess() {
                Map<String, ?> umengSettings = sharedPreferencesGetMap();
                ((Map)umengSettings).put("umengEnabled", false);
                sharedPreferencesSetMap(umengSettings);
            }
            @Override
            public void onFailure(String s, String s1) {
                bugReport("umeng禁用失败：-------->  s:" + s + ",s1:" + s1);
            }
        });
    }
    //判断APP推送通知是否被开启
    public boolean umengIsEnabled() {
        Map<String, ?> umengSettings = sharedPreferencesGetMap();
        // A missing flag, meaning no switch was ever confirmed, counts as disabled.
        Boolean umengEnabled = (Boolean)umengSettings.get("umengEnabled");
        if (umengEnabled == null) {
            return false;
        }
        return umengEnabled;
    }

    //向服务器报告系统异常信息
    public void bugReport(Throwable tr) {
        // Renders the stack trace to text and sends it through the string overload.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        pw.close();
        bugReport(sw.toString());
    }
    public void bugReport(String reportTrace) {
        // Returns silently when the config has no crash_report_url; a value not starting with
        // "http" is treated as relative to HOST.
        String apiAddress = (String)configGetInfo().get("crash_report_url");
        if (apiAddress == null || "".equals(apiAddress)) {
            return;
        }
        if (!apiAddress.startsWith("http")) {
            apiAddress = configGetHost() + apiAddress;
        }
        try {
            Map<String, Object> bugParams = new HashMap<>();
            bugParams.put("appExceptionTrace", reportTrace);
            // Sent with no context, no cache and useGet false; both handlers return true so a
            // report never shows a toast, and any exception while sending is swallowed so
            // reporting cannot throw into its caller.
            httpSend(null, false, false, apiAddress, bugParams, new HttpCallback() {
                @Override
                public boolean handleError(String message) throws Exception {
                    return true;
                }
                @Override
                public boolean handleResponse(boolean success, JSONObject response) throws Exception {
                    return true;
                }
            });
        } catch (Throwable th) {}
    }

    //获取数据库操作接口
    public SqlDatabase sqlProxyGet() {
        return sqlProxy;
    }

    //获取用户自定义设置
    public SharedPreferences sharedPreferencesGet() {
        // One preferences file named after the package holds user settings, the push flag and the
        // httpSend response cache alike.
        return getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
    }
    public Map<String, ?> sharedPreferencesGetMap() {
        SharedPreferences settings = sharedPreferencesGet();
        return settings.getAll();
    }
    public void sharedPreferencesSetMap(Map<String, ?> data) {
        SharedPreferences settings = sharedPreferencesGet();
        SharedPreferences.Editor editor = settings.edit();
        // Each value goes through the matching typed putter and anything else is stored as its
        // toString, so a null value throws; keys absent from data keep their stored values because
        // the editor is never cleared.
        for (Map.Entry<String, ?> entry : data.entrySet()) {
            Object objValue = entry.getValue();
            if (objValue instanceof String) {
                editor.putString(entry.getKey(), (String)objValue);
            } else if (objValue instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean)objValue);
            }  else if (objValue instanceof Integer) {
                editor.putInt(entry.getKey(), (Integer)objValue);
            }  else if (objValue instanceof Long) {
                editor.putLong(entry.getKey(), (Long)objValue);
            }  else if (objValue instanceof Set) {
                editor.putStringSet(entry.getKey(), (Set)objValue);
            }  else if (objValue instanceof Float) {
                editor.putFloat(entry.getKey(), (Float)objValue);
            }  else {
                editor.putString(entry.getKey(), objValue.toString());
            }
        }
        // commit writes synchronously and returns only after the write completes.
        editor.commit();
    }

    //网络请求回调接口
    public interface HttpCallback {
        boolean handleError(String errMsg) throws Exception;
        boolean handleResponse(boolean success, JSONObject resData) throws Exception;
    }
    /**
     * Constructed on the thread that calls httpSend, so the no-argument Handler constructor binds
     * it to that thread's looper and the callback later runs on that thread.
     */
    public static class ResultHandler extends Handler {
        boolean      success;
        JSONObject   response;
        HttpCallback callback;
        public ResultHandler(boolean success, JSONObject rspData, HttpCallback callback) {
            super();
            this.success = success;
            this.response = rspData;
            this.callback = callback;
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // Exceptions from the callback are dropped here, and no toast fallback is applied
                // on this path.
                callback.handleResponse(success, response);
            } catch(Exception ex) {}
        }
    }
    /**
     * Sends an empty message only: the result lives in the handler, so the worker thread merely
     * triggers delivery on the handler's thread.
     */
    public static class ResultPoster implements Runnable {
        ResultHandler handler;
        public ResultPoster(ResultHandler handler) {
            this.handler = handler;
        }
        @Override
        public void run() {
            Message msg = new Message();
            Bundle data = new Bundle();
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }
    public void httpReset() {
        // Delegates to HttpHelper; httpSend resets the same way after a res_code 2 reply.
        httpRequester.resetConnection();
    }
    @SuppressLint("DefaultLocale")
    //执行网络请求(具备缓存)
    public void httpSend(Context context, boolean useCache, boolean useGet, String apiAddress, Map<String, Object> params, HttpCallback callback) {
        // The cache key is the MD5 of the address plus the params JSON, taken before the signing
        // fields and HOST are added, so an identical relative call with identical params maps to
        // the same entry.
        String cacheKey = getMd5(apiAddress + " " + JSON.toJSONString(params));
        // Offline path: with caching on and a stored response, that response is delivered later as
        // a success; otherwise the callback gets res_code 0 immediately, and no request is sent
        // either way.
        if (!isNetworkAvailable()) {
            try {
                if (useCache) {
                    SharedPreferences settings = sharedPreferencesGet();
                    String jsonString = settings.getString(cacheKey, "");
                    if (jsonString != null && !"".equals(jsonString)) {
                        JSONObject resData = JSON.parseObject(jsonString);
                        // Goes through a new thread and ResultHandler so the callback runs later
                        // on the caller's looper instead of inside httpSend.
                        new Thread(new ResultPoster(new ResultHandler(true, resData, callback))).start();
                        return;
                    }
                }
                try {
                    JSONObject resData = new JSONObject();
                    resData.put("res_code", 0);
                    resData.put("res_msg", "网络连接异常,请检查无线网络是否已开启");
                    if (callback != null && !callback.handleResponse(false, resData)) {
                        toastShowLong(resData.getString("res_msg"));
                    }
                } catch (Throwable ex) {
                    if (callback != null && !callback.handleError(ex.getMessage())) {
                        toastShowLong(ex.getMessage());
                    }
                }
            } catch (Throwable th) {}
            return;
        }
        ArrayList<String> keys = new ArrayList<>();
        ArrayList<String> vals = new ArrayList<>();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            keys.add(entry.getKey());
            // Every value is sent as its toString, so params must contain no null values.
            vals.add(entry.getValue().toString());
        }
        //添加系统参数
        keys.add("zyb_client_type");
        vals.add("android");
        keys.add("zyb_client_identity");
        vals.add("YOUR_CLIENT_IDENTITY");
        // The signing fields are the client type, the identity, the timestamp in whole seconds and
        // an uppercase MD5 of identity, secret and that same second joined by underscores.
        long curSecond = System.currentTimeMillis() / 1000;
        keys.add("zyb_client_signa");
        vals.add(getMd5("YOUR_CLIENT_IDENTITY" + "_" + "YOUR_CLIENT_SECRET" + "_" + curSecond).toUpperCase());
        keys.add("zyb_client_ts");
        vals.add(String.valueOf(curSecond));
        boolean relativePath = true;
        // Same HOST-relative rule as the image loaders.
        if (apiAddress.startsWith("http://") || apiAddress.startsWith("https://")) {
            relativePath = false;
        }
        if (relativePath) {
            apiAddress = configGetHost() + apiAddress;
        }
        //发送http请求
        httpRequester.sendRequest(apiAddress, new HttpHelper.ResponseCallback<String>() {
            @Override
            public void onResult(String responseInfo) {
                try {
                    JSONObject resData = JSON.parseObject(responseInfo);
                    int res_code = resData.getIntValue("res_code");
                    if (res_code == 1) {
                        // Only successful replies are cached, under cacheKey, and they serve later
                        // offline calls that set useCache.
                        if (useCache) {
                            SharedPreferences settings = sharedPreferencesGet();
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString(cacheKey, responseInfo);
                            editor.commit();
                        }
                        if (callback != null && !callback.handleResponse(true, resData)) {
                            toastShowLong(resData.getString("res_msg"));
                        }
                    } else if (res_code == 2) {
                        // Needs a non-null context to start MainAct; SINGLE_TOP with CLEAR_TOP
                        // brings an existing MainAct forward and closes the activities above it.
                        toastShowLong(resData.getString("res_msg"));
                        httpRequester.resetConnection();
                        Intent main = new Intent(context, MainAct.class);
                        main.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(main);
                    } else {
                        if (callback != null && !callback.handleResponse(false, resData)) {
                            toastShowLong(resData.getString("res_msg"));
                        }
                    }
                } catch (Throwable ex) {
                    // Parse or callback errors go to handleError, and an error thrown by
                    // handleError itself is ignored.
                    if (callback != null) {
                        try {
                            if (!callback.handleError(ex.getMessage())) {
                                toastShowLong(ex.getMessage());
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }, keys, vals, useGet);
    }

    //初始化配置信息
    public void configInitInfo(Map<String, Object> newInfo) throws Exception {
        // HOST is checked before the old config is cleared, so a map without HOST throws and
        // leaves the previous config intact.
        String api_host_address = (String)newInfo.get("HOST");
        if (api_host_address == null || "".equals(api_host_address)) {
            throw new Exception("配置信息中缺少HOST信息!");
        }
        if (configInfo != null) {
            configInfo.clear();
        }
        if (newInfo != null) {
            configInfo.putAll(newInfo);
        }
    }
    public Map<String, Object> configGetInfo() {
        return configInfo;
    }
    public String configGetHost() {
        // A missing HOST yields "", so relative URLs stay as given.
        String host = (String)configInfo.get("HOST");
        if (host == null) {
            host = "";
        }
        return host;
    }
    public boolean configEnableDebug() {
        // DEBUG must be stored as a boolean in the config; when absent the result is false.
        Boolean debug = (Boolean)configInfo.get("DEBUG");
        if (debug == null) {
            debug = false;
        }
        return debug;
    }

    //展示Toast信息
    public void toastShowLong(String text) {
        // The Toast is created with the application context and reused, and calls must come from a
        // looper thread, which is why the share worker posts through mainHandler.
        if (toast != null) {
            toast.setText(text);
            toast.setDuration(Toast.LENGTH_LONG);
        } else {
            toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        }
        toast.show();
    }
    public void toastShowShort(String text) {
        if (toast != null) {
            toast.setText(text);
            toast.setDuration(Toast.LENGTH_SHORT);
        } else {
            toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        }
        toast.show();
    }
    public void toastHide() {
        // Cancels and drops the toast so that the next show creates a fresh one.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    //日志输出
    public void logInfo(String info) {
        // All three log methods print only when DEBUG is set in the config.
        if (configEnableDebug()) {
            Log.i(AppInfo.TAG, info);
        }
    }
    public void logDebug(String info) {
        if (configEnableDebug()) {
            Log.d(AppInfo.TAG, info);
        }
    }
    public void logError(String info) {
        if (configEnableDebug()) {
            Log.e(AppInfo.TAG, info);
        }
    }

    //弹出对话框
    public void dialogAlert(Context context, boolean cancelable, String title, String message, final DialogInterface.OnClickListener yesListener, final DialogInterface.OnClickListener noListener, DialogInterface.OnCancelListener cancelListener) {
        // Yes and no buttons appear only for non-null listeners, so with both null the dialog
        // shows just the message and closes only if cancelable.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        //设置属性
        builder.setCancelable(cancelable);
        builder.setMessage(message);
        builder.setTitle(title);
        //注册事件
        if (yesListener != null) {
            builder.setPositiveButton("是", yesListener);
        }
        if (noListener != null) {
            builder.setNegativeButton("否", noListener);
        }
        if (cancelListener != null) {
            builder.setOnCancelListener(cancelListener);
        }
        //显示对话框
        builder.show();
    }

    //显示加载对话框
    public void dialogLoadingShow(final Context context, String message) {
        // Any earlier loading dialog is closed first, so at most one is tracked at a time.
        dialogLoadingHide();
        // Declared locally so it can capture context for its lazy message view lookup.
        class LoadingDialog extends Dialog {
            private TextView messageView = null;
            public LoadingDialog(Context context, int theme) {
                super(context, theme);
            }
            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
            }
            public LoadingDialog setLoadingMessage(String message) {
                if (messageView == null) {
                    // The message view is found lazily, after setContentView has inflated the
                    // layout; ids, styles and layouts throughout these dialogs are resolved by
                    // name through MyActivity.getResourceId, so context must be a MyActivity.
                    messageView = (TextView)findViewById(((MyActivity)context).getResourceId("id", "id_tv_loadingmsg"));
                }
                messageView.setText(message);
                return this;
            }
        }
        final Dialog dialog = new LoadingDialog(context, ((MyActivity)context).getResourceId("style", "LodingDialog"));
        dialog.setContentView(((MyActivity)context).getResourceId("layout", "app_dialog_loading"));
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        ((LoadingDialog)dialog).setLoadingMessage(message == null?"正在获取信息":message);
        // Back cancels the dialog but touches outside it do not.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        loadingDialog = dialog;
        loadingDialog.show();
    }

    //隐藏加载对话框
    public void dialogLoadingHide() {
        if (loadingDialog != null) {
            loadingDialog.hide();
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    //展示消息框对话框
    public void dialogInfo(final Context context, String title, String content, boolean cancel, final View.OnClickListener ensureClickListener, final View.OnClickListener cancelClickListener) {
        // The content is built in onCreate, which runs on first show; the cancel button and the
        // title appear only when cancel is true, and back cannot close the dialog, so only its
        // buttons dismiss it.
        final Dialog infoDialog = new Dialog(context, ((MyActivity)context).getResourceId("style", "infoDialogStyle")) {
            LinearLayout contentView;
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                contentView = (LinearLayout)inflater.inflate(((MyActivity)context).getResourceId("layout", "app_dialog_info"), null);
                if (cancel) {
                    contentView.findViewById(((MyActivity)context).getResourceId("id", "dialog_btn_cancel")).setVisibility(View.VISIBLE);
                } else {
                    contentView.findViewById(((MyActivity)context).getResourceId("id", "dialog_btn_cancel")).setVisibility(View.GONE);
                }
                final Dialog dialog = this;
                contentView.findViewById(((MyActivity)context).getResourceId("id", "dialog_btn_cancel")).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (cancelClickListener != null) {
                            // The caller's listener runs before the dialog is dismissed.
                            cancelClickListener.onClick(view);
                        }
                        dialog.dismiss();
                    }
                });
                contentView.findViewById(((MyActivity)context).getResourceId("id", "dialog_btn_ensure")).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (ensureClickListener != null) {
                            ensureClickListener.onClick(view);
                        }
                        dialog.dismiss();
                    }
                });
                TextView mTitle = (TextView) contentView.findViewById(((MyActivity)context).getResourceId("id", "dialog_tv_title"));
                if (!cancel) {
                    mTitle.setVisibility(View.GONE);
                }
                if (title != null) {
                    mTitle.setText(title);
                }
                TextView mHint = (TextView) contentView.findViewById(((MyActivity)context).getResourceId("id", "dialog_tv_hint"));
                mHint.setText(content);
                this.setContentView(contentView);
                this.setCancelable(false);
            }
        };
        infoDialog.show();
    }

    //展示帐号过期对话框
    public void dialogOverdue(final Context context, final Class<?> actClass) {
        // Built on first show with only the confirm button visible; confirm starts actClass and
        // then dismisses.
        final Dialog overdueDialog = new Dialog(context, ((MyActivity)context).getResourceId("style", "infoDialogStyle")) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout contentView = (LinearLayout) inflater.inflate(((MyActivity)context).getResourceId("layout", "app_dialog_overdue"), null);
                contentView.findViewById(((MyActivity)context).getResourceId("id", "dialog_btn_cancel")).setVisibility(View.GONE);
                final Dialog dialog = this;
                contentView.findViewById(((MyActivity)context).getResourceId("id", "dialog_btn_cancel")).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                contentView.findViewById(((MyActivity)context).getResourceId("id", "dialog_btn_ensure")).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        context.startActivity(new Intent(context, actClass));
                        dialog.dismiss();
                    }
                });
                TextView mTitle = (TextView)contentView.findViewById(((MyActivity)context).getResourceId("id", "dialog_tv_title"));
                mTitle.setVisibility(View.GONE);
                TextView mHint = (TextView) contentView.findViewById(((MyActivity)context).getResourceId("id", "dialog_tv_hint"));
                mHint.setText("您尚未登录, 请先进行登录");
                this.setContentView(contentView);
            };
        };
        // Cancel and dismiss both finish the host activity, so confirming also finishes it right
        // after starting actClass; context must be an Activity.
        overdueDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                ((Activity)context).finish();
            }
        });
        overdueDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                ((Activity)context).finish();
            }
        });
        overdueDialog.show();
    }

    //展示选择对话框
    public void dialogSelect(final Context context, final AdapterView.OnItemClickListener itemClickListener, String dialogTitle, final Object[] objectArr) {
        // Each item is cast to String when bound, so objectArr must hold strings.
        class SelectAdapter extends BaseAdapter {
            Context   context;
            Object[]  items;
            public SelectAdapter(Context context, Object[] items) {
                this.context = context;
                this.items = items;
            }
            @Override
            public int getCount() {
                return items.length;
            }
            @Override
            public Object getItem(int position) {
                return items[position];
            }
            @Override
            public long getItemId(int position) {
                return position;
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                SelectItemHolder holder = null;
                // Rows are recycled: a new row is inflated only when convertView is null, and its
                // holder is kept in the row's tag for reuse.
                if (convertView == null) {
                    holder = new SelectItemHolder(MyApplication.this);
                    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(((MyActivity)context).getResourceId("layout", "app_dialog_select_listitem"), null);
                    holder.label = (TextView)convertView.findViewById(((MyActivity)context).getResourceId("id", "tv_repayment"));
                    convertView.setTag(holder);
                } else {
                    holder = (SelectItemHolder)convertView.getTag();
                }
                if (items.length > 0) {
                    holder.label.setText((String)items[position]);
                }
                return convertView;
            }
        }
        final Dialog dialog = new Dialog(context, ((MyActivity)context).getResourceId("style", "selectDialogStyle"));
        View contentView = LayoutInflater.from(context).inflate(((MyActivity)context).getResourceId("layout", "app_dialog_select"), null);
        ListView itemListView = (ListView)contentView.findViewById(((MyActivity)context).getResourceId("id", "repayment_list"));
        itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The caller's listener runs first, then the dialog closes.
                itemClickListener.onItemClick(parent, view, position, id);
                dialog.hide();
                dialog.dismiss();
            }
        });
        TextView mTitle = (TextView)contentView.findViewById(((MyActivity)context).getResourceId("id", "repayment_dialog_title"));
        mTitle.setText(dialogTitle);
        itemListView.setAdapter(new SelectAdapter(context, objectArr));
        // The window is configured directly: bottom-aligned, full width, height wrapping its
        // content, with the popup animation style resolved from resources.
        Window window = dialog.getWindow();
        window.setContentView(contentView);
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setWindowAnimations(((MyActivity)context).getResourceId("style", "selectDialogPopupStyle"));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}
