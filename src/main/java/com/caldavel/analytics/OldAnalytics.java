/*
 * Serves an analytics report over HTTP GET as an HTML table, an XML document or pipe-separated
 * text. doGet reads the Op, Format and ClassCol parameters, loads an optional
 * user-to-classification map into shared static state, checks for an enterprise licence and
 * dispatches to either the profile-progress report or the rank-badge analysis. The rank-badge path
 * walks the rank badge definitions and hands each metric to analyseMetric, which recurses through
 * sub-metrics, builds and runs a score query (joined to a rewritten time-filter query when the
 * badge applies a time filter) and emits one row per result record. Both reports read the
 * classification map through getClassification, so it must be loaded before they run; doGet does
 * both under one lock on the class.
 */
package com.caldavel.analytics;

import com.caldavel.engine.BadgeEngine;
import com.caldavel.engine.EngineUtils;
import com.caldavel.licence.model.LicenceType;
import com.caldavel.servlets.widgets.ProfileProgress;
import com.caldavel.utils.MapUtil;
import com.caldavel.utils.Utils;
import com.caldavel.utils.Utils4;

import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OldAnalytics extends HttpServlet implements Servlet
{
	private static final long serialVersionUID = 1L;

	/**
	 * Passed as the source class name to every logp call.
	 */
	private static final String clsName = "Kudos_OldAnalytics";
	
	private static final Logger log = Logger.getLogger("com.caldavel.utils.OldAnalytics");
	
	/**
	 * The list position of each name is the case number used in doGet's switch, so a new operation
	 * needs a matching case.
	 */
	private static final List<String> OPS = Arrays.asList("AnalyseRanks",
														  "ProfileProgress");
	
	/**
	 * Used both as column aliases in the SQL built by buildBaseSqlForAnalysis and as the column
	 * names read back from the result set in analyseMetric, which keeps the two in step.
	 */
	private static final String DATE_CREATED 	= "dateCreated";
	private static final String MONTH_CREATED 	= "monthCreated";
	private static final String YEAR_CREATED 	= "yearCreated";
	
	/**
	 * Created once by getFutureCalendar and then kept for the life of the class, so every row
	 * without a time filter gets the same placeholder date.
	 */
	private static Calendar futureCalendar = null;
	
	/**
	 * Maps a user key to the value of the requested classification column; rebuilt or cleared on
	 * each request in doGet and read by getClassification. Null means no classification was
	 * requested.
	 */
	private static HashMap<String,String> classification = null;
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{		
		String strReturn 	= "";
		String op 			= request.getParameter("Op");
		String format 		= request.getParameter("Format");
		// HTML is the default when Format is absent; only the exact value XML selects XML, and any
		// other value falls through to pipe-separated text.
		boolean html 		= (format == null || format.equals("HTML"));
		boolean xml 		= html ? false : format.equals("XML");

		if (html)
			response.setContentType("text/html");
		else
			response.setContentType("text");
		
		response.setCharacterEncoding("UTF-8");
		
		Writer printwriter = response.getWriter();

		String classificationCol = request.getParameter("ClassCol");
		
		// The lock covers both loading the static classification map and building the report, so
		// one request cannot replace the map while another is still reading it.
		synchronized (OldAnalytics.class)
		{
		// Without ClassCol the map is cleared, so every classification cell prints as null.
		if (classificationCol != null)
			getAllClassifications(classificationCol);
		else
			classification = null;

		// The licence error is written as JSON whatever Format was asked for, and the writer is
		// closed before returning.
		if (!Utils.hasLicence(LicenceType.ENTERPRISE, true, request.getServerName()))
		{
			printwriter.write("{\"error\":\"NEED_TO_UPGRADE_TO_ENTERPRISE_FOR_ANALYTICS\"}");
			printwriter.close();
			return;
		}

		// A missing or unknown Op gives index -1 from indexOf, which lands in the default case.
		switch (OPS.indexOf(op))
		{					
			case 0 : // AnalyseRanks
				strReturn = analyseRanksBadges(html, xml);
				break;

			case 1 : // ProfileProgress
				strReturn = getProfileProgressData(html, xml);
				break;

			default :
				strReturn = "{\"error\":\"Please select a valid operation\"}";
				break;
		}
		}
		
		printwriter.write(strReturn);
		printwriter.flush();
		printwriter.close();			
	}
	
	/**
	 * Looked up from the current engine run on each call; both reports call it once per output row
	 * to set the user-state column.
	 */
	private static HashMap<String,Double> getZeroScores()
	{
		return EngineUtils.getEngineRun().getZeroScores(null);
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one calendar. The date is one year
	 * after the first call, e.g. a first call on day 15 of March gives day 15, month index 2, of
	 * the following year.
	 */
	private static synchronized Calendar getFutureCalendar()
	{
		if (futureCalendar == null)
		{
			futureCalendar = Calendar.getInstance();
			futureCalendar.add(Calendar.YEAR, 1);
		}
		
		return futureCalendar;
	}
	
	/**
	 * Builds the profile-progress report: scores are computed by ProfileProgress from a copy of
	 * the engine's zero-score map, sorted, turned into a percentage of the total and written as
	 * one row per user with name, classification and state. On any exception the error is logged
	 * and the rows built so far are returned without header or footer, since those are only added
	 * at the end.
	 */
	public static String getProfileProgressData(boolean html, boolean xml)
	{
		String funcName = "getProfileProgressData";
		String strReturn = "";
		
		try
		{
			// Get the Profile Progress for all users
			ProfileProgress pp = new ProfileProgress();
			// Copying into a new HashMap keeps any changes made by calculateEveryoneProgress and
			// the later re-sort on the copy instead of on the engine's map.
			HashMap<String, Double> scores = new HashMap<String, Double>(getZeroScores());
			double totalScore = pp.calculateEveryoneProgress(scores);
			
			// Sort the scores in descending order
			scores = (HashMap)MapUtil.sortByValue(scores, -1);
			
			String headerStr = "";
			String footerStr = "";
			
			if (html)
			{
				headerStr = "<table border='1' cellpadding='5px' cellspacing='0px' style='color: #444444;border-collapse: collapse; word-wrap: break-word;'>" +
								"<tr>" +
									"<th>UserKey</th>" +
									"<th>UserName</th>" +
									"<th>UserClassification</th>" +
									"<th>ProfileProgress</th>" +
									"<th>UserState</th>" +
								"</tr>";
				
				footerStr = "</table>";
			}
			
			else if (xml)
			{
				headerStr = "<data>";
				footerStr = "</data>";
			}
			
			else
			{
				headerStr = "UserKey | UserName | UserClass | ProfileProgress | UserState";
			}
			
			for (Map.Entry<String, Double> entry : scores.entrySet())
			{
				String uId = entry.getKey();
				
				Double score = entry.getValue();
				
				score = (score == null) 
						? 0.0 
						:score;

				// Turns the score into a percentage of the total rounded to two decimals: a score
				// of 3 out of a total of 8 gives round(0.375 * 10000) = 3750, then 3750 / 100 =
				// 37.5. A zero total with a zero score gives NaN, which Math.round turns into 0.
				score = (double)(Math.round((score/totalScore) * 10000))/100;
				
				int userState = 0;
				
				// User state is 1 when the user key is present in the engine's zero-score map,
				// otherwise 0.
				if (getZeroScores().containsKey(uId))
					userState = 1;
				
				String userName = EngineUtils.getEngineRun().getUserName(uId);
				
				String userClassification = getClassification(uId);
								
				// In HTML and plain text a null name or classification is written as the text
				// null, because StringBuilder.append prints a null reference that way.
				if (html)
				{
					strReturn = new StringBuilder(strReturn)
						.append("<tr>")
							.append("<td>").append(escapeHtml(uId)).append("</td>")
							.append("<td>").append(escapeHtml(userName)).append("</td>")
							.append("<td>").append(escapeHtml(userClassification)).append("</td>")
							.append("<td>").append(score).append("</td>")
							.append("<td>").append(userState).append("</td>")
						.append("</tr>")
					.toString();
				}
				
				else if (xml)
				{
					if (userClassification != null)
						userClassification = Utils.replaceSplChars(userClassification);
					
					strReturn = new StringBuilder(strReturn)
						.append("<entry>")
							.append("<uId>").append(escapeHtml(uId)).append("</uId>")
							.append("<uName>").append(escapeHtml(userName)).append("</uName>")
							.append("<uClass>").append(userClassification).append("</uClass>")
							.append("<score>").append(score).append("</score>")
							.append("<uState>").append(userState).append("</uState>")
						.append("</entry>")
					.toString();
				}	
				
				else
				{
					strReturn = new StringBuilder(strReturn)
						.append("\n")
							.append(uId).append(" | ")
							.append(userName).append(" | ")
							.append(userClassification).append(" | ")
							.append(score).append(" | ")
							.append(userState)
					.toString();
				}
			}
						
			// Header and footer are wrapped around the rows only after the loop; for text output
			// the footer stays empty.
			strReturn = new StringBuilder(headerStr)
							.append(strReturn)
							.append(footerStr)
							.toString();
		}
		
		catch (Exception e)
		{
			log.logp(Level.SEVERE, clsName, funcName, "Exception:" + e.getLocalizedMessage(), e);
		}		
		
		return strReturn;
	}
	
	/**
	 * Returns null when no classification map was loaded or the user key has no entry.
	 */
	public static String getClassification(String uId)
	{
		if (classification != null)
			return classification.get(uId);
		
		return null;
	}
	
	/**
	 * Replaces the five characters that are special in HTML and XML markup with entity references,
	 * e.g. a<b becomes a&lt;b, and returns null for null input; the output is used both for HTML
	 * cells and XML elements.
	 */
	private static String escapeHtml(String text)
	{
		if (text == null)
			return null;
		
		StringBuilder sb = new StringBuilder(text.length());
		
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			
			switch (c)
			{
				case '<' : sb.append("&lt;"); break;
				case '>' : sb.append("&gt;"); break;
				case '&' : sb.append("&amp;"); break;
				case '"' : sb.append("&quot;"); break;
				case '\'' : sb.append("&#39;"); break;
				default : sb.append(c); break;
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Builds the rank-badge analysis report. Each rank badge element is examined, and each element
	 * child of its first METRICS element is passed to analyseMetric at recursion depth 0; null
	 * results are skipped and the rest are appended in badge and metric order between the header
	 * and footer.
	 */
	public static String analyseRanksBadges(boolean html, boolean xml)
	{
		String funcName = "analyseRanksBadge";
		
		StringBuilder strReturn = new StringBuilder();
		
		String headerStr;
		String footerStr;
			
		if (html)
		{
			headerStr = "<table border='1' cellpadding='5px' cellspacing='0px' style='width: 100%;color: #444444;border-collapse: collapse; word-wrap: break-word;'>" +
						"<tr>" +
							"<th>BadgeName</th>" +
							"<th>BadgeId</th>" +
							"<th>MetricName</th>" +
							"<th>MetricId</th>" +
							"<th>UserName</th>" +
							"<th>UserKey</th>" +
							"<th>UserClassification</th>" +
							"<th>UserState</th>" +
							"<th>Score</th>" +
							"<th>MetricWeight</th>" +
							"<th>DateCreated</th>" +
							"<th>MonthCreated</th>" +
							"<th>YearCreated</th>" +
						"</tr>";
			
			footerStr = "</table>";
		}
		
		else if (xml)
		{
			headerStr = "<data>";
			footerStr = "</data>";
		}
		
		else
		{
			headerStr = "badgeName | badgeId | metricName | metricId | userName | uId | userClass | state | score | weight | dateCreated | monthCreated | yearCreated";
			footerStr = "";
		}
		
		strReturn.append(headerStr);

		// Get the rank badge definitions for analysis
		NodeList bList = KudosAnalytics.getAllBadgeDefs("$LANG.TYPE_RANKS");
				
		for (int i = 0; i < bList.getLength(); i++)
		{
			Node bNode = bList.item(i);
				
			if (bNode.getNodeType() != Node.ELEMENT_NODE)
				continue;
			
			Element bElement = (Element)bNode;
				
			String badgeType = Utils.getTagValue("BADGETYPE", bElement);
			String badgeId   = bElement.getAttribute("id");
			String badgeName = Utils.getTagValue("NAME", bElement); 
				
			// Badges whose BADGETYPE is not the ranks type are skipped even if the lookup returned
			// them.
			if (!badgeType.equals("$LANG.TYPE_RANKS"))
				continue;
				
			NodeList mList = bElement.getElementsByTagName("METRICS").item(0).getChildNodes();
			
			// A badge whose METRICS element has no children is logged and left out of the report.
			if (mList.getLength() == 0)
			{
				log.logp(Level.SEVERE, clsName, funcName, "No metrics are defined for badge: " + badgeId);
				continue;	
		    }
			
			for (int j = 0; j < mList.getLength(); j++)
			{
				Node mNode = mList.item(j);
					
				if (mNode.getNodeType() != Node.ELEMENT_NODE)
					continue;
					
				Element metric = (Element)mNode;
				
				StringBuilder metricData = analyseMetric(0, metric, badgeId, false, badgeName, html, xml);
				
				if (metricData != null)
					strReturn.append(metricData);
			}
		}
		
		strReturn.append(footerStr);
		
		return strReturn.toString();
	}
	
	/**
	 * Produces the report rows for one badge metric. A metric with sub-metrics is not queried
	 * itself; its rows are the concatenated rows of its sub-metrics, analysed recursively.
	 * Otherwise a query is built, run against the metric's data source, and each result row
	 * becomes one output row. Returns null when the metric definition is missing, is a rank
	 * aggregate, or has no data source or SQL; callers skip null. Other exceptions are logged and
	 * the rows built up to that point are returned.
	 */
	public static StringBuilder analyseMetric(int recurseCount, 
											 Element badgeMetricDef, 
											 String badgeId, 
											 boolean isSubMetric,
											 String badgeName,
											 boolean html,
											 boolean xml)
	{		
		String funcName = "analyseMetric";
		StringBuilder metricData = new StringBuilder();
		
		String metricId = Utils.getTagValue("IDENTITY", badgeMetricDef);
		
		try
		{			
			int i, j;
			
			// The depth is counted before the recursion check, so a chain of sub-metrics stops
			// once this count reaches 1000 and the deeper sub-metrics are only logged.
			recurseCount++;
			
			Connection connection 		= null;
			ResultSet resultset 		= null;
			Statement statement 		= null;
			
			// An empty WEIGHT gives 0.0, which makes every score from this metric zero; weight 2.5
			// with a count of 4 gives a score of 10.0.
			String weightStr			= Utils.getTagValue("WEIGHT", badgeMetricDef);
			double weight 				= (weightStr.length() > 0) 
											? Double.parseDouble(weightStr) 
											: 0.0;
			
			Element metric = EngineUtils.getMetricDef(metricId);
			
			// Ensure the metric exists
			if (metric == null)
			{
				String strLog = "Could not find any metric with ID - " + metricId;
				log.logp(Level.SEVERE, clsName, funcName, strLog);
				return null;				
			}
			
			// If the metric has no SUBMETRICDEFINITION element, item(0) returns null and the
			// NullPointerException is caught below, so the method returns the empty builder.
			NodeList subMetrics = metric.getElementsByTagName("SUBMETRICDEFINITION").item(0).getChildNodes();
			
			String metricType 	= Utils.getTagValue("TYPE", metric);
			
			String metricName 	= Utils.getTagValue("NAME", metric);
			
			if (xml)
				metricName = Utils.replaceSplChars(metricName);
			
			if (metricType.equals("$LANG.METRIC_TYPE_RANK_AGGREGATE"))
			{
				String strLog = "Skipping Rank Aggregate metric " + metricId + " for badge " + badgeId;
				log.logp(Level.FINE, clsName, funcName, strLog);
				return null;
			}
			
			if (subMetrics.getLength() != 0)
			{
				for (i = 0; i < subMetrics.getLength(); i++)
				{
					Node subMetric = subMetrics.item(i);
					
					if (subMetric.getNodeType() != Node.ELEMENT_NODE)
						continue;
					
					Element subMetricElement = (Element)subMetric;
					
					// Recursively analyse submetric
					if (recurseCount < 1000)
					{
						StringBuilder subMetricData = analyseMetric(recurseCount, subMetricElement, badgeId, false, badgeName, html, xml);
						
						if (subMetricData != null)
							metricData.append(subMetricData);
					}
					
					else
					{
						String strLog = "Exceeded Max_Recursion_Count. Current Metric : " + metricId;
						log.logp(Level.SEVERE, clsName, funcName, strLog);
					}
				}
				return metricData;
			}
			
			else
			{				
				String sql = "";
				boolean foundTimeFilter = false;
				
				try
				{
					if (metricType.equals("$LANG.METRIC_TYPE_BASE"))
					{
						String filterSql 	= "";
						String groupByClause = "";
						
						String metricContentIdsStr	= Utils.getTagValue("CONTENT_IDS", metric);
						
						// An empty CONTENT_IDS still counts as one content id: the fallback array
						// holds a single null element, so numMetricContentIds is 1. The count goes
						// to both filter builders, which check filters against it.
						String metricContentIds[]	= (metricContentIdsStr.length() > 0) 
														? metricContentIdsStr.split(",") 
														: new String[1];
							
						int numMetricContentIds = metricContentIds.length;
						
						NodeList filterList = badgeMetricDef.getElementsByTagName("FILTERS");
						
						// Check if filters are defined or not
						if (filterList != null && filterList.getLength() > 0)
						{
							filterList = filterList.item(0).getChildNodes();
							
							if (filterList.getLength() > 0)
							{
								// Get the filters
								for (j = 0; j < filterList.getLength(); j ++)
								{
									Node fNode = filterList.item(j);
									
									if (fNode.getNodeType() != Node.ELEMENT_NODE)
										continue;
									
									Element filter = (Element)fNode;
									
									Element filterDef = EngineUtils.getFilterDef(filter.getAttribute("id"));
									
									if (filterDef == null)
									{
										log.logp(Level.INFO, clsName, funcName, 
												"No filter def found for filterId:" + filter.getAttribute("id"));
										
										continue;
									}
									
									String type 		= Utils.getTagValue("TYPE", filterDef);
									
									String filterName 	= Utils.getTagValue("NAME", filterDef);
									
									if (xml)
										filterName = Utils.replaceSplChars(filterName);
									
									// Time filters add an inner join on the rewritten filter query
									// and switch the query to per-date grouping; other filters,
									// except community filters, add SQL through
									// Utils.buildFilterSQL and append their name to the metric
									// name, e.g. metric Posts with filter Blogs becomes Posts |
									// Blogs.
									if (type.equals("$LANG.FILTER_TYPE_TIME"))
									{
										foundTimeFilter = true;
										filterSql += buildTimeFilterSQL(filter, filterDef, numMetricContentIds, metricId);
									}
									
									// Community filters are skipped
									else if (!type.equals("$LANG.FILTER_TYPE_COMMUNITY"))
									{
										filterSql += Utils.buildFilterSQL(filter, null, filterDef, j, numMetricContentIds, metricId);
										metricName = new StringBuilder(String.valueOf(metricName))
															.append(" | ")
															.append(filterName).toString();
									}
								}
							}
						}
						
						// With a time filter the select list includes the filter date split into
						// date, month and year, so results are grouped per user per day; without
						// one there is a single row per user and placeholder dates are filled in
						// later.
						if (foundTimeFilter)
						{
							sql = buildBaseSqlForAnalysis(metric);
							
							groupByClause = 
									" Group By Recipient_KEY, Date(timeFilter.filterDate), Month(timeFilter.filterDate), Year(timeFilter.filterDate)";
						}
						
						else
						{
							sql = Utils.buildBaseSql(metric);
							
							groupByClause = " Group By Recipient_KEY";
							
							log.logp(Level.FINE, clsName, funcName, 
									"No time filter defined for metric " + metricId + " for badge " + badgeId + ". " );
						}
						
						// The final order is base select, then filter joins and clauses, then the
						// group by, e.g. Select ... From (base) Content Inner Join (filter)
						// timeFilter On ... Group By Recipient_KEY, Date(...), Month(...),
						// Year(...).
						sql = new StringBuilder(String.valueOf(sql))
									.append(filterSql)
									.append(groupByClause)
									.toString();
					}
					
					else
					{
						log.logp(Level.FINE, clsName, funcName, 
								"Found non-base metric " + metricId + " for badge " + badgeId + ".  - ");
						
						// Non-base metrics run their SCORESQL as written, so that SQL must itself
						// return the Recipient_KEY and Score columns read below; such metrics
						// never set foundTimeFilter and get placeholder dates.
						sql = Utils.getTagValue("SCORESQL", metric);
					}
					
					String dsName = Utils4.getDataSourceName(Utils.getTagValue("SCORESQLDATASOURCE", metric));
		
					if (dsName == null || dsName.length() == 0)
					{
						log.logp(Level.SEVERE, clsName, funcName, "No datasource is defined for metric " + metricId + ". Aborting analysis");
						return null;
					}
	
					DataSource metricDataSource = (DataSource) BadgeEngine.getContext().lookup(dsName);
					
					connection = metricDataSource.getConnection();
					
					// The early return below happens after the connection is opened; the finally
					// block still closes it.
					statement = connection.createStatement();
					
					// Abort metrics with no SQLs defined
					if (sql == null || sql.length() == 0)
					{
						log.logp(Level.SEVERE, clsName, funcName, 
								"No SQL is defined for metric " + metricId + ". Aborting calculation");
						return null;
					}
					
					// Replace all the special characters 
					sql = Utils.replaceSplChars(sql);					
					sql = Utils.parseDBSpecificSQL(sql);
					
					// Check the recipient key inputted in this definition
					String recipientKey = Utils.getTagValue("RECIPIENT_KEY", metric);
					
					// Only PROF_KEY is taken as the user key as it is; any other recipient key is
					// mapped to it per row, and rows that cannot be mapped are dropped.
					boolean isDefaultKey = recipientKey.equals("PROF_KEY");
						
					resultset = statement.executeQuery(sql);
		
					String uId = null;
					String dateCreated = null; 
					String monthCreated = null;
					String yearCreated = null;
										
					while (resultset.next())
					{
						uId = resultset.getString("Recipient_KEY");
						
						// Time-filtered rows carry their own date columns; for the others, the
						// placeholder is built once, on the first row, because the three variables
						// then stay non-null for later rows.
						if (foundTimeFilter)
						{
							dateCreated = resultset.getString(DATE_CREATED);
							monthCreated = resultset.getString(MONTH_CREATED);
							yearCreated = resultset.getString(YEAR_CREATED);
						}
						
						else if (dateCreated == null || monthCreated == null || yearCreated == null)
						{
							// Calendar.MONTH is zero-based, hence the + 1; the date is written as
							// day/month/year.
							int date = getFutureCalendar().get(Calendar.DATE);
							int month = getFutureCalendar().get(Calendar.MONTH) + 1;
							int year = getFutureCalendar().get(Calendar.YEAR);
							
							dateCreated = new StringBuilder().append(date).append("/").append(month).append("/").append(year).toString();
							monthCreated = new StringBuilder().append(month).toString();
							yearCreated = new StringBuilder().append(year).toString();
						}
						
						// Score is read as an int and multiplied by the weight from the badge's
						// metric definition.
						int metricCount = resultset.getInt("Score");
						
						double score = weight * metricCount;
						
						if (!isDefaultKey)
						{
							// Get the default recipient key
							uId = EngineUtils.getEngineRun().mapKey(uId, recipientKey);
							
							// Unable to map recipient key for user
							if (uId == null)
								continue;
						}	
						
						int userState = 0;
						
						if (getZeroScores().containsKey(uId))
							userState = 1;
						
						String userName = EngineUtils.getEngineRun().getUserName(uId);
						
						String userClassification = getClassification(uId);
						
						if (xml && userClassification != null)
							userClassification = Utils.replaceSplChars(userClassification);
						
						String recordData;
						
						if (html)
						{
							recordData = new StringBuilder()
											.append("<tr>")
												.append("<td>").append(escapeHtml(badgeName)).append("</td>")
												.append("<td>").append(escapeHtml(badgeId)).append("</td>")
												.append("<td>").append(escapeHtml(metricName)).append("</td>")
												.append("<td>").append(escapeHtml(metricId)).append("</td>")
												.append("<td>").append(escapeHtml(userName)).append("</td>")
												.append("<td>").append(escapeHtml(uId)).append("</td>")
												.append("<td>").append(escapeHtml(userClassification)).append("</td>")
												.append("<td>").append(userState).append("</td>")
												.append("<td>").append(score).append("</td>")
												.append("<td>").append(weight).append("</td>")
												.append("<td>").append(escapeHtml(dateCreated)).append("</td>")
												.append("<td>").append(escapeHtml(monthCreated)).append("</td>")
												.append("<td>").append(escapeHtml(yearCreated)).append("</td>")
											.append("</tr>")
											.toString();
						}
						
						else if (xml)
						{
							recordData = new StringBuilder()
											.append("<entry>")
												.append("<bName>").append(escapeHtml(badgeName)).append("</bName>")
												.append("<bId>").append(badgeId).append("</bId>")
												.append("<mName>").append(metricName).append("</mName>")
												.append("<mId>").append(metricId).append("</mId>")
												.append("<uName>").append(escapeHtml(userName)).append("</uName>")
												.append("<uId>").append(escapeHtml(uId)).append("</uId>")
												.append("<uClass>").append(userClassification).append("</uClass>")
												.append("<uState>").append(userState).append("</uState>")
												.append("<score>").append(score).append("</score>")
												.append("<weight>").append(weight).append("</weight>")
												.append("<date>").append(dateCreated).append("</date>")
												.append("<month>").append(monthCreated).append("</month>")
												.append("<year>").append(yearCreated).append("</year>")
											.append("</entry>")
											.toString();
						}
						
						else
						{
							recordData = new StringBuilder()
											.append("\n")
												.append(badgeName).append(" | ")
												.append(badgeId).append(" | ")
												.append(metricName).append(" | ")
												.append(metricId).append(" | ")
												.append(userName).append(" | ")
												.append(uId).append(" | ")
												.append(userClassification).append(" | ")
												.append(userState).append(" | ")
												.append(score).append(" | ")
												.append(weight).append(" | ")
												.append(dateCreated).append(" | ")
												.append(monthCreated).append(" | ")
												.append(yearCreated)
											.toString();
						}
								
						metricData.append(recordData);
					}
				}
				
				catch (SQLException e)
				{
					// Logs the full SQL with the failure; rows appended before the failure stay in
					// metricData and are returned.
					String strLog = "Exception - Metric -" + metricId +  ", <" + e.getLocalizedMessage() + "> SQL:" + sql;
					log.logp(Level.SEVERE, clsName, funcName, strLog, e);
				}
				
				finally
				{
					// Runs on every exit from the inner try, including the early null returns; a
					// SQLException thrown while closing is caught by the outer handler.
					if (resultset != null)
						resultset.close();
					
					if (statement != null)
						statement.close();
					
					if (connection != null)
						connection.close();
				}
			}			
		}
		
		catch (SQLException e)
		{
			String strLog = "2. Exception - Metric -" + metricId +  ", <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}
		
		catch (NullPointerException e)
		{
			String strLog = "NullPointerException - Metric -" + metricId +  ", <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}
		
		catch (Exception e)
		{
			String strLog = "3. Exception - Metric -" + metricId +  ", <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}
		
		return metricData;
	}
	
	/**
	 * Wraps the metric's SCORESQL as a subquery aliased Content and selects, per recipient, a
	 * count of ContentID (or a sum for the SUM sub-type) plus the date, month and year of
	 * timeFilter.filterDate. The timeFilter alias is only defined by the join that
	 * buildTimeFilterSQL appends, so the result is only usable together with that join. Returns
	 * null if building fails.
	 */
	public static String buildBaseSqlForAnalysis(Element metricDef)
	{
		String funcName = "buildBaseSqlForAnalysis";
		
		String sql = null;
		
		try
		{
			String subType 	= Utils.getTagValue("SUBTYPE", metricDef);
			
			// Every sub-type other than SUM counts rows.
			boolean isCount = true;
			
			if (subType.equals("$LANG.SUB_TYPE_SUM"))
				isCount = false;
			
			String baseSql = Utils.getTagValue("SCORESQL", metricDef);
			
			sql = new StringBuilder()
							.append("Select Content.").append("Recipient_KEY").append(", ")
							.append(isCount ? "Count(Content." : "Sum(Content.")
								.append("ContentID").append(") As ")
								.append("Score").append(",")
							
							.append(new StringBuilder(" Date(timeFilter.filterDate) as ").append(DATE_CREATED).append(",").toString())
							.append(new StringBuilder(" Month(timeFilter.filterDate) as ").append(MONTH_CREATED).append(",").toString())
							.append(new StringBuilder(" Year(timeFilter.filterDate) as ").append(YEAR_CREATED).toString())
							
							.append(" From (").append(baseSql).append(") ").append("Content")
							.toString();
		}
		
		catch (Exception e)
		{
			log.logp(Level.SEVERE, clsName, funcName, e.getLocalizedMessage(), e);
		}
		
		return sql;		
	}
	
	/**
	 * Builds the inner join that ties the metric's Content rows to the rewritten time-filter query
	 * on matching content id columns. Returns an empty string, adding no join, when the filter
	 * lists more content ids than the metric has, e.g. a filter with ids 1,2 against a metric with
	 * one id.
	 */
	public static String buildTimeFilterSQL(Element badgeFilter, Element filter, int metricNumContentIds, String metricId)
	{
		String funcName = "buildTimeFilterSQL";
		
		String filterId 	= badgeFilter.getAttribute("id");
		String filterSQL	= Utils.getTagValue("SCORESQL", filter);
		
		String filterContentIdsStr	= Utils.getTagValue("CONTENT_IDS", filter);
		String filterContentIds[]	= (filterContentIdsStr.length() > 0) 
											? filterContentIdsStr.split(",") 
											: new String[1];
		
		if (metricNumContentIds < filterContentIds.length)
		{
			log.logp(Level.SEVERE, clsName, "buildTimeFilterSQL", "Exception: Filter " + filterId + " not applicable to metric " + metricId + ". Invalid number of Content Ids.");
			return "";
		}
		
		filterSQL = Utils.replaceSplChars(filterSQL);
		
		// getFilterTimeSQL returns null when the filter SQL cannot be parsed or has no timestamp
		// condition; that is logged and the join is still built.
		String filterSQLParsed = getFilterTimeSQL(filterSQL);
		
		if (filterSQLParsed == null)
			log.logp(Level.SEVERE, clsName, funcName, "Error FilterTimeSql is null for :" + filterSQL);
		
		String sql = new StringBuilder(" Inner Join (").append(filterSQLParsed).append(") timeFilter").toString();
		
		String sqlOnClause = "";
		
		// For filter ids 12, blank, 7 the loop gives On Content.ContentID = timeFilter.ContentID,
		// skips the blank, then adds And Content.ContentID3 = timeFilter.ContentID3; the column
		// number follows the position in the list, not the count of joined columns.
		for (int i = 0; i < filterContentIds.length; i++)
		{
			// Blank ids are skipped; a missing id still joins on the default column
			if (filterContentIds[i] != null && filterContentIds[i].trim().length() == 0)
				continue;
			
			String contentId = "ContentID";
			String connector = "On";
			
			if(sqlOnClause.length() > 0)
				connector = "And";
		
			// Columns after the first are numbered ContentID2, ContentID3, ...
			if (i > 0)
				contentId = new StringBuilder(contentId).append(i+1).toString();
			
			sqlOnClause = new StringBuilder(sqlOnClause).append(" ")
														.append(connector).append(" Content.")
														.append(contentId).append(" = timeFilter.")
														.append(contentId)
														.toString();
		}
	
		sql = new StringBuilder(sql).append(sqlOnClause).toString();
		
		return sql;
	}
	
	/**
	 * Rewrites a time filter's SQL so it selects its timestamp column as filterDate instead of
	 * testing it. A WHERE condition comparing something that contains timestamp (in any case)
	 * gives the column on its other side and is removed; the remaining conditions are kept and
	 * joined with AND. Returns null when the pattern does not match or no such condition exists.
	 */
	public static String getFilterTimeSQL(String filterSQL)
	{
		String funcName = "getFilterTimeSQL";
		
		String resultSQL = null;
		
		try
		{
			// Group 1 is the select list of expr as alias pairs, group 3 the FROM text, which
			// cannot span lines because . excludes line breaks, and group 4 everything after
			// WHERE; since group 4 is greedy, a Group By stays inside it.
			String search = "Select([\\s]+([^\\s]+[\\s]+as[\\s]+[^\\s,]+[,\\s]+)+)From[\\s]+(.*)[\\s]+WHERE([\\s\\S]*)(Group By )*";
			Pattern p = Pattern.compile(search, Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(filterSQL);
				
			if (m.find())
			{
				// With CASE_INSENSITIVE, this matches the word "and" in any letter case.
				Pattern andPattern = Pattern.compile("\\bAND\\b", Pattern.CASE_INSENSITIVE);
				Pattern eqnPattern = Pattern.compile("[<>=]+", Pattern.CASE_INSENSITIVE);				
					
				String whereClause = m.group(4);
				// E.g. for Select c.id as ContentID From posts c WHERE c.created > LAST_TIMESTAMP
				// AND c.type = 1 the conditions are c.created > LAST_TIMESTAMP and c.type = 1; the
				// first yields c.created as filterDate and the result is Select  c.id as ContentID
				// , c.created as filterDate From posts c Where  c.type = 1.
				String[] wheresArray = andPattern.split(whereClause);
				
				String timestampFlag = "TIMESTAMP".toLowerCase();
				
				String finalWhere = "";
				String selectTimeColumn = "";
					
				for (String where : wheresArray)
				{
					// A condition that does not split into exactly two sides, such as one with no
					// comparison operator, is kept unchanged.
					String whereParts[] = eqnPattern.split(where);
					
					if (whereParts.length == 2)
					{
						String before = whereParts[0].trim();
						String after = whereParts[1].trim();
						
						String columnName = null;
				
						if (before.toLowerCase().indexOf(timestampFlag) != -1)
							columnName = after;
						
						else if (after.toLowerCase().indexOf(timestampFlag) != -1)
							columnName = before;
						
						else
							finalWhere = new StringBuilder(finalWhere)
												.append(finalWhere.length() > 0 ? " AND " : "")
												.append(where).toString();
								
						// Only the first timestamp column found is used; later timestamp
						// conditions are still removed from the WHERE clause.
						if (columnName != null && columnName.length() > 0 && selectTimeColumn.length() == 0)
							selectTimeColumn = new StringBuilder(columnName).append(" as filterDate").toString();
					}
					
					else
					{
						finalWhere = new StringBuilder(finalWhere)
											.append(finalWhere.length() > 0 ? " AND " : "")
											.append(where).toString();
					}
				}
				
				if (selectTimeColumn.length() > 0)
				{
					resultSQL = new StringBuilder()
									.append("Select ")
										.append(m.group(1)).append(", ")
										.append(selectTimeColumn)
									.append(" From ")
										.append(m.group(3))
									.append(finalWhere.length() > 0 ? new StringBuilder(" Where ").append(finalWhere).toString() : "")
									.toString();
				}
			}
			
			else
				log.logp(Level.INFO, clsName, funcName, "Could not parse SQL:" + filterSQL);
		}
		
		catch (Exception e)
		{
			String strLog = "2. Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}	
		
		return resultSQL;
	}
	
	/**
	 * Fills the static classification map with one entry per PROF_KEY from EMPINST.EMPLOYEE,
	 * taking the value from the requested column; if a key repeats, the last row read wins. On a
	 * rejected column name or a query error the map stays empty or partly filled, not null, so
	 * lookups return null for missing users.
	 */
	private void getAllClassifications(String classificationCol)
	{
		String funcName = "getAllClassifications";
		
		// The map is replaced before validation, so a rejected column still discards the previous
		// request's map.
		classification = new HashMap<String, String>(Utils.getNumOfEmployees());
		
		// The column name is put into the query text, so only a plain identifier is accepted
		if (!classificationCol.matches("[A-Za-z_][A-Za-z0-9_]*"))
		{
			log.logp(Level.SEVERE, clsName, funcName, "Invalid classification column");
			return;
		}
		
		try
		{
			Connection connection = null;
			Statement statement = null;
			ResultSet resultset = null;

			try
			{
				connection = Utils.getConnection();
				
				statement = connection.createStatement();
				
				String sql = new StringBuilder()
							.append("Select PROF_KEY, ").append(classificationCol)
							.append(" From ").append("EMPINST.EMPLOYEE")
							.toString();
										
				resultset = statement.executeQuery(sql);
	
				while (resultset.next())
					classification.put(resultset.getString(1), resultset.getString(2));
			}
			
			catch (Exception e)
			{
				String strLog = "Exception <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e);
			}	
			
			finally
			{
				// A SQLException from closing is caught by the outer handler and logged.
				if (resultset != null)
					resultset.close();
				
				if (statement != null)
					statement.close();
				
				if (connection != null)
					connection.close();
			}
		}
		
		catch (SQLException e)
		{
			String strLog = "2. Exception <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}
	}
}
