/*
 * Each call runs one download on its own thread. It reports START, streams the body into a cache
 * file while hashing it, reports PROGRESS whenever the whole percent changes, and compares the
 * hash with the expected md5 before reporting DONE or FAILED. After DONE the installer is started
 * on the UI thread. mWatching is one flag shared by all downloads; clearing it silences reports
 * but stops neither the transfer nor the install.
 */
package com.rentatro.kms.component;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads an app package into the app's cache dir on a background thread, checks its md5 when
 * one is given, and starts the package installer. Progress goes to
 * AppManagerCallback.onDownloaderCallback until stopWatchDownload.
 */
public class Downloader {
    // infoMap: {"url": url}
    public static final int STATE_START = 0;
    // infoMap: {"progress": percent 0..100}, only when the server sends the length
    public static final int STATE_PROGRESS = 1;
    // infoMap: {"path": absolute path of the downloaded file}
    public static final int STATE_DONE = 2;
    // infoMap: {"reason": text}
    public static final int STATE_FAILED = 3;

    private static final String TAG = "Downloader";
    private static final String APK_MIME = "application/vnd.android.package-archive";
    private static final int TIMEOUT_MS = 15000;

    private static Downloader mInstance;

    /**
     * volatile because the download thread reads it in report while another thread may clear it.
     */
    private volatile boolean mWatching = false;

    public static synchronized Downloader getInstance() {
        if (mInstance == null) {
            mInstance = new Downloader();
        }
        return mInstance;
    }

    public void downloadWithInstall(final Activity activity, final String url, final String md5,
                                    final AppManagerCallback callback) {
        // Re-enables reporting for every download still in flight, since the flag is shared.
        mWatching = true;
        new Thread(() -> {
            HashMap<String, Object> info = new HashMap<>();
            info.put("url", url);
            report(callback, STATE_START, info);
            File file = null;
            try {
                String name = Uri.parse(url).getLastPathSegment();
                // Named after the URL's last path segment, else "update.apk"; a URL ending in
                // /app/game.apk gives cacheDir/game.apk, and an existing file of that name is
                // overwritten.
                file = new File(activity.getCacheDir(), name == null || name.isEmpty() ? "update.apk" : name);
                String digest = download(url, file, callback);
                // An absent or blank md5 skips the check; otherwise surrounding spaces and case
                // are ignored, so an upper-case expected value still matches the lower-case
                // digest.
                if (md5 != null && !md5.trim().isEmpty() && !md5.trim().equalsIgnoreCase(digest)) {
                    throw new IllegalStateException("md5 mismatch: expected " + md5.trim() + ", got " + digest);
                }
            } catch (Exception e) {
                Log.e(TAG, "download failed: " + url, e);
                // A partial or rejected file is deleted so that it is never installed.
                if (file != null) {
                    file.delete();
                }
                HashMap<String, Object> failure = new HashMap<>();
                // String.valueOf keeps the reason non-null: an exception without a message gives
                // "null".
                failure.put("reason", String.valueOf(e.getMessage()));
                report(callback, STATE_FAILED, failure);
                return;
            }
            HashMap<String, Object> done = new HashMap<>();
            done.put("path", file.getAbsolutePath());
            report(callback, STATE_DONE, done);
            // Effectively final copy for the lambda, because file is reassigned above.
            final File apk = file;
            // Install runs even when reporting has been stopped.
            activity.runOnUiThread(() -> install(activity, apk));
        }, "Downloader").start();
    }

    public void stopWatchDownload() {
        mWatching = false;
    }

    // Writes the body to file and returns its md5 as lower-case hex.
    private String download(String url, File file, AppManagerCallback callback) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            // Only 2xx passes: 404 / 100 is 4, which fails with "HTTP 404".
            if (code / 100 != 2) {
                throw new IllegalStateException("HTTP " + code);
            }
            // -1 when the server sends no length, and then no PROGRESS is reported.
            long total = connection.getContentLengthLong();
            MessageDigest digest = MessageDigest.getInstance("MD5");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long received = 0;
                int lastPercent = -1;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    digest.update(buffer, 0, n);
                    received += n;
                    if (total > 0) {
                        // Multiplying before dividing keeps the floored percent exact: 3,000 of
                        // 8,000 bytes gives 300,000 / 8,000 = 37.
                        int percent = (int) (received * 100 / total);
                        // Reports at most once per whole percent, so at most 101 PROGRESS events
                        // (0 through 100), however many chunks arrive.
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            HashMap<String, Object> progress = new HashMap<>();
                            progress.put("progress", percent);
                            report(callback, STATE_PROGRESS, progress);
                        }
                    }
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Two zero-padded hex digits per byte: byte 10 gives "0a", and a negative byte
                // formats as its unsigned value, so -1 gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } finally {
            // Disconnects after the streams close, on success or failure.
            connection.disconnect();
        }
    }

    private void install(Activity activity, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The installer reads the package through the app's FileProvider (res/xml/filepaths).
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk);
        intent.setDataAndType(uri, APK_MIME);
        // The read grant lets the installer open the content URI; without it, the installer cannot
        // read the file.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (RuntimeException e) {
            // No installer on the device.
            Log.e(TAG, "cannot start the installer for " + apk, e);
        }
    }

    private void report(AppManagerCallback callback, int stateCode, Map<String, Object> infoMap) {
        // Checked on every report, so a stop takes effect between chunks, and a null callback
        // drops every state.
        if (mWatching && callback != null) {
            callback.onDownloaderCallback(stateCode, infoMap);
        }
    }
}
