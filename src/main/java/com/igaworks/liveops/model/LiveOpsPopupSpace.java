package com.igaworks.liveops.model;

import java.util.List;

/**
 * A popup space with the campaigns that may be shown in it now (null when it has none).
 */
public class LiveOpsPopupSpace {

	private String spaceKey;
	private int placementType;
	private List<LiveOpsPopupCampaign> campaigns;

	public LiveOpsPopupSpace(String spaceKey, int placementType, List<LiveOpsPopupCampaign> campaigns) {
		this.spaceKey = spaceKey;
		this.placementType = placementType;
		this.campaigns = campaigns;
	}

	public int getPlacementType() {
		return placementType;
	}

	/**
	 * Returns the stored list itself, or null. Changes made by a caller show in this space.
	 */
	public List<LiveOpsPopupCampaign> getCampaigns() {
		return campaigns;
	}
}
