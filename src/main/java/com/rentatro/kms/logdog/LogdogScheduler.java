/*
 * Moves buffered log text from LogdogService to a file on a daemon timer thread. Starting a
 * scheduler cancels the previous one's timer and makes the new one the target of the crash
 * handler. That handler is installed once per process and passes each crash on to the default
 * handler that existed before it. flush holds the LogdogService monitor while reading, clearing
 * and writing, so these steps act as one for any code that locks that instance.
 */
package com.rentatro.kms.logdog;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Appends what LogdogService has stored to the crash-log file at a steady interval, and once more
 * when an uncaught exception ends a thread. Only the latest started scheduler writes.
 */
public class LogdogScheduler {
    /**
     * The first run comes one second after start and then one every second. At a fixed rate, late
     * runs are caught up.
     */
    static final long INTERVAL_MS = 1000;

    private static LogdogScheduler sCurrent;
    /**
     * Changed only under the class lock in startLogging, so the handler chain is built once even
     * with several schedulers.
     */
    private static boolean sHandlerInstalled = false;

    private final File mLogFile;
    private Timer mTimer;

    public LogdogScheduler(File logFile) {
        mLogFile = logFile;
    }

    public void startLogging() {
        synchronized (LogdogScheduler.class) {
            if (sCurrent != null && sCurrent != this) {
                // Stops the old timer so that only this scheduler keeps flushing.
                sCurrent.stop();
            }
            sCurrent = this;
            installCrashHandler();
        }
        // A daemon thread, so the timer does not keep the process alive.
        mTimer = new Timer("LogdogScheduler", true);
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                flush();
            }
        }, INTERVAL_MS, INTERVAL_MS);
    }

    private void stop() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Writes the stored log, if any, and clears it.
     */
    void flush() {
        LogdogService service = LogdogService.getInstance();
        synchronized (service) {
            String info = service.getLogInfo();
            // Nothing stored means no file write at all.
            if (info.isEmpty()) {
                return;
            }
            // Cleared before writing, so text is never written twice. If writeToFile throws, the
            // cleared text is not restored.
            service.clearLogInfo();
            FileUtils.writeToFile(mLogFile, info);
        }
    }

    private static void installCrashHandler() {
        if (sHandlerInstalled) {
            return;
        }
        sHandlerInstalled = true;
        // Captured once so the new handler can pass each crash on after flushing.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                LogdogScheduler current;
                synchronized (LogdogScheduler.class) {
                    current = sCurrent;
                }
                try {
                    if (current != null) {
                        // Runs on the crashing thread, giving the latest logs a chance to reach
                        // the file before the previous handler runs.
                        current.flush();
                    }
                } catch (Throwable ignored) {
                    // The previous handler must still run.
                }
                if (previous != null) {
                    previous.uncaughtException(t, e);
                }
            }
        });
    }
}
