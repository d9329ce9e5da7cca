/*
 * Servlet that handles data import and export uploads. POST requests carry a multipart form with
 * an "op" field and a file. It dispatches to a config zip import, a user lookup list, an award or
 * thanks CSV migration, or a licence upload. The CSV migrations return an HTML report that is
 * built from a JSON result holding a summary and a header row followed by one object per row. GET
 * requests either return export-option HTML or stream an exported zip. Both verbs check a licence
 * level through Utils.hasLicence before doing any work.
 */
package com.caldavel.servlets.utils;

import au.com.bytecode.opencsv.CSVReader;

import com.caldavel.engine.EngineUtils;
import com.caldavel.licence.model.ApplicationType;
import com.caldavel.licence.model.Licence;
import com.caldavel.licence.model.LicenceType;
import com.caldavel.licence.utils.licence.LicenceValidator;
import com.caldavel.servlets.widgets.KudosThanks;
import com.caldavel.utils.ConfigManager;
import com.caldavel.utils.DBUtils;
import com.caldavel.utils.Utils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExportImportHandler extends HttpServlet implements Servlet {

	private static final long serialVersionUID = 1L;
	/**
	 * Class name passed to every log.logp call so log records identify this handler.
	 */
	public static final String clsName = "Kudos_ExportImportHandler";
	public static final Logger log = Logger.getLogger("com.caldavel.servlets.utils.ExportImportHandler");

	/**
	 * Each list position selects a switch case in doGet/doPost through indexOf, so reordering
	 * entries changes which operation runs; an unknown or null op gives -1 and falls to the
	 * default case.
	 */
	private static final List<String> GET_OPS = Arrays.asList("GetExportOps", "ExportData");
	private static final List<String> POST_OPS = Arrays.asList("ImportConfig", "ImportUsers", "ImportAssignments","ImportLicence");
	/**
	 * Name of the form field whose value importConfig parses with Boolean.parseBoolean.
	 */
	private static final String OVERWRITE = "overwrite";
	/**
	 * The string constants below serve both as JSON keys in each row result and as the column
	 * titles in the header array, so getMigrationResultsHtml can look row values up by header
	 * text.
	 */
	private static final String SUCCESS = "Success";
	private static final String ERROR = "Error";
	private static final String DATE = "Date";
	private static final String EXPIRY = "Expiry";
	/**
	 * Evaluates to "Date(ms)"; holds the parsed epoch-millisecond value next to the raw Date text.
	 */
	private static final String DATE_MS = DATE+"(ms)";
	private static final String EXPIRY_MS = EXPIRY+"(ms)";
	private static final String USER_ID = "UserId";
	private static final String USER_KEY = "UserKey";
	private static final String THANKER = "Thanker";
	private static final String THANKEE = "Thankee";
	private static final String AWARD_ID = "AwardId";
	private static final String THANKS_ID = "ThanksId";
	private static final String ROW_NUM = "RowNum";
	private static final String MESSAGE = "Message";
	private static final String MAPPED_AWARD_ID = "MappedAwardId";
	private static final String MAPPED_THANKS_ID = "MappedThanksId";


	public ExportImportHandler() {
		super();
	}

	public void init() throws ServletException {
		super.init();
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String strReturn = "";
		String funcName = "doPost";
		// Request encoding must be set before parseRequest reads any form field, or non-ASCII
		// field values decode with the container default.
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/html; charset=UTF-8");
		PrintWriter printWriter = response.getWriter();

		try{
			boolean isMultipartContent = ServletFileUpload.isMultipartContent(request);
			if(!isMultipartContent)
			{
				printWriter.println("You are not trying to upload<br/>");
				return;
			}

			// The upload has no size or temp-directory settings here, so the factory defaults
			// decide what is kept in memory and what spills to disk.
			DiskFileItemFactory factory = new DiskFileItemFactory();
			ServletFileUpload upload = new ServletFileUpload(factory);
			if (!ServletFileUpload.isMultipartContent(request)) {
				//There is no file for which we can search
				printWriter.println("ERROR: No file uploaded - not multipart");
				return;
			}

			List items = upload.parseRequest(request);
			Iterator iter = items.iterator();
			FileItem file = null, tmp;
			HashMap<String, String> formFields = new HashMap<String, String>();
			// Every form field lands in formFields (a repeated name keeps its last value), while
			// only the first file part is kept and any later file parts are ignored.
			while(iter.hasNext()){
				tmp = (FileItem)iter.next();
				if(tmp.isFormField())
				{
					String fieldName = tmp.getFieldName();
					String fieldValue = tmp.getString();
					formFields.put(fieldName, fieldValue);
				}
				else
				{
					if(file == null)
						file = tmp;
				}
			}

			if(file == null)
			{
				printWriter.println("ERROR: No file uploaded - no file object found in request");
				return;
			}

			// A missing op becomes "noOpSpecified", which is not in POST_OPS and so ends in the
			// 400 response below.
			String op = formFields.get("op");
			if(op == null)
				op = "noOpSpecified";

			String baseURL = request.getServerName();
			// The server host name overwrites any client-sent "url" field; importLicence matches
			// licences against this value.
			formFields.put("url", baseURL);
			
			// ImportLicence is exempt from the enterprise check, so a licence can be uploaded
			// before one is installed; every other operation needs an ENTERPRISE licence and
			// otherwise gets the upgrade message.
			if(!op.equals("ImportLicence")) {
				if(!Utils.hasLicence(LicenceType.ENTERPRISE, false,baseURL)) {
					printWriter.print("$LANG.UPGRADE_TO_IMPORT_DATA");
					printWriter.close();
					return;
				}
			}
				switch (POST_OPS.indexOf(op)) {
				case 0: {
					// Import Configuration
					strReturn = importConfig(file, formFields);
					break;
				}
				case 1: {
					// Import Users
					strReturn = importUsers(file, formFields).toString();
					break;
				}
				case 2: {
					//Import Assignments
					String migrationType = formFields.get("migrationtype");
					boolean isThanks = migrationType != null && migrationType.equals("thanks");
					JSONObject importInfo;
					if(isThanks){
						importInfo = importThanksData(file, formFields);
					}
					else {
						importInfo = importAwardsData(file, formFields);
					}
					// The index points at the Success column of each header array. In the thanks
					// header (RowNum, ThanksId, MappedThanksId, Thanker, Thankee, Message, Date,
					// Date(ms), Error, Success) it is 9. The awards header has one more column, so
					// it is 10.
					int errIndex = isThanks ? 9 : 10;
					strReturn = getMigrationResultsHtml(importInfo, errIndex);
					break;
				}
				case 3:{
					//Import Licence
					strReturn = importLicence(file,formFields).toString();
					break;
				}
				default: {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST,"Invalid operation");
					return;
				}
				}
			
			// The length is counted in UTF-8 bytes to match the response charset; using
			// strReturn.length() would undercount any multi-byte characters.
			response.setContentLength(strReturn.getBytes("UTF-8").length);
			printWriter.print(strReturn);

		}
		catch(Exception e)
		{
			String strLog="Exception:";
			strLog += e.getLocalizedMessage();
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);

			// Errors are reported in the body with the normal status, so callers read the outcome
			// from the text rather than the HTTP status.
			printWriter.println("Exception: <"+e.getLocalizedMessage()+">\n");
		}
		finally{
			printWriter.flush();
			printWriter.close();
		}
	}

	@SuppressWarnings({ "resource", "unchecked" })
	private JSONObject importAwardsData(FileItem file, HashMap<String,String> formFields) throws IOException{
		JSONObject returnObj = new JSONObject();
		String funcName = "importAssignments";
		Closeable res = null;
		CSVReader reader = null;
		try{
			int userIdCol=0, awardIdCol=0, dateCol=0, expiryCol=0, maxCol = 0;
			SimpleDateFormat dateFormat = null, expiryFormat = null;
			
			JSONObject summary = new JSONObject();
			returnObj.put("summary", summary);
			
			// When externalAwardsMap.properties is present, every award ID must be found in it;
			// when it is absent, the CSV award ID is used as is.
			Properties externalAwardsMap = Utils.getProperties("externalAwardsMap.properties");
			boolean mapAwards = false;
			if(externalAwardsMap != null)
				mapAwards = true;
			
			Properties csvStructure = Utils.getProperties("awardsImportFile.properties");
			if(csvStructure == null){
				summary.put("ERROR", "awardsImportFile.properties file - structure for CSV import file NOT FOUND");
				return returnObj;
			}
			
			String delimiter = csvStructure.getProperty("delimiter", ",");
			String awardIdColStr = csvStructure.getProperty("awardIdCol");
			String userIdColStr = csvStructure.getProperty("userIdCol");
			String dateColStr = csvStructure.getProperty("dateCol");
			String expiryColStr = csvStructure.getProperty("expiryCol");
			String dateFormatStr = csvStructure.getProperty("dateFormat");
			String expiryFormatStr = csvStructure.getProperty("expiryFormat");
			String userIdMapColName = csvStructure.getProperty("userIdMapCol");
			boolean headerRow = Boolean.parseBoolean(csvStructure.getProperty("headerRow", "false"));
			
			userIdCol = Utils.parseInt(userIdColStr);
			awardIdCol = Utils.parseInt(awardIdColStr);
			dateCol = Utils.parseInt(dateColStr);
			expiryCol = Utils.parseInt(expiryColStr);
			
			dateFormat = dateFormatStr != null ? new SimpleDateFormat(dateFormatStr) : null;
			expiryFormat = expiryFormatStr != null? new SimpleDateFormat(expiryFormatStr) : null;
			
			
			// Column numbers in the properties are 1-based; a value that parses to zero or less
			// for any of the four columns, or an empty delimiter, rejects the whole file.
			if(userIdCol <= 0 || awardIdCol <= 0 || dateCol <= 0 || expiryCol <= 0 || delimiter.length()==0){
				summary.put("ERROR", "Invalid CSV structure properties");
				return returnObj;
			}
			userIdCol --;
			awardIdCol --;
			dateCol --;
			expiryCol --;
			// For example userIdCol=1, awardIdCol=2, dateCol=3, expiryCol=4 become indices 0–3, so
			// maxCol is 3 and each row needs at least 4 fields; the error text reports this
			// 0-based maxCol against the row length, e.g. "3/2".
			maxCol = Collections.max(Arrays.asList(userIdCol, awardIdCol, dateCol, expiryCol));
			
			int fileSize = (int)file.getSize();
			if(fileSize <= 0){
				summary.put("ERROR", "Invalid CSV file uploaded");
				return returnObj;
			}
			
			JSONArray rowResults = new JSONArray();
			returnObj.put("results", rowResults);
			
			// The first element of results is this header array; getMigrationResultsHtml uses it
			// for the column titles and as the key order for every later row.
			JSONArray objProps = new JSONArray().put(ROW_NUM).put(USER_ID).put(USER_KEY).put(AWARD_ID).put(MAPPED_AWARD_ID)
					.put(DATE).put(DATE_MS).put(EXPIRY).put(EXPIRY_MS).put(ERROR).put(SUCCESS);
			rowResults.put(objProps);
			
			long date = 0, expiry = 0;
			int rowCount=0;
			String userKey, userId, dateStr, expiryStr, awardId, mappedAwardId;
			JSONObject rowResult;
			
			String[] colNames = new String[]{"PROF_KEY", "PROF_PROPERTY_ID", "PROF_EXT_KEY", "PROF_NAME", "PROF_DATA_TYPE"};
			// These arrays are reused for every row; every slot is overwritten before use, so no
			// value carries over from an earlier row.
			String[] values = new String[5], existsColNames = new String[]{"PROF_KEY", "PROF_PROPERTY_ID"},
					existsColValues = new String[2];
			
			
			InputStream in = file.getInputStream();
			res = in;
			// Only the first character of the configured delimiter is used.
			reader = new CSVReader(new InputStreamReader(in, "UTF-8"), delimiter.charAt(0));
			List<String[]> rows = reader.readAll();
			int successCount=0, errCount=0;
			
			// RowNum counts data rows after the header is removed, so row 1 is the first data
			// line.
			if(headerRow)
				rows.remove(0);
			
			for(String[] row : rows){
				rowCount++;
				rowResult = new JSONObject();
				rowResults.put(rowResult);
				rowResult.put(ROW_NUM, rowCount);
				// Success starts false so every early continue leaves the row marked as failed in
				// the report.
				rowResult.put(SUCCESS, false);
				if(row.length <= maxCol){
					rowResult.put(ERROR,"Invalid row, not enough columns: "+(maxCol)+"/"+row.length);
					errCount++;
					continue;
				}
				userId = row[userIdCol];
				dateStr = row[dateCol];
				expiryStr = row[expiryCol];
				awardId = row[awardIdCol];
				mappedAwardId = row[awardIdCol];
				date = 0;
				expiry = 0;
				
				rowResult.put(USER_ID, userId).put(AWARD_ID, awardId).put(DATE, dateStr).put(EXPIRY, expiryStr);
				
				if(userId == null || awardId == null || dateStr == null || expiryStr == null){
					rowResult.put(ERROR,"One of the required fields is null");
					errCount++;
					continue;
				}
				if(mapAwards)
					mappedAwardId = externalAwardsMap.getProperty(awardId);
				if(mappedAwardId == null){
					rowResult.put(ERROR,"No mappable AwardId found for ID: "+awardId);
					errCount++;
					continue;
				}
				
				rowResult.put(MAPPED_AWARD_ID, mappedAwardId);
				
				// PROF_UID lookups go through the lower-cased column
				String mapColName = userIdMapColName;
				// PROF_UID values are lower-cased and matched against PROF_UID_LOWER, e.g.
				// "JSmith" is looked up as "jsmith"; other columns are matched with the text
				// unchanged.
				if(mapColName.equals("PROF_UID")){
					userId = userId.toLowerCase();
					mapColName += "_LOWER";
				}	
				
				userKey = Utils.mapKey(userId, mapColName, "PROF_KEY");
				if(userKey == null){
					rowResult.put(ERROR,"No userFound with "+mapColName +": "+userId);
					errCount++;
					continue;
				}
				// An empty date, or no dateFormat configured, leaves date at 0, which is stored as
				// is and shown blank in the report.
				if(dateStr.length() > 0 && dateFormat != null){
					try{
						date = (dateFormat.parse(dateStr)).getTime();
					}
					catch(ParseException e){
						rowResult.put(ERROR, "Invalid date: "+dateStr);
						errCount++;
						continue;
					}
				}
				if(expiryStr.length() > 0 && expiryFormat != null){
					try{
						expiry = (expiryFormat.parse(expiryStr)).getTime();
					}
					catch(ParseException e){
						rowResult.put(ERROR, "Invalid date: "+expiryStr);
						errCount++;
						continue;
					}
				}
				rowResult.put(DATE_MS, date).put(EXPIRY_MS, expiry).put(USER_KEY, userKey);
				
				// Only a set expiry (above 0) that is at or before the current time rejects the
				// row; expiry 0 means the award never expires.
				if(expiry >0 && expiry <= System.currentTimeMillis()){
					rowResult.put(ERROR, "Award expired on "+expiryStr);
					errCount++;
					continue;
				}
					
				String awardedXml = EngineUtils.buildXmlStr(mappedAwardId, date+"", expiry+"");
				String badgeDef = EngineUtils.getDefs(mappedAwardId, "BadgeDefinition", "$LANG.TYPE_AWARDS", null, null);
				NodeList bList = Utils.getXmlNodes(badgeDef, "BADGEDEFINITION");
				Node bNode = null;
				Element bElement = null;
	
				// The assignments inside the condition run in order, so bElement is only set once
				// the definition string, node list and first node have each passed.
				if(badgeDef == null || badgeDef.length() == 0 || bList==null || bList.getLength() == 0 ||
						(bNode = bList.item(0)) == null || bNode.getNodeType() != Node.ELEMENT_NODE || 
						(bElement = (Element) bNode) == null){
					rowResult.put(ERROR, "No badge def found for Id: "+mappedAwardId);
					errCount++;
					continue;
				}
	
				String category = Utils.getTagValue("CATEGORY", bElement);
				
				values[0] = userKey;
				values[1] = ("Awarded_"+mappedAwardId);
				values[2] = category;
				values[3] = "$LANG.TYPE_AWARDS";
				// A value of null here marks no expiry, matching the 0 used for expiry above.
				values[4] = (expiry>0)? expiry+"" : null;
				

				existsColValues[0] = userKey;
				existsColValues[1] = ("Awarded_"+mappedAwardId);
				// A user counts as already holding the award when a row with the same PROF_KEY and
				// "Awarded_<id>" property ID exists, so re-importing the same file reports
				// duplicates instead of inserting them twice.
				boolean exists = Utils.dbRecordExists("EMPINST.PROFILE_EXTENSIONS", "dataSource", existsColNames, existsColValues);
			
				if(exists){
					rowResult.put(ERROR, "User already has this Award");
					errCount++;
					continue;
				}
				
				boolean inserted = Utils.insertStringsProfDB("EMPINST.PROFILE_EXTENSIONS", colNames,
						values, false, "PROF_VALUE_EXTENDED", awardedXml);
				
				log.logp(Level.INFO, clsName, funcName, "Inserting Award:"+rowCount+"|"+userId+"|"+userKey+"|"+awardId+"|"+
						mappedAwardId+"|"+date+"|"+expiry);
				// Success takes the insert result, so a false return keeps the row in red in the
				// report even though it passed every check.
				rowResult.put(SUCCESS, inserted);
				
				if(inserted){
					successCount ++;
				}
				else{
					rowResult.put(ERROR, "Could not insert record into DB. Check WAS logs for more details");
				}
			}
			summary.put("SuccessCount", successCount).put("ErrorCount", errCount).put("TotalCount", rowCount);
		}
		catch(Exception e){
			log.logp(Level.SEVERE, clsName, funcName, e.getLocalizedMessage(), e);
		}
		finally{
			if(res != null)
				res.close();
		}
		return returnObj;
	}
	
	@SuppressWarnings({ "resource", "unchecked" })
	private JSONObject importThanksData(FileItem file, HashMap<String,String> formFields) throws IOException{
		JSONObject returnObj = new JSONObject();
		String funcName = "importThanksData";
		Closeable res = null;
		CSVReader reader = null;
		try{
			int thankerCol=0, thankeeCol=0, dateCol=0, maxCol = 0, thanksIdCol=0, messageCol=0;
			SimpleDateFormat dateFormat = null;
			
			JSONObject summary = new JSONObject();
			returnObj.put("summary", summary);
			
			// When externalThanksMap.properties exists, each thanks ID is replaced by its mapped
			// value; an ID missing from the map becomes null and fails the row further down.
			Properties externalBadgesMap = Utils.getProperties("externalThanksMap.properties");
			boolean mapBadges = false;
			if(externalBadgesMap != null)
				mapBadges = true;
			
			Properties csvStructure = Utils.getProperties("thanksImportFile.properties");
			if(csvStructure == null){
				summary.put("ERROR", "thanksImportFile.properties file - structure for CSV import file NOT FOUND");
				return returnObj;
			}
			
			int fileSize = (int)file.getSize();
			if(fileSize <= 0){
				summary.put("ERROR", "Invalid CSV file uploaded");
				return returnObj;
			}
		
			
			String delimiter = csvStructure.getProperty("delimiter", ",");
			String thanksIdColStr = csvStructure.getProperty("thanksIdCol");
			String messageColStr = csvStructure.getProperty("messageCol");
			String thankerColStr = csvStructure.getProperty("thankerCol");
			String thankeeColStr = csvStructure.getProperty("thankeeCol");
			String dateColStr = csvStructure.getProperty("dateCol");
			String dateFormatStr = csvStructure.getProperty("dateFormat");
			String userIdMapColName = csvStructure.getProperty("userIdMapCol");
			boolean headerRow = Boolean.parseBoolean(csvStructure.getProperty("headerRow", "false"));
			
			thankerCol = Utils.parseInt(thankerColStr);
			thankeeCol = Utils.parseInt(thankeeColStr);
			thanksIdCol = Utils.parseInt(thanksIdColStr);
			messageCol = Utils.parseInt(messageColStr);			
			dateCol = Utils.parseInt(dateColStr);
						
			// All five column numbers are 1-based and must be positive; dateFormat must also be
			// present because every row's date is parsed.
			if(thankerCol <= 0 || thankeeCol <= 0 || thanksIdCol <= 0 || dateCol <= 0 || 
					delimiter.length()==0 || dateFormatStr == null || messageCol <= 0){
				summary.put("ERROR", "Invalid CSV structure properties");
				return returnObj;
			}
			thankerCol --;
			thankeeCol --;
			thanksIdCol --;
			dateCol --;
			messageCol --;
			// For example thanker=1, thankee=2, thanksId=3, message=4, date=5 become indices 0–4,
			// giving maxCol 4, so rows need at least 5 fields.
			maxCol = Collections.max(Arrays.asList(thankerCol, thankeeCol, dateCol, thanksIdCol, messageCol));
			
			dateFormat = new SimpleDateFormat(dateFormatStr);
			JSONArray rowResults = new JSONArray();
			returnObj.put("results", rowResults);
						
			JSONArray objProps = new JSONArray().put(ROW_NUM).put(THANKS_ID).put(MAPPED_THANKS_ID).put(THANKER).put(THANKEE).put(MESSAGE).put(DATE)
					.put(DATE_MS).put(ERROR).put(SUCCESS);
			rowResults.put(objProps);
			
			long date = 0;
			int rowCount=0;
			String thanksId, mappedThanksId, message, dateStr, thankerId, thankeeId;
			JSONObject rowResult;
			
			InputStream in = file.getInputStream();
			res = in;
			reader = new CSVReader(new InputStreamReader(in, "UTF-8"), delimiter.charAt(0));
			List<String[]> rows = reader.readAll();
			int successCount=0, errCount=0;
			
			if(headerRow)
				rows.remove(0);
			
			for(String[] row : rows){
				rowCount++;
				rowResult = new JSONObject();
				rowResults.put(rowResult);
				rowResult.put(ROW_NUM, rowCount);
				rowResult.put(SUCCESS, false);
				
				if(row.length <= maxCol){
					rowResult.put(ERROR,"Invalid row, not enough columns: "+(maxCol)+"/"+row.length);
					errCount++;
					continue;
				}
				
				message = row[messageCol];
				thankerId = row[thankerCol];
				thankeeId = row[thankeeCol];
				dateStr = row[dateCol];
				thanksId = row[thanksIdCol];
				mappedThanksId = row[thanksIdCol];
				date = 0;
				
				rowResult.put(THANKER, thankerId).put(THANKEE, thankeeId).put(DATE, dateStr).put(MESSAGE, message).put(THANKS_ID, thanksId);
				
				if(thankeeId == null || thanksId == null || dateStr == null || dateStr.length()==0 || 
						thankerId == null || message == null){
					rowResult.put(ERROR, "One of the required fields is null");
					errCount++;
					continue;
				}	
			
				if(mapBadges)
					mappedThanksId = externalBadgesMap.getProperty(thanksId);
							
				rowResult.put(MAPPED_THANKS_ID, mappedThanksId);
				
				// Both IDs are replaced by profile keys here; a null result means no user matched,
				// and the original text is read again from the row for the error message.
				thankerId = Utils.mapKey(thankerId, userIdMapColName, "PROF_KEY");
				thankeeId = Utils.mapKey(thankeeId, userIdMapColName, "PROF_KEY");
				// The date is parsed before the mapping and user checks, so a row with several
				// problems reports the date error first.
				try{
					date = (dateFormat.parse(dateStr)).getTime();
				}
				catch(ParseException e){
					rowResult.put(ERROR, "Invalid date: "+dateStr);
					errCount++;
					continue;
				}
				
				if(mappedThanksId == null){
					rowResult.put(ERROR,"No mappable ThanksId found for ID: "+thanksId);
					errCount++;
					continue;
				}
				
				if(thankerId == null){
					rowResult.put(ERROR,"No user found with "+userIdMapColName +": "+row[thankerCol]);
					errCount++;
					continue;
				}
				
				if(thankeeId == null){
					rowResult.put(ERROR,"No user found with "+userIdMapColName +": "+row[thankeeCol]);
					errCount++;
					continue;
				}
				
				// Thanker and Thankee are overwritten with the resolved profile keys so the report
				// shows what was sent to giveThanks.
				rowResult.put(THANKER, thankerId).put(THANKEE, thankeeId).put(DATE_MS, date);
								
				// The parsed CSV date is passed as the final argument, so the date from the file
				// is handed to giveThanks along with the other fields.
				String respStr = KudosThanks.giveThanks(thankerId, thankeeId, message, mappedThanksId,
						ConfigManager.getLocale(), false,false,null,date);
				
				JSONObject respObj = new JSONObject();
				try{
					// Success is read from the first entry of the "responses" array; unparseable
					// output is recorded as an "error" property, so optBoolean returns false and
					// the row counts as an error.
					respObj = new JSONObject(respStr).getJSONArray("responses").getJSONObject(0);
				}
				catch(JSONException e){
					log.logp(Level.WARNING, clsName, funcName, e.getLocalizedMessage(), e);
					respObj.put("error", e.getLocalizedMessage());
				}
					
				boolean success = respObj.optBoolean("success");
				if(success){
					successCount ++;
					log.logp(Level.INFO, clsName, funcName, "Creating Thanks:"+rowResult.toJSONArray(objProps).toString());
					rowResult.put(SUCCESS, success);
				}
				else{
					rowResult.put(ERROR, "Could not create thanks:"+respObj.toString());
					errCount++;
				}
			}
			summary.put("SuccessCount", successCount).put("ErrorCount", errCount).put("TotalCount", rowCount);
		}
		catch(Exception e){
			log.logp(Level.SEVERE, clsName, funcName, e.getLocalizedMessage(), e);
		}
		finally{
			if(res != null)
				res.close();
		}
		return returnObj;
	}
	
	/**
	 * Renders the import result as a standalone HTML page: a summary table, then a results table
	 * whose columns come from the header array at results[0]. A row is styled as an error when the
	 * boolean in column errIndex is not true. Any exception is logged, and the page is still
	 * closed and returned.
	 */
	private String getMigrationResultsHtml(JSONObject returnObj, int errIndex)  {
		String funcName = "getMigrationResultsHtml";
		StringBuilder html = new StringBuilder();
		// The full result JSON is embedded as a script variable so the page carries the raw data
		// as well as the tables.
		html.append("<html><head><title>Kudos Awards Migration</title><script type=\"text/javascript\">var returnObj = ");
		html.append(returnObj.toString());
		html.append("</script>");
		html.append("<style type=\"text/css\">body{font-family:Calibri,Helvetica,sans-serif;max-width:100%;} " +
				"table,th,td{border-collapse:collapse;border:1px solid #CCC;} tr.errorRow{color:red;background-color:#EBEBEB;} td,th{padding:4px;word-wrap:break-word;}</style>");
		html.append("</head><body><h3>Kudos Awards Migration</h3>");
		try{
			JSONObject summary = returnObj.optJSONObject("summary");
			html.append("<table><tr><th align='center' colspan='2'>Summary</th></tr>");
			// Summary keys come out in JSONObject iteration order, which is not necessarily the
			// order they were put.
			Iterator<String> keys = summary.keys();
			String key;
			while(keys.hasNext()){
				key = keys.next();
				html.append("<tr><td>"+key+"</td>");
				html.append("<td>"+summary.get(key)+"</td>");
				html.append("</tr>");
			}
			html.append("</table><br><br>");
			JSONArray results = returnObj.optJSONArray("results");
			if(results == null){
				html.append("<div>No results to display.</div>");
			}
			else{
				// If results[0] is not an array no results table is drawn at all; a results array
				// holding only the header gives a table with just the titles.
				JSONArray headerArr = results.optJSONArray(0);
				if(headerArr != null){
					html.append("<table style='width:100%; table-layout:fixed;'><tr>");
					for(int i=0; i< headerArr.length();i++){
						html.append("<th>"+headerArr.getString(i)+"</th>");
					}
					html.append("</tr>");
					for(int i=1; i< results.length();i++){
						JSONObject row = results.getJSONObject(i);
						boolean error = !row.optBoolean(headerArr.getString(errIndex));
						html.append("<tr "+(error?"class='errorRow'":"")+">");
						for(int j=0; j < headerArr.length(); j++){
							key = headerArr.getString(j);
							Object val = row.opt(key);
							// Missing keys and the long value 0 are both shown blank, which hides
							// unset Date(ms)/Expiry(ms) values; RowNum starts at 1, so it is not
							// blanked.
							if(val == null || val.equals(0L))
								val = "";
							html.append("<td>"+escapeHtml(String.valueOf(val))+"</td>");
						}
						html.append("</tr>");
					}
					html.append("</table>");
				}
			}
		}
		catch(Exception e){
			log.logp(Level.SEVERE, clsName, funcName, e.getLocalizedMessage(), e);
		}
		html.append("</body></html>");
		return html.toString();
	}

	// Escapes CSV-provided text before it is written into the results table
	private static String escapeHtml(String str) {
		// Example: Tom's <b> becomes Tom&#39;s &lt;b&gt;; all other characters, including
		// non-ASCII ones, are copied unchanged.
		StringBuilder sb = new StringBuilder(str.length());
		for(char c : str.toCharArray()){
			switch(c){
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	@SuppressWarnings("resource")
	private JSONObject importUsers(FileItem file, HashMap<String,String> formFields) throws IOException{
		String funcName = "importUsers";
		Closeable res = null;
		CSVReader reader = null;
		JSONObject returnObj = new JSONObject();
		try
		{
			JSONArray users = new JSONArray(), invalidEntries = new JSONArray();
			String fileName = file.getName();
			returnObj.put("users", users);
			// A fresh random id is generated for every upload, so two uploads of the same file get
			// different ids.
			returnObj.put("id", UUID.randomUUID().toString());
			returnObj.put("name", fileName);

			String mimeType = file.getContentType();
			mimeType = mimeType.toLowerCase();
			int fileSize = (int)file.getSize();
			// The content type only needs to contain "text", "csv" or "excel" anywhere; an empty
			// file passes this check and returns no users and no invalid entries.
			if(mimeType.indexOf("text") == -1 && mimeType.indexOf("csv") == -1 && mimeType.indexOf("excel") == -1){
				returnObj.put("error", "Please select a valid CSV file.");
			}
			else if(fileSize <= 0){
				//Do nothing.
			}
			else
			{
				String params = formFields.get("attrcolnames");
				if(params == null){
					// Without attrcolnames, first-column values are matched against PROF_MAIL
					// only.
					params = "[\"PROF_MAIL\"]";
				}
				JSONArray paramArr = new JSONArray(params);
				InputStream in = file.getInputStream();
				res = in;
				reader = new CSVReader(new InputStreamReader(in, "UTF-8"));
				List<String[]> rows = reader.readAll();
				JSONObject user;
				for(String[] row : rows){
					// Blank lines parse as empty arrays and are skipped; only row[0] is read, so
					// extra columns are ignored.
					if(row.length == 0)
						continue;
					String userAttr = row[0];
					user = Utils.getUserFromProfileParam(userAttr, paramArr);
					if(user != null){
						users.put(user);
					}
					else{
						invalidEntries.put(userAttr);
					}
				}
			}
			if(users.length()>0){
				// The unsorted array placed at the start is replaced by the copy that
				// Utils.sortJSONObjectArray returns, ordered by the "name" key.
				returnObj.put("users", Utils.sortJSONObjectArray(users, "name", 1));
			}
			returnObj.put("invalidEntries", invalidEntries);
		}
		catch(Exception e)
		{
			log.logp(Level.SEVERE, clsName, funcName, e.getLocalizedMessage(), e);
		}
		finally{
			if(res != null)
				res.close();
			if(reader != null)
				reader.close();
		}
		return returnObj;
	}

	@SuppressWarnings("resource")
	private String importConfig(FileItem file, HashMap<String,String> formFields) throws IOException{
		String funcName = "importConfig";
		Closeable res = null;
		String strReturn = "";
		try
		{
			String mimeType = file.getContentType();
			mimeType = mimeType.toLowerCase();
			String fileName = file.getName();
			String overwrite = formFields.get(OVERWRITE);
			int fileSize = (int)file.getSize();
			// The upload is accepted as a zip if its content type contains "zip" or
			// "octet-stream", or if its file name contains "zip" anywhere.
			if(mimeType.indexOf("zip") == -1 && mimeType.indexOf("octet-stream") == -1 && fileName.indexOf("zip") == -1){
				strReturn = "ERROR: Please select a zip File to upload.";
			}
			else if(overwrite == null || fileSize <= 0){
				strReturn = "ERROR: Invalid params.";
			}
			else
			{
				InputStream in = file.getInputStream();
				res = in;
				strReturn = DBUtils.importZipFile(in, Boolean.parseBoolean(overwrite),null);
			}
		}
		catch(Exception e)
		{
			log.logp(Level.SEVERE, clsName, funcName, e.getLocalizedMessage(), e);
		}
		finally{
			if(res != null)
				res.close();
		}
		return strReturn;
	}

	@SuppressWarnings("resource")
	private String importLicence(FileItem file, HashMap<String, String> formFields) throws IOException {
		String funcName = "importLicence";
		Closeable res = null;
		String strReturn = "";
		try {
			String browserContentType = file.getContentType();
			browserContentType = browserContentType.toLowerCase();
			int fileSize = (int) file.getSize();
			// 1024*1024*5 is 5,242,880 bytes; larger files are rejected before any of the content
			// is read.
			if (fileSize <= (1024 * 1024 * 5)) {// at most 5MB
				String fileContent = IOUtils.toString(file.getInputStream(), "UTF-8");
				List<Licence> licences = LicenceValidator.getLicencesFromStr(fileContent);
				if (licences != null) {
					String url = formFields.get("url");
					// The url is the server host name that doPost stored; either of the two
					// application licences alone is enough to accept the file.
					Licence badgesLicence = LicenceValidator.getHighestLicence(licences, ApplicationType.BADGES, url,"20200211");
					Licence analyticsLicence = LicenceValidator.getHighestLicence(licences, ApplicationType.ANALYTICS, url,"20200211");
					if(badgesLicence != null || analyticsLicence !=null) {
						File destLicenceFile = Utils.getLicenceFile();
						// Parent directories are created first so the write works on a fresh
						// install where the licence folder does not yet exist.
						destLicenceFile.getParentFile().mkdirs();
						FileUtils.write(destLicenceFile, fileContent, "UTF-8");
						// Readability of the written file decides which result message is
						// returned.
						if (destLicenceFile.canRead()) {
							strReturn = "$LANG.LICENCE_UPDATED";
						} else {
							strReturn = "$LANG.LICENCE_NOT_UPDATED.";
						}
					}
					else {
						strReturn = "$LANG.INVALID_LICENCE_KEY_FOR_FOLLOWING_URL : \n"+ url +"\nOr Licence is not valid for this release.";
					}
				}
				else {
					strReturn = "$LANG.INVALID_LICENCE_KEY";
				}
			} else {
				strReturn = "File too big. Please check the file and try again.";
			}
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, e.getLocalizedMessage(), e);
		} finally {
			if (res != null)
				res.close();
		}
		return strReturn;
	}

	/**
	 * Serves export requests. Every operation needs at least a FREE licence for the request host,
	 * and without one the method returns after logging, with nothing written to the response.
	 */
	protected void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
		String funcName = "doGet";
		String baseURL = request.getServerName();
        if(!(Utils.hasLicence(LicenceType.FREE, false, baseURL)))
        {
                log.logp(Level.SEVERE, ExportImportHandler.clsName, funcName, "No valid licence found");
                return;
        }
		request.setCharacterEncoding("UTF-8");
		// The parameter name is "Op" with a capital O, unlike the POST form field "op"; a missing
		// value gives indexOf -1 and the default message.
		String op = request.getParameter("Op");

		boolean printResponse = false;
		String strReturn = "";

		switch(GET_OPS.indexOf(op)){
		case 0:{
			//get Export Options HTML
			strReturn = DBUtils.getExportOptions();
			printResponse = true;
			break;
		}
		case 1:{
			//process Export request
			handleExportRequest(request, response);
			break;
		}
		default:{
			strReturn = "Please select a valid operation";
			printResponse = true;
			break;
		}
		}

		if(printResponse)
		{
			response.setCharacterEncoding("UTF-8");
			response.setContentType("text/html; charset=UTF-8");
			Writer printwriter = response.getWriter();
			printwriter.write(strReturn);
			printwriter.flush();
			printwriter.close();
		}
	}

	/**
	 * Builds the export zip with DBUtils.exportData and sends it as a download. If the Export
	 * parameter is missing or no zip comes back, the problem is only logged and the response body
	 * is left empty.
	 */
	private void handleExportRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String funcName = "handleExportRequest";
		Closeable res = null;
		try{
			String exportOptions = request.getParameter("Export");
			// Both flags go through Boolean.parseBoolean, so an absent parameter counts as false.
			String resetEntriesToDefault = request.getParameter("ResetEntriesToDefault");
			String excludeCustomData = request.getParameter("ExcludeCustomData");
			if(exportOptions == null){
				log.logp(Level.SEVERE, clsName, funcName, "Invalid export options");
				return;
			}
			byte[] zip = DBUtils.exportData(exportOptions, Boolean.parseBoolean(resetEntriesToDefault), Boolean.parseBoolean(excludeCustomData));
			if(zip == null){
				log.logp(Level.SEVERE, clsName, funcName, "Exception: zip file is null");
			}
			else{
				String dateStr = Utils.getDateStr(Calendar.getInstance());
				ServletOutputStream sos = response.getOutputStream();
				res = sos;
				// Headers are set before the body is written, because they cannot change once the
				// output is committed.
				response.setContentType("application/zip");
				response.setContentLength(zip.length);
				// The download name includes the current date as formatted by Utils.getDateStr, so
				// exports made on different days get different names.
				response.setHeader("Content-Disposition", "attachment; filename=\"KudosData_"+dateStr+".zip\"");
				sos.write(zip);
			}
		}
		finally{
			if(res != null)
				res.close();
		}

	}
}
