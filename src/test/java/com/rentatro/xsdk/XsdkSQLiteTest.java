/*
 * Drives XSDKSQLiteOpenHelper on Robolectric and checks each effect on disk or in SQLite itself
 * (whether the file exists under the app's files directory, and which tables sqlite_master lists),
 * leaving the helper's own state to one final check of its sqlList.
 */
package com.rentatro.xsdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixmefen.lsmj.TestSupport;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XsdkSQLiteTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    // Job 3: statements queued before the database exists run when it is created, later ones at
    // once; the first path given is kept.
    @Test
    public void queuedStatementsRunOnCreate() {
        Application app = RuntimeEnvironment.getApplication();
        String dir = app.getFilesDir().getAbsolutePath();
        XSDKSQLiteOpenHelper helper = XSDKSQLiteOpenHelper.getInstance(app, dir);
        // A second getInstance with another path returns the first helper, so the file checks
        // below still look in dir, not dir/other.
        assertSame(helper, XSDKSQLiteOpenHelper.getInstance(app, dir + "/other"));
        helper.createDb("CREATE TABLE ads (id INTEGER PRIMARY KEY, name TEXT)");
        // A missing file here shows that createDb did not open or create the database by itself.
        assertFalse(new File(dir, XSDKSQLiteOpenHelper.DATABASE_NAME).exists());

        SQLiteDatabase db = helper.getWritableDatabase();
        assertTrue(new File(dir, XSDKSQLiteOpenHelper.DATABASE_NAME).exists());
        assertTrue(hasTable(db, "ads"));
        assertFalse(hasTable(db, "users"));
        helper.createDb("CREATE TABLE users (id INTEGER)");
        assertTrue(hasTable(db, "users"));
        // Both the queued statement and the later one must leave sqlList empty.
        assertTrue(helper.sqlList.isEmpty());
        helper.close();
    }

    private static boolean hasTable(SQLiteDatabase db, String name) {
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name = ?",
                new String[] {"table", name})) {
            // moveToFirst is true only when sqlite_master has a table row with exactly this name.
            return c.moveToFirst();
        }
    }
}
