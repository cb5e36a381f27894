/*
 * Fixed-size buffer of recent log entries, guarded by its own lock.
 */
package com.rentatro.kms.logdog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Bounded queue of log entries: when full, the oldest entry is dropped to make room.
 */
public class LogdogQueue {
    private final int mMax;
    private final ArrayDeque<Object> mQueue = new ArrayDeque<>();

    public LogdogQueue(int max) {
        mMax = max;
    }

    public synchronized void enqueue(Object info) {
        // A max of zero or less keeps nothing, so every enqueue is dropped.
        if (mMax <= 0) {
            return;
        }
        // Example: with max 3 holding a, b, c, enqueuing d drops a and leaves b, c, d.
        while (mQueue.size() >= mMax) {
            mQueue.pollFirst();
        }
        mQueue.addLast(info);
    }

    /**
     * A copy of what the queue holds, oldest first.
     */
    public synchronized List<Object> getInfos() {
        return new ArrayList<>(mQueue);
    }
}
