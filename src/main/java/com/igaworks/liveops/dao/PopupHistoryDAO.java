/*
 * Stores per-campaign popup history in a SQLite table, with each row keyed by a space key and a
 * campaign id. getDAO builds one shared instance, and its constructor registers the open helper
 * with PopupHistoryDBManager. Each data method then takes the database from that manager and calls
 * closeDatabase on both the success and the exception path. The read and
 * clearPopupImpressionPerSession run on the caller's thread. Insert and the other three updates
 * each start a new thread, so their writes can land after the method returns, and the caller never
 * sees their outcome.
 */
package com.igaworks.liveops.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.igaworks.core.IgawLogger;
import com.igaworks.impl.CommonFrameworkImpl;
import com.igaworks.liveops.model.PopupHistoryModel;
import com.igaworks.liveops.pushservice.PushServiceImpl;
import com.igaworks.liveops.utils.LiveOpsLogger;

public class PopupHistoryDAO {

	/**
	 * Created on the first getDAO call and returned unchanged by every later call.
	 */
	private static PopupHistoryDAO mPopupHistoryDAO = null;

	/**
	 * Values written to the show_today_only column: insertSingleCpHistory always writes
	 * isShowTodayTrue, and updateShowTodayOption compares against it only to choose its log text.
	 */
	public static final int isShowTodayTrue = 1;
	public static final int isShowTodayFalse = 0;
	
	/**
	 * Later calls ignore the Context for building the DAO and use it only to fill
	 * CommonFrameworkImpl's context when that context is still null.
	 */
	public static PopupHistoryDAO getDAO(Context applicationContext){
		if (mPopupHistoryDAO == null) {
			mPopupHistoryDAO = new PopupHistoryDAO(applicationContext);
		}
		
		// The logging calls in this class pass CommonFrameworkImpl.getContext(), so setting it
		// here gives them a context.
		if(CommonFrameworkImpl.getContext() == null){
			CommonFrameworkImpl.setContext(applicationContext);
		}
		return mPopupHistoryDAO;
	}

	/**
	 * Registers an open helper for livepopup.db at schema version 4. An exception is printed and
	 * swallowed, so the instance is still created and later getInstance calls run against whatever
	 * the manager holds.
	 */
	private PopupHistoryDAO(Context context) {
		try {
			PopupHistoryDBManager.initializeInstance(new PopupCampaignDBOpenHelper(context, "livepopup.db",
					null, 4));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Queries for rows matching both keys and copies the twelve columns into a model, by position
	 * in the projection array. Returns null when no row matches or any exception is thrown.
	 */
	public PopupHistoryModel getSingleCampaignHistory(String spaceKey, String campaginKey) {
		SQLiteDatabase db = PopupHistoryDBManager.getInstance().getDatabase();
		Cursor cursor = null;
		PopupHistoryModel cpHistory = null;
		
		 try {
			cursor = db.query(true, "PopupCpHistory",
					new String[]{"_id", "space_key", "campaign_id", "notice_count", "last_time_shown",
							"today_notice_history", "show_today_only", "isDoConversionTrue", "is_first_time_impresssion",
							"noticeSessionCount", "previous_sessionIndex", "previous_start_session_time"}, 
					"space_key=? AND campaign_id=?",
					new String[]{String.valueOf(spaceKey), String.valueOf(campaginKey)}, null, null, null, null);

			// Only the first matching row is read; any further rows for the same pair are ignored.
			if(cursor.getCount() != 0 && cursor.moveToFirst()){
				if (cursor != null) {
					cursor.moveToFirst();
				}
				cpHistory = new PopupHistoryModel();
				// _id is read as a string and parsed, so a non-numeric value throws and ends in
				// the catch block, which returns null.
				cpHistory.setKey(Integer.parseInt(cursor.getString(0)));
				cpHistory.setSpace_key(cursor.getString(1));
				cpHistory.setCampaign_id(cursor.getString(2));
				cpHistory.setNotice_count(cursor.getInt(3));
				cpHistory.setLast_time_shown(cursor.getString(4));
				cpHistory.set_notice_history(cursor.getString(5));
				cpHistory.setIsShowTodayOption(cursor.getInt(6));
				cpHistory.setIsDoConversionTrue(cursor.getInt(7));
				cpHistory.setIsFirstTimeImpression(cursor.getInt(8));
				cpHistory.set_notice_session_count(cursor.getInt(9));
				cpHistory.setPrevious_sessionIndex(cursor.getInt(10));
				// Session start time is read as a long, matching the long that the write methods
				// store from PushServiceImpl.startSessionTime.
				cpHistory.setPrevious_start_session_time(cursor.getLong(11));
				
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				// The cursor is closed first and the database is then handed back, before the
				// model is returned below.
				PopupHistoryDBManager.getInstance().closeDatabase();
				IgawLogger.Logging(CommonFrameworkImpl.getContext(), "LiveOps", "Get campaign history at spaceKey = " + spaceKey +" and campaginKey = " + campaginKey, 2, true);
			}else {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				PopupHistoryDBManager.getInstance().closeDatabase();
				IgawLogger.Logging(CommonFrameworkImpl.getContext(), "LiveOps", "Result is NULL when Getting campaign history at spaceKey = " + spaceKey +" and campaginKey = " + campaginKey, 2, true);
				return null;
			}
			

		} catch (Exception e) {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			e.printStackTrace();
			Log.e("LiveOps", "Error: " + e.getMessage());
			PopupHistoryDBManager.getInstance().closeDatabase();
			return null;
		}

		return cpHistory;
	}

	/**
	 * Inserts a new row on its own thread with notice_count and noticeSessionCount at 1,
	 * conversion at 0 and first-impression at 1. No existing row for the pair is checked here, so
	 * a second call adds a second row.
	 */
	public void insertSingleCpHistory(final String spaceId,
			final String campaignId, final String last_time_shown,
			final String notice_history) {
		Thread insThread = new Thread(new Runnable() {
			@Override
			public void run() {
				SQLiteDatabase db = PopupHistoryDBManager.getInstance()
						.getDatabase();
				long result = -1;
				try {
					ContentValues newTaskValues = new ContentValues();
					newTaskValues.put("space_key",
							spaceId);
					newTaskValues.put("campaign_id",
							campaignId);
					newTaskValues.put("notice_count",
							1);
					newTaskValues.put(
							"last_time_shown",
							last_time_shown);
					newTaskValues.put(
							"today_notice_history",
							notice_history);
					newTaskValues.put("show_today_only",
							isShowTodayTrue);
					newTaskValues.put("isDoConversionTrue", 0);
					newTaskValues.put("is_first_time_impresssion", 1);
					newTaskValues.put("noticeSessionCount", 1);
					// The session fields are read when the thread runs, not when the method is
					// called, so they reflect PushServiceImpl's state at that later moment.
					newTaskValues.put("previous_sessionIndex", PushServiceImpl.sessionIndex);
					newTaskValues.put("previous_start_session_time", PushServiceImpl.startSessionTime);
					
					/*
					 * Insert a new row into your table
					 */
					result = db.insert("PopupCpHistory", null,
							newTaskValues);

					// insert returns the new row id, or -1 on failure, so any positive result is
					// treated as success.
					if (result > 0) {
						LiveOpsLogger
								.logging(
										CommonFrameworkImpl.getContext(), 
										"LiveOps",
										"Successful added campaign history at spaceKey = " + spaceId
										+ ", campaignkey = " + campaignId,
										2, true);

					} else {
						Log.e("LiveOps",
								"Fail to add campaign history at spaceKey = " + spaceId
								+ ", campaignkey = " + campaignId);
					}

					PopupHistoryDBManager.getInstance().closeDatabase();
				} catch (Exception e) {
					Log.e("LiveOps",
							"Error: " + e.getMessage());
					PopupHistoryDBManager.getInstance().closeDatabase();
				}
			}

		});
		insThread.start();

	}

	/**
	 * Overwrites the notice count, the last-shown time, today's history and the session counter
	 * with the caller's values, and stamps the current session index and start time.
	 * show_today_only, the conversion flag and the first-impression flag are left unchanged.
	 */
	public void updateSingleCpHistory(final String spaceId,
			final String campaignId, final int notice_count,
			final String last_time_shown, final String notice_history, final int notice_in_this_session) {
		Thread insThread = new Thread(new Runnable() {
			@Override
			public void run() {
				SQLiteDatabase db = PopupHistoryDBManager.getInstance()
						.getDatabase();
				long numberOfRowAffected = -1;
				try {
					ContentValues newTaskValues = new ContentValues();
					newTaskValues.put("notice_count",
							notice_count);
					newTaskValues.put(
							"last_time_shown",
							last_time_shown);
					newTaskValues.put(
							"today_notice_history",
							notice_history);
					newTaskValues.put(
							"noticeSessionCount", 
							notice_in_this_session);
					newTaskValues.put("previous_sessionIndex",
							PushServiceImpl.sessionIndex);
					newTaskValues.put("previous_start_session_time",
							PushServiceImpl.startSessionTime);
					
					numberOfRowAffected = db.update("PopupCpHistory",
							newTaskValues, "space_key=? AND campaign_id=?",
							new String[]{String.valueOf(spaceId), String.valueOf(campaignId)});

					// Success means exactly one row changed. Zero rows, meaning no history exists
					// for the pair, or more than one row is logged as an error, but whatever was
					// written stays.
					if (numberOfRowAffected == 1) {
						LiveOpsLogger
								.logging(
										CommonFrameworkImpl.getContext(), 
										"LiveOps",
										"Successfully Updated campaign history at spaceKey = "
										+ spaceId + ", campaignkey = "
										+ campaignId, 2, true);

					} else {
						Log.e("LiveOps",
								"Error when Updating campaign history at spaceKey = "
										+ spaceId + ", campaignkey = "
										+ campaignId);
					}

					PopupHistoryDBManager.getInstance().closeDatabase();
				} catch (Exception e) {
					Log.e("LiveOps",
							"Error: " + e.getMessage());
					PopupHistoryDBManager.getInstance().closeDatabase();
				}
			}

		});
		insThread.start();

	}

	/**
	 * Writes the given int as is. The log shows "True" only when the value equals isShowTodayTrue;
	 * any other value, such as 0 or 2, is logged as "False".
	 */
	public void updateShowTodayOption(final String spaceId, final String campaignId, final int showTodayOption){
		Thread insThread = new Thread(new Runnable() {
			@Override
			public void run() {
				SQLiteDatabase db = PopupHistoryDBManager.getInstance()
						.getDatabase();
				long numberOfRowAffected = -1;
				try {
					ContentValues newTaskValues = new ContentValues();
					newTaskValues.put("show_today_only",
							showTodayOption);
					numberOfRowAffected = db.update("PopupCpHistory",
							newTaskValues, "space_key=? AND campaign_id=?",
							new String[]{String.valueOf(spaceId), String.valueOf(campaignId)});

					if (numberOfRowAffected == 1) {
						LiveOpsLogger
								.logging(
										CommonFrameworkImpl.getContext(), 
										"LiveOps",
										"Successfully Updated shownOnlyToday Option to "+ (showTodayOption == isShowTodayTrue ? "True":"False") + "  at spaceKey = "
										+ spaceId + ", campaignkey = "
										+ campaignId, 2, true);

					} else {
						Log.e("LiveOps",
								"Error when Updating shownOnlyToday Option to "+ (showTodayOption == isShowTodayTrue ? "True":"False")+ " at spaceKey = "
										+ spaceId + ", campaignkey = "
										+ campaignId);
					}

					PopupHistoryDBManager.getInstance().closeDatabase();
				} catch (Exception e) {
					Log.e("LiveOps",
							"Error: " + e.getMessage());
					PopupHistoryDBManager.getInstance().closeDatabase();
				}
			}

		});
		insThread.start();
	}
	
	/**
	 * Sets the conversion flag to 1 on its own thread. No method in this class sets it back to 0
	 * for an existing row.
	 */
	public void updateDoConversionTrueCol(final String spaceId, final String campaignId){
		Thread insThread = new Thread(new Runnable() {
			@Override
			public void run() {
				SQLiteDatabase db = PopupHistoryDBManager.getInstance()
						.getDatabase();
				long numberOfRowAffected = -1;
				try {
					ContentValues newTaskValues = new ContentValues();
					newTaskValues.put("isDoConversionTrue", 1);
					numberOfRowAffected = db.update("PopupCpHistory",
							newTaskValues, "space_key=? AND campaign_id=?",
							new String[]{String.valueOf(spaceId), String.valueOf(campaignId)});

					if (numberOfRowAffected == 1) {
						LiveOpsLogger
								.logging(
										CommonFrameworkImpl.getContext(), 
										"LiveOps",
										"Successfully Updated DO_CONVERSION_TRUE at spaceKey = "
										+ spaceId + ", campaignkey = "
										+ campaignId, 2, true);

					} else {
						Log.e("LiveOps",
								"Error when Updating DO_CONVERSION_TRUE Option at spaceKey = "
										+ spaceId + ", campaignkey = "
										+ campaignId);
					}

					PopupHistoryDBManager.getInstance().closeDatabase();
				} catch (Exception e) {
					Log.e("LiveOps",
							"Error: " + e.getMessage());
					PopupHistoryDBManager.getInstance().closeDatabase();
				}
			}
		});
		insThread.start();
	}
	
	/**
	 * Unlike the other writes, runs synchronously on the caller's thread, so noticeSessionCount is
	 * already 0 when this returns. An updateSingleCpHistory thread started earlier can still run
	 * afterward and overwrite it.
	 */
	public void clearPopupImpressionPerSession(final String spaceId, final String campaignId){
		
		SQLiteDatabase db = PopupHistoryDBManager.getInstance()
				.getDatabase();
		long numberOfRowAffected = -1;
		try {
			ContentValues newTaskValues = new ContentValues();
			newTaskValues.put("noticeSessionCount",
					0);
			numberOfRowAffected = db.update("PopupCpHistory",
					newTaskValues, "space_key=? AND campaign_id=?",
					new String[]{String.valueOf(spaceId), String.valueOf(campaignId)});

			// As in the threaded updates, anything other than exactly one affected row is logged
			// as an error, including when no row exists for the pair.
			if (numberOfRowAffected == 1) {
				LiveOpsLogger
						.logging(
								CommonFrameworkImpl.getContext(), 
								"LiveOps",
								"Successfully clearPopupImpressionPerSession at spaceKey = "
								+ spaceId + ", campaignkey = "
								+ campaignId, 2, true);

			} else {
				Log.e("LiveOps",
						"Error on clearPopupImpressionPerSession() at spaceKey = "
								+ spaceId + ", campaignkey = "
								+ campaignId);
			}

			// The database is handed back on both this path and the catch path, so an exception
			// during the update does not leave it checked out.
			PopupHistoryDBManager.getInstance().closeDatabase();
		} catch (Exception e) {
			Log.e("LiveOps",
					"Error: " + e.getMessage());
			PopupHistoryDBManager.getInstance().closeDatabase();
		}
	}
}
