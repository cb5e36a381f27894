/*
 * Routes ad requests, given as JSON strings, to the ads plugin from AgentManager and reports
 * results through onVideoResult. showAd picks splash, reward video, interstitial or banner by
 * adType, and picks load or show by extra. Interstitial and reward video need a load call before a
 * show with the same instance id, because the show methods use the plugin entry that the load
 * stored in hashAds. onVideoResult passes each result code to the callback registered under that
 * instance id and logs an analytics event for it. Codes 30 and 32 also start and stop a per-second
 * counter whose totals are sent as user properties.
 */
package com.rentatro.kms.bridge.ads;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.rentatro.kms.bridge.helpers.AnalyticsBridgeHelper;
import com.rentatro.kms.bridge.helpers.SDKWrapper;
import com.rentatro.xsdk.AgentManager;
import com.rentatro.xsdk.InterfaceAds;
import com.rentatro.xsdk.PluginWrapper;

import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared through getInstance, but the constructor is public, so any other instance keeps its own
 * separate maps, flags and counters.
 */
public class AdService {
    /**
     * Keyed by instance id, by adType when instanceid is empty, or by "unknown". A later showAd
     * with the same key replaces the earlier callback.
     */
    HashMap<String, AdCallback> hashCallBack = new HashMap<>();
    /**
     * Filled only by loadInterstitial and loadRewardVideo. A show call whose instance id has no
     * entry here sends nothing to the plugin.
     */
    HashMap<String, InterfaceAds> hashAds = new HashMap<>();
    /**
     * Holds the adId from the most recent showAd that had one. It is attached to every analytics
     * event, including events that belong to earlier ads.
     */
    String ad_id = "";
    /**
     * Overwritten only when the request has adScene, so a request without it keeps the previous
     * scene.
     */
    String ad_scene = "";
    InterfaceAds mBannerAds;
    InterfaceAds mInterAds;
    InterfaceAds mVideoAds;
    /**
     * Seconds counted by the timer thread. Both code 30 and code 32 reset it to zero.
     */
    int showTime = 0;
    /**
     * True from code 30 until code 32. While it is false, onRestart and onStop leave isTimer alone
     * and the timer thread exits.
     */
    boolean isShowAds = false;
    /**
     * Pauses counting without ending the timer. onStop clears it and onRestart sets it again while
     * a video is showing.
     */
    boolean isTimer = false;
    /**
     * Each startTimer call bumps this, so older timer threads see a mismatch and stop.
     */
    volatile int timerSession = 0;
    /**
     * Maps ad type to an id built from the last 17 characters of adId with slashes removed, plus
     * the current millis. onAdsLogEvent attaches it to banner, interstitial and reward video
     * events.
     */
    private Hashtable<String, String> adsInstanceId = new Hashtable<>();
    /**
     * Set by code 35 and cleared by code 34. Code 32 reads it. If neither code arrived for the
     * current video, the value left by the previous video is reported.
     */
    boolean isfullshow = false;
    long videoBeginTime = 0;
    long videoEndTime = 0;

    static AdService mAdsService;

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static AdService getInstance() {
        if (mAdsService == null) {
            mAdsService = new AdService();
        }
        return mAdsService;
    }

    public AdService() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void initAdService(Activity activity) {
        // The activity argument is not used. Only the callback registration happens here.
        initXsdkAdCallback();
    }

    public void initXsdkAdCallback() {
        PluginWrapper.addCallback(new XsdkAdCallback());
    }

    public void onRestart() {
        // Resumes counting only while a reward video is showing.
        if (isShowAds) {
            isTimer = true;
        }

    }

    public void onStop() {
        if (isShowAds) {
            isTimer = false;
        }
    }

    public void onDestroy() {
    }

    /**
     * Polls once a second. It adds to showTime only while isTimer is set, and it exits on the
     * first tick after isShowAds goes false or a later call has started another timer, so it can
     * outlive code 32 by up to a second.
     */
    private void startTimer() {
        // Pre-increment gives this thread a session number that differs from every older thread's.
        final int session = ++timerSession;
        new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(1000);
                    if (isShowAds && session == timerSession) {
                        if (isTimer) {
                            showTime++;
                        }
                    } else {
                        return;
                    }
                }
            } catch (InterruptedException e) {
                Log.e("AdService", e.toString());
            }
        }).start();
    }

    /**
     * Reads adType, extra and instanceid with getString, so a missing key throws JSONException.
     * The catch only prints it, and no callback is invoked. Example:
     * {"adType":"rewardVideo","extra":"0","instanceid":"","adId":"..."} registers the callback
     * under "rewardVideo" and preloads.
     */
    public void showAd(Activity activity, String adjson, AdCallback adCallback) {
        System.out.println("java: adjson" + adjson);
        try {
            JSONObject jsonObject = new JSONObject(adjson);
            String adtype = jsonObject.getString("adType");
            // An empty adType is reported with code 1 to the callback stored under "unknown", and
            // also produces an analytics event with no eventType.
            if (adtype.equals("")) {
                System.out.println("java: adType is null");
                hashCallBack.put("unknown", adCallback);
                onVideoResult("unknown", 1, "adType is null");
                return;
            }
            String extra = jsonObject.getString("extra");
            String instanceId = jsonObject.getString("instanceid");
            // After this fallback instanceId is never empty, so the empty-id checks in the helper
            // methods always add instanceId for calls from here.
            if (instanceId.equals("")) {
                instanceId = adtype;
            }
            hashCallBack.put(instanceId, adCallback);
            // Without adId the callback gets code 1. ad_id keeps its old value, and adScene is not
            // read.
            if (jsonObject.has("adId")) {
                String adId = jsonObject.getString("adId");
                if (jsonObject.has("adScene")) {
                    ad_scene = jsonObject.getString("adScene");
                }
                ad_id = adId;
                // An adType matching no case leaves the callback registered but shows nothing and
                // reports no result.
                switch (adtype) {
                    case "splash":
                        showSplash(activity, adId, instanceId);
                        break;
                    case "rewardVideo":
                        // Only "0" means load. Any other value, including "1" or "2", shows.
                        if (extra.equals("0")) {
                            loadRewardVideo(activity, adId, instanceId);
                        } else {
                            showRewardVideo(activity, adId, instanceId);
                        }
                        break;
                    case "interstitial":
                        if (extra.equals("0")) {
                            loadInterstitial(activity, adId, instanceId);
                        } else {
                            showInterstitial(activity, adId, instanceId);
                        }
                        break;
                    case "banner":
                        showBanner(activity, adId, extra, instanceId);
                        break;
                }
            } else {
                onVideoResult(instanceId, 1, "adId is null");
                return;
            }
        } catch (JSONException jsonException) {
            System.out.println(jsonException.getMessage());
            jsonException.printStackTrace();
        }
    }

    private void showBanner(Activity activity, String adId, String extra, String instanceId) {
        // "2" hides the banner, "1" sets position 1, and any other value sets position 0.
        if (extra.equals("2")) {
            closeBanner(activity, adId, instanceId);
            return;
        }
        mBannerAds = AgentManager.getInstance().getAdsPlugin();
        // adId must be at least 17 characters long. A shorter id makes substring throw
        // StringIndexOutOfBoundsException, which the JSONException catch in showAd does not
        // handle. Example: "xx/1234567890/abcde" gives "1234567890abcde" followed by the
        // millisecond count.
        String bannerid = adId.substring(adId.length() - 17).replace("/", "");
        bannerid = bannerid + System.currentTimeMillis();
        // The analytics id is replaced even when the plugin turns out to be null.
        adsInstanceId.put("banner", bannerid);
        if (mBannerAds != null) {
            mBannerAds.setDebugMode(SDKWrapper.getInstance().getDebug());
            Hashtable<String, String> paramsBanner = new Hashtable<>();
            paramsBanner.put("bannerId", adId);
            if (!instanceId.equals("")) {
                paramsBanner.put("instanceId", instanceId);
            }
            if (extra.equals("1")) {
                paramsBanner.put("bannerposition", "1");
            } else {
                paramsBanner.put("bannerposition", "0");
            }
            mBannerAds.showAds(2, paramsBanner);
        }
    }

    private void loadInterstitial(Activity activity, String adId, String instanceId) {
        mInterAds = AgentManager.getInstance().getAdsPlugin();
        // A new id is generated on every load, so each preload gets a fresh analytics id.
        String interid = adId.substring(adId.length() - 17).replace("/", "");
        interid = interid + System.currentTimeMillis();

        adsInstanceId.put("interstitial", interid);
        if (mInterAds != null) {
            mInterAds.setDebugMode(SDKWrapper.getInstance().getDebug());
            // Stored under the instance id so that showInterstitial with the same id can find this
            // plugin.
            hashAds.put(instanceId, mInterAds);
            Hashtable<String, String> paramsInterstitial = new Hashtable<>();
            paramsInterstitial.put("interstitialId", adId);
            if (!instanceId.equals("")) {
                paramsInterstitial.put("instanceId", instanceId);
            }
            hashAds.get(instanceId).preloadAds(3, paramsInterstitial);
        }
    }

    private void showInterstitial(Activity activity, String adId, String instanceId) {
        mInterAds = AgentManager.getInstance().getAdsPlugin();
        // Keeps the id made by loadInterstitial so that load and show events share it. An id is
        // generated here only when no load has run yet.
        if (!adsInstanceId.containsKey("interstitial")) {
            String interid = adId.substring(adId.length() - 17).replace("/", "");
            interid = interid + System.currentTimeMillis();
            adsInstanceId.put("interstitial", interid);
        }
        if (mInterAds != null) {
            mInterAds.setDebugMode(SDKWrapper.getInstance().getDebug());
            Hashtable<String, String> paramsInterstitial = new Hashtable<>();
            paramsInterstitial.put("interstitialId", adId);
            if (!instanceId.equals("")) {
                paramsInterstitial.put("instanceId", instanceId);
            }
            // With no preloaded entry, nothing is shown and no result code is produced.
            if (hashAds.get(instanceId) != null) {
                hashAds.get(instanceId).showAds(3, paramsInterstitial);

            }
        }
    }

    private void showSplash(Activity activity, String adId, String instanceId) {
        // Splash is neither stored in hashAds nor given an adsInstanceId entry, so splash
        // analytics events carry no instance id.
        InterfaceAds splashAds = AgentManager.getInstance().getAdsPlugin();
        if (splashAds != null) {
            splashAds.setDebugMode(SDKWrapper.getInstance().getDebug());
            Hashtable<String, String> paramsSplash = new Hashtable<>();
            paramsSplash.put("splashId", adId);
            if (!instanceId.equals("")) {
                paramsSplash.put("instanceId", instanceId);
            }
            splashAds.showAds(1, paramsSplash);
        }
    }

    private void loadRewardVideo(Activity activity, String adId, String instanceId) {
        mVideoAds = AgentManager.getInstance().getAdsPlugin();
        String videoid = adId.substring(adId.length() - 17).replace("/", "");
        videoid = videoid + System.currentTimeMillis();
        adsInstanceId.put("rewardVideo", videoid);
        if (mVideoAds != null) {
            mVideoAds.setDebugMode(SDKWrapper.getInstance().getDebug());
            hashAds.put(instanceId, mVideoAds);
            Hashtable<String, String> params = new Hashtable<>();
            params.put("rewardVideoId", adId);
            if (!instanceId.equals("")) {
                params.put("instanceId", instanceId);
            }
            // This preloads the plugin just stored under instanceId, the same object as mVideoAds.
            hashAds.get(instanceId).preloadAds(7, params);
        } else {
            System.out.println("java: mVideoAds == null");
            // Code 33 goes through the normal result path, so the callback receives it and it is
            // logged as a failed preload.
            onVideoResult(instanceId, 33, "AdPlugin initFailed");
            return;
        }
    }

    private void closeBanner(Activity activity, String adId, String instanceId) {
        // Uses the plugin from the last showBanner. Before any banner has been shown this does
        // nothing.
        if (mBannerAds != null) {
            mBannerAds.hideAds(instanceId);
        }
    }

    private void showRewardVideo(Activity activity, String adId, String instanceId) {
        // Keeps the id from loadRewardVideo when one exists, so load and show events share it.
        if (!adsInstanceId.containsKey("rewardVideo")) {
            String videoid = adId.substring(adId.length() - 17).replace("/", "");
            videoid = videoid + System.currentTimeMillis();
            adsInstanceId.put("rewardVideo", videoid);
        }
        // mVideoAds is set only by loadRewardVideo. A null here means no load has happened yet, so
        // a toast is shown instead of an ad.
        if (mVideoAds != null) {
            mVideoAds.setDebugMode(SDKWrapper.getInstance().getDebug());
            Hashtable<String, String> params = new Hashtable<>();
            params.put("rewardVideoId", adId);
            if (!instanceId.equals("")) {
                params.put("instanceId", instanceId);
            }
            if (hashAds.get(instanceId) != null) {
                hashAds.get(instanceId).showAds(7, params);
            }
        } else {
            Toast.makeText(activity, "请先加载视频广告", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs the callback first, then the analytics event, then the timer and user-property updates.
     * Example: code 30 logs kms_show_ad with success, starts counting and sends
     * {"total_ad_num":1}. A code 32 after 15 counted ticks sends {"total_ad_time":15}.
     */
    public void onVideoResult(String instanceId, int code, String msg) {
        if (hashCallBack.get(instanceId) != null) {
            hashCallBack.get(instanceId).onVideoResult(instanceId, code, msg);
        }
        onAdsLogEvent(code, msg);

        try {
            JSONObject jsonParam = new JSONObject();
            if (code == 30) {
                isShowAds = true;
                isTimer = true;
                showTime = 0;
                // Starting a new session makes any timer left from an earlier video exit on its
                // next tick.
                startTimer();

                jsonParam.put("total_ad_num", 1);
                setUserProperties("user_add", jsonParam.toString());
            }
            if (code == 32) {
                isShowAds = false;
                isTimer = false;
                // Copied before the reset so the total sent is the count for the video that just
                // closed.
                int temp = showTime;
                showTime = 0;

                jsonParam.put("total_ad_time", temp);
                setUserProperties("user_add", jsonParam.toString());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the event type and its already-serialized parameters into one JSON string for the
     * analytics bridge. xsdkName is always sent empty.
     */
    private void setUserProperties(String eventType, String eventParam) {
        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("xsdkName", "");
            jsonParam.put("eventType", eventType);
            jsonParam.put("eventParam", eventParam);

            AnalyticsBridgeHelper.setUserProperties(jsonParam.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the ad type by code range: 10 to 19 is banner, 20 to 29 interstitial, 30 to 39 reward
     * video, and 50 to 59 splash. A code outside those ranges or without a case, such as 1 or 34,
     * is still sent, with only the ad id and scene and no eventType.
     */
    private void onAdsLogEvent(int code, String msg) {
        try {
            JSONObject jsonParam = new JSONObject();
            JSONObject eventParam = new JSONObject();
            jsonParam.put("xsdkName", "");
            eventParam.put("kms_ad_id", ad_id);
            eventParam.put("kms_ad_scenes", ad_scene);

            // Banner failure code 12 reports error id 12 together with the plugin's message.
            if (code < 20 && code >= 10) {
                eventParam.put("kms_ad_type", "banner");
                eventParam.put("kms_ad_instance_id", adsInstanceId.get("banner"));
                switch (code) {
                    case 10:
                        jsonParam.put("eventType", "kms_show_ad");
                        eventParam.put("kms_is_success", true);
                        break;
                    case 11:
                        jsonParam.put("eventType", "kms_click_ad");
                        break;
                    case 12:
                        jsonParam.put("eventType", "kms_show_ad");

                        eventParam.put("kms_is_success", false);
                        eventParam.put("kms_error_id", 12);
                        eventParam.put("kms_error_reason", msg);
                        break;
                    case 13:
                        jsonParam.put("eventType", "kms_preload_ad");
                        eventParam.put("kms_is_success", true);
                        break;
                    case 14:
                        jsonParam.put("eventType", "kms_close_ad");
                        eventParam.put("kms_is_fully_display", true);
                        break;
                }
            }

            //插页
            if (code >= 20 && code < 30) {
                eventParam.put("kms_ad_type", "interstitial");
                eventParam.put("kms_ad_instance_id", adsInstanceId.get("interstitial"));
                switch (code) {
                    case 20:
                        jsonParam.put("eventType", "kms_show_ad");
                        eventParam.put("kms_is_success", true);
                        break;
                    case 21:
                        jsonParam.put("eventType", "kms_click_ad");
                        break;
                    case 22:
                        jsonParam.put("eventType", "kms_show_ad");

                        eventParam.put("kms_is_success", false);
                        // Interstitial failures 22 and 24 both report error id 12, not their own
                        // codes.
                        eventParam.put("kms_error_id", 12);
                        eventParam.put("kms_error_reason", msg);
                        break;
                    case 23:
                        jsonParam.put("eventType", "kms_close_ad");
                        eventParam.put("kms_is_fully_display", true);
                        break;
                    case 24:
                        jsonParam.put("eventType", "kms_preload_ad");
                        eventParam.put("kms_is_success", false);
                        eventParam.put("kms_error_id", 12);
                        eventParam.put("kms_error_reason", msg);
                        break;
                    case 25:
                        jsonParam.put("eventType", "kms_preload_ad");
                        eventParam.put("kms_is_success", true);
                        break;
                }
            }

            //视频广告
            if (code < 40 && code >= 30) {
                eventParam.put("kms_ad_type", "rewardVideo");
                eventParam.put("kms_ad_instance_id", adsInstanceId.get("rewardVideo"));
                switch (code) {
                    case 30:
                        jsonParam.put("eventType", "kms_show_ad");
                        eventParam.put("kms_is_success", true);
                        // Records when the reward video started showing.
                        videoBeginTime = System.currentTimeMillis();
                        break;
                    case 31:
                        jsonParam.put("eventType", "kms_click_ad");
                        break;
                    case 32:
                        jsonParam.put("eventType", "kms_close_ad");
                        if (isfullshow) {
                            eventParam.put("kms_is_fully_display", true);
                        } else {
                            eventParam.put("kms_is_fully_display", false);
                        }
                        break;
                    case 33:
                        jsonParam.put("eventType", "kms_preload_ad");
                        eventParam.put("kms_is_success", false);
                        eventParam.put("kms_error_id", 12);
                        eventParam.put("kms_error_reason", msg);
                        break;
                    case 34:
                        // Code 34 only clears the flag, so its event goes out without an
                        // eventType.
                        isfullshow = false;
                        break;

                    case 35:
                        isfullshow = true;
                        jsonParam.put("eventType", "kms_fully_display_ad");
                        break;
                    case 36:
                        jsonParam.put("eventType", "kms_preload_ad");
                        eventParam.put("kms_is_success", true);
                        break;
                }

            }
            //开屏广告
            if (code < 60 && code >= 50) {
                eventParam.put("kms_ad_type", "splash");
                switch (code) {
                    case 50:
                        jsonParam.put("eventType", "kms_show_ad");
                        eventParam.put("kms_is_success", true);
                        break;
                    case 51:
                        jsonParam.put("eventType", "kms_click_ad");
                        break;
                    case 52:
                        jsonParam.put("eventType", "kms_close_ad");
                        eventParam.put("kms_is_fully_display", false);
                        break;
                    case 53:
                        jsonParam.put("eventType", "kms_show_ad");
                        eventParam.put("kms_is_success", false);
                        // Code 53 reports error id 53 with the plugin's message. Codes 54 and 55
                        // both report error id 55 with fixed reasons, and their message is
                        // ignored.
                        eventParam.put("kms_error_id", 53);
                        eventParam.put("kms_error_reason", msg);
                        break;
                    case 54:
                        jsonParam.put("eventType", "kms_show_ad");
                        eventParam.put("kms_is_success", false);
                        eventParam.put("kms_error_id", 55);
                        eventParam.put("kms_error_reason", "ads timeout");
                        break;
                    case 55:
                        jsonParam.put("eventType", "kms_preload_ad");
                        eventParam.put("kms_is_success", false);
                        eventParam.put("kms_error_id", 55);
                        eventParam.put("kms_error_reason", "no ads");
                        break;
                    case 56:
                        jsonParam.put("eventType", "kms_close_ad");
                        eventParam.put("kms_is_fully_display", true);
                        break;
                }

            }
            // eventParam is nested as a JSON string, not as an object, matching the format
            // setUserProperties uses.
            jsonParam.put("eventParam", eventParam.toString());
            Log.d("unity_bridge", "onAdsLogEvent: " + jsonParam);
            AnalyticsBridgeHelper.logEvent(jsonParam.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
