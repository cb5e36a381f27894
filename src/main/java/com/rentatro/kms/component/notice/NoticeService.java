/*
 * Fetches the manifest on a background thread, splits it into two filtered lists and reports one
 * chosen entry to ComponentService. initNoticeService must run first to take the URL from the
 * config; without it every fetch fails on the empty URL. Each fetch replaces both volatile lists
 * with new lists rather than editing them, so a reader on another thread sees either the old set
 * or the new one.
 */
package com.rentatro.kms.component.notice;

import android.app.Activity;
import android.util.Log;

import com.rentatro.kms.component.ComponentService;
import com.rentatro.kms.core.CoreWrapper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the version manifest (notices and maintenance entries) from the URL in the "notice"
 * module params and keeps the entries whose start_time..end_time (epoch seconds) covers now.
 */
public class NoticeService {
    private static final String TAG = "NoticeService";
    /**
     * Applied separately to the connect and to each read.
     */
    private static final int TIMEOUT_MS = 10000;

    private static NoticeService mInstance;

    /**
     * Empty until initNoticeService, and get() rejects an empty URL.
     */
    private String mManifestUrl = "";
    /**
     * Replaced whole by checkVersionManifest and never changed in place; volatile so the getters
     * on other threads see the newest list.
     */
    private volatile List<HashMap<String, Object>> mValidNotices = new ArrayList<>();
    private volatile List<HashMap<String, Object>> mValidMaintains = new ArrayList<>();

    /**
     * Lazily created; synchronized so two first callers get the same instance.
     */
    public static synchronized NoticeService getInstance() {
        if (mInstance == null) {
            mInstance = new NoticeService();
        }
        return mInstance;
    }

    /**
     * Reads the URL once. A missing "notice" section or url key leaves it empty, and every later
     * fetch then logs a failure.
     */
    public void initNoticeService(Activity activity) {
        JSONObject params = CoreWrapper.getModuleParams("notice");
        mManifestUrl = params != null ? params.optString("url", "") : "";
    }

    /**
     * Fetches the manifest on a new thread, then hands the first valid maintenance entry, else the
     * first valid notice, else an empty map, to ComponentService.noticeInfoCallback on that
     * thread. A failed fetch leaves both lists empty.
     */
    public void checkVersionManifest() {
        // Copied before the thread starts, so a concurrent initNoticeService cannot change the URL
        // of this fetch.
        final String url = mManifestUrl;
        new Thread(() -> {
            List<HashMap<String, Object>> notices = new ArrayList<>();
            List<HashMap<String, Object>> maintains = new ArrayList<>();
            try {
                // get throws on an empty URL, a non-200 status or an I/O error, and the JSONObject
                // constructor throws on text that is not an object. Each of these lands in the
                // catch with both lists still empty.
                JSONObject manifest = new JSONObject(get(url));
                // Epoch seconds, the same unit as start_time and end_time.
                long now = System.currentTimeMillis() / 1000;
                notices = validEntries(manifest.optJSONArray("notices"), now);
                maintains = validEntries(manifest.optJSONArray("maintains"), now);
            } catch (Exception e) {
                Log.e(TAG, "version manifest failed: " + url, e);
            }
            // Stored even after a failure, so a failed fetch clears entries kept from an earlier
            // successful one.
            mValidNotices = notices;
            mValidMaintains = maintains;
            HashMap<String, Object> first = new HashMap<>();
            if (!maintains.isEmpty()) {
                first = maintains.get(0);
            } else if (!notices.isEmpty()) {
                first = notices.get(0);
            }
            ComponentService.getInstance().noticeInfoCallback(first);
        }, "NoticeManifest").start();
    }

    /**
     * Empty before the first fetch finishes, then the result of the latest finished fetch.
     */
    public List<HashMap<String, Object>> getVaildNoticeList() {
        return mValidNotices;
    }

    public List<HashMap<String, Object>> getVaildMaintainList() {
        return mValidMaintains;
    }

    /**
     * A missing array gives an empty list, and elements that are not objects are skipped. Kept
     * entries are copied key by key, so nested values stay JSONArray or JSONObject. Example: with
     * now 1000, start_time 900 and end_time 1000 is kept because both bounds are inclusive, while
     * end_time 999 is dropped.
     */
    private static List<HashMap<String, Object>> validEntries(JSONArray entries, long now) {
        List<HashMap<String, Object>> result = new ArrayList<>();
        if (entries == null) {
            return result;
        }
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null) {
                continue;
            }
            // A missing bound leaves that side open.
            long start = entry.optLong("start_time", 0);
            long end = entry.optLong("end_time", Long.MAX_VALUE);
            if (start <= now && now <= end) {
                HashMap<String, Object> map = new HashMap<>();
                Iterator<String> keys = entry.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, entry.opt(key));
                }
                result.add(map);
            }
        }
        return result;
    }

    /**
     * Reads the whole body as UTF-8 text. Only status 200 counts as success; any other code,
     * including other 2xx codes, throws.
     */
    private static String get(String url) throws Exception {
        if (url == null || url.isEmpty()) {
            throw new IllegalStateException("no notice url");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // getResponseCode sends the request, so the timeouts must be set before it.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on every path, including the thrown status error.
            connection.disconnect();
        }
    }
}
