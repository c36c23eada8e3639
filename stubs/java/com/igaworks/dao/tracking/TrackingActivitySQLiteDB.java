// Stand-in for the maker's common SDK: the core's tracking database; the popup writes its impressions
// into table "impression" of "tracking_activity.db".
package com.igaworks.dao.tracking;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class TrackingActivitySQLiteDB extends SQLiteOpenHelper {

	private static TrackingActivitySQLiteDB instance;

	private TrackingActivitySQLiteDB(Context context) {
		super(context, "tracking_activity.db", null, 1);
	}

	public static synchronized TrackingActivitySQLiteDB getInstance(Context context) {
		if (instance == null) instance = new TrackingActivitySQLiteDB(context.getApplicationContext());
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE impression (_id INTEGER PRIMARY KEY AUTOINCREMENT, campaign_type INTEGER,"
				+ " resource_key INTEGER, space_key TEXT, created_at TEXT, conversion_key TEXT, is_first_time INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public synchronized void setImpressionData(Context context, int campaignType, int resourceKey, String spaceKey,
			String createdAt, String conversionKey, boolean isFirstTime) {
		try {
			ContentValues v = new ContentValues();
			v.put("campaign_type", campaignType);
			v.put("resource_key", resourceKey);
			v.put("space_key", spaceKey);
			v.put("created_at", createdAt);
			v.put("conversion_key", conversionKey);
			v.put("is_first_time", isFirstTime ? 1 : 0);
			getWritableDatabase().insert("impression", null, v);
		} catch (Exception e) {
			Log.e("IgawCommon", "setImpressionData error: " + e.getMessage());
		}
	}
}
