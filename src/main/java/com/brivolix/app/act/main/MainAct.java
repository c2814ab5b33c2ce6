/*
 * Hosts one X5 WebView that loads the configured web app and gives it a native bridge registered
 * under the handler name "zybapp". onCreate works out the start URL from config and stored bundle
 * paths, configures the WebView and its clients, registers the bridge and ends with reloadPage.
 * Each bridge request runs on the main looper and replies through its ServerCallback with a JSON
 * map holding res_code (1 or 0) and res_msg. Requests that need another activity or thread, such
 * as scanning, photos, file choosing and Alipay, keep their callback in a field and answer later
 * from onActivityResult or payHandler. Accelerometer, GPS and Baidu location events reach the page
 * as javascript: URLs that call window.onNotify… functions, but only while the page has switched
 * them on.
 */
package com.brivolix.app.act.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Picture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationProvider;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.b_2;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.URLUtil;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.brivolix.app.AppInfo;
import com.brivolix.app.MyActivityProtocol;
import com.brivolix.app.pay.PayResult;
import com.brivolix.app.act.scan.ScanAct;
import com.brivolix.app.util.ThreadUtils;
import com.brivolix.app.util.location.permission.LocationPermission;
import com.brivolix.app.util.statusbar.StatusBarUtil;
import com.brivolix.app.util.jsbridge.JsBridge;
import com.brivolix.app.util.jsbridge.MarshallableObject;
import com.brivolix.app.util.jsbridge.ServerCallback;
import com.brivolix.app.util.jsbridge.ServerHandler;
import com.brivolix.app.util.location.GpsHelper;
import com.brivolix.app.util.location.LocationCallback;
import com.brivolix.app.util.sql.SqlQuery;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.EncodingUtils;

/**
 * The suppressed lint checks cover enabling JavaScript on the WebView, the JavaScript interface
 * used by JsBridge, and the anonymous payHandler declared as an inner Handler.
 */
@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "HandlerLeak"})
public class MainAct
        extends MyActivityProtocol
{
    // Request codes that onActivityResult switches on. Values 1 to 5 must stay distinct from each
    // other, or one result would be routed to the wrong branch and its pending callback would
    // never be answered.
    private static final int REQ_SCAN_QRCODE = 1;
    private static final int ALBUM_REQUEST_CODE = 2;
    private static final int CAMERA_REQUEST_CODE = 3;
    private static final int CROP_REQUEST_CODE = 4;
    // 交易常量
    private static final int SDK_PAY_FLAG = 1;
    // Shared by both file chooser entry points. The result branch tells them apart by which of
    // fileCallback or filesCallback is non-null.
    private static final int REQUEST_CODE_FILE_PICKER = 5;

    // Protected, together with layoutResId, webUrl and webParams, so a subclass can reach it.
    // onCreate only fills layoutResId and webUrl from config when they still hold their defaults
    // (-1 and null), so values a subclass sets before super.onCreate are kept.
    protected WebView webView;
    private JsBridge jsBridge;
    private FrameLayout webViewFrame;
    private TextView tipTitleView;
    private TextView tipDetailView;
    private ImageView tipImageView;

    private RelativeLayout loadFailLayout;
    // Bound to the main looper. The bridge handler posts every request through it, so view, dialog
    // and activity calls in the operation branches run on the UI thread whatever thread JsBridge
    // calls handle from.
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    protected int layoutResId = -1;
    // Set by reloadPage and consumed by doUpdateVisitedHistory. The clearHistory inside reloadPage
    // runs before the new page is recorded, so a second clear is needed after the first history
    // update to leave only the reloaded page on the back stack.
    private boolean needClearHistory = false;
    // Reset to false in onPageStarted, set in onReceivedError, and read in onPageFinished and
    // onNewPicture to choose between showing the error tips and hiding the overlay.
    private boolean loadFailed = false;

    // Holds the page callback of the last doBarScanOpen until the REQ_SCAN_QRCODE result arrives.
    // A second scan request before that replaces it, so only the newest caller is answered.
    private ServerCallback scanCallback = null;
    // True for 2000 ms after the first back press at the root page. A second press in that window
    // finishes the activity.
    private boolean exitPending = false;
    // Start URL and optional POST body. Both are filled from config in onCreate only when webUrl
    // is still null, and reloadPage reads them each time it runs.
    protected String webUrl = null;
    protected String webParams = null;

    // Set together by doAliAppPay and cleared only on the "9000" branch of payHandler. Other
    // result codes leave them set until the next doAliAppPay overwrites them.
    private ServerCallback payCallback = null;
    private String payExtData = null;
    /** 支付回掉处理 */
    private Handler payHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // msg.obj is the raw string returned by PayTask.pay in the doAliAppPay
                    // runnable. PayResult parses it and getResultStatus gives the code compared
                    // below.
                    PayResult result = new PayResult((String)msg.obj);
                    String resultCode = result.getResultStatus();
                    // A "9000" status is the only case that answers the page, and only when both
                    // payCallback and payExtData are set. The reply echoes extData so the page can
                    // match it to its order. Without a pending callback the user only sees a
                    // toast.
                    if (TextUtils.equals(resultCode, "9000")) {
                        if (payCallback != null && payExtData != null) {
                            Map<String, Object> map = new HashMap<>();
                            map.put("res_code", 1);
                            map.put("res_msg", "调起支付宝支付成功");
                            map.put("extData", payExtData);
                            payCallback.invoke("zybapp",
                                new MarshallableObject(JSON.toJSONString(map)));
                            // Both fields are cleared so a late or repeated message cannot answer
                            // the same page request twice.
                            payCallback = null;
                            payExtData = null;
                        } else {
                            _app.toastShowLong("支付宝 支付成功");
                        }
                    } else if (TextUtils.equals(resultCode, "8000")) {
                        // 判断resultStatus为“8000”则代表支付结果是正在处理中
                        _app.toastShowLong("支付宝 支付结果确认中");
                    } else {
                        // Every status other than "9000" and "8000" lands here. Only a toast is
                        // shown and the page callback is not invoked.
                        _app.toastShowLong("支付宝 支付失败");
                    }
                    break;
                }
            }
        }
    };

    // Where the camera writes its picture. It is created in takePhoto and read again in the
    // CAMERA_REQUEST_CODE branch, so it must survive between those two calls.
    private File photoFile = null;
    // Copied from the needCrop flag of each doGetPicture request. handlePickedUri reads it to
    // decide whether to start the crop activity, and the CROP_REQUEST_CODE branch reads it to
    // decide whether to save the result.
    private boolean needCrop = false;
    // Pending page callback for doGetPicture. It is answered and cleared in the CROP_REQUEST_CODE
    // branch, or with res_code 0 when decoding the picked image fails.
    private ServerCallback pictureCallback = null;
    // Pending WebView file chooser callbacks: the single-Uri form comes from openFileChooser and
    // the array form from onShowFileChooser. Each callback must receive exactly one
    // onReceiveValue, so a stale one is completed with null before it is replaced, and a cancelled
    // picker also completes it with null.
    private ValueCallback<Uri> fileCallback = null;
    private ValueCallback<Uri[]> filesCallback = null;
    // Kept in a field so onDestroy can unregister the same receiver instance that onCreate
    // registered.
    private BroadcastReceiver downloadReceiver = null;

    // Toggled by doSetAccelerometerSensor. The listener is registered in every onStart whatever
    // this flag says, and the flag only decides whether readings are forwarded to the page.
    private boolean accelerometerEnabled = false;
    private SensorManager sensorManager = null;
    private SensorEventListener accelerometerListener = null;

    // gpsHelper is obtained in onCreate and used by onStart, onStop and the GPS bridge operations.
    // gpsEnabled only gates forwarding of GPS updates to the page.
    private GpsHelper gpsHelper = null;
    private boolean gpsEnabled = false;

    // Created in onCreate and configured or stopped by doSetBaiduLocation. The enabled flag gates
    // whether received locations are passed to the page.
    private LocationClient baiduLocationClient = null;
    private boolean baiduLocationEnabled = false;

    // At most one recording and one playback are active at a time. Starting either stops and
    // releases the previous instance, and onDestroy releases whatever is still held.
    private MediaRecorder recorder = null;
    private String recordPath = null;

    private MediaPlayer player = null;
    private String playPath = null;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState)
    {
        // The steps below run in a fixed order: the orientation and window features are set before
        // setContentView, because Android rejects requestWindowFeature once content has been
        // added, and views are looked up only after the layout is set.
        Boolean fullscreen;
        String direction;

        super.onCreate(savedInstanceState);

        // 第一步 横屏设置
        direction = (String) _app.configGetInfo().get("main_window_direction");
        // Forces landscape only when config asks for "landscape" and the device is currently
        // portrait. Any other value, or a missing key, leaves the orientation alone.
        if (direction != null && "landscape".equals(direction)
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // 第二步设置全屏
        fullscreen = (Boolean) _app.configGetInfo().get("main_window_fullscreen");
        // A missing or false "main_window_fullscreen" keeps the title bar and status bar.
        if (fullscreen != null && true == fullscreen.booleanValue()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // 第三步加载内容视图
        if (layoutResId == -1) {
            layoutResId = getResourceId("layout", "app_act_main");
        }
        setContentView(layoutResId);

        // 第四步取得Web工作Url和参数
        if (webUrl == null) {
            String webSource = (String) _app.configGetInfo().get("web_source");
            if (webSource != null && "remote".equals(webSource)) {
                webUrl = (String) _app.configGetInfo().get("web_remote_url");
                if (webUrl != null && !webUrl.startsWith("http")) {
                    webUrl = _app.configGetHost() + webUrl;
                }
            } else if (webSource != null && "debug".equals(webSource)) {
                webUrl = (String) _app.configGetInfo().get("web_debug_url");
                if (webUrl != null && !webUrl.startsWith("http")) {
                    webUrl = _app.configGetHost() + webUrl;
                }
            } else {
                String webVersion;
                String lastVersion;

                // 本地离线包加载 优先 使用刚才下载的Bundle包 历史上最近一次的Bundle包 最后使用内嵌的Bundle包
                webUrl = (String) _app.configGetInfo().get("web_local_url");

                // Bundle directories come from shared preferences. An empty string counts the same
                // as a missing value, so the lookup falls back from the just-downloaded bundle to
                // the last bundle and then to the bundled assets.
                Map<String, ?> sharePrefs = _app.sharedPreferencesGetMap();
                webVersion = (String) sharePrefs.get("web_local_bundle");
                lastVersion = (String) sharePrefs.get("web_local_bundle_last");

                if (webUrl != null && !webUrl.startsWith("file:")) {
                    if (webVersion != null && !"".equals(webVersion)) {
                        webUrl = "file://" + webVersion + webUrl; // 刚才下载的版本
                    } else if (lastVersion != null && !"".equals(lastVersion)) {
                        webUrl = "file://" + lastVersion + webUrl; // 最近一次版本
                    } else {
                        webUrl = "file:///android_asset" + webUrl; // 内嵌的版本
                    }
                }
            }

            // Read only inside the webUrl == null branch, so a preset webUrl keeps whatever
            // webParams was preset with it.
            webParams = (String) _app.configGetInfo().get("web_params");
        }

        // 第五步取得WebView初始化
        webViewFrame = (FrameLayout) findViewById(getResourceId("id", "webViewFrame"));
        loadFailLayout = (RelativeLayout) findViewById(getResourceId("id", "webViewLoadFail"));
        tipTitleView = (TextView) loadFailLayout.findViewById(getResourceId("id", "tipTitle"));
        tipDetailView = (TextView) loadFailLayout.findViewById(getResourceId("id", "tipDetail"));
        tipImageView = (ImageView) loadFailLayout.findViewById(getResourceId("id", "tipImage"));
        // Tapping the error image reloads the current page. This goes back through onPageStarted,
        // which resets loadFailed and hides the tips again.
        tipImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null) {
                    webView.reload();
                }
            }
        });

        webView = (WebView) findViewById(getResourceId("id", "webView"));
        // Starts with hardware layering. The doOpenHardwareLayer operation can switch between
        // hardware and software later at runtime.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setDrawingCacheEnabled(true);
        webView.setBackgroundColor(getResources().getColor(android.R.color.white));

        // 01 SetUserAgent
        webView.getSettings().setUserAgent(
            webView.getSettings().getUserAgentString() + " " + AppInfo.userAgentTag);

        // 02 允许JS脚本执行 必须
        webView.getSettings().setJavaScriptEnabled(true);
        // 设置是否允许JS 打开新窗口
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // 03 支持缩放
        webView.getSettings().setSupportZoom(true);

        // 04 是否允许Html5网页访问content的ContentProvider 默认允许
        webView.getSettings().setAllowContentAccess(true);
        // 设置是否允许WebView使用File协议 必须
        webView.getSettings().setAllowFileAccess(true);
        // 设置是否允许通过file url加载的Javascript读取其他的本地文件 Android 4.1前默认允许 4.1后默认禁止
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        // 设置是否允许通过file url加载的Javascript读取全部资源(包括文件,http,https) Android 4.1前默认允许 4.1后默认禁止
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        // 05 设置缓存模式 效率一直可以选择 LOAD_CACHE_ELSE_NETWORK 看情况而定
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // 06 自适应屏幕
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        // 07 是否加载图片，默认是true，当加载html页面的时候会等待所有的图片加载完成
        webView.getSettings().setLoadsImagesAutomatically(true);

        // 08 开启 database storage API 功能
        webView.getSettings().setDatabaseEnabled(true);

        // 09 开启 Dom storage 必须
        webView.getSettings().setDomStorageEnabled(true);

        // 10 开启应用程序缓存 必须
        webView.getSettings().setAppCacheEnabled(true);

        // 11 提供自动完成
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setNeedInitialFocus(true);

        // 14 插件支持
        webView.getSettings().setPluginsEnabled(true);

        // Remote WebView debugging follows the same configEnableDebug flag that sets
        // JsBridge.DEBUG below.
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(_app.configEnableDebug());
        }

        // 第六步设置支持全屏播放
        if (webView.getX5WebViewExtension() != null) {
            Bundle data = new Bundle();
            data.putBoolean("standardFullScreen", false);         // true表示标准全屏, false表示X5全屏
            data.putBoolean("supportLiteWnd", true);              // false：关闭小窗
            data.putInt("DefaultVideoScreen", 1);                 // 1：以页面内开始，2：以全屏开始
            webView.getX5WebViewExtension().invokeMiscMethod("setVideoParams", data);
        }

        // 隐藏含有“下载”文字的视图所在的容器
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                final List<View> viewList = new ArrayList<View>();
                getWindow().getDecorView().findViewsWithText((ArrayList<View>) viewList, "下载", View.FIND_VIEWS_WITH_TEXT);
                if (viewList.size() > 0) {
                    View currentView = viewList.get(0);
                    ViewGroup parent = (ViewGroup) currentView.getParent();
                    parent.setVisibility(View.GONE);
                }
            }
        });

        // 第七步设置与Html进行JS交互
        JsBridge.DEBUG = _app.configEnableDebug();
        // Must be created before the WebViewClient below, because onPageFinished calls
        // jsBridge.monitor on each loaded page.
        jsBridge = new JsBridge(webView);

        // 第八步设置WEB客户端
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                // 第一步提示对话框实现
                loadFailed = false;
                tipTitleView.setVisibility(View.GONE);
                tipDetailView.setVisibility(View.GONE);
                tipImageView.setVisibility(View.GONE);
                loadFailLayout.setVisibility(View.VISIBLE);

                // 第二步系统提示实现
                _app.dialogLoadingShow(_ctx, null);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                Intent intent;

                // 第一步 JsBridge监听当前页面
                if ("about:blank".equals(url) == false) {
                    jsBridge.monitor(url);
                }

                // 第二步关闭对话框
                _app.dialogLoadingHide();

                // 第三步取消文本框焦点
                webView.loadUrl("javascript:(function(){document.body.click();})()");

                // 第四步取得推送数据 需要清空否则返回再次加载时还会取得值
                intent = _this.getIntent();
                // Push parameters come from the launching intent. setIntent(null) below makes
                // later page finishes see a null intent and skip this block until onNewIntent
                // installs a new intent, so a push click is delivered to the page at most once per
                // intent.
                if (intent != null && intent.getExtras() != null) {
                    String pushParams = (String)intent.getExtras().get("umengPushParams");

                    intent.getExtras().clear(); // 首先清空数据
                    if (pushParams != null) {
                        // JSON.toJSONString on a String produces a quoted, escaped JS string
                        // literal, and window.JSON.parse then turns it back into an object. For
                        // example, pushParams {"id":7} is written into the script as "{\"id\":7}".
                        // If the page has not defined the handler, the try block logs to the
                        // console instead of throwing.
                        webView.loadUrl("javascript:("
                            + "function(){"
                            + "\ttry{"
                            + "\t    window.onNotifyUmengPushClickEvent(window.JSON.parse(" + JSON.toJSONString(pushParams) + "));"
                            + "\t}catch(e){"
                            + "\t    window.console.log('未定义window.onNotifyUmengPushClickEvent推送点击事件通知接口!');"
                            + "\t}"
                            + "})()");
                    }

                    _this.setIntent(null); // 重要
                }

                // 第五步展示整体内容
                if (loadFailed) {
                    tipTitleView.setVisibility(View.VISIBLE);
                    tipDetailView.setVisibility(View.VISIBLE);
                    tipImageView.setVisibility(View.VISIBLE);
                    loadFailLayout.setVisibility(View.VISIBLE);
                } else {
                    loadFailLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                _app.dialogLoadingHide();
                loadFailed = true;
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload)
            {
                super.doUpdateVisitedHistory(view, url, isReload);
                // Runs once after reloadPage: the first history update of the new load clears the
                // history, so back cannot return to pages from before the reload.
                if (needClearHistory)
                {
                    needClearHistory = false;
                    webView.clearHistory();
                }
            }

            @Override
            // 处理证书失败问题 证书无效时取消加载
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                // Any certificate error cancels the load without asking the user. The failed load
                // then reaches the page-finished path, which decides what the overlay shows.
                handler.cancel();
            }
        });

        // 第九步设置Web图片监听过程
        webView.setPictureListener(new WebView.PictureListener() {
            // Fires whenever new web content is drawn. It repeats the overlay choice made in
            // onPageFinished, so the loading dialog and cover are also hidden if drawing happens
            // after that callback.
            public void onNewPicture(WebView view, Picture picture) {
                _app.dialogLoadingHide();
                if (loadFailed) {
                    tipTitleView.setVisibility(View.VISIBLE);
                    tipDetailView.setVisibility(View.VISIBLE);
                    tipImageView.setVisibility(View.VISIBLE);
                    loadFailLayout.setVisibility(View.VISIBLE);
                } else {
                    loadFailLayout.setVisibility(View.GONE);
                }
            }
        });

        // 第十步设置文件下载实现
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimeType, long contentLength) {
                // 在6.0系统上获取文件写入权限
                if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){
                    if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                        _app.dialogInfo(MainAct.this,null,"操作权限不足,请开通权限后重试!",false,null,null);
                        //对没有权限的进行申请
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},102);
                        return;
                    }
                }

                // The file name is guessed from the URL, Content-Disposition and MIME type, then
                // used for both the notification title and the file saved under the public
                // Downloads directory. The allowed network type is set to Wi-Fi only.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.allowScanningByMediaScanner();
                // 设置 Notification 显示可见 下载完成后仍显示
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                String fileName = URLUtil.guessFileName(url,contentDisposition,mimeType);
                request.setTitle("下载文件 " + fileName);
                request.setDescription(url);
                request.setAllowedOverMetered(true);
                request.setVisibleInDownloadsUi(true);// 设置系统下载管理器中 下载之后可以显示
                request.setAllowedOverRoaming(true);// 设置允许漫游状态下下载
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);//只允许wifi环境下载
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                // 获取下载管理器
                DownloadManager downloadManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
                // 将下载请求加入下载队列，加入下载队列后才会执行下载
                downloadManager.enqueue(request);
            }
        });

        //下载完成监听器
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The receiver is registered here and unregistered in onDestroy, so completions are only
        // handled while this activity exists. A broadcast without EXTRA_DOWNLOAD_ID falls back to
        // -1 and is ignored.
        registerReceiver(downloadReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (id == -1) {
                        return;
                    }
                    DownloadManager downloadManager  = (DownloadManager)context.getSystemService(DOWNLOAD_SERVICE);
                    String mimetype = downloadManager.getMimeTypeForDownloadedFile(id);//获取下载文件MIME类型
                    if (TextUtils.isEmpty(mimetype)) {
                        mimetype = "*/*";
                    }

                    Uri uri = downloadManager.getUriForDownloadedFile(id);//获取下载文件保存地址
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {//7.0以前通过查询取得本地文件地址
                        File file = null;
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(id);
                        query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
                        Cursor cur = downloadManager.query(query);
                        if (cur != null) {
                            if (cur.moveToFirst()) {
                                String filename = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                if (!TextUtils.isEmpty(filename)) {
                                    file = new File(Uri.parse(filename).getPath());
                                }
                            }
                            cur.close();
                        }
                        if (file != null) {
                            uri = Uri.fromFile(file);
                        }
                    }

                    if (uri != null) {
                        //打开下载的文件
                        Intent it = new Intent(Intent.ACTION_VIEW);
                        it.setDataAndType(uri, mimetype);
                        context.startActivity(it);
                    }
                }
            }
        }, filter);

        // 第十一步设置Web Chrome实现
        webView.setWebChromeClient(new WebChromeClient() {
            // Tracks the single fullscreen view that currently replaces the WebView, and the
            // callback that must be told when it goes away.
            private View customView;
            private IX5WebChromeClient.CustomViewCallback customViewCallback;

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                onPageTitleReceived(title);
            }

            @Override
            public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                // A second fullscreen request while one is showing is refused at once through its
                // own callback, so only one custom view is ever attached to webViewFrame.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                customView = view;
                webViewFrame.addView(customView);
                customViewCallback = callback;
                webView.setVisibility(View.GONE);
                // 全屏播放时切换为横屏
                MainAct.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            @Override
            public void onHideCustomView() {
                // The WebView is made visible first, even when no custom view is held, so a hide
                // request always restores the page.
                webView.setVisibility(View.VISIBLE);
                if (customView == null) {
                    return;
                }
                customView.setVisibility(View.GONE);
                webViewFrame.removeView(customView);
                customViewCallback.onCustomViewHidden();
                customView = null;

                // Always returns to portrait after fullscreen, whatever orientation onCreate
                // requested from config.
                MainAct.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                super.onHideCustomView();
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result)
            {
                // The alert blocks every key while open, and the JS result is confirmed right
                // after the dialog is shown, so page script continues without waiting for the user
                // to press OK.
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle("提示")
                        .setIcon(getResourceId("drawable", "icon_alert"))
                        .setMessage(message)
                        .setPositiveButton("确定", null)
                        .setOnKeyListener(new DialogInterface.OnKeyListener() { // 禁止返回键
                                    @Override
                                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                                    {
                                        return true;
                                    }
                                }
                        )
                        .setCancelable(false);
                builder.create().show();
                result.confirm();

                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
            {
                // The JS confirm() call resolves only when a button is pressed: OK confirms and
                // Cancel cancels. The key listener swallows every key, so back cannot dismiss it.
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle("提示")
                        .setIcon(getResourceId("drawable", "icon_confirm"))
                        .setMessage(message)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        })
                        .setOnKeyListener(new DialogInterface.OnKeyListener() { // 禁止返回键
                                    @Override
                                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                                    {
                                        return true;
                                    }
                                }
                        )
                        .setCancelable(false);
                builder.create().show();

                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                // The input starts with the page's default value. OK returns the typed text to JS
                // and Cancel returns the cancellation. Only the back and menu keys are blocked, so
                // typing still reaches the EditText.
                final EditText et = new EditText(view.getContext());
                et.setSingleLine();
                et.setText(defaultValue);
                builder.setTitle("提示")
                        .setIcon(getResourceId("drawable", "icon_confirm"))
                        .setMessage(message)
                        .setView(et)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm(et.getText().toString());
                            }
                        })
                        .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            public boolean onKey(DialogInterface dialog, int keyCode,
                                                 KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
                                    return true;
                                }
                                return false;
                            }
                        }).setCancelable(false);
                builder.create().show();

                return true;
            }

            // 以下为文件上传
            @Override
            public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                }
                fileCallback = callback;

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType((acceptType == null || "".equals(acceptType)) ? "image/*" : acceptType);
                startActivityForResult(Intent.createChooser(intent, "选择文件"), REQUEST_CODE_FILE_PICKER);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Handled only on Lollipop and above. Returning false on older versions lets the
                // WebView use its default behaviour.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (filesCallback != null) {
                        filesCallback.onReceiveValue(null);
                    }
                    filesCallback = filePathCallback;

                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    if (fileChooserParams != null && fileChooserParams.getAcceptTypes() != null && fileChooserParams.getAcceptTypes().length > 0) {
                        String acceptType = fileChooserParams.getAcceptTypes()[0];
                        intent.setType("".equals(acceptType) ? "image/*" : acceptType);
                    } else {
                        intent.setType("image/*");
                    }

                    int fileType = fileChooserParams.getMode();
                    // Multiple selection is requested only when the page's input allows multiple
                    // files. The picked items then come back as ClipData and are read in the
                    // REQUEST_CODE_FILE_PICKER branch.
                    if (fileType == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); //设置多图打开
                    }

                    startActivityForResult(Intent.createChooser(intent, "选择文件"), REQUEST_CODE_FILE_PICKER);
                    return true;
                } else {
                    return false;
                }
            }
            // 以上为文件上传

        });

        // 第十二步设置UE接口
        jsBridge.register(new ServerHandler() {

            @Override
            public String getHandlerName() {
                // Page script addresses this handler by the name "zybapp", and every reply passes
                // the same name to callback.invoke.
                return "zybapp";
            }

            @Override
            public void handle(final String data, final ServerCallback callback) {
                // The whole request runs as one Runnable on mainHandler. Every exception inside it
                // is caught at the end and turned into a reply, so the page gets an answer even
                // when parsing or an Android call fails.
                ThreadUtils.postAndWait(mainHandler, new Runnable() {
                    @Override
                    public void run() {
                        // Shared response map. Each successful branch adds res_code 1, a message
                        // and any payload, and the catch block writes res_code 0 instead.
                        Map<String, Object> map = new HashMap<>();

                        try {
                            // The data is a JSON object whose "operation" field selects the
                            // branch, and each branch reads its own fields. For example
                            // {"operation":"doToast","msg":"hi"}. Text that is not valid JSON
                            // makes parseObject throw, which the outer catch reports.
                            JSONObject param = JSON.parseObject(data);

                            String operation = param.getString("operation");
                            if (operation == null || "".equals(operation)) {
                                throw new Exception("参数中operation字段不能为空!");
                            }

                            // 第一步 微信授权
                            if (operation.equals("doWxAppLogin")) { // 微信登录
                                // The WeChat branches only validate fields and hand the callback
                                // to _app. The reply is sent by that code later, not by this
                                // method.
                                String state = param.getString("state");
                                if (state == null || "".equals(state)) {
                                    throw new Exception("参数中state字段不能为空!");
                                }

                                _app.toastShowShort("正在调起微信登录..");
                                _app.weixinOauthBegin(state, callback);

                            }
                            // 第二步 微信分享
                            else if (operation.equals("doWxAppShare")) { // 微信分享
                                String title = param.getString("title");
                                String description = param.getString("description");
                                String thumbImageUrl = param.getString("thumbImageUrl");
                                String webpageUrl = param.getString("webpageUrl");
                                String scene = param.getString("scene");

                                if (title == null || "".equals(title)
                                        || description == null || "".equals(description)
                                        || thumbImageUrl == null || "".equals(thumbImageUrl)
                                        || webpageUrl == null || "".equals(webpageUrl)
                                        || scene == null || "".equals(scene)) {
                                    throw new Exception("参数中title/description/thumbImageUrl/webpageUrl/scene字段不能为空!");
                                }

                                _app.toastShowShort("正在调起微信分享..");
                                _app.weixinShareBegin(title, description, thumbImageUrl, webpageUrl, scene, callback);
                            }
                            // 第三步 微信支付
                            else if (operation.equals("doWxAppPay")) { // 微信支付
                                String appId = param.getString("appId");
                                String nonceStr = param.getString("nonceStr");
                                String packageValue = param.getString("packageValue");
                                String partnerId = param.getString("partnerId");
                                String prepayId = param.getString("prepayId");
                                String sign = param.getString("sign");
                                String timeStamp = param.getString("timeStamp");
                                String extData = param.getString("extData");

                                // All eight fields are required and must be non-empty. The first
                                // missing one makes the whole request fail with a single message
                                // listing every field name.
                                if (appId == null || "".equals(appId)
                                        || nonceStr == null || "".equals(nonceStr)
                                        || packageValue == null || "".equals(packageValue)
                                        || partnerId == null || "".equals(partnerId)
                                        || prepayId == null || "".equals(prepayId)
                                        || sign == null || "".equals(sign)
                                        || timeStamp == null || "".equals(timeStamp)
                                        || extData == null || "".equals(extData)) {
                                    throw new Exception("参数中appId/nonceStr/packageValue/partnerId/prepayId/sign/timeStamp/extData字段不能为空!");
                                }

                                _app.toastShowShort("正在调起微信支付..");
                                _app.weixinPayBegin(appId, nonceStr, packageValue, partnerId,
                                    prepayId, sign, timeStamp, extData, callback);

                            } else if (operation.equals("doAliAppPay")) { // 阿里支付
                                final String payInfo = param.getString("payInfo");
                                if (payInfo == null || "".equals(payInfo)) {
                                    throw new Exception("参数中payInfo字段不能为空!");
                                }

                                String extData = param.getString("extData");
                                if (extData == null || "".equals(extData)) {
                                    throw new Exception("参数中extData字段不能为空!");
                                }
                                // Stored before the payment starts so that payHandler can echo
                                // extData with the success reply. A second doAliAppPay before the
                                // first completes replaces both fields.
                                payExtData = extData;
                                payCallback = callback;

                                Runnable payRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // PayTask.pay runs on its own thread and its result string
                                        // is posted to payHandler as an SDK_PAY_FLAG message, so
                                        // the main looper that runs this request is not held
                                        // during payment.
                                        PayTask alipay = new PayTask(_this);
                                        String result = alipay.pay(payInfo, true);

                                        Message msg = new Message();
                                        msg.what = SDK_PAY_FLAG;
                                        msg.obj = result;
                                        payHandler.sendMessage(msg);
                                    }
                                };

                                // 第四步 调起阿里支付
                                Thread payThread = new Thread(payRunnable);
                                payThread.start();
                            }
                            // 第四步 扫码操作
                            else if (operation.equals("doBarScanOpen")) { // 条码扫描
                                // The reply is sent from onActivityResult when ScanAct returns,
                                // with an empty scanResult if no barcode came back.
                                scanCallback = callback;

                                Intent intent = new Intent(_ctx, ScanAct.class);
                                _this.startActivityForResult(intent, REQ_SCAN_QRCODE);
                            }
                            // 第五步 数据库操作
                            else if (operation.equals("doSqlSelect")) { // 通用SQL查询
                                String sql = param.getString("sql");
                                if (sql == null || "".equals(sql)) {
                                    throw new Exception("参数中sql字段不能为空!");
                                }

                                // Values are bound as parameters rather than joined into the SQL
                                // text, and a missing array becomes an empty Object[]. For example
                                // {"sql":"select * from t where id=?","params":[3]} binds 3 to the
                                // placeholder.
                                JSONArray sqlParams = param.getJSONArray("params"); // 值以参数绑定
                                // The database is opened for each request and closed in finally,
                                // so it is closed even when the query throws. The exception then
                                // reaches the outer catch and is reported as res_code 0.
                                try {
                                    _app.sqlProxyGet().open(_app.getPackageName());

                                    Object sqlInfo = _app.sqlProxyGet().queryAll(null, SqlQuery.of(sql, sqlParams == null ? new Object[0] : sqlParams.toArray()));
                                    map.put("sqlInfo", sqlInfo);
                                } finally {
                                    _app.sqlProxyGet().close();
                                }

                                map.put("res_code", 1);
                                map.put("res_msg", "执行sql查询语句成功");
                                callback.invoke("zybapp",
                                        new MarshallableObject(JSON.toJSONString(map)));


                            } else if (operation.equals("doSqlOther")) { // 通用SQL其他
                                String sql = param.getString("sql");
                                if (sql == null || "".equals(sql)) {
                                    throw new Exception("参数中sql字段不能为空!");
                                }

                                JSONArray sqlParams = param.getJSONArray("params"); // 值以参数绑定
                                try {
                                    _app.sqlProxyGet().open(_app.getPackageName());
                                    // Same open, run and close pattern as doSqlSelect, but through
                                    // execute. Whatever that call returns is passed back to the
                                    // page as sqlInfo.
                                    Object sqlInfo = _app.sqlProxyGet().execute(SqlQuery.of(sql, sqlParams == null ? new Object[0] : sqlParams.toArray()));
                                    map.put("sqlInfo", sqlInfo);
                                } finally {
                                    _app.sqlProxyGet().close();
                                }

                                map.put("res_code", 1);
                                map.put("res_msg", "执行sql其他语句成功");
                                callback.invoke("zybapp",
                                        new MarshallableObject(JSON.toJSONString(map)));

                            }
                            // 第六步 获取客户端信息
                            else if (operation.equals("doToast")) { // 统一Toast提示
                                String msg = param.getString("msg");
                                if (msg == null || "".equals(msg)) {
                                    // An empty or missing msg returns without calling back, so the
                                    // page receives no reply for this request.
                                    return;
                                }
                                _app.toastShowLong(msg);

                                map.put("res_code", 1);
                                map.put("res_msg", "操作成功");
                                callback.invoke("zybapp",
                                        new MarshallableObject(JSON.toJSONString(map)));

                            } else if (operation.equals("doGetClientInfo")) { // 获取客户端信息
                                map.put("res_code", 1);
                                map.put("res_msg", "取得客户端信息成功");
                                map.put("clientIdentity", "YOUR_CLIENT_IDENTITY");
                                map.put("clientSecret", "YOUR_CLIENT_SECRET");
                                // The version comes from the installed package's versionName. The
                                // identity and secret are fixed values written into this class.
                                map.put("clientVersion", _app.getPackageInfo().versionName);

                                callback.invoke("zybapp",
                                        new MarshallableObject(JSON.toJSONString(map)));

                            } else if (operation.equals("doCallPhone")) { // 拨打电话
                                String phone = param.getString("phone");
                                if (phone == null || "".equals(phone)) {
                                    throw new Exception("参数中phone字段不能为空!");
                                }

                                // ACTION_DIAL opens the dialer with the number filled in and does
                                // not place the call itself.
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri
                                        .parse("tel:" + phone));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                                map.put("res_code", 1);
                                map.put("res_msg", "操作成功");
                                callback.invoke("zybapp",
                                        new MarshallableObject(JSON.toJSONString(map)));

                            } else if (operation.equals("doSendSms")) { // 发送短信
                                // smsPhoneOptional may be missing, in which case the URI is just
                                // "smsto:" with no recipient. The message body is required.
                                String smsPhone = param.getString("smsPhoneOptional");
                                if (smsPhone == null) {
                                    smsPhone = "";
                                }

                                String smsContent = param.getString("smsContent");
                                if (smsContent == null || "".equals(smsContent)) {
                                    throw new Exception("参数中smsContent字段不能为空!");
                                }

                                Uri uri = Uri.parse("smsto:" + smsPhone);
                                Intent intent = new Intent(
                                        Intent.ACTION_SENDTO, uri);
                                intent.putExtra("sms_body", smsContent);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                                map.put("res_code", 1);
                                map.put("res_msg", "操作成功");
                                callback.invoke("zybapp",
                                        new MarshallableObject(JSON.toJSONString(map)));

                            }
                            // 第七步 获取客户端配置
                            else if (operation.equals("doGetClientConfig")) { // 获取客户端配置
                                map.put("res_code", 1);
                                map.put("res_msg", "取得客户端配置成功");
                                // Returns the whole configGetInfo() map, so every config key,
                                // including URLs and flags, becomes visible to page script.
                                map.put("clientConfig", _app.configGetInfo());

                                callback.invoke("zybapp",
                                        new MarshallableObject(JSON.toJSONString(map)));

                            } else if (operation.equals("doSetClientKeyValue")) { // 设置客户端键值对
                                String key = param.getString("key");
                                Object val = param.get("value");
                                if (key == null || "".equals(key)) {
                                    throw new Exception("参数中key字段不能为空!");
                                }

                                if (val == null) {
                                    throw new Exception("参数中value字段不能为空!");
                                }


                                // Reads the whole preferences map, adds or replaces one key, and
                                // writes the map back. The value keeps the JSON type fastjson gave
                                // it, for example a Boolean or a String.
                                Map temp = _app.sharedPreferencesGetMap();
                                temp.put(key, val);
                                _app.sharedPreferencesSetMap(temp);

                                map.put("res_code", 1);
                                map.put("res_msg", "设置客户端键值对成功");
                                callback.invoke("zybapp",
                                        new MarshallableObject(JSON.toJSONString(map)));

                            } else if (operation.equals("doGetClientKeyValue")) { // 获取客户端键值对
                                String key = param.getString("key");
                                if (key == null || "".equals(key)) {
                                    throw new Exception("参数中key字段不能为空!");
                                }

                                Map<String, ?> temp = _app.sharedPreferencesGetMap();
                                // A key that is not stored gives null, and fastjson leaves null
                                // map entries out by default, so the reply then has no "value"
                                // field at all.
                                Object val = temp.get(key);

                                map.put("res_code", 1);
                                map.put("res_msg", "取得客户端键值对成功");
                                map.put("value", val);
                                callback.invoke("zybapp",
                                        new MarshallableObject(JSON.toJSONString(map)));

                            }
                            // 第八步 用户相关操作
                            else if (operation.equals("doSetUserFlag")) { // 设置用户标识符
                                String userFlag = param.getString("userFlag");
                                if (userFlag == null || "".equals(userFlag)) {
                                    throw new Exception("参数中userFlag字段不能为空!");
                                }

                                Map temp = _app.sharedPreferencesGetMap();
                                // The user flag is kept in shared preferences under the fixed key
                                // "APP_USER_FLAG". doGetUserFlag returns "" when it is missing,
                                // rather than leaving the field out.
                                temp.put("APP_USER_FLAG", userFlag);
                                _app.sharedPreferencesSetMap(temp);

                                map.put("res_code", 1);
                                map.put("res_msg", "设置用户标识成功");
                                callback.invoke("zybapp",
                                        new MarshallableObject(JSON.toJSONString(map)));

                            } else if (operation.equals("doGetUserFlag")) { // 获取用户标识符
                                Map<String, ?> temp = _app.sharedPreferencesGetMap();
                                String userFlag = (String) temp.get("APP_USER_FLAG");
                                if (userFlag == null) {
                                    userFlag = "";
                                }

                                map.put("res_code", 1);
                                map.put("res_msg", "取得用户标识成功");
                                map.put("userFlag", userFlag);
                                callback.invoke("zybapp",
                                        new MarshallableObject(JSON.toJSONString(map)));


                            }
                            // 第九步 App相关操作
                            else if (operation.equals("doOpenWebview")) { // 打开Webview界面
                                // These locals shadow the fields webUrl and webParams, so opening
                                // a child page does not change this activity's own start URL. The
                                // child activity receives them as web_url and web_params extras
                                // together with the title.
                                String webUrl = param.getString("webUrl");
                                if (webUrl == null || "".equals(webUrl)) {
                                    throw new Exception("参数中webUrl字段不能为空!");
                                }

                                String webParams = param.getString("webParams");
                                if (webParams == null) {
                                    webParams = "";
                                }

                                String title = param.getString("title");
                                if (title == null || "".equals(title)) {
                                    throw new Exception("参数中title字段不能为空!");
                                }

                                Intent newIntent = new Intent(_ctx, MainChildAct.class);
                                newIntent.putExtra("web_url", webUrl);
                                newIntent.putExtra("web_params", webParams);
                                newIntent.putExtra("title", title);
                                _this.startActivity(newIntent);

                                map.put("res_code", 1);
                                map.put("res_msg", "操作成功");
                                callback.invoke("zybapp",
                                        new MarshallableObject(JSON.toJSONString(map)));

                            } else if (operation.equals("doOpenBrowser")) { // 打开浏览器界面
                                String webUrl = param.getString("webUrl");
                                if (webUrl == null || "".equals(webUrl)) {
                                    throw new Exception("参数中webUrl字段不能为空!");
                                }
                                // 指定Action
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                        .parse(webUrl));
                                _this.startActivity(intent);

                                map.put("res_code", 1);
                                map.put("res_msg", "操作成功");
                                callback.invoke("zybapp",
                                        new MarshallableObject(JSON.toJSONString(map)));

                            } else if (operation.equals("doOpenHardwareLayer")) { // 打开系统GPU加速
                                Boolean openHardwareLayer = param.getBoolean("openHardwareLayer");
                                if (openHardwareLayer == null) {
                                    throw new Exception("参数中openHardwareLayer字段不能为空!");
                                }

                                // Switches the WebView between hardware and software layers at
                                // runtime, overriding the hardware layer set in onCreate.
                                if (openHardwareLayer) {
                                    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                                } else {
                                    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                                }

                                map.put("res_code", 1);
                                map.put("res_msg", "操作成功");
                                callback.invoke("zybapp",
                                        new MarshallableObject(JSON.toJSONString(map)));

                            } else if (operation.equals("doSetStatusBarColor")) { // 设置状态栏
                                Boolean statusBarDarkText = param.getBoolean("statusBarDarkText");
                                if (statusBarDarkText == null) {
                                    throw new Exception("参数中statusBarDarkText字段不能为空!");
                                }

                                // The colour is read as a signed 32-bit ARGB int, so the page must
                                // send the signed value. For example, opaque white 0xFFFFFFFF must
                                // be sent as -1.
                                Integer statusBarColor = param.getInteger("statusBarColor");
                                if (statusBarColor == null) {
                                    throw new Exception("参数中statusBarColor字段不能为空!");
                                }

                                // The status bar is made translucent and the content is fitted to
                                // system windows before the text shade and colour are applied.
                                StatusBarUtil.setTranslucent(_this, true);
                                StatusBarUtil.fitSystemWindows(_this);
                                if (statusBarDarkText) {
                                    StatusBarUtil.setDarkText(_this, true);
                                } else {
                                    StatusBarUtil.setDarkText(_this, false);
                                }

                                StatusBarUtil.setColor(_this, statusBarColor);

                                map.put("res_code", 1);
                                map.put("res_msg", "操作成功");
                                callback.invoke("zybapp",
                                        new MarshallableObject(JSON.toJSONString(map)));

                            }
                            // 第十步 消息推送服务
                            else if (operation.equals("doSetUmengPushEnabled")) { // 启用推送消息服务
                                // The push branches only delegate to _app and report success. A
                                // failure inside those calls reaches the outer catch only if it
                                // throws.
                                _app.umengEnablePush();

                                map.put("res_code", 1);
                                map.put("res_msg", "启用推送成功");
                                callback.invoke("zybapp",
                                    new MarshallableObject(JSON.toJSONString(map)));
                            }
                            else if (operation.equals("doSetUmengPushDisabled")) { // 禁用推送消息服务
                                _app.umengDisablePush();

                                map.put("res_code", 1);
                                map.put("res_msg", "禁用推送成功");
                                callback.invoke("zybapp",
                                        new MarshallableObject(JSON.toJSONString(map)));

                            }
                            else if (operation.equals("doGetUmengPushStatus")) { // 取得消息推送服务状态
                                boolean enabled = _app.umengIsEnabled();

                                map.put("res_code", 1);
                                map.put("res_msg", "取得推送启用状态成功");
                                map.put("isPushEnabled", Boolean.valueOf(enabled));
                                callback.invoke("zybapp",
                                        new MarshallableObject(JSON.toJSONString(map)));

                            }
                            // 第十一步 消息推送别名
                            else if (operation.equals("doSetUmengPushAlias")) { // 绑定推送客户端别名
                                String alias = param.getString("alias");
                                if (alias == null || "".equals(alias)) {
                                    throw new Exception("参数中alias字段不能为空!");
                                }

                                String aliasType = param.getString("aliasType");
                                if (aliasType == null || "".equals(aliasType)) {
                                    throw new Exception("参数中aliasType字段不能为空!");
                                }

                                // Both alias and aliasType are required and are passed on
                                // unchanged.
                                _app.umengBindClientAlias(alias, aliasType);

                                map.put("res_code", 1);
                                map.put("res_msg", "绑定推送客户端别名成功");
                                callback.invoke("zybapp",
                                        new MarshallableObject(JSON.toJSONString(map)));

                            }
                            // 第十二步 消息推送Token
                            else if (operation.equals("doGetUmengPushDeviceToken")) { // 取得推送消息deviceToken
                                String deviceToken = _app.umengGetDeviceToken();

                                map.put("res_code", 1);
                                map.put("res_msg", "取得推送设备Token成功");
                                map.put("deviceToken", deviceToken);
                                callback.invoke("zybapp",
                                        new MarshallableObject(JSON.toJSONString(map)));

                            }
                            // 第十三步 操作图片
                            else if (operation.equals("doGetPicture")) { // 获取本地相册图片
                                // The local needCrop shadows the field, which is why the field is
                                // set through MainAct.this. Dialog position 0 starts takePhoto and
                                // position 1 starts pickPhoto. If the dialog is dismissed without
                                // a choice, pictureCallback stays set and no reply is sent.
                                Boolean needCrop = param.getBoolean("needCrop");
                                if (needCrop == null) {
                                    throw new Exception("参数中needCrop字段不能为空!");
                                }

                                MainAct.this.needCrop = needCrop.booleanValue();
                                pictureCallback = callback;

                                _app.dialogSelect(_ctx, new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        if (position == 0) {
                                            takePhoto();
                                        } else if (position == 1) {
                                            pickPhoto();
                                        }
                                    }
                                }, "选择头像", new Object[]{"拍照上传", "从本地相册选择"});
                            }

                            // 第十四步 屏幕截屏
                            else if (operation.equals("doCaptureScreen")) { // 客户端截屏
                                Boolean needSave = param.getBoolean("needSave");
                                if (needSave == null) {
                                    throw new Exception("参数中needSave字段不能为空!");
                                }

                                // The captured screen is scaled with imageScaleBitmap to the 500
                                // by 800 bounds, saved under "capture" only when needSave is true,
                                // and returned as a Base64 PNG string. The scaled bitmap is
                                // recycled only after it has been encoded.
                                Bitmap screenBitmap = _app.imageCaptureScreen(_this);

                                Bitmap compressBitmap = _app.imageScaleBitmap(screenBitmap,
                                    500, 800);

                                if (needSave) {
                                    _app.imageSaveToFile("capture", compressBitmap);
                                }

                                String valueStr = _app.imageConvertBase64(compressBitmap,
                                    Bitmap.CompressFormat.PNG, 80);

                                compressBitmap.recycle();

                                map.put("res_code", 1);
                                map.put("res_msg", "进行屏幕截图成功");
                                map.put("screenBase64Str", valueStr);
                                callback.invoke("zybapp",
                                        new MarshallableObject(JSON.toJSONString(map)));

                            }
                            // 第十五步 传感器服务操作
                            else if (operation.equals("doSetAccelerometerSensor")) { // 加速度传感器
                                Boolean sensorAccelerometerEnabled = param.getBoolean("sensorAccelerometerEnabled");
                                if (sensorAccelerometerEnabled == null) {
                                    throw new Exception("参数中sensorAccelerometerEnabled字段不能为空!");
                                }

                                // Only stores the flag. The listener registered in onStart keeps
                                // running and checks the flag on each reading.
                                accelerometerEnabled = sensorAccelerometerEnabled.booleanValue();

                                map.put("res_code", 1);
                                map.put("res_msg", "设置加速度传感器状态成功");
                                callback.invoke("zybapp",
                                        new MarshallableObject(JSON.toJSONString(map)));

                            } else if (operation.equals("doSetGpsLocation")) { // GPS定位服务
                                Boolean gpsLocationEnabled = param.getBoolean("gpsLocationEnabled");
                                if (gpsLocationEnabled == null) {
                                    throw new Exception("参数中gpsLocationEnabled字段不能为空!");
                                }

                                // Enabling asks gpsHelper to open GPS when it is off. Disabling
                                // only clears the flag, and the updates requested in onStart
                                // continue until onStop.
                                gpsEnabled = gpsLocationEnabled.booleanValue();
                                if (gpsEnabled && !gpsHelper.isGpsOpen()) {
                                    gpsHelper.openGps();
                                }

                                map.put("res_code", 1);
                                map.put("res_msg", "设置GPS定位状态成功");
                                callback.invoke("zybapp",
                                        new MarshallableObject(JSON.toJSONString(map)));

                            } else if (operation.equals("doGetGpsSensorStatus")) { // 判断GPS传感器是否打开
                                // Reports whether GPS is currently on, whatever gpsEnabled says.
                                boolean gpsStatus = gpsHelper.isGpsOpen();

                                map.put("res_code", 1);
                                map.put("gpsSensorStatus", Boolean.valueOf(gpsStatus));
                                map.put("res_msg", "取得GPS传感器状态成功");
                                callback.invoke("zybapp",
                                        new MarshallableObject(JSON.toJSONString(map)));

                            } else if (operation.equals("doSetBaiduLocation")) { // wifi定位服务
                                Boolean baiduLocationStatus = param.getBoolean("baiduLocationEnabled");
                                if (baiduLocationStatus == null) {
                                    throw new Exception("参数中baiduLocationEnabled字段不能为空!");
                                }

                                // The flag is stored before the configuration, so location results
                                // that arrive later are forwarded. coorType is required only when
                                // enabling.
                                baiduLocationEnabled = baiduLocationStatus.booleanValue();
                                if (baiduLocationEnabled) {
                                    String coorType = param.getString("coorType");
                                    if (coorType == null || "".equals(coorType)) {
                                        throw new Exception("参数中coorType字段不能为空!");
                                    }

                                    // The permission request does not wait for the user's answer,
                                    // and the client is configured right after it whether or not
                                    // the permission is granted yet.
                                    if (LocationPermission.isGranted(_this) == false) {
                                        LocationPermission.request(_this);
                                    }

                                    LocationClientOption option = new LocationClientOption();
                                    option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
                                    option.a(coorType);
                                    option.a(1000);
                                    option.a(true);
                                    option.b(true);
                                    option.c(true);
                                    option.d(false);
                                    option.e(false);
                                    option.g(false);
                                    option.f(false);
                                    option.h(true);
                                    baiduLocationClient.setLocOption(option);
                                    baiduLocationClient.b();
                                } else {
                                    baiduLocationClient.c();
                                }

                                map.put("res_code", 1);
                                map.put("res_msg", "设置百度定位状态成功");
                                callback.invoke("zybapp",
                                        new MarshallableObject(JSON.toJSONString(map)));

                            }
                            // 第十六步 手机震动功能
                            else if (operation.equals("doPhoneVibrate")) { // 手机开始震动
                                // Duration in milliseconds, for example 500 gives half a second of
                                // vibration. A missing value fails the request.
                                Long timeMills = param.getLong("timeMills");
                                if (timeMills == null) {
                                    throw new Exception("参数中timeMills字段不能为空!");
                                }

                                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                                vibrator.vibrate(timeMills.longValue());

                                map.put("res_code", 1);
                                map.put("res_msg", "触发手机震动成功");
                                callback.invoke("zybapp",
                                        new MarshallableObject(JSON.toJSONString(map)));

                            }
                            // 第十七步 录播语音功能
                            else if (operation.equals("doStartRecordAudio")) { // 手机开始录音
                                // All three permissions must already be granted. The first one
                                // that is not makes the request fail with the permission message
                                // before any recorder is created.
                                if (!requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                                        || !requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        || !requestPermission(Manifest.permission.RECORD_AUDIO)) {
                                    throw new Exception("请授权 录音与外部存储读写权限");
                                }

                                // A recording that is still running is stopped and released first,
                                // so starting again replaces it rather than running two recorders.
                                if (recorder != null) {
                                    recorder.stop();
                                    recorder.reset();
                                    recorder.release();
                                    recorder = null;
                                }

                                String podcastsPath = _app.externalStorageGetPrivatePath(Environment.DIRECTORY_PODCASTS)
                                        .getAbsolutePath();
                                recordPath = podcastsPath + "record.amr";

                                // The recorder is set up in the order MediaRecorder requires:
                                // audio source, then output format, then output file and encoder,
                                // then prepare and start. Changing that order makes these calls
                                // throw, which is reported as res_code 0.
                                recorder = new MediaRecorder();
                                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                                recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                                recorder.setOutputFile(recordPath);
                                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                                recorder.prepare();
                                recorder.start();

                                map.put("res_code", 1);
                                map.put("res_msg", "开始手机录音成功");
                                callback.invoke("zybapp",
                                        new MarshallableObject(JSON.toJSONString(map)));

                            } else if (operation.equals("doStopRecordAudio")) { // 手机停止录音
                                // With an active recorder, the file is read back and returned as
                                // amrBase64Str. Without one the reply still reports success, but
                                // amrBase64Str is absent.
                                if (recorder != null) {
                                    recorder.stop();
                                    recorder.reset();
                                    recorder.release();
                                    recorder = null;

                                    String valueStr = _app.base64ConvertFromFile(recordPath);

                                    map.put("amrBase64Str", valueStr);

                                    recordPath = null;
                                }

                                map.put("res_code", 1);
                                map.put("res_msg", "停止手机录音成功");
                                callback.invoke("zybapp",
                                        new MarshallableObject(JSON.toJSONString(map)));

                            } else if (operation.equals("doStartPlayAudio")) { // 手机开始播放录音
                                String amrBase64Str = param.getString("amrBase64Str");
                                if (amrBase64Str == null || "".equals(amrBase64Str)) {
                                    throw new Exception("参数中amrBase64Str字段不能为空!");
                                }

                                // Any earlier playback is stopped and released before the Base64
                                // data is written to play.amr and played, so only one player is
                                // held at a time.
                                if (player != null) {
                                    player.stop();
                                    player.release();
                                    player = null;
                                }

                                String podcastsPath = _app.externalStorageGetPrivatePath(Environment.DIRECTORY_PODCASTS)
                                        .getAbsolutePath();

                                playPath = podcastsPath + "play.amr";

                                _app.base64ConvertToFile(playPath, amrBase64Str);

                                player = new MediaPlayer();
                                player.setDataSource(playPath);
                                // prepare runs synchronously on the main looper before start. A
                                // file that cannot be decoded throws here and is reported as
                                // res_code 0.
                                player.prepare();
                                player.start();

                                map.put("res_code", 1);
                                map.put("res_msg", "开始播放录音成功");
                                callback.invoke("zybapp",
                                        new MarshallableObject(JSON.toJSONString(map)));

                            } else if (operation.equals("doStopPlayAudio")) { // 手机停止播放录音
                                // Stopping with no active player still reports success.
                                if (player != null) {
                                    player.stop();
                                    player.release();
                                    player = null;
                                    playPath = null;
                                }

                                map.put("res_code", 1);
                                map.put("res_msg", "停止播放录音成功");
                                callback.invoke("zybapp",
                                        new MarshallableObject(JSON.toJSONString(map)));
                            }

                            // 第十八步 用户退出登录
                            else if (operation.equals("doUserLogout")) { // 用户退出登录
                                // All cookies are removed and synced before reloadPage, which also
                                // clears cache, history and form data, so the start page loads
                                // with no session.
                                CookieSyncManager.createInstance(_ctx);
                                CookieManager cookieManager = CookieManager.getInstance();
                                cookieManager.removeAllCookie();
                                CookieSyncManager.getInstance().sync();
                                reloadPage();

                                map.put("res_code", 1);
                                map.put("res_msg", "用户退出登录成功");
                                callback.invoke("zybapp",
                                        new MarshallableObject(JSON.toJSONString(map)));

                            }
                            // 第十九步 退出APP进程
                            else if (operation.equals("doAppQuit")) { // 退出APP进程
                                // finish is followed by System.exit(0), which ends the whole
                                // process.
                                _this.finish();
                                System.exit(0);

                                map.put("res_code", 1);
                                map.put("res_msg", "结束APP进程成功");
                                callback.invoke("zybapp",
                                        new MarshallableObject(JSON.toJSONString(map)));


                            } else {
                                // An operation name that matches no branch becomes a failure reply
                                // with this message.
                                throw new Exception("您所指定的操作类型 在安卓系统中暂不支持!");
                            }
                        } catch (Throwable e) {
                            map.put("res_code", 0);
                            map.put("res_msg", "操作失败 " + e.getMessage());

                            callback.invoke("zybapp",
                                    new MarshallableObject(JSON.toJSONString(map)));

                        }
                    }
                });
            }
        });

        // 第十三步初始化传感器服务
        gpsHelper = GpsHelper.getInstance(this);

        // 第十四步初始化百度定位服务
        baiduLocationClient = new LocationClient(_app);
        baiduLocationClient.b(new b_2() {

            @Override
            public void a(final BDLocation location) {
                // Locations that arrive while baiduLocationEnabled is false are dropped.
                if (baiduLocationEnabled) {
                    // The location is serialised with fastjson, placed inside a single-quoted JS
                    // string and parsed with window.JSON.parse in the page.
                    webView.loadUrl("javascript:("
                        + "function(){"
                        + "\ttry{"
                        + "\t    window.onNotifyBaiduLocationEvent(window.JSON.parse('"
                        + JSON.toJSONString(location) + "'));"
                        + "\t}catch(e){"
                        + "\t    window.console.log('未定义window.onNotifyBaiduLocationEvent Wifi定位事件通知接口!');"
                        + "\t}"
                        + "})()");
                }
            }
        });

        // 第十五步重载默认界面
        reloadPage();
    }

    // 收到新的Intent时 更新Intent并重载页面
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // The new intent is stored so that onPageFinished of the reload can read its push
        // parameters, then the start page is loaded again.
        setIntent(intent);
        reloadPage();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The listener is created and registered on every onStart and unregistered in onStop, so
        // it is active only while the activity is visible. SENSOR_DELAY_UI sets a moderate
        // reporting rate.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null) {
                accelerometerListener = new SensorEventListener() {

                    @Override
                    public void onSensorChanged(SensorEvent event)
                    {
                        float X_lateral;
                        float Y_longitudinal;
                        float Z_vertical;
                        int sensorType = event.sensor.getType();
                        switch (sensorType) {
                            case Sensor.TYPE_ACCELEROMETER: {

                                // Accelerometer values are x, y and z in m/s². For example, a
                                // phone lying flat gives about (0.0, 0.0, 9.8) and produces
                                // window.onNotifyAccelerometerEvent(0.0,0.0,9.8), since floats are
                                // joined into the script as decimal text.
                                X_lateral = event.values[0];
                                Y_longitudinal = event.values[1];
                                Z_vertical = event.values[2];

                                if (accelerometerEnabled) {
                                    webView.loadUrl("javascript:("
                                            + "function(){"
                                            + "\ttry{"
                                            + "\t    window.onNotifyAccelerometerEvent("
                                            + X_lateral
                                            + ","
                                            + Y_longitudinal
                                            + ","
                                            + Z_vertical
                                            + ");"
                                            + "\t}catch(e){"
                                            + "\t    window.console.log('未定义window.onNotifyAccelerometerEvent加速度事件通知接口!');"
                                            + "\t}"
                                            + "})()");
                                }

                                break;
                            }
                        }
                    }

                    @Override
                    public void onAccuracyChanged(Sensor sensor, int accuracy)
                    {

                    }

                };

                sensorManager.registerListener(accelerometerListener, sensor, SensorManager.SENSOR_DELAY_UI);
            }
        }

        // GPS updates are requested in each onStart and removed in onStop. Both callbacks below
        // forward data only while gpsEnabled is set.
        gpsHelper.requestUpdates(new LocationCallback() {
            @Override
            public void onLocationUpdate(Location location) {
                if (location != null && gpsEnabled) {
                    webView.loadUrl("javascript:("
                            + "function(){"
                            + "\ttry{"
                            + "\t    window.onNotifyGpsLocationEvent(window.JSON.parse('"
                            + JSON.toJSONString(location) + "'));"
                            + "\t}catch(e){"
                            + "\t    window.console.log('未定义window.onNotifyGpsLocationEvent GPS事件通知接口!');"
                            + "\t}"
                            + "})()"
                    );
                }
            }

            @Override
            public void onStatusUpdate(String provider, int status, Bundle extras) {
                if (gpsEnabled) {
                    String jsStatus;
                    // AVAILABLE is reported to the page as "normal". Every other provider status,
                    // such as temporarily unavailable or out of service, is reported as "invalid".
                    if (LocationProvider.AVAILABLE == status) {
                        jsStatus = "normal";
                    } else {
                        jsStatus = "invalid";
                    }

                    webView.loadUrl("javascript:("
                            + "function(){"
                            + "\ttry{"
                            + "\t    window.onNotifyGpsStatusEvent('"
                            + jsStatus
                            + "');"
                            + "\t}catch(e){"
                            + "\t    window.console.log('未定义window.onNotifyGpsStatusEvent GPS状态通知接口!');"
                            + "\t}"
                            + "})()"
                    );
                }
            }

            @Override
            public void onProviderEvent(int event) {
            }
        });
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (webView != null) {
            // Paired with resumeTimers in onResume, so page timers and JavaScript are held while
            // the activity is not in the foreground.
            webView.pauseTimers();
        }
    }

    // onStart中注册的监听在onStop中移除
    @Override
    protected void onStop()
    {
        super.onStop();

        // The null check covers devices with no accelerometer, where onStart never created or
        // registered a listener.
        if (sensorManager != null && accelerometerListener != null) {
            sensorManager.unregisterListener(accelerometerListener);
        }

        gpsHelper.removeUpdates();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (webView != null) {
            webView.resumeTimers();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The WebView is destroyed before the bridge that was built on it. The receiver, the Baidu
        // client and any recorder or player are then released.
        if (webView != null) {
            webView.destroy();
            jsBridge.destroy();
        }

        unregisterReceiver(downloadReceiver);
        baiduLocationClient.c();
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
    }

    // 当前系统窗口的键盘回调事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With "refresh_on_backkey" on, back always reloads the current page and never
            // navigates back or exits.
            Boolean refreshOnBackKey = (Boolean) _app.configGetInfo().get("refresh_on_backkey");

            if (refreshOnBackKey != null && true == refreshOnBackKey.booleanValue()) {
                // 刷新整个页面
                if (webView != null) {
                    webView.reload();
                    return false;
                }
            }

            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return false;
            }

            // At the root page the first back press only starts a 2000 ms window. A Timer thread
            // resets exitPending when it ends, and a second press inside the window finishes the
            // activity. A new Timer is created for each first press.
            if (!exitPending) {
                exitPending = true;
                _app.toastShowLong("再按一次退出应用..");
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 2000L);
            } else {
                finish();
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Menu presses are not handled. This branch and the final return both report the key
            // as unhandled.
            return false;
        }

        return false;
    }

    protected void reloadPage()
    {
        // 清理浏览器的缓存记录
        webView.stopLoading();
        webView.clearView();
        webView.clearHistory();
        needClearHistory = true;
        webView.clearCache(true);
        webView.clearFormData();

        // 重载客户端页面
        if (webUrl == null) {
            // With no resolved start URL only the clearing happens and the WebView stays empty.
            return;
        }

        // An empty or null webParams loads the URL with GET. Otherwise the URL is requested with
        // POST and the bytes of webParams as the body.
        if (this.webParams == null || this.webParams.equals("")) {
            webView.loadUrl(webUrl);
        } else {
            webView.postUrl(webUrl, EncodingUtils.getBytes(webParams, "BASE64"));
        }
    }

    /**
     * 拍照
     */
    private void takePhoto() {
        /**
         * path为存放图片的路径
         */
        photoFile = new File(Environment.getExternalStorageDirectory().getPath(), System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); // 调用android的拍照功能
        /**
         * 7.0 以上通过FileProvider传递照片地址
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Uri uriForFile = FileProvider.getUriForFile(this, _app.getPackageName(), photoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        }
        startActivityForResult(intent, CAMERA_REQUEST_CODE);
    }

    /**
     * 从相册选择 ，多图的关闭了
     */
    private void pickPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");//相片类型
        startActivityForResult(intent, ALBUM_REQUEST_CODE);
    }

    /**
     * 处理选中的图片 需要裁剪时调起系统裁剪 否则直接读取图片
     */
    private void handlePickedUri(Uri uri) {
        // With needCrop set, the system crop activity is asked for a 1:1 crop of 300 by 300 pixels
        // returned as a bitmap in the "data" extra, and the result comes back under
        // CROP_REQUEST_CODE.
        if (needCrop) {
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            cropIntent.setDataAndType(uri, "image/*");
            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("outputX", 300);
            cropIntent.putExtra("outputY", 300);
            cropIntent.putExtra("return-data", true); // 将数据保存在Bitmap中
            startActivityForResult(cropIntent, CROP_REQUEST_CODE);
        } else {
            try {
                // Without cropping, the image is decoded here and passed to onActivityResult as a
                // "data" extra under CROP_REQUEST_CODE. That branch ignores the result code, so
                // RESULT_CANCELED still leads to scaling and the Base64 reply, while the save step
                // is skipped because needCrop is false.
                InputStream is = getContentResolver().openInputStream(uri);
                //选择过后的图片bitmap
                Bitmap mBitmap = BitmapFactory.decodeStream(is);
                is.close();

                Intent data = new Intent(); // 重新封装数据
                data.putExtra("data", mBitmap); // 传递图片bitmap
                onActivityResult(CROP_REQUEST_CODE, RESULT_CANCELED, data);
            } catch (Exception e) {
                // A failure to open or decode the image shows a toast and answers a pending
                // pictureCallback with res_code 0, so the page is not left waiting.
                _app.toastShowLong("读取图片文件失败:" + uri.toString());
                if (pictureCallback != null) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("res_code", 0);
                    map.put("res_msg", "读取图片文件失败");
                    pictureCallback.invoke("zybapp", new MarshallableObject(JSON.toJSONString(map)));
                    pictureCallback = null;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        String valueStr;
        Map<String, Object> map;
        Bitmap compressBitmap;

        switch (requestCode) {
            case REQ_SCAN_QRCODE: {
                if (scanCallback != null) {
                    // A missing result intent or barCode extra, for example when the scan is
                    // cancelled, is reported as success with an empty scanResult.
                    if (data != null && data.getStringExtra("barCode") != null) {
                        valueStr = data.getStringExtra("barCode");
                    } else {
                        valueStr = "";
                    }

                    map = new HashMap<String, Object>();
                    map.put("res_code", 1);
                    map.put("res_msg", "取得扫码结果成功");
                    map.put("scanResult", valueStr);
                    scanCallback.invoke("zybapp",
                            new MarshallableObject(JSON.toJSONString(map)));

                    scanCallback = null;
                }
                break;
            }
            case ALBUM_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // Only RESULT_OK reaches handlePickedUri. A cancelled pick sends no reply, and
                    // pictureCallback stays set.
                    Uri uri = data.getData();
                    handlePickedUri(uri);
                }
                break;
            case CAMERA_REQUEST_CODE:
                // The camera returns no Uri of its own, so the Uri is built again from photoFile
                // in the same form that takePhoto passed as EXTRA_OUTPUT.
                if (resultCode == RESULT_OK) { //当取消拍照的时候返回的resultCode是0
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri uriForFile = FileProvider.getUriForFile(this, _app.getPackageName(), photoFile);
                        handlePickedUri(uriForFile);
                    } else {
                        handlePickedUri(Uri.fromFile(photoFile));
                    }
                }
                break;
            case CROP_REQUEST_CODE:
                //获取裁剪后的图片
                if (data == null) {
                    return;
                }
                Bundle extras = data.getExtras();
                if (extras != null) {
                    Bitmap copyBitmap = extras.getParcelable("data");
                    // The bitmap is scaled with imageScaleBitmap to the 500 by 800 bounds and
                    // stored under "crop" only when it came from the crop activity. It is then
                    // encoded as Base64 PNG for the pending callback and recycled afterwards.
                    compressBitmap = _app.imageScaleBitmap(copyBitmap, 500, 800);
                    if (needCrop) {
                        _app.imageSaveToFile("crop", compressBitmap);
                    }

                    if (pictureCallback != null) {
                        valueStr = _app.imageConvertBase64(compressBitmap,
                                Bitmap.CompressFormat.PNG, 80);

                        map = new HashMap<>();
                        map.put("res_code", 1);
                        map.put("res_msg", "取得图片成功");
                        map.put("pictureBase64Str", valueStr);
                        pictureCallback.invoke("zybapp",
                                new MarshallableObject(JSON.toJSONString(map)));

                        pictureCallback = null;
                    }
                    compressBitmap.recycle();
                }
                break;

            case REQUEST_CODE_FILE_PICKER:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // fileCallback is checked before filesCallback, so when both are pending
                        // the single-Uri callback is answered first.
                        if (fileCallback != null) {
                            fileCallback.onReceiveValue(data.getData());
                            fileCallback = null;
                        } else if (filesCallback != null) {
                            Uri[] results = null;
                            try {
                                // A single pick arrives as the intent's data string. A multiple
                                // pick arrives as ClipData, one Uri per item, so three chosen
                                // files give an array of three. Any exception while reading them
                                // is swallowed and null is delivered instead.
                                String dataString = data.getDataString();
                                if (dataString != null) {
                                    results = new Uri[]{Uri.parse(dataString)};
                                } else {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        if (data.getClipData() != null) {
                                            final int numSelectedFiles = data.getClipData().getItemCount();
                                            results = new Uri[numSelectedFiles];
                                            for (int i = 0; i < numSelectedFiles; i++) {
                                                results[i] = data.getClipData().getItemAt(i).getUri();
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ignored) {
                            }

                            filesCallback.onReceiveValue(results);
                            filesCallback = null;
                        }
                    }
                } else {
                    // A cancelled picker still completes the pending callback with null. Otherwise
                    // the WebView would keep waiting and refuse to open the chooser again.
                    if (fileCallback != null) {
                        fileCallback.onReceiveValue(null);
                        fileCallback = null;
                    } else if (filesCallback != null) {
                        filesCallback.onReceiveValue(null);
                        filesCallback = null;
                    }
                }
                break;
        }
    }

    // Called with each page title from onReceivedTitle. It does nothing here and is protected so a
    // subclass can override it, for example to show the title in its own header.
    protected void onPageTitleReceived(String title) {}
}
