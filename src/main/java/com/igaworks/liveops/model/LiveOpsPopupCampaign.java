/*
 * A plain holder for one popup campaign's settings, filled through setters one field at a time.
 * Every String field starts as an empty string rather than null, so a getter returns "" until its
 * setter runs, but a setter stores a null it is given. The int fields start at 0 and
 * stopTodayOption starts at false. CampaignComparator sorts campaigns by getOrder().
 */
package com.igaworks.liveops.model;

/**
 * One popup campaign of a space, as PopUpHandler reads it from the stored popup spaces.
 */
public class LiveOpsPopupCampaign {

	private String campaignId = "";
	private String popupSpaceId = "";
	private String campaignName = "";
	/**
	 * This is the sort key. CampaignComparator puts a lower order first, so orders 3, 1, 2 sort as
	 * 1, 2, 3, and two equal orders compare as 0.
	 */
	private int order;
	/**
	 * noticeViewType and noticeLinkType are numeric codes that their getters return unchanged;
	 * this class gives them no meaning and does not check their range.
	 */
	private int noticeViewType;
	private String img = "";
	private String webPageUrl = "";
	private int noticeLinkType;
	private String buttonText = "";
	private String linkUrl = "";
	private String deepLink = "";
	private String deepLinkUrl = "";
	/**
	 * It is false until set, and it is read through getStopTodayOption, a get-prefixed getter
	 * rather than the usual is-form for booleans.
	 */
	private boolean stopTodayOption;
	private String ck = "";
	private String sub_ck = "";

	public String getCampaignId() {
		return campaignId;
	}

	public void setCampaignId(String campaignId) {
		this.campaignId = campaignId;
	}

	public void setPopupSpaceId(String popupSpaceId) {
		this.popupSpaceId = popupSpaceId;
	}

	public void setCampaignName(String campaignName) {
		this.campaignName = campaignName;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getNoticeViewType() {
		return noticeViewType;
	}

	public void setNoticeViewType(int noticeViewType) {
		this.noticeViewType = noticeViewType;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getWebPageUrl() {
		return webPageUrl;
	}

	public void setWebPageUrl(String webPageUrl) {
		this.webPageUrl = webPageUrl;
	}

	public int getNoticeLinkType() {
		return noticeLinkType;
	}

	public void setNoticeLinkType(int noticeLinkType) {
		this.noticeLinkType = noticeLinkType;
	}

	public String getButtonText() {
		return buttonText;
	}

	public void setButtonText(String buttonText) {
		this.buttonText = buttonText;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public String getDeepLink() {
		return deepLink;
	}

	public void setDeepLink(String deepLink) {
		this.deepLink = deepLink;
	}

	public String getDeepLinkUrl() {
		return deepLinkUrl;
	}

	public void setDeepLinkUrl(String deepLinkUrl) {
		this.deepLinkUrl = deepLinkUrl;
	}

	public boolean getStopTodayOption() {
		return stopTodayOption;
	}

	public void setStopTodayOption(boolean stopTodayOption) {
		this.stopTodayOption = stopTodayOption;
	}

	public String getCk() {
		return ck;
	}

	public void setCk(String ck) {
		this.ck = ck;
	}

	public void setSub_ck(String sub_ck) {
		this.sub_ck = sub_ck;
	}
}
