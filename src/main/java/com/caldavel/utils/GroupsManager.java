package com.caldavel.utils;

import com.caldavel.servlets.widgets.KudosGroups;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GroupsManager class caches user groups and users; returns users in groups
 *
 */
public class GroupsManager {
	private static GroupsManager gm = null;
	private final static Logger log = Logger.getLogger(GroupsManager.class.getCanonicalName());
	private static final String clsName = "Kudos_GroupsManager";

	private static final int  CACHE_EXPIRY = 5; //minutes
	private static final int  EXTENDED_CACHE_EXPIRY = 15; //minutes

	public static final String USER_TYPE = "person";
	public static final String COMM_TYPE = "community";
	public static final String GROUP_TYPE = "group";
	private static final Object FILE_TYPE = "file";
	private static final String EXT_ATTRIBUTE_TYPE = "extAttribute";
	private static final String ATTRIBUTE_TYPE = "attribute";

	private HashMap<String, HashMap<String,String>> groupsByKey = new HashMap<String, HashMap<String,String>>();//cache of group ID to the group's users and their names
	private HashMap<String, HashMap<String,String>> groupsById = new HashMap<String, HashMap<String,String>>();//cache of group ID to the group's users and their names
	private HashMap<String, JSONObject> groupsForTA = new HashMap<String, JSONObject>();//cache for the Groups Typeahead
	private HashSet<String> inactiveUsers = new HashSet<String>();
	private HashSet<String> excludedUserKeys = null;
	private HashSet<String> ineligibleUserKeys = null;
	private int totalUserCount;
	private HashSet<String> externalUserKeys = new HashSet<String>();
	private HashSet<String> externalUserSourceUIDs = new HashSet<String>();

	private HashMap<String, String> keyToIdMap = new HashMap<String, String>();
	private HashMap<String, String> idToKeyMap = new HashMap<String, String>();
	
	private ConcurrentHashMap<Integer, Long> cacheTimeStamps = new ConcurrentHashMap<Integer, Long>();

	/**
	 * These are only keys into cacheTimeStamps, so any distinct ints work and the gaps have no
	 * effect.
	 */
	private static final int KEYS_TS_INDEX = 0;
	private static final int IDS_TS_INDEX = 1;
	private static final int INACTIVE_TS_INDEX = 2;
	private static final int KEY_GROUPS_TS_INDEX = 3;
	private static final int ID_GROUPS_TS_INDEX = 4;
	private static final int TA_GROUPS_TS_INDEX = 5;
	private static final int EXTERNAL_TS_INDEX = 6;
	private static final int EXTERNAL_SOURCE_UID_TS_INDEX = 7;
	private static final int TOTAL_COUNT_TS_INDEX = 10;
	private static final int INELIGIBLE_KEYS_TS_INDEX = 11;
	private static final int EXCLUDED_GROUP_USER_KEYS_TS_INDEX = 14;

	private static final int MAX_RECURSIVE_GROUPS_COUNT = 100;
	private static final String RECURSE_COUNT_EXCEEDED = "$LANG.RECURSE_COUNT_EXCEEDED";
	private static final String SELF_REFERENCING_GROUP = "$LANG.SELF_REFERENCING_GROUP";

	private GroupsManager(){}

	/**
	 * The caches inside the instance are plain HashMaps and HashSets, used only in methods
	 * synchronized on it; a refreshed set or map replaces the one that callers may still be reading.
	 */
	public synchronized static GroupsManager getGroupManager(){
		if(gm == null)
			gm = new GroupsManager();
		return gm;
	}

	//--USER Key/ID conversion methods
	
	public static String getUserKeyId_s(String userKeyId, boolean paramKey, boolean returnKey){
		return getGroupManager().getUserKeyId(userKeyId, paramKey, returnKey);
	}

	/**
	 * Returns the user key for a given user ID, if it exists
	 * @param userId
	 * @return
	 */
	public static String getUserKey(String userId){
		return getGroupManager().getUserKeyId(userId, false, true);
	}

	/**
	 * Returns the user ID for a given user key, if it exists
	 * @param userKey
	 * @return
	 */
	public static String getUserId(String userKey){
		return getGroupManager().getUserKeyId(userKey, true, false);
	}

	private synchronized String getUserKeyId(String userKeyId, boolean paramKey, boolean returnKey){
		// No conversion is needed when the input and output are the same form, and no cache is
		// touched.
		if(paramKey == returnKey)
			return userKeyId;

		int tsIndex = returnKey ? KEYS_TS_INDEX : IDS_TS_INDEX;
		boolean cacheExpired = cacheExpired(tsIndex, true);
		HashMap<String, String> currentMap = returnKey ? keyToIdMap : idToKeyMap;

		if(cacheExpired || !currentMap.containsKey(userKeyId)){
			// putAll only adds or overwrites entries, so rows removed from the table stay in the
			// map. An input not in the table reloads the whole table on every call and still
			// returns null.
			currentMap.putAll(getUserKeysIds(returnKey));
			updateTS(tsIndex);
		}
		
		return currentMap.get(userKeyId);
	}
	
	/**
	 * Returns all user keys with user ids
	 * @return
	 */
	public static HashMap<String, String> getAllUserKeys(){
		return getGroupManager().getAllUserKeyIDs(true);
	}
	
	/**
	 * Returns all user ids with user keys
	 * @return
	 */
	public static HashMap<String, String> getAllUserIds(){
		return getGroupManager().getAllUserKeyIDs(false);
	}
	
	private synchronized HashMap<String, String> getAllUserKeyIDs(boolean returnKey){
		int tsIndex = returnKey ? KEYS_TS_INDEX : IDS_TS_INDEX;
		HashMap<String, String> currentMap = returnKey ? keyToIdMap : idToKeyMap;

		if(cacheExpired(tsIndex, true) || currentMap.isEmpty()){
			currentMap.putAll(getUserKeysIds(returnKey));
			updateTS(tsIndex);
		}
				
		return new HashMap<String, String>(currentMap);
	}

	private HashMap<String, String> getUserKeysIds(boolean keyToId){
		String funcName = "getUserKeysIds";
		HashMap<String, String> keysIds = new HashMap<String, String>();
		try{
			Connection connection = null;
			Statement  statement  = null;
			ResultSet  resultset = null;
			try{
				connection = Utils.getConnection();
				statement = connection.createStatement();
				String sql = "Select PROF_GUID, PROF_KEY From EMPINST.EMPLOYEE";
				resultset = statement.executeQuery(sql);
				while(resultset.next())
				{
					// Column 1 (PROF_GUID) becomes the map key when keyToId is true, so keyToIdMap
					// maps PROF_GUID to PROF_KEY. getUserKey therefore takes a PROF_GUID, and
					// getUserId takes a PROF_KEY.
					String key = resultset.getString(1);
					String id = resultset.getString(2);
					if(keyToId)
						keysIds.put(key, id);
					else
						keysIds.put(id, key);
				}

			} 
			catch (Exception e)
			{
				String strLog = new StringBuilder("Exception <").append(e.getLocalizedMessage()).append(">").toString();
				log.logp(Level.SEVERE, clsName, funcName, strLog,e);
			}
			finally {
				if (resultset != null) {
					resultset.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			}

		}
		catch(SQLException e){
			String strLog = new StringBuilder("2, Exception <").append(e.getLocalizedMessage()).append(">").toString();
			log.logp(Level.SEVERE, clsName, funcName, strLog,e);
		}

		return keysIds;
	}

	//--Group Managment methods

	public static boolean isUserKeyInGroups(String userKey, String groupIdStr){
		return isUserKeyInGroups(userKey,groupIdStr.split(","));
	}

	/**
	 * Determines if a given user key is part of the given group IDs
	 * @param userKey
	 * @param groupIds
	 * @return
	 */
	public static boolean isUserKeyInGroups(String userKey, String[] groupIds){
		String funcName = "isUserKeyInGroups";
		boolean found = false;
		try{
			if (userKey!= null && userKey.length() > 0) {
				HashMap<String,String> userList = null;

				for(String groupId: groupIds){
					// This group id matches any non-empty user key without a database lookup.
					found = groupId.equals("KudosGroup000000");
					// Empty segments, such as those from "a,,b", are skipped.
					if(!found && groupId.length() > 0){
						userList = getUserKeyList(groupId);
						if(userList != null)
							found = userList.containsKey(userKey);
					}
					if(found)
						break;
				}
			}
		}
		catch(Exception e){
			log.logp(Level.SEVERE, clsName, funcName, "Exception:<"+e.getLocalizedMessage()+">",e);
		}
		return found;
	}

	public static HashMap<String, String> getUserKeyList(String groupId){
		return getGroupManager().getUserList(groupId, true);
	}
	
	public static HashMap<String, String> getUserIdList(String groupId){
		return getGroupManager().getUserList(groupId, false);
	}
	

	/**
	 * Gets the user list for a given group ID
	 * @param groupId
	 * @return
	 */
	private synchronized HashMap<String, String> getUserList(String groupId, boolean returnKey){
		String funcName = "getUserList";
		int tsIndex = returnKey ? KEY_GROUPS_TS_INDEX : ID_GROUPS_TS_INDEX;
		HashMap<String, HashMap<String,String>> groups = returnKey ? groupsByKey : groupsById;
		boolean cacheExpired = cacheExpired(tsIndex);
		try{
			// An expired cache drops every group, but only the requested group is reloaded; other
			// groups are reloaded when they are next asked for. Empty results are cached too.
			if(!groups.containsKey(groupId) || cacheExpired){
				if(cacheExpired){
					groups.clear();
					updateTS(tsIndex);
				}
				groups.put(groupId, getUserListFromDB(groupId, returnKey));
			}

			return groups.get(groupId);
		}
		catch(Exception e){
			log.logp(Level.SEVERE, clsName, funcName, "Exception:<"+e.getLocalizedMessage()+">",e);
			return null;
		}

	}

	/**
	 * Gets the user list for a given group id from the database, without the users excluded in the group definition
	 * @param groupId
	 * @return
	 */
	private HashMap<String, String> getUserListFromDB(String groupId, boolean returnKey){
		String funcName = "getGroupUserList";

		HashMap<String,String> groupMap = new HashMap<String,String>();

		try{
			String groupStr = Utils.getBlobStr(groupId, "KudosGroup", null, false);
			JSONObject group = ((groupStr != null) && (groupStr.length() > 0)) ? new JSONObject(groupStr) : null;
			if(group != null){
				// A definition without "content" throws here; the exception is logged and an empty
				// map is returned.
				JSONArray content = group.getJSONArray("content");
				groupMap.putAll(getUserListFromPplObjs(content, returnKey));
			}
		}
		catch(Exception e){
			log.logp(Level.SEVERE, clsName, funcName, "Exception:<"+e.getLocalizedMessage()+">",e);
		}

		return groupMap;
	}

	/**
	 * Gets a list of users from an array of JSONObject people objects, that can be Users, Communities, Groups, Files or Attributes
	 * @param pplObjs
	 * @return
	 * @throws JSONException
	 */
	public static HashMap<String, String> getUserListFromPplObjs(JSONArray pplObjs, boolean returnKey) throws JSONException{
		HashMap<String, String> allUserLists = new HashMap<String, String>();
		
		for(int i =0; i< pplObjs.length();i++){
			JSONObject pplObj = pplObjs.getJSONObject(i);
			// This is the union of all entries. When a user appears in several entries, the name
			// from the later entry wins.
			HashMap<String, String> userList = getUserListFromPplObj(pplObj, returnKey);
			if(userList != null)
				allUserLists.putAll(userList);
		}
		
		return allUserLists;
	}
	
	/**
	 * Gets the user list for a People object, which could be a user, community, group, file or attribute
	 * @param pplObj
	 * @return A hashmap containing the user IDs and their names
	 * @throws JSONException
	 */
	public static HashMap<String, String> getUserListFromPplObj(JSONObject pplObj, boolean returnKey) throws JSONException{

		HashMap<String, String> userList = new HashMap<String, String>();
		String type = pplObj.optString("type");
		String id = pplObj.optString("id", null);
		String name = pplObj.optString("name");
		String userKey = pplObj.optString("key", null);

		//arr will be used for files and excluded
		JSONArray users = pplObj.optJSONArray("users");
		if( users == null)
			users = new JSONArray();
		
		JSONArray excluded = pplObj.optJSONArray("excluded");
		if( excluded == null)
			excluded = new JSONArray();
		
		String logMsg = null;
		if(id == null){
			if(userKey != null)
				userList.put(getUserKeyId_s(userKey, true, returnKey), name);
			else logMsg = "1. Invalid entry with key/name/obj:"+userKey+"/"+"/"+name+"/"+pplObj.toString();
		}

		else if(type.equals(USER_TYPE)){
			if(userKey != null)
				userList.put(getUserKeyId_s(userKey, true, returnKey), name);
			else
				userList.put(getUserKeyId_s(id, false, returnKey), name);
		}
		else if(type.equals(COMM_TYPE)){
			HashMap<String, String> commUsers = getCommMembers(id, returnKey);
			if(commUsers != null)
				userList.putAll(commUsers);
		}
		else if(type.equals(GROUP_TYPE)){
			// Nested groups are read straight from the database, bypassing the
			// groupsByKey/groupsById cache, so a nested group is reloaded each time its parent is
			// resolved.
			HashMap<String, String> groupUsers = getGroupManager().getUserListFromDB(id, returnKey);
			if(groupUsers != null)
				userList.putAll(groupUsers);
		}
		else if(type.equals(FILE_TYPE)){
			for(int i = 0;i<users.length();i++){
				JSONObject user = users.optJSONObject(i);
				if(user != null)
					userList.put(getUserKeyId_s(user.optString("key"), true, returnKey), user.optString("name"));
			}
		}
		else if(type.equals(ATTRIBUTE_TYPE) || type.equals(EXT_ATTRIBUTE_TYPE)){
			HashMap<String, String> usersWithAtt = getUsersByProfileAttributes(id, name, type);
			userList.putAll(usersWithAtt);
		}

		// Excluded entries are matched against this map's keys, so they only take effect when they
		// are in the same form, key or id, that returnKey selects.
		for(int i =0; i<excluded.length();i++)
			userList.remove(excluded.getString(i));

		// Drops the entry produced when a key/id lookup found no match and returned null.
		userList.remove(null);
		if(logMsg != null)
			log.logp(Level.SEVERE, clsName, "getUserListFromPplObj", logMsg);
		
		return userList;
	}

    /**
     * Gets a list of user keys and their display names from profile attributes. Attribute type can be either EXT_ATTRIBUTE_TYPE or ATTRIBUTE_TYPE
     * @param id attributeName/attributeValue concatenated, eg officeLocation/San Jose 
     * @param attributeValue this is used for display name, eg San Jose
     * @param type either EXT_ATTRIBUTE_TYPE or ATTRIBUTE_TYPE
     * @return a HashMap of user keys and their associated display names
     */
    private static HashMap<String, String> getUsersByProfileAttributes(String id, String attributeValue, String type) {
        String funcName = "getUsersByProfileAttributes";
        HashMap<String, String> returnMap = new HashMap<String, String>();;
        try
        {
            // The id is expected to be the attribute name, one separator character, then the
            // value, so the value's length plus one is cut off the end. For "officeLocation/San
            // Jose" (23 chars) with value "San Jose" (8) this keeps the first 23 - 9 = 14 chars,
            // "officeLocation". A value longer than the id throws StringIndexOutOfBoundsException,
            // which the SQLException catch does not handle, so it leaves this method.
            String attributeName = id.substring(0, id.length() - (attributeValue.length()+1));
            Connection connection = null;
            PreparedStatement  statement  = null;
            ResultSet  resultSet = null;
            try{
                DataSource ds = Utils.getDataSource();
                if (ds== null)
                	return null;
                connection = ds.getConnection();
                String sql = null;
                if (type.equals(ATTRIBUTE_TYPE)) {
                	// The column name is concatenated into the SQL text, so it is taken from the
                	// database's own column list rather than from the caller's string. Only a name
                	// the database reports for EMPLOYEE reaches the statement.
                	String columnName = getEmployeeColumnName(connection, attributeName);
                	if (columnName == null)
                		throw new Exception("Invalid attribute: "+attributeName);
                	sql = "SELECT PROF_KEY, "+Utils.getDisplayNameCol()+" FROM EMPINST.EMPLOYEE WHERE " + columnName + " = ?";
                	statement = connection.prepareStatement(sql);
                	statement.setString(1, attributeValue);
                }
                else if (type.equals(EXT_ATTRIBUTE_TYPE)) {
                	sql = "SELECT EMPINST.PROFILE_EXTENSIONS.PROF_KEY, "+Utils.getDisplayNameCol()+" FROM EMPINST.PROFILE_EXTENSIONS, EMPINST.EMPLOYEE"+
                                        " WHERE EMPINST.EMPLOYEE.PROF_KEY = EMPINST.PROFILE_EXTENSIONS.PROF_KEY"+
                                        " AND PROF_PROPERTY_ID = ? AND PROF_VALUE = ?";
                	statement = connection.prepareStatement(sql);
                	statement.setString(1, attributeName);
                	statement.setString(2, attributeValue);
                }
                else
                	throw new Exception("Invalid attribute type: "+type);
                
                resultSet = statement.executeQuery();
                while(resultSet.next()) {        	
                    returnMap.put(resultSet.getString(1), resultSet.getString(2));
                }
            } catch(Exception e){
                log.logp(Level.SEVERE, clsName, funcName, "Failed to get users for attribute. Exception: " +e.getLocalizedMessage(), e);
            } finally{
                if (resultSet != null) {
                    resultSet.close();
                }
                if (statement != null) {
                    statement.close();
                }
                if (connection != null) {
                    connection.close();
                }
            }

        }
        catch(SQLException e){
            	log.logp(Level.SEVERE, clsName, funcName, "Failed to get users for attribute. Exception: " +e.getMessage(), e);
        }

        return returnMap;
    }

    /**
     * Looks up the actual column of EMPINST.EMPLOYEE matching the given attribute name
     * @return the column name as known to the database, or null if there is no such column
     */
    private static String getEmployeeColumnName(Connection connection, String attributeName) throws SQLException {
        ResultSet columns = connection.getMetaData().getColumns(null, "EMPINST", "EMPLOYEE", null);
        try {
            while (columns.next()) {
                String column = columns.getString("COLUMN_NAME");
                if (column != null && column.equalsIgnoreCase(attributeName))
                    return column;
            }
        } finally {
            columns.close();
        }
        return null;
    }
	
	public static HashMap<String, String> getCommMembers(String commId, boolean returnKey){
        String funcName = "getCommMembers";
        HashMap<String, String> returnMap = new HashMap<String, String>();;
        try
        {
            Connection connection = null;
            PreparedStatement  statement  = null;
            ResultSet  resultSet = null;
            try{
                // Community membership comes from a separate data source, not the profiles
                // connection.
                DataSource ds = Utils.getDataSource("communityDataSource");
                if (ds== null)
                	return null;
                connection = ds.getConnection();
                String sql = "Select DIRECTORY_UUID, DISPLAY From SNCOMM.MEMBERPROFILE Where MEMBER_UUID In (Select MEMBER_UUID From SNCOMM.MEMBER Where COMMUNITY_UUID = ?)"; //Get list of users of the community
                statement = connection.prepareStatement(sql);
                statement.setString(1, commId);
                resultSet = statement.executeQuery();
                while(resultSet.next()) {
                	String userKeyId = resultSet.getString(1);
                	String userName = resultSet.getString(2);

                    // When returnKey is false the DIRECTORY_UUID is returned unchanged, because
                    // input and output are the same form. When true, members with no matching
                    // profile are dropped.
                    userKeyId = getGroupManager().getUserKeyId(userKeyId, false, returnKey);
                    if(userKeyId != null)
                    	returnMap.put(userKeyId, userName);
                }
            } catch(Exception e){
                log.logp(Level.SEVERE, clsName, funcName, "Failed to get community members. Exception: " +e.getLocalizedMessage(), e);
            } finally{
                if (resultSet != null) {
                    resultSet.close();
                }
                if (statement != null) {
                    statement.close();
                }
                if (connection != null) {
                    connection.close();
                }
            }

        }
        catch(SQLException e){
            	log.logp(Level.SEVERE, clsName, funcName, "Failed to get community members. Exception: " +e.getMessage(), e);
        }

        return returnMap;
	}
	
	/**
	 * Returns the number of users who are eligible to receive badges
	 * 
	 * @return
	 */
	public static int getEligibleCount(){
		return getTotalCount() - getIneligibleCount();
	}
	
	/**
	 * Returns the the number of users who exist on the system along with eligible and ineligible users
	 * 
	 * @return
	 */
	public static int getTotalCount(){
		return getGroupManager().getTotalCountCache();
	}
	
	private synchronized int getTotalCountCache(){
		String funcName = "getTotalCountCache";
        try {
        	if (cacheExpired(TOTAL_COUNT_TS_INDEX)){
                // The size of a still-fresh key or id map is reused so the COUNT query is skipped.
                // On failure the old count is returned and the timestamp stays old, so the next
                // call retries.
                totalUserCount = !cacheExpired(KEYS_TS_INDEX, true) && !keyToIdMap.isEmpty() ? keyToIdMap.size() : 
                	!cacheExpired(IDS_TS_INDEX, true) && !idToKeyMap.isEmpty() ? idToKeyMap.size() : 
                		Utils.getObjFromSql("SELECT COUNT(*) FROM EMPINST.EMPLOYEE", null, Integer.class).intValue();
        		
                updateTS(TOTAL_COUNT_TS_INDEX);
        	}
        } catch(Exception e){
        	log.logp(Level.SEVERE, clsName, funcName, "Exception:<"+e.getLocalizedMessage()+">",e);
        }
        
		return totalUserCount;
	}
	
	//--- User Exclusion methods
	
	/**
	 * Returns an array of ineligible user keys
	 * @return
	 */
	public static HashSet<String> getIneligibleKeys(){
		return getGroupManager().getIneligibleKeysCache();
	}
	
	private synchronized HashSet<String> getIneligibleKeysCache(){
		String funcName = "getIneligibleKeysCache";
        try {
        	if (cacheExpired(INELIGIBLE_KEYS_TS_INDEX, true)){

        		// The excluded set is copied so that adding inactive and external keys below does
        		// not change the cached excluded set.
        		ineligibleUserKeys = new HashSet<String>(getExcludedUserKeys());
        		
        		boolean exclInactive = ConfigManager.getInactiveOpt("$LANG.TYPE_BADGES");
        		// External users exist only when the connection version is 3 or higher. Below that
        		// they are never counted as ineligible.
        		boolean exclExternal = Utils.getConnVersion() >= 3 && ConfigManager.excludeExternalUsersFromBadges();
        		
            	if (exclInactive)
            		ineligibleUserKeys.addAll(getInactiveUsers());
            	if (exclExternal){
            		ineligibleUserKeys.addAll(getExternalUserKeys());
            	}
        	}
        } catch(Exception e){
        	log.logp(Level.SEVERE, clsName, funcName, "Exception:<"+e.getLocalizedMessage()+">",e);
        }
		return ineligibleUserKeys;
	}
	
	/**
	 * Returns the number of ineligible users based on excluded users, inactive and external (if admin settings are configured)
	 * @return
	 */
	public static int getIneligibleCount(){
		return getIneligibleKeys().size();
	}
	
	/**
	 * Returns an array of excluded user keys
	 * @return
	 */
	public static HashSet<String> getExcludedUserKeys(){
		return getGroupManager().getExcludedUserKeysCache();
	}
	
	private synchronized HashSet<String> getExcludedUserKeysCache(){
		String funcName = "getExcludedGroupUserKeysCache";
        try {
        	if (cacheExpired(EXCLUDED_GROUP_USER_KEYS_TS_INDEX, true)){
            	excludedUserKeys = new HashSet<String>();
    			String exclGrStr = ConfigManager.getGroupsToExclude();

    			for(String group : exclGrStr.split(",")){
                    // If a group lookup fails, the exception leaves the set partly filled and the
                    // timestamp is not updated, so the set is rebuilt on the next call.
                    excludedUserKeys.addAll(getUserKeyList(group).keySet());        				
    			}
                updateTS(EXCLUDED_GROUP_USER_KEYS_TS_INDEX);
        	}
        } catch(Exception e){
        	log.logp(Level.SEVERE, clsName, funcName, "Exception:<"+e.getLocalizedMessage()+">",e);
        }
        
		return excludedUserKeys;
	}
	
	//--- In/Active User management methods

	/**
	 * Returns true if a user is inactive
	 * @param userKey
	 * @return
	 */
    public static boolean isUserInactive(String userKey){       
		return getInactiveUsers().contains(userKey);
    }


    public static HashSet<String> getInactiveUsers(){
    	return getGroupManager().getInactiveUsersCache();
    }

    private synchronized HashSet<String> getInactiveUsersCache(){
    	String funcName = "getInactiveUsers";
        try {
        	if (cacheExpired(INACTIVE_TS_INDEX, true)){
                HashSet<String> tmp= getInactiveUsersFromDB();
                if(tmp != null){
                    // The new set replaces the old one, so callers still reading the old set
                    // are not disturbed. A null result leaves the old set and timestamp, so the
                    // next call retries.
                    inactiveUsers = tmp;
                    updateTS(INACTIVE_TS_INDEX);
                }
        	}
        } catch(Exception e){
        	log.logp(Level.SEVERE, clsName, funcName, "Exception:<"+e.getLocalizedMessage()+">",e);
        }
    	return inactiveUsers;
    }

    //--- External user management methods
    
    /**
     * Returns true if the current user is external
     * @return
     */
	public static boolean isCurrentUserExternal(){
		// This compares profile source UIDs rather than user keys, so it uses its own cache.
		return Utils.getConnVersion() >= 3 && getGroupManager().getExternalUserSourceUIDs().contains(UserUtils.getCurrentUserProfSourceUID());
	}
    
	/**
	 * Returns true if a given user key belongs to an external user
	 * @param userKey
	 * @return
	 */
	public static boolean isUserExternal(String userKey){
		Boolean external = false;
		if(Utils.getConnVersion() >= 3)
			external = getExternalUserKeys().contains(userKey);
		return external;
	}
	
	/**
	 * Returns a set of external user keys
	 * @return
	 */
	public static HashSet<String> getExternalUserKeys(){
		return getGroupManager().getExternalUserKeysCache();
	}

	private synchronized HashSet<String> getExternalUserKeysCache(){
		externalUserKeys = getExternalUsersCache("PROF_KEY", EXTERNAL_TS_INDEX, externalUserKeys);
		return externalUserKeys;
	}
	
	private synchronized HashSet<String> getExternalUserSourceUIDs(){
		externalUserSourceUIDs = getExternalUsersCache("PROF_SOURCE_UID", EXTERNAL_SOURCE_UID_TS_INDEX, externalUserSourceUIDs);
		return externalUserSourceUIDs;
	}
	
	/**
	 * Generic method for returning user keys or profile source UIDs
	 * @param key
	 * @param cacheIndex
	 * @param valueSet
	 * @return
	 */
	private HashSet<String> getExternalUsersCache(String key, int cacheIndex, HashSet<String> valueSet){
    	String funcName = "getExternalUsersCache";
        try {
        	// This is the same refresh as the inactive users cache. The set is new after a
        	// refresh, so callers must store the returned reference.
        	if (cacheExpired(cacheIndex, true)){
                HashSet<String> tmp = getExternalUsersFromDB(key);
                if(tmp != null){
                	valueSet = tmp;
                    updateTS(cacheIndex);
                }
        	}
        } catch(Exception e){
        	log.logp(Level.SEVERE, clsName, funcName, "Exception:<"+e.getLocalizedMessage()+">",e);
        }
    	return valueSet;

	}
    
	private HashSet<String> getExternalUsersFromDB(String key){
		if(Utils.getConnVersion() < 3 )
			return new HashSet<String>();

		// The column name is concatenated into the SQL; callers pass only the constants PROF_KEY
		// and PROF_SOURCE_UID.
		return Utils.getSqlHashSet("SELECT "+key+" FROM EMPINST.EMPLOYEE WHERE PROF_MODE = 1", null);
	}
	
	private HashSet<String> getInactiveUsersFromDB(){
		return Utils.getSqlHashSet("SELECT PROF_KEY FROM EMPINST.EMPLOYEE WHERE PROF_STATE = 1", null);
	}

	//--- Groups JSON data management methods
	
	/**
	 * Gets all group definitions from the database
	 */
	private void getGroupsForTAFromDB(){
		String funcName = "getGroupsDefs";
		try{	
			// The old entries are replaced only after parsing succeeds. If loading fails, the old
			// entries stay and the timestamp is reset so the next call retries.
			HashMap<String, JSONObject> loaded = new HashMap<String, JSONObject>();
			String groupStr = KudosGroups.getGroups(null, false);
			JSONArray groupsArr = new JSONArray(groupStr);

			JSONObject group;
			for (int i = 0; i < groupsArr.length(); i++) {
				group = groupsArr.getJSONObject(i);
				String groupId = group.getString("id");
				// Entries are keyed by id, so a later definition with the same id replaces an
				// earlier one.
				loaded.put(groupId, group);
			}
			groupsForTA = loaded;//replaces previous cache
		}
		catch(Exception e){
			cacheTimeStamps.put(TA_GROUPS_TS_INDEX, 0L);
			log.logp(Level.SEVERE, clsName, funcName, "Exception:<"+e.getLocalizedMessage()+">",e);
		}
	}
	
	/**
	 * Returns the cached groups for Typeahead
	 * 
	 * @return
	 */
	private synchronized HashMap<String, JSONObject> getGroupsForTA(){
		if(cacheExpired(TA_GROUPS_TS_INDEX)){
			updateTS(TA_GROUPS_TS_INDEX);
			getGroupsForTAFromDB();
		}
		return groupsForTA;
	}
	
	/**
	 * Gets all the groups that match the name for the Groups Typeahead ID 
	 * @param start
	 * @param numRecords
	 * @param nameLike
	 * @return
	 */
	public static JSONArray getGroupsTA(int start, int numRecords, String nameLike){
		String funcName = "getGroupsTA";
		HashMap<String, JSONObject> allGroups = getGroupManager().getGroupsForTA();
		JSONArray itemsArr = new JSONArray();
		try{
			for(String key : allGroups.keySet()){
				JSONObject group = allGroups.get(key);
				String groupName = group.getString("name");
				if(Utils.indexOfWildCard(groupName, nameLike)){
					itemsArr.put(new JSONObject().put("id", key).put("name", groupName));
				}
			}
			itemsArr = Utils.sortJSONObjectArray(itemsArr, "name", 1);

			JSONArray filteredArr = new JSONArray();
			
			for(int i =0; i<itemsArr.length(); i++){
				// Indices start through start+numRecords-1 are kept.
				// For example, start=0 and numRecords=10 yields up to 10 entries.
				if (i >= start && i < (numRecords+start))
					filteredArr.put(itemsArr.get(i));
			}
			itemsArr = filteredArr;
		}   catch (Exception e){
			String strLog = new StringBuilder("2.Exception <").append(e.getLocalizedMessage()).append(">").toString();
			log.logp(Level.SEVERE, clsName, "getGroupsTA", strLog,e);
		}
		
		return itemsArr;
	}
	
	//--- Cache Management methods

	private boolean cacheExpired(int cacheIndex)
	{
		return cacheExpired(cacheIndex, false);
	}
	
	/**
	 * Checks whether the cache was expired or not, based on the timestamp index associated with the cache
	 * 
	 * @param cacheIndex
	 * @return
	 */
	private boolean cacheExpired(int cacheIndex, boolean extended)
	{

		// A missing timestamp is stored as 0, so the first check for any index reports expired and
		// forces a load.
		Long ts = cacheTimeStamps.get(cacheIndex);
		if (ts == null) {
            cacheTimeStamps.put(cacheIndex, 0L);
			ts = 0L;
		}

		// Plain entries expire after 5 minutes (300000 ms) and extended entries after 15 minutes
		// (900000 ms).
		if ((System.currentTimeMillis() - ts) > ((extended ? EXTENDED_CACHE_EXPIRY : CACHE_EXPIRY) * 60 * 1000)) {
			return true;
		}
		
		return false;
    }


	/**
	 * Updates the current time stamp for a given timestamp index
	 */
	private void updateTS(int cacheIndex)
	{
		cacheTimeStamps.put(cacheIndex, System.currentTimeMillis());
	}

	/**
	 * Clears all groups related caches
	 */
	public static void clearAllCache()
	{
		GroupsManager gm = getGroupManager();
		// A timestamp of 0 forces these caches to reload on next use. The user key/id, inactive,
		// external and count caches are left as they are.
		gm.cacheTimeStamps.put(ID_GROUPS_TS_INDEX, 0L);//invalidate groups by id
		gm.cacheTimeStamps.put(KEY_GROUPS_TS_INDEX,0L);//invalidate groups by keys
		gm.cacheTimeStamps.put(TA_GROUPS_TS_INDEX,0L);//invalidate groups for TA
	}


    public static JSONObject validateGroupStr(String groupDefStr) throws JSONException{
    	JSONObject groupDef = new JSONObject(groupDefStr);
    	return validateGroup(groupDef, 0, null);
    }
   
    /**
     * Goes through the groupDef's inner groups to determine:
     * 1) if the total groups in this group exceeds 100
     * 2) if an inner group calls another group which eventually calls the original group
     * @param groupDef
     * @param recurseCount
     * @param originalGroupId
     * @return
     */
    public static JSONObject validateGroup(JSONObject groupDef, int recurseCount, String originalGroupId){
        String funcName = "validateGroup";
		// The count is the nesting depth along one path, not the total number of groups. Siblings
		// receive the same value because it is passed by value. The top-level call starts at 0 and
		// becomes 1, so at most 100 levels pass.
		recurseCount++;
	    try {
	    	if(recurseCount > MAX_RECURSIVE_GROUPS_COUNT)
	    		return new JSONObject().put("error", RECURSE_COUNT_EXCEEDED);
	
	    	String groupId = groupDef.getString("id");
	    	if(originalGroupId == null)
	    		originalGroupId = groupId;
	    	else if(originalGroupId.equals(groupId))
	    		return new JSONObject().put("error", SELF_REFERENCING_GROUP);
	    	
	        JSONArray pplObjs = groupDef.getJSONArray("content");
	        
	        for(int i =0;i<pplObjs.length(); i++){
	        	JSONObject pplObj = pplObjs.getJSONObject(i);
				String type = pplObj.optString("type");
				String id = pplObj.optString("id");
				// This changes the caller's JSONObject in place. Only the top-level definition is
				// returned, so removals made inside sub-group definitions are discarded.
				if(!type.equals(FILE_TYPE) && pplObj.has("users"))//only file entries keep their users
					pplObj.remove("users");

				if(type.equals(GROUP_TYPE)){
					String subGroupDefStr = KudosGroups.getGroups(id, false);
					// A sub-group with no stored definition is skipped instead of being reported.
					if(subGroupDefStr.length() == 0)
	                	continue;
					JSONObject subGroupDef = new JSONObject(subGroupDefStr);
			    	subGroupDef = validateGroup(subGroupDef, recurseCount, originalGroupId);
					if(subGroupDef.has("error"))
						return subGroupDef;
			    	
				}
			}
	        
	        return groupDef;
	    }
	    catch(Exception e){
	        String strLog = new StringBuilder("Exception <").append(e.getLocalizedMessage()).append(">").toString();
	        log.logp(Level.SEVERE, clsName, "validateGroup", strLog,e);
	    }
	    return groupDef;
    }
    
    public static String getCurrentUserEmployeeRoleFromDB() {
    	String profSourceUid = UserUtils.getCurrentUserProfSourceUID();
    	return getEmployeeRoleFromDB(profSourceUid);
    }

    private static String getEmployeeRoleFromDB(String profSourceUid) {
        String funcName = "getEmployeeRole";
        String userRole = null;

        try
        {
        	// A null source UID returns null without querying.
        	if(profSourceUid != null){
        		Connection connection = null;
        		PreparedStatement  statement  = null;
        		ResultSet  rs = null;

        		try{
        			connection = Utils.getConnection();
        			String sql = "SELECT role.ROLE_ID FROM EMPINST.EMP_ROLE_MAP role, EMPINST.EMPLOYEE emp WHERE role.PROF_KEY = emp.PROF_KEY AND emp.PROF_SOURCE_UID = ?";

        			statement = connection.prepareStatement(sql);
        			statement.setString(1, profSourceUid);
        			rs = statement.executeQuery();

        			// Only the first role row is read.
        			if (rs.next()) {
        				userRole = rs.getString(1);
        			}

        		} catch (Exception e)
        		{
        			log.logp(Level.SEVERE, clsName, funcName, "Exception <"+e.getLocalizedMessage()+">",e);
        		}
        		finally {
        			if (rs != null) {
        				rs.close();
        			}
        			if (statement != null) {
        				statement.close();
        			}
        			if (connection != null) {
        				connection.close();
        			}
        		}
        	}
        }
        catch(SQLException e){
        	String strLog = new StringBuilder("2.Exception <").append(e.getLocalizedMessage()).append(">").toString();
        	log.logp(Level.SEVERE, clsName, funcName, strLog,e);
        }

        return userRole;
    }
}
