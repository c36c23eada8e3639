/*
 * Creates the PopupCpHistory table, whose columns record per space and campaign impression counts,
 * times and session markers. The database name and version come from the caller.
 */
package com.igaworks.liveops.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Schema of the popup history database: one PopupCpHistory row per space and campaign pair.
 */
public class PopupCampaignDBOpenHelper extends SQLiteOpenHelper {

	/**
	 * Raising the version the caller passes runs onUpgrade on existing installs.
	 */
	public PopupCampaignDBOpenHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Nothing in the schema makes space_key plus campaign_id unique; keeping one row per pair
		// is up to the code that writes rows.
		db.execSQL("CREATE TABLE IF NOT EXISTS PopupCpHistory ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "space_key TEXT, "
				+ "campaign_id TEXT, "
				+ "notice_count INTEGER, "
				+ "last_time_shown TEXT, "
				+ "today_notice_history TEXT, "
				+ "show_today_only INTEGER, "
				+ "isDoConversionTrue INTEGER, "
				+ "is_first_time_impresssion INTEGER, "
				+ "noticeSessionCount INTEGER, "
				+ "previous_sessionIndex INTEGER, "
				+ "previous_start_session_time INTEGER)");
	}

	// Older history is dropped; popups count their impressions afresh.
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version increase deletes every stored row before the table is recreated empty.
		db.execSQL("DROP TABLE IF EXISTS PopupCpHistory");
		onCreate(db);
	}
}
