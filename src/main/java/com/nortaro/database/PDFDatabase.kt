/*
 * Keeps bookmarks in a one-table SQLite file through one shared helper per application context,
 * and BookmarkDao reads and writes through that helper. path is the primary key, so each path is
 * stored once, and rowid gives the order of first insertion.
 */
package com.nortaro.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import bookmarks.PdfBookmark

/** The app's SQLite database: one per app, holding the bookmarks. */
class PDFDatabase private constructor(private val app: Context) :
    SQLiteOpenHelper(app, "pdf.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE bookmark (path TEXT PRIMARY KEY)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun bookmarkDao() = BookmarkDao(this)

    companion object {
        private var instance: PDFDatabase? = null

        @Synchronized
        fun getInstance(context: Context): PDFDatabase {
            val app = context.applicationContext
            // The cached helper is reused only for the same application context; any other one
            // replaces it.
            return instance?.takeIf { it.app === app } ?: PDFDatabase(app).also { instance = it }
        }
    }
}

/** Bookmarks in the order they were added; a path is bookmarked once. */
class BookmarkDao(private val database: SQLiteOpenHelper) {

    val all: List<PdfBookmark>
        get() = database.readableDatabase.rawQuery("SELECT path FROM bookmark ORDER BY rowid", null).use {
            // The cursor starts before the first row, so each element first moves to the next row;
            // an empty table gives an empty list.
            List(it.count) { _ -> it.moveToNext(); PdfBookmark(it.getString(0)) }
        }

    fun insert(bookmark: PdfBookmark) {
        val values = ContentValues().apply { put("path", bookmark.path) }
        database.writableDatabase.insertWithOnConflict("bookmark", null, values, SQLiteDatabase.CONFLICT_IGNORE)
    }
}
