/*
 * Serves the profile progress widget. doGet reads the "Op" parameter and either computes one
 * user's progress with a tip message, or reads and writes the progress configuration and the
 * per-locale message banks, which are stored as blobs in EMPINST.PROFILE_EXTENSIONS. Progress is
 * computed by walking the children of the config's METRICS element, resolving each one to a metric
 * definition, recursing through sub-metrics, and running that metric's SQL on a JNDI data source.
 * calculateEveryoneProgress does the same for every employee at once, adding weighted scores into
 * a map the caller supplies. The config, metric definitions, filter definitions and message banks
 * are cached in instance fields and reloaded after 600000 ms; each successful write calls
 * clearCache so the config and the message banks are reread.
 */
package com.caldavel.servlets.widgets;

import com.caldavel.analytics.KudosAnalytics;
import com.caldavel.engine.EngineUtils;
import com.caldavel.licence.model.LicenceType;
import com.caldavel.utils.MapUtil;
import com.caldavel.utils.Utils;
import com.caldavel.utils.Utils4;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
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

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** <B>com.caldavel.servlets.widgets.ProfileProgress</B> handles getting the progress (and tips) in the
 *  Kudos Profile Progress widget.
 *
 */
public class ProfileProgress extends HttpServlet implements Servlet {
  private static final long serialVersionUID = 1L;
  /**
   * Passed as the source class name in every log record this class writes.
   */
  private static final String clsName = "Kudos_ProfileProgress"; //$NON-NLS-1$
  private static final Logger log = Logger.getLogger("com.caldavel.servlets.widgets.ProfileProgress"); //$NON-NLS-1$
  /**
   * Resolved lazily by getDataSource and shared by all requests; if it is still null, doGet
   * answers 500.
   */
  private DataSource datasource = null;
  
  /**
   * The position of an op in this list selects the case in doGet's switch, so the order must match
   * the case numbers; an unknown or missing op gives index -1 and falls to the default case.
   */
  private static final List<String> OPS = Arrays.asList(new String[] { "GetProgress", "GetConfig", "UpdateConfig", "GetAllLangs", "SaveLang", "DeleteProgressMessageLang" });

  /**
   * getRandomMsgId draws only from this many of the highest-weighted tips.
   */
  private static final int SHOW_TOP_X_MESSAGES = 5;
  /**
   * Used when a request has no Locale, and as the last step of getMessageBank's locale fallback.
   */
  private static final String DEFAULT_MSG_BANK_LOCALE = "en"; //$NON-NLS-1$
  
  /**
   * Parsed config; getProgressConfig reloads it once it is older than 600000 ms or after
   * clearCache zeroes configUpdateTimeStamp.
   */
  private Document progressConfig = null;
  /**
   * Keyed by locale. A locale can map to null, which records that no bank was found, so
   * containsKey stops repeated database reads until the next ten-minute clear.
   */
  private HashMap<String, Document> messageBanks = new HashMap<String, Document>();
  private long configUpdateTimeStamp = 0;
  
  /**
   * Metric and filter definition caches, each with its own reload timestamp; clearCache does not
   * reset them, so edited definitions show up within at most ten minutes.
   */
  private Document metrics;
  private Long metricUpdateDate = 0L;
  private Document filters;
  private Long filterUpdateDate = 0L;
  
  private long messageBankUpdateTimestamp = 0;
  /**
   * Snapshot of the map passed to calculateEveryoneProgress; calculateEveryoneMetric copies it
   * into each composite metric's sub-score map, so every user starts from the same initial values.
   */
  private HashMap<String, Double> zeroScores = null;

  
  /**
   * Static handle to the most recently initialised instance; it is public, so code outside the
   * class can reach this servlet's public methods through it.
   */
  public static ProfileProgress servletInstance = null;

  public ProfileProgress() {
    super();
    zeroScores = new HashMap<String, Double>();
  }

  @Override
  public void init() throws ServletException {
    super.init();
    zeroScores = new HashMap<String, Double>();
    // Assigned in init, so the handle exists only after the container has initialised the servlet.
    servletInstance = this;
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // The request encoding must be set before the first getParameter call, otherwise non-ASCII
    // parameter values are decoded with the container default.
    request.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
    response.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
    response.setContentType("text/html; charset=UTF-8"); //$NON-NLS-1$
    Writer printwriter = response.getWriter();
    // Resolves the data source if no earlier call has done so; the null check below covers a
    // lookup that failed.
    getDataSource();
    if (datasource == null) {
      response.sendError(500, "Could not get Profiles Data Source."); //$NON-NLS-1$
      return;
    }

    String op = request.getParameter("Op"); //$NON-NLS-1$
    String baseURL = request.getServerName();
    
    if (!Utils.hasLicence(LicenceType.FREE, false, baseURL) && !op.equals("GetProgress")) { //$NON-NLS-1$
      // Without a licence only GetProgress is handled; every other operation gets an empty reply
      printwriter.write(""); //$NON-NLS-1$
      printwriter.close();
      return;
    }
    
    String strReturn = ""; //$NON-NLS-1$
    // A missing or unknown op gives -1 and reaches the default case.
    switch (OPS.indexOf(op)) {
      case 0: // GetProgress
      	// Check for licence (STD or ENTERPRISE) for this Profile Progress feature
      	if (Utils.hasLicence(LicenceType.STANDARD, false, baseURL)) {
      		String locale = request.getParameter("Locale"); //$NON-NLS-1$
      		// GetProgress falls back to "en" when no Locale parameter is given.
      		if (locale == null) {
      			locale = DEFAULT_MSG_BANK_LOCALE;
      		}
      		// ContextId is the user key that buildIndividualSelectSql filters each metric query
      		// on.
      		String userId = request.getParameter("ContextId"); //$NON-NLS-1$
      		strReturn = getProgress(userId, locale);
      	}
      	else {
      		// Sent with a normal 200 status; the $LANG token is left for the client to translate.
      		strReturn = "{\"error\":true,\"message\":\"$LANG.UPGRADE_TO_STD_OR_ENTERPRISE_FOR_THIS_FEAT\"}"; //$NON-NLS-1$
      	}
      	break;
      case 1: // GetConfig
        // Returns the stored config XML text unchanged, not the parsed cached document.
        strReturn = Utils.getBlobStr("KudosProgressConfig", "KudosProgressConfig", null, false); //$NON-NLS-1$ //$NON-NLS-2$
        break;
      case 2: // UpdateConfig
        // The Content parameter is passed straight through; updateConfig encodes it and stores it.
        String configXML = request.getParameter("Content"); //$NON-NLS-1$
        strReturn = updateConfig(configXML);
        break;
      case 3: // GetAllLangs    
        strReturn = getAllConfigLangs();
        break;
      case 4: // SaveLang
        String langXML = request.getParameter("Content"); //$NON-NLS-1$
        String locale = request.getParameter("Locale"); //$NON-NLS-1$
        if (locale == null) {
          locale = DEFAULT_MSG_BANK_LOCALE;
        }
        strReturn = saveConfigLang(langXML, locale);
        break;
      case 5: // DeleteProgressMessageLang
        // Unlike SaveLang, there is no default here, so a missing Locale is passed on as null.
        locale = request.getParameter("Locale"); //$NON-NLS-1$
        strReturn = deleteConfigLang(locale);
        break;
      default: 
        // sendError ends the response before anything has been written, so the shared write below
        // is skipped.
        response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid operation"); //$NON-NLS-1$
        return;
    }
    // Every op's reply goes out through this one writer, even though the content type was set to
    // text/html while the payloads are JSON or XML text.
    printwriter.write(strReturn);
    printwriter.flush();
    printwriter.close();
  }
  
  /**
   * Synchronized so concurrent first requests resolve the data source once; while the lookup keeps
   * returning null, each call tries again.
   */
  private synchronized DataSource getDataSource() {
    if (datasource == null) {
      datasource = Utils.getDataSource();
    }
    return datasource;
  }
  
  
  /**
   * Soft delete: the locale's row is kept and only PROF_DATA_TYPE becomes 'Deleted', which
   * getAllConfigLangs and getDefStr exclude. Returns "true" only when exactly one row changed;
   * zero or several changed rows give "false" and leave the cache alone. The inner catch handles
   * failures of the update itself, and the outer catch handles SQLException thrown while closing.
   */
  private String deleteConfigLang(String locale) {
    String funcName = "deleteConfigLang"; //$NON-NLS-1$
    String strReturn = "false"; //$NON-NLS-1$
    try {
      Connection connection = null;
      PreparedStatement statement = null;
      try {
        connection = getDataSource().getConnection();
        String sql = "Update EMPINST.PROFILE_EXTENSIONS Set PROF_DATA_TYPE = ? Where PROF_KEY = ? And PROF_PROPERTY_ID = ?"; //$NON-NLS-1$
        statement = connection.prepareStatement(sql);
        statement.setString(1, "Deleted"); //$NON-NLS-1$
        statement.setString(2, "KudosProgressMessages"); //$NON-NLS-1$
        statement.setString(3, locale);
        int del = statement.executeUpdate();
        if (del == 1) {
        	strReturn = "true"; //$NON-NLS-1$
        	// Zeroes the message bank timestamp, so the next getMessageBank call clears every
        	// cached bank and reads from the database again.
        	clearCache();
        }
      }
      catch (Exception e) {
        log.logp(Level.SEVERE, clsName, "deleteConfigLang", "Exception:" + e.getLocalizedMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
      }
      finally {
    	if (statement != null) {
    		statement.close();
    	}
        if (connection != null) {
          connection.close(); 
        }
      }
    }
    catch (SQLException e) {
      log.logp(Level.SEVERE, clsName, "deleteConfigLang", "2. Exception:" + e.getLocalizedMessage(), e) ; //$NON-NLS-1$ //$NON-NLS-2$
    }
    return strReturn;
  }


  /**
   * Upsert for one locale's message bank: it checks for an existing row first, then either updates
   * it or inserts one. The update also sets PROF_DATA_TYPE back to 'Active', so saving a locale
   * that was soft-deleted brings it back. Returns "true" only when exactly one row is affected.
   */
  private String saveConfigLang(String langXML, String locale) {
    String funcName = "saveConfigLang"; //$NON-NLS-1$
    String strReturn = "false"; //$NON-NLS-1$
    try {
      // Encoded as UTF-8 to match the UTF-8 decoding in getAllConfigLangs and getDefStr; an
      // encoding failure is reported by the outer catch and the method returns "false".
      byte[] langXmlBytes = langXML.getBytes("UTF-8"); //$NON-NLS-1$
      Connection connection = null;
      PreparedStatement statement = null;
      try {
        connection = getDataSource().getConnection();
        String sql = ""; //$NON-NLS-1$
        String profKey = "KudosProgressMessages"; //$NON-NLS-1$
        String profProp = locale;      
        if (Utils.profDBRecordExits(profKey, profProp)) {
          sql = " Update EMPINST.PROFILE_EXTENSIONS Set PROF_VALUE_EXTENDED = ?, PROF_DATA_TYPE = ? Where PROF_KEY=? and PROF_PROPERTY_ID = ?"; //$NON-NLS-1$
          statement = connection.prepareStatement(sql);
          // The explicit length lets the driver read the whole byte array as the blob value.
          statement.setBinaryStream(1, new ByteArrayInputStream(langXmlBytes), langXmlBytes.length);
          statement.setString(2, "Active"); //$NON-NLS-1$
          statement.setString(3, profKey);
          statement.setString(4, profProp);
        } else {
          sql = "Insert into EMPINST.PROFILE_EXTENSIONS (PROF_KEY, PROF_PROPERTY_ID, PROF_VALUE_EXTENDED, PROF_EXT_KEY, PROF_DATA_TYPE) values(?,?,?,?,?)"; //$NON-NLS-1$
          statement = connection.prepareStatement(sql);
          statement.setString(1, profKey);
          statement.setString(2, profProp);
          statement.setBinaryStream(3, new ByteArrayInputStream(langXmlBytes), langXmlBytes.length);
          // PROF_EXT_KEY is set to the same key because getAllConfigLangs filters on both PROF_KEY
          // and PROF_EXT_KEY.
          statement.setString(4, profKey);
          statement.setString(5, "Active"); //$NON-NLS-1$
        }
        int save = statement.executeUpdate();
        if (save == 1) {
          strReturn = "true"; //$NON-NLS-1$
          // A saved bank replaces any cached copy only after this reset.
          clearCache();
        }
      }
      catch (Exception e) {
        log.logp(Level.SEVERE, clsName, "saveConfigLang", "Exception:" + e.getLocalizedMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
      }
      finally {
    	if (statement != null) {
    		statement.close();
    	}
        if (connection != null) {
          connection.close(); 
        }
      }
    }
    catch (SQLException e) {
      log.logp(Level.SEVERE, clsName, "saveConfigLang", "2. Exception:" + e.getLocalizedMessage(), e) ; //$NON-NLS-1$ //$NON-NLS-2$
    }
    catch (UnsupportedEncodingException e) {
      String strLog = "Encoding Exception <" + e.getLocalizedMessage() + ">"; //$NON-NLS-1$ //$NON-NLS-2$
      log.logp(Level.SEVERE, clsName, "saveConfigLang", strLog, e) ; //$NON-NLS-1$
    }
    return strReturn;
  }


  /**
   * Builds a JSON array by hand, one object per message bank that is not deleted. For example, a
   * row with locale "fr" and a MESSAGE with id m1 and text Say "hi" becomes
   * {"locale":"fr","changed":false,"messages":{"m1":"Say 'hi'"}}. If a row fails partway, the loop
   * stops; rows already appended are kept and the array is still closed with "]".
   */
  @SuppressWarnings("boxing")
  private String getAllConfigLangs() {
    String funcName = "getAllConfigLangs"; //$NON-NLS-1$       
    StringBuilder langXmlStr = new StringBuilder("["); //$NON-NLS-1$
    try {
      Connection connection = null;
      Statement statement = null;
      ResultSet resultSet = null;
      try {
        connection = getDataSource().getConnection();
        String sql = "Select PROF_VALUE_EXTENDED, PROF_PROPERTY_ID From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = 'KudosProgressMessages' And PROF_EXT_KEY = 'KudosProgressMessages' And PROF_DATA_TYPE<>'Deleted'"; //$NON-NLS-1$
        statement = connection.createStatement();
        resultSet = statement.executeQuery(sql);
        while (resultSet.next()) {
          Blob blob = resultSet.getBlob(1);
          String locale = resultSet.getString(2);
          // Blob offsets start at 1, and the length is cast to int, which limits a single bank to
          // what an int can address.
          String configLangStr = new String(blob.getBytes(1, (int)blob.length()), "UTF-8"); //$NON-NLS-1$
          Document configLang = Utils.parseStrToXML(configLangStr, "MESSAGES", "MESSAGE"); //$NON-NLS-1$ //$NON-NLS-2$
          NodeList messages = configLang.getElementsByTagName("MESSAGES"); //$NON-NLS-1$
          StringBuilder messagesJsonStr = new StringBuilder();
          messagesJsonStr.append("{"); //$NON-NLS-1$
          // A bank without a MESSAGES element still produces an object, with an empty "messages"
          // map.
          if (messages.getLength() > 0) {
            messages = messages.item(0).getChildNodes();
            for (int i = 0; i < messages.getLength(); i++) {
              Node msgNode = messages.item(i);
              // Child nodes include whitespace text nodes, and only MESSAGE elements are turned
              // into entries.
              if (msgNode.getNodeType() == Node.ELEMENT_NODE) {
                Element msg = (Element)msgNode;
                String msgId = msg.getAttribute("id"); //$NON-NLS-1$
                String msgStr = Utils.getElementValue(msg);
                // Backslashes are doubled and double quotes become apostrophes, not escaped, so
                // the text cannot end the JSON string literal it is placed in.
                msgStr = msgStr.replace("\\", "\\\\").replaceAll("\"", "'");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                // A length above 1 means something already follows the opening brace, so a
                // separating comma is needed; the check at 294 does the same for the array.
                if (messagesJsonStr.length() > 1) {
                  messagesJsonStr.append(","); //$NON-NLS-1$
                }
                messagesJsonStr.append("\"" + msgId + "\":\"" + msgStr + "\""); //$NON-NLS-1$ //$NON-NLS-2$
              }
            }
          }
          messagesJsonStr.append("}"); //$NON-NLS-1$
          if (langXmlStr.length() > 1) {
            langXmlStr.append(","); //$NON-NLS-1$
          }
          langXmlStr.append("{\"locale\":\"" + locale + "\","); //$NON-NLS-1$ //$NON-NLS-2$
          // Every entry is reported as unchanged, since it comes straight from storage.
          langXmlStr.append("\"changed\":false,"); //$NON-NLS-1$
          langXmlStr.append("\"messages\":" + messagesJsonStr + "}"); //$NON-NLS-1$ //$NON-NLS-2$
        }
      }
      catch (Exception e) {
        log.logp(Level.SEVERE, clsName, funcName, ". Exception: " + e.getLocalizedMessage(), e) ; //$NON-NLS-1$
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
    catch (SQLException e) {
      log.logp(Level.SEVERE, clsName, funcName, "2. Exception: " + e.getMessage(), e) ; //$NON-NLS-1$
    }
    langXmlStr.append("]"); //$NON-NLS-1$
    return langXmlStr.toString();
    
  }
  
  
  /**
   * Upserts the single config row whose PROF_KEY and PROF_PROPERTY_ID are both
   * KudosProgressConfig. It returns a $LANG success token when exactly one row is affected, and an
   * empty string otherwise, including on any error.
   */
  private String updateConfig(String configXML) {
    String funcName = "saveConfigLang"; //$NON-NLS-1$
    String strReturn = ""; //$NON-NLS-1$
    try {
      byte[] configXmlBytes = configXML.getBytes("UTF-8"); //$NON-NLS-1$
      Connection connection = null;
      PreparedStatement statement = null;
      try {
        connection = getDataSource().getConnection();
        String sql = ""; //$NON-NLS-1$
        String profKey = "KudosProgressConfig"; //$NON-NLS-1$
        String profProp = "KudosProgressConfig";       //$NON-NLS-1$
        if (Utils.profDBRecordExits(profKey, profProp)) {
          sql = " Update EMPINST.PROFILE_EXTENSIONS Set PROF_VALUE_EXTENDED = ?, PROF_DATA_TYPE = ? Where PROF_KEY=? and PROF_PROPERTY_ID = ?"; //$NON-NLS-1$
          statement = connection.prepareStatement(sql);
          statement.setBinaryStream(1, new ByteArrayInputStream(configXmlBytes), configXmlBytes.length);
          statement.setString(2, "Active"); //$NON-NLS-1$
          statement.setString(3, profKey);
          statement.setString(4, profProp);
        } else {
        	// Unlike saveConfigLang's insert, this one leaves PROF_EXT_KEY unset.
        	sql = "Insert into EMPINST.PROFILE_EXTENSIONS (PROF_KEY, PROF_PROPERTY_ID, PROF_VALUE_EXTENDED, PROF_DATA_TYPE) values(?,?,?,?)"; //$NON-NLS-1$
        	statement = connection.prepareStatement(sql);
        	statement.setString(1, profKey);
        	statement.setString(2, profProp);
        	statement.setBinaryStream(3, new ByteArrayInputStream(configXmlBytes), configXmlBytes.length);
        	statement.setString(4, "Active"); //$NON-NLS-1$
        }
        int save = statement.executeUpdate();
        if (save == 1) {
        	strReturn = "$LANG.CONFIG_SUCCESSFULLY_UPDATED."; //$NON-NLS-1$
        	// Zeroes configUpdateTimeStamp so the next getProgressConfig call parses the new XML.
        	clearCache();
        }
      }
      catch (Exception e) {
        log.logp(Level.SEVERE, clsName, "saveConfigLang", "Exception:" + e.getLocalizedMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
      }
      finally {
	    if (statement != null) {
	  		statement.close();
	  	}
        if (connection != null) {
          connection.close(); 
        }
      }
    }
    catch (SQLException e) {
      log.logp(Level.SEVERE, clsName, "saveConfigLang", "2. Exception:" + e.getLocalizedMessage(), e) ; //$NON-NLS-1$ //$NON-NLS-2$
    }
    catch (UnsupportedEncodingException e) {
      String strLog = "Encoding Exception <" + e.getLocalizedMessage() + ">"; //$NON-NLS-1$ //$NON-NLS-2$
      log.logp(Level.SEVERE, clsName, "saveConfigLang", strLog, e) ; //$NON-NLS-1$
    }
    return strReturn;
  }
  

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // POST is handled exactly like GET, including the op dispatch and licence checks.
    doGet(request, response);
  }

  // Get the data for a given contextId
  @SuppressWarnings("boxing")
  private String getProgress(String userId, String locale) {
    // Produces {"progress":"<total>","max":"<max>","message":"<tip>"} for one user. On any
    // exception, including calculateMetrics returning null when no metrics are configured, the
    // error is logged and an empty string is returned.
    String funcName = "getProgress"; //$NON-NLS-1$
    StringBuilder strReturn = new StringBuilder();
    
    try {
	    // Must be a LinkedHashMap: calculateMetrics refills it in descending weight order, and
	    // getRandomMsgId relies on that insertion order.
	    HashMap<String, Double> messagePool = new LinkedHashMap<String, Double>(); // stores score messages with their associated score, highest first 
	    Double[] scores = calculateMetrics(userId, messagePool);
	    Double totalScore = scores[0];
	    Double maxScore = scores[1];
	
	    // An empty string here means every metric is at its optimum or none produced a tip.
	    String msgId = getRandomMsgId(messagePool);
	    String message = ""; //$NON-NLS-1$
	    
	    Document msgBank = getMessageBank(locale);
	    if (msgBank != null && msgId != null && msgId.length() > 0) {
	      // getElementById finds only attributes registered as IDs, so this lookup depends on how
	      // Utils.parseStrToXML built the bank document.
	      Element messageEl = msgBank.getElementById(msgId);
	      if (messageEl != null) {
	        message = Utils.getElementValue(messageEl);
	      } else {
	        log.logp(Level.SEVERE, clsName, "getProgress", "Could not find msg for ID: " + msgId + " in locale : " + locale); //$NON-NLS-1$  //$NON-NLS-2$
	      }
	    }
	    
	    // Exact Double value comparison; for example, 20.0 out of 20.0 gives the congratulations
	    // token, replacing any tip. When every metric has weight 0, both totals are 0.0 and the
	    // token is also chosen.
	    if (totalScore.equals(maxScore)) {
	      message = "$LANG.CONGRATULATIONS_PROFILE_COMPLETE_MSG"; //$NON-NLS-1$
	    }
	    // intValue truncates, so a total of 37.8 is sent as "37". Both numbers are sent as JSON
	    // strings, and JSONObject.quote escapes the message.
	    strReturn.append("{\"progress\":\"" + totalScore.intValue() + "\"," + //$NON-NLS-1$ //$NON-NLS-2$
	                             "\"max\":\"" + maxScore.intValue() + "\"," + //$NON-NLS-1$ //$NON-NLS-2$
	                             "\"message\":" + JSONObject.quote(message) + //$NON-NLS-1$
	                             "}"); //$NON-NLS-1$
    } 
    catch(Exception e) { 
    	log.logp(Level.SEVERE, clsName, "getProgress", "Exception: " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
    }

    return strReturn.toString();
  }


  /**
   * Picks a uniformly random key from the first min(size, 5) entries. For example, size 3 gives
   * max 2 and an index in 0..2, while size 8 gives max 4 and an index in 0..4. An empty pool gives
   * max -1 and an empty string.
   */
  private String getRandomMsgId(HashMap<String, Double> messagePool ) {
    int totalNum = messagePool.size();
    int min = 0;
    int max = totalNum > SHOW_TOP_X_MESSAGES ? SHOW_TOP_X_MESSAGES - 1 : totalNum - 1;
    if (max < 0) {
      return ""; //$NON-NLS-1$
    }
    
    int randomIndex = (min + (int)(Math.random() * ((max - min) + 1)));
     
    // The LinkedHashMap key set preserves insertion order, so index 0 is the tip with the highest
    // weight.
    String randomMessageId = (String)messagePool.keySet().toArray()[randomIndex];
    return randomMessageId;
  }


  /*
   * Sums the weighted scores of all configured metrics for one user and returns { total, max },
   * or null when no metrics are configured. For every metric that is not yet at its optimum,
   * its message ID is put into messages with a weight that grows with the missing score and
   * the metric weight and shrinks with the metric level.
   */
  @SuppressWarnings({ "boxing", "unchecked" })
  private Double[] calculateMetrics(String userId, HashMap<String, Double> messages) { 
    String funcName = "calculateMetrics"; //$NON-NLS-1$
    Double scores[] = { 0.0, 0.0 }; // total, max
    
    // The returned node list also holds whitespace text nodes, which the ELEMENT_NODE check at 462
    // skips.
    NodeList mList = getProgressMetrics();
    if (mList == null || mList.getLength() == 0) {
      log.logp(Level.WARNING, clsName, funcName, "No metrics are defined for the profile progress widget"); //$NON-NLS-1$
      return null; 
    }
    
    for (int j = 0; j < mList.getLength(); j++) {
      Node mNode = mList.item(j);
      if (mNode.getNodeType() == Node.ELEMENT_NODE) {
        Element metric = (Element)mNode;
        // A null result means the metric definition was not found; such a metric is left out of
        // both the total and the max.
        Double metricScore = calculateMetric(0, metric, userId);
        if (metricScore != null) {
          String msgId = Utils.getTagValue("MESSAGE", metric); //$NON-NLS-1$
          String optimumScoreStr = Utils.getTagValue("OPTIMUM", metric); //$NON-NLS-1$
          // An empty OPTIMUM or WEIGHT counts as 0, and a metric with weight 0 adds nothing to
          // either total.
          double optimumScore = optimumScoreStr.length() > 0 ? Double.parseDouble(optimumScoreStr) : 0.0;
          String weightStr = Utils.getTagValue("WEIGHT", metric); //$NON-NLS-1$
          double weight = weightStr.length() > 0 ? Double.parseDouble(weightStr) : 0.0;
          String levelStr = Utils.getTagValue("LEVEL", metric); //$NON-NLS-1$
          int level = levelStr.length() > 0 ? Integer.parseInt(levelStr) : 0;
          // Capping at the optimum keeps over-achievement in one metric from raising the total
          // above the max.
          if (metricScore >= optimumScore) {
            metricScore = optimumScore;
          }
          // Example: optimum 10, score 4, weight 2, level 3 gives (10 - 4) * 2 / 3 = 4.0. The
          // division is done in double, so an empty LEVEL (0) yields Infinity whenever some score
          // is missing, and those tips sort first.
          double messageWeight = (optimumScore - metricScore) * weight / level; // the more the metric is fulfilled, the lower its weight is
          // A metric at its optimum gives 0 and adds no tip; if two metrics share a message ID,
          // the later one overwrites the earlier one's weight.
          if (messageWeight > 0) {
            messages.put(msgId, messageWeight);
          }
          // Adds weight * capped score to the total and weight * optimum to the max; for example,
          // weight 2, score 4, optimum 10 adds 8 and 20.
          scores[0] += (weight * metricScore);
          scores[1] += (weight * optimumScore);
        }
      }
    }
    // Clearing the caller's map and adding the sorted entries back keeps the same map object while
    // leaving its insertion order highest first.
    LinkedHashMap<String, Double> sorted = MapUtil.sortByValue(messages, -1); // decreasing order
    messages.clear();
    messages.putAll(sorted);
    return scores;
  }


  // Gets score for a given metric for one employee
  private Double calculateMetric(int recurseCount, Element metricDetails, String userKey) {
    // Returns one user's score for a single metric reference: the sum of its sub-metrics for a
    // composite metric, otherwise the Score column of the first row of its SQL. It returns null
    // only when the definition is missing. Any other failure returns 0.0, or the partial sum
    // gathered so far for a composite.
    String funcName = "calculateMetric"; //$NON-NLS-1$
    // The id attribute takes precedence; the IDENTITY child tag is used only when the attribute is
    // empty.
    String metricId = metricDetails.getAttribute("id"); //$NON-NLS-1$
    if (metricId.length() == 0) {
      metricId = Utils.getTagValue("IDENTITY", metricDetails); //$NON-NLS-1$
    }
    Double score = 0.0;
    try {
      // Each level passes its incremented count down, and sub-metrics stop being evaluated at
      // depth 1000, which ends cycles in sub-metric definitions.
      recurseCount++;
      
      Connection connection = null;
      ResultSet resultset = null;
      Statement statement = null;
      
      // metricDetails is the reference that appears in the config or in a parent's sub-metric
      // list, and metric is the shared definition. FILTERS are read from the reference, all other
      // tags from the definition.
      Element metric = getMetricDef(metricId);
      if (metric == null) {
        String strLog = "Could not find any metric with ID - " + metricId; //$NON-NLS-1$
        log.logp(Level.SEVERE, clsName, funcName, strLog);
        return null;
      }

      // If the definition has no SUBMETRICDEFINITION element, item(0) is null; the resulting
      // exception is caught at 608 and 0.0 is returned.
      NodeList subMetrics = metric.getElementsByTagName("SUBMETRICDEFINITION").item(0).getChildNodes(); //$NON-NLS-1$
      String metricType = Utils.getTagValue("TYPE", metric); //$NON-NLS-1$
      
      // A composite metric runs no SQL of its own; sub-metrics that return null are skipped.
      if (subMetrics.getLength() != 0) {
        for (int i = 0; i < subMetrics.getLength(); i++) {
          Node subMetric = subMetrics.item(i);
          if (subMetric.getNodeType() == Node.ELEMENT_NODE) {
            Element subMetricElement = (Element)subMetric;
            if (recurseCount < 1000) {
              Double subScore = calculateMetric(recurseCount, subMetricElement, userKey);
              if (subScore != null) {
                score += subScore;
              }
            }
            else {
              String strLog = "Exceeded Max_Recursion_Count. Current Metric : " + metricId; //$NON-NLS-1$
              log.logp(Level.SEVERE, clsName, funcName, strLog);
            }
          }
        }
        return score;
      }
      
      try {
        String sql = ""; //$NON-NLS-1$
        if (metricType.equals("$LANG.METRIC_TYPE_BASE")) { //$NON-NLS-1$
          sql = Utils.buildBaseSql(metric);
          String metricContentIdsStr = Utils.getTagValue("CONTENT_IDS", metric); //$NON-NLS-1$
          // An empty CONTENT_IDS still counts as one content ID; for example, "a,b,c" gives 3 and
          // "" gives 1.
          String[] metricContentIds = metricContentIdsStr.length() > 0 ? metricContentIdsStr.split(",") : new String[1]; //$NON-NLS-1$
          int numMetricContentIds = metricContentIds.length;

          NodeList filterList = metricDetails.getElementsByTagName("FILTERS"); //$NON-NLS-1$
          if (filterList != null && filterList.getLength() > 0) { // We have filter definitions in the metric!
            filterList = filterList.item(0).getChildNodes();
            for (int j = 0; j < filterList.getLength(); j++) {
              Node fNode = filterList.item(j);
              if (fNode.getNodeType() == Node.ELEMENT_NODE) {
                Element filter = (Element)fNode;
                Element filterDef = getFilterDef(filter.getAttribute("id")); //$NON-NLS-1$
                if (filterDef == null) {
                  log.logp(Level.INFO, clsName, funcName, "No filter def found for filterId:"+filter.getAttribute("id")); //$NON-NLS-1$ //$NON-NLS-2$
                  continue;
                }
                // j is the position among all child nodes, whitespace nodes included, so the index
                // passed to buildFilterSQL is not always consecutive.
                sql += Utils.buildFilterSQL(filter, null, filterDef, j, numMetricContentIds, metricId);
              }
            }
          }
          // The grouping requires the base SQL to expose Recipient_KEY, and the wrapper from
          // buildIndividualSelectSql also reads a Score column.
          sql += " Group By Recipient_KEY"; //$NON-NLS-1$
        }
        else {
          // Other metric types run their stored SCORESQL as written, apart from the entity
          // replacements below.
          sql = Utils.getTagValue("SCORESQL", metric); //$NON-NLS-1$
        }

        // Get the connection
        String dsName = Utils4.getDataSourceName(Utils.getTagValue("SCORESQLDATASOURCE", metric)); //$NON-NLS-1$
        if (dsName == null || dsName.length() == 0) {
          log.logp(Level.SEVERE, clsName, funcName, "No datasource is defined for metric " + metricId + ". Aborting calculation"); //$NON-NLS-1$ //$NON-NLS-2$
          // Returns 0.0 rather than null, so the caller still counts this metric's optimum in the
          // max.
          return score;
        }

        DataSource metricDataSource = (DataSource)new InitialContext().lookup(dsName);
        connection = metricDataSource.getConnection();
        statement = connection.createStatement();
        
        if (sql == null || sql.length() == 0) {
          log.logp(Level.SEVERE, clsName, funcName, "No SQL is defined for this metric. Aborting calculation"); //$NON-NLS-1$
          return score;
        }

        // The SQL is stored inside XML, so these escaped entities are turned back into characters
        // before execution.
        sql = sql.replaceAll("&amp;","&");
        sql = sql.replaceAll("&gt;",">");
        sql = sql.replaceAll("&lt;","<");
        sql = Utils.parseDBSpecificSQL(sql);
        String recipientKey = Utils.getTagValue("RECIPIENT_KEY", metric); //$NON-NLS-1$          
        // Wraps the metric SQL in a subquery filtered to the one user, so only that user's row can
        // be returned.
        sql = buildIndividualSelectSql(sql, recipientKey, userKey);
        
        resultset = statement.executeQuery(sql);
        // With no row the score stays 0.0. A null Score makes parseDouble throw; the exception is
        // caught at 608 and 0.0 is returned.
        if (resultset.next()) {
          score = Double.parseDouble(resultset.getString("Score")); //$NON-NLS-1$
        }
      }
      catch(SQLException e){
        String strLog = "Could not calculate metric -" + metricId + ", Exception <" + e.getLocalizedMessage() + ">"; //$NON-NLS-1$ //$NON-NLS-2$
        log.logp(Level.SEVERE, clsName, funcName, strLog, e);
      }
      finally {
        if (resultset != null)
          resultset.close();
        if (statement != null)
          statement.close();
        if (connection != null)
          connection.close();
      }
    }
    catch(Exception e){
      String strLog = "3. Could not calculate metric -" + metricId + ", Exception <" + e.getLocalizedMessage() + ">"; //$NON-NLS-1$ //$NON-NLS-2$
      log.logp(Level.SEVERE, clsName, funcName, strLog, e);
    }
    
    return score;
  }



  // Adds a clause for a single employee, to the metric SQL
  private String buildIndividualSelectSql(String sql, String recipientKey, String userKey) {
    // A PROF_KEY recipient uses the user key as it is; any other key type is mapped from PROF_KEY
    // through the current engine run.
    boolean isDefaultKey = recipientKey.equals("PROF_KEY"); //$NON-NLS-1$
    String key = isDefaultKey ? userKey : EngineUtils.getEngineRun().mapKey(userKey, "PROF_KEY", recipientKey); //$NON-NLS-1$
    if (key != null) {
      key = key.replace("'", "''"); // escape quotes inside the SQL string literal //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    // For example, key ab'c produces Where Recipient_KEY = 'ab''c'. A null key from the mapping
    // becomes the text null inside the quotes.
    sql = "Select Score From (" + sql + ") subquery Where Recipient_KEY = '" + key + "'"; //$NON-NLS-1$ //$NON-NLS-2$
    
    return sql;
  }
  
  
  private Element getMetricDef(String metricId) {
    String funcName = "getMetricDef"; //$NON-NLS-1$
    Element metric = null;
    // 600000 ms is ten minutes. All metric definitions are fetched and parsed together, and the
    // timestamp is set before parsing, so a failed parse is not retried until the next expiry.
    boolean cacheExpired = metricUpdateDate < (System.currentTimeMillis() - 600000L);
    try {
      if (metrics == null || cacheExpired) {
        String metricDefs = getDefStr("All", "MetricDefinition"); // $NON-NLS-1$
        metricUpdateDate = System.currentTimeMillis();
        metrics = Utils.parseStrToXML(metricDefs, "root", "METRICDEFINITION"); //$NON-NLS-1$ //$NON-NLS-2$
      }
      if (metrics != null) {
        // Uses the same ID-attribute lookup as the message banks, so it depends on how
        // parseStrToXML registered the id attributes.
        metric = metrics.getElementById(metricId);
      }
    }
    catch(Exception e){
      String strLog = "2. Exception <" + e.getLocalizedMessage() + ">"; //$NON-NLS-1$ //$NON-NLS-2$
      log.logp(Level.SEVERE, clsName, funcName, strLog, e);
    }
    return metric;
  }
  
  private Element getFilterDef(String filterId) {
    String funcName = "getFilterDef"; //$NON-NLS-1$
    Element filter = null;
    try {
      // Same ten-minute cache as getMetricDef, but kept separately for the filter definitions.
      if (filters == null || filterUpdateDate < (System.currentTimeMillis() - 600000L) ) {
        String filterDefs = getDefStr("All", "FilterDefinition"); // $NON-NLS-1$
        filterUpdateDate = System.currentTimeMillis();
        filters = Utils.parseStrToXML(filterDefs, "root", "FILTERDEFINITION"); //$NON-NLS-1$ //$NON-NLS-2$
      }
      if (filters != null) {
        filter = filters.getElementById(filterId);
      }
    }
    catch(Exception e){
      String strLog = "2. Exception <" + e.getLocalizedMessage() + ">"; //$NON-NLS-1$ //$NON-NLS-2$
      log.logp(Level.SEVERE, clsName, funcName, strLog, e);
    }
    return filter;
  }
  
  /**
   * Concatenates the blob text of every non-deleted row with PROF_KEY equal to key into a single
   * <root>…</root> string; an id other than "All" or null also restricts PROF_PROPERTY_ID. If the
   * query fails, the result is empty; if a row fails after <root> has been written, the text ends
   * without </root>.
   */
  private String getDefStr(String id, String key) {
    String funcName = "getDefStr"; //$NON-NLS-1$
    StringBuilder defs = new StringBuilder();
    try {
      Connection connection = null;
      Statement statement = null;
      ResultSet resultset = null;
      boolean allRecords = (id == null || id.equals("All")); //$NON-NLS-1$
      try {
        connection = getDataSource().getConnection();
        statement = connection.createStatement();
        // key and id are placed into the SQL text directly; within this class, the only callers
        // pass fixed strings.
        String sql = "Select PROF_VALUE_EXTENDED as def, PROF_PROPERTY_ID From EMPINST.PROFILE_EXTENSIONS PE Where PROF_KEY = '" + key + "' And PROF_DATA_TYPE <> 'Deleted'"; //$NON-NLS-1$ //$NON-NLS-2$
        if (!allRecords) {
          sql += " And PROF_PROPERTY_ID = '" + id + "'"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        resultset = statement.executeQuery(sql);
        defs.append("<root>"); //$NON-NLS-1$
        while (resultset.next()) {
          Blob defBlob = resultset.getBlob("def"); //$NON-NLS-1$
          // Each row's blob is decoded as UTF-8 and appended as is, so each definition must be a
          // well-formed XML fragment for the combined document to parse.
          String def = new String(defBlob.getBytes(1, (int)defBlob.length()), "UTF-8"); //$NON-NLS-1$
          defs.append(def);
        }
        defs.append("</root>"); //$NON-NLS-1$
      }
      catch(Exception e){
        String strLog = " Could not get definitions, Exception <" + e.getLocalizedMessage() + ">"; //$NON-NLS-1$ //$NON-NLS-2$
        log.logp(Level.SEVERE, clsName, funcName, strLog, e);
      }
      finally {
	    if (resultset != null) {
	    	resultset.close();
	    }
	    if (statement != null)
	      statement.close();
	    if (connection != null)
	      connection.close();
      }
    } 
    catch (SQLException e) {
      String strLog = "Could not get definitions, Exception <" + e.getLocalizedMessage() + ">"; //$NON-NLS-1$ //$NON-NLS-2$
      log.logp(Level.SEVERE, clsName, funcName, strLog, e);
    }
    return defs.toString();
  }


  public Document getProgressConfig() {
    // Reloads after ten minutes or after clearCache. When the stored XML is empty, the previously
    // parsed document is kept and the timestamp is still reset, so the next attempt waits for
    // expiry or for clearCache.
    if (progressConfig == null || configUpdateTimeStamp < System.currentTimeMillis() - 600000L) {
    	String rankXML = Utils.getBlobStr("KudosProgressConfig", "KudosProgressConfig", null, false); //$NON-NLS-1$ //$NON-NLS-2$               
      if (rankXML == null || rankXML.length() == 0) {
        log.logp(Level.FINE, clsName, "getProgressConfig", "Kudos Profile Progress configuration has not been loaded"); //$NON-NLS-1$ //$NON-NLS-2$
      }
      else {
        progressConfig = Utils.parseStrToXML(rankXML, "PROGRESSCONFIG", "METRICDEFINITION"); //$NON-NLS-1$ //$NON-NLS-2$
      }
      configUpdateTimeStamp = System.currentTimeMillis();
    }
    return progressConfig;
  }
  
  /**
   * Synchronized, and re-entered by the fallback recursion on the same thread. Every ten minutes,
   * or after clearCache, the whole map is emptied but only the requested locale is reloaded; other
   * locales load on demand. Fallback example: "fr-CA" goes to "fr" and then "en", "pt_BR" goes to
   * "pt" and then "en", and "en" with no bank gives null.
   */
  public synchronized Document getMessageBank(String locale) {
    if (messageBankUpdateTimestamp < System.currentTimeMillis() - 600000L) {
      messageBanks.clear();
      getMessageBankFromDB(locale);
      messageBankUpdateTimestamp = System.currentTimeMillis();
    } 
    else if (!messageBanks.containsKey(locale)) {
      getMessageBankFromDB(locale);
    }
    Document msgBank = messageBanks.get(locale);
    
    if (msgBank == null) {  // we still have no message bank!
      int index = locale.lastIndexOf("-"); //$NON-NLS-1$
      int index2 = locale.lastIndexOf("_"); //$NON-NLS-1$
      String baseLocale = locale;
      if (index >= 0) {
        // lastIndexOf removes one segment per step, so "zh-Hans-CN" goes to "zh-Hans", then "zh",
        // then "en".
        baseLocale = locale.substring(0, index); // strip subdivision and get main locale e.g. language-country code
      }
      else if (index2 >= 0) {
        baseLocale = locale.substring(0, index2); // strip variant and get main locale e.g. language-country code
      }
      else if (!locale.equals(DEFAULT_MSG_BANK_LOCALE)) { // get default installed locale
        baseLocale = DEFAULT_MSG_BANK_LOCALE;
      }
      if (!baseLocale.equals(locale)) { // no further fallback once the default locale has no bank either
        msgBank = getMessageBank(baseLocale);
      }
      // Caches the resolved fallback bank, or null, under the requested locale, so later calls for
      // it skip the chain until the next clear.
      messageBanks.put(locale, msgBank);
    }
    
    return msgBank;
  }

  /**
   * Adds a parsed bank only when non-empty text is found. With nothing found, no entry is added
   * and getMessageBank's fallback decides what to use.
   */
  private void getMessageBankFromDB(String locale) {
    Long[] newMessageBankTimeStamp = { 0L };
    String messagesXML = Utils.getBlobStr(locale, "KudosProgressMessages", newMessageBankTimeStamp, true); //$NON-NLS-1$ 
    if (messagesXML != null && messagesXML.length() > 0) {
      messageBanks.put(locale, Utils.parseStrToXML(messagesXML, "MESSAGES", "MESSAGE")); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }
  
  /**
   * Returns the child nodes of the first METRICS element, whitespace text nodes included, or null
   * when there is no config or no METRICS element.
   */
  public NodeList getProgressMetrics() {
    NodeList metricNodes = null;
    Document progressConfigDoc = getProgressConfig();
    if (progressConfigDoc != null) {
      NodeList metricParents = progressConfigDoc.getElementsByTagName("METRICS"); //$NON-NLS-1$
      if (metricParents.getLength() > 0) {
        metricNodes = metricParents.item(0).getChildNodes();
      }
    }
    return metricNodes;
  }

  // Gets scores for all employees for all metrics
  // All scores are weighted as well as metric mins and maxes are accounted for
  public double calculateEveryoneProgress(HashMap<String, Double> scores) throws InterruptedException { 
    // Adds each employee's weighted, capped score into scores in place, and returns the maximum
    // possible total, the sum of weight * optimum. With no metrics it returns 1.0, not 0. A metric
    // that fails still counts in the returned maximum.
    String funcName = "calculateEveryoneProgress"; //$NON-NLS-1$
    double totalScore = 0;    
    // Records the incoming map, usually every user at zero, before any metric adds to it;
    // calculateEveryoneMetric seeds composite metrics from this copy.
    zeroScores.clear();
    zeroScores.putAll(scores); 
      
    NodeList mList = getProgressMetrics();
    if (mList == null || mList.getLength() == 0) {
      log.logp(Level.FINE, clsName, funcName, "No metrics are defined for the profile progress calculation"); //$NON-NLS-1$
      return 1.0;
    }

    for (int j = 0; j < mList.getLength(); j++) {
      Node mNode = mList.item(j);
      if (mNode.getNodeType() == Node.ELEMENT_NODE) {
        // Checked once per metric; the InterruptedException propagates to the caller and aborts
        // the run.
        KudosAnalytics.checkForInterrupt();
        Element metric = (Element)mNode;
        String optimumScoreStr = Utils.getTagValue("OPTIMUM", metric); //$NON-NLS-1$
        double optimumScore = optimumScoreStr.length() > 0 ? Double.parseDouble(optimumScoreStr) : 0.0;
        String weightStr = Utils.getTagValue("WEIGHT", metric); //$NON-NLS-1$
        double weight = weightStr.length() > 0 ? Double.parseDouble(weightStr) : 0.0;
        // The returned map is ignored; the results are written into scores in place.
        calculateEveryoneMetric(0, metric, scores, optimumScore, weight);
        totalScore += (weight * optimumScore);
      }
    }
    return totalScore;
  }

  // Gets scores for all employees for a given metric
  // scores are weighted
  private HashMap<String, Double> calculateEveryoneMetric(int recurseCount, Element metricDetails, HashMap<String, Double> scores, double optimumScore, double weight) throws InterruptedException {
    // Takes the metric id only from the id attribute, without the IDENTITY fallback used by
    // calculateMetric. The clamp to optimumScore applies only at the top level (recurseCount ==
    // 1); nested levels receive optimum 0.0 and weight 1.0 and keep raw sums.
    String funcName = "calculateEveryoneMetric"; //$NON-NLS-1$
    String metricId = metricDetails.getAttribute("id"); //$NON-NLS-1$
      
    try {
      recurseCount++;
      
      Connection connection = null;
      ResultSet resultset = null;
      Statement statement = null;

      Element metric = getMetricDef(metricId);
      if (metric == null) {
        String strLog = "Could not find any metric with ID - " + metricId; //$NON-NLS-1$
        log.logp(Level.SEVERE, clsName, funcName, strLog);
        // A missing definition returns null and leaves scores unchanged.
        return null;
      }

      NodeList subMetrics = metric.getElementsByTagName("SUBMETRICDEFINITION").item(0).getChildNodes(); //$NON-NLS-1$
      String metricType = Utils.getTagValue("TYPE", metric); //$NON-NLS-1$
      
      if (subMetrics.getLength() != 0) {
        // A fresh map for each composite, seeded with the zeroScores values, so sub-metric sums
        // start from the same base for every user, including users with no rows.
        HashMap<String, Double> subScores = new HashMap<String, Double>(Utils.getNumOfEmployees());
        subScores.putAll(zeroScores);

        for (int i = 0; i < subMetrics.getLength(); i++) {
          Node subMetric = subMetrics.item(i);
          if (subMetric.getNodeType() == Node.ELEMENT_NODE) {
            Element subMetricElement = (Element)subMetric;
            if (recurseCount < 1000) {
              // Sub-metrics are called with weight 1.0 so their raw scores add up before this
              // level applies its own cap and weight.
              calculateEveryoneMetric(recurseCount, subMetricElement, subScores, 0.0, 1.0);
            }
            else {
              String strLog = "Exceeded Max_Recursion_Count. Current Metric : " + metricId; //$NON-NLS-1$
              log.logp(Level.SEVERE, clsName, funcName, strLog);
            }
          }
        }

        // Example: a top-level composite whose two sub-metrics give a user 3 and 4 sums to 7; with
        // optimum 5 this is capped to 5, and with weight 2 it adds 10 to that user's existing
        // score.
        for (String userKey : subScores.keySet()) {
          double newScore = subScores.get(userKey);
          if (recurseCount == 1 && newScore >= optimumScore) {
            newScore = optimumScore; // The calculated progress for the metric cannot be more than the target
          }
          newScore = newScore * weight;
          Double oldScore = scores.get(userKey);
          if (oldScore != null) {
            newScore = newScore + oldScore;
          }
          scores.put(userKey, newScore);
        }
        return scores;
      }
      
      try {
        String sql = ""; //$NON-NLS-1$
        if (metricType.equals("$LANG.METRIC_TYPE_BASE")) { //$NON-NLS-1$
          sql = Utils.buildBaseSql(metric);
          String metricContentIdsStr = Utils.getTagValue("CONTENT_IDS", metric); //$NON-NLS-1$
          String[] metricContentIds = metricContentIdsStr.length() > 0 ? metricContentIdsStr.split(",") : new String[1]; //$NON-NLS-1$
          int numMetricContentIds = metricContentIds.length;

          NodeList filterList = metricDetails.getElementsByTagName("FILTERS"); //$NON-NLS-1$
          if (filterList != null && filterList.getLength() > 0) { // We have filter definitions in the metric!
            filterList = filterList.item(0).getChildNodes();
            for (int j = 0; j < filterList.getLength(); j++) {
              Node fNode = filterList.item(j);
              if (fNode.getNodeType() == Node.ELEMENT_NODE) {
                Element filter = (Element)fNode;
                Element filterDef = getFilterDef(filter.getAttribute("id")); //$NON-NLS-1$
                if (filterDef == null) {
                  log.logp(Level.INFO, clsName, funcName, "No filter def found for filterId:"+filter.getAttribute("id")); //$NON-NLS-1$ //$NON-NLS-2$
                  continue;
                }
                sql += Utils.buildFilterSQL(filter, null, filterDef, j, numMetricContentIds, metricId);
              }
            }
          }
          sql += " Group By Recipient_KEY"; //$NON-NLS-1$
        }
        else {
          sql = Utils.getTagValue("SCORESQL", metric); //$NON-NLS-1$
        }

        // Get the connection
        String dsName = Utils4.getDataSourceName(Utils.getTagValue("SCORESQLDATASOURCE", metric)); //$NON-NLS-1$
        if (dsName == null || dsName.length() == 0) {
          log.logp(Level.SEVERE, clsName, funcName, "No datasource is defined for metric " + metricId + ". Aborting calculation"); //$NON-NLS-1$ //$NON-NLS-2$
          return scores;
        }

        DataSource metricDataSource = (DataSource)new InitialContext().lookup(dsName);
        connection = metricDataSource.getConnection();
        statement = connection.createStatement();
        
        if (sql == null || sql.length() == 0) {
          log.logp(Level.SEVERE, clsName, funcName, "No SQL is defined for this metric. Aborting calculation"); //$NON-NLS-1$
          return scores;
        }

        sql = sql.replaceAll("&amp;","&");
        sql = sql.replaceAll("&gt;",">");
        sql = sql.replaceAll("&lt;","<");
        sql = Utils.parseDBSpecificSQL(sql);
        String recipientKey = Utils.getTagValue("RECIPIENT_KEY", metric); //$NON-NLS-1$          
        boolean isDefaultKey = recipientKey.equals("PROF_KEY"); //$NON-NLS-1$
        resultset = statement.executeQuery(sql);
        
        int count = 0;
        while (resultset.next()) {
          // Checks for an interrupt every 5000 rows, so long result sets can still be stopped.
          if (++count > 5000) {
            count = 0;
            KudosAnalytics.checkForInterrupt();
          }
          String userKey = resultset.getString("Recipient_KEY"); //$NON-NLS-1$
          if (!isDefaultKey) {
            // Rows keyed by another key type are mapped back to PROF_KEY; rows with no mapping are
            // skipped.
            userKey = EngineUtils.getEngineRun().mapKey(userKey, recipientKey);
            if (userKey == null) { // there is no mapping for this userKey
              continue;
            }
          }
          String scoreStr = resultset.getString("Score"); //$NON-NLS-1$
          // Unlike calculateMetric, a null Score counts as 0.0 instead of throwing.
          double newScore = scoreStr != null ? Double.parseDouble(scoreStr) : 0.0;
          if (recurseCount == 1 && newScore >= optimumScore) {
            newScore = optimumScore; // The calculated progress for the metric cannot be more than the target
          }
          newScore = newScore * weight;
          Double oldScore = scores.get(userKey);
          if (oldScore != null) {
            newScore = newScore + oldScore;
          }
          // Scores add up, so several rows for the same user in one result, or several metrics,
          // are summed.
          scores.put(userKey, newScore);
        }
        return scores;
      }
      catch(SQLException e){
        String strLog = "Could not calculate metric -" + metricId + ", Exception <" + e.getLocalizedMessage() + ">"; //$NON-NLS-1$ //$NON-NLS-2$
        log.logp(Level.SEVERE, clsName, funcName, strLog, e);
      }
      finally {
        if (resultset != null)
          resultset.close();
        if (statement != null)
          statement.close();
        if (connection != null)
          connection.close();
      }
    }
    catch (InterruptedException e) {
      throw new InterruptedException(e.getLocalizedMessage());
    }
    catch(Exception e){
      String strLog = "3. Could not calculate metric -" + metricId + ", Exception <" + e.getLocalizedMessage() + ">"; //$NON-NLS-1$ //$NON-NLS-2$
      log.logp(Level.SEVERE, clsName, funcName, strLog, e);
    }
    
    return scores;
  }

  /**
   * Forces the next getProgressConfig and getMessageBank calls to reload; the metric and filter
   * definition caches keep their own ten-minute expiry.
   */
  public void clearCache() {
    messageBankUpdateTimestamp = 0;
    configUpdateTimeStamp = 0;
  }
 
}
