/*
 * Resolves the authenticated caller to employee profile values and decides whether that caller may
 * request analytics for given users or communities. The caller principal from the WebSphere
 * subject is mapped through the user registry to a source UID. That UID and the principal name are
 * matched against the employee table to fetch a profile key or GUID. The GUID is then looked up in
 * the community membership tables to get roles, which the access checks combine with static
 * settings on KudosAnalytics and an "isAdmin" request parameter.
 */
package com.caldavel.utils;

import com.ibm.websphere.security.UserRegistry;
import com.ibm.websphere.security.WSSecurityException;
import com.ibm.websphere.security.auth.WSSubject;
import com.ibm.wsspi.security.token.WSSecurityPropagationHelper;
import com.caldavel.analytics.KudosAnalytics;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class UserUtils {

    /**
     * Maps the numeric ROLE column of the community tables to a role: level 0 is member and level
     * 1 is owner.
     */
    private enum CommunityRole {
        MEMBER(0),
        OWNER(1);

        private int level;

        CommunityRole(int num) {
            level = num;
        }

        /**
         * Linear search over the constants; any other level yields null, and
         * getCommunityRolesFromDB adds that null to its list, where it matches neither role and so
         * grants nothing.
         */
        public static CommunityRole getRoleByLevel(int communityLevel) {
            for (CommunityRole access : values())
                if (access.level == communityLevel)
                    return access;
            return null;
        }
    }

    protected static final String clsName = UserUtils.class.getSimpleName();
    protected static final Logger log = Logger.getLogger(UserUtils.class.getName());

    /**
     * Relies on the container's mapping of the "Admin" security role to the current caller.
     */
    public static boolean isAdmin(HttpServletRequest request) {
        return request.isUserInRole("Admin");
    }

    public static String getCurrentUserProfKey() {
        return getUserAttributeForCurrentUser("PROF_KEY");
    }

    public static String getCurrentUserProfGUID() {
        return getUserAttributeForCurrentUser("PROF_GUID");
    }

    /**
     * Needs both the principal name and the registry-derived source UID, because the employee
     * query matches either. Returns null when no one is authenticated or the registry lookup
     * fails; a missing or empty result is logged as severe but still returned as is.
     */
    private static String getUserAttributeForCurrentUser(String attrName) {

        final String funcName = "getUserAttributeForCurrentUser";

        String profUID = getUserName();

        if (profUID == null) {
            log.logp(Level.FINER, clsName, funcName, "User not authenticated");
            return null;
        }

        String profSourceUID = getCurrentUserProfSourceUID();
        if (profSourceUID == null) {
            log.logp(Level.WARNING, clsName, funcName, "Error determining user from profUID: " + profUID);
            return null;
        }

        String value = getUserAttributeForUID(attrName, profSourceUID, profUID);
        if (value == null || value.isEmpty()) {
            String msg = "Unable to find Connections user profile from profSourceUID|profUID: '" + profSourceUID
                    + "'|'" + profUID + "'";
            log.logp(Level.SEVERE, clsName, funcName, msg);
        }

        return value;
    }

    /**
     * Cache for getCustomisedLoginEmployeeColumns: null means the property has not been read yet,
     * and an empty array means no extra columns are configured.
     */
    private static String[] loginCols = null;
    /**
     * Unions direct membership with membership through groups, taking four parameters in the order
     * community, user, community, user. Descending order puts owner rows (1) before member rows
     * (0).
     */
    private static final String SELECT_ROLE_FOR_COMM_USER = "SELECT m.ROLE as role FROM SNCOMM.MEMBER m "
            + " INNER JOIN SNCOMM.MEMBERPROFILE mp on  m.MEMBER_UUID=mp.MEMBER_UUID WHERE m.COMMUNITY_UUID=?"
            + " AND mp.DIRECTORY_UUID=?" + " UNION "
            + "(SELECT gm.ROLE as role FROM SNCOMM.GROUPMEMBER gm  "
            + "INNER JOIN SNCOMM.PERSON_TO_GROUP pg on gm.GROUP_UUID=pg.GROUP_UUID "
            + "INNER JOIN SNCOMM.MEMBERPROFILE mp on mp.MEMBER_UUID=pg.MEMBER_UUID WHERE gm.COMMUNITY_UUID=? AND"
            + " mp.DIRECTORY_UUID=?) ORDER by role desc";

    /**
     * Reads the loginEmployeeColumns property once and splits it on runs of commas and whitespace,
     * so "EMAIL, UID" becomes [EMAIL, UID]. A blank or missing value gives an empty array. An
     * exception before the assignment leaves the cache null, so the next call reads the property
     * again.
     */
    private static String[] getCustomisedLoginEmployeeColumns() {

        final String funcName = "getCustomisedLoginEmployeeColumns";

        try {
            if (loginCols == null) {
                String loginColsStr = Utils.getProperties().getProperty("loginEmployeeColumns", "");

                loginCols = (loginColsStr != null && !loginColsStr.trim().isEmpty()) ? loginColsStr.trim().split("[,\\s]+")
                        : new String[0];

                if (loginCols.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (String col : loginCols)
                        sb.append("[" + col + "]");

                    log.logp(Level.INFO, clsName, funcName, "User mapping login columns customised: " + sb.toString());
                }
            }

            return loginCols;
        } catch (Exception e) {
            log.logp(Level.SEVERE, clsName, funcName, "", e);
            return new String[0];
        }
    }

    /**
     * Returns the first matching row's value of attrName, or null on no match or error. attrName
     * is placed into the SQL as the selected column, so it has to be a column of EMPINST.EMPLOYEE;
     * the callers pass PROF_KEY or PROF_GUID.
     */
    private static String getUserAttributeForUID(String attrName, String profSourceUID, String profUID) {

        final String funcName = "getUserAttributeForUID";
        String attr = null;

        String[] loginColumns = getCustomisedLoginEmployeeColumns();

        try {
            Connection connection = null;
            PreparedStatement statement = null;
            ResultSet resultset = null;
            try {
                connection = Utils.getDataSource().getConnection();

                String sql = "Select " + attrName + " From " + "EMPINST.EMPLOYEE" + " Where " + "(" + "PROF_SOURCE_UID"
                        + " = ? OR " + "PROF_SRC_UID_LOWER" + " = ? OR " + "PROF_UID" + " = ? OR " + "PROF_UID_LOWER"
                        + " = ?" + ")";

                // With columns [EMAIL, UID] the SQL ends "... OR PROF_UID_LOWER = ?) OR EMAIL=? OR
                // UID=?", which gives six placeholders.
                if (loginColumns != null)
                    for (String loginCol : loginColumns)
                        sql += " OR " + loginCol + "=?";

                statement = connection.prepareStatement(sql);

                // Placeholder order follows the SQL text: 1 and 2 take the source UID as given and
                // lowercased, 3 and 4 take the principal name the same way.
                statement.setString(1, profSourceUID);
                statement.setString(2, profSourceUID.toLowerCase());
                statement.setString(3, profUID);
                statement.setString(4, profUID.toLowerCase());

                // every customised login column is matched against the source UID
                int numParams = 4;
                // The pre-increment binds the first extra column to index 5, in the same order the
                // columns were appended to the SQL.
                if (loginColumns != null)
                    for (String loginCol : loginColumns)
                        statement.setString(++numParams, profSourceUID);

                resultset = statement.executeQuery();

                // Keeps the first row's value; any further rows mean several employees matched
                // these identifiers and are only logged, so the result depends on the order in
                // which the database returns rows.
                while (resultset.next()) {
                    if (attr == null)
                        attr = resultset.getString(1);
                    else
                        log.logp(Level.SEVERE, clsName, funcName,
                                "Non-unique user match - please check userIDs! profSourceUID|profUID: " + profSourceUID
                                        + "|" + profUID);

                }
                return attr;
            } catch (Exception e) {
                // Errors in the query are logged and fall through to the final return, which
                // yields whatever attr held at that point.
                String strLog = "Exception <" + e.getLocalizedMessage() + ">";
                log.logp(Level.SEVERE, clsName, funcName, strLog, e);
            } finally {
                // Closes in reverse order of opening; a failing close raises SQLException, which
                // the outer handler logs.
                if (resultset != null)
                    resultset.close();
                if (statement != null)
                    statement.close();
                if (connection != null)
                    connection.close();
            }
        } catch (SQLException e) {
            String strLog = "2, Exception <" + e.getLocalizedMessage() + ">";
            log.logp(Level.SEVERE, clsName, funcName, strLog, e);
        }
        return attr;
    }

    /**
     * Gives the caller principal name from the current WebSphere subject, or null when no one is
     * authenticated.
     */
    private static String getUserName() {
        return WSSubject.getCallerPrincipal();
    }

    /**
     * Looks up the registry under the JNDI name "UserRegistry", gets the realm-qualified unique ID
     * and reduces it to the bare user ID with WSSecurityPropagationHelper. Returns null when
     * unauthenticated or when any lookup throws.
     */
    public static String getCurrentUserProfSourceUID() {

        final String funcName = "getCurrentUserUniqueId";
        String uniqueId = null;

        try {
            String userName = getUserName();
            if (userName == null) {
                log.logp(Level.FINE, clsName, funcName, "User not authenticated.");
            } else {

                InitialContext ctx = new InitialContext();
                UserRegistry reg = (UserRegistry) ctx.lookup("UserRegistry");

                String realmUniqueID = reg.getUniqueUserId(userName);
                uniqueId = WSSecurityPropagationHelper.getUserFromUniqueID(realmUniqueID);

                // The extra registry call for the security name runs only when FINER logging is
                // enabled, since only the log line uses it.
                if (log.isLoggable(java.util.logging.Level.FINER)) {
                    String securityName = reg.getUserSecurityName(uniqueId);
                    log.logp(Level.FINER, clsName, funcName,
                            "userName|RealmUniqueId|uniqueId|securityName: '" + userName + "' | '" + realmUniqueID
                                    + "' | '" + uniqueId + "' | '" + securityName + "'");
                }
            }
        } catch (Exception e) {
            log.logp(Level.SEVERE, clsName, funcName,
                    "Error Authenticating user: " + e.getLocalizedMessage(), e);
        }
        return uniqueId;
    }

    /**
     * Copies the registry's groups for the caller into a new list. When no caller is present or
     * any exception occurs, it logs and returns an empty list, so the result is never null.
     */
    public static List<String> getCurrentUserGroups() {
        final String funcName = "getCurrentUserGroups";

        List<String> groups = new ArrayList<String>();

        try {
            String userName = getUserName();
            if (userName != null) {

                InitialContext ctx = new InitialContext();
                UserRegistry reg = (UserRegistry) ctx.lookup("UserRegistry");
                List<String> groupList = reg.getGroupsForUser(userName);

                ListIterator<String> litr = groupList.listIterator();

                while (litr.hasNext()) {
                    String groupId = litr.next();
                    groups.add(groupId);
                }
            } else {
                log.logp(Level.SEVERE, clsName, funcName, "No User authenticated.  Please login.");

            }
        } catch (WSSecurityException e) {
            log.logp(Level.SEVERE, clsName, funcName, "WSSecurityException: " + e.getLocalizedMessage());
        } catch (RemoteException e) {
            log.logp(Level.SEVERE, clsName, funcName, "RemoteException: " + e.getLocalizedMessage());
        } catch (NamingException e) {
            log.logp(Level.SEVERE, clsName, funcName, "NamingException: " + e.getLocalizedMessage());
        } catch (Exception e) {
            log.logp(Level.SEVERE, clsName, funcName, "Exception: " + e.getLocalizedMessage());
        }
        return groups;
    }

    /**
     * True only when userId is non-blank and equals the caller's profile GUID or, failing that,
     * the profile key. Each comparison can cost one employee-table query.
     */
    public static boolean isCurrentUser(String userId) {if (!StringUtils.isBlank(userId)
                && (userId.equals(getCurrentUserProfGUID()) || userId.equals(getCurrentUserProfKey())))
            return true;

        return false;
    }

    /**
     * Requires access to every listed community and stops at the first denial. A null or empty
     * array returns false, so an empty list grants nothing.
     */
    public static boolean hasAccessToAllCommunityAnalytics(JSONArray communityIDs) throws JSONException {
        boolean allowed = false;
        if (communityIDs != null) {
            for (int i = 0; i < communityIDs.length(); i++) {
                allowed = hasAccessToCommunityAnalytics(communityIDs.getString(i));
                if (!allowed)
                    break;
            }
        }
        return allowed;
    }

    /**
     * Returns true at the first community that passes; a null or empty set gives false.
     */
    public static boolean hasAccessToAnyComunityAnalytics(Set<String> communityIDs) {
        if (communityIDs != null) {
            for (String communityID : communityIDs)
                if (hasAccessToCommunityAnalytics(communityID))
                    return true;
        }
        return false;
    }

    /**
     * Defaults the admin-claim flag to true, which only matters in isAdminCommunity when no admin
     * community IDs are configured.
     */
    public static boolean hasAccessToCommunityAnalytics(String communityId) {
        return hasAccessToCommunityAnalytics(communityId, true);
    }

    /**
     * A blank ID returns false without a query. Owners pass. Members pass only when the matching
     * flag is set: allowAdminReportsForMembers for admin communities and
     * allowCommReportsForMembers for others. For example, a member of a community outside the
     * configured admin IDs passes only if allowCommReportsForMembers is true.
     */
    public static boolean hasAccessToCommunityAnalytics(String communityId, boolean userClaimsCommunityIsAdmin) {
        if (!StringUtils.isBlank(communityId)) {
            String currentUserGUID = getCurrentUserProfGUID();
            List<CommunityRole> roles = getCommunityRolesFromDB(currentUserGUID, communityId);
            for (CommunityRole role : roles)
                if (role == CommunityRole.OWNER || (role == CommunityRole.MEMBER
                        && (isAdminCommunity(communityId, userClaimsCommunityIsAdmin)
                        ? KudosAnalytics.allowAdminReportsForMembers
                        : KudosAnalytics.allowCommReportsForMembers)))
                    return true;
        }
        return false;
    }

    /**
     * Uses the data source named "communityDataSource". Query errors are logged and return the
     * roles read so far, possibly none. The list can hold duplicates from the union and null
     * entries for unknown levels.
     */
    private static List<CommunityRole> getCommunityRolesFromDB(String userGUID, String communityId) {
        final String funcName = "getCommunityRolesFromDB";

        List<CommunityRole> roles = new ArrayList<>();
        try {
            Connection connection = null;
            PreparedStatement statement = null;
            ResultSet resultset = null;
            try {
                connection = Utils.getDataSource("communityDataSource").getConnection();

                statement = connection.prepareStatement(SELECT_ROLE_FOR_COMM_USER);

                statement.setString(1, communityId);
                statement.setString(2, userGUID);
                statement.setString(3, communityId);
                statement.setString(4, userGUID);

                resultset = statement.executeQuery();

                while (resultset.next()) {
                    CommunityRole role = CommunityRole.getRoleByLevel(resultset.getInt(1));
                    roles.add(role);

                    if (log.isLoggable(Level.FINE))
                        log.logp(Level.FINE, clsName, funcName,
                                "User|Community|Role: " + userGUID + "|" + communityId + "|" + role);
                }
            } catch (Exception e) {
                String strLog = "Exception <" + e.getLocalizedMessage() + ">";
                log.logp(Level.SEVERE, clsName, funcName, strLog, e);
            } finally {
                if (resultset != null)
                    resultset.close();
                if (statement != null)
                    statement.close();
                if (connection != null)
                    connection.close();
            }
        } catch (SQLException e) {
            String strLog = "2, Exception <" + e.getLocalizedMessage() + ">";
            log.logp(Level.SEVERE, clsName, funcName, strLog, e);
        }
        return roles;
    }

    /**
     * When admin IDs are configured, only listed IDs count and the claim is ignored. When they are
     * null, the claim alone decides, so with a claim of true every ID counts as admin.
     */
    public static boolean isAdminCommunity(String communityId, boolean userClaimsCommunityIsAdmin) {
        if ((userClaimsCommunityIsAdmin && KudosAnalytics.adminCommunityIDs == null)
                || (KudosAnalytics.adminCommunityIDs != null && KudosAnalytics.adminCommunityIDs.contains(communityId)))
            return true;
        return false;
    }

    /**
     * Grants the request when the caller passes the admin-community check, may view this
     * community's analytics, or gives no community and asks only about themself.
     */
    public static boolean isAllowedToRequest(HttpServletRequest request, String userId, String communityId) {
        if (isFromAdminCommunity(request) || hasAccessToCommunityAnalytics(communityId)
                || (StringUtils.isBlank(communityId) && isCurrentUser(userId)))
            return true;
        return false;
    }

    /**
     * Array form: every community must be accessible, or, with no communities, the user array must
     * be exactly the caller. A JSONException while reading entries is logged and denies the
     * request.
     */
    public static boolean isAllowedToRequest(HttpServletRequest request, JSONArray userIDs, JSONArray communityIDs) {
        try {
            if (isFromAdminCommunity(request) || hasAccessToAllCommunityAnalytics(communityIDs)
                    || (isEmpty(communityIDs) && containsOnlyCurrentUser(userIDs)))
                return true;
        } catch (JSONException e) {
            log.logp(Level.WARNING, clsName, "isAllowedToRequest",
                    "JSONException: " + e.getLocalizedMessage(), e);
        }
        return false;
    }

    /**
     * Treats null, zero length and a single blank entry as no communities, so [""] counts as
     * empty.
     */
    private static boolean isEmpty(JSONArray array) throws JSONException {
        if (array == null || array.length() == 0 || (array.length() == 1 && StringUtils.isBlank(array.getString(0))))
            return true;
        return false;
    }

    /**
     * Needs exactly one entry that matches the caller's GUID or key; two entries give false, even
     * if both are the caller.
     */
    private static boolean containsOnlyCurrentUser(JSONArray array) throws JSONException {
        if (array != null && array.length() == 1 && isCurrentUser(array.getString(0)))
            return true;
        return false;
    }

    /**
     * A missing isAdmin parameter, or any value other than "true" in any letter case, counts as no
     * claim. With no admin IDs configured the container's Admin role decides; otherwise the caller
     * needs analytics access to at least one configured admin community.
     */
    private static boolean isFromAdminCommunity(HttpServletRequest request) {
        boolean userClaimsCommunityIsAdmin = Boolean.parseBoolean(request.getParameter("isAdmin"));
        if (userClaimsCommunityIsAdmin && (KudosAnalytics.adminCommunityIDs == null
                ? isAdmin(request)
                : hasAccessToAnyComunityAnalytics(KudosAnalytics.adminCommunityIDs)))
            return true;
        return false;
    }

    /**
     * Creates a session if needed and keeps the profile key there so later requests skip the
     * database. Setting a null key removes the attribute, so the lookup runs again on the next
     * call.
     */
    public static String profKeyFromSession(HttpServletRequest request) {
        HttpSession session = request.getSession();
        String key = (String) session.getAttribute("PROF_KEY");
        if (key == null) {
            key = getCurrentUserProfKey();
            session.setAttribute("PROF_KEY", key);
        }
        return key;
    }
}
