/*
 * Runs SqliteStatementBinder on an in-memory SQLite table: one insert binds each value type, an
 * update rebinds by position, and a raw query checks every column.
 */
package app.sqlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SqliteBindersTest {

    @Test
    public void eachBindReachesItsColumnAndTheStatementRuns() throws Exception {
        // A null path makes SQLite create a database in memory, which is gone after close.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE t (l INTEGER, d REAL, s TEXT, b BLOB, n TEXT)");
        // try-with-resources closes each binder before the next statement is compiled.
        try (SqliteStatementBinder insert = new SqliteStatementBinder(
                db.compileStatement("INSERT INTO t VALUES (?, ?, ?, ?, ?)"))) {
            insert.bindLong(1, 42L);
            insert.bindDouble(2, 1.5);
            insert.bindString(3, "left");
            insert.bindBlob(4, new byte[]{5, 0x5B});
            insert.bindNull(5);
            // executeInsert returns the new row id, which is 1 for the first row of a fresh table.
            assertEquals(1L, insert.executeInsert());
        }
        try (SqliteStatementBinder update = new SqliteStatementBinder(
                db.compileStatement("UPDATE t SET s = ? WHERE l = ?"))) {
            update.bindString(1, "right");
            update.bindLong(2, 42L);
            // executeUpdateDelete returns the number of changed rows; exactly one row has l = 42.
            assertEquals(1, update.executeUpdateDelete());
        }
        try (Cursor c = db.rawQuery("SELECT l, d, s, b, n FROM t", null)) {
            c.moveToFirst();
            assertEquals(42L, c.getLong(0));
            assertEquals(1.5, c.getDouble(1), 0.0);
            assertEquals("right", c.getString(2));
            assertArrayEquals(new byte[]{5, 0x5B}, c.getBlob(3));
            // Column 5 was bound with bindNull, so it reads back as SQL NULL, not as an empty
            // string.
            assertTrue(c.isNull(4));
        }
        db.close();
    }
}
