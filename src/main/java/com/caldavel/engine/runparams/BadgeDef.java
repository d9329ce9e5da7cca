/*
 * Wraps one badge definition XML element and exposes its settings through lazily cached getters.
 * Each getter reads its tag, or the id attribute, from the element on first use, stores the result
 * in a nullable field, and returns that field afterwards; null in a field means "not read yet".
 * Numeric tags are parsed with fixed defaults, and the type checks compare the BADGETYPE tag with
 * marker strings. The element itself is never modified here.
 */
package com.caldavel.engine.runparams;

import com.caldavel.utils.Utils;
import com.caldavel.utils.Utils4;

import java.util.ArrayList;
import java.util.Calendar;

import org.w3c.dom.Element;

public class BadgeDef {
	/**
	 * Source of every other field; all of them are derived from this element on demand.
	 */
	private Element badgeElement;
	private String badgeId;
	private Double lowerLimit;
	private Double upperLimit;
	private String fromUserRankStr;
	private String toUserRankStr;
	private Long startDate;
	private Long endDate;
	private String badgeName;
	private String badgeType;
	private String badgeCategory;
	private Boolean createNews;
	private Boolean createNotifications;
	private Boolean createEmails;
	private String badgeDescription;
	private String awardeeGroups;
	private Long expiryTimestamp;
	private String badgeFromValue;
	private String badgeFromType;
	private String badgeMessage;
	private String badgeImage;
	private ArrayList<Element> badgeMetrics;
	
	/**
	 * Only the element is stored, so nothing is parsed and no parse error can surface until a
	 * getter is first called.
	 */
	public BadgeDef(Element badgeElement){
		this.badgeElement = badgeElement;
		
	}
	
	/**
	 * The four type checks are independent string comparisons, so an unrecognised BADGETYPE makes
	 * all of them false; calling equals on the constant also keeps a null type from throwing.
	 */
	public boolean isRankBadge() {
		return "$LANG.TYPE_RANKS".equals(getBadgeType());
	}
	
	public boolean isBadgeBadge() {
		return "$LANG.TYPE_BADGES".equals(getBadgeType());
	}
	
	public boolean isAwardBadge() {
		return "$LANG.TYPE_AWARDS".equals(getBadgeType());
	}
	
	public boolean isThanksBadge() {
		return "$LANG.TYPE_THANKS".equals(getBadgeType());
	}
	
	/**
	 * The METRICS element list is built once and the same list object is returned on every later
	 * call, so callers that change it change the cached copy.
	 */
	public ArrayList<Element> getBadgeMetrics(){ 
		if(this.badgeMetrics == null){
			this.badgeMetrics = Utils4.getElementList(getBadgeElement(), "METRICS");
		}
		return this.badgeMetrics;
	}
	
	public String getBadgeId() {
		if(badgeId == null) {
			badgeId = getBadgeElement().getAttribute("id");
		}
		return badgeId;
	}

	/**
	 * A missing or empty SCORELOWLIMIT defaults to 0, so by default negative scores fall below the
	 * limit; a non-numeric value throws NumberFormatException from Double.parseDouble.
	 */
	public double getLowerLimit() {
		if(lowerLimit == null) {
			String lowerLimitStr = Utils.getTagValue("SCORELOWLIMIT", getBadgeElement());
			if(lowerLimitStr!=null && lowerLimitStr.length()!=0){
				lowerLimit = Double.parseDouble(lowerLimitStr);
			}else{
				lowerLimit = 0d;
			}
		}
		return lowerLimit;
	}
	
	/**
	 * A missing or empty SCOREHIGHLIMIT defaults to Double.MAX_VALUE, so every finite score stays
	 * within the upper bound.
	 */
	public double getUpperLimit() {
		if(upperLimit == null) {
			String upperLimitStr = Utils.getTagValue("SCOREHIGHLIMIT", getBadgeElement());
			if(upperLimitStr!=null && upperLimitStr.length()!=0){
				upperLimit = Double.parseDouble(upperLimitStr);
			}else{
				upperLimit = Double.MAX_VALUE;
			}
		}
		return upperLimit;
	}
	
	public String getFromUserRankStr() {
		if(fromUserRankStr == null) {
			fromUserRankStr = Utils.getTagValue("FROMUSERRANK", getBadgeElement());
		}
		return fromUserRankStr;
	}
	
	public String getToUserRankStr() {
		if(toUserRankStr == null) {
			toUserRankStr = Utils.getTagValue("TOUSERRANK", getBadgeElement());
		}
		return toUserRankStr;
	}
	
	/**
	 * A missing or empty STARTDATE leaves the field null, so null is returned and the tag is read
	 * again on the next call; this also applies to getEndDate.
	 */
	public Long getStartDate() {
		if(this.startDate == null) {
			String startDateStr = Utils.getTagValue("STARTDATE", getBadgeElement());
			if(startDateStr != null && startDateStr.length() > 0){
				this.startDate = Long.parseLong(startDateStr);
			}
		}
		return this.startDate;
	}
	
	public Long getEndDate() {
		if(this.endDate == null) {
			String endDateStr = Utils.getTagValue("ENDDATE", getBadgeElement());
			if(endDateStr != null && endDateStr.length() > 0){
				this.endDate = Long.parseLong(endDateStr);
			}
		}
		return this.endDate;
	}
	
	public String getBadgeName() {
		if(this.badgeName == null) {
			this.badgeName = Utils.getTagValue("NAME", getBadgeElement());
		}
		return this.badgeName;
	}
	
	public String getBadgeType() {
		if(this.badgeType == null) {
			this.badgeType = Utils.getTagValue("BADGETYPE", getBadgeElement());
		}
		return this.badgeType;
	}
	
	public Element getBadgeElement() {
		return badgeElement;
	}

	public String getBadgeCategory() {
		if(this.badgeCategory == null) {
			this.badgeCategory = Utils.getTagValue("CATEGORY", getBadgeElement());
		}
		return this.badgeCategory;
	}

	/**
	 * The cached Boolean is unboxed on return, and the notify and email getters below follow the
	 * same pattern.
	 */
	public boolean getCreateNews() {
		if(this.createNews == null){
			this.createNews = Utils4.getBooleanFromXml("NEWSFEED", getBadgeElement());	
		}
		return this.createNews;
	}

	public boolean getCreateNotifications() {
		if(this.createNotifications == null){
			this.createNotifications = Utils4.getBooleanFromXml("NOTIFY", getBadgeElement());	
		}
		return this.createNotifications;
	}

	public boolean getCreateEmails() {
		if(this.createEmails == null){
			this.createEmails = Utils4.getBooleanFromXml("EMAIL", getBadgeElement());	
		}
		return this.createEmails;
	}

	public String getBadgeDescription() {
		if(this.badgeDescription == null) {
			this.badgeDescription = Utils.getTagValue("DESCRIPTION", getBadgeElement());
		}
		return this.badgeDescription;
	}

	public String getAwardeeGroups() {
		if(this.awardeeGroups == null) {
			this.awardeeGroups = Utils.getTagValue("AWARDEE", getBadgeElement());
		}
		return this.awardeeGroups;
	}

	public String getBadgeImage() {
		if(this.badgeImage == null) {
			this.badgeImage = Utils.getTagValue("IMAGEID", getBadgeElement());
		}
		return this.badgeImage;
	}

	public String getBadgeMessage() {
		if(this.badgeMessage == null) {
			this.badgeMessage = Utils.getTagValue("MESSAGE", getBadgeElement());
		}
		return this.badgeMessage;
	}

	public String getBadgeFromType() {
		if(this.badgeFromType == null) {
			this.badgeFromType = Utils.getTagValue("FROMTYPE", getBadgeElement());
		}
		return this.badgeFromType;
	}

	public String getBadgeFromValue() {
		if(this.badgeFromValue == null) {
			this.badgeFromValue = Utils.getTagValue("FROMVALUE", getBadgeElement());
		}
		return this.badgeFromValue;
	}

	/**
	 * The expiry is computed relative to the current time on the first call and then frozen. For
	 * example, a VALIDITY of 6 caches now plus six calendar months in epoch milliseconds. An empty
	 * tag caches 0, which callers receive as "no expiry value".
	 */
	public long getExpiryTimestamp() {
		if(this.expiryTimestamp == null) {
			String validForMonthsStr = Utils.getTagValue("VALIDITY", getBadgeElement());
			if(validForMonthsStr.length() > 0) {
				int numMonths = Utils.parseInt(validForMonthsStr);
				Calendar c = Calendar.getInstance();
				c.add(Calendar.MONTH, numMonths);
				this.expiryTimestamp = c.getTimeInMillis();
			}else{
				this.expiryTimestamp = 0l;
			}
		}
		return this.expiryTimestamp;
	}
}
