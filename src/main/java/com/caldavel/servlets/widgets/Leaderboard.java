/*
 * Serves the leaderboard widget: doGet picks an operation from the Op parameter and writes back
 * JSON text built by rank-based or badge-based helpers. Rank-based helpers read per-badge,
 * per-period rank files through getRankData, which caches them in ranksData keyed by badgeId_time
 * and reloads them when a newer rank file appears. Badge-based helpers count Awarded_ rows in
 * EMPINST.PROFILE_EXTENSIONS with SQL, optionally limited to one category and to a user's accepted
 * connections. The instance fields are shared by all requests; participationEnabled is refreshed
 * at the start of doGet and read later by the badge queries, so those helpers rely on doGet having
 * set it first.
 */
package com.caldavel.servlets.widgets;

import com.caldavel.engine.EngineUtils;
import com.caldavel.licence.model.LicenceType;
import com.caldavel.utils.CategoriesManager;
import com.caldavel.utils.ConfigManager;
import com.caldavel.utils.GroupsManager;
import com.caldavel.utils.UserPrefManager;
import com.caldavel.utils.UserUtils;
import com.caldavel.utils.Utils;
import com.caldavel.utils.Utils4;
import com.caldavel.utils.model.UserPref;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Leaderboard extends HttpServlet implements Servlet {

	//** Class variables
	private static final long serialVersionUID = -6651733878001346720L;
	/**
	 * Passed as the source class name to every logp call in this class.
	 */
	private static final String clsName = "Kudos_Leaderboard";
	private static final Logger log = Logger.getLogger("com.caldavel.servlets.widgets.Leaderboard");

	/**
	 * getRankBadgeNames cuts the badge name out of the localized definition XML with a plain
	 * indexOf search between this marker and the end marker; the XML is not parsed.
	 */
	private static final String BADGE_NAME_START_ELEMENT = "<NAME>";
	private static final String BADGE_NAME_END_ELEMENT = "</NAME>";

	/**
	 * Filled lazily by doGet or getDataSource and kept for later requests; if Utils.getDataSource
	 * returns null it stays null and the lookup is retried on the next call.
	 */
	private DataSource datasource = null;
	/**
	 * doGet switches on the position in this list, so GetRanks is case 0, GetCats 1, GetPagingData
	 * 2 and GetBreakDown 3; reordering the list changes the dispatch, and an unknown or missing Op
	 * gives -1, which ends in a 400 response.
	 */
	private static final List<String> OPS = Arrays.asList(
			"GetRanks",
			"GetCats", 
			"GetPagingData",
			"GetBreakDown"
	);

	/**
	 * HASHMAP and ARRAYLIST index the two-element arrays stored in ranksData: slot 0 holds the
	 * key-to-position map and slot 1 the list of rank lines.
	 */
	public static final int HASHMAP = 0;
	public static final int ARRAYLIST = 1;
	/**
	 * ID, SCORE and NAME index the fields of a rank line split on commas, e.g. "k1,42.0,Ann" gives
	 * key k1 in slot 0, score 42.0 in slot 1 and name Ann in slot 2.
	 */
	public static final int ID = 0;
	public static final int SCORE = 1;
	public static final int NAME = 2;


	/**
	 * Keyed by badgeId + "_" + time, e.g. "B7_ALL"; each value is {HashMap of user key to
	 * position, ArrayList of lines in rank order}. getRankData clears the whole map, not one
	 * entry, when it sees stale data.
	 */
	private HashMap<String, Object[]> ranksData = new HashMap<String, Object[]>();
	/**
	 * currentRanksTimestamp is the rank file time the cache counts as current for;
	 * lastAddedRankTimestamp is the newest file time loaded so far. Whenever the second is larger,
	 * isRankDataCurrent reports stale data.
	 */
	private long currentRanksTimestamp = 0;
	private long lastAddedRankTimestamp = 0;
	/**
	 * Resolved once from Utils.getProfilesStatsDir and reused; if that returns null it is looked
	 * up again on the next call.
	 */
	private String rankTablesDirPath = null;

	/**
	 * Parsed rank badge definition documents keyed by locale, built on first use by
	 * getRankBadgeDefs.
	 */
	private HashMap<String, Document> rankBadges = null;
	/**
	 * Time of the last cache clear in getRankBadgeDefs; starting at 0 makes the first checks treat
	 * the cache as expired.
	 */
	private long ranksUpdateDate = 0L;
	/**
	 * Created on the first getProgressDisplay call and reused afterwards.
	 */
	private ProgressDisplay progressDisplay = null;
	/**
	 * Overwritten from ConfigManager on every doGet; because it is an instance field, concurrent
	 * requests share the value.
	 */
	private boolean participationEnabled = false;

	public Leaderboard() {
		super();
	}


	@Override
	public void init() throws ServletException {
		super.init();
	} 	

	/* (non-Java-doc)
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		final String funcName = "doGet";
		// UTF-8 is set on the request before any getParameter call so that parameter values are
		// decoded with it.
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/html; charset=UTF-8");
		// The writer is taken before the checks below; the sendError paths return without writing
		// to it.
		PrintWriter writer = response.getWriter();
		String strReturn = "";
		String op = request.getParameter("Op");
		
		// The cached data source is tried first; the lookup repeats on every request until it
		// succeeds.
		if (datasource == null) {
			datasource = Utils.getDataSource();
		}

		if (datasource == null) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not get Profiles Data Source.");
			return;
		}

		String locale = request.getParameter("Locale");
		String scoreType = request.getParameter("Type");
		// Without the licence the request ends with an empty body and the default status, not an
		// error code.
		if (!Utils.hasLicence(LicenceType.FREE, false, request.getServerName())) {
			writer.write("");
			writer.close();
			return;			
		}	
		
		// External users get 403 before any data is read.
		if(GroupsManager.isCurrentUserExternal()){
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "External users are not allowed access to this function.");	
			return;
		}
		// Must be set before the switch, because the badge queries and paging helpers read this
		// field to decide whether to filter by user preferences.
		participationEnabled = ConfigManager.participationEnabled();

		switch(OPS.indexOf(op)){
		//Retrieve Ranks
		case 0:
			// A Type other than the rank or badge key leaves strReturn empty, so an empty body is
			// written.
			if(scoreType.equals("$LANG.KUDOS_RANK"))
				strReturn = getRanksByRanks(request).toString();			
			else if(scoreType.equals("$LANG.KUDOS_BADGES"))
				strReturn = getRanksByBadges(request,false,null);
			break;

			//Retrieve Categories
		case 1:
			// The rank key is always attempted first; the badge key is added only when at least
			// one leaderboard category exists. A JSONException is logged and whatever was put so
			// far is still written.
			JSONObject contentObj = new JSONObject();
			JSONArray badgeCategories;
			try {
				contentObj.put("$LANG.KUDOS_RANK", getRankBadgeNames(locale));
				badgeCategories = getCategoriesBadges();
				if(badgeCategories!=null && badgeCategories.length()>0){
					JSONObject categoriesObj = new JSONObject();
					categoriesObj.put("categories", badgeCategories);
					contentObj.put("$LANG.KUDOS_BADGES", categoriesObj);
				}
			} catch (JSONException e1) {
				log.logp(Level.SEVERE, clsName, funcName, "JSONException: <"+e1.getLocalizedMessage()+">", e1);
			}

			strReturn = contentObj.toString();
			break;

			//Retrieve Paging Data (Context Rank / Category Size)
		case 2:
			// Returns a small JSON object with the requester's position and the size of the
			// selected category or ranking.
			strReturn = getPagingData(request,scoreType);
			break;
			
		case 3:
			// A missing Type falls back to the rank breakdown.
			if((scoreType == null) || scoreType.equals("$LANG.KUDOS_RANK")){
				strReturn = getRankBreakDown(request);
			}else if(scoreType.equals("$LANG.KUDOS_BADGES")){
				strReturn = getBadgesBreakDown(request);
			}
			break;
		default: 
			// The Op index was -1, so the request gets 400 and nothing is written.
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid operation");
			return;	
		}
		// Every successful branch reaches here; strReturn may be empty when a helper failed and
		// logged.
		writer.write(strReturn);
		writer.flush();
		writer.close();
	}


	private String getRankBreakDown(HttpServletRequest request) { 

		// Lists how a user's overall rank score is made up: for each metric of the rank badge it
		// either reads the user's score from each sub rank badge's file (aggregate metrics) or
		// recomputes the metric through calculateMetric. The badge is the OverallRankBadgeId
		// property unless RankBadgeId is given; any missing input or unsuitable badge returns an
		// empty string instead of a JSON array.
		final String funcName = "getRankBreakDown";
		JSONArray contentArr = new JSONArray();
		String userKey = request.getParameter("Key");
		String rankBadgeId = Utils.getProperties().getProperty("OverallRankBadgeId");
		String time = request.getParameter("Time");
		String rankBadgeIdOverRide = request.getParameter("RankBadgeId");
		if(rankBadgeIdOverRide!= null)
			rankBadgeId = rankBadgeIdOverRide;
		
		
		if(time == null || rankBadgeId == null || userKey == null){
			log.logp(Level.SEVERE, clsName, funcName,"Invalid params");
			return "";
		}
			
		
		
		String locale = request.getParameter("Locale");
		if(locale == null)
			locale = ConfigManager.getLocale();

		// Served from the per-locale cache in getRankBadgeDefs; null when the id is not found.
		Element badgeDef = getRankBadgeDefs(locale, rankBadgeId);

		if(badgeDef == null){
			log.logp(Level.SEVERE, clsName, funcName,"No badgeDef for badgeId:"+rankBadgeId);
			return "";
		}

		String badgeType = Utils.getTagValue("BADGETYPE", badgeDef);

		// Only badges of the rank type have a METRICS list suited to this breakdown.
		if(!badgeType.equals("$LANG.TYPE_RANKS")){
			log.logp(Level.SEVERE, clsName, funcName,"Not a rank badge: "+rankBadgeId);
			return "";
		}



		// Child nodes include whitespace text nodes, which is why the loop below only handles
		// element nodes.
		NodeList mList = badgeDef.getElementsByTagName("METRICS").item(0).getChildNodes();

		if(mList.getLength()==0){
			log.logp(Level.SEVERE, clsName, funcName, "No metrics are defined for badge: "+rankBadgeId);
			return "";
		}
		
		double score;
		
		for (int j=0;j<mList.getLength();j++){
			Node mNode = mList.item(j);
			if (mNode.getNodeType() == Node.ELEMENT_NODE){ 
				Element metricDetails = (Element)mNode;
				String metricId = Utils.getTagValue("IDENTITY", metricDetails);
				String weightStr = Utils.getTagValue("WEIGHT", metricDetails); 
				// A blank WEIGHT gives 0, so that metric contributes nothing to the scores below.
				double weight = (weightStr.length() > 0) ? Double.parseDouble(weightStr) : 0;

				// The definition is looked up in the engine by the IDENTITY in the badge; an
				// unknown id is logged and skipped so the other metrics still appear.
				Element metricDef = EngineUtils.getEngineRun().getMetricDef(metricId);

				if(metricDef == null){
					String strLog = "Could not find any metric with ID - " + metricId;
					log.logp(Level.SEVERE, clsName, "getRankBreakDown", strLog);
					continue;
				}
				

				String metricType = Utils.getTagValue("TYPE", metricDef);
				
				// An aggregate metric lists other rank badges under SUBMETRICDEFINITION; each
				// listed badge that has a definition and rank data gives one entry with its name
				// and the user's weighted score from that badge's rank file for the same Time.
				if(metricType.equals("$LANG.METRIC_TYPE_RANK_AGGREGATE")){
					Element rankBadge;
					JSONObject rankInfo;
					String subBadgeName, subBadgeId;
					Object[] rankData;
					ArrayList<String> rankList;
					NodeList rankBadgeList;
					Node rankBadgeNode;
					Element subBadgeDef;
					try{
						rankBadgeList = metricDef.getElementsByTagName("SUBMETRICDEFINITION").item(0).getChildNodes();
						for (int i=0;i<rankBadgeList.getLength();i++){
							rankBadgeNode = rankBadgeList.item(i);
							if (rankBadgeNode.getNodeType() == Node.ELEMENT_NODE){
								rankBadge = (Element)rankBadgeNode;
								subBadgeId = Utils.getTagValue("IDENTITY", rankBadge);  
								subBadgeDef = getRankBadgeDefs(locale, subBadgeId);
								if(subBadgeDef!=null){
									subBadgeName = Utils.getTagValue("NAME", subBadgeDef);
									rankData = getRankData(subBadgeId, time);
									if (rankData!=null){
										// Slot 1 of the cached array is the ordered list of rank
										// lines for that badge and time.
										rankList = (ArrayList<String>)rankData[ARRAYLIST];
										String userScoreStr = getUserScore(rankList, userKey);
										if(userScoreStr!=null){
											// The -1 limit keeps trailing empty fields; slot 1 is
											// the score, parsed as a double.
											String[] userScoreArr = userScoreStr.split(",", -1);
											// The weighted score is truncated, e.g. 37.9 with
											// weight 0.5 gives 18.95 and then 18.
											score = (int)( Double.parseDouble(userScoreArr[1]) * weight);
											rankInfo = new JSONObject();
											rankInfo.put("name", subBadgeName);
											rankInfo.put("progress", (int)score);
											contentArr.put(rankInfo);
										}

									}

								}
							}
						}
						
					}catch (Exception e) {
						// Any failure inside one aggregate metric drops the rest of its sub badges
						// but keeps entries already added and continues with the next metric.
						log.logp(Level.SEVERE, clsName, funcName,"RankAggregate: Exception: "+e.getLocalizedMessage(), e);
					}

				}else{
					// calculateMetric appends the metric name, nested names after " | " and filter
					// names after " - " into this builder, which becomes the metricName label.
					StringBuilder metricName = new StringBuilder();
					score = calculateMetric(0, metricDetails, metricDef, userKey, time, metricName);
					JSONObject rankInfo = new JSONObject();
					try {
						rankInfo.put("metricName", metricName);
						// Math.round turns the double score into a long, e.g. 12.5 becomes 13.
						rankInfo.put("score", Math.round(score));
					} catch (JSONException e) {
						log.logp(Level.SEVERE, clsName, funcName,"RankAggregate: JSON Exception: "+e.getLocalizedMessage(),e);
					}
					contentArr.put(rankInfo);
				}
			}
		}
		return contentArr.toString();
	}


	private String getBadgesBreakDown(HttpServletRequest request) {
		// Returns the category progress JSON for the user in Key; an empty string if Key is
		// missing.
		String funcName = "getBadgesBreakDown";
		String userKey = request.getParameter("Key");
		
		// True only when Key equals the profile key found in the session, telling ProgressDisplay
		// whether the viewer is looking at their own progress.
		boolean isUserSelf = userKey!=null ? userKey.equals(UserUtils.profKeyFromSession(request)) : false;
		if(userKey == null){
			log.logp(Level.SEVERE, clsName, funcName,"Bad request: userKey is null");
			return "";
		}
			
		
		return getProgressDisplay().getCategoryProgress(userKey, isUserSelf, true); 
	}


	private String getUserScore(ArrayList<String> rankList, String userKey) {
		// Linear scan by the key field; the first matching line is returned and null means the
		// user is not ranked for that badge and time.
		for(String s : rankList){
			if(s.split(",", -1)[ID].equals(userKey))
				return s;
		}
		return null;
	}


	private double calculateMetric(int recurseCount, Element metricDetails, Element metric /*nullable*/, String userKey, String timeParam, StringBuilder metricName) {			
		// Computes one user's score for a metric: a metric with sub metrics returns its weight
		// times the sum of the sub metric scores, computed recursively; a leaf metric runs SQL
		// limited to that user and returns Score times weight. E.g. weight 2 with sub scores 3 and
		// 4 gives 14. Failures are logged and the score gathered so far is returned, 0 for a leaf.
		final String funcName = "calculateMetric";
		double score = 0;  
		String metricId = Utils.getTagValue("IDENTITY", metricDetails);

		try{
			// Incremented before use, so the top call made with 0 works at depth 1 and only nested
			// calls get the " | " separator in the name.
			recurseCount++;
			Connection connection = null;
			ResultSet resultset = null;
			Statement statement = null;

			String weightStr = Utils.getTagValue("WEIGHT", metricDetails); 
			double weight = (weightStr.length() > 0) ? Double.parseDouble(weightStr) : 0;

			// Only the top call passes the definition; recursive calls pass null and look it up by
			// IDENTITY.
			if(metric == null)
				metric = EngineUtils.getEngineRun().getMetricDef(metricId);

			metricName.append((recurseCount>1?" | ":"")+Utils.getTagValue("NAME", metric));

			String metricType = Utils.getTagValue("TYPE", metric);
			// The metric is treated as composite exactly when SUBMETRICDEFINITION has child nodes;
			// in that case no SQL is run for it.
			NodeList subMetrics = metric.getElementsByTagName("SUBMETRICDEFINITION").item(0).getChildNodes();   
			if(subMetrics.getLength()!=0){
				Node subMetric;
				for (int i=0;i<subMetrics.getLength();i++){	
					subMetric = subMetrics.item(i);
					if (subMetric.getNodeType() == Node.ELEMENT_NODE){
						Element subMetricElement = (Element)subMetric;
						// Depth is capped at 1000; sub metrics past the cap are logged and
						// contribute 0.
						if(recurseCount<1000){

							score += weight * calculateMetric(recurseCount, subMetricElement, null, userKey, timeParam, metricName);

						}else{
							String strLog = "Exceeded Max_Recursion_Count. Current Metric : " + metricId;
							log.logp(Level.SEVERE, clsName, funcName, strLog);
						}
					}
				}
				// Composite metrics return here; the leaf branch below is not reached for them.
				return score;
			}else{

				try{
					String sql = "";

					// A base metric's SQL is generated from its definition, then one clause per
					// supported filter is appended.
					if(metricType.equals("$LANG.METRIC_TYPE_BASE")){
						boolean foundTimeFilter = false;
						sql = Utils.buildBaseSql(metric);

						String metricContentIdsStr= Utils.getTagValue("CONTENT_IDS", metric); 
						// The number of comma-separated content ids is handed to buildFilterSQL
						// with each filter.
						String[] metricContentIds = metricContentIdsStr.split(",");
						int numMetricContentIds = metricContentIds.length;

						//Parse the Filters
						Element filter,filterDef;
						String filterName,type;
						Node fNode;
						// Filters are read from the metric reference in the parent badge or
						// metric, not from the metric definition itself.
						NodeList filters = metricDetails.getElementsByTagName("FILTERS");
						if (filters!=null && filters.getLength()>0){
							filters = filters.item(0).getChildNodes();
							if (filters.getLength()>0){
								for (int j=0;j<filters.getLength();j++){
									fNode = filters.item(j);
									if (fNode.getNodeType() == Node.ELEMENT_NODE){
										filter = (Element)fNode;
										filterDef = EngineUtils.getEngineRun().getFilterDef(filter.getAttribute("id"));
										filterName = Utils.getTagValue("NAME", filterDef);
										if(filterDef==null){
											log.logp(Level.INFO, clsName, funcName, "No filter def found for filterId:"+filter.getAttribute("id"));
											continue;
										} else{
											type = Utils.getTagValue("TYPE", filterDef);
											// A time filter uses the requested Time unless it is
											// null or ALL, in which case the engine's all-time
											// parameter is used.
											if(type.equals("$LANG.FILTER_TYPE_TIME")){
												foundTimeFilter = true;
												String actualTimeParam=""; 
												if(timeParam != null && !timeParam.equals("ALL"))   
													actualTimeParam = timeParam;
												else
													actualTimeParam = EngineUtils.getEngineRun().getAllTimeParam();

												sql += Utils.buildFilterSQL(filter,actualTimeParam,filterDef,j,numMetricContentIds,metricId);
												metricName.append(" - "+filterName);
											}else if (type.equals("$LANG.FILTER_TYPE_GENERIC")){  
												sql += Utils.buildFilterSQL(filter,null,filterDef,j,numMetricContentIds,metricId);
												metricName.append(" - "+filterName);
											}
										}    
									} 
								}
							}
						}

						// Scores are grouped per recipient, so the wrapper from
						// buildIndividualSelectSql can pick the one row for this user.
						sql += " Group By Recipient_KEY";

						// When a specific period is asked for but the base metric has no time
						// filter, the score cannot be limited to that period, so 0 is returned.
						if(!timeParam.equals("ALL") && foundTimeFilter==false)
							return 0;

					}else{//Non-base, run query as it is directly.
						// Non-base metrics run the stored SCORESQL unchanged, which only fits the
						// ALL period; any other period returns 0.
						if(!timeParam.equals("ALL")) //Currently we are only supporting a single 'ALL' time param
							return 0;

						sql = Utils.getTagValue("SCORESQL", metric);

					}

					//Execute the query
					String dsName = Utils4.getDataSourceName(Utils.getTagValue("SCORESQLDATASOURCE", metric));
					if (dsName !=null && dsName.length()!=0){
						DataSource metricDataSource = (DataSource)new InitialContext().lookup(dsName);
						connection = metricDataSource.getConnection();
						statement = connection.createStatement();
					}else{
						log.logp(Level.SEVERE, clsName, funcName, "No datasource is defined for metric " + metricId+". Aborting calculation");
						return score;
					}

					if (sql!=null && sql.length()!=0){	
						// The SQL stored in the definition is XML-escaped, so these three entities
						// are turned back into characters before execution.
						sql = sql.replaceAll("&amp;", "&");
						sql = sql.replaceAll("&gt;", ">");
						sql = sql.replaceAll("&lt;", "<");
						sql = Utils.parseDBSpecificSQL(sql);
						String recipientKey = Utils.getTagValue("RECIPIENT_KEY", metric);
						// Wraps the grouped query so that it returns only the row for this user.
						sql = buildIndividualSelectSql(sql,recipientKey,userKey);
						resultset = statement.executeQuery(sql);
					}else{
						log.logp(Level.SEVERE, clsName, funcName, "No SQL is defined for this metric. Aborting calculation");
						return score;
					}
					// Only the first row is read; no row leaves the score at 0.
					if (resultset.next()){
						score = Double.parseDouble(resultset.getString("Score"))*weight;
					}    
				}//try

				catch(SQLException e) {
					String strLog = "Could not calculate metric -" + metricId + ", Exception <" + e.getLocalizedMessage() + ">";
					log.logp(Level.SEVERE, clsName, funcName, strLog, e);
				} 
				finally{
					// Closed in reverse order of opening; an exception while closing is caught by
					// the outer catch.
					if (resultset!=null){resultset.close();}
					if (statement!=null){statement.close();}
					if (connection!=null){connection.close();}
				}
			}//else
		}//try
		catch (Exception e) {
			String strLog = "3. Could not calculate metric -" + metricId + ", Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}
		return score;
	}


	private String buildIndividualSelectSql(String sql, String recipientKey,String userKey) {
		// A recipient key other than PROF_KEY means the metric identifies users differently, so
		// the profile key is mapped to that key type through the engine.
		boolean isDefaultKey = recipientKey.equals("PROF_KEY");
		if(!isDefaultKey)
			userKey = EngineUtils.getEngineRun().mapKey(userKey, "PROF_KEY", recipientKey);
		//Add the extra select statement
		sql = "Select Score From ("+sql+") subquery Where Recipient_KEY = '"+escapeSql(userKey)+"'";
		return sql;
	}  


	private synchronized Element getRankBadgeDefs(String locale,String badgeId) {
		// Returns the rank badge definition element with the given id, cached per locale.
		// Synchronized because rankBadges and ranksUpdateDate are shared by all requests.
		final String funcName = "getRankBadgeDefs";

		if(rankBadges == null){
			rankBadges = new HashMap<String, Document>();
		}

		// 600000 ms is ten minutes. ranksUpdateDate only moves when the map is cleared, which
		// needs a non-empty map, so the first call fills it while still counted as expired; the
		// next call reloads, clears and stamps, and the cache then holds for ten minutes.
		boolean cacheExpired = (ranksUpdateDate<=System.currentTimeMillis()-600000L);

		Element rankBadgeDef = null;
		Document localeRanks= rankBadges.get(locale);

		if(localeRanks == null || cacheExpired){
			// The definitions are fetched without a locale argument; the locale only keys the
			// cache.
			String badgeDefs = EngineUtils.getDefs("All", "BadgeDefinition", "$LANG.TYPE_RANKS");

			// A failed fetch returns null and leaves the cache as it was.
			if(badgeDefs==null || badgeDefs.length()==0){
				String strLog= "Could not get Badge Definitions.";  
				log.logp(Level.SEVERE, clsName, funcName, strLog);
				return rankBadgeDef;

			}

			localeRanks= Utils.parseStrToXML(badgeDefs , "root", "BADGEDEFINITION");

			// Expiry drops every locale's document, not just this one, before the fresh one is
			// stored.
			if(cacheExpired && rankBadges.size()>0){
				rankBadges.clear();
				ranksUpdateDate = System.currentTimeMillis();
			}
			rankBadges.put(locale, localeRanks);
		}

		if(localeRanks != null){
			// Lookup is by element id in the parsed document; an unknown id gives null.
			rankBadgeDef = localeRanks.getElementById(badgeId);
		}

		return rankBadgeDef;
	}


	public ProgressDisplay getProgressDisplay(){
		// Created on first use and reused for later requests.
		if(progressDisplay == null){
			progressDisplay = new ProgressDisplay();
		}
		return progressDisplay;
	}

	public static JSONArray getCategoriesBadges(){

		final String funcName = "getCategoriesBadges";
		JSONArray badgeCats = new JSONArray();

		try {
			JSONArray catsInfo = CategoriesManager.getCategoryManager().getCategoriesInfo();
			JSONObject catInfo;
			for(int i=0;i<catsInfo.length();i++){
				catInfo = catsInfo.getJSONObject(i);
				if(!catInfo.has("leaderboard") || catInfo.getBoolean("leaderboard")){
					badgeCats.put(catInfo); 
				}
			}
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, "Failed to get categories Data. Exception: "+e.getMessage(), e);	
		} 
		return badgeCats;
	}

	public JSONObject getRankBadgeNames(String locale) { 
		// Returns {"categories":[{"name":...,"id":...}],"times":...} for every non-deleted rank
		// badge. The name text comes from the exact locale, else from the base language, else from
		// the locale stored in the default row. On failure the object may lack either key.
		final String funcName = "getRankBadgeNames";
		JSONObject contentObj = new JSONObject();
		// A missing locale falls back to en.
		if(locale==null)
			locale = "en";
		// The base language is the part before the first hyphen, e.g. fr-CA gives fr; a locale
		// without a hyphen is its own base.
		String baseLocale = (locale.indexOf("-")!=-1) ? locale.substring(0,locale.indexOf("-")) : locale;  

		try{
			Connection connection = null;
			Statement statement = null;
			ResultSet resultSet = null;

			try{
				connection = getDataSource().getConnection();

				// Three scalar subqueries fetch the definition text for the exact locale, the base
				// language and the default locale in one row per badge.
				String sql = "Select PROF_PROPERTY_ID ,(Select PROF_VALUE_EXTENDED From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = '"+escapeSql(locale)+"' And PROF_PROPERTY_ID = PE.PROF_PROPERTY_ID) as lang" + 
						" ,(Select PROF_VALUE_EXTENDED From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = '"+escapeSql(baseLocale)+"' And PROF_PROPERTY_ID = PE.PROF_PROPERTY_ID) as baseLang" +
						" ,(Select PROF_VALUE_EXTENDED From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = (Select PROF_NAME from EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = 'default' And PROF_PROPERTY_ID = PE.PROF_PROPERTY_ID) And PROF_PROPERTY_ID = PE.PROF_PROPERTY_ID) as defaultLang" +
						" From EMPINST.PROFILE_EXTENSIONS PE Where PROF_KEY = 'BadgeDefinition'"+
						" And PROF_DATA_TYPE <> 'Deleted'"+
						" And PROF_NAME = '$LANG.TYPE_RANKS'";


				statement = connection.createStatement();	

				resultSet = statement.executeQuery(sql);
				Blob langBlob;
				Blob baseLangBlob;
				Blob defaultLangBlob;

				JSONArray rankCats = new JSONArray();

				JSONObject cat;

				while (resultSet.next()) { 
					langBlob= resultSet.getBlob("lang");
					baseLangBlob = resultSet.getBlob("baseLang");
					defaultLangBlob= resultSet.getBlob("defaultLang");

					String rankBadgeId = resultSet.getString(1);
					String rankName = "";
					String langXML = "";
					int startIndexOfName = 0;
					int endIndexOfName = 0;

					// Blob.getBytes counts from position 1, so this reads the whole blob as UTF-8;
					// the first non-null blob in the order exact, base, default wins.
					if(langBlob!= null){
						// found actual locale
						langXML = new String(langBlob.getBytes(1,(int)langBlob.length()),"UTF-8");
					}else if (baseLangBlob!=null) {
						//found language part of the locale
						langXML = new String(baseLangBlob.getBytes(1,(int)baseLangBlob.length()),"UTF-8");
					}else if (defaultLangBlob!=null)
						//default to default!
						langXML = new String(defaultLangBlob.getBytes(1,(int)defaultLangBlob.length()),"UTF-8");

					if(rankBadgeId!=null){
						// Only the first NAME element is used; if either marker is missing the
						// name is empty.
						startIndexOfName = langXML.indexOf(BADGE_NAME_START_ELEMENT);
						endIndexOfName = langXML.indexOf(BADGE_NAME_END_ELEMENT);

						if(startIndexOfName<0 || endIndexOfName<0)
							rankName = "";
						else
							rankName = langXML.substring(startIndexOfName + BADGE_NAME_START_ELEMENT.length(), endIndexOfName);
					}

					cat = new JSONObject();
					cat.put("name",rankName);
					cat.put("id",rankBadgeId);
					rankCats.put(cat);

				}
				contentObj.put("categories", rankCats);
				// The selectable time periods come from configuration, not from the database.
				contentObj.put("times", ConfigManager.getRanksTimeIntervals());

			} catch (Exception e) {

				log.logp(Level.SEVERE, clsName, funcName, "Failed to get categories Data. Exception: "+e.getLocalizedMessage(), e);	
			}finally {
				if (resultSet != null)
					resultSet.close();
				if (statement != null)
					statement.close();
				if (connection != null)
					connection.close();
			}
		}catch(SQLException e){log.logp(Level.SEVERE, clsName, funcName, "Failed to get categories Data. Exception: "+e.getMessage(), e);}


		return contentObj;
	}

	private JSONArray getRanksByRanks(HttpServletRequest request) {

		String uGUID =request.getParameter("Id");
		String context = request.getParameter("Context");
		String rankBadgeID = request.getParameter("Category");
		String time = request.getParameter("Time");
		int start = Integer.parseInt(request.getParameter("Start"));
		int end = Integer.parseInt(request.getParameter("End"));
		boolean entireNetwork = context.equals("All");
		return getRanksByRanks(rankBadgeID, time,entireNetwork ? null : uGUID,start,end);
	}

	public JSONArray getRanksByRanks(String rankBadgeID, String time, String userGUID, int start, int end) {
		// Returns the entries at 1-based positions Start to End inclusive. With a user, positions
		// count only that user's network members, e.g. Start 1 and End 2 with members at overall
		// places 3, 5 and 9 give the entries at places 3 and 5. An uncached or unreadable rank
		// file gives an empty array.
		final String funcName = "getRanksByRanks";
		JSONArray entries = new JSONArray();
		Object[] rankData = getRankData(rankBadgeID, time);
		if(rankData==null)
			return entries;
		
		ArrayList<String> rankList = (ArrayList<String>)rankData[ARRAYLIST];
		// The set includes the user's own key, so the user appears in their network ranking.
		HashSet<String> networkMembers = userGUID==null? null : getNetworkContacts(userGUID);
		int place = 0;
		int networkPlace = 0;
		String[] rankDetails;
		boolean add;
		String rankUId;
		JSONObject entry;
		int maxScore = 0;
		for(String rank : rankList){
			// place rises before the length check, so a malformed line still takes up a place.
			place++;
			add=false;
			rankDetails = rank.split(",", -1);
			if(rankDetails.length<2)
				continue;
			// The score is truncated, e.g. 12.7 becomes 12.
			int score = (int) Double.parseDouble(rankDetails[1]);
			rankUId = rankDetails[ID];

			// max is the first line's score, the top of the ranking; if the first line is
			// malformed it stays 0.
			if(place==1){
				maxScore = score;
			}
			if(userGUID==null){//Community + All network
				if(place>=start && place<=end)
					add=true;
			}else{//Network + Individual
				if(networkMembers.contains(rankUId)){
					networkPlace++;
					if(networkPlace>=start && networkPlace<=end)
						add=true;
				}
			}
			if(add){
				entry = new JSONObject();
				try {
					entry.put("userKey", rankUId);
					
					entry.put("userGUID", GroupsManager.getUserId(rankUId));
					entry.put("name", rankDetails[NAME]);
					entry.put("progress", (int)score);
					entry.put("max", (int)maxScore);
					// Produces e.g. "1 $LANG.POINTS_SINGULAR" or "5 $LANG.POINTS"; the $LANG
					// tokens are left in the text.
					entry.put("message", new StringBuilder()
							.append(score)
                            .append(" ")
                            .append("$LANG.").append("POINTS").append(score==1?"_SINGULAR":"")
                            .toString()
                    );
				} catch (JSONException e) {
					log.logp(Level.WARNING, clsName, funcName, "JSONException: "+e.getMessage(), e);
				}
				entries.put(entry);
			}
		}

		return entries;
	}




	private HashSet<String> getNetworkContacts(String id) {
		// Returns the profile keys of the accepted connections (status 1) of the user with GUID
		// id, plus that user's own key through UNION ALL. The set removes duplicates; on failure
		// it holds whatever rows were read, possibly none.
		final String funcName = "getNetworkContacts";

		HashSet<String> contacts = new HashSet<String>(100);

		try{
			Connection connection = null;
			Statement statement = null;
			ResultSet resultSet = null;
			try{
				connection = getDataSource().getConnection();

				String sql="Select PROF_TARGET_KEY From EMPINST.PROF_CONNECTIONS Where PROF_SOURCE_KEY IN (Select PROF_KEY From EMPINST.EMPLOYEE Where PROF_GUID = '"+escapeSql(id)+"') And PROF_STATUS = 1"+" UNION ALL"+" Select PROF_KEY From EMPINST.EMPLOYEE Where PROF_GUID = '"+escapeSql(id)+"'";


				statement = connection.createStatement();	

				resultSet= statement.executeQuery(sql);
				while(resultSet.next()){
					contacts.add(resultSet.getString(1));
				}
			} catch (Exception e) {
				log.logp(Level.SEVERE, clsName, funcName, "Exception: "+e.getLocalizedMessage(), e);	
			} finally {
				if (resultSet != null)
					resultSet.close();
				if (statement != null)
					statement.close();
				if (connection != null)
					connection.close();
			}
		}catch(SQLException e){log.logp(Level.SEVERE, clsName, funcName, "2. Exception: "+e.getMessage(), e);}
		return contacts;

	}

	/*
	 * obtain ranking data for a particular badge.
	 * a hashtable is provided for fast lookups
	 */
	public synchronized Object[] getRankData(String badgeId, String time){
		// E.g. badge B7 and time ALL give the key B7_ALL. A key not yet cached is loaded; a cached
		// key found stale clears every badge's data before reloading this one. Returns null when
		// no data could be loaded.
		String rankKey = badgeId+"_"+time;
		if(!ranksData.containsKey(rankKey))
			getRankDataFromFile(time, badgeId, rankKey);
		else if(!isRankDataCurrent(badgeId, time)){
			//the rankinginfo has expired. clear the cache.
			ranksData.clear();
			getRankDataFromFile(time, badgeId, rankKey);
			// Only the stale path updates currentRanksTimestamp; a first load leaves
			// lastAddedRankTimestamp ahead, so the next lookup of a cached key counts as stale and
			// triggers one more reload.
			currentRanksTimestamp = lastAddedRankTimestamp;
		}
		return ranksData.get(rankKey);
	}



	private void getRankDataFromFile(String timeParam, String badgeId, String rankKey) {
		// One-element array used as an out parameter; Utils.getRankDataFile writes the chosen
		// file's timestamp into it.
		Long[] newRankTimeStamp = new Long[1];
		newRankTimeStamp[0]=0L;

		File rankXMLFile = Utils.getRankDataFile(getRankTableDirPath(), badgeId, timeParam, null , newRankTimeStamp);

		// A file outside the rank tables directory is not read and nothing is cached, so
		// getRankData returns null for this key.
		if(!isInRankTableDir(rankXMLFile)){
			log.logp(Level.WARNING, clsName, "getRankDataFromFile", "Rank data file is outside the rank tables directory for badgeId:"+badgeId);
			return;
		}

		// The map is sized from the employee count so it need not grow while parseRankFile fills
		// it.
		HashMap<String, Integer> rankMap = new HashMap<String, Integer>(Utils.getNumOfEmployees());

		ArrayList<String> rankList = Utils.parseRankFile(rankXMLFile, rankMap);

		ranksData.put(rankKey, new Object[]{rankMap,rankList});

		//keep the timestamp of the rank file if one was returned
		lastAddedRankTimestamp  = (newRankTimeStamp[0] != 0) ? newRankTimeStamp[0] : lastAddedRankTimestamp;

	}
	
	private String getRankTableDirPath(){
		if(rankTablesDirPath == null)
			rankTablesDirPath = Utils.getProfilesStatsDir();
		return rankTablesDirPath;
	}

	private boolean isInRankTableDir(File file){
		// Returns true when the file lies anywhere below the rank tables directory. Both paths are
		// made canonical so that .. parts and symbolic links are resolved before comparing. E.g.
		// base /stats and file /stats/r/b.xml match at the second parent; /stats/../etc/x resolves
		// to /etc/x and never matches.
		String dir = getRankTableDirPath();
		// With no file or no directory the check passes and the caller goes on.
		if(file == null || dir == null)
			return true;
		try{
			File base = new File(dir).getCanonicalFile();
			for(File p = file.getCanonicalFile().getParentFile(); p != null; p = p.getParentFile()){
				if(p.equals(base))
					return true;
			}
			return false;
		}catch(IOException e){
			// A path that cannot be resolved is treated as outside.
			return false;
		}
	}

	private boolean isRankDataCurrent(String badgeId, String timeParam){
		// Stale when a newer file was already loaded for any key, or when this badge's file can be
		// read and was modified after currentRanksTimestamp. The null out parameter means no
		// timestamp is requested here.
		boolean current = true;
		// check the timestamp of latest rank file
		if(lastAddedRankTimestamp > currentRanksTimestamp)
			current = false;
		else{
			File rankXMLFile = Utils.getRankDataFile(getRankTableDirPath(), badgeId, timeParam, null, null);
			if(isInRankTableDir(rankXMLFile) && rankXMLFile.exists() && rankXMLFile.canRead() && rankXMLFile.lastModified() > currentRanksTimestamp)
				current = false;  
		}
		return current;
	}
	public String getRanksByBadges(HttpServletRequest request, boolean isCommunity, HashSet<String> commMembers) {
		// Ranks users by the number of badges awarded in the chosen category and scope and returns
		// the rows at kept positions Start to End. Two queries run on one connection: the first
		// counts badge definitions for the max value, the second does the ranking. Any failure
		// gives an empty string.
		final String funcName = "getRanksByBadges";
		String strReturn = "";
		try{
			Connection connection = null;
			Statement statement = null;
			ResultSet resultSet = null;

			try{

				String uGUID =request.getParameter("Id");
				String context = request.getParameter("Context");
				String category = request.getParameter("Category");
				int start = Integer.parseInt(request.getParameter("Start"));
				int end = Integer.parseInt(request.getParameter("End"));


				boolean entireNetwork = false;
				boolean allCats = true;
				String uId = null;

				// A community request always queries everyone; its members are filtered in Java
				// against commMembers instead.
				if(context.equals("All") || isCommunity){
					entireNetwork = true;
				}

				if(!category.equals("$LANG.CATEGORY_ALL")){
					allCats = false;
				}

				// The requester's profile key, used only to break ties in their favour; null when
				// the mapping fails, and then no tie-break is added.
				uId = mapToDefaultKey(uGUID, "PROF_GUID");

				connection = getDataSource().getConnection();

				int totalNum = 0;

				// All categories use the IN list of leaderboard categories; one category uses an
				// equality on its id.
				String allCatString = allCats ? getAllCategoriesSqlStr() : "";

				// Counts the badge definitions that are not deleted, skipping the structure entry;
				// this total is shown as max for every user.
				String sql = "Select COUNT(PROF_KEY) From EMPINST.PROFILE_EXTENSIONS"+
						" Where PROF_KEY = 'BadgeDefinition'"+
						" And PROF_DATA_TYPE <> 'Deleted'"+
						" And PROF_PROPERTY_ID <> 'BadgeDefinitionStructure' And (PROF_NAME = '$LANG.TYPE_BADGES'" +
						" Or PROF_NAME Is Null) And PROF_EXT_KEY "+(allCats ?  allCatString : 
							" = '"+escapeSql(category)+"'");

				try{
					statement = connection.createStatement();	
					resultSet = statement.executeQuery(sql);
					if(resultSet.next()){				
						totalNum = resultSet.getInt(1);;					    
					}
				}finally {
					//close the statement, the connection is used again below
					if (resultSet != null)
						resultSet.close();
					resultSet = null;
					if (statement != null)
						statement.close();
					statement = null;
				}

                // Sorted by badge count, then by the sum of each PROF_VALUE with its last two
                // characters removed and cast to an integer, then the requester first among equal
                // rows. The network filter uses the Context parameter as the GUID.
                sql = "Select PROF_KEY As userKey, Count(PROF_KEY) As Score" +
                              ", (Select PROF_GUID From EMPINST.EMPLOYEE Where PROF_KEY = PE.PROF_KEY) As userGUID" +
                              ", (Select  "+Utils.getDisplayNameCol()+" From EMPINST.EMPLOYEE Where PROF_KEY = PE.PROF_KEY) As Display_Name" +
                              (participationEnabled ? ", (SELECT PROF_VALUE_EXTENDED FROM EMPINST.PROFILE_EXTENSIONS WHERE PROF_KEY = PE.PROF_KEY AND PROF_PROPERTY_ID = 'KudosUserPref') AS userPref" : "") +
                    " From EMPINST.PROFILE_EXTENSIONS PE Where PROF_PROPERTY_ID Like 'Awarded_%'" +
                        " And (PROF_NAME = '$LANG.TYPE_BADGES' Or PROF_NAME Is Null)" +
                        " And PROF_EXT_KEY "+(allCats ?  allCatString : " = '"+escapeSql(category)+"'") +
                        (entireNetwork ? "" :
                           " And PROF_KEY IN (Select PROF_TARGET_KEY"+
                          " From EMPINST.PROF_CONNECTIONS"+
                          " Where PROF_SOURCE_KEY IN (Select PROF_KEY"+
                                 " From EMPINST.EMPLOYEE Where PROF_GUID = '"+escapeSql(context)+"')" +
                            " And PROF_STATUS = 1" +
                             " UNION ALL Select PROF_KEY"+
                             " From EMPINST.EMPLOYEE Where PROF_GUID = '"+escapeSql(context)+"') " ) +
						" GROUP BY PROF_KEY" +
						" ORDER BY Count(PROF_KEY) DESC"+
							", SUM(CAST(SUBSTR(PROF_VALUE,1,LENGTH(PROF_VALUE)-2) AS INT)) DESC" +
							(uId!=null ? ", Case When PROF_KEY = '"+escapeSql(uId)+"' Then 1 Else 2 End" : "" );


				log.logp(Level.FINE, clsName, funcName, "SQL: "+sql);
				// Applies the database-specific rewrite to the generic SQL before running it.
				sql = Utils.parseDBSpecificSQL(sql);

				statement = connection.createStatement();	

				resultSet= statement.executeQuery(sql);
				int count = 0;
		        String GUID;
		        boolean participating = true;
		        Blob prefBlob;
		        UserPref pref;
		        int leaderboardLevel;
		        int badgesLevel;
				JSONObject user; //reuse the entry
				JSONArray results = new JSONArray();
	            while(resultSet.next()){
                    GUID = resultSet.getString("userGUID");
                    participating = true;
	                // With participation on, a user is kept only when the effective leaderboard
	                // and badges levels both equal 2; a user without a stored preference is judged
	                // by a default UserPref.
	                if( participationEnabled) {
	                    // user preferences are stored in blob tied to PROF_KEY 
	                    prefBlob = resultSet.getBlob("userPref");
	                    pref = prefBlob != null ? UserPref.make(prefBlob) : new UserPref();
	                    leaderboardLevel = pref.getParticipation().getEffectiveFeature("leaderboard");
	                    badgesLevel = pref.getParticipation().getEffectiveFeature("badges");
	                    participating = (   leaderboardLevel == 2
	                                     && badgesLevel == 2);
	                }
	                // In community mode commMembers must be non-null; users who are skipped do not
	                // take up a position.
	                if ((isCommunity && !commMembers.contains(GUID)) || !participating)
                        continue;
                    // count rises only for kept rows, so paging follows the visible order, e.g.
                    // Start 11 End 20 returns kept rows 11 to 20.
                    if(++count>=start && count<=end ){						
						user = new JSONObject();
						user.put("userKey", resultSet.getString("userKey"));
						user.put("userGUID", GUID);
						user.put("name", resultSet.getString("Display_Name"));
						user.put("progress", (int)resultSet.getInt("Score"));
						user.put("max", (int)totalNum);
						// Produces e.g. "7 $LANG.OF 20 $LANG.BADGES".
						user.put("message", new StringBuilder()
								.append(resultSet.getInt("Score"))
                                .append(" ")
                                .append("$LANG.").append("OF")
                                .append(" ")
								.append(totalNum)
                                .append(" ")
                                .append("$LANG.").append("BADGES")
                                .toString()
                        );	
						results.put(user);
					}
				}
				strReturn = results.toString();
			} catch (Exception e) {
				log.logp(Level.SEVERE, clsName, funcName, "Failed to get Rank Data. Exception: "+e.getLocalizedMessage(), e);	
			} finally {
				//close the connection when done
				if (resultSet != null)
					resultSet.close();
				if (statement != null)
					statement.close();
				if (connection != null)
					connection.close();
			}
		}catch(SQLException e){log.logp(Level.SEVERE, clsName, funcName, "Failed to get Rank Data. Exception: "+e.getMessage(), e);}
		return strReturn;
	}




	public static JSONObject getAllBadgesAwarded(String categoryId) { 
		// Returns {"counts":[...],"maxNum":n} with one badge count per awarded user, in no set
		// order, optionally for one category. maxNum is the largest count, 0 when there are no
		// rows. Uses Utils.getConnection rather than the servlet's data source, which lets it run
		// as a static method.
		final String funcName = "getAllBadgesAwarded";
		JSONObject returnInfo = new JSONObject();
		JSONArray badgeCounts = new JSONArray();

		try{
			Connection connection = null;
			Statement statement = null;
			ResultSet resultSet = null;

			try{

				boolean allCats = true;
				if(!categoryId.equals("$LANG.CATEGORY_ALL")){
					allCats = false;
				}

				connection = Utils.getConnection();
				String sql = "Select PROF_KEY As userKey, Count(PROF_KEY) As Score, (Select PROF_GUID From EMPINST.EMPLOYEE Where PROF_KEY = PE.PROF_KEY) As userGUID, (Select  "+Utils.getDisplayNameCol()+" From EMPINST.EMPLOYEE Where PROF_KEY = PE.PROF_KEY) As Display_Name From EMPINST.PROFILE_EXTENSIONS PE Where PROF_PROPERTY_ID Like 'Awarded_%' And (PROF_NAME = '$LANG.TYPE_BADGES' Or PROF_NAME Is Null)"+
						(allCats ? "" :" And PROF_EXT_KEY = '"+escapeSql(categoryId)+"'")+ " GROUP BY PROF_KEY";

				statement = connection.createStatement();	
				resultSet = statement.executeQuery(sql);

				int maxNum = 0;

				while(resultSet.next()){

					int score = (int) resultSet.getInt("Score");
					maxNum = maxNum < score ? score : maxNum;

					badgeCounts.put(score);

				}	

				returnInfo.put("counts", badgeCounts);
				returnInfo.put("maxNum", maxNum);



			} catch (Exception e) {
				log.logp(Level.SEVERE, clsName, funcName, "Exception: "+e.getLocalizedMessage(), e);	
			} finally {
				if (resultSet != null)
					resultSet.close();
				if (statement != null)
					statement.close();
				if (connection != null)
					connection.close();
			}
		}catch(SQLException e){log.logp(Level.SEVERE, clsName, funcName, "SQL Exception: "+e.getMessage(), e);
		}

		return returnInfo;
	}

	public static String getAllCategoriesSqlStr() {
		final String funcName = "getAllCategoriesSqlStr";
		// Builds the condition that follows PROF_EXT_KEY for all leaderboard categories. E.g. ids
		// Category100003 and CATEGORY_X give " In ('Category100003','$LANG.CATEGORY_X') ". With no
		// categories the condition excludes only the overall rank category. On failure the text
		// built so far is returned without the In wrapper.
		String allCatString = "";
		try{

			JSONArray catInfo = getCategoriesBadges();

			JSONObject cat;
			String catId;
			String catIdPrefix;

			for(int i=0;i<catInfo.length();i++){
				cat = catInfo.getJSONObject(i);
				catId = cat.getString("id");

				catIdPrefix = "Category100000";
				// The pattern [^\D] matches any digit, so removing the digits leaves the prefix
				// Category.
				catIdPrefix = catIdPrefix.replaceAll("[^\\D]", "");

				if(catId.indexOf(catIdPrefix)==-1)
					catId = "$LANG."+catId;
				allCatString += (allCatString.length()>0? ",": "") +"'"+catId+"'";

			}
			if(allCatString.length()>0){// condition to handle when there are no categories
				allCatString = " In ("+allCatString+") ";
				return allCatString;
			}

			allCatString = " <> '$LANG.CATEGORY_OVERALL_RANK' ";
			return allCatString;

		}	catch(Exception e){log.logp(Level.SEVERE, clsName, funcName, "2. Exception: "+e.getMessage(), e);}

		return allCatString;
	}



	private String getPagingData(HttpServletRequest request, String rankType) {
		// Rank mode is chosen only for the rank Type; any other Type uses the badge helpers.
		int contextRank;
		int categorySize;
		if(rankType.equals("$LANG.KUDOS_RANK")){
			contextRank = getContextRankByRanks(request);
			categorySize = getCategorySizeRanks(request);
		}else{
			contextRank = getContextRankByBadges(request);
			categorySize = getCategorySizeBadges(request);
		}

		// Built by hand with numbers as strings, e.g. {"contextRank":"3","categorySize":"120"}; a
		// contextRank of -1 means no position is available.
		String strReturn = "{\"contextRank\":\""+contextRank+"\"," +
				"\"categorySize\":\""+categorySize+"\""+
				"}";
		return strReturn;
	}



	private int getCategorySizeBadges(HttpServletRequest request) {
		// Counts the distinct users with at least one awarded badge in the category and scope,
		// never counting the overall rank category. With participation on, rows are fetched with
		// their preferences and only users whose leaderboard and badges levels both equal 2 are
		// counted. Failures return the count reached, usually 0.
		final String funcName = "getCategorySizeBadges";
		int catSize=0;
		try{
			Connection connection = null;
			Statement statement = null;
			ResultSet resultSet = null;

			try{

				connection = getDataSource().getConnection();
				boolean entireNetwork = true;
				boolean allCats = true;


				String category = request.getParameter("Category");
				String context = request.getParameter("Context");
				if(!context.equals("All")){
					entireNetwork = false;
				}

				if(!category.equals("$LANG.CATEGORY_ALL")){
					allCats = false;
				}

				String allCatString = allCats ? getAllCategoriesSqlStr() : "";

				String sqlWhere =" Where PROF_PROPERTY_ID Like 'Awarded_%' And PROF_EXT_KEY <> '$LANG.CATEGORY_OVERALL_RANK' And PROF_EXT_KEY";
				if(!allCats){
					sqlWhere += " = '"+escapeSql(category)+"'";
				}else{
					sqlWhere += allCatString;
				}


				// The network filter uses the Context parameter as the GUID, matching
				// getRanksByBadges.
				if(!entireNetwork)
					sqlWhere +=" And PROF_KEY IN (Select PROF_TARGET_KEY From EMPINST.PROF_CONNECTIONS "+
					" Where PROF_SOURCE_KEY IN " +
					" (Select PROF_KEY"+
					" From EMPINST.EMPLOYEE Where PROF_GUID = '"+escapeSql(context)+"')" + 
					" And PROF_STATUS = 1" +
					" UNION ALL " +
					" Select PROF_KEY"+
					" From EMPINST.EMPLOYEE Where PROF_GUID = '"+escapeSql(context)+"')";  

				String sql;
				// The left join keeps users without a stored preference, so the default UserPref
				// applies to them.
				if(participationEnabled) {
				        sql = "SELECT PE.PROF_KEY as key, PREFS.PROF_VALUE_EXTENDED as userPref" +
				                     " From (SELECT DISTINCT PROF_KEY" +
				                            " From EMPINST.PROFILE_EXTENSIONS " + sqlWhere + ") PE " +
				                     "LEFT JOIN (SELECT PROF_KEY, PROF_VALUE_EXTENDED FROM EMPINST.PROFILE_EXTENSIONS WHERE PROF_PROPERTY_ID = 'KudosUserPref') PREFS " +
				                     "ON PE.PROF_KEY = PREFS.PROF_KEY";
				} else {
				        sql = "Select Count(DISTINCT PROF_KEY) From EMPINST.PROFILE_EXTENSIONS"+sqlWhere;
				}
                log.logp(Level.FINE, clsName, funcName, "SQL: "+sql);

                statement = connection.createStatement();	

                resultSet= statement.executeQuery(sql);
                boolean participating;
                if( participationEnabled) {
                    while (resultSet.next()) {
                        // user preferences are stored in blob tied to PROF_KEY 
                        Blob prefBlob = resultSet.getBlob("userPref");
                        UserPref pref = prefBlob != null ? UserPref.make(prefBlob) : new UserPref();
                        int leaderboardLevel = pref.getParticipation().getEffectiveFeature("leaderboard");
                        int badgesLevel = pref.getParticipation().getEffectiveFeature("badges");
                        participating = (   leaderboardLevel == 2
                                         && badgesLevel == 2);
                        if( participating)
                            ++catSize;
                    }
                } else {
    		        if(resultSet.next()){
    					catSize = (int)resultSet.getInt(1);
 				    }
                }
                					

			} catch (Exception e) {
				log.logp(Level.SEVERE, clsName, funcName, "Exception: "+e.getLocalizedMessage(), e);	
			}
			finally{
				if (resultSet!=null){
					resultSet.close();
				}
				if (statement!=null){
					statement.close();
				}
				if(connection!=null){
					connection.close();
				}
			}
		}catch(SQLException e){log.logp(Level.SEVERE, clsName, funcName, "2. Exception: "+e.getMessage(), e);}
		return catSize;
	}


	public DataSource getDataSource(){
		// Lazy accessor shared by the SQL helpers; returns null while no data source can be found.
		if (datasource == null) {
			datasource = Utils.getDataSource();
		}
		return datasource ;
	} 

	private int getCategorySizeRanks(HttpServletRequest request){
		// Rank mode size: the number of ranked users, or the number of network members of the Id
		// user, self included, found in the rank map. 0 when no rank data is available.
		int catSize=0;
		String uGUID =request.getParameter("Id");
		String context = request.getParameter("Context");
		String rankBadgeID = request.getParameter("Category");
		String time = request.getParameter("Time");
		boolean entireNetwork = true;
		if(!context.equals("All"))
			entireNetwork = false;

		Object[] rankData = getRankData(rankBadgeID, time);
		if(rankData==null)
			return catSize;
		HashMap<String, Integer> rankMap = (HashMap<String, Integer>)rankData[HASHMAP];
		if(!entireNetwork){
			// The network is taken from the Id parameter here, while Context only chooses between
			// network and everyone.
			HashSet<String> networkMembers = getNetworkContacts(uGUID);	
			int networkRanksCount = 0;//Network count
			for(String member : networkMembers){
				if(rankMap.containsKey(member)){
					++networkRanksCount;
				}
			}
			catSize = networkRanksCount;
			return catSize;
		}

		catSize = rankMap.size();

		return catSize;

	}

	/**
	 * @param request
	 */
	private int getContextRankByBadges(HttpServletRequest request) {

		// Returns the requester's 1-based position: the number of users in scope with more awarded
		// badges, or as many badges and a larger value sum, plus 1; e.g. four users ahead give 5.
		// With participation on, the requester needs an effective widgets level of at least 2, and
		// only users ahead whose leaderboard and badges levels both equal 2 are counted. Failures
		// return -1.
		final String funcName = "getContextRankByBadges";
		int rank = 0;


		try{
			Connection connection = null;
			Statement statement = null;
			ResultSet resultSet = null;

			try{
				String context = request.getParameter("Context");
				String category = request.getParameter("Category");
				String uGUID =request.getParameter("Id");
				boolean entireNetwork = true;
				boolean allCats = true;
				// The requester's profile key, compared against every user's badge count and value
				// sum in the HAVING clause.
				String uId = mapToDefaultKey(uGUID, "PROF_GUID");

	            // check whether this user participates in leaderboard system
                UserPref userPref = participationEnabled ? UserPrefManager.fromSession(request) : null;

                // With no preference in the session, or a widgets level below 2, no position is
                // given.
                if( participationEnabled && (userPref == null || userPref.getParticipation().getEffectiveFeature("widgets") < 2)) {
                    // ContextRank is not available
                    log.logp(Level.FINE, clsName, funcName, "Opted out of badges, no context rank available. pref: " + userPref);
                    return -1;
                }

				if(!context.equals("All")){
					entireNetwork = false;
				}

				if(!category.equals("$LANG.CATEGORY_ALL")){
					allCats = false;
				}

				String allCatString = allCats ? getAllCategoriesSqlStr() : "";

				connection = getDataSource().getConnection();

                String selectCount = "Select Count(*) As Rank From (";
                String selectUserPrefs = "SELECT PE.PROF_KEY as key, PREFS.PROF_VALUE_EXTENDED as userPref" +
                                                " From (";

                String joinUserPrefs = ") PE " +
                                       "LEFT JOIN (SELECT PROF_KEY, PROF_VALUE_EXTENDED FROM EMPINST.PROFILE_EXTENSIONS WHERE PROF_PROPERTY_ID = 'KudosUserPref') PREFS " +
                                       "ON PE.PROF_KEY = PREFS.PROF_KEY";

                // The network filter uses the Id GUID. The same category condition repeats in each
                // subquery, so the requester's totals are counted over the same categories as
                // everyone else's.
                String keysQuery =
                           "Select PROF_KEY From EMPINST.PROFILE_EXTENSIONS PE Where PROF_PROPERTY_ID Like 'Awarded_%' And PROF_EXT_KEY "+ 
					(allCats ? allCatString : " = '"+escapeSql(category)+"'") +
					(entireNetwork ? "" : " And PROF_KEY IN (Select PROF_TARGET_KEY From EMPINST.PROF_CONNECTIONS "+
							" Where PROF_SOURCE_KEY IN" +
							" (Select PROF_KEY"+
							" From EMPINST.EMPLOYEE Where PROF_GUID = '"+escapeSql(uGUID)+"')"+ 
							" And PROF_STATUS = 1" +
							" UNION ALL" +
							" Select PROF_KEY"+
							" From EMPINST.EMPLOYEE Where PROF_GUID = '"+escapeSql(uGUID)+"')" )+

					" Group By PROF_KEY"+	 
					" Having Count(PROF_KEY) > "+ 
					" (Select Count(PROF_KEY) "+ 
					" From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY ='"+escapeSql(uId)+"' And PROF_PROPERTY_ID Like 'Awarded_%'"+ 
					" And PROF_EXT_KEY"+(allCats ? allCatString : " = '"+escapeSql(category)+"'")+")"+
					" Or (Count(PROF_KEY) = (Select Count(PROF_KEY) "+
					" From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY ='"+escapeSql(uId)+"' And PROF_PROPERTY_ID Like 'Awarded_%'"+
					" And PROF_EXT_KEY"+(allCats ? allCatString : " = '"+escapeSql(category)+"'")+")"+
					" AND SUM(CAST(SUBSTR(PROF_VALUE,1,LENGTH(PROF_VALUE)-2) AS INT)) > "+
					" (Select SUM(CAST(SUBSTR(PROF_VALUE,1,LENGTH(PROF_VALUE)-2) AS INT))"+
					" From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY ='"+escapeSql(uId)+"' And PROF_PROPERTY_ID Like 'Awarded_%'"+
					" And PROF_EXT_KEY"+(allCats ? allCatString : " = '"+escapeSql(category)+"'")+"))";

				// With participation on, the keys of the users ahead are listed with their
				// preferences and counted in Java; otherwise SQL counts them directly.
				String sql = participationEnabled 
				      ? selectUserPrefs+keysQuery+joinUserPrefs 
				      : selectCount+keysQuery+")";

                sql = Utils.parseDBSpecificSQL(sql);

				log.logp(Level.FINE, clsName, funcName, "SQL:"+sql);
				statement = connection.createStatement();	

				resultSet= statement.executeQuery(sql);
				
				boolean participating;
				if(participationEnabled) {
				    while (resultSet.next()) {
	                    // user preferences are stored in blob tied to PROF_KEY 
	                    Blob prefBlob = resultSet.getBlob("userPref");
	                    UserPref pref = prefBlob != null ? UserPref.make(prefBlob) : new UserPref();
	                    int leaderboardLevel = pref.getParticipation().getEffectiveFeature("leaderboard");
	                    int badgesLevel = pref.getParticipation().getEffectiveFeature("badges");
	                    participating = (   leaderboardLevel == 2
	                                     && badgesLevel == 2);
	                    if (participating)
	                        ++rank;
	                    else 
	                        log.logp(Level.FINE, clsName, funcName, "Not counting " + resultSet.getString("key"));
				    }
				} else {
				    if(resultSet.next()){
                        rank =resultSet.getInt("Rank");
				    }
				}
				// Turns the count of users ahead into a position, so an empty result gives 1.
				rank++;
 			} catch (Exception e) {
				log.logp(Level.SEVERE, clsName, funcName, "Exception: "+e.getLocalizedMessage(), e);	
				rank = -1;
			} finally {
				//close the connection when done
				if (resultSet != null)
					resultSet.close();
				if (statement != null)
					statement.close();
				if (connection != null)
					connection.close();
			}
		}catch(SQLException e){
			log.logp(Level.SEVERE, clsName, funcName, "Exception2: "+e.getMessage(), e);
			rank = -1;
		}
		return rank;
	}



	private int getContextRankByRanks(HttpServletRequest request) {
		// Rank mode position from the rank map, where a map value of 0 becomes 1; e.g. value 7
		// gives 8. In network mode it counts the network members with a smaller value, e.g.
		// contacts at 2 and 10 against the requester's 7 give one ahead and position 2. Unranked
		// or missing data give -1.
		Integer contextRank = -1;
		String context = request.getParameter("Context");
		String rankBadgeID = request.getParameter("Category");
		String uGUID = request.getParameter("Id");
		String uId = mapToDefaultKey(uGUID, "PROF_GUID");
		String time = request.getParameter("Time");
		boolean entireNetwork = true;


		if(!context.equals("All"))
			entireNetwork = false;

		Object[] rankData = getRankData(rankBadgeID, time);
		if(rankData==null)
			return contextRank;
		HashMap<String, Integer> rankMap = (HashMap<String, Integer>)rankData[HASHMAP];
		
		contextRank = rankMap.get(uId);

		if(contextRank==null)//User not part of the rankings
			return -1;

		// A value of 0 is top overall, so no network member can be ahead and the loop is skipped.
		if(!entireNetwork && contextRank!=0){

			int networkRank=0;

			HashSet<String> networkMembers = getNetworkContacts(uGUID);	
			for(String contactId : networkMembers){
				Integer contactRank = rankMap.get(contactId);
				if(contactRank!=null && contactRank<contextRank){
					++networkRank;
				}

			}

			contextRank = networkRank;
		}

		contextRank = contextRank+1;

		return contextRank;
	}


	public String mapToDefaultKey( String id, String recipientKey) {  
		// Converts an id of the given key type to the engine's default key through mapKey; an
		// exception is logged and gives null.
		final String funcName = "mapToDefaultKey";
		String mappedId = null;
		try {
			mappedId = EngineUtils.getEngineRun().mapKey(id, recipientKey);
		} catch (Exception e) {
			String strLog = "Could not map key, Exception <"+e.getLocalizedMessage()+">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}
		return mappedId;
	}


	/*
	 * doubles single quotes so that a value can be placed inside an SQL string literal
	 */
	private static String escapeSql(String value) {
		// E.g. O'Brien becomes O''Brien; null is returned as null, which string concatenation then
		// writes as the text null.
		return value == null ? null : value.replace("'", "''");
	}


}
