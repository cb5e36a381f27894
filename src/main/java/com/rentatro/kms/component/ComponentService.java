/*
 * Acts as the single hub between the host app, the React Native component container and the xsdk
 * plugins. Host code calls entry points such as doLogin, doPay or showUserCenterView; each stores
 * the caller's callback, shows the container and sends a named event to the JavaScript side
 * through ComponentReactEventModule. Results come back through methods such as onLoginSuccess or
 * replaceOrderSuccess, which forward them to the stored callbacks and close the container.
 * initComponentService must run first, because it sets the Activity and creates the ComponentView
 * that most other methods use. All state lives in the one instance from getInstance, and UI work
 * is moved to the main thread with runOnUiThread or the static Handler.
 */
package com.rentatro.kms.component;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowInsets;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.rentatro.kms.component.analytic.AnalyticsService;
import com.rentatro.kms.component.logdog.ComponentAttribute;
import com.rentatro.kms.component.logdog.LogdogProxy;
import com.rentatro.kms.component.module.ComponentReactEventModule;
import com.rentatro.kms.component.module.XsdkActionCallback;
import com.rentatro.kms.component.notice.NoticeService;
import com.rentatro.kms.component.pay.PayController;
import com.rentatro.kms.component.remote.config.RemoteConfigService;
import com.rentatro.kms.component.view.ComponentView;
import com.rentatro.kms.component.web.WebViewLandscape;
import com.rentatro.kms.component.web.WebViewPortrait;
import com.rentatro.kms.core.CoreWrapper;
import com.rentatro.kms.logdog.LogdogLevel;
import com.rentatro.xsdk.AgentManager;
import com.rentatro.xsdk.InitCallback;
import com.rentatro.xsdk.InterfaceAnalytics;
import com.rentatro.xsdk.InterfaceCrash;
import com.rentatro.xsdk.InterfaceIAP;
import com.rentatro.xsdk.InterfaceService;
import com.rentatro.xsdk.InterfaceUser;
import com.rentatro.xsdk.PluginWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ComponentService {
    public static String MODULE_NAME = "Component";
    /**
     * Sent as the version field of every log record this class writes.
     */
    public static String VERSION = "1.1.3";

    /**
     * Created by getInstance on first use and then reused, so every caller shares this instance
     * and all of its fields.
     */
    static ComponentService mComponentService;
    //log对象
    private LogdogProxy mLogdog = new LogdogProxy();

    //页面跳转消息
    private final HashMap<String, WritableMap> events = new HashMap<>();

    /**
     * Stays empty until setDeviceId is called; nothing in this class derives it.
     */
    String mDeviceId = "";

    /**
     * Cached entry scene; getSpm fills it from manifest meta-data only while it is empty.
     */
    String mSpm = "";

    //你可以通过此方式换颜色
    String mBackgroundColor = "";

    private Activity mActivity;

    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * first initializes this class; the show and close helpers post their UI work here.
     */
    private static final Handler handler = new Handler();

    /**
     * Created in initComponentService; methods that use it without a null check need that call to
     * have run first.
     */
    ComponentView mComponentView;

    /**
     * checkUpdate and doCheckVersionManifest replace it whenever they get a non-null callback, but
     * downloadWithInstall and startWatchNetSpeed set it only when none is stored yet.
     */
    AppManagerCallback mAppManagerCallback;

    /**
     * Replaced by doPay and by the three-argument replaceOrder, so payment and replace-order
     * results go to whichever callback was stored last.
     */
    IAPActionCallback mIapCallback;

    /**
     * Stored by doLogin; login, token refresh, real-name, anti-addiction and logout results are
     * all delivered to it.
     */
    AuthActionCallback mAuthCallback;

    /**
     * Set by showUserCenterView and notified by LogoutCallback.
     */
    UserActionCallback mUserCallback;

    /**
     * Created and registered with PluginWrapper in initXsdkActionCallback.
     */
    XsdkActionCallback mCallback;

    //是否正在刷新token
    boolean mRefreshingToken = false;

    /**
     * Set from the doLogin argument; the same flag is also sent to the JavaScript side.
     */
    boolean mAutoLogin = false;

    /**
     * Cache for isNewBie: it keeps the last value read from mPayInfo even if the key later
     * disappears.
     */
    private boolean isNewBie = false;

    private boolean isReplaceOrder = false;

    //记录当前屏幕旋转角度
    private int currentRotation = Surface.ROTATION_90;

    /**
     * In dp, rounded up by pxToDp; it stays 0 until initScreenSize runs.
     */
    private int screenWidth = 0;

    private int screenHeight = 0;

    //当前屏幕方向 0代表横屏 1代表竖屏
    private int orientation = 0;

    //第三方登录开始时间
    private long startThirdLoginTime = 0;

    //判断是否是在登录中
    boolean isLogining = false;

    //判断是否登录成功
    public boolean  isLogin = false;

    /**
     * Read by isNewBie under the key newbie, whose value must be a Boolean for the cast there.
     */
    private HashMap<String,Object> mPayInfo = new HashMap<>();

    /**
     * Filled by setRegisterEventId from the developer info; while it is empty, doRegisterEvent
     * logs nothing.
     */
    private String strRegisterEventId = "";

    /**
     * Real-name result stored by onCheckRealNameSuccess; setUserInfo adds its id_card_no entry to
     * the user info event when the map is not empty.
     */
    private HashMap<String,String> realNameInfo = new HashMap<>();

    /**
     * The one pending play-time Timer; stopPlayTimeTimer cancels it but keeps the reference.
     */
    private Timer timer;

    /**
     * True while the user center is shown; showUserCenterView and tryCloseUserView change it on
     * the handler thread.
     */
    private boolean mIsShowUser = false;

    /**
     * Cached OAID; getOAID reads shared preferences only while this is empty.
     */
    private String OAID = "";

    /**
     * Updated by setForeground; the play-time timer checks it to choose between firing the
     * callback now and deferring it.
     */
    private boolean mIsForeground = true;

    /**
     * Set by the timer when it expires in the background; callers read it with isNeedAntiAddiction
     * and reset it with setNeedAntiAddiction.
     */
    private boolean mNeedAntiAddiction = false;

    /**
     * No locking: the first call creates the instance and later calls return the same one.
     */
    public static ComponentService getInstance() {
        if (mComponentService == null) {
            mComponentService = new ComponentService();
        }
        return mComponentService;
    }

    /**
     * Stores the current wall-clock time in milliseconds; getStartThirdLoginTime returns it, or 0
     * if it was never set.
     */
    public void setStartThirdLoginTime(){
        startThirdLoginTime = System.currentTimeMillis();
    }

    public long getStartThirdLoginTime(){
        return startThirdLoginTime;
    }
    public void log(ComponentAttribute attribute) {
        mLogdog.log(attribute);
    }

    public int getScreenWidth(){
        return screenWidth;
    }
    public int getScreenHeight(){
        return screenHeight;
    }

    /**
     * getRealMetrics gives the full physical display, including system bars, and both sides are
     * converted to dp; mActivity must already be set.
     */
    private void initScreenSize(){
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        screenWidth = pxToDp(dm.widthPixels);
        screenHeight = pxToDp(dm.heightPixels);
    }

    //初始化KMS的全局层面
    public void initComponentService(Activity activity) {
        // Order matters: mActivity is assigned before initOrientation and initScreenSize, which
        // both read it, and the ComponentView is built before the other services start.
        mLogdog.log(ComponentAttribute.Builder.newBuilder(LogdogLevel.INFO, VERSION)
                .setOperation("initComponentService").build());
        mActivity = activity;
        //初始化屏幕方向
        initOrientation();
        //初始化屏幕尺寸
        initScreenSize();
        //初始化组件容器
        mComponentView = new ComponentView(activity);
        mComponentView.initComponentView(activity);
        //初始化公告插件
        NoticeService.getInstance().initNoticeService(mActivity);
        //初始化分析插件
        AnalyticsService.getInstance().initAnalyticService();
        //初始化远程设置插件
        RemoteConfigService.getInstance().initRemoteConfigService(mActivity);
        //初始化XSDK
        PluginWrapper.setInitCallback(new InitCallback() {
            @Override
            public void onFinish() {
            }
        });
        // The xsdk action callback is added to PluginWrapper before PluginWrapper and AgentManager
        // initialize their plugins.
        initXsdkActionCallback();
        PluginWrapper.initAllPlugins(mActivity);
        AgentManager.getInstance().initAllPlugins();
        //监听屏幕方向变化，并相应的记录在orientation变量中
        OrientationEventListener orientationListener = new OrientationEventListener(mActivity) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Example: turning from ROTATION_90 to ROTATION_270 updates currentRotation but
                // leaves orientation at 0, since both are landscape; turning to ROTATION_0 sets it
                // to 1.
                int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
                if (currentRotation == rotation) {
                    return;
                }
                //旋转到4个方向，分别进行对应设置
                //1代表屏幕方向为逆时针旋转90度
                if (rotation == Surface.ROTATION_90) {
                    currentRotation = rotation;
                    // The qualified this is needed because the listener's parameter, also named
                    // orientation, hides the field.
                    ComponentService.this.orientation = 0;
                    //3代表屏幕方向为逆时针旋转270度
                } else if (rotation == Surface.ROTATION_270) {
                    currentRotation = rotation;
                    ComponentService.this.orientation = 0;
                } else if(rotation == Surface.ROTATION_0){
                    currentRotation = rotation;
                    ComponentService.this.orientation = 1;
                }else if(rotation == Surface.ROTATION_180){
                    currentRotation = rotation;
                    ComponentService.this.orientation = 1;
                }
            }
        };
        //注册方向变化监听器
        orientationListener.enable();

    }

    /**
     * Recomputes the dp size and sends it as SYSTEM_UPDATE_SCREEN_SIZE with width and height keys,
     * but only when a React context exists.
     */
    private void updateScreenSize(){
        initScreenSize();
        if(getCurrentReactContext() != null) {
            WritableMap params = Arguments.createMap();
            params.putInt("width", getScreenWidth());
            params.putInt("height", getScreenHeight());
            ComponentReactEventModule.sendEvent(getCurrentReactContext(), "SYSTEM_UPDATE_SCREEN_SIZE", params);
        }
    }

    /**
     * Divides pixels by the display density and rounds up; for example, 1080 px at density 2.75
     * gives 392.7, which is returned as 393.
     */
    private int pxToDp(int px){
        return (int) Math.ceil(px/mActivity.getResources().getDisplayMetrics().density);
    }

    public void initXsdkActionCallback(){
        mCallback = new XsdkActionCallback();
        PluginWrapper.addCallback(mCallback);
    }

    public Activity getActivity(){
        return mActivity;
    }

    //通知RN端关闭页面
    public void resetRouter() {
        // The map is empty; the event name alone tells the JavaScript side to close its page.
        WritableMap params = Arguments.createMap();
        ComponentReactEventModule.sendEvent(getCurrentReactContext(),"COMPONENT_NATIVE_CLOSE_VIEW", params);
    }

    //尝试关闭组件，在UI线程执行
    public void tryCloseView() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                mComponentView.tryCloseView();
            }
        };
        mActivity.runOnUiThread(runnable);
    }

    //尝试显示组件，保证任意线程可以调用
    public void tryShowComponentView() {
        // Returns silently when initComponentService has not run yet.
        if (mComponentView == null || mActivity == null) {
            return;
        }
        // The new thread only posts to the static handler, so showComponentView runs on that
        // handler's thread, not on the spawned one.
        Thread thread = new Thread(()-> handler.post(() -> {
            mComponentView.showComponentView(mActivity);
        }));
        thread.start();
    }

    //设置背景色
    public void setBackgroundColor(int backgroundColor) {
        // Formats the int as eight hex digits in ARGB order, then moves alpha to the end;
        // 0x80FF0000 gives 80ff0000 and then #ff000080.
        String colorStr = String.format("%08x", backgroundColor);//透明度+rgb
        colorStr = "#" + colorStr.substring(2, 8) + colorStr.substring(0, 2);
        mBackgroundColor = colorStr;
    }

    //设置进场景
    public void setSpm(String spm) {
        mSpm = spm;
    }

    //获取进场景
    public String getSpm() {
        // An empty cache triggers a manifest lookup of APP_SPM; if that key is absent the value
        // stays empty and the lookup repeats on the next call.
        if (mSpm.isEmpty()){
            try {
                ApplicationInfo appInfo = ComponentService.getInstance().getActivity().getPackageManager()
                        .getApplicationInfo(ComponentService.getInstance().getActivity().getPackageName(), PackageManager.GET_META_DATA);
                //在application标签下添加meta-data
                if (appInfo.metaData!=null){
                    mSpm = appInfo.metaData.getString("APP_SPM", "");
                }
            } catch (PackageManager.NameNotFoundException e) {
                mSpm = "";
            }
        }
        return mSpm;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    //获取当前的ReactContext
    public ReactContext getCurrentReactContext() {
        // Delegates to the ComponentView, so it needs initComponentService to have run.
        return mComponentView.getCurrentReactContext();
    }

    /**
     * Sends the flag under the AutoLogin key as AUTH_NATIVE_AUTO_LOGIN.
     */
    private void autoLogin(boolean isAutoLogin) {
        WritableMap params = Arguments.createMap();
        params.putBoolean("AutoLogin", isAutoLogin);
        ComponentReactEventModule.sendEvent(getCurrentReactContext(), "AUTH_NATIVE_AUTO_LOGIN", params);
    }

    //获取渠道平台
    public String getChannelPlatform() {
        // Starts from release; a missing meta-data bundle or APP_CHANNEL key also ends as release,
        // and one specific channel value is renamed before it is returned.
        String channel = "release";
        try {
            ApplicationInfo appInfo = mActivity.getPackageManager()
                    .getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
            //在application标签下添加meta-data
            if (appInfo.metaData!=null){
                channel = appInfo.metaData.getString("APP_CHANNEL");
            }
            if (channel!=null){
                if (channel.equals("txysdk")){
                    channel = "YingYongBao";
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package is not found, the error is rethrown unchecked instead of
            // falling back to a default.
            throw new RuntimeException(e);
        }
        return channel != null ? channel : "release";
    }

    /**
     * 记录页面跳转
     * @param spm 需要跳转的页面SPM
     * @param data 页面跳转参数
     */
    public void setEvent(String spm, WritableMap data) {
        // One entry per spm: a later call with the same spm replaces the earlier data.
        events.put(spm, data);
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    public String getBackgroundColor() {
        return mBackgroundColor;
    }

    public void clearEvents() {
        events.clear();
    }

    /**
     * Copies the module's JSON parameters as strings; a null from CoreWrapper gives an empty map,
     * and a key whose value cannot be read is skipped after its stack trace is printed.
     */
    public WritableMap getParams(String spm){
        WritableMap writableMap = Arguments.createMap();
        JSONObject params = CoreWrapper.getModuleParams(spm);
        if (params == null) {
            return writableMap;
        }
        Iterator<String> iterator = params.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                String value = params.getString(key);
                writableMap.putString(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return writableMap;
    }

    public WritableMap getKmsConfig() {
        WritableMap writableMap = Arguments.createMap();
        HashMap<String,String> params = CoreWrapper.getKmsConfig();
        for(String key : params.keySet()){
            String value = params.get(key);
            // Joining with an empty string turns a null config value into the text null instead of
            // failing.
            writableMap.putString(key, value + "");
        }
        return writableMap;
    }

    /**
     * Returns the empty string when the key is missing.
     */
    public String getKmsConfigParams(String key){
        HashMap<String,String> params = CoreWrapper.getKmsConfig();
        if (params.containsKey(key)){
            return params.get(key);
        }
        return "";
    }

    //可以在调用线程里
    public void tryExitApp() {
        // finish is requested first, then System.exit ends the whole process with status 0.
        mActivity.finish();
        System.exit(0);
    }

    /**
     * The map must hold String values under title, msg and the three button keys; a missing or
     * empty entry leaves that part of the dialog out.
     */
    public void showAlertDialog(final HashMap map, Callback callback) {
        mActivity.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            String title = (String) map.get("title");
            if (title != null && !title.isEmpty()) {
                builder.setTitle(title);
            }
            String msg = (String) map.get("msg");
            if (msg != null && !msg.isEmpty()) {
                builder.setMessage(msg);
            }
            // All buttons share this listener, so the callback tells them apart by which, the
            // DialogInterface button constant: positive -1, negative -2, neutral -3.
            DialogInterface.OnClickListener onClick = (dialogInterface, which) -> callback.invoke("buttonClicked", which);
            String buttonPositive = (String) map.get("buttonPositive");
            if (buttonPositive != null && !buttonPositive.isEmpty()) {
                builder.setPositiveButton(buttonPositive, onClick);
            }
            String buttonNegative = (String) map.get("buttonNegative");
            if (buttonNegative != null && !buttonNegative.isEmpty()) {
                builder.setNegativeButton(buttonNegative, onClick);
            }
            String buttonNeutral = (String) map.get("buttonNeutral");
            if (buttonNeutral != null && !buttonNeutral.isEmpty()) {
                builder.setNeutralButton(buttonNeutral, onClick);
            }
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            // Back finishes the Activity and dismisses the dialog; returning false leaves the key
            // event unconsumed, and other keys pass through unchanged.
            dialog.setOnKeyListener((dialogInterface, keyCode, keyEvent) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    mActivity.finish();
                    dialogInterface.dismiss();
                }
                return false;
            });
            dialog.show();
        });
    }

    /**
     * Calls login with the same id on every analytics plugin and, when one exists, sets it as the
     * crash plugin's user identifier.
     */
    private void loginAnalytics(String openId){
        Hashtable<String, InterfaceAnalytics> plugins = AgentManager.getInstance().getAnalyticsPlugins();
        for(String key:plugins.keySet()){
            InterfaceAnalytics interfaceAnalytics = plugins.get(key);
            interfaceAnalytics.login(openId);
        }
        InterfaceCrash interfaceCrash = AgentManager.getInstance().getCrashPlugin();
        if (interfaceCrash != null){
            interfaceCrash.setUserIdentifier(openId);
        }
    }

    /**
     * getDeclaredMethod finds setUserProperties(String, Hashtable) only if the plugin's concrete
     * class declares it; plugins that don't report support are skipped, and lookup or call errors
     * only print a stack trace.
     */
    private void setUserProperties(String propertiesID, Hashtable<String, Object> properties){
        Hashtable<String, InterfaceAnalytics> plugins =  AgentManager.getInstance().getAnalyticsPlugins();
        if (plugins.size() <= 0){
            return;
        }
        for(Object key:plugins.keySet()){
            InterfaceAnalytics interfaceAnalytics = plugins.get(key);
            if (interfaceAnalytics.isSupportFunction("setUserProperties")){
                try {
                    Method method = interfaceAnalytics.getClass().getDeclaredMethod("setUserProperties",String.class,Hashtable.class);
                    method.invoke(interfaceAnalytics,propertiesID,properties);
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Empty before initComponentService; any lookup failure also leaves the empty string.
     */
    public String getAppVersion(){
        if (mActivity == null){
            return "";
        }
        String versionName = "";
        PackageManager manager = mActivity.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(mActivity.getPackageName(), 0);
            versionName = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Calls the user plugin's no-argument getPlatform by reflection when the plugin reports
     * support; otherwise, or on error, the result is empty.
     */
    public String getPlatformType(){
        String platformName = "";

        InterfaceUser userPlugin = AgentManager.getInstance().getUserPlugin();
        if (userPlugin!= null && userPlugin.isSupportFunction("getPlatform")){
            try {
                Method method = userPlugin.getClass().getDeclaredMethod("getPlatform");
                platformName = (String)method.invoke(userPlugin);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return platformName;
    }

    public IAPActionCallback getIapCallback(){
        return mIapCallback;
    }

    /**
     * Does nothing when no payment callback has been stored by doPay or replaceOrder.
     */
    public void payInKmsSuccessful(){
        if (mIapCallback == null){
            return;
        }
        mIapCallback.onPaySuccess();
    }

    /**
     * True for any channel outside the four internal build names; a missing APP_CHANNEL becomes
     * release and so gives false, while any store channel value gives true.
     */
    public boolean isChannelPlatform(){
        String[] list = new String[]{"release","dev","qa","inhouse"};
        return !Arrays.asList(list).contains(getChannelPlatform());
    }

    public String getStorageDirectoryPath(){
        // Below Android 11 (API 30) returns the external storage root path; on 11 and later
        // returns the empty string.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }else {
            return "";
        }
    }

    /**
     * Does nothing before initComponentService; otherwise replaces the stored Activity and payment
     * callback before PayController starts the payment.
     */
    public void doPay(Activity activity, IAPActionCallback callback, HashMap<String, Object> map){
        if (mComponentView == null){
            return;
        }
        mActivity = activity;
        mIapCallback = callback;
        PayController.instance().pay(map);
    }

    /**
     * Does nothing before initComponentService; it resets the refresh flag so that the next
     * onLoginSuccess is treated as a fresh login.
     */
    public void doLogin(Activity activity,AuthActionCallback callback,boolean isAutoLogin){
        if (mComponentView == null){
            return;
        }
        mActivity = activity;
        mAuthCallback = callback;
        mRefreshingToken = false;
        mAutoLogin = isAutoLogin;
        isLogining = true;
        // On internal channels the login page is opened; on other channels the container is not
        // shown here.
        if (!isChannelPlatform()){
            //打开登录页
            tryShowComponentView();
        }
        // tryShowComponentView returns right after starting its thread, so isLogining is true only
        // for that short span and is false again when doLogin returns.
        isLogining = false;
        JSONObject logInfo = new JSONObject();
        try {
            logInfo.put("autoLogin",isAutoLogin);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mLogdog.log(ComponentAttribute.Builder.newBuilder(LogdogLevel.INFO, VERSION)
                .setOperation("doLogin").setSubmodule("auth").setInfo(logInfo).build());
        //通知RN端是否自动登录
        autoLogin(isAutoLogin);
    }

    /**
     * Marks a refresh so that onLoginSuccess skips the real-name step; onLoginSuccess,
     * onRefreshTokenSuccess or onRefreshTokenFailed clear the flag. The token is sent under the
     * UserId key.
     */
    public void refreshOAuthToken(String token){
        mRefreshingToken = true;
        WritableMap params = Arguments.createMap();
        params.putString("UserId", token);
        //此处无需打开容器，因为是刷新OAuth
        ComponentReactEventModule.sendEvent(getCurrentReactContext(), "AUTH_NATIVE_REFRESH_TOKEN", params);
    }

    public void onLoginSuccess(HashMap result){
        // isLogin is set before the null check, so it becomes true even when no auth callback is
        // stored and the rest is skipped.
        isLogin = true;
        if (mAuthCallback == null){
            return;
        }
        mAuthCallback.onLoginSuccessed(result);
        //读取注册事件ID
        setRegisterEventId();
        //如果包含注册信息，上报注册事件
        if (result.containsKey("is_register")) {
            // is_register must be a String; Boolean.valueOf gives true only for true, in any
            // letter case.
            String isRegister = (String) result.get("is_register");
            Hashtable<String, String> hashtable = new Hashtable<>();
            // Copying into a Hashtable requires result to hold no null keys or values, and each
            // value is turned into text with toString.
            Hashtable<Object, Object> source_hashtable = new Hashtable<>(result);
            for (Object key : source_hashtable.keySet()) {
                hashtable.put(key.toString(), source_hashtable.get(key).toString());
            }
            doRegisterEvent(Boolean.valueOf(isRegister),hashtable);
        }
        //release渠道且不是刷新token时拉起实名认证，否则直接返回实名已认证
        if(getChannelPlatform().equals("release") && !mRefreshingToken){
            WritableMap params = Arguments.createMap();
            ComponentReactEventModule.sendEvent(getCurrentReactContext(), "AUTH_NATIVE_SAFETY_CHECK_REAL_NAME", params);
        }else{
            tryCloseView();
            if (!mRefreshingToken){
                HashMap map = new HashMap();
                map.put("is_had_auth",true);
                mAuthCallback.onRealNameChecked(true,map);
            }
        }
        if (result.containsKey("user_id")) {
            // user_id must be a String for this cast.
            String userId = (String) result.get("user_id");
            loginAnalytics(userId);
        }
        // The flag is cleared last so that the real-name branch above still sees whether this was
        // a refresh.
        mRefreshingToken = false;
    }

    /**
     * Clears the login state, tells the auth callback if one is stored, and closes the container
     * only if it was created.
     */
    public void onLoginFailed(int code,String msg){
        isLogin = false;
        if (mAuthCallback != null){
            mAuthCallback.onLoginFailed(code,msg);
        }
        if (mComponentView != null){
            tryCloseView();
        }
    }

    /**
     * Both refresh outcomes clear mRefreshingToken, even when no auth callback is stored.
     */
    public void onRefreshTokenSuccess(HashMap<String,Object> map){
        if (mAuthCallback != null){
            mAuthCallback.onRefreshTokenSuccess(map);
        }
        mRefreshingToken = false;
    }

    public void onRefreshTokenFailed(int code,String msg){
        if (mAuthCallback != null){
            mAuthCallback.onRefreshTokenFailed(code,msg);
        }
        mRefreshingToken = false;
    }

    public boolean isNewBie(){
        if (mPayInfo.containsKey("newbie")){
            isNewBie = (Boolean) mPayInfo.get("newbie");
        }
        return isNewBie;
    }

    public void tryCloseLoginView(){
        tryCloseView();
    }

    /**
     * Overwrites only when the developer info has the key, so an id read earlier stays if the key
     * is later missing.
     */
    private void setRegisterEventId(){
        //从开发者配置中读取Adjust注册事件ID
        Hashtable<String, String> developerInfo = PluginWrapper.getDeveloperInfo();
        if (developerInfo.containsKey("AdjustRegistEventId")){
            strRegisterEventId = developerInfo.get("AdjustRegistEventId");
        }
    }

    public String getRegisterEventId() {
        return strRegisterEventId;
    }

    /**
     * Logs only for a new registration with a non-empty id; plugin keys are matched exactly, so
     * both capitalizations are checked, and each one present receives the event.
     */
    private void doRegisterEvent(boolean isRegister,Hashtable<String,String> jsonObject){
        String registerEventId = getRegisterEventId();
        if (isRegister && !registerEventId.equals("")){
            Hashtable<String, InterfaceAnalytics> plugins = AgentManager.getInstance().getAnalyticsPlugins();
            if (plugins.containsKey("Adjust")){
                plugins.get("Adjust").logEvent(getRegisterEventId(),jsonObject);
            }
            if (plugins.containsKey("adjust")){
                plugins.get("adjust").logEvent(getRegisterEventId(),jsonObject);
            }
        }
    }

    public void getUserInfo(){
       WritableMap params = Arguments.createMap();
       ComponentReactEventModule.sendEvent(getCurrentReactContext(), "AUTH_NATIVE_GET_USER_INFO", params);
    }

    /**
     * Stores the given map itself as realNameInfo; the auth callback must have been set by doLogin
     * before this is reached.
     */
    public void onCheckRealNameSuccess(boolean isAdult,HashMap map){
        tryCloseView();
        realNameInfo = map;
        mAuthCallback.onRealNameChecked(isAdult, map);
    }

    public HashMap<String, String> getRealNameInfo(){
        return realNameInfo;
    }

    /**
     * On the handler thread, sends AUTH_NATIVE_OPEN_REAL_NAME_VIEW first and then shows the
     * container.
     */
    public void tryOpenRealNameView(){
        Thread thread = new Thread(()-> handler.post(() -> {
            WritableMap map = Arguments.createMap();
            ComponentReactEventModule.sendEvent(getCurrentReactContext(), "AUTH_NATIVE_OPEN_REAL_NAME_VIEW", map);
            mComponentView.showComponentView(mActivity);
        }));
        thread.start();

    }

    /**
     * time is in seconds; multiplying by 1000L in long arithmetic keeps large values from
     * overflowing int, so 3,000,000 s becomes 3,000,000,000 ms. The task runs once.
     */
    public void setPlayTimeAndStartTimer(int time){
        // Each call cancels the earlier Timer before it creates a new one.
        stopPlayTimeTimer();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // In the foreground the callback runs on the UI thread; in the background only the
                // flag is set, for the caller to act on later.
                if (mIsForeground) {
                    mActivity.runOnUiThread(() -> {
                        onAntiAddictionCallback();
                    });
                } else {
                    mNeedAntiAddiction = true;
                }
            }
        }, time * 1000L);
    }

    /**
     * Timer.cancel can be called more than once, and a cancelled Timer can't schedule again, so
     * setPlayTimeAndStartTimer always builds a new one.
     */
    public void stopPlayTimeTimer(){
        if (timer != null){
            timer.cancel();
        }
    }

    public void onAntiAddictionCallback(){
        if (mAuthCallback != null){
            mAuthCallback.onAntiAddictionCallback();
        }
    }

    public void setForeground(boolean result){
        mIsForeground = result;
    }

    public boolean isNeedAntiAddiction(){
        return mNeedAntiAddiction;
    }

    public void setNeedAntiAddiction(boolean need){
        mNeedAntiAddiction = need;
    }

    /**
     * scaledDensity is the factor that turns sp into pixels, including the user's font scale.
     */
    public float getSP(Activity activity){
        return activity.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Every side starts at zero; the display cutout's safe insets, in pixels, replace them only on
     * Android 9 (API 28) and later and only once the decor view has root insets.
     */
    public String getSafeOffset(Activity activity){
        JSONObject target = new JSONObject();
        try {
            target.put("left", 0);
            target.put("bottom", 0);
            target.put("right", 0);
            target.put("top", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WindowInsets windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
        if ((windowInsets != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)) {
            DisplayCutout displayCutout = windowInsets.getDisplayCutout();
            if (displayCutout != null) {
                try {
                    target.put("left", displayCutout.getSafeInsetLeft());
                    target.put("bottom", displayCutout.getSafeInsetBottom());
                    target.put("right", displayCutout.getSafeInsetRight());
                    target.put("top", displayCutout.getSafeInsetTop());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return target.toString();
    }

    /**
     * Looks up the platform dimension by name and returns 0 when no resource id is found.
     */
    public int getStatusBarHeight(Context context){
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if(id > 0){
            return context.getResources().getDimensionPixelSize(id);
        }
        return 0;
    }

    /**
     * The status bar height comes from mActivity while the insets come from the activity argument;
     * all five values go through pxToDp, so a 96 px top inset at density 3.0 becomes 32.
     */
    public String getSafeOffsetAsDP(Activity activity){
        int statusBarHeight = getStatusBarHeight(mActivity);
        String resultString = getSafeOffset(activity);
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject(resultString);
            resultJson.put("statusBarHeight", pxToDp(statusBarHeight));
            resultJson.put("left", pxToDp((int) resultJson.getDouble("left")));
            resultJson.put("bottom", pxToDp((int) resultJson.getDouble("bottom")));
            resultJson.put("right", pxToDp((int) resultJson.getDouble("right")));
            resultJson.put("top", pxToDp((int) resultJson.getDouble("top")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The literal is returned only when the JSON from getSafeOffset cannot be parsed.
        return resultJson != null ? resultJson.toString() : "{'left':0,'bottom':0,'right':0,'top':0}";
    }

    /**
     * Adds scaledDensity, as a string under sp, to the dp offset JSON; if that fails, a toast is
     * shown.
     */
    public String getAdaptiveInfo(){
        String offsetString = getSafeOffsetAsDP(mActivity);
        float systemSP = getSP(mActivity);
        JSONObject res = null;
        try {
            res = new JSONObject(offsetString);
            res.put("sp", String.valueOf(systemSP));
        }catch (Exception e){
            Toast.makeText(mActivity,"User:setAdaptiveInfo Failed", Toast.LENGTH_SHORT).show();
        }
        return res.toString();
    }

    public boolean getIsShowUser(){
        return mIsShowUser;
    }

    /**
     * The callback is stored at once; setting the flag, showing the container and sending
     * USER_NATIVE_OPEN_USER_CENTER_VIEW happen later on the handler thread, in that order.
     */
    public void showUserCenterView(String data,UserActionCallback callback){
        mUserCallback = callback;
        Thread thread = new Thread(()-> handler.post(() -> {
            mIsShowUser = true;
            mComponentView.showComponentView(mActivity);
            WritableMap map = Arguments.createMap();
            ComponentReactEventModule.sendEvent(getCurrentReactContext(), "USER_NATIVE_OPEN_USER_CENTER_VIEW", map);
        }));
        thread.start();
    }

    /**
     * Clears the flag and closes the container together on the handler thread, matching
     * showUserCenterView.
     */
    public void tryCloseUserView(){
        Thread thread = new Thread(()-> handler.post(() -> {
            mIsShowUser = false;
            mComponentView.tryCloseView();
        }));
        thread.start();
    }

    /**
     * Copies every JSON field as text, adds identity from the stored real-name info, and sends
     * USER_NATIVE_INIT_USER_INFO; input that fails to parse prints a stack trace and sends
     * nothing.
     */
    public void setUserInfo(String data){
        WritableMap map = Arguments.createMap();
        try {
            JSONObject jsonObject = new JSONObject(data);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                Object key = iterator.next();
                String value = jsonObject.getString(key.toString());
                map.putString(key.toString(), value);
            }
            HashMap<String, String> realNameInfoTemp = getRealNameInfo();
            if (!realNameInfoTemp.isEmpty()) {
                map.putString("identity", realNameInfoTemp.get("id_card_no"));
            }
            ComponentReactEventModule.sendEvent(getCurrentReactContext(), "USER_NATIVE_INIT_USER_INFO", map);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Logs out only the user plugins that report being logged in.
     */
    public void Logout(){
        Map<String, InterfaceUser> authPlugins = AgentManager.getInstance().getUserPlugins();
        for (Map.Entry<String,InterfaceUser> entry : authPlugins.entrySet()){
            InterfaceUser user = entry.getValue();
            if (user.isLoggedIn()){
                user.logout();
            }
        }
    }

    /**
     * Runs Logout before it notifies the user-center callback.
     */
    public void LogoutCallback(){
        Logout();
        if (mUserCallback != null){
            mUserCallback.LogoutCallback();
        }
    }

    public void callToLogoutCallback(){
        if (mAuthCallback != null) {
            mAuthCallback.onLogoutSuccessed();
        }
    }

    /**
     * Returns an empty map when there is no IAP plugin, when the plugin's lower-cased name is one
     * of two excluded names, or when it doesn't support the lookup.
     */
    public HashMap<String,String> getOrderInfoByOrderId(String orderId){
        InterfaceIAP iapPlugin = AgentManager.getInstance().getIAPPlugin();
        String currentPluginName = "";
        if (iapPlugin != null){
            currentPluginName =iapPlugin.getPluginName().toLowerCase();
        }
        if (currentPluginName.equals("alipay") || currentPluginName.equals("wechat")){
            return new HashMap<>();
        }
        if (iapPlugin == null || !iapPlugin.isSupportFunction("getOrderInfoByOrderNo")){
            return new HashMap<>();
        }
        return iapPlugin.getOrderInfoByOrderNo(orderId);
    }

    /**
     * Stores the callback, then calls the plugin's public no-argument replaceOrder by reflection;
     * any exception, including a missing IAP plugin, is reported through replaceOrderFailed with a
     * fixed code and an empty message.
     */
    public void replaceOrder(String sceneSpm, String orderId,IAPActionCallback callback){
        mIapCallback = callback;
        InterfaceIAP iapPlugin = AgentManager.getInstance().getIAPPlugin();
        try {
            Method method = iapPlugin.getClass().getMethod("replaceOrder");
            method.invoke(iapPlugin);
        } catch (Exception e) {
            replaceOrderFailed(10403001,"");
        }
    }
    /**
     * Same reflective call as above, but it keeps whatever payment callback is already stored.
     */
    public void replaceOrder(){
        InterfaceIAP iapPlugin = AgentManager.getInstance().getIAPPlugin();
        try {
            Method method = iapPlugin.getClass().getMethod("replaceOrder");
            method.invoke(iapPlugin);
        } catch (Exception e) {
            replaceOrderFailed(10403001,"");

        }
    }

    /**
     * Tells the JavaScript side first, then the stored payment callback if there is one.
     */
    public void replaceOrderSuccess(){
        WritableMap params = Arguments.createMap();
        ComponentReactEventModule.sendEvent(getCurrentReactContext(), "USER_NATIVE_REPLACE_ORDER_SUCCESS", params);
        if (mIapCallback != null){
            mIapCallback.onReplaceOrderSuccess();
        }
    }

    /**
     * The JavaScript event carries no code or message; only the stored callback receives them.
     */
    public void replaceOrderFailed(int code,String msg){
        WritableMap params = Arguments.createMap();
        ComponentReactEventModule.sendEvent(getCurrentReactContext(), "USER_NATIVE_REPLACE_ORDER_FAILED", params);
        if (mIapCallback != null){
            mIapCallback.onReplaceOrderFailed(code,msg);
        }
    }

    /**
     * Copies the JSON fields into a Hashtable as text; input that fails to parse shows a toast and
     * returns, and without a service plugin nothing opens.
     */
    public void openService(String data){
        Hashtable<String, String> hashtable = new Hashtable<>();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(data);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                Object key = iterator.next();
                String value = jsonObject.getString(key.toString());
                hashtable.put(key.toString(),value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jsonObject == null){
            Toast.makeText(mActivity, "打开客服失败！请确认参数是否正确", Toast.LENGTH_SHORT).show();
            return;
        }
        InterfaceService servicePlugin = AgentManager.getInstance().getServicePlugin();
        if (servicePlugin != null){
            servicePlugin.start(hashtable);
        }
    }

    public boolean isLogined(){
        return isLogin;
    }

    /**
     * Parses the data as openService does, but when no service plugin exists it falls back to a
     * support web page shown in the container.
     */
    public void tryOpenService(String data){
        Hashtable hashtable = new Hashtable<>();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(data);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                Object key = iterator.next();
                String value = jsonObject.getString(key.toString());
                hashtable.put(key.toString(),value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jsonObject == null){
            Toast.makeText(mActivity,"打开客服失败！请确认参数是否正确", Toast.LENGTH_SHORT).show();
            return;
        }
        InterfaceService servicePlugin = AgentManager.getInstance().getServicePlugin();
        if (servicePlugin != null){
            servicePlugin.start(hashtable);
        }else {
            // channel is required; appId comes from the data, or else from the AppId config entry,
            // and an empty result stops with a toast.
            if (!hashtable.containsKey("channel")){
                Toast.makeText(mActivity,"channel不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            String appId = "";
            if (hashtable.containsKey("appId")){
                appId = (String)hashtable.get("appId");
            }
            HashMap<String, String> kmsConfig = CoreWrapper.getKmsConfig();
            if (appId.isEmpty() && kmsConfig.containsKey("AppId")){
                appId = kmsConfig.get("AppId");
            }
            if (appId.isEmpty()){
                Toast.makeText(mActivity,"appId不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            // Each value is URL-encoded with Uri.encode, and a missing userId or userName becomes
            // an empty string.
            String url = "https://support.example/support/qiyu.html?&channel="+Uri.encode((String)hashtable.get("channel"))+"&userId=" + Uri.encode((String)hashtable.getOrDefault("userId", "")) + "&nickname="+Uri.encode((String)hashtable.getOrDefault("userName", ""))+"&appId="+Uri.encode(appId);
            WritableMap params = Arguments.createMap();
            params.putString("Url", url);
            // Unlike openWebView, this shows the container on the calling thread instead of
            // posting to the UI thread.
            mComponentView.showComponentView(mActivity);
            ComponentReactEventModule.sendEvent(getCurrentReactContext(), "AUTH_NATIVE_WEB_SCENE", params);
        }
    }

    /**
     * A map without url is ignored; the url value must be a String.
     */
    public void openWebView(HashMap data){
        if (!data.containsKey("url")){
            return;
        }
        String url = (String)data.get("url");
        WritableMap params = Arguments.createMap();
        params.putString("Url", url);
        Runnable runnable = () -> {
            mComponentView.showComponentView(mActivity);
            ComponentReactEventModule.sendEvent(getCurrentReactContext(), "AUTH_NATIVE_WEB_SCENE", params);
        };
        mActivity.runOnUiThread(runnable);
    }

    /**
     * Same as the map form, minus the url check; the container is shown and AUTH_NATIVE_WEB_SCENE
     * is sent on the UI thread.
     */
    public void openWebView(String url){
        WritableMap params = Arguments.createMap();
        params.putString("Url", url);
        Runnable runnable = () -> {
            mComponentView.showComponentView(mActivity);
            ComponentReactEventModule.sendEvent(getCurrentReactContext(), "AUTH_NATIVE_WEB_SCENE", params);
        };
        mActivity.runOnUiThread(runnable);
    }

    /**
     * 1 opens the portrait web Activity, 0 the landscape one, and any other value does nothing;
     * the URL travels as the url extra.
     */
    public void openNativeWebView(String url,int screenOrientation){
        if (screenOrientation == 1){
            Intent intent = new Intent(mActivity,WebViewPortrait.class);
            intent.putExtra("url",url);
            mActivity.startActivity(intent);
        }else if(screenOrientation == 0){
            Intent intent = new Intent(mActivity,WebViewLandscape.class);
            intent.putExtra("url",url);
            mActivity.startActivity(intent);
        }
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW for it.
     */
    public void openWebLink(String url){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        mActivity.startActivity(intent);
    }

    /**
     * Returns 1 when no value has been stored yet.
     */
    public String getPersonalRecommendationType(){
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("KMS_SHARED_PROPERTIES", Context.MODE_PRIVATE);
        return sharedPreferences.getString("personal_ads_type","1");
    }

    /**
     * Every value is turned into text with toString, so the map must hold no null values; the
     * container is shown before NOTICE_NATIVE_TIP_SHOW is sent.
     */
    public void showNoticeView(HashMap<String,Object> data){
        if (mComponentView == null){
            return;
        }
        WritableMap params = Arguments.createMap();
        for(Map.Entry<String, Object> entry : data.entrySet()){
            String key = entry.getKey();
            String value = entry.getValue().toString();
            params.putString(key, value);
        }
        Thread thread = new Thread(()-> handler.post(() -> {
            mComponentView.showComponentView(mActivity);
            ComponentReactEventModule.sendEvent(getCurrentReactContext(), "NOTICE_NATIVE_TIP_SHOW", params);
        }));
        thread.start();
    }

    /**
     * A null callback keeps the stored one; the answer to APP_MANAGER_NATIVE_CHECK_UPDATE comes
     * back through onCheckedUpdate.
     */
    public void checkUpdate(AppManagerCallback callback){
        if (callback != null){
            mAppManagerCallback = callback;
        }
        WritableMap params = Arguments.createMap();
        ComponentReactEventModule.sendEvent(getCurrentReactContext(), "APP_MANAGER_NATIVE_CHECK_UPDATE", params);
    }

    public void onCheckedUpdate(HashMap<String,String> data){
        if (mAppManagerCallback != null){
            mAppManagerCallback.onCheckUpdate(data);
        }
    }

    public void noticeInfoCallback(HashMap<String,Object> data){
        if (mAppManagerCallback != null){
            mAppManagerCallback.onNoticeInfoCallBack(data);
        }
    }

    /**
     * The given callback is used only when none is stored yet; otherwise the earlier one receives
     * the download events.
     */
    public void downloadWithInstall(String packageUrl,String md5,AppManagerCallback callback){
        if (mAppManagerCallback == null){
            mAppManagerCallback = callback;
        }
        Downloader.getInstance().downloadWithInstall(mActivity,packageUrl,md5,mAppManagerCallback);
    }

    public void stopWatchDownload(){
        Downloader.getInstance().stopWatchDownload();
    }

    public void stopWatchNetSpeed(){
        NetSpeed.getInstance().stopWatchNetSpeed();
    }

    /**
     * Like downloadWithInstall, it prefers a callback that is already stored over the one passed
     * in.
     */
    public void startWatchNetSpeed(AppManagerCallback callback){
        if (mAppManagerCallback == null){
            mAppManagerCallback = callback;
        }
        NetSpeed.getInstance().startWatchNetSpeed(mActivity,mAppManagerCallback);
    }

    /**
     * A null callback keeps the stored one; the manifest check itself is left to NoticeService.
     */
    public void doCheckVersionManifest(AppManagerCallback callback){
        if (callback != null){
            mAppManagerCallback = callback;
        }
        NoticeService.getInstance().checkVersionManifest();
    }

    /**
     * Needs a stored app manager callback; maintenance entries take priority over notices, and
     * only the first valid entry is shown.
     */
    public void doShowNoticeView(){
        if (mAppManagerCallback == null){
            return;
        }

        if (!NoticeService.getInstance().getVaildMaintainList().isEmpty()){
            showNoticeView((HashMap) NoticeService.getInstance().getVaildMaintainList().get(0));
        }else if(!NoticeService.getInstance().getVaildNoticeList().isEmpty()){
            showNoticeView((HashMap) NoticeService.getInstance().getVaildNoticeList().get(0));
        }
    }

    /**
     * These accessors pass straight to RemoteConfigService, so defaults and fetch timing are
     * whatever that service applies.
     */
    public void fetch(){
        RemoteConfigService.getInstance().fetch();
    }

    public void fetch(long second){
        RemoteConfigService.getInstance().fetch(second);
    }

    public String getString(String key){
        return RemoteConfigService.getInstance().getString(key);
    }

    public int getInt(String key){
        return RemoteConfigService.getInstance().getInt(key);
    }

    public Boolean getBoolean(String key){
        return RemoteConfigService.getInstance().getBoolean(key);
    }

    public Double getDouble(String key){
        return RemoteConfigService.getInstance().getDouble(key);
    }

    public JSONObject getJSONObject(String key){
        return RemoteConfigService.getInstance().getJSONObject(key);
    }

    public Long getLong(String key){
        return RemoteConfigService.getInstance().getLong(key);
    }

    public void noticeConfirm(){
        if (mAppManagerCallback != null){
            mAppManagerCallback.onNoticeConfirmCallback();
        }
    }

    /**
     * Landscape maps to 0 and portrait to 1; any other configuration keeps the field's current
     * value, which starts at 0.
     */
    private void initOrientation(){
        int ori = mActivity.getResources().getConfiguration().orientation;
        if(ori == Configuration.ORIENTATION_LANDSCAPE){
            orientation = 0;
        }else if(ori == Configuration.ORIENTATION_PORTRAIT){
            orientation = 1;
        }
    }

    public int getOrientation(){
        return orientation;
    }

    /**
     * Empty before initComponentService; otherwise it reads the OAID key from the oaid preferences
     * file and keeps a non-empty result for later calls.
     */
    public String getOAID(){
        if (mActivity == null){
            return "";
        }
        if (OAID.isEmpty()){
            SharedPreferences sharedPreferences = mActivity.getSharedPreferences("oaid", Context.MODE_PRIVATE);
            OAID = sharedPreferences.getString("OAID","");
        }
        return OAID;
    }

    /**
     * Uses the channel from getChannelPlatform, so a build without APP_CHANNEL passes release,
     * which matches no case below.
     */
    public void openMarket(){
        openMarket(getChannelPlatform());
    }

    /**
     * Lower-cases the channel and builds that store's details URI from the package name; an intent
     * starts only if some Activity resolves it, and an unknown channel does nothing.
     */
    public void openMarket(String channel){
        if (mActivity == null){
            return;
        }
        Uri uri;
        Intent intent;
        switch (channel.toLowerCase()){
            case "vivo":
                uri = Uri.parse("vivomarket://details?id=" + mActivity.getPackageName());
                intent = new Intent(Intent.ACTION_VIEW, uri);
                if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                    mActivity.startActivity(intent);
                }
                break;
            case "oppo":
                uri = Uri.parse("oppomarket://details?id=" + mActivity.getPackageName());
                intent = new Intent(Intent.ACTION_VIEW, uri);
                if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                    mActivity.startActivity(intent);
                }
                break;
            case "huawei":
                uri = Uri.parse("appmarket://details?id=" + mActivity.getPackageName());
                intent = new Intent(Intent.ACTION_VIEW, uri);
                if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                    mActivity.startActivity(intent);
                }
                break;
            case "xiaomi":
                uri = Uri.parse("mimarket://details?id=" + mActivity.getPackageName());
                intent = new Intent(Intent.ACTION_VIEW, uri);
                if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                    mActivity.startActivity(intent);
                }
                break;
            case "meizu":
                uri = Uri.parse("mzmarket://details?id=" + mActivity.getPackageName());
                intent = new Intent(Intent.ACTION_VIEW, uri);
                if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                    mActivity.startActivity(intent);
                }
                break;
            case "qh360":
                uri = Uri.parse("360market://details?id=" + mActivity.getPackageName());
                intent = new Intent(Intent.ACTION_VIEW, uri);
                if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                    mActivity.startActivity(intent);
                }
                break;
            case "baidu":
                uri = Uri.parse("market://details?id=" + mActivity.getPackageName());
                intent = new Intent(Intent.ACTION_VIEW, uri);
                if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                    mActivity.startActivity(intent);
                }
                break;
            case "googleplay":
                uri = Uri.parse("market://details?id=" + mActivity.getPackageName());
                intent = new Intent(Intent.ACTION_VIEW, uri);
                // This case also pins the intent to one store package, so other market apps can't
                // take the generic market URI.
                intent.setPackage("com.android.vending");
                if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                    mActivity.startActivity(intent);
                }
                break;
            case "samsung":
                uri = Uri.parse("samsungapps://ProductDetail/" + mActivity.getPackageName());
                intent = new Intent(Intent.ACTION_VIEW, uri);
                if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                    mActivity.startActivity(intent);
                }
                break;
            case "lenovo":
                uri = Uri.parse("leappmarket://details?id=" + mActivity.getPackageName());
                intent = new Intent(Intent.ACTION_VIEW, uri);
                if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                    mActivity.startActivity(intent);
                }
                break;
        }
    }

    /**
     * Returns the Stage config entry, or prod when the config is null or lacks that key.
     */
    public String getAPIStage(){
        HashMap<String, String> params = CoreWrapper.getKmsConfig();
        if (params != null && params.containsKey("Stage")){
            return params.get("Stage");
        }
        return "prod";
    }
}
