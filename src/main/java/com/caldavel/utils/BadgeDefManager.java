/*
 * Builds badge definition XML from rows of the EMPINST.PROFILE_EXTENSIONS table and keeps a
 * per-badge cache of award fields. getBadgeDefinitions runs one query that joins each definition
 * with its localized language part. getBadgeDefinitionNodes and getBadgeDef parse that text into
 * DOM elements, and getAwardedDefInfo reduces one definition to the tags listed in a stored award
 * structure. The single shared instance holds the cache map, its reset timestamp and the parsed
 * structure, and all three are reset together once ten minutes pass or after clearCache. Cache
 * reads and writes go through the synchronized getAwardedDefInfo.
 */
package com.caldavel.utils;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BadgeDefManager {
    /**
     * Lazily created sole instance; getBadgeDefManager is synchronized so two threads cannot each
     * create one.
     */
    private static BadgeDefManager bdm = null;
    private static final Logger log = Logger.getLogger(BadgeDefManager.class.getCanonicalName());

    /**
     * Maps a badge id to its concatenated award-tag XML, or to null when the badge yielded no
     * tags; it is filled and cleared only inside getAwardedDefInfo.
     */
    private HashMap<String, String> awardNodesDefStrs = null;
    private static final String clsName = "Kudos_BadgeDefManager";
    /**
     * Millisecond time of the last cache reset; zero, which is both its start value and what
     * clearCache sets, makes the next lookup treat the cache as expired.
     */
    private long awardedDefStrsUpdateDate = 0;
    /**
     * Parsed award structure, kept across lookups and dropped together with the cache so that a
     * changed stored structure is read again.
     */
    private Element awardStructure = null;

    private BadgeDefManager() {
        awardNodesDefStrs = new HashMap<String, String>();
    }

    public static synchronized BadgeDefManager getBadgeDefManager() {
        if (bdm == null) {
            bdm = new BadgeDefManager();
        }
        return bdm;
    }

    /**
     * Returns the award-tag XML for one badge, loading it through getBadgeDef with the default
     * locale when it is absent or the cache has expired. A null id returns null without touching
     * the cache.
     */
    public synchronized String getAwardedDefInfo(String badgeId) {

        if (badgeId == null) {
            return null;
        }

        // cached entries expire after ten minutes
        boolean cacheExpired = (awardedDefStrsUpdateDate < System.currentTimeMillis() - 600000L);

        // A stored null counts as missing, so a badge that produced no tags is fetched again on
        // every call. Example: with a reset at t = 1,000,000 ms, a call at 1,600,001 compares
        // against 1,000,001, finds the stamp below it and expires the cache.
        if (awardNodesDefStrs.get(badgeId) == null || cacheExpired) {
            if(cacheExpired) {
                awardStructure = null;
                awardNodesDefStrs.clear();
                // The stamp is reset before loading, so the next ten minutes count from this call
                // even if the load below yields nothing.
                awardedDefStrsUpdateDate = System.currentTimeMillis();
            }

            Element badgeDef = BadgeDefManager.getBadgeDef(badgeId, null);
            String awardNodesDefStr = this.getAwardNodesFromXmlDef(badgeDef);
            awardNodesDefStrs.put(badgeId, awardNodesDefStr);
        }

        return awardNodesDefStrs.get(badgeId);
    }

    /**
     * Walks the child elements of the award structure and, for each tag name, copies the
     * same-named value from the badge element as <tag>value</tag>. Tags whose param attribute
     * contains lang are left out, as are tags with an empty value; a missing attribute reads as
     * empty and so passes. Example: structure <NAME/><DESC param="lang"/> and a badge with NAME
     * Gold give <NAME>Gold</NAME>. Returns null when the badge or the structure is null or when no
     * tag qualifies.
     */
    private String getAwardNodesFromXmlDef(Element bElement) {
        String xmlStr = null;
        Element structure = (bElement != null) ? this.getAwardStructure() : null;
        if (structure != null) {
            NodeList tags = structure.getChildNodes();
            for (int i = 0; i < tags.getLength(); i++) {
                Node tag = tags.item(i);
                if (tag.getNodeType() == Node.ELEMENT_NODE) {
                    String tagName = tag.getNodeName();

                    String tagValue = Utils.getTagValue(tagName, (Element)bElement);
                    String params = ((Element)tag).getAttribute("param");
                    if (params.indexOf("lang") == -1 && tagValue.length() > 0) {
                        if (xmlStr == null) {
                            xmlStr = "";
                        }
                        xmlStr = xmlStr + "<" + tagName + ">" + tagValue + "</" + tagName + ">";
                    }
                }
            }
        }
        return xmlStr;
    }

    /**
     * Does not clear the map itself; zeroing the stamp makes the next getAwardedDefInfo call clear
     * the map and the structure and then reload.
     */
    public static void clearCache() {
        BadgeDefManager.getBadgeDefManager().awardedDefStrsUpdateDate = 0L;
    }

    /**
     * Parses the stored structure once and keeps the first AWARDEDBADGESTRUCTURE element. On any
     * failure it logs and returns null, so a later call tries the database again.
     */
    private Element getAwardStructure() {
        if (this.awardStructure != null) {
            return this.awardStructure;
        }

        final String funcName = "getAwardStructure";
        try {
            String awardStructureStr = this.getAwardStructureStrFromDB();
            Document doc = Utils.parseStrToXML(awardStructureStr, null, null);
            doc.getDocumentElement().normalize();
            NodeList sList = doc.getElementsByTagName("AWARDEDBADGESTRUCTURE");
            if (sList.getLength() > 0) {
                Node sNode = sList.item(0);
                if (sNode.getNodeType() == Node.ELEMENT_NODE) {
                    this.awardStructure = (Element)sNode;
                }
            }
        }
        catch(Exception e) {
            log.logp(Level.SEVERE,  clsName, funcName, 
                    "Could not get award structure, exception:" + e.getLocalizedMessage(), e);
        }

        return this.awardStructure;
    }

    /**
     * Reads the structure text from the row whose PROF_KEY and PROF_PROPERTY_ID are both
     * AwardedBadgeStructure, decoding the blob as UTF-8. Returns an empty string when no row
     * exists and null when the query or the decoding throws. In all three cases the finally block
     * closes the result set, statement and connection, and the outer catch logs failures from
     * those closes.
     */
    public String getAwardStructureStrFromDB() {
        String awardStructureStr = null;

        final String funcName = "getAwardStructureStr";
        try {
            Connection connection = null;
            PreparedStatement statement = null;
            ResultSet resultSet = null;
            try {
                connection = Utils.getConnection();
                String sql = "Select PROF_VALUE_EXTENDED From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = ? And PROF_PROPERTY_ID = ?";
                statement = connection.prepareStatement(sql);
                statement.setString(1, "AwardedBadgeStructure");
                statement.setString(2, "AwardedBadgeStructure");
                resultSet = statement.executeQuery();
                if (resultSet.next()) {
                    Blob blob = resultSet.getBlob(1);
                    // JDBC blob positions start at 1, so this reads every byte of the blob.
                    awardStructureStr = new String(blob.getBytes(1L, (int)blob.length()), "UTF-8");
                } else {
                    log.logp(Level.SEVERE,  clsName, funcName, 
                            "Could not get structure, Error: Awarded BadgeStructure not found");
                    return "";
                }
            }
            catch(Exception e) {
                log.logp(Level.SEVERE,  clsName, funcName, 
                        "Could not get award structure, exception:" + e.getLocalizedMessage(), e);
            }
            finally {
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
        catch(Exception e) {
            log.logp(Level.SEVERE,  clsName, funcName, 
                    "Could not get award structure, exception:" + e.getLocalizedMessage(), e);
        }

        return awardStructureStr;
    }

    /**
     * Returns all matching definitions wrapped in <root>, each with its language part spliced in.
     * A null or "All" id or award type, and a null category, remove that filter; a single id also
     * drops the ORDER BY. A null locale falls back to ConfigManager.getLocale(), and the part
     * before the first hyphen is the base locale, so en-US gives en and fr stays fr. Errors are
     * logged, not thrown, and the text built so far is returned.
     */
    public static String getBadgeDefinitions(String id, String awardType, String locale, String category) {

        final String funcName = "getAllBadgeDefinitions";
        StringBuilder defs = new StringBuilder();

        if(locale == null) {
            locale = ConfigManager.getLocale();
        }

        String baseLocale = locale.indexOf("-") != -1 ? locale.substring(0, locale.indexOf("-")) : locale;
        try {
            Connection connection = null;
            PreparedStatement statement = null;
            ResultSet resultset = null;
            boolean allRecords = (id == null || id.equals("All"));
            boolean allTypes = (awardType == null || awardType.equals("All"));
            boolean allCats = category == null;
            try {
                connection = Utils.getConnection();

                // The three scalar subqueries fetch the language row for the same property under
                // three keys: the full locale, the base locale, and the key named in PROF_NAME of
                // that property's default row. Each subquery ignores rows marked Deleted.
                String sql = "Select PROF_VALUE_EXTENDED as def, PROF_PROPERTY_ID " + 
                        " ,(Select PROF_VALUE_EXTENDED From " +
                            "EMPINST.PROFILE_EXTENSIONS" + 
                            " Where PROF_KEY = ? And PROF_PROPERTY_ID = PE.PROF_PROPERTY_ID And PROF_DATA_TYPE <> '" + "Deleted" + "') as lang" +
                        " ,(Select PROF_VALUE_EXTENDED From " +
                            "EMPINST.PROFILE_EXTENSIONS" + 
                            " Where PROF_KEY = ? And PROF_PROPERTY_ID = PE.PROF_PROPERTY_ID " +
                                " And PROF_DATA_TYPE <> '" + "Deleted" + "') as baseLang" + 
                        " ,(Select PROF_VALUE_EXTENDED From " +
                            "EMPINST.PROFILE_EXTENSIONS" + 
                            " Where PROF_KEY = (Select PROF_NAME from " + "EMPINST.PROFILE_EXTENSIONS" + " Where PROF_KEY = '" + "default" + "' And PROF_PROPERTY_ID = PE.PROF_PROPERTY_ID )" +
                                " And PROF_PROPERTY_ID = PE.PROF_PROPERTY_ID " +
                                " And PROF_DATA_TYPE <> '" + "Deleted" + "') as defaultLang" +
                        " From " + "EMPINST.PROFILE_EXTENSIONS" + " PE" +
                        " Where PROF_DATA_TYPE <> '" + "Deleted" +
                        "' AND PROF_KEY='" + "BadgeDefinition" + "' AND PROF_PROPERTY_ID<>'" +
                        "BadgeDefinitionStructure" + "'" +
                        (!allTypes ? " And PROF_NAME = ?" : "") +
                        (!allCats ? " And (PROF_EXT_KEY=? Or PROF_EXT_KEY=?)" : "") +
                        (!allRecords ? " And PROF_PROPERTY_ID = ?" : " Order By PROF_PROPERTY_ID");

                statement = connection.prepareStatement(sql);
                // bind parameters in the order they appear in the query
                int paramIndex = 1;
                // The two locale values are bound first because the lang and baseLang subqueries
                // come before every optional filter in the SQL; reordering the clauses above means
                // reordering these bindings.
                statement.setString(paramIndex++, locale);
                statement.setString(paramIndex++, baseLocale);
                if (!allTypes) {
                    statement.setString(paramIndex++, awardType);
                }
                if (!allCats) {
                    // A category matches either the $LANG.-prefixed key or the plain one, so both
                    // forms are bound.
                    statement.setString(paramIndex++, "$LANG." + category);
                    statement.setString(paramIndex++, category);
                }
                if (!allRecords) {
                    statement.setString(paramIndex++, id);
                }

                resultset = statement.executeQuery();
                defs.append("<root>");
                while (resultset.next()) {
                    Blob defBlob = resultset.getBlob("def");
                    // A row without a definition body is logged with the active filters and
                    // skipped, so it does not end the whole read.
                    if(defBlob == null) {
                        String propertyId = resultset.getString("PROF_PROPERTY_ID");
                        log.logp(Level.SEVERE,  clsName, "getAllBadgeDefinitions", 
                                "blob null: " + id + "|" + awardType + "|" + category + "|" + propertyId);
                        continue;
                    }
                    String def = new String(defBlob.getBytes(1L, (int)defBlob.length()), "UTF-8");
                    Blob langBlob = resultset.getBlob("lang");
                    Blob baseLangBlob = resultset.getBlob("baseLang");
                    Blob defaultLangBlob = resultset.getBlob("defaultLang");

                    // Fallback order is full locale, then base locale, then default language; when
                    // none exists the definition is kept without a language part.
                    String lang = "";
                    if (langBlob != null) {
                        lang = new String(langBlob.getBytes(1L, (int)langBlob.length()), "UTF-8");
                    } else if (baseLangBlob != null) {
                        lang = new String(baseLangBlob.getBytes(1L, (int)baseLangBlob.length()), "UTF-8");
                    } else if (defaultLangBlob != null) {
                        lang = new String(defaultLangBlob.getBytes(1L, (int)defaultLangBlob.length()), "UTF-8");
                    }

                    // insert the language part just before the closing BADGEDEFINITION tag
                    int indexOfDefTag = def.length() - ("BADGEDEFINITION".length() + 3);
                    // The offset is the length minus 18, the size of </BADGEDEFINITION>, so the
                    // definition must end exactly with that tag. Example:
                    // <BADGEDEFINITION><ID>b1</ID></BADGEDEFINITION> with lang <L/> becomes
                    // <BADGEDEFINITION><ID>b1</ID><L/></BADGEDEFINITION>.
                    def = def.substring(0, indexOfDefTag) + lang + def.substring(indexOfDefTag);
                    defs.append(def);
                }

                defs.append("</root>");
            }
            catch(Exception e) {
                String strLog = " Could not get definitions, Exception <" + e.getLocalizedMessage() + ">";
                log.logp(Level.SEVERE,  clsName, "getAllBadgeDefinitions", strLog, e);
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
        catch(SQLException e) {
            String strLog = "Could not get definitions, Exception <" + e.getLocalizedMessage() + ">";
            log.logp(Level.SEVERE,  clsName, "getAllBadgeDefinitions", strLog, e);
        }

        return defs.toString();
    }

    /**
     * Parses the wrapped text and returns its BADGEDEFINITION elements in query order.
     */
    public static NodeList getBadgeDefinitionNodes(String id, String awardType, String locale, String category) {
        String badgeDefs = BadgeDefManager.getBadgeDefinitions(id, awardType, locale, category);
        return Utils.getXmlNodes(badgeDefs, "BADGEDEFINITION");
    }

    /**
     * Returns the first definition element, or null when none matches or parsing throws. With a
     * null id every definition is read, and the one whose property id sorts first is returned.
     */
    public static Element getBadgeDef(String badgeId, String locale) {
        Element badgeDef = null;

        final String funcName = "getBadgeDef";
        try {
            NodeList badgeDefs = BadgeDefManager.getBadgeDefinitionNodes(badgeId, null, locale, null);

            if (badgeDefs.getLength() > 0) {
                Node sNode = badgeDefs.item(0);
                if (sNode.getNodeType() == Node.ELEMENT_NODE) {
                    badgeDef = (Element)sNode;
                }
            }
        }
        catch(Exception e) {
            String strLog = "Could not get definition, Exception <" + e.getLocalizedMessage() + ">";
            log.logp(Level.SEVERE,  clsName, "getBadgeDef", strLog, e);
        }

        return badgeDef;
    }

}
