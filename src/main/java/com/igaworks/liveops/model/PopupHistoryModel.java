/*
 * Holds the counters and times of one PopupCpHistory row for one campaign in one space, set and
 * read field by field. The getter names come in mixed styles: get_notice_history and
 * get_notice_session_count start with an underscore, while the others use the getX_y form. Check
 * the exact name when calling one.
 */
package com.igaworks.liveops.model;

/**
 * One PopupCpHistory row: how often and when a campaign of a space was shown.
 */
public class PopupHistoryModel {

	private int key;
	private String space_key;
	private String campaign_id;
	private int notice_count;
	/**
	 * Kept as a String; this class neither parses nor checks its format, so whatever was stored
	 * comes back unchanged.
	 */
	private String last_time_shown;
	private String notice_history;
	/**
	 * These is-named values are ints, not booleans, and default to 0; nothing here limits them to
	 * 0 or 1.
	 */
	private int isShowTodayOption;
	private int isDoConversionTrue;
	private int isFirstTimeImpression;
	/**
	 * A session count, a session index and a long start time, each 0 until set.
	 */
	private int notice_session_count;
	private int previous_sessionIndex;
	private long previous_start_session_time;

	public void setKey(int key) {
		this.key = key;
	}

	public void setSpace_key(String space_key) {
		this.space_key = space_key;
	}

	public void setCampaign_id(String campaign_id) {
		this.campaign_id = campaign_id;
	}

	public int getNotice_count() {
		return notice_count;
	}

	public void setNotice_count(int notice_count) {
		this.notice_count = notice_count;
	}

	public String getLast_time_shown() {
		return last_time_shown;
	}

	public void setLast_time_shown(String last_time_shown) {
		this.last_time_shown = last_time_shown;
	}

	public String get_notice_history() {
		return notice_history;
	}

	public void set_notice_history(String notice_history) {
		this.notice_history = notice_history;
	}

	public int getIsShowTodayOption() {
		return isShowTodayOption;
	}

	public void setIsShowTodayOption(int isShowTodayOption) {
		this.isShowTodayOption = isShowTodayOption;
	}

	public int getIsDoConversionTrue() {
		return isDoConversionTrue;
	}

	public void setIsDoConversionTrue(int isDoConversionTrue) {
		this.isDoConversionTrue = isDoConversionTrue;
	}

	public int getIsFirstTimeImpression() {
		return isFirstTimeImpression;
	}

	public void setIsFirstTimeImpression(int isFirstTimeImpression) {
		this.isFirstTimeImpression = isFirstTimeImpression;
	}

	public int get_notice_session_count() {
		return notice_session_count;
	}

	public void set_notice_session_count(int notice_session_count) {
		this.notice_session_count = notice_session_count;
	}

	public int getPrevious_sessionIndex() {
		return previous_sessionIndex;
	}

	public void setPrevious_sessionIndex(int previous_sessionIndex) {
		this.previous_sessionIndex = previous_sessionIndex;
	}

	public long getPrevious_start_session_time() {
		return previous_start_session_time;
	}

	public void setPrevious_start_session_time(long previous_start_session_time) {
		this.previous_start_session_time = previous_start_session_time;
	}
}
