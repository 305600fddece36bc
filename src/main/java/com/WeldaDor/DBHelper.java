/*
 * Opens and creates the app's on-disk SQLite file "OuterNet.db" through one shared
 * SQLiteOpenHelper. Callers get the instance from getInstance, whose constructor opens the
 * database at once, so the first call creates the file and runs onCreate, which issues the seven
 * create-table strings in order. Every table is a flat set of positional text columns defaulting
 * to the empty string, and only proc has a key column. The opened handle is kept in mDb for all
 * users of the singleton.
 */
package com.WeldaDor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Fifty-three text columns, contact00 through contact52; each defaults to '', so an insert
     * that names only some columns stores empty strings rather than NULL in the rest.
     */
    public static final String CREATE_TABLE_USERS = "create table contacts (contact00 text DEFAULT '',contact01 text DEFAULT '',contact02 text DEFAULT '',contact03 text DEFAULT '',contact04 text DEFAULT '',contact05 text DEFAULT '',contact06 text DEFAULT '',contact07 text DEFAULT '',contact08 text DEFAULT '',contact09 text DEFAULT '',contact10 text DEFAULT '',contact11 text DEFAULT '',contact12 text DEFAULT '',contact13 text DEFAULT '',contact14 text DEFAULT '',contact15 text DEFAULT '',contact16 text DEFAULT '',contact17 text DEFAULT '',contact18 text DEFAULT '',contact19 text DEFAULT '',contact20 text DEFAULT '',contact21 text DEFAULT '',contact22 text DEFAULT '',contact23 text DEFAULT '',contact24 text DEFAULT '',contact25 text DEFAULT '',contact26 text DEFAULT '',contact27 text DEFAULT '',contact28 text DEFAULT '',contact29 text DEFAULT '',contact30 text DEFAULT '',contact31 text DEFAULT '',contact32 text DEFAULT '',contact33 text DEFAULT '',contact34 text DEFAULT '',contact35 text DEFAULT '',contact36 text DEFAULT '',contact37 text DEFAULT '',contact38 text DEFAULT '',contact39 text DEFAULT '',contact40 text DEFAULT '',contact41 text DEFAULT '',contact42 text DEFAULT '',contact43 text DEFAULT '',contact44 text DEFAULT '',contact45 text DEFAULT '',contact46 text DEFAULT '',contact47 text DEFAULT '',contact48 text DEFAULT '',contact49 text DEFAULT '',contact50 text DEFAULT '',contact51 text DEFAULT '',contact52 text DEFAULT '')";
    /**
     * Fifty columns, moment00 through moment49, with the same empty-string defaults.
     */
    public static final String CREATE_TABLE_MOMENTS="create table moments (moment00 text DEFAULT '',moment01 text DEFAULT '',moment02 text DEFAULT '',moment03 text DEFAULT '',moment04 text DEFAULT '',moment05 text DEFAULT '',moment06 text DEFAULT '',moment07 text DEFAULT '',moment08 text DEFAULT '',moment09 text DEFAULT '',moment10 text DEFAULT '',moment11 text DEFAULT '',moment12 text DEFAULT '',moment13 text DEFAULT '',moment14 text DEFAULT '',moment15 text DEFAULT '',moment16 text DEFAULT '',moment17 text DEFAULT '',moment18 text DEFAULT '',moment19 text DEFAULT '',moment20 text DEFAULT '',moment21 text DEFAULT '',moment22 text DEFAULT '',moment23 text DEFAULT '',moment24 text DEFAULT '',moment25 text DEFAULT '',moment26 text DEFAULT '',moment27 text DEFAULT '',moment28 text DEFAULT '',moment29 text DEFAULT '',moment30 text DEFAULT '',moment31 text DEFAULT '',moment32 text DEFAULT '',moment33 text DEFAULT '',moment34 text DEFAULT '',moment35 text DEFAULT '',moment36 text DEFAULT '',moment37 text DEFAULT '',moment38 text DEFAULT '',moment39 text DEFAULT '',moment40 text DEFAULT '',moment41 text DEFAULT '',moment42 text DEFAULT '',moment43 text DEFAULT '',moment44 text DEFAULT '',moment45 text DEFAULT '',moment46 text DEFAULT '',moment47 text DEFAULT '',moment48 text DEFAULT '',moment49 text DEFAULT '')";
    /**
     * Twenty text columns, p2pchat00 to p2pchat19; p2pmsgs, servers and phonecontacts below share
     * this twenty-column shape.
     */
    public static final String CREATE_TABLE_P2PCHATS="create table p2pchats (p2pchat00 text DEFAULT '',p2pchat01 text DEFAULT '',p2pchat02 text DEFAULT '',p2pchat03 text DEFAULT '',p2pchat04 text DEFAULT '',p2pchat05 text DEFAULT '',p2pchat06 text DEFAULT '',p2pchat07 text DEFAULT '',p2pchat08 text DEFAULT '',p2pchat09 text DEFAULT '',p2pchat10 text DEFAULT '',p2pchat11 text DEFAULT '',p2pchat12 text DEFAULT '',p2pchat13 text DEFAULT '',p2pchat14 text DEFAULT '',p2pchat15 text DEFAULT '',p2pchat16 text DEFAULT '',p2pchat17 text DEFAULT '',p2pchat18 text DEFAULT '',p2pchat19 text DEFAULT '')";
    public static final String CREATE_TABLE_P2PMSGS="create table p2pmsgs (p2pmsg00 text DEFAULT '',p2pmsg01 text DEFAULT '',p2pmsg02 text DEFAULT '',p2pmsg03 text DEFAULT '',p2pmsg04 text DEFAULT '',p2pmsg05 text DEFAULT '',p2pmsg06 text DEFAULT '',p2pmsg07 text DEFAULT '',p2pmsg08 text DEFAULT '',p2pmsg09 text DEFAULT '',p2pmsg10 text DEFAULT '',p2pmsg11 text DEFAULT '',p2pmsg12 text DEFAULT '',p2pmsg13 text DEFAULT '',p2pmsg14 text DEFAULT '',p2pmsg15 text DEFAULT '',p2pmsg16 text DEFAULT '',p2pmsg17 text DEFAULT '',p2pmsg18 text DEFAULT '',p2pmsg19 text DEFAULT '')";
    /**
     * Unlike the other tables, proc00 is an INTEGER PRIMARY KEY autoincrement, so SQLite assigns
     * it on insert and never reuses a value from a deleted row; proc01 to proc19 are text.
     */
    public static final String CREATE_TABLE_PROC="create table proc (proc00 INTEGER PRIMARY KEY autoincrement,proc01 text DEFAULT '',proc02 text DEFAULT '',proc03 text DEFAULT '',proc04 text DEFAULT '',proc05 text DEFAULT '',proc06 text DEFAULT '',proc07 text DEFAULT '',proc08 text DEFAULT '',proc09 text DEFAULT '',proc10 text DEFAULT '',proc11 text DEFAULT '',proc12 text DEFAULT '',proc13 text DEFAULT '',proc14 text DEFAULT '',proc15 text DEFAULT '',proc16 text DEFAULT '',proc17 text DEFAULT '',proc18 text DEFAULT '',proc19 text DEFAULT '')";
    public static final String CREATE_TABLE_SERVER="create table servers (server00 text DEFAULT '',server01 text DEFAULT '',server02 text DEFAULT '',server03 text DEFAULT '',server04 text DEFAULT '',server05 text DEFAULT '',server06 text DEFAULT '',server07 text DEFAULT '',server08 text DEFAULT '',server09 text DEFAULT '',server10 text DEFAULT '',server11 text DEFAULT '',server12 text DEFAULT '',server13 text DEFAULT '',server14 text DEFAULT '',server15 text DEFAULT '',server16 text DEFAULT '',server17 text DEFAULT '',server18 text DEFAULT '',server19 text DEFAULT '')";
    public static final String CREATE_TABLE_PHONECONTACTS="create table phonecontacts (phonecontact00 text DEFAULT '',phonecontact01 text DEFAULT '',phonecontact02 text DEFAULT '',phonecontact03 text DEFAULT '',phonecontact04 text DEFAULT '',phonecontact05 text DEFAULT '',phonecontact06 text DEFAULT '',phonecontact07 text DEFAULT '',phonecontact08 text DEFAULT '',phonecontact09 text DEFAULT '',phonecontact10 text DEFAULT '',phonecontact11 text DEFAULT '',phonecontact12 text DEFAULT '',phonecontact13 text DEFAULT '',phonecontact14 text DEFAULT '',phonecontact15 text DEFAULT '',phonecontact16 text DEFAULT '',phonecontact17 text DEFAULT '',phonecontact18 text DEFAULT '',phonecontact19 text DEFAULT '')";

    /**
     * Schema version handed to SQLiteOpenHelper: a file with no stored version triggers onCreate,
     * a lower stored version triggers onUpgrade, and a higher one triggers onDowngrade.
     */
    private static int dbVersion = 2019021000;
    /**
     * Set once by getInstance; it is public, so code reading it directly sees null until the first
     * getInstance call.
     */
    public static DBHelper mInstance;
    /**
     * Opened in the constructor, writable when possible and otherwise read-only, so writes through
     * it can fail after the fallback.
     */
    SQLiteDatabase mDb = null;
    private Context mContext;

    /**
     * Opening here means table creation happens during construction; mContext is assigned only
     * after the open, so it is still null while onCreate runs.
     */
    public DBHelper(Context context) throws SQLiteException {
        super(context, "OuterNet.db", null, dbVersion);
        try {
            mDb = getWritableDatabase();
        } catch (Exception e) {
            // Used only when the writable open throws; if this open fails too, the SQLiteException
            // reaches the caller.
            mDb = getReadableDatabase();
        }
        mContext = context;
    }

    /**
     * Synchronized so two threads cannot each build a helper; the first call's context is the one
     * kept, and later context arguments are ignored.
     */
    public static synchronized DBHelper getInstance(Context context) {
        if(null == mInstance) {
            mInstance = new DBHelper(context);
        }
        return mInstance;
    }

    /**
     * Runs once per file, inside the first open, when the file has no schema version yet;
     * SQLiteOpenHelper wraps it in a transaction, so a failing statement leaves none of the tables
     * behind.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_USERS);
        db.execSQL(CREATE_TABLE_MOMENTS);
        db.execSQL(CREATE_TABLE_P2PCHATS);
        db.execSQL(CREATE_TABLE_P2PMSGS);
        db.execSQL(CREATE_TABLE_PROC);
        db.execSQL(CREATE_TABLE_SERVER);
        db.execSQL(CREATE_TABLE_PHONECONTACTS);
    }

    /**
     * Called when an existing file's stored version is below dbVersion; the body is empty, so such
     * a file keeps the tables and columns it already has.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
