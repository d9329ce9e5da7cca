package com.caldavel.engine.runparams;

import com.caldavel.engine.EngineUtils;
import com.caldavel.utils.ConfigManager;
import com.caldavel.utils.GroupsManager;
import com.caldavel.utils.UserPrefManager;
import com.caldavel.utils.Utils;
import com.caldavel.utils.Utils4;
import com.caldavel.utils.model.UserPrefSet;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EngineRun {
	protected final String clsName=this.getClass().getSimpleName();
	protected final Logger log = Logger.getLogger(getClass().getName());
	
	/**
	 * Timer key for the whole award process
	 */
	public static final String AWARD_PROCESS_TIMER = "awardProcess";

	private EngineRunRequest runRequest;
	private EngineRunStats runStats;
	private String engineRunId;
	private Boolean isFirstRun=null;
	private Boolean isDefaultsUploaded=null;
	private Boolean newsAndNotifyPref=null;
	private Boolean isCurrentRunAllowed=null;
	private Boolean isFirstEngine=null;
	private String rankTablesDirPath=null;
	private int numOfEmployees=0;
	private HashMap<String, HashMap<String, String>> keyMaps=null;
	private HashMap<String, String> userNames = null;
	private HashSet<String> inactiveUsers = null;
	private Document metrics = null;
	private Document filters = null;
	private String allTimeParam = null;
	private UserPrefSet userPreferences;

	public EngineRun(EngineRunRequest runRequest){
		setRunRequest(runRequest);
		setRunStats(new EngineRunStats());
		// Preferences are loaded only when participation is enabled. Otherwise getUserPreferences
		// returns null.
		if (ConfigManager.participationEnabled())
			userPreferences = UserPrefManager.getInstance().getAll(); 
	}
	
	/**
	 * Starts the run if it is allowed: creates the engine run record
	 * and starts the award process timer
	 */
	public void start() {
		final String funcName="start";

		log.logp(Level.INFO, clsName, "start", "Created engineRun, runRequest:" + getRunRequest().toString());
		if (!isCurrentRunAllowed()){
			log.logp(Level.INFO, clsName, "start", "Current run not allowed");
			return;
		}
		
		// On the very first run, awarded badges are updated before the run record is created and
		// before timing starts.
		if(isFirstRun()){
			EngineUtils.updateAllAwardedBadges();
		}
		
		// Test runs create no history, so engineRunId stays null for them.
		if (creatingEngineHistory()){
			log.logp(Level.FINE, clsName, "start", "Creating engine run record");
			createRunRecord();
		}
		startTimer(EngineRun.AWARD_PROCESS_TIMER);
	}

	/**
	 * Ends the run: releases the run request, completes the run record and logs the summary
	 */
	public void endRun() {
        final String funcName="endRun";
        
		log.logp(Level.INFO, clsName, "endRun", "Ending engineRun");
		// The timer is stopped and the end date set before the run record is completed, so the
		// record can include the duration.
		stopTimer(EngineRun.AWARD_PROCESS_TIMER);
		getRunStats().setEndDate(new Date());
		// Only bulk runs hold a run request, and deleting it releases control for the next engine.
		if (getRunRequest().isBulkAwardProcess()){
			log.logp(Level.FINE, clsName, "endRun", "Deleting run request");
			EngineUtils.deleteRunRequest(this);
		}

		if (creatingEngineHistory()){
			log.logp(Level.FINE, clsName, "endRun", "Completing runRecord");
			completeRunRecord();
		}

		if (getRunRequest().isBulkAwardProcess()){
			log.logp(Level.FINE, clsName, "endRun", "IsBulkAwardProcess:true");
			logSummary();
		}
		EngineUtils.cleanUpEngineHistory();
		System.gc();
	}

	public void logSummary() {
		final String funcName = "awardSummary";
		EngineRunStats runStats = getRunStats();
		int[] duration = runStats.getProcessDuration();
		// The parameter counts are read before the abort check. The rank badge total below is
		// divided by their product: 120 rank badges with 3 communities and 2 time params logs 20.
		int numCommParams = getCommParams().length;
		int numTimeParams = getTimeParams().length;

		// A null request date marks a run that never got control, so only the abort line is
		// logged.
		if(getRunRequestDate() == null){
			log.logp(Level.INFO, clsName, funcName, "Engine Run Aborted - Another instance already running");
			return;
		}
		
		log.logp(Level.INFO, clsName, funcName, runStats.getBadgeCount() + " - Total Badges Processed.");
		log.logp(Level.INFO, clsName, funcName, runStats.getAwardBadgeCount() + " - Total Awards Badges Processed.");
		
		// Must remember to divide by # of communities and time params to get real
		// number of users processed and get the real badge count.
		// Avoids dividing by zero when either param list is empty.
		log.logp(Level.INFO, clsName, funcName, (runStats.getRankBadgeCount() / 
				((numCommParams == 0 || numTimeParams == 0) ? 1 : (numCommParams * numTimeParams))) + " - Total Rank Badges Processed.");
		
		log.logp(Level.INFO, clsName, funcName, runStats.getAwardCount() + " - Total Badges Awarded.");
		log.logp(Level.INFO, clsName, funcName, runStats.getDecertCount() + " - Total Badges Decertified.");
		log.logp(Level.INFO, clsName, funcName, runStats.getUpdateCount() + " - Total Badges Updated.");
		log.logp(Level.INFO, clsName, funcName, runStats.getRankUpdateCount() + " - Total Ranks Updated.");
		log.logp(Level.INFO, clsName, funcName, runStats.getMetricCount() + " - Total Metrics Calculated.");
		log.logp(Level.INFO, clsName, funcName, runStats.getNotifyCount() + " - Notifications created.");
		log.logp(Level.INFO, clsName, funcName, runStats.getNewsCount() + " - News Items created.");
		log.logp(Level.INFO, clsName, funcName, numCommParams + " - Number of Community Params.");
		log.logp(Level.INFO, clsName, funcName, numTimeParams + " - Number of Time Params.");
		log.logp(Level.INFO, clsName, funcName, duration[0] + ":" + duration[1] + ":" + duration[2] + "." + duration[3] + " - Duration.");
		log.logp(Level.FINE, clsName, funcName, "Time Analysis:\n" + runStats.getTimeKeeper().getTimeAnalysisDetails(false, EngineRun.AWARD_PROCESS_TIMER));
	}
	
	/**
	 * Create an engine record
	 */
	private void createRunRecord(){
		String engineRunId = EngineUtils.createEngineRecord(this);
		setEngineRunId(engineRunId);
	}

	private void completeRunRecord(){
		EngineUtils.endEngineRun(this);
	}

	public boolean creatingEngineHistory() {
		return !isTestRun();
	}

	public EngineRunRequest getRunRequest() {
		return runRequest;
	}

	public void setRunRequest(EngineRunRequest runRequest) {
		this.runRequest = runRequest;
	}

	public EngineRunStats getRunStats() {
		return runStats;
	}

	public void setRunStats(EngineRunStats runStats) {
		this.runStats = runStats;
	}

	/**
	 * Checks to see if this it bulk award run - If yes only 1 engine will be allowed run at any given time.
	 * A previous run request older than 30 minutes is treated as expired and taken over.
	 * 
	 * @return true if the current run may proceed
	 */
	public boolean isCurrentRunAllowed() {
		final String funcName = "isCurrentRunAllowed";
		// The decision is made once and cached, so the run request is inserted only on the first
		// call. Later calls return the same answer without touching the request table.
		if(isCurrentRunAllowed == null) {
			if(getRunRequest().isBulkAwardProcess()){
				log.logp(Level.INFO, clsName, "isCurrentRunAllowed", "Checking if current run is allowed");
				// The run request acts as the lock that lets only one bulk run proceed.
				// isFirstEngine is set only here, so isConcurrentProcessActive must not be called
				// on a bulk run before this method has run, or its Boolean is still null.
				setIsFirstEngine(EngineUtils.insertRunRequest(this));

				// if the current run is not the first engine - then execute the following
				if(!isFirstEngine()) {
					log.logp(Level.INFO, clsName, "isCurrentRunAllowed", "Not first engine - checking last updated date for engine to detect timeout");
					Long runDateLong = EngineUtils.getLastRunDate(this);
					Date lastRunDate = new Date (runDateLong);

					// The other engine's request counts as expired when it was last updated more
					// than 30 minutes ago. For example, an update at 10:00 checked at 10:31 falls
					// before the 10:01 cutoff, so this engine takes over.
					Calendar c = Calendar.getInstance(); 
					c.add(Calendar.MINUTE, -30);
					Date d = c.getTime();
		
					if(lastRunDate.before(d)) {
						// The takeover passes the date that was read. A null result means the
						// update did not succeed, so this engine aborts rather than run alongside
						// another one.
						setRunRequestDate(EngineUtils.updateRunRequest(this, runDateLong));
						if(getRunRequestDate() == null) {
							log.logp(Level.INFO, clsName, "isCurrentRunAllowed", "Could not update EngineRunRequest to take control. Aborting award process");
							isCurrentRunAllowed = false;
						} else {
							log.logp(Level.INFO, clsName, "isCurrentRunAllowed", "Last engine run request has expired. Taking award control.");
							isCurrentRunAllowed = true;
						}
					} else {
						log.logp(Level.INFO, clsName, "isCurrentRunAllowed", "Last run request still valid - updated at - " + lastRunDate + ". Aborting award process");
						isCurrentRunAllowed = false;
					}
				} else {
					log.logp(Level.INFO, clsName, "isCurrentRunAllowed", "Got control, starting award process");
					isCurrentRunAllowed = true;
				}
			} else {
				// Runs that are not bulk runs skip the lock and stamp the current time as their
				// request date.
				Long updateDate = new Date().getTime();
				setRunRequestDate(updateDate);

				if(getRunRequestDate() == null) {
					log.logp(Level.INFO, clsName, "isCurrentRunAllowed", "Current run is not a bulk award process - Aborting award process");
					isCurrentRunAllowed = false;
				} else {
					log.logp(Level.INFO, clsName, "isCurrentRunAllowed", "Current run is not a bulk award process - Allowed");
					isCurrentRunAllowed = true;
				}
			} 
		}
		return isCurrentRunAllowed;
	}
	
	public ArrayList<BadgeDef> getBadgeDefinitions(){
		String badgeDefs = EngineUtils.getDefs(getRunRequest().getBadgeId(), "BadgeDefinition", getRunRequest().getBadgeType());
		if(badgeDefs == null || badgeDefs.length() == 0 ){
			log.logp(Level.SEVERE, clsName, "getBadgeDefinitions", "Could not get Badge Definitions for runRequest:" + getRunRequest());
		}

		NodeList badgeNodeList = Utils.getXmlNodes(badgeDefs, "BADGEDEFINITION");
		ArrayList<Element> badgeElementList = Utils4.getElementList(badgeNodeList);
		ArrayList<BadgeDef> badgeDefList = new ArrayList<BadgeDef>();
		for(Element badgeElement:badgeElementList){
			badgeDefList.add(new BadgeDef(badgeElement));
		}
		return badgeDefList;
	}
	
	/**
	 * Updates the run request date for a bulk award process.
	 * @return true if another engine instance is active
	 */
	public boolean isConcurrentProcessActive(){
		final String funcName = "isConcurrentProcessActive";
		
		// If didn't get control, abort.
		// If one of the other engine is running, abort.
		if(getRunRequest().isBulkAwardProcess() && getRunRequest() != null){
			// The first engine passes null and a taking-over engine passes its own request date. A
			// null date coming back means control was lost, and the caller should abort.
			setRunRequestDate(EngineUtils.updateRunRequest(this, isFirstEngine() ? null : getRunRequestDate()));
			if(getRunRequestDate() == null){
				log.logp(Level.SEVERE, clsName, funcName, "A Previous instance of Engine is active, Aborting award process");
				return true;
			}
		}
		return false;
	}
	
	public String getStrReturn(){
		String altString = "Badges have been awarded.";
		String strReturn = isTestRun() ? getRunStats().getUserCount() + "" :
			EngineUtils.isDesignMode() ? getRunStats().getHtmlAwardSummary().toString() : altString;

		return strReturn;
	}
	
	public boolean isTestRun(){
		return getRunRequest().isTestRun();
	}

	public boolean maxNotifyNewsCountExceeded(int badgeNotifyCount, int badgeNewsCount){
		int notifyCount = getRunStats().getNotifyCount() + badgeNotifyCount;
		int newsCount = getRunStats().getNewsCount() + badgeNewsCount;
		// The limit is 100 of each, counting what is already recorded plus this badge. For
		// example, 95 notifications so far plus 6 more gives 101, which exceeds it.
		if(notifyCount > 100 || newsCount > 100){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Consult configManager to get notify and news pref. If a) this is the first engine run
	 * b) default badges uploaded are present c) noti/news not overridden by runRequest createNewsAndNotify param
	 * and above don't apply && engine news/notify pref is true, return true.
	 * 
	 * @return true if noti and news enabled
	 */
	public boolean createNewsAndNotifications(){
		boolean engineNewsAndNotify = getEngineNewsAndNotify();
		boolean isFirstRunEver = isFirstRun();
		boolean defaultsUploaded = isDefaultsUploaded();
		boolean notifyAndNewsRequestOverride = getRunRequest().isCreateNewsAndNotifications();
				
		// Returns true only when all four hold: not the first run, no defaults uploaded, the
		// request asks for news and notifications, and the engine preference enables them.
		if(!isFirstRunEver && !defaultsUploaded && notifyAndNewsRequestOverride && engineNewsAndNotify){
			return true;
		} else {
			return false;
		}
	}
		
	/**
	 * @return the newsAndNotifyPref
	 */
	public Boolean getEngineNewsAndNotify() {
		if(newsAndNotifyPref == null){
			newsAndNotifyPref = ConfigManager.getNotifyAndNewsPref();
		}
		return newsAndNotifyPref;
	}

	/**
	 * @return the isFirstRun
	 */
	public boolean isFirstRun() {
		if(isFirstRun == null){
			isFirstRun = EngineUtils.isFirstRun();
		}
		return isFirstRun;
	}

	/**
	 * @return whether default data was uploaded
	 */
	public boolean isDefaultsUploaded() {
		// When the request does not award badges with notifications, false is returned without
		// consulting or caching the upload marker.
		if (!getRunRequest().isAwardingBadgesWithNotifications())
			return false;
		if(isDefaultsUploaded == null){
			// The marker is consulted at most once per run. Its result is cached, so later calls
			// never repeat the delete.
			isDefaultsUploaded = EngineUtils.deleteDataUploadedRequest();
		}
		return isDefaultsUploaded;
	}

	public void startTimer(String timerKey) {
		getRunStats().startTimer(timerKey);
	}

	public long stopTimer(String timerKey) {
		return getRunStats().stopTimer(timerKey);
	}
	
	public long stopTimer(String timerKey, boolean accrue){
		return getRunStats().stopTimer(timerKey, accrue);
	}
	
	public Long getRunRequestDate(){
		return getRunStats().getRunRequestDate();
	}

	public void setEngineRunId(String engineRunId) {
		this.engineRunId = engineRunId;
	}

	public String getEngineRunId() {
		return engineRunId;
	}
	
	public String getAwardsSummary(){
		return EngineUtils.buildEngineHistoryStr(this).toString();	
	}

	public String getSummaryStats(){
		return EngineUtils.buildEngineSummary(this);	
	}
	
	public Date getStartDate() {
		return getRunStats().getStartDate();
	}

	public Date getEndDate() {
		return getRunStats().getEndDate();
	}

	/**
	 * @param runRequestDate the runRequestDate to set
	 */
	public void setRunRequestDate(Long runRequestDate) {
		getRunStats().setRunRequestDate(runRequestDate);
	}

	/**
	 * Sets the status of engine in regards to being the 
	 * first engine running.
	 * @param isFirstEngine
	 */
	public void setIsFirstEngine(Boolean isFirstEngine) {
		this.isFirstEngine = isFirstEngine;
	}

	/**
	 * @return the isFirstEngine
	 */
	public Boolean isFirstEngine() {
		return isFirstEngine;
	}

	public void appendHtmlSummary(String newHtml) {
		getRunStats().appendHtmlSummary(newHtml);
	}

	/**
	 * @return the numOfEmployees
	 */
	public int getNumOfEmployees() {
		// Zero doubles as "not loaded", so a lookup that returns 0 is repeated on every call.
		if(numOfEmployees == 0){
			numOfEmployees = Utils.getNumOfEmployees();
		}
		return numOfEmployees;
	}
	
	public String mapKey(String uId, String mapFromKey, String mapToKey) {
		if (keyMaps == null)
			keyMaps = new HashMap<String, HashMap<String, String>>();
		
		// Keys are uppercased so that different casing shares one cache entry. "email" to
		// "prof_key" is cached under "EMAILPROF_KEY".
		mapFromKey = mapFromKey.toUpperCase();
		mapToKey = mapToKey.toUpperCase();
		String keyMapKey = mapFromKey + mapToKey;
		HashMap<String, String> keyMap = keyMaps.get(keyMapKey);
		if (keyMap == null) {
			keyMap = Utils.getKeyMap(mapFromKey, mapToKey);
			// Empty maps are cached too, so the SEVERE message appears only once per key pair, and
			// that pair never finds a mapping during this run.
			keyMaps.put(keyMapKey, keyMap);
			if (keyMap.size() == 0) {
				log.logp(Level.SEVERE, clsName, "mapKey", "Exception: Could not find any valid mappings for recipientKey = " + mapFromKey);
			}
		}
		return keyMap != null ? keyMap.get(uId) : null;
	}
	
	/**
	 * Maps to PROF_KEY by default.
	 */
	public String mapKey(String uId, String mapFromKey) {
		return mapKey (uId, mapFromKey, "PROF_KEY");
	}

	/**
	 * @return rankTablesDirPath
	 */
	public String getRankTableDirPath() {
		if(rankTablesDirPath == null){
			rankTablesDirPath = Utils.getProfilesStatsDir();
		}
		return rankTablesDirPath; 
	}

	/**
	 * Gets user name based on uKey.
	 * Runs once pulls back all the keys and names associated
	 * with the engine run.
	 * @param key
	 * @return uName
	 */
	public String getUserName(String key){
		if(userNames == null || userNames.isEmpty()){
			userNames = getUserNames();
		}
		String uName = userNames.get(key);
		// Unknown keys give an empty string, never null.
		uName = (uName == null) ? "" : uName;
		return uName;
	}
	
	/** 
	 * Queries the database and returns a map of all user keys and names.
	 * @return map of user key to display name
	 */
	public HashMap<String, String> getUserNames(){
		final String funcName = "getUserNames";
		
		// The map is sized up front to the employee count.
		HashMap<String, String> uNames = new HashMap<String, String>(getNumOfEmployees());
		try {
			
			Connection connection = null; Statement statement=null; ResultSet resultset=null;
			try {
				connection = EngineUtils.getDataSource().getConnection();
				statement = connection.createStatement();
				String sql = "Select PROF_KEY, " + Utils.getDisplayNameCol() + " From " + "EMPINST.EMPLOYEE";
				resultset = statement.executeQuery(sql);
				while(resultset.next()) {
					uNames.put(resultset.getString(1), resultset.getString(2));
				}
			}catch (Exception e) {
				String strLog = " Could not get user name, Exception <"+e.getLocalizedMessage()+">";
				log.logp(Level.SEVERE, clsName, "getUserNames", strLog, e);
			} finally {
				if (resultset != null) resultset.close();
				if (statement != null) statement.close();
				if (connection != null) connection.close();
			}

		} catch (SQLException e) {
			String strLog = " Could not get user name, Exception <"+e.getLocalizedMessage()+">";
			log.logp(Level.SEVERE, clsName, "getUserNames", strLog, e);
		}
		return uNames;
	}
	
	/**
	 * @param uKey
	 * @return true if user is among the inactive users
	 */
	public boolean isUserInactive(String uKey){
		// A null set is treated as having no inactive users.
		return (getInactiveUsers() == null) ? false : (getInactiveUsers().contains(uKey));
	}

	public HashSet<String> getInactiveUsers(){
		if(inactiveUsers == null){
			// A null result is not cached, so the group lookup is retried on each call. A non-null
			// result is copied and then kept for the run.
			HashSet<String> tmpSet = GroupsManager.getInactiveUsers();
			if (tmpSet != null)
				inactiveUsers = new HashSet<String>( tmpSet );
		}
		return inactiveUsers;
	}
	
	public HashMap<String, Double> getZeroScores(String comm) {
		final String funcName="getZeroScores";

		// check for null comm, if none then use ALL
		String key = (comm == null || comm.length() == 0) ? "All" : comm;
		boolean getAllRecords = key.equals("All");

		HashMap<String, Double> zeroScores = new HashMap<String, Double>();
		
		try {

			if (getAllRecords) {
				zeroScores = new HashMap<String, Double>(Utils.getNumOfEmployees());
				EngineUtils.addAllEmployees(zeroScores);
			} else {
				ArrayList<String> commMembers = EngineUtils.getCommMembers(key);
				zeroScores = new HashMap<String, Double>(commMembers.size());
				EngineUtils.addCommunityMembers(zeroScores, commMembers);
			}

			// Excluded groups are removed from both the all-employee map and the community map.
			String groupsToExclude = ConfigManager.getGroupsToExclude();
			if (groupsToExclude.length() > 0) {
				EngineUtils.filterExcludedGroups(groupsToExclude, zeroScores);
			}

		} catch (Exception e) {
			String strLog = "Exception <"+e.getLocalizedMessage()+">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		} 

		return zeroScores;
	}
	
	public void filterInactiveUsers(HashMap<String, Double> scores) {
		final String funcName="filterInactiveUsers";
		
		try {
			// Removal cost grows with the number of inactive users, not with the size of the score
			// map.
			HashSet<String> inactiveUsers = getInactiveUsers();
			if (inactiveUsers == null)
				return;
			Iterator<String> iter = inactiveUsers.iterator();
			while (iter.hasNext()) {
				scores.remove(iter.next());
			}
			
		} catch (Exception e) {
			String strLog = "Exception <"+e.getLocalizedMessage()+">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}
	}

	public void filterExternalUsers(HashMap<String, Double> scores) {
		final String funcName="filterExternalUsers";
		
		try {
			// The external user set is fetched on every call and is not cached.
			HashSet<String> externalUsers = GroupsManager.getExternalUserKeys(); 
			if (externalUsers == null)
				return;
			Iterator<String> iter = externalUsers.iterator();
			while (iter.hasNext()) {
				scores.remove(iter.next());
			}
			
		} catch (Exception e) {
			String strLog = "Exception <"+e.getLocalizedMessage()+">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}
	}

	/**
	 * Returns metric based on metricId
	 * @param metricId
	 * @return the metric definition element, or null
	 */
	public synchronized Element getMetricDef(String metricId) {
		final String funcName="getMetricDef";
		
		Element metric = null; 
		try {
			if (metrics == null){
				String metricDefs = EngineUtils.getDefs("All", "MetricDefinition", null);
				metrics = Utils.parseStrToXML(metricDefs, "root", "METRICDEFINITION");		
			}
			if (metrics != null) {
				metric = metrics.getElementById(metricId);
			}
		} catch (Exception e) {
			String strLog = "2. Exception <"+e.getLocalizedMessage()+">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}
		return metric;
	}
	
	/**
	 * Returns filter based on filterId
	 * @param filterId
	 * @return the filter definition element, or null
	 */
	public synchronized Element getFilterDef(String filterId) {
		final String funcName = "getFilterDef";
		
		Element filter = null; 
		try {
			if (filters == null){
				String filterDefs = EngineUtils.getDefs("All", "FilterDefinition", null);
				filters = Utils.parseStrToXML(filterDefs, "root", "FILTERDEFINITION");		
			}			
			if (filters != null) {				
				filter = filters.getElementById(filterId);
			}			
		} catch (Exception e) {
			String strLog = "Exception <"+e.getLocalizedMessage()+">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}
		
		return filter;
	}

	/**
	 * Calculate number of days since the configured start date
	 * to keep track of all history till now
	 * @return number of days as a string
	 */
	public String getAllTimeParam() {
		if (allTimeParam == null) {
			long startDateStamp = ConfigManager.getKudosStartDate();
			long currentDateStamp = System.currentTimeMillis();
			long diffStamp = currentDateStamp - startDateStamp;
			// Integer division drops partial days: 36 hours since the start date gives "1". The
			// value is cached, so it stays fixed for the lifetime of this run.
			long diffDays = (diffStamp / (1000 * 60 * 60 * 24));
			allTimeParam = "" + diffDays;
		}
		return allTimeParam;
	}

	public void addBadgeCount(int count){
		getRunStats().addBadgeCount(count);
	}
	
	public void addRankBadgeCount(int count){
		getRunStats().addRankBadgeCount(count);
	}
	
	public void addAwardBadgeCount(int count){
		getRunStats().addAwardBadgeCount(count);
	}
	
	/**
	 * Gets time parameters to iterate over for ranks. In case of test run, will only return ALL
	 * 
	 * @return	String array of time params
	 */
	public String[] getTimeParams() {
		// The configured intervals are comma-separated, while test runs use the single interval
		// "ALL".
		return isTestRun() ? new String[]{"ALL"} : ConfigManager.getRanksTimeIntervals().split(",");
	}

	/**
	 * Gets community parameters to iterate over for ranks. In case of test run, will only return ""
	 * 
	 * @return	String array of community params
	 */
	public String[] getCommParams() {
		// Test runs rank over one empty community parameter, so the loops still make exactly one
		// pass.
		return isTestRun() ? new String[]{""} : getRunRequest().getCommsToRank();
	}
	
	public UserPrefSet getUserPreferences() {
		return userPreferences;
	}
}
