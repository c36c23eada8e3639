/*
 * Only the constructor assigns the fields and no setters exist, so a message is fixed once built.
 * PushEventComparator orders these by receiveTime, newest first.
 */
package com.igaworks.liveops.model;

/** One stored push message, for the stacked notification. */
public class PushMsgModel {

	private int ck;
	private String title;
	private String msg;
	private long receiveTime;

	public PushMsgModel(int ck, String title, String msg, long receiveTime) {
		this.ck = ck;
		this.title = title;
		this.msg = msg;
		this.receiveTime = receiveTime;
	}

	public String getTitle() {
		return title;
	}

	public String getMsg() {
		return msg;
	}

	public long getReceiveTime() {
		return receiveTime;
	}
}
