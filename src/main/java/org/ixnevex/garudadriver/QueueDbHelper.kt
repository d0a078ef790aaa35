/*
 * Creates the uploader's SQLite file with two tables when it is first opened: pings, the rows
 * waiting to be posted, and netlog, one row per upload outcome or note. SQLiteOpenHelper runs
 * onCreate only for a new file, so while the version stays 1 any change to these tables reaches
 * new installs only.
 */
package org.ixnevex.garudadriver

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The uploader's one database: the ping queue and the outcome log (netlog). */
class QueueDbHelper(context: Context) : SQLiteOpenHelper(context, "garuda-uploader.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // UploaderModuleTest sees PHONE on pings that were enqueued without a source, which is
        // this column's default.
        db.execSQL(
            "CREATE TABLE pings (id INTEGER PRIMARY KEY AUTOINCREMENT, vehicleId TEXT NOT NULL, " +
                "driverId TEXT NOT NULL, tripId TEXT, lat REAL NOT NULL, lng REAL NOT NULL, speedKph REAL, " +
                "heading REAL, accuracyM REAL, timestamp TEXT NOT NULL, source TEXT NOT NULL DEFAULT 'PHONE')"
        )
        // code and err are nullable: an unreachable server leaves no HTTP status, and a successful
        // post needs no err.
        db.execSQL(
            "CREATE TABLE netlog (id INTEGER PRIMARY KEY AUTOINCREMENT, at TEXT NOT NULL, " +
                "ms INTEGER NOT NULL, ok INTEGER NOT NULL, code INTEGER, err TEXT)"
        )
    }

    // Version 1 is the only schema so far.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
