/*
 * Abstract per-badge run context that ties a BadgeDef to the shared EngineRun and collects
 * counters for that badge. The constructor stores the zero-score map, lets the subclass prune
 * excluded users from it, and then copies the pruned map into scores, so both maps start with the
 * same users but change independently. start() and endRun() bracket one badge's processing:
 * start() opens the ranks or badges category timer and a per-badge timer keyed by badge id, and
 * endRun() closes them, logs a summary and adds this run's BadgeRunStats into the engine run's
 * stats. Most other methods delegate directly to the BadgeDef or the EngineRun.
 */
package com.caldavel.engine.runparams;

import com.caldavel.utils.ConfigManager;
import com.caldavel.utils.GroupsManager;
import com.caldavel.utils.model.UserPrefSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

public abstract class BadgeRun{

	/**
	 * Uses the runtime subclass's simple name, so log records from subclasses carry the subclass
	 * name.
	 */
	protected final String clsName = this.getClass().getSimpleName();
	protected final Logger log = Logger.getLogger(getClass().getName());
	protected BadgeDef badgeDef;
	protected EngineRun engineRun;
	private String overrideFromKey;
	private boolean overrideFrom = false;
	/**
	 * Null means no per-run override, so createNewsAndNotifications falls back to the engine run
	 * setting.
	 */
	private Boolean createNews = null;
	private Boolean createEmails = null;
	private BadgeRunStats badgeRunStats;
	//logs output to each and every metric, this is too much. Suppress here.
	private boolean suppressSummaryLogs = false;
	private String timeParam;
	private String commParam;
	private HashMap<String,Double> scores;
	private HashMap<String,Double> zeroScores;
	/**
	 * Cached result of isValid; null until its first call.
	 */
	private Boolean isValid;
	protected UserPrefSet userPreferences;

	/**
	 * Shared timer keys that all badge runs of a category accumulate under, separate from each
	 * badge's own id-keyed timer.
	 */
	public static final String BADGES_TIMER = "badgesTime";
	public static final String RANKS_TIMER = "ranksTime";

	public BadgeRun(BadgeDef badgeDef, EngineRun engineRun, String timeParam, String commParam, HashMap<String,Double> zeroScores){
		//initialize user preferences object from engineRun
		if(ConfigManager.participationEnabled()) {
			// userPreferences is set only when participation is enabled, so
			// filterParticipationOffFromZeroes must not run otherwise.
			userPreferences = engineRun.getUserPreferences();
		}
		this.timeParam = timeParam;
		this.commParam = commParam;
		this.badgeDef = badgeDef;
		this.engineRun = engineRun;
		this.badgeRunStats = new BadgeRunStats();
		// This must come before the filter call because subclass filters read getZeroScores(); the
		// caller's map is stored and pruned in place, not copied.
		setZeroScores(zeroScores);
		// This calls an overridable method from the constructor, so the subclass override runs
		// before the subclass's own constructor body.
		filterExcludedUsersFromZeroScores();
		// Copying after filtering makes scores start with exactly the users that survived
		// exclusion, while later edits to scores leave zeroScores untouched.
		setScores(new HashMap<String,Double>(zeroScores));
	}

	public abstract void filterScoresByLimits(HashMap<String,Double>scores);
	public abstract void filterScoresByUserRanks(HashMap<String,Double>scores);
	public abstract void filterExcludedUsersFromZeroScores();
	
	public ArrayList<Element> getBadgeMetrics() {
		return getBadgeDef().getBadgeMetrics();
	}

	public BadgeDef getBadgeDef() {
		return badgeDef;
	}

	public EngineRun getEngineRun() {
		return engineRun;
	}
	
	public void setEngineRun(EngineRun engineRun) {
		this.engineRun = engineRun;
	}

	public void setBadgeDef(BadgeDef badgeDef) {
		this.badgeDef = badgeDef;
	}

	/**
	 * The timers opened here are only closed by endRun(), so each start() must be paired with one
	 * endRun().
	 */
	public void start(){
		String funcName = "start";
		log.logp(Level.FINE, clsName, funcName, "Initializing badgeRun for badge:"+getBadgeName());
		if(isRankBadge()){
			//start ranks timer
			getEngineRun().startTimer(BadgeRun.RANKS_TIMER);
		}else{
			//start badges timer
			getEngineRun().startTimer(BadgeRun.BADGES_TIMER);
		}
		//start this badge timer;
		getEngineRun().startTimer(this.getBadgeId());
	}

	public void endRun() {
		if(isRankBadge()){
			getEngineRun().stopTimer(BadgeRun.RANKS_TIMER);
		}else{
			getEngineRun().stopTimer(BadgeRun.BADGES_TIMER);
		}
		// The per-badge timer is stopped with accrue set to false, and its returned value is
		// treated as milliseconds by logSummary.
		long duration = getEngineRun().stopTimer(this.getBadgeId(), false);
		this.logSummary(duration);
		// The summary is logged before the stats are merged, and the merge happens on every
		// endRun, so calling endRun twice adds the counters twice.
		this.addStatsToEngineRun();
	}

	public boolean createNewsAndNotificationsForUser(String uKey, int currentNotifyNewsCount){
		//add badge counts to engine run counts
		//if the increment of badge and engine run count exceeds maxNotificationCount then
		//do not create this notification or news event
		int currentNotifyCount = currentNotifyNewsCount + this.getBadgeNotifyCount();
		// Both projected totals add the same engine-wide count to this badge's own notify or news
		// count. For example, 10 plus 3 notifications and 10 plus 2 news items passes 13 and 12 to
		// the limit check. The checks then run in order: the limit, then inactivity, then external
		// status only when the exclusion config is on.
		int currentNewsCount = currentNotifyNewsCount + this.getBadgeNewsCount();
		//if maximum notification/news count is exceed, no news and notification
		if(getEngineRun().maxNotifyNewsCountExceeded(currentNotifyCount, currentNewsCount)){
			//maximum number of awards required to generate notifications/news has exceeded
			return false;
		}else if(getEngineRun().isUserInactive(uKey)){
			//user is inactive, no news and notification for him
			return false;
		}else if(GroupsManager.isUserExternal(uKey) && ConfigManager.excludeExternalUsersFromBadges()){
			//user is external, no news and notifications for him
			return false;
		}else{
			return true;
		}
	}	

	public int getBadgeNotifyCount(){
		return this.getBadgeRunStats().getNotifyCount();
	}

	public int getBadgeNewsCount(){
		return this.getBadgeRunStats().getNewsCount();
	}

	public BadgeRunStats getBadgeRunStats(){
		return badgeRunStats;
	}

	/**
	 * A per-run createNews value, when set, wins over the engine run's setting.
	 */
	public boolean createNewsAndNotifications(){
		//badge run override if set, otherwise the engine run setting
		return getCreateNews()!=null?getCreateNews():getEngineRun().createNewsAndNotifications();
	}
	
	public long getExpiryTimestamp() {
		return getBadgeDef().getExpiryTimestamp();
	}
	
	//delegate badge def and engine run methods
	public String getBadgeId() {
		return getBadgeDef().getBadgeId();
	}

	public boolean isRankBadge() {
		return getBadgeDef().isRankBadge();
	}
	
	public boolean isBadgeBadge() {
		return getBadgeDef().isBadgeBadge();
	}
	
	public boolean isAwardBadge() {
		return getBadgeDef().isAwardBadge();
	}

	public String getBadgeName() {
		return getBadgeDef().getBadgeName();
	}

	public String getBadgeType() {
		return getBadgeDef().getBadgeType();
	}

	public Element getBadgeElement() {
		return getBadgeDef().getBadgeElement();
	}

	public boolean createNotifications() {
		return getBadgeDef().getCreateNotifications();
	}

	public boolean createNews() {
		return getBadgeDef().getCreateNews();
	}
	
	public boolean createEmails() {
		return getBadgeDef().getCreateEmails();
	}
	
	public String getBadgeCategory() {
		return getBadgeDef().getBadgeCategory();
	}

	public String getBadgeDescription() {
		return getBadgeDef().getBadgeDescription();
	}

	public String getBadgeImage() {
		return getBadgeDef().getBadgeImage();
	}

	public String getBadgeMessage() {
		return getBadgeDef().getBadgeMessage();
	}
	
	public String getBadgeFromType() {
		return getBadgeDef().getBadgeFromType();
	}

	public String getBadgeFromValue() {
		return getBadgeDef().getBadgeFromValue();
	}
	
	public String getAwardeeGroups() {
		return getBadgeDef().getAwardeeGroups();
	}

	public boolean isTestRun() {
		return getEngineRun().isTestRun();
	}

	public void startTimer(String timerKey){
		getEngineRun().startTimer(timerKey);
	}

	public long stopTimer(String timerKey) {
		return getEngineRun().stopTimer(timerKey);
	}

	public long stopTimer(String timerKey, boolean accrue) {
		return getEngineRun().stopTimer(timerKey, accrue);
	}

	public int getNumOfEmployees(){
		return getEngineRun().getNumOfEmployees();
	}

	public String mapKey(String uId, String recipientKey) {
		return getEngineRun().mapKey(uId, recipientKey);
	}

	public String getRankTableDirPath() {
		return getEngineRun().getRankTableDirPath();
	}

	public String getUserName(String key) {
		return getEngineRun().getUserName(key);
	}

	public Element getMetricDef(String metricId) {
		return getEngineRun().getMetricDef(metricId);
	}

	public String getAllTimeParam(){
		return getEngineRun().getAllTimeParam();
	}

	public Element getFilterDef(String filterId) {
		return getEngineRun().getFilterDef(filterId);
	}

	//getters and setters of badge run object
	public boolean isOverrideFrom(){
		return overrideFrom;
	}
	public void setOverrideFrom ( boolean overrideFrom ){
		this.overrideFrom =overrideFrom ;
	}
	/**
	 * Returns false for a null key or an empty key.
	 */
	public boolean overrideFromKeyExists(){
		String overrideFromKey = getOverrideFromKey();
		if(overrideFromKey==null || overrideFromKey.length()<=0){
			return false;
		}else{
			return true;
		}
	}

	public String getOverrideFromKey ( ){
		return overrideFromKey;
	}
	/**
	 * This primitive overload is chosen for a plain boolean argument; only the Boolean overload
	 * below can pass null and restore the engine run fallback.
	 */
	public void setCreateNews(boolean news){
		createNews=news;
	}
	public void setCreateEmails(boolean email){
		createEmails=email;
	}
	public void setOverrideFromKey ( String overrideFromKey ){
		this.overrideFromKey =overrideFromKey ;
	}

	//***********UTILITY METHODS************
	public void addMetricCount(int count){
		getBadgeRunStats().addMetricCount(count);
	}
	public void addAwardCount(int count){
		getBadgeRunStats().addAwardCount(count);
	}
	public void addNewsCount(int count){
		getBadgeRunStats().addNewsCount(count);
	}
	public void addNotifyCount(int count){
		getBadgeRunStats().addNotifyCount(count);
	}
	public void addDecertCount(int count){
		getBadgeRunStats().addDecertCount(count);
	}
	public void addUpdateCount(int count){
		getBadgeRunStats().addUpdateCount(count);
	}
	public void addUserCount(int count){
		getBadgeRunStats().addUserCount(count);
	}

	/**
	 * Only valid runs add to a badge-type counter, and at most one of the rank, badge or award
	 * counters is incremented; a thanks badge increments none of them. The per-run counters and
	 * the HTML summary are merged whether or not the run is valid.
	 */
	public void addStatsToEngineRun(){
		EngineRunStats engineRunStats = getEngineRun().getRunStats();
		BadgeRunStats bRunStats = getBadgeRunStats();
		//increment of ranks or awards counters for valid badge runs
		if(isValid()){
			if(isRankBadge()){
				engineRunStats.addRankBadgeCount(1);
			}else if(isBadgeBadge()){
				engineRunStats.addBadgeCount(1);
			}else if(isAwardBadge()){
				engineRunStats.addAwardBadgeCount(1);
			}
		}
		//add the badge run stats to the engine run stats
		engineRunStats.addAwardCount(bRunStats.getAwardCount());
		engineRunStats.addDecertCount(bRunStats.getDecertCount());
		engineRunStats.addMetricCount(bRunStats.getMetricCount());
		engineRunStats.addUpdateCount(bRunStats.getUpdateCount());
		engineRunStats.addRankUpdateCount(bRunStats.getRankUpdateCount());
		engineRunStats.addNotifyCount(bRunStats.getNotifyCount());
		engineRunStats.addNewsCount(bRunStats.getNewsCount());
		engineRunStats.addUserCount(bRunStats.getUserCount());
		//append the html summary of this badge run
		engineRunStats.appendHtmlSummary(bRunStats.getHtmlAwardSummary().toString());
	}

	//summary of issueBadges for a single badge
	public void logSummary(long ms) {
		String funcName = "badgeAwardSummary";
		String badgeId = getBadgeId();
		BadgeRunStats bRunStats = getBadgeRunStats();
		// Converts milliseconds to seconds rounded to one decimal place; for example, 12345 ms
		// becomes 12.345, then round(123.45) gives 123, which becomes 12.3.
		double seconds = (double)ms/1000L;
		seconds = Math.round(seconds*10)/10d;
		// Suppression applies only to non-test runs, so test runs always log their Qualified user
		// count.
		if(!isTestRun() && !isSuppressSummaryLogs()){
			if(isRankBadge()){
				log.logp(Level.FINE, clsName, funcName, getBadgeName()+"("+badgeId+") | Duration "+seconds+" | TimeParams "+getTimeParam() +" | CommParams "+getCommParam() +" | Metrics "+bRunStats.getMetricCount());
			}else{
				log.logp(Level.FINE, clsName, funcName, getBadgeName()+"("+badgeId+") | Duration "+seconds+" | Awarded "+bRunStats.getAwardCount()+" | Decertified "+bRunStats.getDecertCount() +" | Updated "+bRunStats.getUpdateCount() +" | Metrics "+bRunStats.getMetricCount() + " | Notifications "+bRunStats.getNotifyCount() + " | News "+bRunStats.getNewsCount());
			}
		}else if(isTestRun()){
			if(isRankBadge()){
				log.logp(Level.FINE, clsName, funcName, "Test Run :"+getBadgeName()+"("+badgeId+") | Duration "+seconds+" | Qualified "+bRunStats.getUserCount());
			}else{
				log.logp(Level.FINE, clsName, funcName, "Test Run :"+badgeId+" | Duration "+seconds+" | Qualified "+bRunStats.getUserCount());
			}
		}
	}

	public boolean isSuppressSummaryLogs() {
		return suppressSummaryLogs;
	}

	public void setSuppressSummaryLogs(boolean suppressSummaryLogs) {
		this.suppressSummaryLogs = suppressSummaryLogs;
	}

	public void appendHtmlSummary(String summaryStr) {
		getBadgeRunStats().appendHtmlSummary(summaryStr);
	}

	public void setCreateNews(Boolean createNews) {
		this.createNews = createNews;
	}

	public Boolean getCreateNews() {
		return createNews;
	}

	public void setCreateEmails(Boolean createEmails) {
		this.createEmails = createEmails;
	}

	public Boolean getCreateEmails() {
		return createEmails;
	}

	public String getTimeParam() {
		return timeParam;
	}

	public String getCommParam() {
		return commParam;
	}

	public void setScores(HashMap<String,Double> scores) {
		this.scores = scores;
	}

	public HashMap<String,Double> getScores() {
		return scores;
	}

	public void setZeroScores(HashMap<String,Double> zeroScores) {
		this.zeroScores = zeroScores;
	}

	public HashMap<String,Double> getZeroScores() {
		return zeroScores;
	}

	public boolean isValid() {
		//rank badges are always valid; others need no specific params and at least one metric
		if(isValid == null){
			// A run with timeParam "ALL", an empty commParam and two metrics is valid, while a run
			// with any community or a concrete time parameter is not, unless it is a rank badge.
			isValid = isRankBadge() || (!isSpecificCommunity() && !isSpecificTimeParam() && getBadgeMetrics().size()>0);
		}
		return isValid;
	}

	public void addRankUpdateCount(int count) {
		getBadgeRunStats().addRankUpdateCount(count);
	}

	public boolean isSpecificCommunity() {
		return getCommParam()!=null && getCommParam().length()!=0;
	}
	
	public boolean isSpecificTimeParam() {
		// Both "ALL" and an empty or null value count as not specific.
		return getTimeParam()!=null && getTimeParam().length()!=0 && !"ALL".equals(getTimeParam());
	}
	
	//removes users whose effective participation for this badge is off
	protected void filterParticipationOffFromZeroes(){
		// Keys are collected first and removed afterwards, because removing from a HashMap while
		// iterating its keySet would throw ConcurrentModificationException. A user is dropped when
		// getEffectiveBadge returns 0 for this badge id and type.
		HashMap<String,Double> scores = getZeroScores();
		ArrayList<String> keysToRemove = new ArrayList<String>();
		for(String key:scores.keySet()) {
			if(userPreferences.getParticipation(key).getEffectiveBadge(getBadgeId(), getBadgeType())==0) {
				keysToRemove.add(key);
			}
		}
		for(String key:keysToRemove) {
			scores.remove(key);
		}
	}

}
