/*
 * SQLite helper over one table keyed by address. Booleans are stored as integers and read back by
 * comparing with 0. getDevices rebuilds a ConnectedDevice from every row. addDevice inserts a row
 * or replaces it whole, while updateDevice only overwrites a row that already exists. Every method
 * closes the database through try-with-resources.
 */
package com.velterix.bluetoothearphone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the known devices across runs, keyed by address. The connected state is not kept:
 * refreshDevices asks the services for it. Each call opens and closes the database.
 */
public class DeviceStore extends SQLiteOpenHelper {

    private static final String TABLE = "devices";

    public DeviceStore(Context context) {
        // The file is devices.db at schema version 1, with the default cursor factory.
        super(context, "devices.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // address is the primary key, so no two rows share one; toValues writes every column on
        // each insert.
        db.execSQL("CREATE TABLE " + TABLE + " (address TEXT PRIMARY KEY, name TEXT,"
                + " airpods INTEGER, registered INTEGER, left_level INTEGER, right_level INTEGER,"
                + " case_level INTEGER, left_charging INTEGER, right_charging INTEGER,"
                + " case_charging INTEGER, last_updated INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<ConnectedDevice> getDevices() {
        List<ConnectedDevice> devices = new ArrayList<>();
        try (SQLiteDatabase db = getReadableDatabase();
             Cursor cursor = db.query(TABLE, null, null, null, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                ConnectedDevice device = new ConnectedDevice(
                        cursor.getString(cursor.getColumnIndexOrThrow("name")),
                        cursor.getString(cursor.getColumnIndexOrThrow("address")));
                // toValues stores a boolean, so any nonzero value reads as true.
                device.setAirPods(cursor.getInt(cursor.getColumnIndexOrThrow("airpods")) != 0);
                device.setRegistered(cursor.getInt(cursor.getColumnIndexOrThrow("registered")) != 0);
                device.setBatteryLevels(cursor.getInt(cursor.getColumnIndexOrThrow("left_level")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("right_level")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("case_level")));
                device.setCharging(cursor.getInt(cursor.getColumnIndexOrThrow("left_charging")) != 0,
                        cursor.getInt(cursor.getColumnIndexOrThrow("right_charging")) != 0,
                        cursor.getInt(cursor.getColumnIndexOrThrow("case_charging")) != 0);
                device.setLastUpdated(cursor.getLong(cursor.getColumnIndexOrThrow("last_updated")));
                devices.add(device);
            }
        }
        return devices;
    }

    public void addDevice(ConnectedDevice device) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            // CONFLICT_REPLACE turns an insert for a known address into a replacement of the whole
            // row.
            db.insertWithOnConflict(TABLE, null, toValues(device), SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public void updateDevice(ConnectedDevice device) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            // Rows are matched by address only; when no row has that address, nothing changes and
            // nothing is inserted.
            db.update(TABLE, toValues(device), "address = ?", new String[]{device.getAddress()});
        }
    }

    /**
     * Every column is written except the connected state, so a replace or update leaves no old
     * values behind.
     */
    private static ContentValues toValues(ConnectedDevice device) {
        ContentValues values = new ContentValues();
        values.put("address", device.getAddress());
        values.put("name", device.getName());
        values.put("airpods", device.isAirPods());
        values.put("registered", device.isRegistered());
        values.put("left_level", device.getLeftLevel());
        values.put("right_level", device.getRightLevel());
        values.put("case_level", device.getCaseLevel());
        values.put("left_charging", device.isLeftCharging());
        values.put("right_charging", device.isRightCharging());
        values.put("case_charging", device.isCaseCharging());
        values.put("last_updated", device.getLastUpdated());
        return values;
    }
}
