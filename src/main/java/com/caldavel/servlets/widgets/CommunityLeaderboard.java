/*
 * Serves a community leaderboard over HTTP GET: the Op parameter picks one of eight operations
 * that return JSON or message keys for the community named by Context. Rank-type leaderboards come
 * from rank files on disk, parsed by Utils into a user-to-position map and an ordered list of
 * comma-separated lines, cached per badge, time and community in ranksData and reloaded when newer
 * data is detected. Badge-type leaderboards are counted with SQL over EMPINST.PROFILE_EXTENSIONS,
 * restricted to community members read from the SNCOMM tables and bound in pages of 1000. Owners
 * can add a community to the stored ranking list or remove it from that list; adding starts a rank
 * update and removing deletes its rank data. Cache state, the datasource and the participation
 * flag live in instance fields shared by every request this servlet handles.
 */
package com.caldavel.servlets.widgets;

import com.caldavel.engine.EngineUtils;
import com.caldavel.engine.scheduler.ScheduledProcessManager;
import com.caldavel.utils.ConfigManager;
import com.caldavel.utils.GroupsManager;
import com.caldavel.utils.UserUtils;
import com.caldavel.utils.Utils;
import com.caldavel.utils.model.UserPref;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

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

public class CommunityLeaderboard extends HttpServlet implements Servlet {

	private static final long serialVersionUID = -6651733878001346720L;
	/**
	 * Source-class label passed to every log.logp call; it is not the Java class name.
	 */
	private static final String clsName = "Kudos_CommunityLeaderboard";
	private static final Logger log = Logger.getLogger("com.caldavel.servlets.widgets.CommunityLeaderboard");
	/**
	 * Profiles datasource, looked up lazily by the request handlers and kept for later requests;
	 * the ranking-list writes and the badge SQL use it.
	 */
	private DataSource datasource = null;
	/**
	 * Position in this list is the switch case in doGet, so reordering or inserting entries
	 * changes which handler an Op runs; an Op not in the list gives -1 and a 400 response.
	 */
	private static final List<String> OPS = Arrays.asList("GetRanks","GetCats","GetPagingData","IsCommunityRanked","RankCommunity","StopRankingCommunity","GetBreakDown","UpdateCommunityRanks");
	/**
	 * Rank cache keyed "badgeId_time_commId"; each value is {HashMap of user key to position,
	 * ArrayList of comma-separated rank lines} as filled by getRankDataFromFile. It is cleared
	 * wholesale when any entry is found stale.
	 */
	private HashMap<String, Object[]> ranksData = new HashMap<String, Object[]>();
	/**
	 * Time the cache was last marked current; only a stale reload in getRankData advances it, to
	 * lastAddedRankTimestamp.
	 */
	private long currentRanksTimestamp = 0;
	/**
	 * Newest file time reported by Utils.getRankDataFile across loads; a load that reports 0
	 * leaves it unchanged.
	 */
	private long lastAddedRankTimestamp = 0;
	private String rankTablesDirPath = null;
	/**
	 * Parsed rank badge definitions keyed by locale, built lazily by getRankBadgeDefs.
	 */
	private HashMap<String, Document> rankBadges = null;
	/**
	 * Time rankBadges was last cleared; while it is 0 the definitions count as expired, so they
	 * are refetched until a reload finds the map non-empty and restarts the window.
	 */
	private long ranksUpdateDate = 0;
	/**
	 * Created on the first badges breakdown request.
	 */
	private ProgressDisplay progressDisplay = null;
	private Leaderboard leaderboard = null;
	/**
	 * Refreshed from ConfigManager at the start of every doGet; when true, the badge SQL counts
	 * only users whose stored preferences take part in both leaderboard and badges.
	 */
	private boolean participationEnabled = false;
	
	/**
	 * Creates the Leaderboard used for badge ranks, category names and key mapping; init repeats
	 * the null check, so either path leaves one in place before the first request.
	 */
	public CommunityLeaderboard() {
		if ( leaderboard == null )
			leaderboard = new Leaderboard();
	}
	
	@Override
	public void init() throws ServletException {
		super.init();
		if ( leaderboard == null )
			leaderboard = new Leaderboard();
	}
	
	/**
	 * Each request sets UTF-8 both ways, then needs the profiles datasource and fails with 500
	 * when it cannot be found. Ops 0 to 2 write their own response body; the other ops return a
	 * string that is written here, using Context, Id and Type read once below.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/html; charset=UTF-8");
		Writer printwriter = response.getWriter();
		String strReturn = "";
		String op = request.getParameter("Op");
		if ( datasource == null ) {
			datasource = (DataSource)Utils.getDataSource();
		}
		
		if ( datasource == null ) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not get Profiles Data Source.");
			return;
		}
		
		String commUUID = request.getParameter("Context");
		String uGUID = request.getParameter("Id");
		String scoreType = request.getParameter("Type");
		
		// Read per request because the badge-count methods consult this field rather than the
		// config.
		participationEnabled = ConfigManager.participationEnabled();
		
		// indexOf returns -1 for a null or unknown Op, which lands in the default branch.
		switch ( OPS.indexOf(op) ) {
		case 0:
			getRanks(request, response);
			break;
		case 1:
			getCategories(request, response);
			break;
		case 2:
			getPagingData(request, response);
			break;
		case 3:
			strReturn = isCommunityRanked(uGUID,commUUID);
			break;
		case 4:
			strReturn = changeCommunityRankStatus(commUUID, uGUID, true);
			break;
		case 5:
			strReturn = changeCommunityRankStatus(commUUID, uGUID, false);
			break;
		case 6:
			// A missing Type or the rank type gives the rank breakdown, the badges type gives the
			// badge breakdown, and any other Type leaves strReturn empty.
			if ( scoreType != null && !scoreType.equals("$LANG.KUDOS_RANK") ) {
				if ( scoreType.equals("$LANG.KUDOS_BADGES") )
					strReturn = getBadgesBreakDown(request);
			} else
				strReturn = getRankBreakDown(request); 
			break;
		case 7:
			strReturn = updateCommunityRanks(commUUID);
			break;
		default:
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid operation");
			return;
		}
				
		printwriter.write(strReturn);
		printwriter.flush();
		printwriter.close();
	}
	
	/**
	 * Builds a JSON array of {name, progress} for each sub-badge of every rank-aggregate metric
	 * under the badge named by property OverallRankBadgeId; progress is the user's score in that
	 * sub-badge's rank list times the metric's weight. Returns an empty string when Time, Key or
	 * the property is missing, or when the badge is absent or not a rank badge.
	 */
	private String getRankBreakDown(HttpServletRequest request) {
		String funcName = "getRankBreakDown";
		JSONArray contentArr = new JSONArray();
		String userKey = request.getParameter("Key");
		String  rankBadgeId = Utils.getProperties().getProperty("OverallRankBadgeId");
		String time = request.getParameter("Time");
		String commId = request.getParameter("Context");
		
		if ( time == null || rankBadgeId == null || userKey == null ) {
			log.logp(Level.SEVERE, clsName, funcName, "Invalid params");
			return "";
		}
		
		String locale = request.getParameter("Locale");
		if ( locale == null )
			locale = ConfigManager.getLocale();
		
		Element badgeDef = getRankBadgeDefs(locale, rankBadgeId);
		if ( badgeDef == null ) {
			log.logp(Level.SEVERE, clsName, funcName, "No badgeDef for badgeId:" + rankBadgeId);
			return "";
		}
		
		String badgeType = Utils.getTagValue("BADGETYPE", badgeDef);
		if ( !badgeType.equals("$LANG.TYPE_RANKS") ) {
			log.logp(Level.SEVERE, clsName, funcName, "Not a rank badge: " + rankBadgeId);
			return "";
		}
		
		// Only the first METRICS element is read; its children may include non-element nodes,
		// hence the node-type check in the loop.
		NodeList mList = badgeDef.getElementsByTagName("METRICS").item(0).getChildNodes();
		if ( mList.getLength() == 0 ) {
			log.logp(Level.SEVERE, clsName, funcName, "No metrics are defined for badge: " + rankBadgeId);
			return "";
		}
		
		for ( int j = 0; j < mList.getLength(); j++) {
			Node mNode = mList.item(j);
			if ( mNode.getNodeType() == Node.ELEMENT_NODE ) {
				Element metricDetails = (Element)mNode;
				String metricId = Utils.getTagValue("IDENTITY", metricDetails);
				String weightStr = Utils.getTagValue("WEIGHT", metricDetails);
				// An empty WEIGHT gives 0, so every sub-badge under that metric reports progress
				// 0.
				double weight = weightStr.length() > 0 ? Double.parseDouble(weightStr) : 0;
				Element metricDef = EngineUtils.getEngineRun().getMetricDef(metricId);
				if ( metricDef == null ) {
					String strLog = "Could not find any metric with ID - " + metricId;
					log.logp(Level.SEVERE,clsName, funcName, strLog);
				} else {
					String metricType = Utils.getTagValue("TYPE", metricDef);
					// Metrics of any other type add nothing to the breakdown.
					if ( metricType.equals("$LANG.METRIC_TYPE_RANK_AGGREGATE") ) {
						try {
							NodeList rankBadgeList = metricDef.getElementsByTagName("SUBMETRICDEFINITION").item(0).getChildNodes();
							for ( int i = 0; i < rankBadgeList.getLength(); i++) {
								Node rankBadgeNode = rankBadgeList.item(i);
								if ( rankBadgeNode.getNodeType() == Node.ELEMENT_NODE ) {
									Element rankBadge = (Element)rankBadgeNode;
									String subBadgeId = Utils.getTagValue("IDENTITY", rankBadge);
									
									Element subBadgeDef = getRankBadgeDefs(locale, subBadgeId);
									String subBadgeName = Utils.getTagValue("NAME", subBadgeDef);
									
									// Uses the same cache as the leaderboard pages, keyed by
									// sub-badge, Time and Context.
									Object[] rankData = getRankData(subBadgeId, time, commId);
									
									if ( rankData != null ) {
										ArrayList<String> rankList = (ArrayList<String>)rankData[1];
										String userScoreStr = getUserScore(rankList, userKey);
										String [] userScoreArr = userScoreStr.split(",",-1);
										// Field 1 of the rank line is the score; e.g. "12.5" with
										// weight 2 gives (int)25.0 = 25, and "3.7" with weight 1
										// truncates to 3.
										int score = (int)(Double.parseDouble(userScoreArr[1]) * weight);
										
										JSONObject rankInfo = new JSONObject();
										rankInfo.put("name", subBadgeName);
										rankInfo.put("progress",score);
										contentArr.put(rankInfo);
									}
								}
							}
						} catch (Exception e) {
							log.logp(Level.SEVERE, clsName, funcName, "RankAggregate: Exception: " + e.getLocalizedMessage(), e);
						}
					}
				}
			}
		}
		
		return contentArr.toString();
	}

	/**
	 * Returns the BADGEDEFINITION element with ID badgeId from the per-locale cache, fetching all
	 * rank-type definitions from EngineUtils when the locale has no entry or the ten-minute window
	 * has passed. The fetch does not take the locale, so each locale entry is parsed from the same
	 * call. Returns null when the fetch is empty or no element has that ID.
	 */
	private Element getRankBadgeDefs(String locale, String badgeId) {
		String funcName = "getRankBadgeDefs";
		if ( rankBadges == null )
			 rankBadges = new HashMap<String, Document>();
		
		boolean cacheExpired = ranksUpdateDate <= ( System.currentTimeMillis() - ( 10 * 60 * 1000 ) ); // Cache expires every 10mins
		Element rankBadgeDef = null;
		Document localeRanks = (Document)rankBadges.get(locale);
		if ( localeRanks == null || cacheExpired ) {
			String badgeDefs = EngineUtils.getDefs("All", "BadgeDefinition", "$LANG.TYPE_RANKS");
			if ( badgeDefs == null || badgeDefs.length() == 0 ) {
				String strLog = "Could not get Badge Definitions.";
				log.logp(Level.SEVERE, clsName, funcName, strLog);
				return rankBadgeDef;
			}
			
			localeRanks = Utils.parseStrToXML(badgeDefs, "root", "BADGEDEFINITION");
			// An expired reload drops every locale's document and restarts the ten-minute window;
			// with an empty map the window is not restarted.
			if ( cacheExpired && rankBadges.size() > 0) {
				rankBadges.clear();
				ranksUpdateDate = System.currentTimeMillis();
			}
			rankBadges.put(locale, localeRanks);
		}
		
		if ( localeRanks != null )
			rankBadgeDef = localeRanks.getElementById(badgeId);
		
		return rankBadgeDef;
	}

	/**
	 * Delegates to ProgressDisplay for the user in Key; isUserSelf is true only when Key equals
	 * the profile key of the session's user. A null Key gives an empty string.
	 */
	private String getBadgesBreakDown(HttpServletRequest request) {
		String funcName = "getBadgesBreakDown";
		String userKey = request.getParameter("Key");
		boolean isUserSelf = userKey != null ? userKey.equals(UserUtils.profKeyFromSession(request)) : false;
		
		if ( progressDisplay == null )
			progressDisplay = new ProgressDisplay();
		
		if ( userKey == null ) {
			log.logp(Level.SEVERE, clsName, funcName, "Bad request: userKey is null");
			return "";
		}
		
		return progressDisplay.getCategoryProgress(userKey, isUserSelf, true);
	}

	/**
	 * Linear scan for the rank line whose Leaderboard.ID field equals userKey; returns the whole
	 * line, or null when no line matches.
	 */
	private String getUserScore(ArrayList<String> rankList, String userKey) {
		for ( String s : rankList) {
			if ( s.split(",", -1)[Leaderboard.ID].equals(userKey) ) {
				return s;
			}
		}
		
		return null;
	}

	/**
	 * Adds (add true) or removes the community in the stored ranking list, but only for an owner,
	 * else returns the not-authorised key. The list is written back to PROFILE_EXTENSIONS, then a
	 * rank update starts or rank data is deleted. Returns an empty string when the write fails or
	 * does not change exactly one row.
	 */
	private String changeCommunityRankStatus(String commUUID, String uGUID, boolean add) {
		String funcName = "changeCommunityRankStatus";
		String strReturn = "";
		
		try {
			if ( !isOwner(uGUID,commUUID) )
				return "$LANG.NOT_AUTHORISED_TO_MODIFY_COMMUNITY_RANK";
			
			// The list is one comma-separated string; membership is tested by substring search, as
			// in isCommunityRanked.
			String commsToRank = Utils.getCommunitiesToRank();
			int index = commsToRank.indexOf(commUUID);
			// Adding a community already present, or removing one that is absent, leaves the
			// string unchanged, yet it is still written back and the follow-up action still runs.
			if ( index < 0 && add ) {
				if ( commsToRank.length() > 0)
					commsToRank += ("," + commUUID);
				else
					commsToRank = commUUID;
			} else if ( index >= 0 && add == false ){
				// Three passes cover a middle or last entry, a first entry and a sole entry:
				// removing "b" from "a,b,c" gives "a,c" in the first pass, "a" from "a,b" gives
				// "b" in the second, and a lone "a" gives "" in the third.
				commsToRank = commsToRank.replaceAll("," + commUUID, "");
				commsToRank = commsToRank.replaceAll(commUUID + ",", "");	
				commsToRank = commsToRank.replaceAll(commUUID, ""); // incase u trying to remove single entry instead
			}
			
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultSet = null;
			
			try {
				// Stored as bytes in PROF_VALUE_EXTENDED under a fixed profile key and property
				// that both read KudosCommunitiesToRank.
				byte [] commsToRankBytes = commsToRank.getBytes("UTF-8");
				connection = datasource.getConnection();
				
				String sql = "";
				String profKey = "KudosCommunitiesToRank";
				String profProp = "KudosCommunitiesToRank";
				// Choosing update or insert keeps the setting in a single row.
				boolean recordExits = Utils.profDBRecordExits(profKey, profProp);
			
				if ( recordExits ) {
					sql = " Update EMPINST.PROFILE_EXTENSIONS Set PROF_VALUE_EXTENDED = ? Where PROF_KEY=? and PROF_PROPERTY_ID = ?";
					statement = connection.prepareStatement(sql);
					statement.setBinaryStream(1, new ByteArrayInputStream(commsToRankBytes), commsToRankBytes.length);
					statement.setString(2, profKey);
					statement.setString(3, profProp);
				} else {
					sql = "Insert into EMPINST.PROFILE_EXTENSIONS (PROF_KEY, PROF_PROPERTY_ID, PROF_VALUE_EXTENDED) values(?,?,?)";
					statement = connection.prepareStatement(sql);
					statement.setString(1, profKey);
					statement.setString(2, profProp);
					statement.setBinaryStream(3, new ByteArrayInputStream(commsToRankBytes), commsToRankBytes.length);
				}
				
				int r = statement.executeUpdate();
				// Follow-up actions run only when exactly one row changed; otherwise strReturn
				// stays empty and the client gets an empty body.
				if ( r == 1 ) {
					if ( add ) {
						updateCommunityRanks(commUUID);
						strReturn = "$LANG.COMMUNITY_ADDED_TO_RANKINGS";					
					} else {
						// Removing deletes the community's stored rank data and appends a second
						// message key when that succeeds.
						boolean deleted = Utils.deleteRankData(null, commUUID);
						strReturn = "$LANG.COMMUNITY_REMOVED_FROM_RANKINGS." + (deleted ? "\n$LANG.RANK_DATA_FOR_COMMUNITY_DELETED" : ""); 
					}
				}
			} catch ( Exception e ) {
				log.logp(Level.SEVERE,clsName, funcName, "Exception:" + e.getLocalizedMessage(), e);
			} finally {
				// A SQLException from these closes goes to the outer catch and is logged there
				// instead of reaching the caller.
				if ( resultSet != null ) {
					resultSet.close();
				}
				
				if ( statement != null ) {
					statement.close();
				}
				
				
				if ( connection != null ) {
					connection.close();
				}
			}	
		} catch ( SQLException e ) {
			log.logp(Level.SEVERE,clsName, funcName, "2, exception:" + e.getLocalizedMessage(), e);
		}
		
		return strReturn;
	}

	/**
	 * Asks EngineUtils to run the award process for this one community, then returns a fixed
	 * message key.
	 */
	private String updateCommunityRanks(String commUUID) {
		EngineUtils.manualOneCommunityAwardProcess(commUUID);
		return "$LANG.COMMUNITY_RANKS_UPDATE_STARTED";
	}

	/**
	 * True only when uguid equals the DIRECTORY_UUID of a ROLE 1 member of the community, read
	 * from the community datasource; a missing datasource or any error gives false.
	 */
	private boolean isOwner(String uguid, String commUUID) {
		String funcName = "isOwner";
		boolean isOwner = false;
		try {
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultset = null;
			try {
				DataSource ds = Utils.getDataSource("communityDataSource");
				if ( ds == null )
					return false;
				
				connection= ds.getConnection();
				String sql =new StringBuilder("Select DIRECTORY_UUID From SNCOMM.MEMBER  INNER JOIN SNCOMM.MEMBERPROFILE")
										 .append(" On SNCOMM.MEMBER.MEMBER_UUID = SNCOMM.MEMBERPROFILE.MEMBER_UUID")
										 .append(" Where SNCOMM.MEMBER.COMMUNITY_UUID = ?")
										 .append(" And SNCOMM.MEMBER.ROLE = 1")
										 .toString();
				statement = connection.prepareStatement(sql);
				statement.setString(1, commUUID);
				
				resultset = statement.executeQuery();
				while( resultset.next()) {
					String ownerKey = resultset.getString(1);
					if ( ownerKey.equals(uguid) ) {
						isOwner = true;
						break;
					}
				}
			} catch ( Exception e ) {
				String strLog = "Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE,clsName,funcName, strLog, e);
			} finally {
				if ( resultset != null )
					resultset.close();
				
				if ( statement != null )
					statement.close();
				
				if ( connection != null )
					connection.close();
			}
		} catch ( SQLException e ) {
			String strLog = "2.Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE,clsName,funcName, strLog, e);
		}
		
		return isOwner;
	}

	/**
	 * Returns JSON {isOwner, isRanked, lastUpdated, nextUpdate}, with both dates in epoch
	 * milliseconds; lastUpdated is left out when the overall rank file is unreadable, and
	 * nextUpdate when no ScheduleCommAwardProcess run is scheduled.
	 */
	private String isCommunityRanked(String uGUID, String commUUID) {
		boolean isOwner = isOwner(uGUID,commUUID);
		String communities = Utils.getCommunitiesToRank();
		boolean isRanked = communities.indexOf(commUUID) >= 0;
		Date nextUpdateDate = ScheduledProcessManager.getNextScheduledProcessDate("ScheduleCommAwardProcess");
		Long lastModifiedDate =  getRanksLastUpdatedDate(commUUID);
		JSONObject rankMeta = new JSONObject();
		try {
			rankMeta.put("isOwner", isOwner);
			rankMeta.put("isRanked", isRanked);
			if (lastModifiedDate!=null)
				rankMeta.put("lastUpdated", lastModifiedDate.longValue());
			if (nextUpdateDate!=null)
				rankMeta.put("nextUpdate", nextUpdateDate.getTime());
		} catch (JSONException e) {
			log.logp( Level.SEVERE,clsName, "isCommunityRanked", e.getLocalizedMessage());
		}
		return rankMeta.toString();
	}
	
	/**
	 * Uses the modification time of the overall rank badge's file for time "ALL" in this
	 * community; null when that file cannot be read.
	 */
	private Long getRanksLastUpdatedDate(String commUUID) {
		String overAllRankBadgeId = Utils.getProperties().getProperty("OverallRankBadgeId");
		File rankXMLFile = Utils.getRankDataFile(getRankTableDirPath(), overAllRankBadgeId, "ALL", commUUID, null);
		return rankXMLFile.canRead() ? Long.valueOf(rankXMLFile.lastModified()) : null;
	}

	/**
	 * Writes JSON mapping "$LANG.KUDOS_RANK" to the rank badge names for Locale and, only when at
	 * least one badge category exists, "$LANG.KUDOS_BADGES" to {"categories": [...]}. A JSON error
	 * is logged and whatever was added before it is still written.
	 */
	private void getCategories(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/html");
		response.setCharacterEncoding("UTF-8");
		Writer printwriter = response.getWriter();

		if ( datasource == null ) {
			datasource = (DataSource)Utils.getDataSource();
		}
		
		if ( datasource == null ) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not get Profiles Data Source.");
			return;
		}
				
		String locale = request.getParameter("Locale");
		JSONObject contentObj = new JSONObject();
		
		try {
			contentObj.put("$LANG.KUDOS_RANK", leaderboard.getRankBadgeNames(locale));
			
			JSONArray badgeCategories = Leaderboard.getCategoriesBadges();
			if (badgeCategories != null && badgeCategories.length() > 0) {
				JSONObject categoriesObj = new JSONObject();
				categoriesObj.put("categories", badgeCategories);
				contentObj.put("$LANG.KUDOS_BADGES",categoriesObj);
			}
		} catch (JSONException e) {
			log.logp(Level.SEVERE,clsName,"doGet","JSONException: <" + e.getLocalizedMessage()+ ">", (Throwable)e);
		}
		
		printwriter.write(contentObj.toString());
		printwriter.flush();
		printwriter.close();
	}
	
	/**
	 * Directory UUIDs of every member of the community, whatever the role. Returns null when the
	 * community datasource is missing, and an empty or partial set when the query fails.
	 */
	private HashSet<String> getCommMembers(String context) {
		String funcName = "getCommMembers";
		HashSet<String> memberGUIDS = new HashSet<String>(1000);
		try {
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultSet = null;
			try {
				DataSource ds = Utils.getDataSource("communityDataSource");
			
				if ( ds == null ) 
					return null;

				connection= ds.getConnection();
				String sql = "Select DIRECTORY_UUID From SNCOMM.MEMBERPROFILE Where MEMBER_UUID In (Select MEMBER_UUID From SNCOMM.MEMBER Where COMMUNITY_UUID = ?)";
				statement = connection.prepareStatement(sql);
				statement.setString(1, context);
				resultSet = statement.executeQuery();
				while (resultSet.next()) {
					memberGUIDS.add(resultSet.getString(1));
				}
			} catch ( Exception e ) {
				log.logp(Level.SEVERE, clsName, funcName, "Failed to get community members. Exception: "+e.getLocalizedMessage(), e);
			} finally {
				if ( resultSet != null ) {
					resultSet.close();
				}
				
				if ( statement != null ) {
					statement.close();
				}
				
				
				if ( connection != null ) {
					connection.close();
				}
			}	
		} catch (SQLException e) {
			log.logp(Level.SEVERE, clsName, funcName, "Failed to get community members. Exception: "+e.getMessage(), e);
		}
		return memberGUIDS;
	}

	/**
	 * Writes the ranking page for Type: the rank type reads the cached rank files, and any other
	 * value ranks by badges.
	 */
	private void getRanks(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if ( datasource == null ) {
			datasource = (DataSource)Utils.getDataSource();
		}
		
		if ( datasource == null ) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not get Profiles Data Source.");
			return;
		}
		
		response.setContentType("text/html");
		response.setCharacterEncoding("UTF-8");
		Writer printwriter = response.getWriter();
		String strReturn = "";
		
		String scoreType = request.getParameter("Type");
		if(scoreType.equals("$LANG.KUDOS_RANK")) {
			strReturn = getRanksByRanks(request);
		} else {
			strReturn = getRanksByBadges(request);
		}
		printwriter.write(strReturn);
		printwriter.flush();
		printwriter.close();
	}
	
	/**
	 * Returns a JSON array of rows for 1-based positions Start through End inclusive in the cached
	 * rank list; e.g. Start 11 and End 20 yield the 11th to 20th lines. Each row has key, mapped
	 * user id, name, integer score and the first line's score as max; an empty string when
	 * getRankData yields null.
	 */
	private String getRanksByRanks(HttpServletRequest request) {
		StringBuilder strReturn = new StringBuilder();
		String commId = request.getParameter("Context");
		String rankBadgeID = request.getParameter("Category");
		String time = request.getParameter("Time");
		int start = Integer.parseInt(request.getParameter("Start"));
		int end = Integer.parseInt(request.getParameter("End"));
		Object [] rankData = getRankData(rankBadgeID, time, commId);
		
		if ( rankData == null ) {
			return "";
		}
		
		ArrayList<String> rankList = (ArrayList<String>)rankData[1];
		int totalCount = 0;
		String maxScore = "";
		strReturn.append("[");
		for(String rank : rankList) {
			// totalCount is the 1-based position of the current line, counted over the whole list,
			// so max is the first line's score whatever page is asked for.
			totalCount++;
			String [] rankDetails = rank.split(",",-1);
			// Field 0 is the user key, 1 the score and 2 the display name; the score is parsed as
			// a double and truncated, so "7.9" shows as 7.
			int score = (int)Double.parseDouble(rankDetails[1]);
			String rankUId = rankDetails[0];
			
			if( totalCount == 1 )
				maxScore = new StringBuilder().append(score).toString();
			
			if( totalCount >= start && totalCount <= end ) {
				// A length of 1 means only "[" is in the buffer; anything longer needs a
				// separating comma.
				if(strReturn.length() > 1) {
					strReturn.append(",");
				}
				// The message reads "<score> $LANG.POINTS", with _SINGULAR appended when the score
				// is exactly 1, e.g. "1 $LANG.POINTS_SINGULAR".
				strReturn.append(new StringBuilder("{\"userKey\":\"").append(rankUId).append("\",")
															 .append("\"userGUID\":\"").append(GroupsManager.getUserId(rankUId)).append("\",")
															 .append("\"name\":\"").append(rankDetails[2]).append("\",")
															 .append("\"progress\":\"").append(score).append("\",")
															 .append("\"max\":\"").append(maxScore).append("\",")
															 .append("\"message\":\"").append(score).append(" $LANG.POINTS").append(score == 1 ? "_SINGULAR" : "").append("\"")
															 .append("}").toString());
			}
		}
		strReturn.append("]");
		
		return strReturn.toString();
	}
	
	/**
	 * Synchronized on the servlet so loads and the clear-and-reload run one at a time; returns
	 * {rankMap, rankList}. A stale hit drops every cached key, reloads this one and sets
	 * currentRanksTimestamp to the latest loaded file time. A first load leaves that timestamp as
	 * is, so with it at 0 a load reporting T makes the next hit reload once.
	 */
	public synchronized Object [] getRankData(String badgeId, String time, String commId) {
		String rankKey = badgeId + "_" + time + "_" + commId;
		if ( !ranksData.containsKey(rankKey) ) {
			getRankDataFromFile(time, badgeId, rankKey, commId);
		} else if ( isRankDataCurrent(badgeId, time, commId) == false ) {
			ranksData.clear();
			getRankDataFromFile(time, badgeId, rankKey, commId);
			currentRanksTimestamp = lastAddedRankTimestamp;
		}
			
		return (Object [])ranksData.get(rankKey);
	}
	
	/**
	 * Gets the file for this badge, time and community, passing a one-element array that Utils
	 * fills with a timestamp; parseRankFile fills rankMap and returns the ordered lines, and both
	 * are cached under rankKey.
	 */
	private void getRankDataFromFile(String timeParam, String badgeId, String rankKey, String commId) {
		Long[] newRankTimeStamp = {0L};
		File rankXMLFile = Utils.getRankDataFile(getRankTableDirPath(), badgeId, timeParam, commId, newRankTimeStamp);
		HashMap<String, Integer> rankMap = new HashMap<String, Integer>(1000);
		ArrayList<String> rankList = Utils.parseRankFile(rankXMLFile, rankMap );	
		ranksData.put(rankKey, new Object[]{rankMap, rankList});
		// A reported 0 keeps the previous value, so once set this timestamp never returns to 0.
		lastAddedRankTimestamp = newRankTimeStamp[0].longValue() != 0 ? newRankTimeStamp[0].longValue() : lastAddedRankTimestamp;
	}
	
	/**
	 * Cached after the first lookup; a null result is looked up again on the next call.
	 */
	private String getRankTableDirPath() {
		if ( rankTablesDirPath == null )
			rankTablesDirPath = Utils.getProfilesStatsDir();
		
		return rankTablesDirPath;
	}
	
	/**
	 * Stale when a load has reported a time newer than currentRanksTimestamp, or when this key's
	 * file exists, is readable and was modified after it. A missing or unreadable file counts as
	 * current.
	 */
	private boolean isRankDataCurrent(String badgeId, String timeParam, String context) {
		boolean current = true;
		if ( lastAddedRankTimestamp > currentRanksTimestamp ) {
			current = false;
		} else { 
			File rankXMLFile = Utils.getRankDataFile(getRankTableDirPath(), badgeId, timeParam, context, null);
			if ( rankXMLFile.exists() && rankXMLFile.canRead() ) {
				if( rankXMLFile.lastModified() > currentRanksTimestamp )
					current = false;
			} // ranks don't exist for this community/category
		}
		
		return current;
	}

	/**
	 * Leaderboard does the ranking, limited to this community's members; any exception is logged
	 * and gives an empty string.
	 */
	private String getRanksByBadges(HttpServletRequest request) {
		String funcName = "getRanksByBadges";
		String strReturn = "";
		try {
			String context = request.getParameter("Context");
			HashSet<String> commMembers = getCommMembers(context);
			strReturn = leaderboard.getRanksByBadges(request, true, commMembers);
		} catch( Exception e ) {
			log.logp(Level.SEVERE, clsName, funcName, "Failed to get Rank Data. Exception: "+e.getMessage(), e);
		}
		return strReturn;
	}

	/**
	 * Writes {"contextRank":"n","categorySize":"m"} with both numbers as JSON strings; contextRank
	 * is -1 when the user is not found in the data, not a member or an error occurred.
	 */
	private void getPagingData(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/html");
		response.setCharacterEncoding("UTF-8");
		Writer printwriter = response.getWriter();
		if ( datasource == null ) {
			datasource = (DataSource)Utils.getDataSource();
		}
				
		if ( datasource == null ) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,"Could not get Profiles Data Source.");
			return;
		}
		
		
		int contextRank = -1;
		int categorySize = 0;
		
		String rankType = request.getParameter("Type");
		if(rankType.equals("$LANG.KUDOS_RANK")) {
			contextRank = getContextRankByRanks(request);
			categorySize = getCategorySizeRanks(request);
		} else {
			contextRank = getContextRankByBadges(request);
			categorySize = getCategorySizeBadges(request);
		}
		
		String strReturn = new StringBuilder("{\"contextRank\":\"").append(contextRank).append("\",")
		 	 													 .append("\"categorySize\":\"").append(categorySize).append("\"")
															 	 .append("}").toString();
		printwriter.write(strReturn);
		printwriter.flush();
		printwriter.close();
	}

	/**
	 * Counts community members with awarded rows in Category, or in every category for
	 * $LANG.CATEGORY_ALL, leaving out the overall-rank extension key. Members are bound 1000 per
	 * query and the per-page counts are summed.
	 */
	private int getCategorySizeBadges(HttpServletRequest request) {
		String funcName = "getBadgesCategorySize";
		int catSize = 0;
		try {
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultSet = null;
			
			try {
				connection= datasource.getConnection();
				String category = request.getParameter("Category");
				String context = request.getParameter("Context");
				boolean allCats = category.equals("$LANG.CATEGORY_ALL");
				ArrayList<String> categories = allCats ? getAllCategoriesList() : new ArrayList<String>();
				
				if (!allCats)
					categories.add(category);
				
				String catParamStr = getParameterStr(categories.size());
				HashSet<String> commMembers = getCommMembers(context);
				
				Iterator<String> memberIterator = commMembers.iterator();
				int sizeLimit = 1000;
				// The page count is size/1000 + 1: 2500 members give pages of 1000, 1000 and 500.
				// One iterator runs across all pages, so each page binds the next members in set
				// order.
				for ( int j = 0; j < (commMembers.size() / sizeLimit) + 1; j++ ) {
					int pageStart = j*sizeLimit;
					int pageEnd = pageStart + sizeLimit;
					try {
						StringBuilder listOfParams = new StringBuilder();
						for ( int i = pageStart; i < (pageEnd > commMembers.size() ? commMembers.size() : pageEnd ); i++ ) {
							// One placeholder per member on this page, matching the binding loop
							// below.
							listOfParams.append(new StringBuilder( listOfParams.length() > 0 ? "," : "").append("?").toString());
						}
						
						String sqlWhere = new StringBuilder(" Where PROF_PROPERTY_ID Like ? And PROF_EXT_KEY <> ? And PROF_KEY IN (Select PROF_KEY From EMPINST.EMPLOYEE Where PROF_GUID IN (").append(listOfParams.toString()).append("))")
											.append(" And PROF_EXT_KEY In ")
										    .append(catParamStr).toString();
						String sql;
	
						// With participation on, the query returns each matching profile key with
						// its KudosUserPref value so the filter runs in Java; otherwise the
						// database counts distinct keys.
						if ( participationEnabled ) {
							sql = new StringBuilder("SELECT PE.PROF_KEY as key, PREFS.PROF_VALUE_EXTENDED as userPref From (")
								.append("SELECT DISTINCT PROF_KEY From EMPINST.PROFILE_EXTENSIONS ")
								.append(sqlWhere).append(") PE ")
								.append("LEFT JOIN (SELECT PROF_KEY, PROF_VALUE_EXTENDED FROM EMPINST.PROFILE_EXTENSIONS WHERE PROF_PROPERTY_ID = 'KudosUserPref') PREFS ")
								.append("ON PE.PROF_KEY = PREFS.PROF_KEY")
								.toString();
						} else {
							sql = new StringBuilder("Select Count(DISTINCT PROF_KEY) From EMPINST.PROFILE_EXTENSIONS")
								.append(sqlWhere)
								.toString();
						} 
						
						log.logp(Level.FINE, clsName, funcName, "SQL: "+sql);
						
						statement = connection.prepareStatement(sql);
						// Binding order must match the SQL text: the Awarded_ pattern, the
						// excluded extension key, then this page's members, then the categories.
						statement.setString(1, "Awarded_%");
						statement.setString(2, "$LANG.CATEGORY_OVERALL_RANK");
					
						
						int paramCount = 3;
						for(int i=pageStart; i < (pageEnd > commMembers.size() ? commMembers.size() : pageEnd ); i++) {
							statement.setString(paramCount, memberIterator.next());
							paramCount++;
						}
						
						for(String cat : categories) {
							statement.setString(paramCount, cat);
							paramCount++;
						}
						
						resultSet = statement.executeQuery();
						if ( participationEnabled ) {	
							while( resultSet.next() ) {
								// Count only users taking part in both leaderboard and badges
								Blob prefBlob = resultSet.getBlob("userPref");
								// A user with no stored preference is judged by a default
								// UserPref.
								UserPref pref = prefBlob != null ? UserPref.make(prefBlob) : new UserPref();
								int leaderboardLevel = pref.getParticipation().getEffectiveFeature("leaderboard");
								int badgesLevel = pref.getParticipation().getEffectiveFeature("badges");
								// Level 2 for both features is what counts as taking part.
								boolean participating = (leaderboardLevel == 2 && badgesLevel == 2);
								if ( participating )
									catSize++;
							}
						} else {
							if( resultSet.next() ) {
								catSize += resultSet.getInt(1);
							}
						}
					} catch ( Exception e ) {
						String strLog = "1. Exception <" + e.getLocalizedMessage() + ">";
						log.logp(Level.SEVERE,clsName,"getBadgesCategorySize", strLog, e);
					} finally {
						if ( resultSet != null ) {
							resultSet.close();
						}
						
						if ( statement != null ) {
							statement.close();
						}
						
					}
				}
			} catch ( Exception e ) {
				log.logp(Level.SEVERE, clsName, funcName, "Exception: "+e.getLocalizedMessage(), e);
			} finally {
				if ( connection != null ) {
					connection.close();
				}
			}	
		} catch ( SQLException e ) {
			log.logp(Level.SEVERE, clsName ,funcName, "2. Exception: "+e.getMessage(), e);
		}
		return catSize;
	}
	

	/**
	 * Number of users in the cached rank map for Category, Time and Context; 0 when getRankData
	 * yields null.
	 */
	private int getCategorySizeRanks(HttpServletRequest request) {
		String context = request.getParameter("Context");
		String rankBadgeID = request.getParameter("Category");
		String time = request.getParameter("Time");
		int catSize = 0;
		Object [] rankData = getRankData(rankBadgeID, time, context);
		
		if ( rankData == null ) {
			return catSize;
		}
		
		HashMap<String, Integer> rankMap = (HashMap<String, Integer>)rankData[0];
		catSize = rankMap.size();
		
		return catSize;
	}

	/**
	 * Turns each badge category id into the extension key stored in PROFILE_EXTENSIONS. Any
	 * exception, such as a null category array, is logged and the list built so far is returned.
	 */
	public static ArrayList<String> getAllCategoriesList() {
		ArrayList<String> allCats = new ArrayList<String>();
		try {
			JSONArray catInfo = Leaderboard.getCategoriesBadges();
			for (int i = 0; i < catInfo.length(); i++) { 
			    JSONObject cat = catInfo.getJSONObject(i);
			    String catId = cat.getString("id");
			    
			    // Stripping every digit leaves "Category", so ids containing it pass unchanged and
			    // all others get "$LANG." in front, e.g. "FOO" becomes "$LANG.FOO".
			    String catIdPrefix = "Category100000".replaceAll("[^\\D]", "");
				if (catId.indexOf(catIdPrefix) == -1)
					catId = "$LANG." + catId;
			    
				allCats.add(catId);
			}
			
			return allCats;
		} catch ( Exception e ) {
			log.logp(Level.SEVERE, clsName ,"getAllCategoriesSqlStr", "2. Exception: "+e.getMessage(), e);
		}
		return allCats;
	}

	/**
	 * Builds the placeholder list for an SQL IN: 3 gives "(?,?,?)" and 0 gives "()".
	 */
	private String getParameterStr(int numOfParams) {
		String paramStr = "";
		for ( int i = 0; i < numOfParams; i++)
			paramStr += new StringBuilder (paramStr.length() > 0 ? "," : "").append("?");
		
		paramStr = new StringBuilder("(").append(paramStr).append(")").toString();
		return paramStr;
	}

	/**
	 * Ranks the user Id among community members by badges in Category: one plus the number of
	 * members with more awarded rows in those categories, or the same count and a larger summed
	 * value. Returns -1 when the user is not a member or anything fails.
	 */
	private int getContextRankByBadges(HttpServletRequest request) {
		String funcName = "getContextRankByBadges";
		int rank = 0;
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		
		try {
			String context = request.getParameter("Context");
			String category = request.getParameter("Category");
			String uGUID = request.getParameter("Id");
			boolean allCats = category.equals("$LANG.CATEGORY_ALL");
			// Extension rows are keyed by profile key, so the GUID is mapped before it is bound in
			// the subqueries.
			String uId = mapToDefaultKey(uGUID,"PROF_GUID");
		
			connection = datasource.getConnection();
			ArrayList<String> categories = allCats ? getAllCategoriesList() : new ArrayList<String>();	
			
			if( !allCats )
				categories.add(category);
			
			String catParamStr = getParameterStr(categories.size());
			
			HashSet<String> commMembers = getCommMembers(context);
			if ( commMembers.contains(uGUID) == false ) {
				return -1;
			}

			Iterator<String> memberIterator = commMembers.iterator();
			
			int sizeLimit = 1000;
			for (int j=0; j < (commMembers.size()/sizeLimit) + 1;j++){
				int pageStart = j*sizeLimit;
				int pageEnd = pageStart + sizeLimit;
				// Exclusive end position of this page, e.g. 2500 for the third page of 2500
				// members.
				int thisPageSize = pageEnd > commMembers.size() ? commMembers.size() : pageEnd;
				
				StringBuilder listOfParams = new StringBuilder();
				for(int i=pageStart; i < thisPageSize; i++) {
					listOfParams.append(new StringBuilder(listOfParams.length() > 0 ? "," : "").append("?").toString());
				}
				
				String selectCount = "Select Count(*) As Rank From (";
				String selectUserPrefs = "SELECT PE.PROF_KEY as key, PREFS.PROF_VALUE_EXTENDED as userPref From (";
				String joinUserPrefs = ") PE LEFT JOIN (SELECT PROF_KEY, PROF_VALUE_EXTENDED FROM EMPINST.PROFILE_EXTENSIONS WHERE PROF_PROPERTY_ID = 'KudosUserPref') PREFS ON PE.PROF_KEY = PREFS.PROF_KEY";
				// The HAVING clause keeps keys ahead of the user: more awarded rows in the
				// categories, or an equal count and a larger sum of PROF_VALUE after cutting off
				// its last two characters and casting to INT.
				String keysQuery = new StringBuilder(" Select PROF_KEY From EMPINST.PROFILE_EXTENSIONS PE Where PROF_PROPERTY_ID Like ? And PROF_KEY IN (Select PROF_KEY From EMPINST.EMPLOYEE Where PROF_GUID IN (").append(listOfParams.toString()).append("))")
					.append(" And PROF_EXT_KEY In ")
					.append(catParamStr)
					.append(" Group By PROF_KEY")
					.append(" Having Count(PROF_KEY) >")
					.append(" (Select Count(PROF_KEY) ")
					.append(" From EMPINST.PROFILE_EXTENSIONS")
					.append(" Where PROF_KEY = ?")
					.append(" And PROF_PROPERTY_ID Like ?")
					.append(" And PROF_EXT_KEY In ")
					.append(catParamStr)
					.append(")")
					.append(" Or (Count(PROF_KEY) = (Select Count(PROF_KEY) ")
					.append(" From EMPINST.PROFILE_EXTENSIONS")
					.append(" Where PROF_KEY =?")
					.append(" And PROF_PROPERTY_ID Like ?")
					.append(" And PROF_EXT_KEY IN ")
					.append(catParamStr)
					.append(")")
					.append(" AND SUM(CAST(SUBSTR(PROF_VALUE,1,LENGTH(PROF_VALUE)-2) AS INT)) > ")
					.append(" (Select SUM(CAST(SUBSTR(PROF_VALUE,1,LENGTH(PROF_VALUE)-2) AS INT))")
					.append(" From EMPINST.PROFILE_EXTENSIONS")
					.append(" Where PROF_KEY = ?")
					.append(" And PROF_PROPERTY_ID Like ?")
					.append(" And PROF_EXT_KEY IN ")
					.append(catParamStr)
					.append("))")
					.toString();
				
				// With participation on, the keys ahead come back with their KudosUserPref value
				// for filtering below; otherwise the database wraps them in a count returned as
				// Rank.
				String sql = participationEnabled ? new StringBuilder(selectUserPrefs).append(keysQuery).append(joinUserPrefs).toString() :
					new StringBuilder(selectCount).append(keysQuery).append(")").toString();
				
				sql = Utils.parseDBSpecificSQL(sql);
											
				statement = connection.prepareStatement(sql);
				
				// Binding order follows the SQL text: pattern, members, categories, then three
				// groups of user key, pattern and categories for the count, equal-count and sum
				// subqueries.
				statement.setString(1, "Awarded_%");
				int paramCount = 2;
				int i = pageStart;
				for(; i < thisPageSize; i++) {
					statement.setString(paramCount, memberIterator.next());
					paramCount++;
					    
				} 
				
				for(String cat : categories) {
					statement.setString(paramCount, cat);
					paramCount++;
				}
				
				statement.setString(paramCount, uId);
				paramCount++;
				statement.setString(paramCount, "Awarded_%");
				paramCount++;
				
				for(String cat : categories) {
					statement.setString(paramCount, cat);
					paramCount++;
				}
				
				statement.setString(paramCount, uId);
				paramCount++;
				statement.setString(paramCount, "Awarded_%");
				paramCount++;
				
				for(String cat : categories) {
					statement.setString(paramCount, cat);
					paramCount++;
				}
				
				statement.setString(paramCount, uId);
				paramCount++;
				statement.setString(paramCount, "Awarded_%");
				paramCount++;
				
				for(String cat : categories) {
					statement.setString(paramCount, cat);
					paramCount++;
				}
				
				resultSet = statement.executeQuery();
				// Only members ahead who take part at level 2 in both leaderboard and badges push
				// the user down.
				if ( participationEnabled ) {
		    		while ( resultSet.next() ) {
		    			UserPref pref = UserPref.make(resultSet.getBlob("userPref"));
		    			int leaderboardLevel = pref.getParticipation().getEffectiveFeature("leaderboard");
					    int badgesLevel = pref.getParticipation().getEffectiveFeature("badges");
					    boolean participating = (leaderboardLevel == 2 && badgesLevel == 2);		    			
					    if ( participating ) {
					    	rank++;
					    } else {
					    	log.logp(Level.FINE, clsName, "getContextRankByBadges", "Not counting " + resultSet.getString("key"));
					    }
		    		}
				} else {
					// Participation disabled
			    	if (resultSet.next()) {
			    		rank += resultSet.getInt("Rank");
			    	}
				}
				
			}
			// Rank is one more than the number of members ahead of the user
			rank++;
		} catch( Exception e ) {
			// Any failure, on any page, discards the partial count.
			rank = -1;
			log.logp(Level.SEVERE, clsName, funcName, "Exception: "+ e.getLocalizedMessage(), e);
		} finally {
			try {
				if ( resultSet != null )
					resultSet.close();
				
				if ( statement != null )
					statement.close();
				
				if ( connection != null )
					connection.close();
			} catch( SQLException e ) {
				log.logp(Level.SEVERE, clsName, funcName, "finally exception: "+ e.getMessage(), e);
			}
		}	
		return rank;
	}
	
	/**
	 * Looks up the mapped profile key in the cached rank map for Category, Time and Context and
	 * returns the stored value plus one, so a stored 0 is rank 1. Returns -1 when getRankData
	 * yields null or the user is absent.
	 */
	private int getContextRankByRanks(HttpServletRequest request) {
		Integer contextRank = -1;
		String context = request.getParameter("Context");
		String rankBadgeID = request.getParameter("Category");
		String uGUID = request.getParameter("Id");
		String time = request.getParameter("Time");
		String uId = mapToDefaultKey(uGUID,"PROF_GUID");
		Object [] rankData = getRankData(rankBadgeID, time, context);
		
		if ( rankData == null ) {
			return contextRank;
		}
		
		HashMap<String, Integer> rankMap = (HashMap<String, Integer>)rankData[0];
		
		contextRank = (Integer)rankMap.get(uId);
		if (contextRank == null)
			return -1;
		
		return contextRank+1;
	}
	
	/**
	 * Delegates to Leaderboard with recipientKey naming the kind of id ("PROF_GUID" at both call
	 * sites); an exception is logged and gives null.
	 */
	private String mapToDefaultKey(String id, String recipientKey) {
		String funcName = "mapToDefaultKey";
		String mappedId = null;
		
		try {
			mappedId = leaderboard.mapToDefaultKey(id, recipientKey);
		} catch ( Exception e ) {
			String strLog = "Could not map key, Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE,clsName,funcName, strLog, e);
		} 
		
		return mappedId;
	}
}
