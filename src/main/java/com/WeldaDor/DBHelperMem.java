/*
 * Holds one process-wide in-memory SQLite database, built when the class initializes, whose proc
 * table matches the on-disk one except that its text columns have no defaults and so are NULL when
 * not set.
 */
package com.WeldaDor;

import android.database.sqlite.SQLiteDatabase;

public final class DBHelperMem {

    public static final String CREATE_TABLE_PROC="create table proc (proc00 INTEGER PRIMARY KEY autoincrement,proc01 text,proc02 text,proc03 text,proc04 text,proc05 text,proc06 text,proc07 text,proc08 text,proc09 text,proc10 text,proc11 text,proc12 text,proc13 text,proc14 text,proc15 text,proc16 text,proc17 text,proc18 text,proc19 text)";

    private static DBHelperMem sDefault = new DBHelperMem();

    public SQLiteDatabase memdb = createMemoryDb();

    public static DBHelperMem getDefault() {
        return sDefault;
    }

    /**
     * Idempotent: after the first call memdb is null, and the shared instance never builds a new
     * database.
     */
    public void releaseMemory() {
        if (memdb != null) {
            memdb.close();
            memdb = null;
        }
    }

    private void check(SQLiteDatabase sqliteDatabase) {
        if (sqliteDatabase == null || !sqliteDatabase.isOpen()) {
            throw new IllegalStateException("memory database already closed");
        }
    }

    /**
     * SQLiteDatabase.create(null) gives a database that lives only in memory, so its rows vanish
     * once it is closed.
     */
    private SQLiteDatabase createMemoryDb() {
        SQLiteDatabase memdb = SQLiteDatabase.create(null);
        memdb.execSQL(CREATE_TABLE_PROC);
        return memdb;
    }

    @Override
    protected void finalize() throws Throwable {
        releaseMemory();
        super.finalize();
    }
}
