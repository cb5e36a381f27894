/*
 * Sends analytics events to the xsdk analytics plugins, optionally limited to an allow-list of
 * plugin keys read from the "analytics" module config. initAnalyticService fills that list;
 * logEvent turns a parameter map into JSON and delegates to logEventWithJson, whose two overloads
 * loop over the plugins and skip any plugin whose key is not listed. If initAnalyticService never
 * runs or the config lists nothing, every plugin receives events. individualData wraps an event id
 * and its JSON parameters into one object string.
 */
package com.rentatro.kms.component.analytic;

import com.rentatro.kms.core.CoreWrapper;
import com.rentatro.xsdk.AgentManager;
import com.rentatro.xsdk.InterfaceAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据分析相关
 */
public class AnalyticsService {

    private static AnalyticsService mAnalyticsService = null;

    public static AnalyticsService getInstance() {
        if (mAnalyticsService == null)
            mAnalyticsService = new AnalyticsService();

        return mAnalyticsService;
    }

    /**
     * An empty list means no filtering; calling initAnalyticService twice appends the entries
     * again, which does not change the result of contains.
     */
    private List<String> supportSDKList = new ArrayList<String>();

    /**初始化*/
    public void initAnalyticService(){
        JSONObject jsonObject = CoreWrapper.getModuleParams("analytics");
        JSONArray jsonArray;
        // Any failure here, such as missing config or a missing analyticsSDK key, is swallowed,
        // keeping whatever entries were added before it.
        try {
            jsonArray = jsonObject.getJSONArray("analyticsSDK");
            for (int i = 0;  i < jsonArray.length(); i++) {
                supportSDKList.add(jsonArray.getString(i));
            }
        } catch (Exception e) {
        }
    }

    //region 打点相关

    /**
     * 打点（有参数）
     * @param eventId 事件ID
     * @param params 参数
     */
    public void logEvent(String eventId, HashMap<String, Object> params) {
        // A null or empty id or parameter map drops the event silently, so an event with no
        // parameters has to go through logEventWithJson directly.
        if (eventId != null && !eventId.isEmpty() && params != null && !params.isEmpty()) {
            JSONObject json = new JSONObject();

            for (String key: params.keySet())
            {
                try {
                    // A value org.json rejects, such as a NaN double, is printed and only that key
                    // is left out.
                    json.put(key, params.get(key));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            logEventWithJson(eventId, json.toString());
        }
    }


    /**
     * 打点（JSON参数）
     * @param eventId   事件ID
     * @param eventInfo 参数
     */
    public void logEventWithJson(String eventId, String eventInfo) {
        Hashtable<String, InterfaceAnalytics> tableAnalytics = AgentManager.getInstance().getAnalyticsPlugins();
        if (tableAnalytics.size() > 0) {
            for (Object key : tableAnalytics.keySet()) {
                // With a list of only "A", a plugin keyed "B" is skipped, while with an empty list
                // both receive the event.
                if ( supportSDKList.size() > 0 && !supportSDKList.contains(key) )
                    continue;

                InterfaceAnalytics analytics = tableAnalytics.get(key);
                if (analytics != null)
                    analytics.logEventWithJsonString(eventId, eventInfo);
            }
        }
    }

    /**
     * 将个持数据拼接成分析SDK中的个持数据
     * @param key
     * @param params
     */
    private String individualData(String key, String params)
    {
        // Returns the empty string when params is not valid JSON; otherwise the result has the
        // form {"eventId":key,"eventParams":{...}}.
        String strIndividual = "";
        try {
            JSONObject eventInfoJson = new JSONObject(params);
            JSONObject individualList = new JSONObject();
            individualList.put("eventId",key);
            individualList.put("eventParams",eventInfoJson);
            strIndividual = individualList.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return strIndividual;
    }

    /**
     * 打点（JSON参数），日志类
     * @param eventId   事件ID
     * @param eventInfo 参数
     * @param step 阶段
     */
    public void logEventWithJson(String eventId, String eventInfo, String step) {
        // Same filtering as the two-argument overload, additionally passing the step to each
        // plugin.
        Hashtable<String, InterfaceAnalytics> tableAnalytics = AgentManager.getInstance().getAnalyticsPlugins();
        if (tableAnalytics.size() > 0) {
            for (Object key : tableAnalytics.keySet()) {
                if ( supportSDKList.size() > 0 && !supportSDKList.contains(key) )
                    continue;

                InterfaceAnalytics analytics = tableAnalytics.get(key);
                if (analytics != null)
                    analytics.logEventWithJsonString(eventId, eventInfo, step);
            }
        }
    }

    //endregion

}
