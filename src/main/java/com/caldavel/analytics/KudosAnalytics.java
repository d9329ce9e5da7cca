/*
 * Serves analytics reports over HTTP as JSON, CSV or HTML tables, and rebuilds an embedded HSQLDB
 * database of data views copied from external data sources and badge data. At init it reuses the
 * newest matching on-disk database folder, deletes the rest, and may start a scheduled build. A
 * build fills a fresh temp database, then sets dbQuiesced, write-locks every view and swaps the
 * temp database and its lock map in as the live ones. Report requests join prefetched tables with
 * per-request runtime tables, which are cached for a time limit. The SQL is wrapped for sorting,
 * filtering and aggregation, run under read locks, and the rows are paged.
 */
package com.caldavel.analytics;

import au.com.bytecode.opencsv.CSVWriter;

import com.ibm.ejs.cm.pool.ConnectionWaitTimeoutException;
import com.caldavel.engine.EngineUtils;
import com.caldavel.engine.scheduler.AnalyticsProcess;
import com.caldavel.engine.scheduler.ScheduledProcessManager;
import com.caldavel.licence.model.LicenceType;
import com.caldavel.servlets.widgets.KudosThanks;
import com.caldavel.servlets.widgets.Leaderboard;
import com.caldavel.servlets.widgets.ProfileProgress;
import com.caldavel.utils.BadgeDefManager;
import com.caldavel.utils.CategoriesManager;
import com.caldavel.utils.ConfigManager;
import com.caldavel.utils.HSQLDB;
import com.caldavel.utils.MapUtil;
import com.caldavel.utils.TimeKeeper;
import com.caldavel.utils.UserUtils;
import com.caldavel.utils.Utils;
import com.caldavel.utils.Utils4;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One servlet instance registers itself in servletInstance, so timer tasks and static callers can
 * reach its instance state. Most coordination goes through static flags and lock maps shared by
 * request threads, the scheduler thread and the cache timer thread.
 */
public class KudosAnalytics extends HttpServlet implements Servlet {

	private static final long serialVersionUID = 1L;
	/**
	 * Class name passed to every logp call, while funcName strings supply the method part of each
	 * log record.
	 */
	private static final String clsName = "Kudos_KudosAnalytics";
	private static final Logger log = Logger.getLogger("com.caldavel.analytics.KudosAnalytics");

	/**
	 * doGet switches on the position of Op in this list, so the order must match the case labels 0
	 * to 4. The response content type also tests for index 2 to pick HTML over JSON.
	 */
	private static final List<String> OPS = Arrays.asList(new String[] {"GetReportDefinitions","GetReport","GetDataView","GetSchedulerStatus","ExportReportData"});
	/**
	 * Only these operations go through the user and community permission check in doGet; report
	 * definitions and scheduler status are returned to any caller.
	 */
	private static final List<String> CHECK_AUTH_OPS = Arrays.asList(new String[] {"GetReport","GetDataView","ExportReportData"});

	/**
	 * Timer whose single background thread runs the expiry tasks that drop cached runtime tables;
	 * created in init and cancelled in destroy.
	 */
	private Timer cacheTimer = null;

	/**
	 * Keys written into the report JSON. Both total keys receive the same count of all matching
	 * rows, while the content key holds only the requested page.
	 */
	public static final String TOTAL_RECORDS = "iTotalRecords";
	private static final String TOTAL_RECORDS2 = "iTotalDisplayRecords";
	private static final String CONTENT = "aaData";

	/**
	 * Request parameter names in the table-widget protocol. The sort and data-property names are
	 * prefixes followed by a column position, which getDataReportQueryParams splits off after the
	 * last underscore.
	 */
	private static final String AGGREGATE_INFO = "columnData";	
	private static final String SEARCH_TERM = "sSearch";
	private static final String START_INDEX = "iDisplayStart";
	private static final String NUM_RECORDS = "iDisplayLength";
	private static final String SORT_COL = "iSortCol_";
	private static final String SORT_DIR = "sSortDir_";
	private static final String M_DATA_PROP = "mDataProp_";

	/**
	 * Option keys holding epoch milliseconds; a missing or zero value means no bound on that side
	 * of the time range.
	 */
	private static final String START_DATE = "startDate";
	private static final String END_DATE = "endDate";

	/**
	 * Default lifetime in minutes of a cached runtime table; the analyticsCacheLimit property
	 * overrides it when the timer task is scheduled.
	 */
	private static final int CACHE_LIMIT = 15; // minutes
	/**
	 * Definition files read once by the lazy getters and kept in static fields for the life of the
	 * class.
	 */
	private static final String REPORT_DEFINITIONS_FILE = "AnalyticsReportDefs.js";	
	private static final String DATA_VIEW_DEFINITIONS_FILE = "AnalyticsDataViews.js";

	private static final String REPORT_OPTION_CONFIG_FILE = "AnalyticsReportOptionsConfig.js";

	/**
	 * copySQLResultsToSecondaryTable and processPredefinedDataView flush a batch once the count of
	 * queued rows exceeds this, so each full batch holds 10001 rows.
	 */
	private static final int MAX_BATCH_SIZE = 10000;
	/**
	 * Row interval between calls to checkForInterrupt in long loops, so a stopping server is
	 * noticed without checking on every row.
	 */
	public static final int NUM_RESULTS_BEFORE_CHECKING_INTERUPT = 5000;
	
	private static final String COL_AVG = "average";
	private static final String COL_TOTAL = "total";

	/**
	 * Cached JSON definitions. dataViewDefs entries are also written to at run time: locked,
	 * lastUpdated, nextUpdate and index flags.
	 */
	private static JSONArray reportDefs = null;
	private static JSONArray dataViewDefs = null;
	private static JSONObject optionConfig = null;

	/**
	 * Live database read by report queries. tempDb holds the database being built, and the two are
	 * swapped at the end of each engine run.
	 */
	private HSQLDB db = null;
	private InitialContext context;
	/**
	 * Prefix of every analytics database alias and folder name, followed by the host name and a
	 * creation timestamp.
	 */
	private static final String DB_ALIAS = "AnalyticsDB";

	public static KudosAnalytics servletInstance = null;
	/**
	 * When false, getHsqlDb silences the database event log and limits the hsqldb logger to
	 * warnings.
	 */
	private static boolean logging = false;

	/**
	 * Set from properties in init. adminCommunityIDs stays null when its property is missing or
	 * empty.
	 */
	public static boolean allowAdminReportsForMembers = false;
	public static boolean allowCommReportsForMembers = false;

	public static Set<String> adminCommunityIDs = null;

	/**
	 * Guard against overlapping engine runs. It is set and cleared only inside
	 * runScheduledDataViewsProcess.
	 */
	private static boolean schedulerRunning = false;
	/**
	 * Set by destroy. After it is set, checkForInterrupt throws in every long loop and getReport
	 * answers SQL reports with an error instead of querying.
	 */
	private static boolean servletDestroyInitiated = false;

	// locks to ensure dataViews are not being changed during a report request
	private static Map<String,ReentrantReadWriteLock> dataViewLocks = new HashMap<String,ReentrantReadWriteLock>();

	/**
	 * SQL literals substituted for disabled columns, keyed by report column type; any other type
	 * is replaced with NULL in wrapSqlInSortFilterSelect.
	 */
	private static final HashMap<String,String> defaultValues;
	/**
	 * Columns that a custom time scale can drop from a runtime view's select and group by;
	 * processQueryResults rebuilds theDate from year, week or month.
	 */
	private static final HashSet<String> timeScaleDependentCols;
	static
	{
		defaultValues = new HashMap<String,String>();
		defaultValues.put("string", "''");
		defaultValues.put("int", "0");
		defaultValues.put("double", "0.0");

		timeScaleDependentCols = new HashSet<String>();
		timeScaleDependentCols.add("theDate");
		timeScaleDependentCols.add("theDay");
		timeScaleDependentCols.add("theWeek");
		timeScaleDependentCols.add("theMonth");
		timeScaleDependentCols.add("theYear");
	}
	/**
	 * Seconds for a bounded lock wait. The extended limit is multiplied by the
	 * analyticsDataViewExtendedLockWait property, which defaults to 60, giving 3600 seconds.
	 */
	private static final long DATAVIEW_LOCK_WAIT_LIMIT = 10;
	private static final long DATAVIEW_LOCK_WAIT_LIMIT_EXTENDED = 60;

	/**
	 * Values matched against a data view's subType and source fields to pick which in-memory
	 * producer fills a predefined view.
	 */
	private static final String PRE_DEFINED="predefined";
	private static final String DATA_VIEW_BADGE_DEFS="BADGE_DEFINITIONS";
	private static final String DATA_VIEW_AWARDED_BADGES="AWARDED_BADGES";
	private static final String DATA_VIEW_AWARDED_THANKS="AWARDED_THANKS_BADGES";
	private static final String DATA_VIEW_PROFILE_PROGRESS="PROFILE_PROGRESS";
	private static final String DATA_VIEW_LEADERBOARD_RANKS="LEADERBOARD_RANKS";

	/**
	 * Maps the full runtime data view SQL text to the table currently holding its rows. Reads and
	 * writes happen under the KudosAnalytics class monitor.
	 */
	private HashMap<String,String> runtimeDataViewCache;

	/**
	 * Accumulates timings for a whole engine run; getSchedulerStatus reports them once the first
	 * run has completed.
	 */
	private TimeKeeper engineTimeKeeper = null;
	private long lastSchedulerRunCompleted = 0;

	/**
	 * One TimeKeeper per request thread id, guarded by synchronizing on the map itself.
	 */
	private HashMap<Long,TimeKeeper> timeKeepers = null;
	private long lastSchedulerRunStarted = 0;

	/**
	 * Database being built by the current engine run. openDBFromFolder also uses it briefly, so
	 * engine-mode helpers act on the candidate folder.
	 */
	private HSQLDB tempDb = null;

	/**
	 * True while the live database is being deleted or swapped. Requests get a retry message, and
	 * cache expiry does nothing while it is set.
	 */
	private static boolean dbQuiesced = false;	

	/**
	 * Lock map filled by buildDataView during a run; it becomes dataViewLocks when the new
	 * database is swapped in.
	 */
	private static HashMap<String,ReentrantReadWriteLock> tempDataViewLocks = null;

	/**
	 * Read-write lock per cached runtime table name. A request holds the read lock while it uses
	 * the table, and cache expiry takes the write lock before dropping it.
	 */
	private static HashMap<String,ReentrantReadWriteLock> runtimeDataViewLocks = new HashMap<String,ReentrantReadWriteLock>();

	/**
	 * Set when a scheduled run stops for lack of licences, so licenceUpdated knows to restart the
	 * schedule.
	 */
	private static boolean timerCancelledDueToLicence = false;

	private static boolean firstEngineRunCompleted = false;

	/**
	 * True while the live database is one reopened from disk at startup; cleared when an engine
	 * run swaps in a fresh one.
	 */
	private static boolean usingExistingDB = false;
	
	private static final String DATE="theDate";
	private static final String YEAR="theYear";
	private static final String DAY="theDay";
	private static final String MONTH="theMonth";
	private static final String WEEK="theWeek";

	/**
	 * Values of the timeScaleValue option. getReportData and processQueryResults act only when the
	 * value is above zero, so SCALE_DAY leaves the columns unchanged.
	 */
	private static final int SCALE_DAY=0;
	private static final int SCALE_WEEK=1;
	private static final int SCALE_MONTH=2;
	
	/**
	 * Table type used when creating tables. Scheduled views are switched to their configured
	 * storage after the swap.
	 */
	private static final String DEFAULT_TABLE_STORAGE="CACHED";
	
	private static FileFilter analyticsDirFilter = null;
	private static FilenameFilter analyticsDatafileFilter = null;

	static
	{
		// Matches directories named with the alias and this host's name, the same prefix
		// createHsqlDb uses, so folders created for other host names are neither reused nor
		// deleted.
		analyticsDirFilter = new FileFilter()
		{
			@Override
			public boolean accept(File file) 
			{
				if (file.isDirectory() && file.getName().startsWith(DB_ALIAS+"_"+Utils.getHostName()))
				{
					return true;
				}
				return false;
			}
		};

		// A folder counts as a usable database only if it contains this data file;
		// getRecentAnalyticsDBFolders filters on it.
		analyticsDatafileFilter = new FilenameFilter()
		{
			@Override
			public boolean accept (File dir, String name) 
			{
				return name.equals("kudosHsql.data");
			}
		};
	}

	/**
	 * Plain static accessors; the flag is read and written without synchronization, and the
	 * synchronized runScheduledDataViewsProcess is its main user.
	 */
	public static boolean isSchedulerRunning() {
		return schedulerRunning;
	}
	public static void setSchedulerRunning(boolean schedulerRunning) {
		KudosAnalytics.schedulerRunning = schedulerRunning;
	}

	public long getLastSchedulerRunCompleted() {
		return lastSchedulerRunCompleted;
	}

	public void setLastSchedulerRunCompleted(long lastSchedulerRunCompleted) {
		this.lastSchedulerRunCompleted = lastSchedulerRunCompleted;
	}

	public long getLastSchedulerRunStarted() {
		return lastSchedulerRunStarted;
	}

	public void setLastSchedulerRunStarted(long lastSchedulerRunStarted) {
		this.lastSchedulerRunStarted = lastSchedulerRunStarted;
	}

	public static boolean isFirstEngineRunCompleted() {
		return firstEngineRunCompleted;
	}

	public static void setFirstEngineRunCompleted(boolean firstEngineRunCompleted) {
		KudosAnalytics.firstEngineRunCompleted = firstEngineRunCompleted;
	}

	/**
	 * Startup reads the properties, resets per-instance state, then either reopens the newest
	 * usable database or leaves db null. It then deletes every other analytics folder for this
	 * host and optionally queues an engine run.
	 */
	public void init() throws ServletException {
		String funcName = "init";
		super.init();

		// Published first so that timer tasks and static helpers that call servletInstance reach
		// this object.
		servletInstance = this;
		cacheTimer = new Timer();

		logging = Boolean.parseBoolean(Utils.getProperties().getProperty("analyticsLogging","false"));

		allowAdminReportsForMembers = Boolean.valueOf(Utils.getProperties().getProperty("analyticsAllowAdminReportsForMembers"));
		allowCommReportsForMembers = Boolean.valueOf(Utils.getProperties().getProperty("analyticsAllowCommReportsForMembers"));
		
		// The ID list is split on commas with no trimming, so any spaces around the commas stay
		// part of the IDs.
		String adminCommunityIDsStr = Utils.getProperties().getProperty("analyticsAdminCommunityID", null);
		log.logp(Level.INFO, clsName, "init", "Analytics Administration CommunityID: " + adminCommunityIDsStr);
		if (adminCommunityIDsStr != null && adminCommunityIDsStr.length() > 0) {
			adminCommunityIDs = new HashSet<String>(Arrays.asList(adminCommunityIDsStr.split(",")));
		}
		
		// init progress variables
		engineTimeKeeper = new TimeKeeper();

		timeKeepers = new HashMap<Long, TimeKeeper>();

		runtimeDataViewCache = new HashMap<String,String>();
		
		runtimeDataViewLocks = new HashMap<String,ReentrantReadWriteLock>();

		// When reuse is disabled or no folder opens, dbFolder stays null and
		// deleteAllDbFilesExcept removes every matching folder, so the next engine run starts from
		// an empty directory.
		File dbFolder = null;
		if (Boolean.parseBoolean(Utils.getProperties().getProperty("analyticsStartUseExistingDB","true")))
		{
			dbFolder = loadLastUsableDB();
		}

		deleteAllDbFilesExcept(dbFolder);

		// The engine run is handed to the scheduler rather than run inline; until it finishes, SQL
		// reports answer with the in-progress message.
		if (Boolean.parseBoolean(Utils.getProperties().getProperty("analyticsRunAtStartup","true")))
		{
			runAnalyticsProcessNow();
		}
		else
		{
			log.logp(Level.INFO, clsName, "init", "Analytics process run at start disabled");
		}
	}
	
	/**
	 * Tries candidate folders newest first and stops at the first one openDBFromFolder accepts;
	 * exceptions from one folder are logged and the next folder is tried.
	 */
	private File loadLastUsableDB()
	{
		String funcName = "loadLastUsableDB";
		Collection<File> analyticsDirs = getRecentAnalyticsDBFolders();
		File dbFolder = null;
		if (analyticsDirs != null)
		{
			// Prefetch view names in a case-insensitive set, so table names reported in upper case
			// still match view ids.
			Set<String> prefetchs = getNamesOfPrefetchDVs();
			if (prefetchs.size() == 0)
			{
				log.logp(Level.WARNING, clsName, "loadLastUsableDB", "No DataViews defined.  Keeping all existing Views");				
			}
			for (File currentDir : analyticsDirs)
			{
				try
				{
					log.logp(Level.INFO, clsName, "loadLastUsableDB", "Opening existing DB: "+currentDir.getName());
					if (openDBFromFolder(currentDir,prefetchs))
					{
						dbFolder = currentDir;
						break;
					}
					else
					{
						log.logp(Level.INFO, clsName, "loadLastUsableDB", "Error opening existing DB in folder '"+currentDir.getName()+"'");					
					}
				}
				catch (java.lang.Exception e)
				{
					log.logp(Level.SEVERE, clsName, "loadLastUsableDB", "Exception opening existing DB in folder '"+currentDir.getName()+"': "+e.getLocalizedMessage(),e);
				}
			}
		}
		return dbFolder;
	}
	
	// returns true if successful
	private boolean openDBFromFolder(File lastDBFolder,Set<String> prefetchs) throws SQLException
	{
		// Opens the folder's database as tempDb, keeps tables that are prefetch views and drops
		// the others, and succeeds only if at least one table remains. On success that database
		// becomes db and its tables get fresh locks.
		String funcName = "openDBFromDisk";
		boolean success = false;
		String dbFolderName = lastDBFolder.getName();
		log.logp(Level.INFO, clsName, "openDBFromDisk", "Existing Analytics DB found: "+dbFolderName);
		// The candidate is stored in tempDb because dropSqlTable(tableName, true) acts on
		// getHsqlDb(true), which returns tempDb.
		tempDb = getHsqlDb(dbFolderName,1);
		Set<String> names = tempDb.getTableNames();
		if (names != null && names.size() > 0)
		{
			// make sure the DB will not timeout
			tempDb.resetConnectionPoolTimeout();			
			
			log.logp(Level.INFO, clsName, "openDBFromDisk", "Existing Tables found: "+names);
			// The global lock map is replaced before success is known. A later folder's attempt
			// replaces it again, and a successful one leaves it holding only the kept tables.
			dataViewLocks = new TreeMap<String,ReentrantReadWriteLock>(String.CASE_INSENSITIVE_ORDER);
			for (String tableName : names)
			{				
				// With no prefetch views defined, every table is kept rather than dropping the
				// whole database.
				if (prefetchs.size() == 0 || prefetchs.contains(tableName))				
				{					
					dataViewLocks.put(tableName, new ReentrantReadWriteLock());
				}
				else
				{					
					dropSqlTable(tableName,true);
				}
			}

			log.logp(Level.INFO, clsName, "openDBFromDisk", "Keeping Tables: "+dataViewLocks.keySet());
			// Prefetch views missing from the reopened database are only logged; they stay absent
			// until the next engine run rebuilds them.
			Set<String> prefetchsCopy = new HashSet<String>(prefetchs);
			prefetchsCopy.removeAll(dataViewLocks.keySet());
			if (prefetchsCopy.size() > 0)
			{
				log.logp(Level.WARNING, clsName, "openDBFromDisk", "Existing DB is Missing DataViews: "+prefetchs);
			}
			if (dataViewLocks.size() == 0)
			{
				log.logp(Level.WARNING, clsName, "openDBFromDisk", "Existing DB is Empty");				
			}
			else
			{
				success = true;
			}
		}
		
		if (success)
		{
			usingExistingDB = true;
			db = tempDb;
		}
		// tempDb is cleared on both outcomes, so the next engine run starts with no leftover temp
		// reference.
		tempDb = null;
		
		return success;
	}
	
	/**
	 * Collects the ids of data views whose type is prefetch. A malformed entry is logged and
	 * skipped, so one bad definition does not empty the set.
	 */
	private Set<String> getNamesOfPrefetchDVs()
	{
		String funcName = "getNamesOfPrefetchDVs";
		Set<String> prefetchs = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		JSONArray dataViews = getDataViewDefs();
		for (int i=0;i<dataViews.length();i++)
		{
			try 
			{
				JSONObject dataViewDef = dataViews.getJSONObject(i);
				String type = dataViewDef.optString("type");
				if ("prefetch".equals(type))
				{
					prefetchs.add(dataViewDef.getString("id"));
				}
			} 
			catch (JSONException e) 
			{
				log.logp(Level.SEVERE, clsName, "getNamesOfPrefetchDVs", 	"JSONException:"+e.getLocalizedMessage(),e);
			}	
		}
		return prefetchs;
	}
		
	/**
	 * Static so callers without the servlet instance can queue an engine run through
	 * ScheduledProcessManager.
	 */
	public static void runAnalyticsProcessNow()
	{
		ScheduledProcessManager.doWork(new AnalyticsProcess());
	}
	
	/**
	 * Deletes every analytics folder for this host except the one given, comparing absolute paths.
	 * With a null argument every matching folder goes, and a failed deletion is logged before
	 * moving on.
	 */
	private void deleteAllDbFilesExcept(File excludeFile)
	{
		File dbParentDir = new File(HSQLDB.getDbParentDirectory());	
		
		File[] filesInDir = dbParentDir.listFiles(analyticsDirFilter);
		
		// listFiles returns null when the parent directory is missing or cannot be read, and then
		// there is nothing to delete.
		if (filesInDir == null) { return; }
		for (File file : filesInDir)
		{			
			if (excludeFile == null || !excludeFile.getAbsolutePath().equals(file.getAbsolutePath()))
			{
				try
				{
					FileUtils.deleteDirectory(file);
				}
				catch (IOException e) 
				{
					log.logp(Level.WARNING, clsName, "deleteAllDbFiles","filePath:<"+file.getAbsolutePath()+"> fileName:<"+file.getName()+"> Exception:"+e.getLocalizedMessage(),e);
				}				
			}
		}
	}
	
	/**
	 * Folder names differ only in a trailing millisecond timestamp of equal digit count, so
	 * case-insensitive name order is creation order, and reversing it puts the newest folder
	 * first.
	 */
	private List<File> getRecentAnalyticsDBFolders()
	{
		File dbParentDir = new File(HSQLDB.getDbParentDirectory());
		
		File[] analyticsDirs = dbParentDir.listFiles(analyticsDirFilter);
		Map<String,File> analyticsDbs = new TreeMap<String,File>(String.CASE_INSENSITIVE_ORDER);
		if (analyticsDirs != null)
		{
			for (File analyticsDir : analyticsDirs)
			{
				if (analyticsDir.listFiles(analyticsDatafileFilter).length > 0)
				{
					analyticsDbs.put(analyticsDir.getName(),analyticsDir);
				}
			}
		}
		List<File> list = new ArrayList<File>(analyticsDbs.values());
		Collections.reverse(list);
		return list;
	}

	/**
	 * Each engine run gets a new alias combining host and current time, which also names its
	 * folder on disk.
	 */
	private HSQLDB createHsqlDb() throws SQLException
	{
		return getHsqlDb(DB_ALIAS+"_"+Utils.getHostName()+"_"+System.currentTimeMillis(), null);
	}

	/**
	 * Opens a database under the given alias, applies the logging preference, and opens and closes
	 * one connection just to log the product version.
	 */
	private HSQLDB getHsqlDb(String dbAlias,Integer timeout) throws SQLException
	{
		HSQLDB hsqlDb = new HSQLDB(dbAlias,timeout); 
		if (!logging)
		{
			hsqlDb.executeSql("SET DATABASE EVENT LOG LEVEL 0");
			Logger databaseLogger = Logger.getLogger("hsqldb.db");
			databaseLogger.setUseParentHandlers(false);
			databaseLogger.setLevel(Level.WARNING);
		}	
		Connection conn = hsqlDb.getConnection();
		log.logp(Level.INFO, clsName, "createHsqlDb", "HSQLDB Product Version:"+conn.getMetaData().getDatabaseProductVersion());
		conn.close();
		return hsqlDb;
	}

	/**
	 * Restarts the analytics schedule only when the last run stopped for lack of licences.
	 */
	public static void licenceUpdated() {
		if (timerCancelledDueToLicence) {
			timerCancelledDueToLicence = false;
			resetDataViewTimer();
		}
	}

	/**
	 * Defers to ScheduledProcessManager when it exists; otherwise only a warning is logged and the
	 * schedule is not reset.
	 */
	public static void resetDataViewTimer() {
		if (ScheduledProcessManager.servletInstance != null)
		{
			ScheduledProcessManager.servletInstance.resetAnalyticsProcess();			
		}
		else
		{
			log.logp(Level.WARNING, clsName, "resetDataViewTimer", "ScheduledProcessManager not initialized. Deferring initialization of analytics scheduled process.");
		}
	}

	/**
	 * Engine code writes to the database under construction, and every other caller reads the live
	 * one. Either may be null, which callers check.
	 */
	public HSQLDB getHsqlDb(boolean isEngine)
	{
		return (isEngine) ? tempDb : db;		
	}

	/**
	 * Synchronized on the instance and also guarded by schedulerRunning. A request arriving while
	 * a run is active is logged and dropped rather than queued.
	 */
	public synchronized void runScheduledDataViewsProcess() throws InterruptedException
	{
		String funcName = "runScheduledDataViewsProcess";
		if (!isSchedulerRunning()) {
			try {
				setSchedulerRunning(true);

				// The boolean argument picks the analytics licence (true) or the badge licence
				// (false). Example: with only the badge licence and RunBadgeAnalytics unset, the
				// property defaults to "false", so nothing is built and the run aborts.
				boolean analyticsLicenceFound = Utils.hasLicence(LicenceType.ENTERPRISE, true);
				boolean processBadgeAnalytics = Utils.hasLicence(LicenceType.ENTERPRISE, false) && Boolean.parseBoolean(Utils.getProperties().getProperty("RunBadgeAnalytics",""+analyticsLicenceFound));
				timerCancelledDueToLicence = false;
				if (analyticsLicenceFound) {
					log.logp(Level.INFO, clsName, funcName, "Analytics Licence found. Processing Analytics Dataviews.");
				}

				if (processBadgeAnalytics) {
					log.logp(Level.INFO, clsName, funcName, "Processing Kudos Badges Dataviews.");
				}

				// The early return still passes through the finally block, so
				// lastSchedulerRunCompleted is stamped even when nothing was built.
				if (!analyticsLicenceFound && !processBadgeAnalytics) {
					log.logp(Level.WARNING, clsName, funcName, "No Analytics reports to run. Aborting Scheduled process.");
					timerCancelledDueToLicence = true;
					setSchedulerRunning(false);
					return;
				}
				else 
				{
					setLastSchedulerRunStarted(System.currentTimeMillis());

					// The build runs on servletInstance; firstEngineRunCompleted is set only when
					// buildAnalyticsDataViews returns without an InterruptedException.
					servletInstance.buildAnalyticsDataViews(processBadgeAnalytics, analyticsLicenceFound);
					setFirstEngineRunCompleted(true);
				}
			}
			finally 
			{
				setSchedulerRunning(false);
				setLastSchedulerRunCompleted(System.currentTimeMillis());
			}
			log.logp(Level.INFO, clsName, funcName, "Engine Finished");
		}
		else
		{
			log.logp(Level.INFO, clsName, funcName, "Aborting Scheduled process - previous process still valid from - "+new Date(getLastSchedulerRunStarted()));			
		}
	}

	/**
	 * First element of the configured timer details; getSchedulerStatus divides it by 60000 for
	 * minutes and buildDataView adds it to the current time, so it is used as milliseconds.
	 */
	private long getInterval() {
		Long[] timerDetails = ConfigManager.getAnalyticsTimerDetails();
		return timerDetails[0];
	}

	/**
	 * @see Servlet#destroy()
	 */
	public void destroy() {
		// Shutdown order: raise the destroy flag so loops stop, discard a half-built temp
		// database, stop the cache timer, then shut down the live database without deleting it so
		// the next init can reopen it.
		super.destroy();

		String funcName = "destroy";

		servletDestroyInitiated = true;

		// The temp database is deleted only while a run is active and it is not the live database,
		// so a completed swap is never discarded.
		if (tempDb != null && tempDb != db && isSchedulerRunning())
		{
			log.logp(Level.WARNING, clsName, funcName, "Destroy initiated during Analytics process. Deleting incomplete DB");
			tempDb = deleteDB(tempDb);
		}

		if (cacheTimer != null) {
			cacheTimer.cancel();
			cacheTimer.purge();
		}

		if (db != null)
		{
			log.logp(Level.WARNING, clsName, funcName, "Shutting down existing Analytics DB for re-use on next application start");
			db.shutdown();
		}
	}

	/**
	 * Takes the lock on every prefetch view and every cached runtime table, in that order. The
	 * locks are not released here; the caller drops the maps holding them straight afterwards.
	 * Exceptions are logged and stop the loop.
	 */
	private void lockAllDataViews(boolean wait) 
	{
		String funcName = "lockAllDataViews";
		try 
		{				
			for (String viewId : dataViewLocks.keySet())			
			{
				lockUnlockDataView(viewId,dataViewLocks,true,wait,true,false);
			}

			Set<String> sqls;
			// Cache keys are copied under the class monitor so the loop does not iterate a map
			// that request threads or the timer are changing.
			synchronized (KudosAnalytics.class) { sqls = new HashSet<String>(runtimeDataViewCache.keySet()); }
			for (String sql : sqls)		
			{
				lockCachedRuntimeDataView(getCachedRuntimeDataView(sql),true,wait,true,false);
			}
		} 		
		catch (java.lang.Exception e) 
		{
			log.logp(Level.WARNING, clsName, funcName, "Exception:"+e.getLocalizedMessage(),e);
		}
	}

	/**
	 * POST requests are handled exactly like GET, including the Op dispatch.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	/**
	 * Parses parameters and Options, checks permission for data-returning ops, dispatches on Op,
	 * and writes the result string. Export writes its own binary response instead.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String funcName = "doGet";
		String strReturn = "";

		// Dashboard Operations
		String op = request.getParameter("Op");
		String reportId = request.getParameter("ReportId");

		// Only the first value of each parameter is kept; parameters with no values are dropped.
		HashMap<String,String> queryParams = cleanParameterMap(new HashMap<String,String[]>(request.getParameterMap()));
		// Server name used by getReport to check licences for the host that was requested.
		queryParams.put("url", request.getServerName());

		String optionsJSONStr = queryParams.get("Options");
		// A missing Options parameter and malformed Options JSON both end up as an empty object,
		// so user and community IDs become null.
		if (optionsJSONStr == null) {optionsJSONStr = "{}";}

		JSONObject options;
		try {
			options = new JSONObject(optionsJSONStr);
		} catch (JSONException e1) {
			log.logp(Level.WARNING, clsName, funcName,"JSONException: "+e1.getLocalizedMessage(),e1);
			options = new JSONObject();
		}
		JSONArray userIDs = options.optJSONArray("userId");
		JSONArray communityIDs = options.optJSONArray("communityId");			

		// Access is refused only when all three hold: the op needs checking, UserUtils denies it,
		// and the request is not the public community report special case.
		if (CHECK_AUTH_OPS.contains(op) && !UserUtils.isAllowedToRequest(request, userIDs, communityIDs) && !isPublicInfo(queryParams))
		{
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "You are not authorised to perform this request");
			log.logp(Level.WARNING, clsName, funcName, "Current User '"+UserUtils.getCurrentUserProfGUID()+"' not authorised to access Op '"+op+"' for userIDs|communityIDs: "+userIDs+"|"+communityIDs);
			return;
		}
		
		boolean printResults = true;
		try
		{
			// indexOf returns -1 for an unknown or missing Op, which falls to the default error
			// JSON.
			switch (OPS.indexOf(op)) {

			case 0: // GetReportDefinitions
				strReturn = getReportDefs().toString();
				break;
			case 1: // GetReport
				strReturn = getReport(reportId,queryParams,options).toString();
				break;					
			case 2: // GetDataView
				strReturn = getDataView(queryParams);
				break;
			case 3: // GetSchedulerStatus
				strReturn = getSchedulerStatus().toString();
				break;					
			case 4: // ExportReportData
				exportReportData(reportId,queryParams,options,response);
				printResults = false;
				break;					
			default:
				strReturn = "{\"error\":\"Please select a valid operation\"}";
			}
		}
		catch (InterruptedException e)
		{
			// An interrupted report means the service is stopping, so it becomes a
			// ServletException rather than a partial response.
			throw new ServletException("Analytics service stop initiated");
		}

		if (printResults) {
			// GetDataView returns an HTML table; every other op returns JSON text, including the
			// invalid-operation message.
			response.setContentType((OPS.indexOf(op) == 2) ? "text/html" : "application/json");
			response.setCharacterEncoding("UTF-8");
			Writer printwriter = response.getWriter();
			printwriter.write(strReturn);
			printwriter.flush();
			printwriter.close();
		}
	}

	/**
	 * True only for COMMUNITY_REPORT_TABLE with a contentType column filter of exactly "public".
	 * Example: sSearch_3=public with mDataProp_3=contentType matches.
	 */
	private boolean isPublicInfo(HashMap<String,String> queryParams) 
	{
		String funcName = "isPublicInfo";
		boolean publicInfo = false;

		String reportId = queryParams.get("ReportId");
		if (reportId != null && reportId.equals("COMMUNITY_REPORT_TABLE")) {

			Map<String,String> search = new HashMap<String,String>();
			try {
				getDataReportQueryParams(null, null, search, queryParams);
			} catch (JSONException e) {
				log.logp(Level.WARNING, clsName, funcName, "JSONException "+e.getLocalizedMessage(),e);
			} 

			publicInfo = "public".equals(search.get("contentType"));
			if (publicInfo)
			{
				log.logp(Level.FINER, clsName, funcName, "Authentication special case - Public information");
			}
		}

		return publicInfo;
	}

	/**
	 * Builds the report with the same parameters as GetReport, so paging parameters also limit the
	 * exported rows, then streams it as a UTF-8 CSV attachment.
	 */
	private void exportReportData(String reportId, HashMap<String,String> queryParams, JSONObject options,HttpServletResponse response) throws IOException, InterruptedException {
		String funcName = "exportReportData";
		JSONObject report = getReport(reportId,queryParams,options);
		String reportTitle = queryParams.get("reportTitle");
		Closeable res = null;

		try{
			byte[] csv = getCSVFromReport(report, queryParams);

			if (csv == null) {
				log.logp(Level.SEVERE, clsName, funcName, "Exception: CSV file is null");
			}
			else {
				ServletOutputStream sos = response.getOutputStream();
				res=sos;

				response.setContentType("text/csv; charset=UTF-8");
				response.setContentLength(csv.length);
				// The title is used unchanged inside the filename; a missing reportTitle gives a
				// file named null.csv.
				response.setHeader("Content-Disposition", "attachment; filename=\"" + reportTitle + ".csv\"");

				sos.write(csv);
			}
		}
		finally{
			if(res!=null)
				res.close();
		}
	}

	/**
	 * Null or zero renders as "-"; other values are formatted in the server's default time zone.
	 */
	public String convertTime(Long time){
		if ( time==null || time==0L) {
			return "-";
		}

		Date date = new Date(time);
		Format format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		return format.format(date);
	}

	/**
	 * Columns come from the report's columnData, filtered by ColumnsEnabled (link-type columns
	 * always pass), with labels from ColumnLabels and ids as fallback. Date columns get two CSV
	 * columns: the raw millisecond value and a formatted copy.
	 */
	private byte[] getCSVFromReport(JSONObject report, HashMap<String,String> queryParams) throws UnsupportedEncodingException {
		String funcName = "getCSVFromReport";

		StringWriter sw = new StringWriter();
		CSVWriter writer = new CSVWriter(sw);
		List<String[]> rows = new ArrayList<String[]>();

		try 
		{
			JSONArray columns = report.getJSONArray("columnData");
			JSONArray data = report.getJSONArray("aaData");

			String columnsEnabledStr = queryParams.containsKey("ColumnsEnabled")?queryParams.get("ColumnsEnabled"):"";
			String columnLabelsStr = queryParams.containsKey("ColumnLabels")?queryParams.get("ColumnLabels"):"";

			JSONObject columnsEnabled = (columnsEnabledStr.length() > 0) ? new JSONObject(columnsEnabledStr) : null;
			JSONObject columnLabels = (columnLabelsStr.length() > 0) ? new JSONObject(columnLabelsStr) : (new JSONObject());

			ArrayList<String> headers = new ArrayList<String>();
			ArrayList<String> columnIds = new ArrayList<String>();
			HashSet<Integer> timeColumns = new HashSet<Integer>();

			for (int i = 0; i < columns.length(); i++) 
			{
				JSONObject column = columns.getJSONObject(i);

				String columnId = column.getString("id");				
				// A missing ColumnsEnabled parameter enables every column listed in columnData.
				boolean columnEnabled = columnsEnabled == null || columnsEnabled.optBoolean(columnId)						
						|| "link".equals(column.optString("type"));				

				if (columnEnabled) {	

					String columnLabel = columnLabels.optString(columnId);
					columnLabel = (columnLabel.length() > 0) ? columnLabel : columnId;
					headers.add(columnLabel);
					columnIds.add(columnId);

					// date columns get an extra, formatted column
					if ("date".equals(column.optString("type")))
					{
						headers.add(columnLabel);
						// timeColumns stores the index into columnIds, not into headers, which is
						// why the row loop tests it with j.
						timeColumns.add(columnIds.size()-1);
					}
				}
			}

			// create String[] headers
			String[] headersArr = new String[headers.size()];
			headersArr = headers.toArray(headersArr);

			// put headers into rows
			rows.add(headersArr);

			int numCols = headers.size();

			// create String[] values & insert into rows ArrayList
			for (int i = 0; i < data.length(); i++)
			{
				// pos walks the header positions and runs one ahead of j after each date column.
				// Example: a date column holding 0 writes "0" and then "-" in the next cell.
				String[] thisRow = new String[numCols];
				int pos = 0;
				for (int j=0;j<columnIds.size();j++)
				{
					Object property = data.getJSONObject(i).opt(columnIds.get(j));										
					if (property != null)
					{
						thisRow[pos]=property.toString();
					}

					if (timeColumns.contains(j))
					{
						pos++;
						// Date values reach here as Long because processQueryResults converts Date
						// to milliseconds; a null value gives "-".
						thisRow[pos]=convertTime((Long)property);
					}
					pos++;
				}
				rows.add(thisRow);
			}
		}
		catch (JSONException e)
		{
			log.logp(Level.SEVERE, clsName, "getCSVFromReport", "JSONException: "+e.getLocalizedMessage(),e);
		} 
		catch (java.lang.Exception e)
		{
			log.logp(Level.SEVERE, clsName, "getCSVFromReport", "Exception: "+e.getLocalizedMessage(),e);
		}

		//write to StringWriter
		writer.writeAll(rows);

		// Rows collected before any exception are still written, so a failure part-way yields a
		// CSV truncated at that row.
		return sw.toString().getBytes("UTF-8");
	}

	/**
	 * Status JSON for the configurator. interval is in minutes and the three run times are epoch
	 * milliseconds, with 0 meaning none.
	 */
	public JSONObject getSchedulerStatus() {		
		JSONObject status = new JSONObject();
		try {
			status.put("hostname", getServletContext().getAttribute("com.ibm.websphere.servlet.application.host"));
			status.put("firstEngineCompleted", isFirstEngineRunCompleted());
			status.put("isSchedulerRunning", isSchedulerRunning());
			status.put("usingExistingDB", usingExistingDB);
			status.put("interval", getInterval()/(1000*60));
			status.put("lastSchedulerRunStarted", getLastSchedulerRunStarted());
			status.put("lastSchedulerRunCompleted", getLastSchedulerRunCompleted());
			status.put("nextSchedulerRun", getNextSchedulerRun());
			// The time analysis is left empty until the first engine run completes, because
			// engineTimeKeeper holds no finished run before then.
			status.put("timeAnalysis", (!isFirstEngineRunCompleted()) ? "": engineTimeKeeper.getTimeAnalysisDetails(true,"totalEngineRunTime","Last run time analysis:"));
		}
		catch (JSONException e) 
		{			
			log.logp(Level.SEVERE, clsName, "getSchedulerStatus", e.getLocalizedMessage(),e);
		}
		return status;
	}

	/**
	 * 0 when the scheduler has no next date for the analytics process.
	 */
	private long getNextSchedulerRun() {
		Date date = ScheduledProcessManager.getNextScheduledProcessDate("ScheduleAnalyticsProcess");
		return (date == null) ? 0 : date.getTime();
	}

	/**
	 * Renders raw data as an HTML table. A DataView parameter takes precedence over ReportDef, and
	 * the not-found message stays when neither resolves to a definition.
	 */
	private String getDataView(HashMap<String,String> queryParams) throws InterruptedException {
		String NEW_LINE = "\n";
		String SEPARATOR = "|";
		String rowData = "Data Not Found.  Please provide a valid parameter for 'DataView' or 'ReportDef'.";

		if (queryParams.containsKey("DataView")) {
			String dataViewId = queryParams.get("DataView");
			if (dataViewId != null && dataViewId.length() > 0 ) {
				JSONObject dataViewDef = getDataViewDef(dataViewId);
				if (dataViewDef != null) {
					rowData = getDataView(dataViewDef,NEW_LINE,SEPARATOR);
				}
			}
		}
		else if (queryParams.containsKey("ReportDef")) {
			try {
			String reportDefId = queryParams.get("ReportDef");
			JSONObject reportDef = getReportDef(reportDefId);
			if (reportDef != null) {
				// The report runs with empty parameters and options, so there is no paging, no
				// column filter and no url for the licence check.
				JSONObject reportData = getReport(reportDefId,new HashMap<String,String>(),new JSONObject());
				JSONArray colDefs = reportDef.getJSONArray("columns");
				StringBuilder viewData = new StringBuilder(makeHeaderRow(colDefs,NEW_LINE));
				JSONArray content = reportData.optJSONArray("aaData");
				for (int i=0; i< content.length(); i++) {
					viewData.append("<tr>");
					JSONObject entry = content.getJSONObject(i);
					for (int j=0; j<colDefs.length(); j++) {
						try {
							JSONObject colDef = colDefs.getJSONObject(j);
							String colId = colDef.optString("id","");
							// Hidden columns are skipped both here and in makeHeaderRow, which
							// keeps cells aligned under their headers.
							if (!colDef.optBoolean("hidden", false)) {
								viewData.append("<td>"+Utils.encodeXMLChars(String.valueOf(entry.get(colId)))+"</td>");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					viewData.append("</tr>"+NEW_LINE);
				}
				rowData = viewData.toString();
			}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return "<table><tbody>"+rowData+"</tbody></table>";
	}

	/**
	 * Header cells show column ids, not labels, and skip hidden columns; a malformed column is
	 * logged and left out.
	 */
	private String makeHeaderRow(JSONArray columns,String NEW_LINE) { 
		String funcName = "makeHeaderRow";
		StringBuilder headerCols = new StringBuilder();
		for (int j=0; j<columns.length(); j++) 
		{
			try {
				JSONObject col = columns.getJSONObject(j);
				if (!col.optBoolean("hidden",false))
				{
					headerCols.append("<th>"+col.getString("id")+"</th>");
				}
			} catch (java.lang.Exception e){
				log.logp(Level.SEVERE, clsName, funcName, "1.Exception:"+e.getLocalizedMessage(),e);
			}
		}
		return "<tr>"+headerCols.toString()+"</tr>"+NEW_LINE;
	}

	/**
	 * A definition can supply rows through a sqls array, through its own sql and ds fields, or
	 * both; their rows are appended in that order under one header.
	 */
	private String getDataView(JSONObject dataViewDef,String NEW_LINE,String SEPARATOR) {		
		String funcName = "getDataView";
		String viewData = "";
		try {
			JSONArray columns = dataViewDef.getJSONArray("columns");
			viewData = makeHeaderRow(columns,NEW_LINE);
			if (dataViewDef.has("sqls")) {
				JSONArray sqls = dataViewDef.getJSONArray("sqls");
				for (int i=0; i < sqls.length(); i++) 
				{
					viewData += getDataViewSQLResults(sqls.getJSONObject(i),columns,SEPARATOR,NEW_LINE);
				}			
			}
			if (dataViewDef.has("sql") && dataViewDef.has("ds")) 
			{
				viewData += getDataViewSQLResults(dataViewDef,columns,SEPARATOR,NEW_LINE);
			}
		} catch (java.lang.Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, "1.Exception:"+e.getLocalizedMessage(),e);
		}
		return viewData;
	}

	/**
	 * Expands the metrics placeholder, lets Utils4 adjust the SQL for this view and data source,
	 * looks the data source up by JNDI, and closes the connection whatever happens.
	 */
	private String getDataViewSQLResults(JSONObject sqlObj,JSONArray columns,String SEPARATOR,String NEW_LINE) {
		String funcName = "getDataViewSQLResults";
		String viewData = "";
		try {
			String dsName = Utils4.getDataSourceName(sqlObj.getString("ds"));
			String sourceSql = sqlObj.getString("sql");

			// The placeholder becomes a fixed query joining the metrics event fact table to its
			// dimension tables, exposing per-event columns including theDate, theDay, theWeek,
			// theMonth and theYear. processRuntimeDataView holds the same text, so both must
			// change together.
			sourceSql = sourceSql.replace("<PH_METRICS_BASE_SQL>",
					"Select fe.ID as eventId, fe.USER_ID as metricsUserId, fu.UUID as userId, ds.TYPE as source, dsc.TYPE as scope, fe.ITEM_UUID as itemId, di.TYPE as itemType, do.TYPE as eventType, dc.UUID as communityId, DATE(fe.EVENT_TS) as theDate, DAY(fe.EVENT_TS) as theDay, WEEK(fe.EVENT_TS) as theWeek, MONTH(fe.EVENT_TS) as theMonth, YEAR(fe.EVENT_TS) as theYear, fe.EVENT_TS as theTimestamp,'N/A' as deviceOS,'N/A' as deviceType From METRICS.F_TRX_EVENTS fe, METRICS.D_SOURCE ds, METRICS.D_SCOPE dsc, METRICS.D_ITEM_TYPE di, METRICS.F_TRX_USERS fu, METRICS.D_EVENT_OP do, METRICS.D_COMMUNITY dc Where fe.SOURCE_ID=ds.ID And fe.SCOPE_ID=dsc.ID And fe.ITEM_TYPE_ID=di.ID And fe.USER_ID=fu.ID And fe.EVENT_OP_ID=do.ID And fe.COMMUNITY_ID=dc.ID");
			sourceSql = Utils4.parseAnalyticsSQLExceptions(sourceSql, sqlObj.getString("id"), sqlObj.getString("ds"));

			DataSource ds = (DataSource)getContext().lookup(dsName);

			Connection sourceConn = ds.getConnection();
			try 
			{
				viewData += parseSQLResultsIntoDelimitedList(sourceConn,sourceSql,columns,SEPARATOR,NEW_LINE);
			} 
			finally 
			{
				if (sourceConn != null) {
					sourceConn.close();
				}
			}
		} catch (java.lang.Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, "1.Exception:"+e.getLocalizedMessage(),e);
		}
		return viewData;
	}

	/**
	 * Each result row becomes a tr with one td per defined column id, fetched by label. Values are
	 * XML-encoded after String.valueOf, so SQL NULL shows as "null".
	 */
	private String parseSQLResultsIntoDelimitedList(Connection sourceConn,String sourceSql,JSONArray columns,String SEPARATOR,String NEW_LINE) throws SQLException {
		String funcName = "parseSQLResultsIntoDelimitedList";
		StringBuilder viewData = new StringBuilder();
		Statement sourceStatement = null;
		ResultSet resultSet = null;
		try 
		{		
			sourceSql = Utils.parseDBSpecificSQL(sourceSql);
			// The null-date placeholder becomes the timestamp literal for time 0, formatted for
			// the analytics database name.
			sourceSql = sourceSql.replaceAll("<PH_NULL_DATE>",getDbSpecificTimeStampStr(0,true));
			
			log.logp(Level.FINER, clsName, funcName, "Source SQL: "+sourceSql);

			sourceStatement = sourceConn.createStatement();
			resultSet = sourceStatement.executeQuery(sourceSql);

			while (resultSet.next()) 
			{
				Object value = null;
				viewData.append("<tr>");
				for (int j = 0; j < columns.length(); j++) 
				{
					JSONObject col = columns.getJSONObject(j);
					String colId = col.getString("id");
					value = resultSet.getObject(colId);
					viewData.append("<td>"+Utils.encodeXMLChars(String.valueOf(value))+"</td>");
				}
				viewData.append("</tr>"+NEW_LINE);
			}
		} catch (java.lang.Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, "1.Exception:"+e.getLocalizedMessage(),e);
		} 
		finally 
		{
			if (resultSet != null) {
				resultSet.close();
			}
			if (sourceStatement != null) {
				sourceStatement.close();
			}
		}
		return viewData.toString();
	}

	// one TimeKeeper per request thread
	private TimeKeeper getTimeKeeper() {
		// Entries are removed at the end of a successful getReport; one left behind by a failure
		// is reused by the next request on the same pooled thread.
		long threadId = Thread.currentThread().getId();
		synchronized (timeKeepers) {
			TimeKeeper tk = timeKeepers.get(threadId);
			if (tk == null) {
				tk = new TimeKeeper();
				timeKeepers.put(threadId, tk);
			}
			return tk;
		}
	}

	/**
	 * Checks the definition, the licences and the engine state, then builds the data. Problems
	 * come back as JSON objects with an error key rather than as exceptions, except interruption.
	 */
	private JSONObject getReport(String reportId,HashMap<String,String> queryParams, JSONObject options) throws InterruptedException
	{
		String funcName = "getReport";		
		JSONObject reportDef = null;
		JSONObject reportData = null;

		try
		{			
			reportDef = getReportDef(reportId);
			if (reportDef == null)
			{
				return new JSONObject().put("error", "Invalid report def").put("reportId", reportId);
			}
			String url = queryParams.get("url");
			boolean kudosLicenceFound = Utils.hasLicence(LicenceType.ENTERPRISE, false, url);
			boolean analyticsLicenceFound = Utils.hasLicence(LicenceType.ENTERPRISE, true, url);
			
			boolean kudosRelated = reportDef.optBoolean("kudos");
			String reportSource = reportDef.optString("source");
			
			// Example: a host with only the badge licence may view a report marked "kudos": true,
			// but gets the licence error for any other report.
			boolean licencedForReport = (analyticsLicenceFound || (kudosLicenceFound && kudosRelated));
			if (!licencedForReport) 
			{								
				reportData = new JSONObject("{error:\"You do not have the licences required to view this report.\",reportId:"+reportId+"}");
				return reportData;
			}

			if (reportSource.equals("sql"))
			{
				boolean getReport = true;

				// With no live database and no completed run, the message separates a run still in
				// progress from an engine that has never started.
				if (db == null && !isFirstEngineRunCompleted())
				{
					boolean engineHasRun = getLastSchedulerRunStarted() > 0;
					String errMsg = (engineHasRun) ? "First engine run started at:"+new Date(getLastSchedulerRunStarted()) +" is still in progress." : "Analytics Engine has not been initialised. Please contact your System Administrator.";
					if (!engineHasRun) 
					{										
						log.logp(Level.WARNING, clsName, funcName, "Analytics Engine has not been initialised. Next scheduled run is at: "+new Date(getNextSchedulerRun())+". To change these settings or run it manually go to the settings tab in the Badges Configurator.");
					}
					reportData = new JSONObject("{error:\""+errMsg+"\"}");
					getReport = false;
				}
				else if (dbQuiesced)
				{
					// Waits half a second once in case the swap is finishing, then gives the retry
					// message if the database is still quiesced.
					Thread.sleep(500);
					if (dbQuiesced) {
						String errMsg = "Analytics Dataviews are being refreshed, please try again.";				
						reportData = new JSONObject("{error:\""+errMsg+"\"}");
						getReport = false;
					}
				}
				else if (servletDestroyInitiated)
				{
					// After destroy has begun, no new query is started against a database that is
					// shutting down.
					String errMsg = "Analytics server is shutting down. Please wait until restart";				
					reportData = new JSONObject("{error:\""+errMsg+"\"}");
					getReport = false;
				}

				if (getReport)
				{		
					getTimeKeeper().startTimer("getReportData");		
					reportData = getReportData(reportDef,queryParams,options);
					long duration = getTimeKeeper().stopTimer("getReportData");
					// Splits milliseconds into parts for the log. Example: 3725123 ms gives 1
					// hour, 2 minutes, 5 seconds and 123 ms.
					int hours = (int)duration / (3600 * 1000);
					int mins  = (int)(duration % (3600 * 1000)) / (60 * 1000);
					int sec   = (int)(duration % (60 * 1000)) / 1000;
					int ms    = (int)duration % 1000;
					if (log.isLoggable(Level.FINER))
					{
						log.logp(Level.FINER, clsName, funcName, "DATA: "+reportData.toString());
					}
					log.logp(Level.FINE, clsName, funcName, "ID: "+reportDef.optString("id")+" | TIME ANALYSIS: Duration:"+hours+":"+mins+":"+sec+"."+ms +"\n"+getTimeKeeper().getTimeAnalysisDetails(false,"getReportData"));
					// Drops this thread's TimeKeeper so the next request on the thread starts with
					// clean timers.
					synchronized (timeKeepers) { timeKeepers.remove(Thread.currentThread().getId()); }
				}
			}
			else
			{
				reportData = new JSONObject("{error:\"Invalid report def\",reportId:"+reportId+"}");							
			}
		}
		catch (InterruptedException e)
		{
			// Rethrown with only the message, so callers such as doGet can tell shutdown apart
			// from the logged failures.
			throw new InterruptedException(e.getLocalizedMessage());
		}
		catch (java.lang.Exception e) 
		{
			log.logp(Level.SEVERE, clsName, funcName, "Exception:"+reportDef+"/"+e.getLocalizedMessage(),e);
		}

		return (reportData);
	}

	private JSONObject getReportDef(String reportId) {
		JSONArray reportDefs = getReportDefs();
		int index = Utils.getFirstIndexByPropJSON(reportDefs,reportId,"id");
		// optJSONObject yields null for any index outside the array, which getReport treats as an
		// invalid report id.
		return reportDefs.optJSONObject(index);
	}

	private JSONArray getReportDefs()
	{
		String funcName = "getReportDefs";		
		try
		{			
			// Loaded on first use; if loading throws, the field stays null and the load is retried
			// on the next call.
			if (reportDefs == null)	{
				// read report def from disk
				reportDefs = Utils.getJSONArrayFromFile(REPORT_DEFINITIONS_FILE);
			}
		}
		catch (java.lang.Exception e) 
		{			
			log.logp(Level.SEVERE, clsName, funcName, "2 Exception: "+e.getLocalizedMessage(),e);
		}
		return reportDefs;
	}

	private JSONObject getDataViewDef(String viewId)
	{
		JSONArray dataViewDefs = getDataViewDefs();
		int index = Utils.getFirstIndexByPropJSON(dataViewDefs,viewId,"id");
		return dataViewDefs.optJSONObject(index);
	}

	/**
	 * On first load the definitions are also marked for type-ahead indexes, so later index
	 * creation sees the extra index flags.
	 */
	private JSONArray getDataViewDefs()
	{		
		if (dataViewDefs == null)	{
			// read data view defs from disk			
			dataViewDefs = Utils.getJSONArrayFromFile(DATA_VIEW_DEFINITIONS_FILE);
			addTypeAheadIndexes(dataViewDefs);
		}
		return dataViewDefs;
	}

	private String addListWhereClause(JSONObject options, String alias, String colId) 
	{
		return addListWhereClauseWithSubSelect(options, alias, colId, null);
	}

	//options contain a full list of possible values, the ALL option and the selected
	private String addListWhereClauseWithSubSelect(JSONObject options, String alias, String colId, String subSelect) 
	{
		// Builds " And alias.col IN (...) " from the option array named after the column. Example:
		// ["ALL","x","o'k"] gives IN ('x','o''k'). An array holding only ALL or empty strings adds
		// no clause.
		JSONArray valuesArr = options.optJSONArray(colId);
		String valuesStr = "";
		String whereClause = "";
		if (valuesArr != null)
		{
			for (int i=0;i<valuesArr.length();i++)
			{
				String value = valuesArr.optString(i);						
				if (value.length() > 0 && !value.equals("ALL"))
				{		
					// Single quotes are doubled so each value stays one SQL string literal.
					valuesStr += (valuesStr.length()>0 ? ",": "") + "'"+value.replace("'", "''")+"'";
				}
			}
		}
		if (valuesStr.length() > 0)
		{
			// With a sub-select, the quoted list is placed inside "subSelect IN (...)" and that
			// whole expression becomes the content of the outer IN.
			if (subSelect != null)
			{
				valuesStr = subSelect + " IN (" +  valuesStr + ")";
			}
			whereClause += " And "+(alias != null && alias.length()>0 ? alias+"." : "") + colId + " IN (" + valuesStr + ") ";
		}

		return whereClause;
	}

	/**
	 * Zero-score map from the current engine run, used as the starting set of users for profile
	 * progress.
	 */
	public static HashMap<String,Double> getZeroScores()
	{
		return EngineUtils.getEngineRun().getZeroScores(null);
	}

	/**
	 * Picks an axis step of 1, 2 or 5 times a power of ten by comparing the leading parts of
	 * maxValue and numSteps. Example: maxValue 250 with 10 steps has bases 2.5 and 1.0 and one
	 * extra power of ten, giving 5 × 10 = 50.
	 */
	public static int calculateAxisInterval(int maxValue,int numSteps)
	{
		// get the number of 10s in axis steps
		double numStepsTens = String.valueOf(numSteps).length() - 1;
		// get the base value achieved when stripping the 10s
		double numStepsBase = (numSteps / Math.pow(10,numStepsTens));			

		// get the number of 10s in the max value
		double maxValueTens = String.valueOf(maxValue).length() - 1;
		// get the base value achieved when stripping the 10s
		double maxValueBase = (maxValue / Math.pow(10,maxValueTens));			

		// When maxValue has fewer digits than numSteps the power is negative and the step becomes
		// 1. Example: maxValue 7 with 10 steps gives 1.
		double interval = (maxValueBase <= numStepsBase) ? 1 : (maxValueBase <= 2*numStepsBase) ? 2 : 5;
		//All we need to do now is scale the interval by whatever 10^ we are away from. (value given in greater tens than required)
		double powerOfTen = (maxValueTens-numStepsTens);

		if(powerOfTen < 0) {
			interval = 1;
		}
		else {
			interval = (interval*Math.pow(10,powerOfTen));
		}
		return (int)Math.round(interval);
	}

	/**
	 * Flattens the servlet parameter map to its first values; the copy is mutable, so doGet can
	 * add the url entry.
	 */
	private HashMap<String,String> cleanParameterMap(HashMap<String,String[]> map)
	{
		HashMap<String,String> returnMap = new HashMap<String,String>();		
		for (String key : map.keySet())
		{
			String[] valueArr = map.get(key);
			if (valueArr != null && valueArr.length > 0)
			{
				returnMap.put(key, valueArr[0]);
			}
		}
		return returnMap;
	}

	/**
	 * Fills whichever targets are non-null: sort order, column filters, and the list of data
	 * columns. Example: iSortCol_0=2, mDataProp_2=score and sSortDir_0=desc put {id: score, dir:
	 * -1} at sort position 0.
	 */
	private void getDataReportQueryParams(JSONArray enabledColIds, JSONArray sortCols,Map<String,String> searchValues,Map<String,String> queryParams) throws JSONException
	{
		for (String paramName: queryParams.keySet())
		{	
			// The suffix is the text after the last underscore; names without one give the whole
			// name, which the prefix tests then ignore.
			String suffix = paramName.substring(paramName.lastIndexOf("_")+1);			

			if (paramName.startsWith(SORT_COL) && sortCols != null)
			{
				int sortOrderPos = Integer.parseInt(suffix);

				// get the id of the nth column sorted
				String sortColStr = queryParams.get(paramName);

				// get the id of the nth column in the table
				String sortColId = queryParams.get(M_DATA_PROP+sortColStr);
				// determine the sort order
				int sortDir = (queryParams.get(SORT_DIR+suffix).equals("asc") ? 1 : -1);						
				// The entry is stored at its sort position, so multi-column sorts keep the
				// client's priority order.
				sortCols.put(sortOrderPos, new JSONObject().put("id", sortColId).put("dir", sortDir));	
			}
			else if (paramName.startsWith(SEARCH_TERM+"_") && searchValues != null) 
			{									
				// The global sSearch parameter has no underscore, so only per-column searches
				// match; empty search values are skipped.
				String searchColId = queryParams.get(M_DATA_PROP+suffix);
				String searchColVal = queryParams.get(paramName);
				if (searchColVal != null && searchColVal.length() > 0) 
				{
					searchValues.put(searchColId, searchColVal);
				}								
			}
			else if (paramName.startsWith(M_DATA_PROP) && enabledColIds != null) 
			{		
				// Each mDataProp value is appended in parameter-map order, which is not column
				// order.
				String colId = queryParams.get(paramName);
				enabledColIds.put(colId);	
			}
		}
	}

	/**
	 * Collects awarded-badge XML for every profile extension whose property starts with Awarded_,
	 * except the structure entry. User key, name and score are added into each badge before
	 * parsing all AWARDEDBADGE elements.
	 */
	private NodeList getAllAwardedBadges() throws InterruptedException {	
		String funcName = "getAllAwardedBadgeXML";

		NodeList returnList = null;
		try {
			Connection connection = null;
			PreparedStatement statement = null;
			ResultSet resultSet = null;			

			try
			{
				String sql;
				connection = Utils.getConnection();

				// The display-name column comes from Utils, so the sub-select matches the
				// configured name field; both values are bound as parameters.
				sql = "Select PROF_VALUE_EXTENDED as awardedDef, PROF_KEY as userKey, PROF_VALUE as userScore," +
						"(Select "+Utils.getDisplayNameCol()+" from EMPINST.EMPLOYEE emp Where emp.PROF_KEY = PE.PROF_KEY) as userName"+
						" From EMPINST.PROFILE_EXTENSIONS PE"+
						" Where PROF_PROPERTY_ID like ? "+" And PROF_KEY <> ?";

				sql = Utils.parseDBSpecificSQL(sql);

				statement = connection.prepareStatement(sql);

				statement.setString(1,"Awarded_%");
				statement.setString(2,"AwardedBadgeStructure");

				resultSet = statement.executeQuery();

				StringBuilder allAwardedBadges = new StringBuilder("<xml>");					

				int count=0;
				while (resultSet.next()) {
					// checkForInterrupt runs once every 5001 rows, and the counter restarts after
					// each check.
					if (++count > NUM_RESULTS_BEFORE_CHECKING_INTERUPT) {
						count = 0;
						checkForInterrupt();
					}
					try {
						Blob defBlob = resultSet.getBlob("awardedDef");
						String key = resultSet.getString("userKey");					
						String name = resultSet.getString("userName");					
						// Rows lacking a blob, a key or a name are skipped; a missing score just
						// omits its tag.
						if (defBlob != null && key != null && name != null) {

							key = "<USERKEY>"+Utils.encodeXMLChars(key)+"</USERKEY>";
							name = "<USERNAME>"+Utils.encodeXMLChars(name)+"</USERNAME>";

							String scoreStr = resultSet.getString("userScore");

							String score = (scoreStr != null) ? "<USERSCORE>"+Utils.encodeXMLChars(scoreStr)+"</USERSCORE>" : "";

							// The whole blob is decoded as UTF-8 and trimmed, so the closing tag
							// sits at the very end of the string.
							String awardedDef = new String(defBlob.getBytes(1, (int) defBlob.length()),"UTF-8").trim(); //Need to make sure encoding is in UTF-8 and not default locale							

							// insert the user details before the closing AWARDEDBADGE tag
							int indexOfDefTag = awardedDef.length() - ("AWARDEDBADGE".length() + 3);

							// The offset is the length of "AWARDEDBADGE" plus 3, which equals the
							// length of the closing tag, so the user tags are inserted just before
							// it.
							awardedDef = awardedDef.substring(0,indexOfDefTag)+key+name+score+awardedDef.substring(indexOfDefTag);

							allAwardedBadges.append(awardedDef);
						}
					} 
					catch (java.lang.Exception e) {
						log.logp(Level.SEVERE, clsName, funcName, "2 Exception: "+e.getLocalizedMessage(),e);
					}
				}
				allAwardedBadges.append("</xml>");

				// All badges are wrapped in one root element so they parse as a single document.
				returnList = Utils.getXmlNodes(allAwardedBadges.toString(), "AWARDEDBADGE");

			}
			finally 
			{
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
		catch (InterruptedException e)
		{
			throw new InterruptedException(e.getLocalizedMessage());
		}
		catch (java.lang.Exception e){			
			String strLog = "2. Exception " + e.getLocalizedMessage();
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}
		return returnList;
	}	

	/**
	 * Thanks badges come from KudosThanks in the configured locale; other types come from the
	 * engine's definitions. Returns null when the definition string is empty.
	 */
	public static NodeList getAllBadgeDefs(String badgeType){
		NodeList returnList = null;

		boolean isThanks = (badgeType != null) && badgeType.equals("$LANG.TYPE_THANKS");
		String badgeDefs = (isThanks) ? KudosThanks.getThanksDefStr(ConfigManager.getLocale()) : EngineUtils.getDefs("All","BadgeDefinition",badgeType);

		if (badgeDefs != null && badgeDefs.length() > 0)
		{			
			returnList = Utils.getXmlNodes(badgeDefs, "BADGEDEFINITION");
		}	
		return returnList;
	}

	/**
	 * Counts how many units must be taken off a copy of end before it is no longer after start, so
	 * partial units count as whole. Example: nine days is 2 weeks.
	 */
	private int getNumTimeUnits(Calendar start,Calendar end,int timeDifferenceUnit)
	{
		int numUnits = 0;
		end =(Calendar)end.clone();

		while (end.after(start))
		{		  
			end.add(timeDifferenceUnit,-1);
			numUnits++;
		}
		return numUnits;
	}

	/**
	 * Strict bounds on both sides; a zero or negative date leaves that side open.
	 */
	private String buildTimedWhereClause(String colName, long startDate, long endDate, boolean isAnalyticsDB) 
	{
		String whereClause = "";

		if (startDate > 0)
		{
			whereClause += " And "+colName+" > "+getDbSpecificTimeStampStr(startDate,isAnalyticsDB);	
		}

		if (endDate > 0)
		{
			whereClause += " And "+colName+" < "+getDbSpecificTimeStampStr(endDate,isAnalyticsDB);	
		}
		return whereClause;
	}

	/**
	 * Placeholder list for an INSERT. Example: 3 gives "?,?,?" and 0 gives an empty string.
	 */
	private String getParameterStr(int length)
	{
		String returnStr="";
		for (int i=0;i<length;i++)
		{
			returnStr+=(returnStr.length()>0 ? "," : "") + "?";
		}
		return returnStr;
	}

	/**
	 * Created lazily; after a NamingException it stays null and callers fail on their lookup.
	 */
	public InitialContext getContext() {
		try {
			if (context == null) {
				context = new InitialContext();
			}
		}
		catch (NamingException e) {
			log.logp(Level.SEVERE, clsName, "getContext", "Exception: "+e.getLocalizedMessage(), e);
		}
		return context;
	}

	/**
	 * Creates a table from the column definitions, with a primary key over every column flagged
	 * key. Returns false, after trying to drop the table, on any error, and false without touching
	 * the database when no columns exist.
	 */
	public boolean createSQLTable(JSONArray columns, String tblName,boolean isEngine,String storageType)
	{
		String funcName = "createSQLTable";
		boolean created = false;
		try
		{
			Connection connection = null;
			Statement statement = null;
			try
			{
				ArrayList<String> keyCols = new ArrayList<String>();

				String colStr = "";
				for (int i=0;i<columns.length();i++)
				{					
					JSONObject column = columns.getJSONObject(i);
					String sqlType = column.getString("sqlType");
					String id = column.getString("id");
					colStr += (colStr.length()>0 ? ", " : "")+ id + " "+sqlType;
					boolean isKey = column.optBoolean("key");
					if (isKey)
					{
						keyCols.add(id);
					}
				}

				String primaryKeyStr = "";

				for (String keyId : keyCols)
				{
					primaryKeyStr += (primaryKeyStr.length()>0 ? ",":"") + keyId;
				}

				if (primaryKeyStr.length()>0)
				{
					// The time and random suffix gives each created table a distinct constraint
					// name.
					String suffix = System.currentTimeMillis()+"_"+UUID.randomUUID().toString().subSequence(0,6);
					primaryKeyStr = ", CONSTRAINT pk_"+suffix+" PRIMARY KEY ("+primaryKeyStr+")";
				}				

				if (colStr.length() == 0)
				{
					log.logp(Level.INFO, clsName, funcName, "Exception: No columns defined. Aborting build process");
				}
				else
				{
					connection = getAnalyticsDbConnection(isEngine);
					statement = connection.createStatement();	
					// Example: "Create CACHED table V_TEMP (a INTEGER, b VARCHAR(50), CONSTRAINT
					// pk_… PRIMARY KEY (a))".
					String sql = "Create "+storageType+" table " + tblName + " ("+colStr+primaryKeyStr+")";
					statement.execute(sql);
					created = true;
				}
			}
			catch (java.lang.Exception e)
			{
				log.logp(Level.SEVERE, clsName, funcName, "Exception:"+e.getLocalizedMessage(),e);
				// The cleanup drop goes to the live database, since the one-argument dropSqlTable
				// uses isEngine false.
				dropSqlTable(tblName);
				created = false;
			}
			finally
			{
				if (statement != null)
				{
					statement.close();
				}
				if (connection != null)
				{
					connection.close();
				}
			}
		}
		catch (java.lang.Exception e)
		{
			log.logp(Level.SEVERE, clsName, funcName, "Exception:"+e.getLocalizedMessage(),e);
		}
		return created;
	}

	/**
	 * Creates one index per column flagged index, including flags added by addTypeAheadIndexes.
	 * All indexes from one call share a suffix, and a bad column is logged and skipped.
	 */
	private void applySQLIndexes(JSONArray columns, String viewId,String tblName,boolean isEngine)
	{
		String funcName = "applySQLIndexes";
		String suffix = System.currentTimeMillis()+"_"+UUID.randomUUID().toString().subSequence(0,6);
		for (int i=0;i<columns.length();i++)
		{
			try
			{
				JSONObject column = columns.getJSONObject(i);
				boolean isIndex = column.optBoolean("index");		
				if (isIndex)
				{
					String colId = column.optString("id");
					createSQLIndex("IDX_"+viewId+"_"+suffix+"_"+colId,tblName,colId,isEngine);
				}
			}
			catch (JSONException e) 
			{
				log.logp(Level.SEVERE, clsName, funcName, "Exception:"+e.getLocalizedMessage(),e);
			}
		}
	}

	/**
	 * Errors are logged and never thrown, so a failed index leaves the table usable without it.
	 */
	private void createSQLIndex(String indexName,String tblName,String colId,boolean isEngine)
	{
		String funcName = "createSQLIndex";
		try {
			Connection connection = null;
			Statement statement =null;
			try
			{
				connection = getAnalyticsDbConnection(isEngine);
				statement = connection.createStatement();	
				String sql = "Create INDEX " + indexName + " on "+tblName+" (" +colId+ ")";
				statement.execute(sql);
			}
			catch (BatchUpdateException e)
			{						
				Utils.logBatchUpdateEx(e,log,clsName,funcName,1);				
			}
			catch (java.lang.Exception e)
			{
				log.logp(Level.SEVERE, clsName, funcName, "Exception:"+e.getLocalizedMessage(),e);
			}
			finally
			{
				if (statement != null)
				{
					statement.close();
				}
				if (connection != null)
				{
					connection.close();
				}
			}
		}
		catch (java.lang.Exception e)
		{
			log.logp(Level.SEVERE, clsName, funcName, "Exception:"+e.getLocalizedMessage(),e);
		}
	}

	////////////////////////////////////////////////////// DataReportSpecific functions
	// read data from running scheduled process database
	public JSONObject getReportData(JSONObject reportDef, HashMap<String,String> queryParams, JSONObject options) throws InterruptedException
	{
		// Assembles a join over the report's data views and builds runtime tables as needed. The
		// SQL is wrapped for column enabling, filtering, aggregation and sorting, then fetched
		// into reportData. Runtime tables stay read-locked until the finally block.
		String funcName = "getReportData";	
		JSONObject reportData = new JSONObject();

		Set<String> runtimeDataViewsToUnlock = new HashSet<String>();

		try
		{			
			String groupBy = reportDef.optString("groupBy");
			String orderBy = reportDef.optString("orderBy");
			String whereClause = reportDef.optString("whereClause");
			String select = reportDef.getString("select");					

			// An empty where clause becomes WHERE 1=1, so every later fragment can start with And.
			if (JSONObject.NULL.equals(whereClause) || whereClause.length() == 0)
			{
				whereClause = " WHERE 1=1 ";
			}

			JSONArray sortCols = new JSONArray();
			HashMap<String,String> filterValues = new HashMap<String,String>();		

			// Only sort columns and column filters are needed here; the enabled-column list comes
			// from ColumnsEnabled instead.
			getDataReportQueryParams(null,sortCols,filterValues,queryParams);							

			String columnsJSONStr = queryParams.containsKey("ColumnsEnabled")?queryParams.get("ColumnsEnabled"):null;			

			JSONObject enabledColumns = null;
			// When a column is enabled, its link target is enabled too, so the link value is
			// selected alongside it.
			if (columnsJSONStr != null && columnsJSONStr.length() > 0)
			{
				enabledColumns = new JSONObject(columnsJSONStr);

				// add any link columns that are enabled
				JSONArray colDefs = reportDef.getJSONArray("columns");
				for (int i=0;i<colDefs.length(); i++)
				{
					JSONObject colDef = colDefs.getJSONObject(i);
					String colId = colDef.getString("id");
					if (colDef.has("link") && enabledColumns.optBoolean(colId, false))
					{
						enabledColumns.put(colDef.getString("link"), true);
					}
				}
				
				// A custom time scale drops theDate and keeps theYear plus week or month. Example:
				// timeScaleValue 2 groups by year and month, and processQueryResults rebuilds the
				// date as the first of each month.
				int timeScale = options.optInt("timeScaleValue");
				if (timeScale > 0) {					
					log.logp(Level.FINE, clsName, funcName, "Got timescale: "+timeScale);
					enabledColumns.remove(DATE);
					enabledColumns.put(YEAR, true);
					switch (timeScale)
					{
					case SCALE_DAY: 
						break;
					case SCALE_WEEK:
						enabledColumns.put(WEEK, true);						
						break;
					case SCALE_MONTH:
						enabledColumns.put(MONTH, true);
						break;
					}
				}
			}

			String fromSql = "";

			getTimeKeeper().startTimer("dataViews");
			JSONArray dataViews = reportDef.getJSONArray("dataViews");

			Set<String> dataViewsToLock = new HashSet<String>(); 

			// create inner join
			for (int i = 0; i < dataViews.length(); i++) 
			{
				// The first view is the base of the FROM list; each later view is added as
				// "joinType table as alias on joinOn". Example: " BADGES as b  LEFT JOIN USERS as
				// u on b.k=u.k".
				JSONObject dataViewInstance = dataViews.getJSONObject(i);
				String viewId = dataViewInstance.getString("id");	  

				log.logp(Level.FINE, clsName, funcName, "processing dataView: "+viewId);
				JSONObject dataViewDef = getDataViewDef(viewId);
				
				if (dataViewDef == null)
				{
					log.logp(Level.WARNING, clsName, funcName, "No DataView defined for ID: "+viewId);
				}
				else
				{
					String joinType = dataViewInstance.optString("joinType");
					String joinOn = dataViewInstance.optString("joinOn");

					String tblName = viewId;
					String tblAlias = dataViewInstance.optString("alias", "");

					String viewType = dataViewDef.getString("type");	  

					// A runtime view becomes a per-request table name whose read lock this thread
					// already holds; the alias defaults to the view id, so the select can keep
					// using it.
					if (viewType.equals("runtime"))
					{
						getTimeKeeper().startTimer("runtimeDataView");
						if (tblAlias.length()==0)
						{
							tblAlias = viewId;
						}
						tblName = processRuntimeDataView(dataViewInstance, dataViewDef, filterValues,options,enabledColumns);
						getTimeKeeper().stopTimer("runtimeDataView", true);

						// Returning here still runs the finally block, which unlocks runtime
						// tables taken for earlier views; the caller gets an empty reportData.
						if (tblName == null)	
						{
							log.logp(Level.SEVERE, clsName, funcName, "RuntimeDataView processing error: Could not process runtimeDataView | reportDefId/dataViewId/index:"+reportDef.optString("id")+"/"+viewId+"/"+i);
							return reportData;
						}

						runtimeDataViewsToUnlock.add(tblName); // unlock the tbl after we process
					}
					else if (viewType.equals("prefetch"))
					{
						// Prefetch views are read-locked only around query execution in
						// addContentDataFromServer; their option filters go into the outer where
						// clause, using the alias when one is set.
						dataViewsToLock.add(viewId);

						String viewAlias = (tblAlias.length()>0) ? tblAlias : tblName;
						whereClause += buildWhereClauseForDataView(viewAlias,dataViewInstance,dataViewDef,filterValues,options,true);
					}

					if (tblAlias.length()>0)
					{
						tblName += " as "+tblAlias;
					}

					// The first view has no ON clause, so its joinOn condition is added to the
					// WHERE clause instead.
					if (i == 0 && joinOn.length()>0)
					{								
						whereClause += " "+joinOn;
					}

					fromSql += " "+((i>0)?joinType:"")+ " "+tblName+" "+((i>0) ? "on "+joinOn : "");							
				}
			}
			getTimeKeeper().stopTimer("dataViews");

			// groupBy and orderBy come from optString, which returns an empty string rather than
			// null, so the conditions always hold and add only a space when unset.
			String overallSql = "Select "+select+" from " + fromSql + " " + whereClause + 
					((groupBy != null) ? " "+groupBy : "") + ((orderBy != null) ? " "+orderBy : "");		

			// Report definitions can refer to the joined FROM and WHERE text through this
			// placeholder, for example inside sub-selects.
			overallSql = overallSql.replaceAll("<JOINED_TABLE>",fromSql+" "+whereClause);	  		 

			//Wrap the SQL with additional code to Filter and Sort the data using sortModel and filterModel objects. We need to do this futher down the chain to avoid problems with aggregation.
			overallSql = wrapSqlInSortFilterSelect(overallSql, reportDef, sortCols, filterValues, options,enabledColumns,true);
			// The null-date placeholder is expanded after wrapping, so it also covers placeholders
			// in the wrapped parts.
			overallSql = overallSql.replaceAll("<PH_NULL_DATE>",getDbSpecificTimeStampStr(0,true));

			log.logp(Level.FINER, clsName, funcName, "overallSql: "+overallSql);	  		 

			getTimeKeeper().startTimer("OverallSqlQuery");
			// The row count it returns is not used here; results go straight into reportData.
			addContentDataFromServer(dataViewsToLock,reportData,overallSql,reportDef,queryParams,options);
			getTimeKeeper().stopTimer("OverallSqlQuery");
		}
		catch (SQLException e)
		{
			log.logp(Level.SEVERE, clsName, funcName, "reportType/SQLException:"+reportDef.toString()+"/"+e.getLocalizedMessage(),e);	  		 	  
		}
		catch (InterruptedException e)
		{
			throw new InterruptedException(e.getLocalizedMessage());
		}
		catch (java.lang.Exception e)
		{
			log.logp(Level.SEVERE, clsName, funcName, "reportType/Exception:"+reportDef.toString()+"/"+e.getLocalizedMessage(),e);
		}
		finally 
		{
			// Read locks are released without deleting them, so each runtime table stays cached
			// until its timer drops it.
			for (String tblName : runtimeDataViewsToUnlock) // unlock the tbl after we process			
			{
				unlockCachedRuntimeDataView(tblName,false,false);
			}
		}

		return reportData;
	}

	/**
	 * isExternalDB returns false, so this always yields "hsqldb".
	 */
	private String getDBName()
	{
		if (isExternalDB())
		{
			return "db2";
		}
		return "hsqldb";
	}

	/**
	 * Produces "Select * from (Select cols from (inner) reportDefQuery WHERE … Group By …)
	 * aggregateQuery WHERE … Order By …". Disabled columns become constants, numeric stat columns
	 * become aggregates, and all other columns are grouped.
	 */
	private String wrapSqlInSortFilterSelect(String overallSql,JSONObject reportDef, JSONArray sortCols, HashMap<String,String> filterValues, JSONObject options,JSONObject enabledColumns,boolean isAnalyticsDB) throws JSONException {
		String colSelect = "";
		String whereClause = " Where 1=1 "; //Dummy clause for starting the filter string
		String groupBy = "";
		String outerWhereClause = "";

		JSONArray colDefs = reportDef.getJSONArray("columns");

		String statMultiplierCol = reportDef.optString("statMultiplierCol");
		// Default aggregates are divided by SUM of the multiplier column, or by 1 when none is
		// set. Example: an int column score with no multiplier gives "ROUND(CAST(SUM(score) as
		// FLOAT)/1,0) as score".
		statMultiplierCol = statMultiplierCol.length() == 0 ? "1" : "SUM("+statMultiplierCol+")";

		HashMap<String, String> colIdToType = new HashMap<String,String>();

		for (int i=0;i<colDefs.length();i++) {
			JSONObject colDef = colDefs.getJSONObject(i);

			String colId = colDef.getString("id");
			String aggregateType = colDef.optString("aggregateType");
			String colStr = null;
			String type = colDef.getString("type");

			colIdToType.put(colId, type);

			boolean defaultAggregate = aggregateType.length() == 0; //Default aggregator is SUM
			boolean isAggregatedColumn = false;

			// A disabled column becomes a constant and is left out of the group by, collapsing
			// that dimension; its filters still go into the inner where clause.
			if (enabledColumns != null && !enabledColumns.optBoolean(colId,false))
			{
				if (defaultValues.containsKey(type)) {
					colId = defaultValues.get(type)+" as "+colId;
				}
				else {
					colId = "NULL as "+colId;
				}
			}
			else if ((type.equals("int") || type.equals("double")) && colDef.optBoolean("stat",true))
			{							
				isAggregatedColumn = true;
				if (!defaultAggregate) {		
					colStr = aggregateType+"("+colId+")";
				}
				else {
					if(colDef.optBoolean("multipliedStat", true)) {
						int roundTo = type.equals("int")?0:1;
						colStr = "ROUND(CAST(SUM("+colId+") as FLOAT)/"+statMultiplierCol+","+roundTo+")";
					}
					else {
						colStr = "SUM("+colId+")";
					}
				}

				colId = colStr+" as "+colId;
			}

			else {
				// Enabled columns that are not numeric stats are grouping keys.
				groupBy += (groupBy.length() > 0 ? ", " : "") + colId;

			}

			colSelect += (colSelect.length() > 0 ? ", " : "") + colId;

			// Filters on aggregated columns go in the outer where clause, so they test the summed
			// value. Example: low 5 and high 10 keep groups whose total is between 5 and 10.
			if (isAggregatedColumn) {
				//Adds filters for columns which are aggregated.
				outerWhereClause += buildColumnFilterWhereClause(colDef, filterValues, isAnalyticsDB);
			}
			else {
				//adds the non aggregated filters and disabled column set to default value
				whereClause += buildColumnFilterWhereClause(colDef, filterValues, isAnalyticsDB);
				// Option filters such as list selections and time ranges apply only to
				// non-aggregated columns, before grouping.
				whereClause += buildColumnOptionWhereClause(colDef,options,null,isAnalyticsDB);
			}
		}

		if (colSelect.length() == 0) {
			colSelect = "*";
		}
		if (groupBy.length() > 0) {
			groupBy = " Group By " + groupBy;
		}
		if (outerWhereClause.length() > 0) {
			outerWhereClause = " Where 1=1 "+outerWhereClause;
		}

		whereClause = Utils.parseDBSpecificSQL(whereClause,getDBName());

		//Build sort clause
		String colOrderBy = "";
		// The sort direction is ascending only for dir 1; any other value sorts descending.
		for (int i=0; i < sortCols.length(); i++) {
			JSONObject sortCol = sortCols.getJSONObject(i);
			String sortId = sortCol.getString("id");

			if (!colIdToType.containsKey(sortId)) { // only columns defined in the report can be sorted on
				continue;
			}
			if(colIdToType.get(sortId).equals("string")) { //Convert all string columns to lower case for sorting
				sortId = "LOWER("+sortId+")";
			}
			int dir = sortCol.getInt("dir");
			colOrderBy += ((colOrderBy.length() > 0) ? "," : " Order By ") + " "+ sortId + " "+ ((dir==1) ? "asc" : "desc");
		}

		overallSql = "Select * from (Select "+colSelect+" from ("+overallSql+") reportDefQuery "+whereClause+groupBy+") aggregateQuery "+
				outerWhereClause+colOrderBy;

		return overallSql;
	}	
	
	/**
	 * Locks each named view in turn, waiting up to 10 seconds for each. A view with no registered
	 * lock or a timeout returns false. Locks already taken stay in lockedLocks, and the caller
	 * must release them.
	 */
	private boolean lockDataViews(HashMap<String,ReentrantReadWriteLock> lockedLocks,Set<String> dataViewsToLock,boolean write) throws InterruptedException
	{
		String funcName = "lockDataViews";
		log.logp(Level.FINE, clsName, funcName, "Need to Lock "+dataViewsToLock.size()+" locks");
		for (String viewId : dataViewsToLock)
		{
			boolean lockSuccess = false;
			ReentrantReadWriteLock rwLock = dataViewLocks.get(viewId);
			if (rwLock != null)
			{					
				Lock thisLock = (write) ? rwLock.writeLock() : rwLock.readLock();
				lockSuccess = thisLock.tryLock(DATAVIEW_LOCK_WAIT_LIMIT, TimeUnit.SECONDS);
				if (log.isLoggable(Level.FINER))
				{
					log.logp(Level.FINER, clsName, funcName, (write ? "Write" : "Read") +"Lock (" + rwLock.getReadHoldCount() + "|"+ rwLock.getReadLockCount() + "|"+ rwLock.getWriteHoldCount() +") acquired for viewId: "+viewId);										
				}
				if (lockSuccess)
				{
					lockedLocks.put(viewId, rwLock);
				}
			}
			if (!lockSuccess)
			{
				log.logp(Level.WARNING, clsName, funcName, "Aborting query - Failed to acquire "+(write ? "write" : "read")+" lock on dataview: "+viewId+".");
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Releases every lock recorded by lockDataViews in the same mode; it must run on the thread
	 * that acquired them.
	 */
	private void unlockDataViews(HashMap<String,ReentrantReadWriteLock> lockedLocks,boolean write)
	{
		String funcName = "unlockDataViews";
		log.logp(Level.FINE, clsName, funcName, "Unlocking "+lockedLocks.size()+" locks");
		for (String viewId : lockedLocks.keySet())
		{	
			ReentrantReadWriteLock rwLock = lockedLocks.get(viewId);		
			Lock thisLock = (write) ? rwLock.writeLock() : rwLock.readLock();
			thisLock.unlock();								
			if (log.isLoggable(Level.FINER))
			{
				log.logp(Level.FINER, clsName, funcName,(write ? "Write" : "Read") +" Unlock (" + rwLock.getReadHoldCount() + "|"+ rwLock.getReadLockCount() + "|"+ rwLock.getWriteHoldCount() +")" +" viewId: "+viewId);
			}	
		}
	}

	/**
	 * Page bounds come from the request parameters. Read locks cover only connecting and executing
	 * the query and are released before rows are read.
	 */
	private int addContentDataFromServer(Set<String> dataViewsToLock,JSONObject reportData,String sql,JSONObject reportDef,HashMap<String,String> queryParams,JSONObject options) throws SQLException, InterruptedException {

		String funcName = "addContentDataFromServer";
		ReportResult reportResult = new ReportResult(new JSONArray(),0);
		String startIndexStr = queryParams.get(START_INDEX);
		String numRecordsStr = queryParams.get(NUM_RECORDS);

		// Example: iDisplayStart 20 and iDisplayLength 10 keep rows 20 to 29; a missing or zero
		// length disables paging.
		int numRecords = (numRecordsStr==null) || numRecordsStr.length() == 0 ? 0 : Integer.parseInt(numRecordsStr);
		int startIndex = (startIndexStr==null) || startIndexStr.length() == 0 ? 0 : Integer.parseInt(startIndexStr);
		int endIndex = startIndex + numRecords;

		boolean paging = numRecords != 0;

		try
		{	
			Connection connection = null;
			Statement statement = null;
			ResultSet resultSet = null;
			JSONArray columnData = new JSONArray();
			try
			{
				HashMap<String,ReentrantReadWriteLock> lockedLocks = new HashMap<String,ReentrantReadWriteLock>();
				try {

					// The TimeoutException is caught by the generic handler below, so the client
					// gets empty content and a total of 0.
					if (!lockDataViews(lockedLocks, dataViewsToLock, false)) {
						throw new TimeoutException("Could not get a read lock on one of the required dataviews"); //Abort.
					}

					getTimeKeeper().startTimer("OverallSqlQuery-getConnection");
					connection = getAnalyticsDbConnection();
					getTimeKeeper().stopTimer("OverallSqlQuery-getConnection");
					getTimeKeeper().startTimer("OverallSqlQuery-fetch");
					statement = connection.createStatement();
					resultSet = statement.executeQuery(sql);
					getTimeKeeper().stopTimer("OverallSqlQuery-fetch");
				}
				finally {
					unlockDataViews(lockedLocks, false);
				}

				getTimeKeeper().startTimer("OverallSqlQuery-process");				
				// ReportResult keeps the page of entries separate from the count of all rows, and
				// columnData is filled as a side effect.
				reportResult = processQueryResults(resultSet,columnData,reportDef,paging,startIndex,endIndex,options);
				getTimeKeeper().stopTimer("OverallSqlQuery-process");
			}
			catch (InterruptedException e)
			{
				throw new InterruptedException(e.getLocalizedMessage());
			}
			catch (java.lang.Exception e) 
			{						
				log.logp(Level.SEVERE, clsName, funcName, "1.Exception:"+e.getLocalizedMessage(),e);
			} 
			finally
			{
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
			// The keys are written even after a failure, so the client always receives content,
			// totals and column data.
			reportData.put(CONTENT,reportResult.entries);
			reportData.put(AGGREGATE_INFO,columnData);			
			reportData.put(TOTAL_RECORDS, reportResult.total);
			reportData.put(TOTAL_RECORDS2, reportResult.total);
		}
		catch (JSONException e) 
		{
			log.logp(Level.SEVERE, clsName, funcName, "2.JSONException:"+e.getLocalizedMessage(),e);
		} 	
		return reportResult.entries.length();
	}

	/**
	 * entries holds only the rows kept for the page, while total counts every row in the result
	 * set.
	 */
	private class ReportResult
	{
		JSONArray entries;
		int total;
		public ReportResult(JSONArray _entries,int _total)
		{
			entries = _entries;
			total = _total;
		}
	}
	/**
	 * Walks every row: sums the stat columns, keeps the rows inside the page, optionally turns
	 * values into running totals and rebuilds time-scale dates, then builds the column summary and
	 * optional distribution.
	 */
	private ReportResult processQueryResults(ResultSet resultSet,JSONArray columnData,JSONObject reportDef,boolean paging,int startIndex,int endIndex,JSONObject options) throws JSONException,SQLException, InterruptedException
	{
		String funcName = "processQueryResults";

		JSONArray reportEntries = new JSONArray();
		JSONObject reportEntry;
		int totalCount=0;

		JSONArray reportCols = reportDef.getJSONArray("columns");		

		// get a hashmap of stat columns
		HashMap<String,Double> statColumnMap = getStatColumnMap(reportDef);	

		HashMap<String,Number> totalValues = new HashMap<String,Number>();
		
		boolean cumulative = options.optBoolean("cumulativeToggle");

		reportEntry = null;
		Object value = null;
		
		int timeScale = options.optInt("timeScaleValue");		
		boolean customTimeScale = timeScale > 0;
		
		int interruptCount = 0;		
		
		log.logp(Level.FINE, clsName, funcName, "Processing row data from ResultSet");
		
		while (resultSet.next()) { //RUN THROUGH SQL ROWS
			// Stat totals cover all rows, not just the page, and non-positive values are skipped.
			// Example: 3, -2 and 5 give 8.
			for (String statColId : statColumnMap.keySet())
			{				
				value = resultSet.getObject(statColId);
				// Numeric types are unified as Double; types other than Integer and BigDecimal are
				// parsed from their text form.
				if (value == null) { value = 0.0; }
				else if (value instanceof Integer) { value = ((Integer)value).doubleValue(); }
				else if (value instanceof BigDecimal) { value = ((BigDecimal)value).doubleValue(); }
				else { value = Double.valueOf(value.toString()); }
				
				if ((Double)value > 0) {
					Double statColTotal = statColumnMap.get(statColId);					
					statColumnMap.put(statColId, statColTotal+(Double)value);
				}
			}
			
			// only store the entries within the requested page
			if (!paging || (totalCount >= startIndex && totalCount < endIndex)) 
			{						
				// The entry is added to the array before it is filled; JSONObject references mean
				// later puts still appear.
				reportEntry = new JSONObject();						
				reportEntries.put(reportEntry);

				for (int i=0;i<reportCols.length();i++) //RUN THROUGH JSON OBJECTS 
				{
					JSONObject col = reportCols.getJSONObject(i);
					if (!col.optBoolean("hidden"))
					{
						String colId = col.getString("id");
						// With a custom time scale the time columns are not read from the row;
						// theDate is set from year, week or month further down.
						if (!customTimeScale || !timeScaleDependentCols.contains(colId))
						{
							value = resultSet.getObject(colId);
							
							String colType = col.getString("type");
							// A null int becomes 0, while null values of other types stay null.
							if (value == null && colType.equals("int"))
							{
								value = 0;
							}														
		
							// add running total values
							if (cumulative) 
							{
								// Running totals are per column and cover only the rows kept on
								// this page. Integer, long and double columns accumulate separately;
								// other types pass through unchanged.
								boolean isInteger = value instanceof Integer;
								boolean isLong = value instanceof Long;
								boolean isDouble = value instanceof Double;

								// check if value is numeric
								if (isInteger || isLong || isDouble) 
								{
									Number current = (Number)value;

									// check if this is not first value
									if (totalValues.containsKey(colId)) 
									{
										// Example: page values 2, 3 and 4 become 2, 5 and 9.
										current = totalValues.get(colId);
										if (isInteger) { current = current.intValue() + ((Integer)value).intValue(); } 
										else if (isLong) { current = current.longValue() + ((Long)value).longValue(); }
										else if (isDouble) { current = current.doubleValue() + ((Double)value); }
										value = current;
									}
									// update
									totalValues.put(colId, current);
								}
							}
	
							// JDBC dates and timestamps are Date subclasses, so they leave as
							// epoch milliseconds.
							if (value instanceof Date) { value = ((Date)value).getTime(); }
		
							// The link value is read by its own column name; a missing column only
							// means the entry has no link.
							if (col.has("link"))
							{
								String linkId = col.getString("link");
								try {
									String linkValue = resultSet.getString(linkId);
									if (linkValue != null) {
										reportEntry.put(linkId, linkValue);									
									}
								}
								catch (java.lang.Exception e) //Some datatables have multiple addLink for one data source.
								{
									//Catch and don't put the link value in there. At least it won't break the toggles.
								}
							}																
							reportEntry.put(colId, value);
						}
					}
				}	
				
				// The date starts from the current moment with only the year and week or month
				// replaced. Weeks are set to their Monday; months use the SQL 1-based month minus
				// one and day 1.
				if (customTimeScale)
				{
					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.YEAR, resultSet.getInt(YEAR));
					
					switch (timeScale)
					{
						case SCALE_DAY:
							break;
						case SCALE_WEEK:
							cal.set(Calendar.WEEK_OF_YEAR, resultSet.getInt(WEEK)); 
							cal.set(Calendar.DAY_OF_WEEK,Calendar.MONDAY);
							break;
						case SCALE_MONTH:
							cal.set(Calendar.MONTH,resultSet.getInt(MONTH)-1);
							cal.set(Calendar.DAY_OF_MONTH,1);
							break;
					}
					
					reportEntry.put(DATE, cal.getTimeInMillis());
				}
			}
			totalCount++;
			// Interrupt checks run only when not paging, every 5000 rows.
			if (!paging && ++interruptCount >= NUM_RESULTS_BEFORE_CHECKING_INTERUPT) {
				interruptCount = 0;
				checkForInterrupt();
			}					
		}
		log.logp(Level.FINE, clsName, funcName, "Finished processing row data from ResultSet");		
		
		log.logp(Level.FINEST, clsName, funcName, "Processing Column data");				
		// NB totalCount will always be correct
		for (int i=0;i<reportCols.length();i++) 
		{
			JSONObject col = reportCols.getJSONObject(i);
			String colType = col.getString("type");
			// Summary entries cover visible columns and link-type columns, matching what
			// getCSVFromReport expects in columnData.
			if (!col.optBoolean("hidden") || "link".equals(colType))
			{
				String colId = col.getString("id");
				JSONObject colInfo = new JSONObject();
				colInfo.put("id", colId);							
				colInfo.put("type", colType);
				
				Double statColTotal = statColumnMap.get(colId);				
				if (statColTotal != null)
				{
					if (colType.equals("int")) 
					{
						colInfo.put(COL_TOTAL, statColTotal.intValue());
						
						if (totalCount > 0)
						{
							// Averages divide by every row, including rows with non-positive
							// values; int averages use integer division. Example: 10 over 3 rows
							// gives 3.
							colInfo.put(COL_AVG, statColTotal.intValue()/totalCount);							
						}															
					}
					else if (colType.equals("double")) 
					{
						colInfo.put(COL_TOTAL, statColTotal);
						if (totalCount > 0)
						{
							colInfo.put(COL_AVG, (statColTotal.doubleValue()/totalCount));
						}						
					}
				}
				columnData.put(colInfo);
			}
		}
		log.logp(Level.FINEST, clsName, funcName, "Finished processing Column data");				
		
		// Distribution replaces the entries with histogram buckets built from the page entries
		// only; totals stay unchanged.
		if (options.has("distributionFields")) {
			JSONArray distributionFields = options.getJSONArray("distributionFields");
			String reportId = reportDef.getString("id");
			log.logp(Level.FINE, clsName, funcName, "Calculating Distribution for reportId: "+reportId);
			reportEntries = calculateDistribution(reportEntries,distributionFields);
		}
		return new ReportResult(reportEntries,totalCount);
	}

	/**
	 * Uses one shared bucket width for every field, from the largest value (at least 1) and a
	 * ten-step target, with at least 4 buckets. Example: max 250 gives width 50 and 5 buckets; a
	 * score of 120 goes in bucket 3, labelled "101-150".
	 */
	private JSONArray calculateDistribution(JSONArray reportEntries, JSONArray distributionFields) throws JSONException {
		String funcName = "calculateDistribution";
		JSONArray distributionResp = new JSONArray();
		int MIN_X_STEPS = 4; // minimum number of steps on the x axis
		int numXSteps = 10;
		int maxValue = 1;

		int numDistributionIds = distributionFields.length();
		@SuppressWarnings("unchecked")

		TreeMap<Integer,Integer>[] distributionOfValues = new TreeMap[numDistributionIds];
		for (int i=0; i<numDistributionIds; i++)
		{
			distributionOfValues[i] = new TreeMap<Integer,Integer>();

			String id = distributionFields.getString(i);

			for (int j=0; j < reportEntries.length(); j++) {
				int score = reportEntries.getJSONObject(j).optInt(id);
				if (score > maxValue) {
					maxValue = score;
				}
			}
		}

		// Example: max 3 gives width 1 and 3 buckets, which is then raised to 4.
		int interval = calculateAxisInterval(maxValue,numXSteps);
		numXSteps=(int)Math.ceil((double)maxValue/(double)interval);
		if (numXSteps < MIN_X_STEPS) { numXSteps = MIN_X_STEPS;	}

		for (int i=0; i< numDistributionIds; i++)
		{
			TreeMap<Integer,Integer> currentDistribution = distributionOfValues[i];
			for (int bucketNum = 1; bucketNum<=numXSteps;bucketNum++)
			{
				currentDistribution.put(bucketNum, 0);
			}

			String distributionId = distributionFields.getString(i);

			for (int j=0; j < reportEntries.length(); j++) {
				int score = reportEntries.getJSONObject(j).optInt(distributionId);

				if (score > 0) {
					// Zero and negative scores are not counted; a positive score never exceeds the
					// max, so its bucket exists.
					int bucketNum = (int)Math.ceil((double)score/(double)interval);
					Integer currentNum = currentDistribution.get(bucketNum);
					if (currentNum != null) {
						currentDistribution.put(bucketNum, currentNum+1);
					} else {
						log.logp(Level.FINE, clsName, funcName, "Distribution range not found - bucketNum|interval|max|score: "+bucketNum+"|"+interval+"|"+maxValue+"|"+score);					
					}
				}
			}
		}

		for (int bucketNum = 1; bucketNum<=numXSteps;bucketNum++)
		{
			JSONObject currentRange = new JSONObject();
			// With width 1 the label is just the bucket number, otherwise "low-high".
			currentRange.put("range", ((interval > 1) ? ((bucketNum-1)*interval+1)+"-" :"") + bucketNum*interval);

			for (int i=0; i< numDistributionIds; i++)			
			{
				String distributionId = distributionFields.getString(i);
				Integer bucketValue = distributionOfValues[i].get(bucketNum); 
				if (bucketValue!=null)
				{
					currentRange.put(distributionId, bucketValue);
				}
				else
				{
					log.logp(Level.FINE, clsName, funcName, "Distribution range not found - distributionId|bucketNum|interval|max: "+distributionId+"|"+bucketNum+"|"+interval+"|"+maxValue);
				}
			}
			distributionResp.put(currentRange);
		}
		return distributionResp;
	}

	/**
	 * Visible int or double columns whose stat flag is true or absent, each starting at 0.0; this
	 * matches the aggregation test in wrapSqlInSortFilterSelect except for the hidden check.
	 */
	private HashMap<String,Double> getStatColumnMap(JSONObject reportDef) throws JSONException
	{	
		JSONArray allColumns = reportDef.getJSONArray("columns");

		HashMap<String,Double> statColumnMap = new HashMap<String,Double>();
		for (int i=0;i<allColumns.length();i++)
		{
			JSONObject col = allColumns.getJSONObject(i);
			if (!col.optBoolean("hidden"))
			{
				String colId = col.getString("id");
				String type = col.getString("type");
				if ((type.equals("int") || type.equals("double")) && col.optBoolean("stat",true))
				{
					statColumnMap.put(colId, 0.0);
				}
			}
		}
		return statColumnMap;
	}

	/**
	 * Builds the view SQL from the instance's select, where and group by over the definition's
	 * SQL. A cached table for the same SQL text is reused if it exists and can be read-locked;
	 * otherwise rows are copied into a new indexed table. Returns the table name with this thread
	 * holding its read lock, or null.
	 */
	private String processRuntimeDataView(JSONObject dataViewInstance,JSONObject dataViewDef,HashMap<String,String> filterValues,JSONObject options,JSONObject enabledColumns) throws InterruptedException
	{
		String funcName = "processRuntimeDataView";
		String tblName = null;
		String sql = "";

		ReentrantReadWriteLock dataViewLock = null;

		try
		{
			String viewSelect = dataViewInstance.getString("select");
			String viewWhereClause = dataViewInstance.optString("whereClause");
			String viewGroupBy = dataViewInstance.optString("groupBy");
			if (viewGroupBy == null) { viewGroupBy = ""; }
			String viewId = dataViewInstance.getString("id");

			// An instance where clause must begin with its own Where keyword; without one, Where
			// 1=1 lets the option filters start with And.
			String whereClause = " "+(viewWhereClause.length()==0 ? "Where 1=1" : viewWhereClause);

			whereClause += buildWhereClauseForDataView(null,dataViewInstance,dataViewDef,filterValues,options,false);

			String viewSql = dataViewDef.getString("sql");
			String viewDs = Utils4.getDataSourceName(dataViewDef.getString("ds"));										
			
			String viewStorage = dataViewInstance.optString("storage",dataViewDef.optString("storage",DEFAULT_TABLE_STORAGE));
			
			boolean timeScaleDependent = dataViewInstance.optBoolean("timeScaleDependent");
			
			// For disabled time columns, regexes swap ", col" in the select for ", default as col"
			// and drop ", col" from the group by. Example: "userId, theWeek" becomes "userId,0 as
			// theWeek". A type missing from defaultValues inserts the text null.
			if (timeScaleDependent)
			{
				JSONArray dataViewCols = dataViewDef.getJSONArray("columns");
				for (int i=0;i<dataViewCols.length();i++)
				{
					JSONObject colDef = dataViewCols.getJSONObject(i);					
					String colId = colDef.getString("id");
					if (timeScaleDependentCols.contains(colId) && enabledColumns != null && !enabledColumns.optBoolean(colId))
					{
						String type = colDef.optString("type");
						String defaultValue = defaultValues.get(type)+"";
						
						viewSelect = viewSelect.replaceAll(",[\\s]*"+colId, ","+defaultValue+" as "+colId);
						viewGroupBy = viewGroupBy.replaceAll(",[\\s]*"+colId,"");
						
						log.logp(Level.FINER, clsName, funcName, "timeScaleDependent dataView found: replacing - colId:"+colId+" | viewSelect:"+viewSelect+" | viewGroupBy:"+viewGroupBy);
					}
				}
			}
			
			// build core sql
			sql = "Select "+viewSelect+" From ("+viewSql+") subQuery"+ " "+whereClause+ " "+viewGroupBy;
			
			// check if already being generated
			tblName = getCachedRuntimeDataView(sql);

			// The cache key is the SQL before the metrics placeholder is expanded.
			if (tblName != null && checkTableExists(tblName)) 
			{
				log.logp(Level.FINE, clsName, funcName, "Runtime DataView already exists for name: '"+tblName+"'. Attempting to get lock");
				
				// Existence is checked again after locking, because the cache timer may have
				// dropped the table before the read lock was granted.
				if (tryLockCachedRuntimeDataView(tblName,false) && checkTableExists(tblName))
				{
					return tblName;
				}
				
				// The code falls through to building a new table under a fresh name; the cache
				// entry for this SQL is overwritten later.
				log.logp(Level.WARNING, clsName, funcName, "Runtime Lock acquisition failed for table: "+tblName);				
			}

			String sqlFull = sql.replace("<PH_METRICS_BASE_SQL>",
					"Select fe.ID as eventId, fe.USER_ID as metricsUserId, fu.UUID as userId, ds.TYPE as source, dsc.TYPE as scope, fe.ITEM_UUID as itemId, di.TYPE as itemType, do.TYPE as eventType, dc.UUID as communityId, DATE(fe.EVENT_TS) as theDate, DAY(fe.EVENT_TS) as theDay, WEEK(fe.EVENT_TS) as theWeek, MONTH(fe.EVENT_TS) as theMonth, YEAR(fe.EVENT_TS) as theYear, fe.EVENT_TS as theTimestamp,'N/A' as deviceOS,'N/A' as deviceType From METRICS.F_TRX_EVENTS fe, METRICS.D_SOURCE ds, METRICS.D_SCOPE dsc, METRICS.D_ITEM_TYPE di, METRICS.F_TRX_USERS fu, METRICS.D_EVENT_OP do, METRICS.D_COMMUNITY dc Where fe.SOURCE_ID=ds.ID And fe.SCOPE_ID=dsc.ID And fe.ITEM_TYPE_ID=di.ID And fe.USER_ID=fu.ID And fe.EVENT_OP_ID=do.ID And fe.COMMUNITY_ID=dc.ID");			
			
			sqlFull = Utils4.parseAnalyticsSQLExceptions(sqlFull, viewId, viewDs);

			// A timestamp and random suffix make the table name unique; hyphens become underscores
			// so the name stays a plain SQL identifier.
			String suffix = System.currentTimeMillis()+"_"+UUID.randomUUID().toString().substring(0,6);
			tblName = viewId+"_"+suffix;
			tblName = tblName.replaceAll("-", "_");

			getTimeKeeper().startTimer("runtimeDataView-createTable");
			JSONArray columns = dataViewInstance.optJSONArray("columns");
			// isEngine false puts the table in the live database, which the report query reads.
			boolean created = createSQLTable(columns,tblName,false,viewStorage);
			getTimeKeeper().stopTimer("runtimeDataView-createTable",true);

			if (!created)
			{
				log.logp(Level.FINE, clsName, funcName, "FAILED CREATE SQL:"+sql);
				throw new SQLException("Could not create temp table, aborting runtime dataview:"+viewId);
			}
			getTimeKeeper().startTimer("runtimeDataView-queryAndCopy");
			DataSource ds = (DataSource)getContext().lookup(viewDs);
			copySQLResultsToSecondaryTable(ds,sqlFull,tblName,columns);
			getTimeKeeper().stopTimer("runtimeDataView-queryAndCopy",true);

			getTimeKeeper().startTimer("runtimeDataView-sqlIndexes");
			applySQLIndexes(columns,viewId,tblName,false);
			getTimeKeeper().stopTimer("runtimeDataView-sqlIndexes",true);

			// The lock is read-locked by this thread before it is published, so cache expiry
			// cannot take the write lock until getReportData releases it on the same thread.
			dataViewLock = new ReentrantReadWriteLock();
			dataViewLock.readLock().lock();							

			if (log.isLoggable(Level.FINER))
			{
				log.logp(Level.FINER, clsName, funcName, "RunTime Read Lock (" + dataViewLock.getReadHoldCount() + "|"+ dataViewLock.getReadLockCount() + "|"+ dataViewLock.getWriteHoldCount() +") acquired for tblName: "+tblName);
			}				

			// Lock and cache entry are published together under the class monitor, so a reader
			// never finds the table without its lock.
			synchronized (KudosAnalytics.class) {
				runtimeDataViewLocks.put(tblName, dataViewLock);
				addRuntimeDataViewToCache(sql,tblName);
			}
		}
		catch (InterruptedException e)
		{
			throw new InterruptedException(e.getLocalizedMessage());
		}
		catch (java.lang.Exception e)
		{
			log.logp(Level.SEVERE, clsName, funcName, "Exception:"+e.getLocalizedMessage(),e);
			// The cache entry is cleared and the table named by tblName is dropped; that name is
			// whichever was last assigned before the failure.
			if (dataViewLock != null)
			{
				dataViewLock.readLock().unlock();
			}
			clearRuntimeDataViewCache(sql, tblName);
			tblName=null;
		}
		return tblName;
	}

	/**
	 * These wrappers fix lockUnlockDataView's flags for runtime tables: try with the short wait,
	 * wait with the extended limit, or unlock with optional removal.
	 */
	private boolean tryLockCachedRuntimeDataView(String tblName,boolean write)
	{
		return lockCachedRuntimeDataView(tblName, write, false, true, false);
	}
	
	private boolean waitLockCachedRuntimeDataView(String tblName,boolean write)
	{
		return lockCachedRuntimeDataView(tblName, write, true, true, false);
	}

	private boolean unlockCachedRuntimeDataView(String tblName,boolean write, boolean deleteLock)
	{
		return lockCachedRuntimeDataView(tblName, write, false, false, deleteLock);	
	}

	private boolean lockCachedRuntimeDataView(String tblName, boolean write,boolean wait, boolean lock,boolean deleteLock)
	{
		return lockUnlockDataView(tblName,runtimeDataViewLocks,write,wait,lock,deleteLock);
	}
	
	/**
	 * Tries the lock at once, then waits up to 10 seconds, or the extended limit when wait is set.
	 * Unlocking needs the caller to hold the lock and can also remove it from the map. Returns
	 * true only for a lock acquired.
	 */
	private boolean lockUnlockDataView(String key,Map<String,ReentrantReadWriteLock> map,boolean write,boolean wait, boolean lock,boolean deleteLock)
	{
		String funcName = "lockUnlockDataView";
		ReentrantReadWriteLock rwLock;
		synchronized (KudosAnalytics.class) { rwLock = map.get(key); }
		boolean locked = false;
		if (rwLock != null)
		{
			Lock thisLock = (write) ? rwLock.writeLock() : rwLock.readLock();
			
			if (lock)
			{
				try
				{
					locked = thisLock.tryLock();
					if (!locked)
					{
						// Example: the default property of 60 gives 60 × 60 = 3600 seconds.
						long extendedWait =  (DATAVIEW_LOCK_WAIT_LIMIT_EXTENDED * Utils.parseLong(Utils.getProperties().getProperty("analyticsDataViewExtendedLockWait","60")));
						long waitTimeout = (wait) ? extendedWait :  DATAVIEW_LOCK_WAIT_LIMIT;
						
						log.logp(Level.INFO, clsName, funcName, "Could not get lock for key:"+key+". WAITING FOR LOCK for "+waitTimeout+" seconds...");
						// An interrupt during the wait restores the thread's interrupt flag and
						// reports false, so later checkForInterrupt calls see it.
						locked=thisLock.tryLock(waitTimeout,TimeUnit.SECONDS);
						log.logp(Level.INFO, clsName, funcName, "End of WAIT - Lock acquisition status:"+locked);						
					}
				} 
				catch (InterruptedException e) { Thread.currentThread().interrupt(); }
			}
			else
			{
				// ReentrantReadWriteLock throws IllegalMonitorStateException when the calling
				// thread does not hold this lock.
				thisLock.unlock();
				if (deleteLock)
				{
					log.logp(Level.FINER, clsName, funcName, "Delete Lock for tblName: "+key);
					synchronized (KudosAnalytics.class) { map.remove(key); }
				}
			}									
			if (log.isLoggable(Level.FINER))
			{
				log.logp(Level.FINER, clsName, funcName, (write ? "Write" : "Read") +" "+(lock ? "Lock" : "Unlock")+" (" + rwLock.getReadHoldCount() + "|"+ rwLock.getReadLockCount() + "|"+ rwLock.getWriteHoldCount() +") for key: "+key);
			}
		}
		else
		{
			log.logp(Level.WARNING, clsName, funcName, "No Lock exists for key: "+key);
		}
		return locked;
	}

	private void addRuntimeDataViewToCache(final String sql,final String tblName)
	{
		final String funcName = "addRuntimeDataViewToCache";
		log.logp(Level.FINER, clsName, funcName, "adding dataView to cache | tblName/sql:"+tblName+"/"+sql);
		// Called with the class monitor held. The expiry delay is minutes × 60000 ms, for example
		// 900000 ms with the default of 15, and the task clears through servletInstance.
		runtimeDataViewCache.put(sql, tblName);
		// drop the cached runtime dataView once the cache limit (in minutes) has expired
		cacheTimer.schedule(
				new TimerTask()
				{
					public void run(){
						log.logp(Level.FINER, clsName, funcName, "CacheTimer called for tblName: "+tblName);
						servletInstance.clearRuntimeDataViewCache(sql, tblName);
					}
				},
				Utils.parseInt(Utils.getProperties().getProperty("analyticsCacheLimit",""+CACHE_LIMIT))*1000*60
				);
	}

	protected void clearRuntimeDataViewCache(String sql,String tblName) 
	{
		String funcName = "clearRuntimeDataViewCache";
		try
		{
			// During a swap the whole cache and lock map are replaced, so expiry tasks for old
			// tables have nothing to do.
			if (dbQuiesced)
			{
				return; // no action required while the main database is being quiesced
			}
			
			synchronized (KudosAnalytics.class) { runtimeDataViewCache.remove(sql); }
			if (tblName != null && !isExternalDB())
			{					
				log.logp(Level.FINER, clsName, funcName, "Dropping cached runtime Data View: "+tblName+" | sql: "+sql);
				// The write lock waits until every reader has finished. If it times out while the
				// lock is still registered, the table is kept; a lock that is already gone lets
				// the drop go ahead.
				boolean locked = waitLockCachedRuntimeDataView(tblName,true);
				synchronized (KudosAnalytics.class) {
					if (!locked && runtimeDataViewLocks.containsKey(tblName))
					{
						return;
					}
				}
				dropSqlTable(tblName);
				unlockCachedRuntimeDataView(tblName,true,true);					
			}
		}
		catch (java.lang.Exception e)
		{
			log.logp(Level.SEVERE, clsName, funcName, "1.Exception:"+e.getLocalizedMessage(),e);
		}
	}

	/**
	 * Read under the class monitor, like every other access to the cache.
	 */
	private String getCachedRuntimeDataView(String sql)
	{
		synchronized (KudosAnalytics.class) { return runtimeDataViewCache.get(sql); }
	}

	/**
	 * Checks the live database; false whenever the chosen database is null.
	 */
	private boolean checkTableExists(String tblName) throws ConnectionWaitTimeoutException
	{
		return checkTableExists(tblName,false);
	}

	private boolean checkTableExists(String tblName, boolean isEngine) throws ConnectionWaitTimeoutException
	{		
		HSQLDB thisDb = getHsqlDb(isEngine);
		if (!isExternalDB() && thisDb != null)
		{
			return thisDb.tableExists(tblName);		
		}
		return false;
	}

	/**
	 * Each definition column may add an option filter, qualified by viewAlias when given.
	 * excludeFilters set to true skips all of them, and an array lists column ids to skip.
	 */
	private String buildWhereClauseForDataView(String viewAlias,JSONObject dataViewInstance,JSONObject dataViewDef,HashMap<String,String> filterValues,JSONObject options,boolean isAnalyticsDB) throws JSONException
	{
		String whereClause = " ";

		JSONObject excludeFilters = new JSONObject();

		// optBoolean reads an array as false, so the array form still enters this branch.
		if (!dataViewInstance.optBoolean("excludeFilters"))
		{
			JSONArray excludeFiltersArr = dataViewInstance.optJSONArray("excludeFilters");

			if (excludeFiltersArr != null)
			{
				for (int i=0;i<excludeFiltersArr.length();i++)
				{
					excludeFilters.put(excludeFiltersArr.getString(i), true);
				}
			}

			JSONArray dataViewColumns =  dataViewDef.optJSONArray("columns");

			for (int j=0;j<dataViewColumns.length();j++)
			{
				JSONObject col = dataViewColumns.getJSONObject(j);
				String colId = col.getString("id");
				if (!excludeFilters.has(colId))
				{
					whereClause += buildColumnOptionWhereClause(col,options,viewAlias,isAnalyticsDB);
				}
			}
			return whereClause;
		}
		return whereClause;
	}

	/**
	 * An option named after the column adds an IN list; otherwise a column flagged time with a
	 * timestamp or date type takes the startDate and endDate range. Example:
	 * {"source":["ALL","blogs"]} gives " And alias.source IN ('blogs') ".
	 */
	private String buildColumnOptionWhereClause(JSONObject colDef,JSONObject options,String viewAlias,boolean isAnalyticsDB) throws JSONException {		
		String colId = colDef.getString("id");		
		String sqlType = colDef.optString("sqlType");
		String type = colDef.optString("type");
		String whereClause = "";
		if (options.has(colId))
		{				
			whereClause += addListWhereClause(options, viewAlias, colId);
		}
		else if (colDef.has("time") && colDef.getBoolean("time") &&
				((sqlType != null && sqlType.startsWith("TIMESTAMP") || type.equals("date")))) //means the col is a time constraint...
		{
			long startDate = options.optLong(START_DATE);
			long endDate = options.optLong(END_DATE);
			whereClause += buildTimedWhereClause(colId,startDate,endDate,isAnalyticsDB);				
		}
		return whereClause;		
	}

	/**
	 * String filters become a lower-cased LIKE, with the value used as the pattern as sent. Int
	 * and timestamp filters are JSON objects with low and high. Example: {"low":5,"high":10} gives
	 * " And score >= 5 And score <= 10".
	 */
	private String buildColumnFilterWhereClause(JSONObject colDef, HashMap<String, String> filterValues, boolean isAnalyticsDB) throws JSONException {
		String colId = colDef.getString("id");		
		String sqlType = colDef.optString("sqlType");
		String type = colDef.optString("type");
		String whereClause = "";	
		//If there are filters specified, then apply the filters, but in a different where clause at the very end - grab the actual values to filter.
		if (filterValues.containsKey(colId))
		{
			//Extract the value of the filter, then add it to filterValues
			String searchValue = filterValues.get(colId);
			// Single quotes in the search text are doubled, so the pattern stays inside its
			// literal.
			if ( ((sqlType != null && sqlType.startsWith("VARCHAR")) || type.equals("string"))){
				whereClause += " And LOWER("+colId+") like '"+searchValue.toLowerCase().replace("'", "''")+"'";
			}
			else if ((sqlType != null && sqlType.startsWith("INTEGER")) || type.equals("int"))
			{
				JSONObject limits = new JSONObject(searchValue);
				// Equal bounds collapse to one equality test instead of a range.
				if (limits.has("low") && limits.has("high") && limits.getInt("low") == limits.getInt("high")) {
					whereClause += " And "+colId+" = "+limits.getInt("low");
				}
				else {
					if(limits.has("low")) {
						whereClause += " And "+colId+" >= "+limits.getInt("low");
					}
					if(limits.has("high")) {
						whereClause += " And "+colId+" <= "+limits.getInt("high");
					}
				}
			}
			else if ((sqlType != null && sqlType.startsWith("TIMESTAMP")) || type.equals("date"))
			{
				JSONObject limits = new JSONObject(searchValue);
				if (limits.has("low") && limits.has("high") && limits.getLong("low") == limits.getLong("high")) {
					whereClause += " And "+colId+" = "+getDbSpecificTimeStampStr(limits.getLong("low"),isAnalyticsDB);
				}
				else {
					if(limits.has("low")) {
						whereClause += " And "+colId+" >= "+getDbSpecificTimeStampStr(limits.getLong("low"),isAnalyticsDB);
					}
					if(limits.has("high")) {
						whereClause += " And "+colId+" <= "+getDbSpecificTimeStampStr(limits.getLong("high"),isAnalyticsDB);
					}
				}
			}
		}
		return whereClause;
	}
	
	/**
	 * Literals for the analytics database use its database name, and source databases use the
	 * Utils default format.
	 */
	private String getDbSpecificTimeStampStr(long timeStamp,boolean isAnalyticsDB)
	{
		if (isAnalyticsDB)
		{
			return Utils.getDbSpecificTimeStampStr(timeStamp,getDBName());
		}
		return Utils.getDbSpecificTimeStampStr(timeStamp);
	}

	//Whether or not to group by week for large time periods
	public boolean isQueryGroupedByWeek(JSONObject dataDef,HashMap<String,String> filterValues) throws JSONException {
		// True only when the filtered period on timePeriodCol spans at most maxNumWeeks weeks
		// (default 12). The end defaults to now and a missing start reads as 0, so an open start
		// yields false, as does no filter.
		boolean byWeek = false;
		String timePeriodColumn = dataDef.optString("timePeriodCol");

		if (filterValues.containsKey(timePeriodColumn))
		{
			String searchValue = filterValues.get(timePeriodColumn);
			JSONObject limits = new JSONObject((searchValue != null && searchValue.length() > 0)?searchValue:"{}");

			long startDate = limits.optLong("low");
			long endDate = limits.optLong("high");			

			if (endDate == 0) {
				endDate = System.currentTimeMillis();
			}

			Calendar start = Calendar.getInstance();
			start.setTimeInMillis(startDate);

			Calendar end = Calendar.getInstance();
			end.setTimeInMillis(endDate);

			int maxNumWeeks = dataDef.optInt("maxNumWeeks");				
			maxNumWeeks = (maxNumWeeks == 0) ? 12 : maxNumWeeks;

			// Example: a nine-day period counts as 2 weeks, so it yields true.
			int numWeeks = getNumTimeUnits(start, end, Calendar.WEEK_OF_YEAR);

			byWeek = (numWeeks <= maxNumWeeks);		
		}
		return byWeek;
	}

	public static void checkForInterrupt() throws InterruptedException {
		String funcName = "checkForInterrupt";
		log.logp(Level.FINEST, clsName, funcName, "Checking for Interrupt");
		// isInterrupted leaves the flag set, so every later check on the same thread throws again.
		if (Thread.currentThread().isInterrupted() || servletDestroyInitiated)
		{
			log.logp(Level.SEVERE, clsName, funcName, "Thread interrupted. Analytics Service stopping");				
			throw new InterruptedException("Analytics Scheduler stopping, servlet destroy initiated");
		}
	}

	/**
	 * Builds the selected views into a new temp database, then defragments it, quiesces, locks,
	 * swaps databases and lock maps, deletes the old database, and applies configured storage
	 * types. Synchronized with runScheduledDataViewsProcess, which calls it.
	 */
	public synchronized void buildAnalyticsDataViews(boolean buildBadgesViews,boolean buildAnalyticsViews) throws InterruptedException
	{
		String funcName = "buildAnalyticsDataViews";
		// read data view def from disk

		try
		{
			// getAnalyticsSchedulerControl returns true because isExternalDB is false, so the else
			// branch below does not run.
			JSONArray dataViewDefs = getDataViewDefs();

			if (getAnalyticsSchedulerControl())
			{			
				engineTimeKeeper.reset();
				engineTimeKeeper.startTimer("totalEngineRunTime");

				// Deleting the live database first frees its space; requests get the refreshing
				// message until the new one is swapped in.
				if (Boolean.parseBoolean(Utils.getProperties().getProperty("analyticsDeleteDBStartRun","false")))
				{
					log.logp(Level.INFO, clsName, funcName, "Deleting existing database before new one is created");
					if (!isExternalDB() && db != null)
					{		
						dbQuiesced = true;
						db = deleteDB(db);
					}
				}

				if (!isExternalDB())
				{
					// create a temp HSQLDB database to hold dataView data while they are generated
					if (tempDb != null)
					{
						// A temp database left from an earlier interrupted run is deleted before a
						// new one is created.
						tempDb = deleteDB(tempDb);
					}
					tempDb = createHsqlDb();			
				}	

				// Fresh lock map for the new tables; buildDataView fills it, and it becomes
				// dataViewLocks at the swap.
				tempDataViewLocks = new HashMap<String,ReentrantReadWriteLock>();	

				for (int i = 0; i < dataViewDefs.length(); i++) 
				{
					checkForInterrupt();

					JSONObject dataViewDef = dataViewDefs.getJSONObject(i);

					// Example: {"kudos":true} builds only with badge views requested,
					// {"kudos":true,"analytics":true} builds with either, and a view with neither
					// flag is an analytics view.
					boolean badgesRelated = dataViewDef.optBoolean("kudos");
					boolean analyticsRelated = dataViewDef.optBoolean("analytics") || !badgesRelated; 

					boolean build = (buildBadgesViews && badgesRelated) || (buildAnalyticsViews && analyticsRelated);

					if (build)
					{
						buildDataView(dataViewDef,true);				  
					}								
				}				
				
				// clean up database
				cleanupDatabase(true);

				// lock operations on the main database during the switch so the data is not corrupted			
				try
				{
					// The database is marked quiesced before locking, so new requests back off
					// while current readers drain, waiting up to the extended limit per view.
					dbQuiesced = true;

					// lock all current and temp dataViews to prevent corruption of data
					lockAllDataViews(true);				

					// Runtime tables lived in the old database and go with it, so their cache and
					// locks are replaced with empty maps.
					synchronized (KudosAnalytics.class) {
						runtimeDataViewCache = new HashMap<String,String>();	
						runtimeDataViewLocks = new HashMap<String,ReentrantReadWriteLock>();
					}

					// The old map is cleared first, then the map of the new tables takes its
					// place.
					dataViewLocks.clear();					
					dataViewLocks = tempDataViewLocks;

					HSQLDB oldDb = null;

					if (!isExternalDB())
					{				
						oldDb = db;
						
						usingExistingDB=false;
						db = tempDb;
						tempDb = null;
					}

					// Requests resume on the new database before the old one is deleted, so that
					// cleanup does not block them.
					dbQuiesced = false;
											
					if (!isExternalDB() && oldDb != null)
					{
						oldDb = deleteDB(oldDb);						
					}
				}
				finally
				{
					// If the swap did not complete, the temp database is deleted here; the storage
					// loop then runs against the live database.
					if (tempDb != null)
					{
						tempDb = deleteDB(tempDb);
					}

					for (int i = 0; i < dataViewDefs.length(); i++) 
					{
						checkForInterrupt();

						JSONObject dataViewDef = dataViewDefs.getJSONObject(i);

						boolean badgesRelated = dataViewDef.optBoolean("kudos");
						boolean analyticsRelated = dataViewDef.optBoolean("analytics") || !badgesRelated; 

						String storage = dataViewDef.optString("storage",DEFAULT_TABLE_STORAGE);
						String viewId = dataViewDef.getString("id");

						boolean build = (buildBadgesViews && badgesRelated) || (buildAnalyticsViews && analyticsRelated);

						if (build)
						{
							// Tables are created as CACHED during the build and switched here to
							// each view's configured storage type.
							db.executeSql("SET TABLE "+viewId+" TYPE "+storage);				  
						}								
					}	

					// Cleared again so an exception during the swap does not leave requests
					// refused.
					dbQuiesced = false;
				}

				long duration = engineTimeKeeper.stopTimer("totalEngineRunTime");				
				int hours = (int)duration / (3600 * 1000);
				int mins  = (int)(duration % (3600 * 1000)) / (60 * 1000);
				int sec   = (int)(duration % (60 * 1000)) / 1000;
				int ms    = (int)duration % 1000;
				log.logp(Level.INFO, clsName, funcName, "ENGINE TIME ANALYSIS (v"+Utils.getRelease()+"): Duration:"+hours+":"+mins+":"+sec+"."+ms +"\n"+engineTimeKeeper.getTimeAnalysisDetails(false,"totalEngineRunTime"));				
			}	
			else
			{
				log.logp(Level.INFO, clsName, funcName, "Failed to get Schedule Control");
			}
		}
		catch (InterruptedException e)
		{
			throw new InterruptedException(e.getLocalizedMessage());
		}
		catch (java.lang.Exception e)
		{
			log.logp(Level.SEVERE, clsName, funcName, "Exception:"+e.getLocalizedMessage(),e);
		}
	}

	/**
	 * Flags the dataView columns used by typeAhead options to be indexed
	 */
	private void addTypeAheadIndexes(JSONArray dataViewDefs) {
		// Sets index true in place on each definition column named by an enabled type-ahead option
		// for that data view, so later builds index it.
		String funcName = "addTypeAheadIndexes";

		try {
			HashMap<String,HashSet<String>> typeAheadDataViewColumns = determineTypeAheadDataViewColumns();

			for (int i = 0; i < dataViewDefs.length(); i++) {
				JSONObject dataViewDef = dataViewDefs.getJSONObject(i);
				String dataViewId = dataViewDef.optString("id");
				if (dataViewId != null && typeAheadDataViewColumns.containsKey(dataViewId)) {
					HashSet<String> typeAheadColumnIds = typeAheadDataViewColumns.get(dataViewId);

					JSONArray columns = dataViewDef.optJSONArray("columns");
					for (int j = 0; j < columns.length(); j++) {
						JSONObject columnDef = columns.getJSONObject(j);
						String colId = columnDef.optString("id");
						if (colId != null && typeAheadColumnIds.contains(colId)) {
							log.logp(Level.FINE, clsName, funcName, "Adding column index to dataView|column: "+dataViewId+"|"+colId);
							columnDef.put("index", true);
						}
					}
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loaded once; the result is not re-read afterwards.
	 */
	private JSONObject getReportOptionConfig(){
		if (optionConfig == null){
			optionConfig = Utils.getJSONObjectFromFile(REPORT_OPTION_CONFIG_FILE);
		}
		return optionConfig;
	}

	/**
	 * Maps each data view id to the ids of enabled type-ahead options that name it; option ids
	 * must equal column ids to match. A malformed option is logged and skipped.
	 */
	private HashMap<String,HashSet<String>> determineTypeAheadDataViewColumns(){
		String funcName = "determineTypeAheadDataViewColumns";
		HashMap<String,HashSet<String>> typeAheadDataViewColumns = new HashMap<String,HashSet<String>>();
		JSONObject config = getReportOptionConfig();
		try {
			JSONArray optionDefinitions = config.getJSONArray("optionDefinitions");
			for (int i = 0; i < optionDefinitions.length(); i++) 
			{
				JSONObject optionDef = optionDefinitions.getJSONObject(i);
				try {
				
				if (optionDef.has("dataView")) {
						boolean isTypeAhead = optionDef.optString("type").equals("typeAhead");
						boolean isEnabled = optionDef.optBoolean("enabled",true);
							
						if (isTypeAhead && isEnabled) {							
							String optionId = optionDef.getString("id");
							String dataViewId = optionDef.getString("dataView");
							HashSet<String> columnIds = null;
							if (!typeAheadDataViewColumns.containsKey(dataViewId)) {
								columnIds = new HashSet<String>();
								typeAheadDataViewColumns.put(dataViewId,columnIds);
							}
							else {
								columnIds = typeAheadDataViewColumns.get(dataViewId);
							}
							columnIds.add(optionId);
						}
					}
				} 
				catch (JSONException e){
					log.logp(Level.SEVERE, clsName, funcName, "JSONException parsing optionDefinition: "+i);
				}
			}
		}
		catch (JSONException e){
			log.logp(Level.SEVERE, clsName, funcName, "2. JSONException retrieving optionDefinitions");
		}		
		return typeAheadDataViewColumns;
	}

	/**
	 * When we're running from an external DB instance, let it control it's own scheduling.
	 */
	public boolean getAnalyticsSchedulerControl() {
		// Returns true because isExternalDB returns false, so the embedded engine always controls
		// its own runs.
		if (!isExternalDB()){
			return true;
		}
		return false;
	}

	/**
	 * Returns false, so every isExternalDB check in this class takes the embedded HSQLDB path.
	 */
	private boolean isExternalDB()
	{
		return false;
	}

	/**
	 * Connection to the live database; the caller must close it.
	 */
	public Connection getAnalyticsDbConnection() throws NamingException, SQLException {
		return getAnalyticsDbConnection(false);
	}

	/**
	 * Engine runs connect to the database under construction, and requests connect to the live
	 * one. Throws SQLException when that database is null, so callers never receive a null
	 * connection.
	 */
	public Connection getAnalyticsDbConnection(boolean isEngineRun) throws NamingException, SQLException
	{
		Connection connection = null;

		if (isExternalDB())
		{
			String dsName = Utils.getProperties().getProperty("analyticsDatasource");		
			DataSource ds = (DataSource)getContext().lookup(dsName);					
			connection = ds.getConnection();
		}
		else
		{			
			HSQLDB thisDb = getHsqlDb(isEngineRun); 
			if (thisDb == null)
			{
				throw new SQLException("Could not get AnalyticsDb Connection");
			}
			connection = thisDb.getConnection();
		}
		return connection;
	}

	/**
	 * Fills viewId_TEMP in the temp database, then, under the view's write lock, indexes it, drops
	 * any old table with the view id and renames the temp table to it. A failure drops the temp
	 * table and leaves the view out of the new database.
	 */
	public void buildDataView(JSONObject dataViewDef,boolean isScheduledRun) throws InterruptedException
	{
		String funcName = "buildDataView";	
		String tblName = null;

		try
		{
			String viewId = dataViewDef.getString("id");					
			log.logp(Level.FINE, clsName, funcName, "Building dataView: "+viewId);
			engineTimeKeeper.startTimer("dataView-"+viewId);					
			tblName = viewId+"_TEMP";

			JSONArray columns = dataViewDef.getJSONArray("columns");
			// Storage is fixed to CACHED here; the configured type is applied after the swap in
			// buildAnalyticsDataViews.
			String storage = DEFAULT_TABLE_STORAGE; 					
			boolean created = createSQLTable(columns,tblName,true,storage);

			if (!created)
			{
				log.logp(Level.SEVERE, clsName, funcName, "Could not create temp tbl, Aborting dataView:"+viewId);
				return;
			}
			else
			{										
				String dataViewSubType = dataViewDef.optString("subType");
				// A definition that is neither predefined nor has sqls still gets an empty table,
				// which is renamed like any other.
				if (dataViewSubType.equals(PRE_DEFINED))
				{
					processPredefinedDataView(dataViewDef,tblName);
				}
				else if (dataViewDef.has("sqls"))
				{
					processSqlDataView(dataViewDef,tblName);
				}

				// lock the current Data View so we can swap it out					
				ReentrantReadWriteLock dataViewLock = tempDataViewLocks.get(viewId);

				// The lock is registered in tempDataViewLocks, which becomes the live map at the
				// swap.
				if (dataViewLock == null)
				{
					dataViewLock = new ReentrantReadWriteLock();
					tempDataViewLocks.put(viewId, dataViewLock);
				}

				dataViewDef.put("locked", true);
				// A failed lock attempt is only logged, and the index and rename steps still run.
				if (!dataViewLock.writeLock().tryLock(DATAVIEW_LOCK_WAIT_LIMIT_EXTENDED, TimeUnit.SECONDS)) 
				{
					log.logp(Level.WARNING, clsName, funcName, "Could not lock dataView:"+viewId);
				}
				try
				{
					applySQLIndexes(columns,viewId,tblName,true);
					// The drop and rename act on the temp database through getHsqlDb(true).
					dropSqlTable(viewId,true);
					if (getHsqlDb(true) != null)
					{
						getHsqlDb(true).executeSql("ALTER TABLE "+tblName+" RENAME TO "+viewId);
					}
				}
				finally
				{
					dataViewLock.writeLock().unlock();
					dataViewDef.put("locked", false);
					engineTimeKeeper.stopTimer("dataView-"+viewId);
				}									
			}
			// These timestamps are written onto the shared definition objects, where later readers
			// of the definitions can see them.
			dataViewDef.put("lastUpdated", (System.currentTimeMillis()));					

			if (isScheduledRun) {
				dataViewDef.put("nextUpdate", (System.currentTimeMillis() + getInterval()));
			}
		}
		catch (InterruptedException e)
		{
			throw new InterruptedException(e.getLocalizedMessage());
		}
		catch (java.lang.Exception e)
		{
			log.logp(Level.SEVERE, clsName, funcName, "1.Exception:"+e.getLocalizedMessage(),e);
			if (tblName != null)
			{
				dropSqlTable(tblName,true);
			}
		}	
	}

	private void copySQLResultsToSecondaryTable(DataSource ds,String sourceSql, String destTblName, JSONArray columns)	throws SQLException, InterruptedException {
		copySQLResultsToSecondaryTable(ds,sourceSql,destTblName,columns,false);
	}

	/**
	 * Copies source rows into the destination table by column position, so the table's column
	 * order must match the columns array. Engine copies insert row by row so duplicate-key or null
	 * violations skip just that row; request copies use batches.
	 */
	private void copySQLResultsToSecondaryTable(DataSource ds,String sourceSql, String destTblName, JSONArray columns,boolean isEngine)	throws SQLException, InterruptedException {
		String funcName = "copySQLResultsToSecondaryTable";

		Connection sourceConn = null;
		Statement sourceStatement = null;
		ResultSet resultSet = null;

		Connection insertConn = null;
		PreparedStatement insertStatement = null;		

		boolean batchUpdate = !isEngine;

		try
		{
			sourceSql = Utils.parseDBSpecificSQL(sourceSql);
			sourceSql = sourceSql.replaceAll("<PH_NULL_DATE>",getDbSpecificTimeStampStr(0,false));
			log.logp(Level.FINER, clsName, funcName, "Source SQL: "+sourceSql);

			sourceConn = ds.getConnection();			
			sourceStatement = sourceConn.createStatement();			
			resultSet = sourceStatement.executeQuery(sourceSql);

			// Getter per column found by reflection on the driver's result set class: getTimestamp
			// for TIMESTAMP columns, getObject for all others, both called with the column label.
			Method[] accessorMethodsByColumn = getAccessorMethodsForColumns(resultSet.getClass(),columns);

			String insertSql = "Insert into " + destTblName + " Values("+getParameterStr(columns.length())+")";
			insertConn = getAnalyticsDbConnection(isEngine);
			insertStatement = insertConn.prepareStatement(insertSql);

			Object value = null;
			int batchSize = 0;
			int currentSize = 0;
			int j = 0;

			while (resultSet.next()) 
			{	
				try
				{				
					for (j = 0; j < columns.length(); j++) 
					{								
						JSONObject col = columns.getJSONObject(j);
						String colId = col.getString("id");

						// When the getter throws, the column gets its type's default value instead
						// of aborting the row.
						try{ 
							value = accessorMethodsByColumn[j].invoke(resultSet, colId);	
						} 
						catch(InvocationTargetException e) {
							value = getDefaultSqlType(col.getString("sqlType"));
						}

						insertStatement.setObject(j + 1, value);
					}				

					value = null;
					// The interrupt check runs once every 5001 rows.
					if (++currentSize > NUM_RESULTS_BEFORE_CHECKING_INTERUPT)
					{
						currentSize = 0;
						checkForInterrupt();
					}

					if (batchUpdate)
					{
						insertStatement.addBatch();					

						// A batch is sent once it passes 10000 rows, so each full batch holds
						// 10001.
						if (++batchSize > MAX_BATCH_SIZE)
						{
							insertStatement.executeBatch();
							batchSize = 0;
						}	
					}
					else
					{
						insertStatement.executeUpdate();					
					}							
				}
				catch (SQLException e)
				{
					// abort the copy if the insert statement or connection has been closed
					if (insertStatement.isClosed() || insertConn.isClosed() || e.getSQLState().equals("08503"))
					{				
						// A closed insert statement, a closed connection or that SQL state ends
						// the copy; the rows already inserted stay.
						log.logp(Level.WARNING, clsName, funcName, "Insert statement/connection closed, aborting copy");
						break;
					}							

					// SQLSTATE 23505 and 23502 are unique and not-null constraint violations; in
					// engine copies the row is skipped silently.
					if (isEngine && (e.getSQLState().equals("23505") || e.getSQLState().equals("23502"))) // ignore unique or non-null constraint violation
					{
						continue;							
					}

					log.logp(Level.SEVERE, clsName, funcName, "Exception -"
							+ ((value!=null) ? " ("+j+") value:"+value.getClass().getName()+"," : "")
							+" SQL:"+sourceSql+": "+e.getLocalizedMessage(),e);
				}
			}

			// execute remaining batch updates
			if (batchUpdate && batchSize > 0)
			{
				// Rows still queued after the last full batch are flushed here.
				insertStatement.executeBatch();							
			}
		}
		catch (BatchUpdateException e)
		{
			// A batch failure ends the copy; Utils.logBatchUpdateEx logs it, given the SQL and
			// ignorable states only for engine copies.
			String customMsg = (isEngine) ? "SQL:"+sourceSql : null;
			String[] ignoreSqlStates = (isEngine) ? new String[]{"23505","23502"} : null;
			Utils.logBatchUpdateEx(e,log,clsName,funcName,3,customMsg,ignoreSqlStates);
		}
		catch (InterruptedException e)
		{
			throw new InterruptedException(e.getLocalizedMessage());
		}
		catch (java.lang.Exception e)
		{
			log.logp(Level.SEVERE, clsName, funcName, "Exception - SQL:"+sourceSql+": "+e.getLocalizedMessage(),e);
		}
		finally 
		{
			if (insertStatement != null) {
				// Closes the destination side before the source side; each close is guarded
				// against null.
				insertStatement.close();
			}
			if (insertConn != null) {
				insertConn.close();
			}
			if (resultSet != null) {
				resultSet.close();
			}  
			if (sourceStatement != null) {
				sourceStatement.close();
			}
			if (sourceConn != null) {
				sourceConn.close();
			}
		}						  		
	}

	/**
	 * One accessor per column index; a lookup failure is logged and leaves that slot null.
	 */
	private Method[] getAccessorMethodsForColumns(Class<? extends ResultSet> resultSetClass, JSONArray columns) {
		String funcName = "getAccessorMethodsForColumns";
		Method[] accessorMethodsByColumn = new Method[columns.length()];
		for (int i=0;i<columns.length();i++)
		{					
			JSONObject col = columns.optJSONObject(i);
			String sqlType = col.optString("sqlType");

			String methodName = "getObject";
			if (sqlType.equals("TIMESTAMP"))
			{
				methodName = "getTimestamp";
			}

			try{
				accessorMethodsByColumn[i] = resultSetClass.getMethod(methodName, String.class);
			}
			catch (SecurityException e) {
				log.logp(Level.SEVERE, clsName, funcName, "SecurityException - ("+methodName+") : "+e.getLocalizedMessage(),e);
			}
			catch (NoSuchMethodException e) {
				log.logp(Level.SEVERE, clsName, funcName, "NoSuchMethodException - ("+methodName+") : "+e.getLocalizedMessage(),e);
			}
		}
		return accessorMethodsByColumn;
	}

	/**
	 * CHECKPOINT DEFRAG compacts the chosen database file. Its timing goes to the engine keeper or
	 * to the request thread's keeper.
	 */
	private void cleanupDatabase(boolean isEngine) throws NamingException, SQLException
	{			
		if (isEngine)
		{
			engineTimeKeeper.startTimer("cleanupDatabase");
		}
		else
		{
			getTimeKeeper().startTimer("cleanupDatabase");
		}

		if (!isExternalDB() && getHsqlDb(isEngine) != null)
		{		
			getHsqlDb(isEngine).executeSql("CHECKPOINT DEFRAG");
		}

		if (isEngine)
		{
			engineTimeKeeper.stopTimer("cleanupDatabase",true);
		}
		else
		{
			getTimeKeeper().stopTimer("cleanupDatabase",true);
		}					
	}

	private void dropSqlTable(String tblName) 
	{
		dropSqlTable(tblName,false);
	}

	/**
	 * IF EXISTS makes a missing table a no-op. isEngine picks the temp or live database, and
	 * errors are logged, never thrown.
	 */
	private void dropSqlTable(String tblName,boolean isEngine)
	{
		try
		{				
			if (!isExternalDB() && getHsqlDb(isEngine) != null)
			{
				getHsqlDb(isEngine).executeSql("DROP TABLE "+tblName+" IF EXISTS");
			}
		} 									
		catch (java.lang.Exception e) 
		{
			log.logp(Level.SEVERE, clsName, "dropSqlTable", "1.Exception:"+e.getLocalizedMessage(),e);
		}						
	}

	/**
	 * Each sqls entry is run against its own data source and appended to the same temp table in
	 * order. Rows that repeat a key from an earlier source are skipped by the engine-mode
	 * constraint handling.
	 */
	private void processSqlDataView(JSONObject dataViewDef,String tblName) throws SQLException, JSONException, NamingException, InterruptedException 
	{
		JSONArray sqls = dataViewDef.getJSONArray("sqls");								
		JSONArray columns = dataViewDef.getJSONArray("columns");
		String dataViewId = dataViewDef.getString("id");
		for (int i=0; i < sqls.length(); i++) 
		{
			checkForInterrupt();
			JSONObject sqlObj = sqls.getJSONObject(i);
			String dsName = Utils4.getDataSourceName(sqlObj.getString("ds"));
			String sourceSql = sqlObj.getString("sql");							

			DataSource ds = (DataSource)getContext().lookup(dsName);

			engineTimeKeeper.startTimer("queryAndCopy");
			sourceSql = Utils4.parseAnalyticsSQLExceptions(sourceSql, dataViewId, sqlObj.getString("ds"));
			copySQLResultsToSecondaryTable(ds,sourceSql,tblName,columns,true);
			engineTimeKeeper.stopTimer("queryAndCopy",true);

		}
	}

	/**
	 * Collects all entries in memory first, then inserts them in batches, using each column id as
	 * the JSON key. A row that fails is logged and skipped, and a batch failure ends the load.
	 */
	private void processPredefinedDataView(JSONObject dataViewDef,String tblName) throws JSONException, SQLException, InterruptedException 
	{
		String funcName = "processPreDefinedDataView";

		String sourceId = dataViewDef.getString("source");		

		JSONArray columns = dataViewDef.getJSONArray("columns");
		JSONArray dataViewEntries = getPredefinedDataViewEntries(sourceId,dataViewDef);

		Connection insertConn = null;
		PreparedStatement insertStatement = null;		

		try
		{			
			String insertSql = "Insert into " + tblName + " Values("+getParameterStr(columns.length())+")";
			insertConn = getAnalyticsDbConnection(true);
			insertStatement = insertConn.prepareStatement(insertSql);

			int batchSize = 0;						

			int interruptCount = 0;

			for (int i=0;i<dataViewEntries.length();i++)
			{			
				try
				{
					JSONObject entry = dataViewEntries.getJSONObject(i);	

					for (int j = 0; j < columns.length(); j++) 
					{								
						JSONObject col = columns.getJSONObject(j);
						String colId = col.getString("id");														

						Object value = null;
						try
						{
							// A missing key makes get throw, and the column takes its type's
							// default, for example 0 for INTEGER.
							value = entry.get(colId);							
						}
						catch (JSONException e)
						{
							value = getDefaultSqlType(col.getString("sqlType")); //default Val
						}							
						insertStatement.setObject(j + 1, value);							
					}

					insertStatement.addBatch();					

					batchSize++;
					if (++interruptCount >= NUM_RESULTS_BEFORE_CHECKING_INTERUPT)
					{
						interruptCount = 0;
						checkForInterrupt();
					}

					if (batchSize > MAX_BATCH_SIZE)
					{
						insertStatement.executeBatch();
						batchSize = 0;
					}								
				} 
				catch (SQLException e)
				{
					log.logp(Level.SEVERE, clsName, funcName, "SQLException - sourceId:"+sourceId+": "+e.getLocalizedMessage(),e);
				}
				catch (JSONException e)
				{
					log.logp(Level.SEVERE, clsName, funcName, "JSONException - sourceId:"+sourceId+": "+e.getLocalizedMessage(),e);
				}
			}
			if (batchSize > 0)
			{
				insertStatement.executeBatch();							
			}			
		}
		catch (BatchUpdateException e)
		{
			String[] ignoreSqlStates = {"23505","23502"};
			Utils.logBatchUpdateEx(e,log,clsName,funcName,3,null,ignoreSqlStates);
		}
		catch (InterruptedException e)
		{
			throw new InterruptedException(e.getLocalizedMessage());
		}
		catch (java.lang.Exception e)
		{
			log.logp(Level.SEVERE, clsName, funcName, "Exception - sourceId:"+sourceId+": "+e.getLocalizedMessage(),e);
		}
		finally 
		{
			if (insertStatement != null) {
				insertStatement.close();
			}	
			if (insertConn != null) {
				insertConn.close();
			}				
		}
	}

	/**
	 * Dispatches on the predefined source name; any other name yields an empty array and therefore
	 * an empty table.
	 */
	private JSONArray getPredefinedDataViewEntries(String sourceId,JSONObject dataViewDef) throws InterruptedException
	{
		JSONArray entries = new JSONArray();
		if (sourceId.equals(DATA_VIEW_BADGE_DEFS))
		{
			NodeList badgeDefList = BadgeDefManager.getBadgeDefinitionNodes(null,null,null,null);
			entries = getDataViewEntriesFromXML(dataViewDef,badgeDefList);									
		}
		else if (sourceId.equals(DATA_VIEW_AWARDED_BADGES))
		{
			NodeList awardedBadgeList = getAllAwardedBadges();
			entries = getDataViewEntriesFromXML(dataViewDef,awardedBadgeList);
		}
		else if (sourceId.equals(DATA_VIEW_AWARDED_THANKS))
		{
			entries = getAllAwardedThanks(dataViewDef);					
		}
		else if (sourceId.equals(DATA_VIEW_PROFILE_PROGRESS))
		{
			entries = getEveryoneProfileProgress(dataViewDef);
		}
		else if (sourceId.equals(DATA_VIEW_LEADERBOARD_RANKS))
		{
			entries = getAllLeaderboardRanks(dataViewDef);
		}
		return entries;
	}

	/**
	 * Defaults chosen by SQL type prefix: 0, 0.0, or the epoch as Timestamp or Date; other types,
	 * such as VARCHAR, get null.
	 */
	private Object getDefaultSqlType(String sqlType) {
		Object value = null;

		if (sqlType.startsWith("INTEGER")) {
			value = 0;
		}
		else if (sqlType.startsWith("DOUBLE")) {
			value = 0.0;
		}
		else if (sqlType.startsWith("TIMESTAMP")) {
			value = new Timestamp(0);
		}
		else if (sqlType.startsWith("DATE")) {
			value = new java.sql.Date(0);
		}
		return value;
	}

	/**
	 * One entry per element node. Each column's sourceName is read as an attribute if present,
	 * else as a child tag, then converted by type. An element that fails is logged and skipped.
	 */
	private JSONArray getDataViewEntriesFromXML(JSONObject dataViewDef,NodeList nodeList)
	{
		String funcName = "getDataViewEntriesFromXML";		
		JSONArray entries = new JSONArray();
		// Fetched once per call so badge category values can be swapped for their mapped values
		// below.
		HashMap<String,String> categoriesNameMap = CategoriesManager.getCategoryManager().getCategoriesNameIdMap();
		try
		{								
			JSONArray columns = dataViewDef.getJSONArray("columns");

			for (int i = 0; i < nodeList.getLength(); i++) 
			{
				try
				{
					Node bNode = nodeList.item(i);
					if (bNode.getNodeType() == Node.ELEMENT_NODE) 
					{
						Element bElement = (Element) bNode;
						JSONObject entry = new JSONObject();

						for (int j = 0; j < columns.length(); j++) 
						{
							JSONObject column = columns.getJSONObject(j);

							String colId = column.getString("id");
							String colTagName = column.getString("sourceName");
							String colType = column.getString("type");

							Object colValue = null;								

							String colStr = (bElement.hasAttribute(colTagName)) ? bElement.getAttribute(colTagName) : Utils.getTagValue(colTagName, bElement);

							// An empty or missing int value stays null rather than 0.
							if (colType.equals("int"))
							{							
								if (colStr != null && colStr.length() > 0)
								{
									colValue = Utils.parseInt(colStr);								
								}
							}
							else if (colType.equals("date"))
							{
								try {
									colValue = new Date(Long.parseLong(colStr));
								} catch (java.lang.Exception e) {
									log.logp(Level.WARNING, clsName, funcName, "Could not parse date:"+colId+"|"+colTagName+"|"+colStr);
									colValue = new Date(0);
								}
							}
							else if (colType.equals("langTag"))
							{
								// Badge category columns are first swapped for the mapped value
								// from the categories map, then passed through Utils4.parseLangTag
								// like any langTag.
								if (column.optString("subType").equals("badgeCategory") && categoriesNameMap.containsKey(colStr)) {
									colStr = categoriesNameMap.get(colStr);
								}								
								colValue = Utils4.parseLangTag(colStr, null,true, null);
							}
							else
							{							
								colValue = colStr;							
							}
							entry.put(colId,colValue);
						}
						entries.put(entry);
					}
				}
				catch (java.lang.Exception e)
				{				
					log.logp(Level.SEVERE, clsName, funcName, "2 Exception: "+e.getLocalizedMessage(),e);
				}
			}
		}
		catch (java.lang.Exception e){
			String strLog = "Exception <" + e.getLocalizedMessage() +  ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}
		return entries;
	}

	/**
	 * Flattens thanks into one row per entry of each record's thanksList. A sourceName beginning
	 * "thanksList." reads the inner entry, and any other sourceName reads the outer record. A JSON
	 * error skips the rest of that record.
	 */
	private JSONArray getAllAwardedThanks(JSONObject dataViewDef) throws InterruptedException {
		String funcName = "getAllAwardedThanks";
		log.logp(Level.FINEST, clsName, funcName, "dataViewDef~"+dataViewDef.toString());

		JSONArray awardedThanks = new JSONArray();
		try
		{
			JSONArray columns = dataViewDef.getJSONArray("columns");

			JSONArray allThanksGiven = new JSONArray(KudosThanks.getThanks(null, null, false, false));
			log.logp(Level.FINEST, clsName, funcName, "allThanksGiven~"+allThanksGiven.toString());

			for (int i=0; i<allThanksGiven.length(); i++){
				try
				{
					JSONObject givenThanks = allThanksGiven.getJSONObject(i);
					log.logp(Level.FINEST, clsName, funcName, "givenThanks~"+givenThanks.toString());

					JSONArray thanksList = givenThanks.getJSONArray("thanksList");
					log.logp(Level.FINEST, clsName, funcName, "thanksList~"+thanksList.toString());

					// Only lists longer than 5000 entries are checked, once every 5000 entries.
					boolean needToCheckInterupt = thanksList.length() > NUM_RESULTS_BEFORE_CHECKING_INTERUPT;

					for (int j=0; j<thanksList.length(); j++){
						if (needToCheckInterupt) {
							if (j % NUM_RESULTS_BEFORE_CHECKING_INTERUPT == 0) {
								checkForInterrupt();
							}
						}

						JSONObject thisThanks = thanksList.getJSONObject(j);

						JSONObject thanksEntry = new JSONObject();
						for (int k = 0; k < columns.length(); k++) {
							JSONObject column = columns.getJSONObject(k);

							String colId = column.getString("id");

							String colType = column.getString("type");
							String colTagName = column.getString("sourceName");

							Object colValue = null;

							log.logp(Level.FINEST, clsName, funcName, "colType~"+colType);
							log.logp(Level.FINEST, clsName, funcName, "colTagName~"+colTagName);

							// substring(11) strips the 11-character "thanksList." prefix to get
							// the inner field name.
							if (colTagName.indexOf("thanksList.") == 0){
								colValue = thisThanks.get(colTagName.substring(11));
							}
							else {
								colValue = givenThanks.get(colTagName);
							}

							log.logp(Level.FINEST, clsName, funcName, "colValue~"+colValue.toString());

							if (colType.equals("date"))
							{
								try {
									colValue = new Date(Long.parseLong(""+colValue));
								} catch (java.lang.Exception e) {
									log.logp(Level.WARNING, clsName, funcName, "Could not parse date:"+colId+"|"+colTagName+"|"+colValue);
									colValue = new Date(0);
								}
							}						

							thanksEntry.put(colId,colValue);

						}					 
						log.logp(Level.FINEST, clsName, funcName, "thanksEntry~"+thanksEntry.toString());

						awardedThanks.put(thanksEntry);
					}
				}
				catch (JSONException e){
					log.logp(Level.SEVERE, clsName, funcName, "2 Exception: "+e.getLocalizedMessage(),e);            
				}
			}
		} 
		catch (InterruptedException e) { 
			throw new InterruptedException(e.getLocalizedMessage());
		}
		catch (java.lang.Exception e){
			String strLog = "Exception <" + e.getLocalizedMessage() +  ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}
		log.logp(Level.FINEST, clsName, funcName, "awardedThanks~"+awardedThanks.toString());

		return awardedThanks;
	}

	/**
	 * Produces one row per user for every rank badge and every comma-separated time period, with
	 * rank indexes from 0 to Integer.MAX_VALUE requested. The row keys are fixed: badgeId, time,
	 * userKey and score.
	 */
	private JSONArray getAllLeaderboardRanks(JSONObject dataViewDef){
		String funcName = "getAllLeaderboardRanks";

		JSONArray leaderboardData = new JSONArray();

		Leaderboard leaderboard = new Leaderboard();

		try {
			JSONObject leaderboardContext = leaderboard.getRankBadgeNames(null);
			String timeStr = leaderboardContext.getString("times");
			String[] times = timeStr.split(",");

			JSONArray rankBadges = leaderboardContext.getJSONArray("categories");

			if (log.isLoggable(Level.FINER))
			{
				log.logp(Level.FINER, clsName, funcName, "times:"+timeStr);
				log.logp(Level.FINER, clsName, funcName, "rankBadges:"+rankBadges);
			}

			for (int i=0;i<rankBadges.length(); i++){
				JSONObject rankBadge = rankBadges.getJSONObject(i);
				String rankID = rankBadge.getString("id");

				for (String time:times){

					// score is the leaderboard entry's progress value.
					JSONArray entries = leaderboard.getRanksByRanks(rankID, time, null, 0, Integer.MAX_VALUE);

					if (log.isLoggable(Level.FINER))
					{
						log.logp(Level.FINER, clsName, funcName, "rank|time|#data: "+rankID+"|"+time+"|"+entries.length());
					}					

					for (int j=0; j<entries.length(); j++){
						JSONObject rankData = entries.getJSONObject(j);

						JSONObject row = new JSONObject();
						row.put("badgeId", rankID);
						row.put("time", time);
						row.put("userKey", rankData.getString("userKey"));
						row.put("score", rankData.getInt("progress"));

						leaderboardData.put(row);
					}
				}
			}
		} catch (JSONException e) {
			log.logp(Level.SEVERE, clsName, funcName, "JSONException:"+e.getLocalizedMessage(),e);
		}    	 

		return leaderboardData;
	}

	/**
	 * Starts from every user in the zero-score map, lets ProfileProgress fill scores and return
	 * the total, sorts by score, and turns each score into a whole percentage of the total.
	 */
	private JSONArray getEveryoneProfileProgress(JSONObject dataViewDef) throws InterruptedException {
		String funcName = "getEveryoneProfileProgress";

		JSONArray profileProgressEntries = new JSONArray();
		try
		{
			JSONArray columns = dataViewDef.getJSONArray("columns");

			log.logp(Level.FINE, clsName, funcName, "Calculating profile progress");

			ProfileProgress pp = new ProfileProgress();

			HashMap<String, Double> scores = new HashMap<String,Double>(getZeroScores());

			double totalScore = pp.calculateEveryoneProgress(scores);

			scores = (HashMap<String, Double>) MapUtil.sortByValue(scores, -1);      	

			for (Map.Entry<String,Double> entry : scores.entrySet())
			{
				String uId = entry.getKey();
				Double score = entry.getValue();
				if (score == null) { score = 0.0; }				

				// Rounded to two decimals of a percentage, then truncated by intValue. Example: 30
				// of a 120 total gives 25.0, stored as 25; a total of 0 gives 0.
				score = (totalScore>0) ? (Math.round(((score / totalScore))*10000.0) / 100.0) : 0;

				JSONObject progressEntry = new JSONObject();

				for (int j = 0; j < columns.length(); j++) 
				{
					JSONObject column = columns.getJSONObject(j);
					String colId = column.getString("id");

					String colTagName = column.getString("sourceName");								

					Object colValue = null;
					if (colTagName.equals("profileProgress"))
					{
						colValue = score.intValue();
					}
					else if (colTagName.equals("userKey"))
					{
						colValue = uId;
					}
					log.logp(Level.FINEST, clsName, funcName, "colId|value: "+colId+"|"+colValue);
					progressEntry.put(colId,colValue);
				}
				profileProgressEntries.put(progressEntry);
			}
		}
		catch (InterruptedException e) { 

			throw new InterruptedException(e.getLocalizedMessage());
		}
		catch (java.lang.Exception e){							
			log.logp(Level.SEVERE, clsName, funcName, "Exception:"+e.getLocalizedMessage(),e);		
		}
		return profileProgressEntries;
	}

	/**
	 * Empties, shuts down and deletes the database files, timing the cleanup on the engine keeper.
	 * It returns null so callers can clear their reference in one assignment.
	 */
	public HSQLDB deleteDB(HSQLDB delDb)
	{
		engineTimeKeeper.startTimer("oldDBCleanup");							

		delDb.empty();
		delDb.shutdown();
		delDb.delete();
		delDb = null;

		engineTimeKeeper.stopTimer("oldDBCleanup");
		
		return delDb;
	}
}
