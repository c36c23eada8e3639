package com.igaworks.liveops.model;

import java.util.Comparator;

/** Orders campaigns by their order value, lowest first. */
public class CampaignComparator implements Comparator<LiveOpsPopupCampaign> {

	@Override
	public int compare(LiveOpsPopupCampaign a, LiveOpsPopupCampaign b) {
		// Uses comparisons rather than subtraction, which could overflow. Equal orders give 0, so
		// a stable sort such as Collections.sort keeps their input order.
		return a.getOrder() < b.getOrder() ? -1 : (a.getOrder() == b.getOrder() ? 0 : 1);
	}
}
