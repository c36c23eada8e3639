package com.igaworks.liveops.dao;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Shares one connection to the popup history database. Each getDatabase is paired with one
 * closeDatabase; the connection is closed when the last user closes it.
 */
public class PopupHistoryDBManager {

	private static PopupHistoryDBManager instance = null;
	private static SQLiteOpenHelper mDatabaseHelper;
	private int mOpenCounter = 0;
	private SQLiteDatabase mDatabase;

	/**
	 * Only the first helper is kept; later calls with another helper change nothing.
	 */
	public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
		if (instance == null) {
			instance = new PopupHistoryDBManager();
			mDatabaseHelper = helper;
		}
	}

	/**
	 * Throws until initializeInstance has run once.
	 */
	public static synchronized PopupHistoryDBManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException("PopupHistoryDBManager is not initialized, call initializeInstance first.");
		}
		return instance;
	}

	public synchronized SQLiteDatabase getDatabase() {
		// The database is opened again when the counter is zero, including after the last user
		// closed it.
		if (mOpenCounter == 0) {
			mDatabase = mDatabaseHelper.getWritableDatabase();
		}
		mOpenCounter++;
		return mDatabase;
	}

	public synchronized void closeDatabase() {
		// Extra closes are ignored, so the counter never goes below zero.
		if (mOpenCounter > 0) {
			mOpenCounter--;
			if (mOpenCounter == 0 && mDatabase != null) {
				mDatabase.close();
			}
		}
	}
}
