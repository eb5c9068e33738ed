package com.nortatra.mandalaresonator;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The user's presets: one cusprogram row per preset and one cuselement row per frequency in it.
 * Callers read the columns by position, so the column order here is fixed.
 */
public class DBCustom extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "custom.db";
    private static final int DATABASE_VERSION = 1;

    public DBCustom(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids rising, so the last row read is the newest preset.
        db.execSQL("CREATE TABLE cusprogram (cus_id INTEGER PRIMARY KEY AUTOINCREMENT, cus_name TEXT, cus_temp1 TEXT)");
        // ele_temp1 holds the library item id ("0" for a custom frequency), ele_temp2 the colour.
        db.execSQL("CREATE TABLE cuselement (ele_id INTEGER PRIMARY KEY AUTOINCREMENT, cus_id INTEGER, ele_name TEXT, ele_freq TEXT, ele_temp1 TEXT, ele_temp2 TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
