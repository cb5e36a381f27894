/*
 * Exercises the logdog logging path under Robolectric. LogdogService stores entries with arrow
 * borders and two-space-indented lines. LogdogQueue keeps a bounded window of entries. FileUtils
 * appends compressed blocks that read back as one text. LogdogScheduler flushes stored text to a
 * file at its interval and writes pending text when an uncaught exception reaches its handler. All
 * files live in the application's files directory, so the code under test and the assertions read
 * and write the same place.
 */
package com.rentatro.kms.logdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ixmefen.lsmj.TestSupport;
import com.unity3d.player.UnityMainPlayerActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogdogTest {
    private File filesDir;

    @Before
    public void setUp() {
        // Runs before every test because LogdogService is reached through getInstance, and the
        // assertions on its exact stored text and on the Rentatro_LOG tag expect nothing left over
        // from an earlier test.
        TestSupport.reset();
        filesDir = RuntimeEnvironment.getApplication().getFilesDir();
    }

    // Job 1: the app's start with enableLogdog=true prints the logo unstored, then stores, queues
    // and writes bordered entries to the crash-log file (ENABLE_CRASH_LOG), which reads back.
    @Test
    public void startWithLogdogEnabled() {
        File crashLog = new File(filesDir, "logdog");
        // A leftover entry written before the app starts; the later check that it is gone shows
        // that an enabled start replaces the crash-log file rather than appending to it.
        FileUtils.writeToFile(crashLog, "stale entry");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UnityMainPlayerActivity.class)
                .putExtra("enableLogdog", "true");
        // setup drives the activity through its lifecycle, so the enableLogdog extra is read on
        // the real start path before the service is used.
        Robolectric.buildActivity(UnityMainPlayerActivity.class, intent).setup();
        LogdogService service = LogdogService.getInstance();
        // The embedded newline shows the stored format: every line of the message gets two leading
        // spaces, and the entry sits between fifteen down arrows and fifteen up arrows, as the
        // expected text below spells out.
        service.log(LogdogLevel.WARN, "first\nsecond line");

        assertTrue(ShadowLog.getLogsForTag("Rentatro_LOG").stream().anyMatch(l -> l.msg.contains("@@@@@@@@@@")));
        String entry = "↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓\n  first\n  second line\n↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑";
        assertTrue(service.getCrashLogInfo().contains(entry));
        assertFalse(service.getCrashLogInfo().contains("@@@@"));
        // The file is written off the test thread, so this polls until the entry appears instead
        // of reading once.
        TestSupport.waitUntil(() -> crashLog.exists() && FileUtils.readFromFile(crashLog).contains(entry));
        assertFalse(FileUtils.readFromFile(crashLog).contains("stale entry"));
        assertFalse(FileUtils.readFromFile(crashLog).contains("@@@@"));
    }

    // Rules: without the switch the first entry is stored too; JSON entries are indented,
    // a null JSON stores nothing and a null text is stored as "null".
    @Test
    public void storageRules() throws Exception {
        LogdogService service = LogdogService.getInstance();
        service.log(LogdogLevel.INFO, "first entry");
        service.log(LogdogLevel.DEBUG, new JSONObject().put("k", "v"));
        service.log(LogdogLevel.INFO, (String) null);
        // The snapshot is taken after the null String call and before the null JSONObject call, so
        // the next assertion proves only the JSON call added nothing.
        String before = service.getCrashLogInfo();
        service.log(LogdogLevel.ERROR, (JSONObject) null);

        assertEquals(before, service.getCrashLogInfo());
        assertTrue(before.contains("first entry"));
        // The JSON is pretty-printed with a four-space indent and then each line gets the entry's
        // two-space prefix, so the key line starts with 2 + 4 = 6 spaces.
        assertTrue(before.contains("\n  {\n      \"k\": \"v\"\n  }\n"));
        assertTrue(before.contains("\n  null\n↑↑↑↑↑↑↑↑"));
        // Without an app start no logo is printed, so nothing reaches the Rentatro_LOG tag.
        assertTrue(ShadowLog.getLogsForTag("Rentatro_LOG").isEmpty());
    }

    // Rules: the queue drops its oldest entry when full; compressed blocks appended one after
    // another read back whole.
    @Test
    public void queueAndCompression() throws Exception {
        // Capacity 2: enqueuing a, b, c evicts a, the oldest, and leaves b then c in insertion
        // order.
        LogdogQueue queue = new LogdogQueue(2);
        queue.enqueue("a");
        queue.enqueue("b");
        queue.enqueue("c");
        assertEquals(Arrays.asList("b", "c"), queue.getInfos());

        File file = new File(filesDir, "blocks");
        // Each write appends a separate compressed block, and readFromFile decodes the blocks in
        // sequence, so the two texts join with no separator, non-ASCII characters included.
        FileUtils.writeToFile(file, "héllo ");
        FileUtils.writeToFile(file, "wörld 日志");
        assertEquals("héllo wörld 日志", FileUtils.readFromFile(file));
        assertEquals("x", CompressionUtil.decompress(CompressionUtil.compress("x")));
        // A file that does not exist reads as an empty string instead of throwing.
        assertEquals("", FileUtils.readFromFile(new File(filesDir, "missing")));
    }

    // Rules: the scheduler appends the stored log at its interval and clears it; an uncaught
    // exception writes what is pending, then hands on to the previous default handler.
    @Test
    public void schedulerFlushesAndCrashHandsOn() throws Exception {
        // sHandlerInstalled is static, so it is cleared to make this scheduler install its crash
        // handler again, and its old value is restored in finally so other tests are unaffected.
        Field installed = LogdogScheduler.class.getDeclaredField("sHandlerInstalled");
        installed.setAccessible(true);
        boolean wasInstalled = installed.getBoolean(null);
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        List<Object> handedOn = new ArrayList<>();
        try {
            installed.setBoolean(null, false);
            // This lambda becomes the previous default handler that the scheduler's handler must
            // pass the thread and exception on to; handedOn records what arrives.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.addAll(Arrays.asList(t, e)));
            File file = new File(filesDir, "crash");
            LogdogService service = LogdogService.getInstance();
            LogdogScheduler scheduler = new LogdogScheduler(file);
            scheduler.startLogging();
            service.log(LogdogLevel.INFO, "tick one");
            TestSupport.waitUntil(() -> file.exists() && FileUtils.readFromFile(file).contains("  tick one"));
            service.log(LogdogLevel.INFO, "tick two");
            TestSupport.waitUntil(() -> FileUtils.readFromFile(file).contains("  tick two"));
            // Each tick appends the pending stored text to the file and empties it, so after the
            // second tick nothing is left pending.
            assertEquals("", service.getLogInfo());

            // stop is private, so it is called reflectively; it halts the periodic flushing, so
            // the text logged as before crash can reach the file only through the crash handler.
            Method stop = LogdogScheduler.class.getDeclaredMethod("stop");
            stop.setAccessible(true);
            stop.invoke(scheduler);
            service.log(LogdogLevel.ERROR, "before crash");
            Thread thread = new Thread("worker");
            RuntimeException boom = new RuntimeException("boom");
            // The handler is called directly on the test thread, so the crash write finishes
            // before the file is read on the next line.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(thread, boom);

            String text = FileUtils.readFromFile(file);
            // The order in the file shows that the crash write appends after the earlier ticks
            // rather than replacing them.
            assertTrue(text.indexOf("  tick two") < text.indexOf("  before crash"));
            assertEquals("", service.getLogInfo());
            assertEquals(Arrays.asList(thread, boom), handedOn);
        } finally {
            // Restoring the global handler keeps later tests from inheriting this test's lambda.
            Thread.setDefaultUncaughtExceptionHandler(saved);
            installed.setBoolean(null, wasInstalled);
        }
    }
}
