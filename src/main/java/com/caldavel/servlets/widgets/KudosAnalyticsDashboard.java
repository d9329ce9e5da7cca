package com.caldavel.servlets.widgets;

import com.caldavel.licence.model.LicenceType;
import com.caldavel.utils.UserUtils;
import com.caldavel.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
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

/**
 * Servlet implementation class KudosAnalyticsDashboard
 */
@SuppressWarnings("javadoc")
public class KudosAnalyticsDashboard extends HttpServlet implements Servlet {
	private static final long serialVersionUID = 1L;
	private static final String clsName = "Kudos_KudosAnalyticsDashboard";

	/**
	 * Levels of grouping reports
	 */
	private enum ReportLevel {
		USER ("user"), COMMUNITY ("community"), ADMIN ("admin");
		private String defParam;
		ReportLevel (String defParam) {
			setDefParam(defParam);
		}
		public void setDefParam(String defParam) {
			this.defParam = defParam;
		}
		public String getDefParam() {
			return this.defParam;
		}
	}
	private static final Logger log	= Logger.getLogger("com.caldavel.servlets.servlets.KudosAnalyticsDashboard");

	private static final String REPORT_INSTANCE_DEFINITIONS_FILE	= "AnalyticsReportInstances.js";

	private DataSource datasource = null;
	
	private static Map<ReportLevel, JSONArray> reportInstancesByLevel = null;
	private static boolean kudosLicenceFoundLastTime = false;
	private static boolean analyticsLicenceFoundLastTime = false;

	private static final List<String> OPS = Arrays.asList("Create", "Retrieve", "Update", "Delete", "Max");
	private static final List<String> CHECK_AUTH_OPS = Arrays.asList("Create", "Delete");

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public KudosAnalyticsDashboard() {
		super();
	}

	/**
	 * Initialise servlet
	 * 
	 * @see Servlet#init(ServletConfig)
	 */
	@Override
	public void init() throws ServletException
	{
		super.init();
	}

	/**
	 * Handle GET requests
	 * @param request	current http request
	 * @param response	current http response
	 * @throws ServletException	exceptions
	 * @throws IOException	exceptions
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		final String funcName = "doGet";
		String Op = "";
		String commId = "";
		String id = "";
		String strReturn = "";

		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/html; charset=UTF-8");

		Writer out = response.getWriter();

		if (datasource == null) {
			datasource = Utils.getDataSource();
			if (datasource == null) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not get Profiles Data Source.");
				return;
			}
		}

		Op = request.getParameter("Op");
		commId = request.getParameter("CommunityId");

		if ((CHECK_AUTH_OPS.contains(Op) || ("Update".equals(Op) && commId != null && commId.length() > 0)) && !UserUtils.isAllowedToRequest(request, null, commId)) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "You are not authorised to perform this request");
			log.logp(Level.WARNING, clsName, funcName, "Current User '" + UserUtils.getCurrentUserProfGUID() +
					"' not authorised to access Op '" + Op + "' for communityId: " + commId);
			return;
		}

		id = request.getParameter("Id");
		switch (OPS.indexOf(Op)) {
		case 2: //Update
			String cont = request.getParameter("Content");
			strReturn = updateDashboard(id, cont, commId);
			break;
		case 1: //Retrieve
			boolean isAdmin = Boolean.parseBoolean(request.getParameter("isAdmin"));
			strReturn = getMyDashboardData(id, commId, isAdmin).toString();
			break;
		case 3: //Delete
			strReturn = delDashboard(id, commId);
			break;
		case 4: //Max			
			strReturn = getMaxId();
			break;
		default:
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid operation");
			return;
		}

		out.write(strReturn);
		out.flush();
		out.close();
	}

	/**
	 * Handle POST requests
	 * @param request	current http request
	 * @param response	current http response
	 * @throws ServletException	exceptions
	 * @throws IOException	exceptions
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		doGet(request, response);
	}

	/**
	 * Create a community based dashboard
	 * @param id	dashboard id
	 * @param cont	dashboard content
	 * @param commId	community the dashboard belongs to
	 * @return	the number of rows created in the database
	 */
	private int createCommunityDashboard(String id, String cont, String commId)
	{
		final String funcName = "createCommunityDashboard";
		int responseNum = 0;
		if (id == null || cont == null || id.length() == 0 || cont.length() == 0 || commId == null || commId.length() == 0) {
			return responseNum;
		}

		try {
			Connection connection = null;
			PreparedStatement ps1 = null;
			try {
				connection = Utils.getConnection();
				final String sql = "Insert Into EMPINST.PROFILE_EXTENSIONS (PROF_KEY, PROF_PROPERTY_ID, PROF_EXT_KEY, PROF_VALUE_EXTENDED) Values(?, ?, ?, ?)";

				ps1 = connection.prepareStatement(sql);
				ps1.setString(1, "KudosAnalyticsDashboardInstance");
				ps1.setString(2, id);
				ps1.setString(3, commId);

				byte[] contentBytes = cont.getBytes("UTF-8");
				ps1.setBinaryStream(4, new ByteArrayInputStream(contentBytes), contentBytes.length);
				responseNum = ps1.executeUpdate();
			} catch (Exception e)
			{
				log.logp(Level.SEVERE, clsName, funcName,
						"Exception:" + e.getLocalizedMessage(), e);
			} finally
			{
				if (ps1 != null)
					ps1.close();
				if (connection != null) 
					connection.close();
			}
		} catch (SQLException e)
		{
			log.logp(Level.SEVERE, clsName, funcName, "exception:" + e.getLocalizedMessage(), e);
		}

		return responseNum;

	}

	/**
	 * Get report rendering data
	 * @param id	widget instance id
	 * @param commId	community id
	 * @param isAdminCommunity true if the widget is displayed on an admin community
	 * @return	data object for rendering the registered reports
	 */
	private JSONObject getMyDashboardData(String id, String commId, boolean isAdminCommunity)
	{
		final String funcName = "getDashboardData";
		JSONObject data = new JSONObject();
		try {
			boolean applicable = getDashboardApplicable(commId, isAdminCommunity);
			data.put("widgetApplicableToUser", applicable);
			if (applicable) {
				data.put("availableReports", getAvailableReports(commId, isAdminCommunity));
				if (commId == null || commId.length() == 0) {// only need instance data for the hosted home page:
					data.put("instanceData", getDashboardInstance(id, commId));
				}
			}
		} catch (JSONException e) {
			log.logp(Level.SEVERE, clsName, funcName, "exception:" + e.getLocalizedMessage(), e);
		}

		return data;
	}
	
	/**
	 * Determine if dashboard applicable
	 * @param commId	community id
	 * @param isAdminCommunity
	 * @return true if the widget is applicable
	 */
	private boolean getDashboardApplicable(String commId, boolean isAdminCommunity) {
		boolean applicable = true;
		if (commId == null || commId.isEmpty()) {
			// if on hosted home page the user is logged in so always applicable
		} else {
			// check the user has access to the community:
			applicable = UserUtils.hasAccessToCommunityAnalytics(commId, isAdminCommunity);
		}
		return applicable;
	}

	/**
	 * Get all the report definitions available to the current user
	 * Cache the results in a static map
	 * @param reqLevel	requested level of report
	 * @return	the available report definitions to the current user of the requested type
	 */
	private synchronized static JSONArray getReportInstancesDefs(ReportLevel reqLevel) {
		final String funcName = "getReportInstancesDefs";
		boolean kudosLicenceFoundThisTime = Utils.hasLicence(LicenceType.ENTERPRISE, false);
		boolean analyticsLicenceFoundThisTime = Utils.hasLicence(LicenceType.ENTERPRISE, true);

		if (kudosLicenceFoundLastTime != kudosLicenceFoundThisTime || analyticsLicenceFoundLastTime != analyticsLicenceFoundThisTime) {
			// if licence status changed from last time must reevaluate the stored reports below:
			reportInstancesByLevel = null;
			kudosLicenceFoundLastTime = kudosLicenceFoundThisTime;
			analyticsLicenceFoundLastTime = analyticsLicenceFoundThisTime;
		}

		if (reportInstancesByLevel == null || !reportInstancesByLevel.containsKey(reqLevel)) {
			reportInstancesByLevel = new EnumMap<ReportLevel, JSONArray>(ReportLevel.class);
			for (ReportLevel level : ReportLevel.values()) {
				reportInstancesByLevel.put(level, new JSONArray());
			}

			JSONArray allReports = Utils.getJSONArrayFromFile(REPORT_INSTANCE_DEFINITIONS_FILE);
			for (int i = 0; i < allReports.length(); i++) {
				try {
					JSONObject reportInstance = allReports.getJSONObject(i);
					boolean enabled = reportInstance.optBoolean("enabled", true);
					String reportInstanceCategory = reportInstance.optString("category");
					boolean kudosRelated = reportInstanceCategory.equals("kudos");
					// ignore reports disabled, or if not licensed for the report type
					if (!enabled || (!kudosLicenceFoundThisTime && kudosRelated) || (!analyticsLicenceFoundThisTime && !kudosRelated)) {
						continue;
					}
					JSONObject access = reportInstance.optJSONObject("access");
					for (ReportLevel level : ReportLevel.values()) {// discover which levels of reports to show based on configured settings and which reports are enabled
						if ((access == null) || access.optBoolean(level.getDefParam())) {
							reportInstancesByLevel.get(level).put(reportInstance);
						}
					}
				} catch (JSONException e) {
					log.logp(Level.SEVERE, clsName, funcName, e.getLocalizedMessage(), e);
				}
			}
		}
		return reportInstancesByLevel.get(reqLevel);
	}

	/**
	 * Get report definitions for the current user
	 * @param commId	community id
	 * @param isAdminCommunity - true if the current community is an admin community
	 * @return	an array of available registered reports
	 */
	private JSONArray getAvailableReports(String commId, boolean isAdminCommunity) {
		final String funcName = "getAvailableReports";
		JSONArray availableReports = new JSONArray();
		try {
			if (commId == null || commId.isEmpty()) {//get the standard set of reports for my community if on the hosted home page
				String userId = UserUtils.getCurrentUserProfGUID();
				if (userId != null && !userId.isEmpty()) {
					availableReports = getReportInstancesDefs(ReportLevel.USER);
				}
			} else {//get the reports for the community if not the hosted home page
				ReportLevel requestedLevel = UserUtils.isAdminCommunity(commId, isAdminCommunity) ? ReportLevel.ADMIN : ReportLevel.COMMUNITY;
				availableReports = getReportInstancesDefs(requestedLevel);
			}
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, e.getLocalizedMessage(), e );
		}
		return availableReports;
	}

	/**
	 * Get the saved dashboard
	 * @param id	id of dashboard to retrieve
	 * @param communityId	community id
	 * @return	JSON representation of dashboard
	 * @throws JSONException	exceptions
	 */
	public String getDashboardInstance(String id, String communityId) throws JSONException {
		final String funcName = "getDashboard";
		String jsonStr = "";
		try {
			Connection connection = null;
			PreparedStatement ps1 = null;
			ResultSet rs1 = null;
			try {
				boolean isCommunity = (communityId != null && communityId.length() > 0);
				if (isCommunity) {
					connection = Utils.getConnection();
					final String sql = "Select PROF_VALUE_EXTENDED as content From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = ? and PROF_PROPERTY_ID = ?";

					ps1 = connection.prepareStatement(sql);
					ps1.setString(1, "KudosAnalyticsDashboardInstance");
					ps1.setString(2, id);

					rs1 = ps1.executeQuery();
					if (rs1.next()) {
						Blob contentBlob = rs1.getBlob("content");
						if(contentBlob != null && contentBlob.length()>0) {
							final String tmpContent = new String(contentBlob.getBytes(1, (int)contentBlob.length()), "UTF-8");
							jsonStr = tmpContent;
						}
					}
				} else {
					connection = Utils.getDataSource("homePageDataSource").getConnection();
					final String sql = "Select WIDGET_SETTING as content From HOMEPAGE.HP_WIDGET_INST Where WIDGET_INST_ID = ?";

					ps1 = connection.prepareStatement(sql);
					ps1.setString(1, id);

					rs1 = ps1.executeQuery();
					if (rs1.next()) {
						final String tmpContent = rs1.getString("content");
						if (tmpContent != null) {
							jsonStr = tmpContent;
						}
					}
				}
			} catch (Exception e)
			{
				log.logp(Level.SEVERE, clsName, funcName, "exception:" + e.getLocalizedMessage(), e);
			} finally
			{
				if (rs1 != null)
					rs1.close();
				if (ps1 != null)
					ps1.close();
				if (connection != null)
					connection.close();
			}
		} catch (SQLException e) {
			log.logp(Level.SEVERE, clsName, funcName, "exception:" + e.getLocalizedMessage(), e);
		}

		return jsonStr;
	}

	/**
	 * Update a dashboard
	 * @param id						dashboard id
	 * @param contentStr				dashboard content
	 * @param communityId				community the dashboard belongs to.
	 * @return	JSON string with a success or error message
	 */
	private String updateDashboard(String id, String contentStr, String communityId)
	{
		final String funcName = "updateGroup";
		JSONObject returnObj = new JSONObject();

		if (id == null || contentStr == null || id.length() == 0 || contentStr.length() == 0)
		{
			return "Invalid params";
		}

		try
		{
			Connection connection = null;
			PreparedStatement ps = null;

			try
			{
				int responsNum = 0;
				boolean isCommunity = (communityId != null && !communityId.equals(""));
				if (isCommunity) {
					if (Utils.dbRecordExists("EMPINST.PROFILE_EXTENSIONS", "dataSource", new String[]{"PROF_KEY", "PROF_PROPERTY_ID"}, new String[]{"KudosAnalyticsDashboardInstance", id})) {
						connection = Utils.getConnection();
						final String sql = "Update EMPINST.PROFILE_EXTENSIONS Set PROF_VALUE_EXTENDED = ? Where PROF_KEY = ? and PROF_PROPERTY_ID = ? and PROF_EXT_KEY = ?";

						ps = connection.prepareStatement(sql);

						byte[] contentBytes = contentStr.getBytes("UTF-8");
						ps.setBinaryStream(1, new ByteArrayInputStream(contentBytes), contentBytes.length);
						ps.setString(2, "KudosAnalyticsDashboardInstance");
						ps.setString(3, id);
						ps.setString(4, communityId);
						responsNum = ps.executeUpdate();
					} else { // record not existing so call the create method instead
						responsNum = createCommunityDashboard(id, contentStr, communityId);
					}
				} else {
					connection = Utils.getDataSource("homePageDataSource").getConnection();
					final String sql = "Update HOMEPAGE.HP_WIDGET_INST Set WIDGET_SETTING = ? Where WIDGET_INST_ID = ?";

					ps = connection.prepareStatement(sql);

					ps.setString(1, contentStr);
					ps.setString(2, id);
					responsNum = ps.executeUpdate();
				}
				if (responsNum == 1) {
					returnObj.put("msg", "$LANG.DASHBOARD_UPDATED_SUCCESSFULLY");
				} else {
					returnObj.put("error", "$LANG.DASHBOARD_NOT_UPDATED.");
				}

			} catch (Exception e)
			{
				log.logp(Level.SEVERE, clsName, funcName, "exception:" + e.getLocalizedMessage(), e);
				returnObj = new JSONObject().put("error", "$LANG.DASHBOARD_NOT_UPDATED.");
			} finally
			{
				if (ps != null)
					ps.close();
				if (connection != null) 
					connection.close();
			}
		} catch (SQLException e)
		{
			log.logp(Level.SEVERE, clsName, funcName, "Exception:" + e.getLocalizedMessage(), e);
		}

		return returnObj.toString();
	}

	/**
	 * Delete a dashboard from the database
	 * @param id - id of dashboard to delete
	 * @param communityId	community the dashboard belongs to
	 * @return	JSON object either success or error message
	 */
	private String delDashboard(String id, String communityId)
	{
		final String funcName = "delDashboard";
		JSONObject objReturn = new JSONObject();

		if (id == null || id.length() == 0 || communityId == null || communityId.length() == 0)
		{
			return "Invalid Params";
		}

		try
		{
			Connection connection = null;
			PreparedStatement ps = null;
			try
			{
				connection = Utils.getConnection();
				final String sql = "Delete From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = ? and PROF_PROPERTY_ID = ? and PROF_EXT_KEY = ?";

				ps = connection.prepareStatement(sql);
				ps.setString(1, "KudosAnalyticsDashboardInstance");
				ps.setString(2, id);
				ps.setString(3, communityId);


				int delCount = ps.executeUpdate();

				if (delCount == 0)
				{
					objReturn.put("error", "$LANG.DASHBOARD_NOT_DELETED");
				} else
				{
					objReturn.put("msg", "$LANG.DASHBOARD_DELETED_SUCCESSFULLY");
				}
			} catch (Exception e)
			{
				log.logp(Level.SEVERE, clsName, funcName, "Could not delete Dashboard, exception:" + e.getLocalizedMessage(), e);
				objReturn = new JSONObject().put("error", "$LANG.DASHBOARD_NOT_DELETED");
			} finally
			{
				if (ps != null)
					ps.close();
				if (connection != null) 
					connection.close();
			}
		} catch (SQLException e)
		{
			log.logp(Level.SEVERE, clsName, funcName, "Could not delete Dashboard, exception:" + e.getLocalizedMessage(), e);
		}

		return objReturn.toString();
	}

	/**
	 * Get the next MAX group id to use
	 * @return	new id to use
	 */
	private String getMaxId()
	{
		String funcName = "getMaxId";
		String groupId = "";

		try
		{
			Connection connection = null;
			PreparedStatement ps1 = null;
			ResultSet rs1 = null;
			try
			{

				boolean isDesign = (Utils.getProperties().getProperty("AppMode").equals("design"));
				String seed = isDesign ? "KudosGroup000001" : "KudosGroup000001";
				String idLike = seed.replaceAll("[^\\D]", "") + (isDesign ? "0" : "") + "%";

				connection = datasource.getConnection();
				String sql = "Select Max(PROF_PROPERTY_ID) From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = ? And PROF_PROPERTY_ID>=? And PROF_PROPERTY_ID Like ?";
				ps1 = connection.prepareStatement(sql);
				ps1.setString(1, "KudosAnalyticsDashboardInstance");
				ps1.setString(2, seed);
				ps1.setString(3, idLike);

				rs1 = ps1.executeQuery();
				rs1.next();
				String s = rs1.getString(1);
				if (s == null || s.length() == 0) {
					groupId = seed;
				} else {
					String maxNumString = s.replaceAll("[^\\d]", "");
					int i = Integer.parseInt(maxNumString);
					groupId = s.replaceAll("[^\\D]", "") + Utils.pad(i + 1, maxNumString.length());
				}
			} catch (Exception e)
			{
				log.logp(Level.SEVERE, clsName, funcName, "Could not get MaxId, exception:" + e.getLocalizedMessage(), e);
			} finally
			{
				if (rs1 != null)
					rs1.close();
				if (ps1 != null)
					ps1.close();
				if (connection != null) 
					connection.close();
			}
		} catch (SQLException e)
		{
			log.logp(Level.SEVERE, clsName, funcName, "Could not get MaxId, exception:" + e.getLocalizedMessage(), e);
		}

		return groupId;
	}
}
