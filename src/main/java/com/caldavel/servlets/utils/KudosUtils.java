/*
 * Serves one HTTP endpoint that reads the Op request parameter and runs one of sixteen named
 * operations on users, colors, categories, advanced configuration, typeahead lookups and JSON
 * config files. GET and POST take the same path: the data source is fetched and cached, Op is
 * mapped to its position in OPS, and the matching case builds a string that is written to the
 * response as UTF-8 text/html. Most cases delegate to static helpers in Utils, GroupsManager,
 * CategoriesManager and ConfigManager. Both color cases share getColorArray, and the config-file
 * case checks names with isRelativeInsideBase. A missing data source ends with a 500, and an
 * unknown Op or unparsable color key array ends with a 400 instead of a body.
 */
package com.caldavel.servlets.utils;

import com.caldavel.analytics.KudosAnalytics;
import com.caldavel.engine.EngineUtils;
import com.caldavel.utils.CategoriesManager;
import com.caldavel.utils.ConfigManager;
import com.caldavel.utils.GroupsManager;
import com.caldavel.utils.Utils;
import com.caldavel.utils.Utils4;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
 * Servlet implementation class KudosUtils
 */
public class KudosUtils extends HttpServlet implements Servlet
{
	private static final long serialVersionUID = 1L;
	// DataSource for Profiles DB
	private DataSource datasource = null;

    /**
     * @see HttpServlet#HttpServlet()
     */
    public KudosUtils()
    {
        super();
    }

	/**
	 * @see HttpServlet#init()
	 */
	public void init() throws ServletException
	{
		super.init();
	}
	
	/**
	 * Order matters: doGet switches on each name's index in this list, so inserting or reordering
	 * entries shifts every case number below. A missing or unknown Op gives indexOf -1 and reaches
	 * the default case.
	 */
	private static final List<String> OPS = Arrays.asList("GetUsersForNameLike", "GetUserKey", "GetUserGUID", "GetColorArray", "IsUserInactive",
			 												"IsUserExcluded", "GetCategoriesInfo", "SetCategoriesInfo", "GetMaxCategory",
			 												"GetAdvancedConfigStructure", "GetAdvancedConfig", "SetAdvancedConfig",
			 												"GetUserID", "GetTypeAhead", "GetJsonConfigFile", "GetColorArrayForKeys");

	/**
	 * @see HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// POST is handled exactly like GET, so parameters may arrive either way.
		doGet(request, response);
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		//Use UTF-8 for both request and response.
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/html; charset=UTF-8");
		// The writer is taken only after the encoding is set, because the servlet API ignores
		// setCharacterEncoding once getWriter has been called.
		Writer printwriter = response.getWriter();
		// The looked-up data source is kept in the field, but a null result is not kept, so each
		// later request retries the lookup until one succeeds.
		if(datasource == null)
		{
			datasource = Utils.getDataSource();
		}
		
		if(datasource == null)
		{
			response.sendError(500, "Could not get Profiles Data Source.");
			return;
		}
		
		String strReturn = "";
		String userKey = request.getParameter("Key");
		String op = request.getParameter("Op");
		
		switch(OPS.indexOf(op))
		{
			case 0: //Get matching users for first name + last name
			{
				String partName = request.getParameter("Name");
				strReturn = Utils.getUsersForNameLike(userKey, partName, Utils.getDbName());
				break;
			}
			case 1: //Get user key from user Id
			{
				String userGUID = request.getParameter("Id");
				strReturn = GroupsManager.getUserKey(userGUID);
				break;
			}
			case 2: //Get user Id from key
			{
				strReturn = GroupsManager.getUserId(userKey);
				break;
			}
			case 3: //Get Colors
			{
				// A Num of 0 is replaced by 20 inside getColorArray.
				int num = Utils.parseInt(request.getParameter("Num"));
				String baseColor = request.getParameter("BaseColor");
				strReturn = getColorArray(num, baseColor).toString();
				break;
			}
			case 4: //Is User Inactive
			{
				// String concatenation turns the boolean into the text "true" or "false".
				strReturn = GroupsManager.isUserInactive(userKey) + "";
				break;
			}
			case 5: //Is User Excluded
			{
				String badgeType = request.getParameter("Type");
				if(badgeType == null)
				{
					badgeType = "$LANG.TYPE_BADGES";
				}
				
				boolean inactiveOpt = ConfigManager.getInactiveOpt(badgeType);
				// The user is excluded when the inactive option is on for this badge type and the
				// user is inactive, or when isUserKeyInGroups finds the key in the configured
				// exclusion groups. Example: option off and key not in those groups gives "false";
				// option on and user inactive skips the group check and gives "true".
				if(! inactiveOpt || ! GroupsManager.isUserInactive(userKey))
				{
					if(! GroupsManager.isUserKeyInGroups(userKey, ConfigManager.getGroupsToExclude()))
					{
						strReturn = "false";
						break;
					}
				}
				strReturn = "true";
				break;
			}
			case 6: //Get Categories Info
			{
				strReturn = CategoriesManager.getCategoryManager().getCategoriesInfo().toString();
				break;
			}
			case 7: //Set Categories Info
			{
				String content = request.getParameter("Content");
				String deleteCatId = request.getParameter("Delete");
				if(deleteCatId != null)
				{
					// Adding the prefix makes this true only when the id is exactly CATEGORY_ALL,
					// which can never be deleted.
					if(("$LANG." + deleteCatId).equals("$LANG.CATEGORY_ALL"))
					{
						strReturn = "$LANG.CANNOT_DELETE_ITEM - $LANG.CATEGORY_ALL";
						break;
					}
					else
					{
						ArrayList<String> badges = new ArrayList<String>();
						// isCategoryUsed fills badges with the ids of badges that use this
						// category. If any do, nothing is saved and the reply lists those ids one
						// per line.
						if(EngineUtils.isCategoryUsed(deleteCatId, badges))
						{
							strReturn = deleteCatId + "$LANG.CANNOT_DELETE \nBadges:";
							for(String badgeId : badges)
							{
								strReturn += "\n" + badgeId;
							}
							break;
						}
					}
				}
				// Content is saved whether or not a Delete id was given. On success strReturn
				// stays empty, so an empty body means the save worked.
				boolean success = CategoriesManager.getCategoryManager().setCategoriesInfo(content);
				if(! success)
					strReturn = "$LANG.ERROR_WHILST_SAVING_MESSAGE. $LANG.SEE_LOGS_FOR_MORE_DETAILS.";
				break;
			}
			case 8: //Get Max Category Values
			{
				strReturn = Utils.getMaxId("Category050001", "Category100000", "CategoryImage", "KudosCategoryInfo");
				break;
			}
			case 9: //Get Advanced Config Structure
			{
				strReturn = ConfigManager.getConfigManager().getAdvancedConfigStructure().toString();
				break;
			}
			case 10: //Get Advanced Config Values
			{
				strReturn = ConfigManager.getConfigManager().getAdvancedConfig().toString();
				break;
			}
			case 11: //Save Advanced Config
			{
				String content = request.getParameter("Content");
				String flagsStr = request.getParameter("Flags");
				String flags[] = null;
				if(flagsStr != null)
				{
					// Flags is a comma-separated list. When it is absent, null is passed on to
					// saveAdvancedConfig.
					flags = flagsStr.split(",");
				}
				strReturn = ConfigManager.saveAdvancedConfig(content, flags);
				break;
			}
			case 12: //Get user Id from key
			{
				strReturn = Utils.getUserAttribute("PROF_UID", userKey);
				break;
			}
			case 13: //Generic Typeahead Prompt Helper
			{
				String type = request.getParameter("Type");
				String name = request.getParameter("name");
				String id = request.getParameter("id");
				String dataView = request.getParameter("DataView");
				int start = Utils.parseInt(request.getParameter("start"));
				String countStr = request.getParameter("count");
				if(countStr == null)
				{
					countStr = "0";
				}
				int count = Utils.parseInt(countStr);
				// A missing or zero count becomes 100. For example, count=0 or no count asks for
				// 100 rows, while count=25 stays 25.
				count = (count == 0) ? 100 : count;
				if("userId".equals(type))
				{
					// UseKey chooses PROF_KEY or PROF_GUID as the value column.
					// Boolean.parseBoolean gives false for null or any text other than "true" in
					// any case.
					boolean useKey = Boolean.parseBoolean(request.getParameter("UseKey"));
					strReturn = Utils4.getTypeAheadValues(Utils.getDataSource(), "EMPINST.EMPLOYEE", name,
															"PROF_DISPLAY_NAME", useKey ? "PROF_KEY" : "PROF_GUID", start,
															count, id).toString();
				}
				else if("communityId".equals(type))
				{
					strReturn = Utils4.getTypeAheadValues(Utils.getDataSource("communityDataSource"), "SNCOMM.COMMUNITY", name,
															"NAME", "COMMUNITY_UUID", start, count, id).toString();
				}
				else if(dataView != null)
				{
					try
					{
						// For any other Type with a DataView, Type names both the label column and
						// the value column in that analytics view. A Type that matches none of
						// these branches leaves an empty body.
						strReturn = Utils4.getTypeAheadValues(KudosAnalytics.servletInstance.getAnalyticsDbConnection(), dataView, name,
																type, type, start, count, id).toString();
					}
					catch (Exception e)
					{
						// On failure the error is only logged, and the request still returns an
						// empty body with normal status.
						log("Failed to get Analytics DB Connection", e);
					}
				}
				break;
			}
			case 14: //Generic JSON Config File
			{
				String fileName = request.getParameter("FileName");
				// Only relative names that stay inside the base after normalisation are read, and
				// ".js" is appended. For example, charts/pie reads charts/pie.js.
				if(fileName != null && isRelativeInsideBase(fileName))
				{
					strReturn = Utils.getPropFileContent(fileName + ".js");
				}
				// A rejected name and a missing or empty file both produce this same error object.
				if(strReturn == null || strReturn.length() == 0)
				{
					strReturn = "{error:\"Invalid fileName for op:" + op + "\"}";
				}
				break;
			}
			case 15: //Get Colors for multiple Keys
			{
				JSONObject respKeyColors = new JSONObject();
				JSONArray colorReq;
				try
				{
					String keyArr = request.getParameter("KeyArray");
					String baseColor = request.getParameter("BaseColor");
					colorReq = new JSONArray(keyArr);
					for(int i = 0; i < colorReq.length(); i++)
					{
						JSONObject keyColorReq = colorReq.getJSONObject(i);
						String key = keyColorReq.optString("key");
						// optInt gives 0 when num is absent, which getColorArray turns into 20
						// colors. optString gives an empty key when key is absent.
						int num = keyColorReq.optInt("num");
						respKeyColors.put(key, getColorArray(num, baseColor));
					}
				}
				catch (JSONException e)
				{
					log("Failed to parse KeyArray", e);
					// Any JSON parse failure aborts the whole request with 400 and discards colors
					// already computed.
					response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid KeyArray");
					return;
				}
				strReturn = respKeyColors.toString();
				break;
			}
			default:
			{
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid operation");
				return;
			}
		}
		
		// Cases that called sendError have already returned. Every other case writes strReturn
		// here, even when it is empty.
		printwriter.write(strReturn);
		printwriter.flush();
		printwriter.close();
	}
	
	/**
	 * Normalises the name and accepts it only when it has no root, is not absolute and does not
	 * begin with a ".." segment. For example, a/../b becomes b and passes, while ../x and /etc
	 * fail. A name the platform cannot parse as a path returns false.
	 */
	private static boolean isRelativeInsideBase(String fileName)
	{
		try
		{
			Path path = Paths.get(fileName).normalize();
			return path.getRoot() == null && ! path.isAbsolute() && ! path.startsWith("..");
		}
		catch (InvalidPathException e)
		{
			return false;
		}
	}

	/**
	 * Treats num 0 as a request for 20 colors. With no base color it reads PieChartBaseColor from
	 * the properties, defaulting to BB8BE8, and adds "#" in front before Utils.getColors builds
	 * the array. Example: num 0 and no BaseColor calls getColors(20, "#BB8BE8").
	 */
	private JSONArray getColorArray(int num, String baseColor)
	{
		if(num == 0)
		{
			num = 20;
		}
		
		if(baseColor == null)
		{
			baseColor = Utils.getProperties().getProperty("PieChartBaseColor", "BB8BE8");
		}
		baseColor = "#" + baseColor;
		return Utils.getColors(num, baseColor);
	}
}
