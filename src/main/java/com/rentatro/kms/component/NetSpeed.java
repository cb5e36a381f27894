/*
 * startWatchNetSpeed replaces any running timer with a daemon Timer. Its task keeps the last byte
 * total and, on each tick, reports the difference formatted by format. Start and stop are
 * synchronized on the singleton, so a start never leaves an earlier timer running.
 */
package com.rentatro.kms.component;

import android.app.Activity;
import android.net.TrafficStats;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Once a second reports the bytes the device received since the previous tick as a speed text
 * ("512B/s", "12.3KB/s", "1.5MB/s") to AppManagerCallback.onNetSpeedCallback, on a timer thread,
 * until stopWatchNetSpeed.
 */
public class NetSpeed {
    private static final int CODE_SPEED = 0;

    private static final long PERIOD_MS = 1000;

    private static NetSpeed mInstance;

    private Timer mTimer;

    public static synchronized NetSpeed getInstance() {
        if (mInstance == null) {
            mInstance = new NetSpeed();
        }
        return mInstance;
    }

    public synchronized void startWatchNetSpeed(Activity activity, final AppManagerCallback callback) {
        stopWatchNetSpeed();
        if (callback == null) {
            return;
        }
        // Daemon thread, so the timer alone does not keep the process alive.
        mTimer = new Timer("NetSpeed", true);
        mTimer.scheduleAtFixedRate(new TimerTask() {
            // Sampled when the task is created, so the first report, one second later, covers only
            // that second.
            private long mLastBytes = rxBytes();

            @Override
            public void run() {
                long bytes = rxBytes();
                // Clamped at zero for when the total drops, for example when rxBytes falls back to
                // 0.
                long received = Math.max(0, bytes - mLastBytes);
                mLastBytes = bytes;
                callback.onNetSpeedCallback(CODE_SPEED, format(received));
            }
        }, PERIOD_MS, PERIOD_MS);
    }

    public synchronized void stopWatchNetSpeed() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    // Total bytes received by the device; 0 where the counters are unsupported.
    private static long rxBytes() {
        long bytes = TrafficStats.getTotalRxBytes();
        return bytes == TrafficStats.UNSUPPORTED ? 0 : bytes;
    }

    private static String format(long bytesPerSecond) {
        // Binary thresholds: 1023 gives "1023B/s", 1536 gives "1.5KB/s" and 1572864 gives
        // "1.5MB/s". Locale.US keeps the decimal separator a dot.
        if (bytesPerSecond < 1024) {
            return bytesPerSecond + "B/s";
        }
        if (bytesPerSecond < 1024 * 1024) {
            return String.format(Locale.US, "%.1fKB/s", bytesPerSecond / 1024.0);
        }
        return String.format(Locale.US, "%.1fMB/s", bytesPerSecond / (1024.0 * 1024.0));
    }
}
