package com.igaworks.liveops.model;

import java.util.Comparator;

/** Orders push messages by receive time, newest first. */
public class PushEventComparator implements Comparator<PushMsgModel> {

	@Override
	public int compare(PushMsgModel a, PushMsgModel b) {
		// The comparison is reversed so that later times sort first. No subtraction is used,
		// because it could overflow a long and flip the sign.
		return a.getReceiveTime() > b.getReceiveTime() ? -1 : (a.getReceiveTime() == b.getReceiveTime() ? 0 : 1);
	}
}
