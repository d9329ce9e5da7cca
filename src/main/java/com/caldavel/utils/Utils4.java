package com.caldavel.utils;

import com.caldavel.servlets.utils.KudosLang;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.regex.Matcher;

import javax.sql.DataSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Utils4 extends Utils{
	private static HashMap<String,HashMap<String,JSONObject>> langFilesByName=null;

	/*
	 * Return a Datasource Connection for the Metrics DataSource
	 */
	public static Connection getMetricsDBConnection(){
		try{
			return Utils.getDataSource("metricsDataSource").getConnection();
		} catch (Exception e) {
			log.logp(Level.SEVERE, "Kudos_Utils", "getConnection", ". Exception: "+e.getLocalizedMessage(), e);
		}
		return null;
	}	

	/**
	 * Returns the typeahead values to be used by a Dojo Store
	 * @param ds the DataSource to get the type-ahead values from
	 * @param tblName the table from which values are returned from
	 * @param nameLike the like clause which filters the values
	 * @param nameCol the column from which name values are returned from
	 * @param idCol the column from which the id values are returner from
	 * @param start starting index
	 * @param numRecords the number of records to return
	 * @return a JSONObject with the correct format to be used by a Dojo Simple Store
	 * 
	 */
	public static JSONObject getTypeAheadValues(DataSource ds, String tblName, String nameLike, String nameCol, String idCol,int start,int numRecords,String idVal){	
		Connection connection=null;
		try{
			connection=ds.getConnection();
		}catch(SQLException e){
			log.logp(Level.SEVERE, "Kudos_Utils", "getTypeAheadValues", ". Exception: "+e.getLocalizedMessage(), e);
		}
		return getTypeAheadValues(connection, tblName, nameLike, nameCol, idCol,start,numRecords,idVal);
	}	

	/**
	 * Returns the typeahead values to be used by a Dojo Store
	 * @param connection the database connection, closed when done
	 * @param tblName the table from which values are returned from
	 * @param nameLike the like clause which filters the values
	 * @param nameCol the column from which name values are returned from
	 * @param idCol the column from which the id values are returner from
	 * @param start starting index
	 * @param numRecords the number of records to return
	 * @return a JSONObject with the correct format to be used by a Dojo Simple Store
	 * 
	 */
	public static JSONObject getTypeAheadValues(Connection connection, String tblName, String nameLike, String nameCol, String idCol,int start,int numRecords,String idVal){
		String funcName="getTypeAheadValues";
		JSONObject returnObj=new JSONObject();

		try{
			boolean cond=false;
			String param=null;
			PreparedStatement statement =null;
			ResultSet rs = null;
			try{
				//JSONdef: {items:[{id:...,name:...}],label:"name",identifier:"id"}
				JSONArray itemsArr=new JSONArray();
				returnObj.put("items", itemsArr);
				returnObj.put("label", "name");
				returnObj.put("identifier", "id");

				String sql= "Select distinct "+idCol+","+nameCol +" From "+tblName; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				if(idVal!=null && idVal.length()>0){
					sql=sql+" Where "+idCol+"=?";
					param=idVal;
					cond=true;
				}else if (nameLike!=null && nameLike.length() > 0){
					sql=sql+" Where LOWER("+nameCol+") like ?"+" Order by "+nameCol; //$NON-NLS-1$ //$NON-NLS-2$
					param=nameLike.replaceAll("\\*","%").toLowerCase();
					cond=true;
				}

				if(cond){
					statement = connection.prepareStatement(sql);
					statement.setString(1, param);
					rs = statement.executeQuery();
	
					int count=0;
					while(rs.next()){
						if(count>=start && count<(numRecords+start)){
							itemsArr.put(new JSONObject().put("id", rs.getObject(1)).put("name", rs.getObject(2)));
						}else if(count>(numRecords+start)){
							break;
						}
						count++;
					}
				}
			}catch (Exception e) {
				String strLog=("Exception <"+e.getLocalizedMessage()+">"); //$NON-NLS-1$ //$NON-NLS-2$
				log.logp(Level.SEVERE, "Kudos_Utils",funcName, strLog, e); //$NON-NLS-1$
			}finally{
				if (rs != null) rs.close();
				if (statement != null) statement.close();
				if(connection!=null)connection.close();
			}
		}catch(SQLException e){
			String strLog=("2.Exception <"+e.getLocalizedMessage()+">"); //$NON-NLS-1$ //$NON-NLS-2$
			log.logp(Level.SEVERE, "Kudos_Utils",funcName, strLog, e); //$NON-NLS-1$
		}
		return returnObj;
	}	

	/**
	 * Creates the thanks notification email message
	 * @param userFromName the user from name
	 * @param userFromId the user from KUDOS ID
	 * @param bName the name of the badge
	 * @param thanksBadgeId the ID of the badge
	 * @param bDesc the description of the badge
	 * @param bImg the badge image
	 * @param message the thanks message
	 * @param recipients a list of user who will receive the email
	 * @param locale the users locale
	 * 
	 */
	public static void createThanksEmail(String userFromName, String userFromId, String bName, String thanksBadgeId, String bDesc, String bImg, String message, HashMap<String,String> recipients, String locale, HashMap<String,String[]> entries){
		createEmail(userFromName, userFromId, bName, thanksBadgeId, bDesc, bImg, message, recipients, locale, entries, "$LANG.TYPE_THANKS");	
	}

	/**
	 * Creates the badge notification email message
	 * @param bName the name of the badge
	 * @param bDesc the description of the badge
	 * @param bImg the badge image
	 * @param message the badge message
	 * @param recipients a list of user who will receive the email
	 * @param locale the users locale
	 * 
	 */
	public static void createBadgeEmail(String bName, String bDesc, String bImg, String message, HashMap<String,String> recipients, String locale, HashMap<String,String[]> entries){
		createEmail(null, null, bName, null, bDesc, bImg, message, recipients, locale, entries, "$LANG.TYPE_BADGES");	
	}

	/**
	 * Creates an email message
	 * @param userFromName the name of the user that sent the thank you
	 * @param userFromId the KUDOS ID of the user that sent the thank you
	 * @param bName the name of the badge
	 * @param thanksBadgeId the ID of the badge
	 * @param bDesc the description of the badge
	 * @param bImg the badge image
	 * @param message the thanks message
	 * @param recipients a list of user who will receive the email
	 * @param locale the users locale
	 * @param badgeType the type of badge (Badge,Thanks,Award)
	 * 
	 */
	public static void createEmail(String userFromName, String userFromId, String bName, String thanksBadgeId, String bDesc, String bImg, String message, HashMap<String,String> recipients, String locale, HashMap<String,String[]> entries, String badgeType){
		String funcName="createEmail";
		try{
			boolean isBadge=badgeType.equals("$LANG.TYPE_BADGES");
			boolean isAward=badgeType.equals("$LANG.TYPE_AWARDS");
			boolean isThanks=badgeType.equals("$LANG.TYPE_THANKS");
			if(ConfigManager.getEmailPref()){
				//Email can be sent
				String htmlMsg="";
				String plainMsg="";

				if(isThanks){
					htmlMsg="<div style='font-size:1.1em; background-color:#E8F0FB;padding:10px;margin:10px 0;'><a href='<PROFILES_URL>/html/profileView.do?userid=<USERFROMGUID>'><THANKERNAME></a> <EMAILTITLE></div><div><br><b>\"<THANKSMESSAGE>\"</b><br>" +
							"<img style=\"margin:8px 10px 10px 0;<PH_IMAGE_STYLE>\" src=\"cid:image\">" +
							"<span style=\"color: #666666;font-size:0.9em;\"><b><BADGENAME></b> - <BADGEDESC></span></div><br><div style='background-color:#efefef;padding:10px;margin:10px 0;'>" +
							"<a href='<PROFILES_URL>/html/profileView.do?userid=<USERTOGUID><THANKSBADGEPARAM>'><font size='2' color='#0060a0'><u><OPENTHISITEM></u></font></a></div><p><font size='2' color='#a2a2a2'><EMAILFOOTER></font></p>";           

					plainMsg="<THANKERNAME> <EMAILTITLE>\n\n" +
							"\"<THANKSMESSAGE>\"\n\n" +
							"<BADGENAME> - <BADGEDESC>\n\n" +
							"................................................\n" +
							"<OPENTHISITEM>: [<PROFILES_URL>/html/profileView.do?userid=<USERTOGUID><THANKSBADGEPARAM>]\n\n" +
							"................................................\n" +
							"<EMAILFOOTER>";
				}else{
					htmlMsg="<div style='font-size:1.1em; background-color:#E8F0FB;padding:10px;margin:10px 0;'><EMAILTITLE></div><div><br><b><BADGEMESSAGE></b><br>" +
							"<img style=\"margin:8px 10px 10px 0;<PH_IMAGE_STYLE>\" src=\"cid:image\">" +
							"<span style=\"color: #666666;font-size:0.9em;\"><b><BADGENAME></b> - <BADGEDESC></span></div><br><div style='background-color:#efefef;padding:10px;margin:10px 0;'>" +
							"<a href='<PROFILES_URL>/html/profileView.do?userid=<USERTOGUID>'><font size='2' color='#0060a0'><u><OPENTHISITEM></u></font></a></div><p><font size='2' color='#a2a2a2'><EMAILFOOTER></font></p>";           

					plainMsg="<EMAILTITLE>\n\n" +
							"\"<BADGEMESSAGE>\"\n\n" +
							"<BADGENAME> - <BADGEDESC>\n\n" +
							"................................................\n" +
							"<OPENTHISITEM>: [<PROFILES_URL>/html/profileView.do?userid=<USERTOGUID>]\n\n" +
							"................................................\n" +
							"<EMAILFOOTER>";
				}

				String appName=ConfigManager.getAppName();
				String openThisItem = Utils.getMessages("openThisItem", locale);
				String emailFooter = Utils.getMessages("emailFooter", locale);
				emailFooter = emailFooter.replaceAll("<APP_NAME>", appName);
				String profilesUrl =getAppUrl("profiles",false) ;

				String subject=null;
				String emailTitle=null;
				JSONObject styleObj=null;
				if(isThanks){
					subject= Utils.getMessages("thanksNotify", locale);
					emailTitle = Utils.getMessages("thanksEmailTitle", locale);
				} else if(isBadge){
					subject= Utils.getMessages("badgeNotify", locale);
					emailTitle = Utils.getMessages("badgeEmailTitle", locale);
					styleObj=ConfigManager.getConfigJSONObject(true, "ImageSizeEmailBadge", null);
				} else if (isAward){
					subject= Utils.getMessages("awardNotify",locale);
					emailTitle = Utils.getMessages("awardEmailTitle"+(userFromId!=null?"From":""), locale);
					styleObj=ConfigManager.getConfigJSONObject(true, "ImageSizeEmailAward", null);
				}

				String imageStyle=Utils.getSizeStyleString(styleObj,60,-1);	

				htmlMsg=htmlMsg.replaceAll("<EMAILTITLE>", emailTitle);
				htmlMsg=htmlMsg.replaceAll("<OPENTHISITEM>", openThisItem);
				htmlMsg=htmlMsg.replaceAll("<EMAILFOOTER>", emailFooter);
				htmlMsg=htmlMsg.replaceAll("<BADGEMESSAGE>", Matcher.quoteReplacement(message));
				htmlMsg=htmlMsg.replaceAll("<BADGENAME>", Matcher.quoteReplacement(bName));
				htmlMsg=htmlMsg.replaceAll("<BADGEDESC>", Matcher.quoteReplacement(bDesc));
				htmlMsg=htmlMsg.replaceAll("<PROFILES_URL>",profilesUrl);
				htmlMsg=htmlMsg.replaceAll("<PH_IMAGE_STYLE>",imageStyle);

				plainMsg=plainMsg.replaceAll("<EMAILTITLE>", emailTitle);
				plainMsg=plainMsg.replaceAll("<OPENTHISITEM>", openThisItem);
				plainMsg=plainMsg.replaceAll("<EMAILFOOTER>", emailFooter);
				plainMsg=plainMsg.replaceAll("<BADGEMESSAGE>", Matcher.quoteReplacement(message));
				plainMsg=plainMsg.replaceAll("<BADGENAME>", Matcher.quoteReplacement(bName));
				plainMsg=plainMsg.replaceAll("<BADGEDESC>", Matcher.quoteReplacement(bDesc));
				plainMsg=plainMsg.replaceAll("<PROFILES_URL>",profilesUrl);

				if(isThanks){
					String thanksRequestParam = "&ThanksId="+thanksBadgeId;
					htmlMsg=htmlMsg.replaceAll("<THANKSMESSAGE>", Matcher.quoteReplacement(message));
					htmlMsg=htmlMsg.replaceAll("<THANKERNAME>", Matcher.quoteReplacement(encodeXMLChars(userFromName)));
					htmlMsg=htmlMsg.replaceAll("<USERFROMGUID>", userFromId);
					htmlMsg=htmlMsg.replaceAll("<THANKSBADGEPARAM>", thanksRequestParam);

					plainMsg=plainMsg.replaceAll("<THANKSMESSAGE>", Matcher.quoteReplacement(message));
					plainMsg=plainMsg.replaceAll("<THANKERNAME>", Matcher.quoteReplacement(userFromName));
					plainMsg=plainMsg.replaceAll("<THANKSBADGEPARAM>", thanksRequestParam);
				}else if(isAward && userFromId!=null){
					String htmlSender="<a href='"+profilesUrl+"/html/profileView.do?userid="+userFromId+"'>"+encodeXMLChars(userFromName)+"</a>";
					htmlMsg=htmlMsg.replaceAll("<PH_SENDER_NAME>",Matcher.quoteReplacement(htmlSender));
					plainMsg=plainMsg.replaceAll("<PH_SENDER_NAME>",Matcher.quoteReplacement(userFromName));
				}

				//Getting image as a byte array	
				byte[] badgeImageBytes = Utils.getImage(bImg);
				String sender=ConfigManager.getEmailSenderAddress();
				
				for(String recipientId:recipients.keySet()){
					
					//See if recipient is set to receive emails
					if(Utils.getEmailPrefForUser(recipientId, Utils.getDbName())){

						//Getting recipient email address
						String userKey=GroupsManager.getUserKey(recipientId);
						String emailAdd=Utils.getUserAttribute("PROF_MAIL",userKey);

						if(emailAdd!=null && !emailAdd.isEmpty()){

							String tmpHtmlMsg= htmlMsg.replaceAll("<USERTOGUID>",recipientId);
							String tmpPlainMsg=plainMsg.replaceAll("<USERTOGUID>",recipientId);
							
							String jsonEmbedContent=null;							

							String[] newsContext=entries.get(recipientId);

							if(newsContext!=null){
								jsonEmbedContent=newsContext[1];
							}

							//Method to send email with embeded badge
							Utils.sendEmail(emailAdd, sender, appName, subject, tmpPlainMsg, tmpHtmlMsg,badgeImageBytes,jsonEmbedContent);
						}
					}
				}
			}			
		}catch(Exception e){
			String strLog=("Exception <"+e.getLocalizedMessage()+">"); //$NON-NLS-1$ //$NON-NLS-2$
			log.logp(Level.SEVERE, "Kudos_Utils",funcName, strLog, e); //$NON-NLS-1$
		}	
	}	

	public static boolean isConn45OrGreater(){
		if (getConnVersion()>=2){
			return true;
		}
		return false;
	}

	public static boolean isConn55OrGreater(){
		if (getConnVersion()>=4){
			return true;
		}
		return false;
	}

	/**
	 * Executes an sql statement
	 * @param sql The sql statement to be run
	 * @param connection A database connection, closed when done
	 */
	public static void executeSql(String sql, Connection connection){
		String funcName = "executeSql";
		try {
			Statement statement =null;
			try{
				statement = connection.createStatement();
				statement.execute(sql);
			}catch(Exception e){
				log.logp(Level.INFO, "Kudos_Utils", "executeSql", "Exception:"+e.getLocalizedMessage(),e);
			}finally{
				if (statement != null) statement.close();
				if(connection!=null)connection.close();
			}
		} catch (Exception e) {
			log.logp(Level.SEVERE, "Kudos_Utils", "executeSql", "Exception:"+e.getLocalizedMessage(),e);
		}
	}
	
	public static boolean tableExists(String tblName, Connection connection){
		String funcName = "dbExists";
		boolean exists=false;
		try {
			Statement s =null;
			try{
				s = connection.createStatement();
				String sql = "Select * from "+tblName;
				s.executeQuery(sql);
				exists=true;
			}catch(Exception e){
				log.logp(Level.FINE, "Kudos_Utils", "dbExists", "Exception:"+e.getLocalizedMessage());
			}finally{
				if (s != null) s.close();
				if(connection!=null)connection.close();
			}
		} catch (Exception e) {
			log.logp(Level.SEVERE, "Kudos_Utils", "dbExists", "Exception:"+e.getLocalizedMessage());
		}
		return exists;
	}

	//Gets the first index of a value in a JSONArray
	public static int getFirstIndexJSONArray(JSONArray arr, Object o){
		if(o==null || arr==null){
			return -1;
		}
		for(int i=0;i<arr.length();i++){
			Object o2=arr.opt(i);
			if(o.equals(o2)){
				return i;
			}
		}
		return -1;
	}

	/**
	 * Mixes the JSON objects and arrays in depth where they match and the custom JSON properties will replace  
	 * the original ones
	 * 
	 * @param objTo the original JSON object that will contain the mixed result
	 * @param objFrom the JSON object to be mixed into the original JSON object
	 * @return the mixed result
	 * @throws JSONException 
	 * 
	 */
	public static Object mixJSONObjectArrayInDepth(Object objTo, Object objFrom) throws JSONException{
		if(objTo==null || objFrom==null){
			return objFrom;
		}
		Object returnObj=objFrom;
		if(objFrom instanceof JSONObject && objTo instanceof JSONObject){
			JSONObject joFrom=(JSONObject)objFrom;
			JSONObject joTo=(JSONObject)objTo;
			Iterator<String> props=joFrom.keys();
			while (props.hasNext()) {
				String prop=props.next();
				Object custom=joFrom.opt(prop);
				Object orig=joTo.opt(prop);
				joTo.put(prop,mixJSONObjectArrayInDepth(orig, custom));
			}
			returnObj=joTo;
		}else if(objFrom instanceof JSONArray && objTo instanceof JSONArray){
			JSONArray jaFrom=(JSONArray)objFrom;
			JSONArray jaTo=(JSONArray)objTo;
			for(int i=0;i<jaFrom.length();i++){
				Object custom=jaFrom.opt(i);
				//A leading null replaces the original array with the rest of the custom one
				if(JSONObject.NULL.equals(custom) && i==0){
					jaFrom.remove(0);
					jaTo=jaFrom;
					break;
				}else if(custom!=null){
					Object orig=null;
					boolean added=false;
					//See if the array holds object with "id" property
					if(custom instanceof JSONObject){
						String customId=((JSONObject)custom).optString("id");
						if(customId!=null){
							int index=getFirstIndexByPropJSON(jaTo, customId, "id");
							if(index>-1){
								orig=jaTo.get(index);
								Object mixed=mixJSONObjectArrayInDepth(orig, custom);
								jaTo.put(index,mixed);
								added=true;
							}
						}
					}

					if(!added && getFirstIndexJSONArray(jaTo, custom)==-1){
						jaTo.put(custom);
					}
				}
			}	
			returnObj=jaTo;
		}

		return returnObj;
	}

	//Returns the translation of a lang tag, template: $LANG.key
	public static String parseLangTag(String colStr, String locale, boolean containsPrefix, String langFileName){
		if(colStr==null){
			return null;
		}

		langFileName=langFileName==null?"UserInterfaceLang.js":langFileName;
		locale=locale==null?ConfigManager.getLocale():locale;
		JSONObject lang=getLang(locale, langFileName);

		if(containsPrefix){
			colStr=colStr.replaceAll("\\$LANG\\.", "");
		}

		if(lang!=null){
			colStr=(lang.has(colStr) ? lang.optString(colStr) : colStr);
		}

		return colStr;
	}

	private static synchronized JSONObject getLang(String locale, String langFileName){
		//Lang files are cached by file name and locale
		if(langFilesByName==null){
			langFilesByName=new HashMap<String,HashMap<String,JSONObject>>();
		}

		HashMap<String,JSONObject> langFilesByLocale=langFilesByName.get(langFileName);
		if(langFilesByLocale==null){
			langFilesByLocale=new HashMap<String,JSONObject>();
			langFilesByName.put(langFileName, langFilesByLocale);
		}

		JSONObject langFile=langFilesByLocale.get(locale);
		if(langFile==null){
			try{
				String langFileStr=KudosLang.getLangFile(langFileName, locale);
				langFile=new JSONObject(Utils.cleanJSONStr(langFileStr));
			}catch(Exception e){
				log.logp(Level.FINE, "Kudos_Utils", "getLang", "Error getting lang file:"+langFileName+"|"+locale, e);
			}
			langFilesByLocale.put(locale,langFile);
		}
		return langFile;
	}

	public static String parseAnalyticsSQLExceptions(String sql, String dataViewId, String dsName){
		JSONObject sqlExceptions=getSQLExceptions();
		if(sqlExceptions!=null){
			//See if any of the data views match
			JSONObject  allExceptions=sqlExceptions.optJSONObject("analytics");
			if(allExceptions!=null){
				//Get exceptions for dataView id
				JSONObject dataViewExceptions=allExceptions.optJSONObject(dataViewId);
				if(dataViewExceptions!=null){
					//Get exceptions specific to the data source
					JSONArray exceptions=dataViewExceptions.optJSONArray(dsName);

					if(exceptions!=null){
						for(int i=0;i<exceptions.length();i++){
							JSONObject exception=exceptions.optJSONObject(i);
							if(exception!=null){
								String searchExpr=exception.optString("searchExpr");
								String replaceExpr=exception.optString("replaceExpr");
								//Replace expression
								sql=sql.replaceAll(searchExpr, replaceExpr);
							}
						}
					}
				}
			}
		}
		return sql;
	}

	public static ArrayList<Element> getElementList(Element element,String tagName){
		ArrayList<Element> elementList=null;
		if(element!=null && tagName!=null){
			NodeList nodeList=element.getElementsByTagName(tagName);

			if(nodeList!=null && nodeList.getLength()>0){
				Node node=nodeList.item(0);
				nodeList=node.getChildNodes();
			}
			elementList=getElementList(nodeList);
		}
		return elementList;
	}

	public static ArrayList<Element> getElementList(NodeList nodeList){
		ArrayList<Element> elementList=new ArrayList<Element>();
		if(nodeList!=null && nodeList.getLength()>0){
			for(int i=0; i<nodeList.getLength(); i++){
				Node node=nodeList.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element element = (Element)node;
					elementList.add(element);
				}
			}
			return elementList;
		}else{
			return elementList;
		}
	}

	public static boolean getBooleanFromXml(String tagName, Element element){
		String boolStr=Utils.getTagValue(tagName, element);
		boolean bool=false;
		if(boolStr.length()==0 || boolStr.equals("true")){
			bool=true;
		}
		return bool;
	}

	public static Double getDoubleFromXml(String tagName, Element element, Double defaultVal){
		String doubleStr=Utils.getTagValue(tagName, element);
		return doubleStr.length()>0?Double.parseDouble(doubleStr):defaultVal;
	}

    public static String getDataSourceName(String dsName){
		JSONObject sqlExceptions=getSQLExceptions();
		log.logp(Level.FINEST, "Kudos_Utils", "getDataSourceName", "Looking for sql exceptions");
		if(dsName!=null && sqlExceptions!=null){
			JSONObject dsExceptions=sqlExceptions.optJSONObject("datasources");
			log.logp(Level.FINEST, "Kudos_Utils", "getDataSourceName", dsExceptions+"");
			if(dsExceptions!=null){
				dsName=dsExceptions.optString(dsName, dsName);
				log.logp(Level.FINEST, "Kudos_Utils", "getDataSourceName", dsName);
			}
		}
    	return dsName;
    }
}
