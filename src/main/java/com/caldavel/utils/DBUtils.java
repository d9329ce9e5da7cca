/*
 * Copies badge, metric, filter, image, configuration and group records of
 * EMPINST.PROFILE_EXTENSIONS between the database and a zip of per-category folders. For export,
 * getDataCategories lists one Badges_ key per category plus the fixed DATA_CATS names, and
 * getSQLMap maps each key to its query. Each result set is written to an InsertDefaults CSV file
 * with one side file per non-empty blob, and the temporary tree is then zipped. For import, the
 * zip is unpacked into a temporary folder, and uploadData replays each selected folder's CSV as a
 * delete plus an insert, in one transaction with a savepoint per row. Selections travel as JSON
 * objects keyed by folder name, and the static categoriesNameIdMap is refilled by each
 * getDataCategories call, which getSQLMap makes before it reads the map.
 */
package com.caldavel.utils;

import au.com.bytecode.opencsv.CSVParser;
import au.com.bytecode.opencsv.CSVReader;
import com.caldavel.engine.EngineUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.FileWriterWithEncoding;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBUtils {
	public static final long serialVersionUID = -6651733878001346720L;
	/**
	 * Passed as the source class name in every logp call of this class.
	 */
	public static final String clsName = "Kudos_DBUtils";
	public static final Logger log = Logger.getLogger(DBUtils.class.getCanonicalName());

	/**
	 * Fixed categories, listed after the per-category badge keys; getSQLMap picks each query by
	 * index in this list, so reordering it changes which query a name gets.
	 */
	public static final List<String> DATA_CATS = Arrays.asList("Thanks", "Filters", "Metrics", "Images",
			"Profile_Progress", "Structure", "Config", "Groups");
	/**
	 * Empty, so getExportOptions skips no category even outside design mode.
	 */
	public static final List<String> RESTRICTED_KEYS = Arrays.asList();

	/**
	 * Replaced by a quoted, comma-separated list of category ids; it appears three times in the
	 * badge query, and replaceAll fills every occurrence.
	 */
	public static final String PH_CATEGORY_ID = "<PH_CATEGORY_ID>";
	public static final String PH_BADGE_TYPES = "<PH_BADGE_TYPES>";
	/**
	 * Replaced by 1 or 0 in exportData. With 1 the term 0=1 is false, so ids with the custom
	 * prefix (such as Badge1) are left out; with 0 the term 0=0 is true and every row passes.
	 */
	private static final String PH_EXCLUDE_CUSTOM_DATA = "<EXCLUDE_CUSTOM_DATA>";

	/**
	 * Three parts joined with UNION ALL: default or active badge definitions in the chosen
	 * categories, the BadgeText rows of those definitions, and deleted definitions in those
	 * categories. The deleted rows have a NULL seventh column, so they never get a blob file.
	 */
	public static final String BADGES_AWARDS_DATA_EXPORT_SQL = "SELECT PROF_KEY,PROF_PROPERTY_ID, PROF_EXT_KEY, PROF_NAME, PROF_DATA_TYPE, PROF_VALUE, PROF_VALUE_EXTENDED " +
	"FROM EMPINST.PROFILE_EXTENSIONS " +
	"Where PROF_KEY ='BadgeDefinition' and PROF_DATA_TYPE In ('Default','Active') " +
	"And PROF_EXT_KEY IN (" + PH_CATEGORY_ID + ") And (PROF_PROPERTY_ID NOT LIKE 'Badge1%' OR 0=" + PH_EXCLUDE_CUSTOM_DATA + ") " +
	"UNION ALL " +
	"SELECT PROF_KEY,PROF_PROPERTY_ID, PROF_EXT_KEY, PROF_NAME, PROF_DATA_TYPE, PROF_VALUE, PROF_VALUE_EXTENDED " +
	"FROM EMPINST.PROFILE_EXTENSIONS " +
	"Where PROF_EXT_KEY ='BadgeText' and PROF_PROPERTY_ID IN (" +
	"SELECT PROF_PROPERTY_ID FROM EMPINST.PROFILE_EXTENSIONS " +
	"Where PROF_KEY ='BadgeDefinition' and PROF_DATA_TYPE In ('Default','Active') " +
	"And PROF_EXT_KEY IN (" + PH_CATEGORY_ID + ") And (PROF_PROPERTY_ID NOT LIKE 'Badge1%' OR 0=" + PH_EXCLUDE_CUSTOM_DATA + ")" +
	") UNION ALL " +
	"SELECT PROF_KEY,PROF_PROPERTY_ID, PROF_EXT_KEY, PROF_NAME, PROF_DATA_TYPE, PROF_VALUE, NULL " +
	"FROM EMPINST.PROFILE_EXTENSIONS " +
	"Where PROF_DATA_TYPE = 'Deleted' And PROF_KEY ='BadgeDefinition' And PROF_EXT_KEY IN (" + PH_CATEGORY_ID +
	") And (PROF_PROPERTY_ID NOT LIKE 'Badge1%' OR 0=" + PH_EXCLUDE_CUSTOM_DATA + ")";

	/**
	 * Same shape as the badge query, but definitions are picked by the thanks type name instead of
	 * by category, and there is no part for deleted rows.
	 */
	public static final String THANKS_DATA_EXPORT_SQL = "SELECT PROF_KEY,PROF_PROPERTY_ID, PROF_EXT_KEY, PROF_NAME, PROF_DATA_TYPE, PROF_VALUE, PROF_VALUE_EXTENDED  " +
	"FROM EMPINST.PROFILE_EXTENSIONS " +
	"Where PROF_KEY ='BadgeDefinition' And PROF_NAME = '$LANG.TYPE_THANKS' And (PROF_PROPERTY_ID NOT LIKE 'Badge1%' OR 0=" + PH_EXCLUDE_CUSTOM_DATA + ") " +
	"UNION ALL " +
	"SELECT PROF_KEY,PROF_PROPERTY_ID, PROF_EXT_KEY, PROF_NAME, PROF_DATA_TYPE, PROF_VALUE, PROF_VALUE_EXTENDED " +
	"FROM EMPINST.PROFILE_EXTENSIONS " +
	"Where PROF_EXT_KEY ='BadgeText' and PROF_PROPERTY_ID IN (" +
	"SELECT PROF_PROPERTY_ID FROM EMPINST.PROFILE_EXTENSIONS " +
	"Where PROF_KEY ='BadgeDefinition' And PROF_NAME = '$LANG.TYPE_THANKS' And (PROF_PROPERTY_ID NOT LIKE 'Badge1%' OR 0=" + PH_EXCLUDE_CUSTOM_DATA + ")" +
	")";

	/**
	 * Metric definitions other than the structure row, followed by deleted ones with a NULL
	 * seventh column; ORDER BY sorts the combined result by property id.
	 */
	public static final String METRIC_DATA_EXPORT_SQL = "SELECT PROF_KEY,PROF_PROPERTY_ID, PROF_EXT_KEY, PROF_NAME, PROF_DATA_TYPE, PROF_VALUE, PROF_VALUE_EXTENDED " +
	"FROM EMPINST.PROFILE_EXTENSIONS " +
	"Where PROF_KEY IN ('MetricDefinition') And PROF_PROPERTY_ID <> 'MetricDefinitionStructure' and PROF_DATA_TYPE In ('Default','Active') " +
	"And (PROF_PROPERTY_ID NOT LIKE 'Metric1%' OR 0=" + PH_EXCLUDE_CUSTOM_DATA + ") " +
	"UNION ALL " +
	"SELECT PROF_KEY,PROF_PROPERTY_ID, PROF_EXT_KEY, PROF_NAME, PROF_DATA_TYPE, PROF_VALUE, NULL " +
	"FROM EMPINST.PROFILE_EXTENSIONS " +
	"Where PROF_DATA_TYPE = 'Deleted' And PROF_KEY ='MetricDefinition' And (PROF_PROPERTY_ID NOT LIKE 'Metric1%' OR 0=" + PH_EXCLUDE_CUSTOM_DATA + ") " +
	"ORDER BY PROF_PROPERTY_ID";

	/**
	 * Same as the metric query, applied to filter definitions.
	 */
	public static final String FILTER_DATA_EXPORT_SQL = "SELECT PROF_KEY,PROF_PROPERTY_ID, PROF_EXT_KEY, PROF_NAME, PROF_DATA_TYPE, PROF_VALUE, PROF_VALUE_EXTENDED " +
	"FROM EMPINST.PROFILE_EXTENSIONS " +
	"Where PROF_KEY IN ('FilterDefinition') And PROF_PROPERTY_ID <> 'FilterDefinitionStructure' and PROF_DATA_TYPE In ('Default','Active')  " +
	"And (PROF_PROPERTY_ID NOT LIKE 'Filter1%' OR 0=" + PH_EXCLUDE_CUSTOM_DATA + ") " +
	"UNION ALL " +
	"SELECT PROF_KEY,PROF_PROPERTY_ID, PROF_EXT_KEY, PROF_NAME, PROF_DATA_TYPE, PROF_VALUE, NULL " +
	"FROM EMPINST.PROFILE_EXTENSIONS " +
	"Where PROF_DATA_TYPE = 'Deleted' And PROF_KEY ='FilterDefinition' And (PROF_PROPERTY_ID NOT LIKE 'Filter1%' OR 0=" + PH_EXCLUDE_CUSTOM_DATA + ") " +
	"ORDER BY PROF_PROPERTY_ID";

	/**
	 * Picks only the structure rows that the metric and filter queries exclude; this query has no
	 * custom-data placeholder.
	 */
	public static final String STRUCTURE_DATA_EXPORT_SQL = "SELECT PROF_KEY,PROF_PROPERTY_ID, PROF_EXT_KEY, PROF_NAME, PROF_DATA_TYPE, PROF_VALUE, PROF_VALUE_EXTENDED " +
	"FROM EMPINST.PROFILE_EXTENSIONS " +
	"Where PROF_PROPERTY_ID IN ('BadgeDefinitionStructure', 'MetricDefinitionStructure', 'AwardedBadgeStructure', 'RemainingBadgeStructure', 'FilterDefinitionStructure') and PROF_DATA_TYPE In ('Default','Active')";
	
	public static final String GROUP_EXPORT_SQL = "SELECT PROF_KEY,PROF_PROPERTY_ID, PROF_EXT_KEY, PROF_NAME, PROF_DATA_TYPE, PROF_VALUE, PROF_VALUE_EXTENDED FROM EMPINST.PROFILE_EXTENSIONS Where PROF_KEY ='KudosGroup'";

	/**
	 * Category and badge images; when custom data is excluded, both the Image1 and Category1 id
	 * prefixes are dropped.
	 */
	public static final String IMAGES_DATA_EXPORT_SQL = "SELECT PROF_KEY,PROF_PROPERTY_ID, PROF_EXT_KEY, PROF_NAME, PROF_DATA_TYPE, PROF_VALUE, PROF_VALUE_EXTENDED " +
	"FROM EMPINST.PROFILE_EXTENSIONS " +
	"Where PROF_KEY In ('CategoryImage', 'BadgeImage') And ((PROF_PROPERTY_ID NOT LIKE 'Image1%' AND PROF_PROPERTY_ID NOT LIKE 'Category1%') OR 0=" + PH_EXCLUDE_CUSTOM_DATA + ")";

	public static final String PROFILE_PROGRESS_DATA_EXPORT_SQL = "SELECT PROF_KEY,PROF_PROPERTY_ID, PROF_EXT_KEY, PROF_NAME, PROF_DATA_TYPE, PROF_VALUE, PROF_VALUE_EXTENDED " +
	"FROM EMPINST.PROFILE_EXTENSIONS " +
	"Where PROF_KEY IN ('KudosProgressMessages','KudosProgressConfig') and PROF_DATA_TYPE In ('Default','Active')";

	public static final String CONFIG_DATA_EXPORT_SQL = "SELECT PROF_KEY,PROF_PROPERTY_ID, PROF_EXT_KEY, PROF_NAME, PROF_DATA_TYPE, PROF_VALUE, PROF_VALUE_EXTENDED " +
	"FROM EMPINST.PROFILE_EXTENSIONS " +
	"Where PROF_KEY In ('KudosConfig', 'KudosAdvancedConfig', 'KudosCategoryInfo')";

	/**
	 * Prefix of each blob side file name; createBlobFile appends the row count padded by
	 * Utils.pad.
	 */
	public static final String BLOB_FILE_PREFIX = "KudosBLOBs";

	/**
	 * Maps the part of a key after Badges_ (Sales in Badges_Sales) to its category id; it is
	 * cleared and refilled inside the synchronized getDataCategories.
	 */
	public static HashMap<String, String> categoriesNameIdMap = new HashMap<String, String>();

	/**
	 * Marks keys that stand for one category's badges; the rest of the key is the name used in
	 * categoriesNameIdMap.
	 */
	public static final String BADGE_PREFIX = "Badges_";

	/*
	 * Populates queries and category names
	 */
	private static synchronized HashMap<String, String> getSQLMap() {
		String funcName = "initialiseSQLMap";
		// Builds the map from category key to query: each Badges_ key gets the badge query with
		// its own ids, and each DATA_CATS key gets its fixed query. The custom-data placeholder is
		// left for exportData to fill.
		HashMap<String, String> exportSQLs = new HashMap<String, String>();
		String key = null;
		String sql = null;
		for (String dataCategory : getDataCategories()) {
			key = dataCategory;

			// indexOf equal to 0 means the key starts with the prefix.
			if (key.indexOf(BADGE_PREFIX) == 0) { // Category specific badges
				String catName = key.replaceAll(BADGE_PREFIX, "");
				String catId = categoriesNameIdMap.get(catName);
				if (catId == null) {
					log.logp(Level.SEVERE, clsName, funcName, "No category found with Name:" + catName);
					// Returns the entries built so far, so the later categories and every
					// DATA_CATS key are absent from the map.
					return exportSQLs;
				}
				// Example: id $LANG.CATEGORY_SALES becomes '$LANG.CATEGORY_SALES' and fills the IN
				// list as one quoted value.
				catId = "'" + catId + "'";
				// A category whose id contains PROFILES also exports the badges held under the
				// overall rank id, which is added to the same IN list.
				boolean isProfiles = (catId.indexOf("PROFILES") >= 0);
				if (isProfiles) {
					catId = "'$LANG.CATEGORY_OVERALL_RANK'," + catId;
				}
				sql = BADGES_AWARDS_DATA_EXPORT_SQL;
				// replaceAll reads $ in a replacement as a group reference, so each $ of $LANG is
				// escaped to keep it literal.
				catId = catId.replace("$", "\\$");
				sql = sql.replaceAll(PH_CATEGORY_ID, catId);
			} else {
				// The case numbers follow the order of DATA_CATS.
				switch (DATA_CATS.indexOf(key)) {
					case 0: //"Thanks":
						sql = THANKS_DATA_EXPORT_SQL;
						break;
					case 1: //"Filters":
						sql = FILTER_DATA_EXPORT_SQL;
						break;
					case 2: //"Metrics":
						sql = METRIC_DATA_EXPORT_SQL;
						break;
					case 3: //"Images":
						sql = IMAGES_DATA_EXPORT_SQL;
						break;
					case 4: //"Profile_Progress":
						sql = PROFILE_PROGRESS_DATA_EXPORT_SQL;
						break;
					case 5: //"Structure":
						sql = STRUCTURE_DATA_EXPORT_SQL;
						break;
					case 6: //"Config":
						sql = CONFIG_DATA_EXPORT_SQL;
						break;
					case 7: //"Groups":
						sql = GROUP_EXPORT_SQL;
						break;
					default:
						break;
				}
			}
			exportSQLs.put(key, sql);
		}
		return exportSQLs;
	}

	/*
	 * Exports the selected categories into files and returns them zipped
	 */
	public static synchronized byte[] exportData(String selectedJson, boolean resetAllEntriesToDefault, boolean excludeCustomData) {
		String funcName = "exportData";
		// Holds the zip bytes; it stays null when any step throws, since the catch below only
		// logs.
		byte[] returnFile = null;

		// The export tree lives in KudosTmp under the JVM temp dir, with one subfolder per
		// category; the finally block deletes it whether or not the zip was built.
		final File tempDir = new File(System.getProperty("java.io.tmpdir"));
		final File kudosTmpDir = new File(tempDir, "KudosTmp");
		try {
			// Runs before any query, so the exported rows already carry the reset data types.
			if (resetAllEntriesToDefault) {
				Utils.updateStringsProfDB("EMPINST.PROFILE_EXTENSIONS",
						new String[] { "PROF_DATA_TYPE", "PROF_PROPERTY_ID", "PROF_PROPERTY_ID", "PROF_PROPERTY_ID" },
						new String[] { "Active", "Badge1%", "Metric1%", "Filter1%" },
						// where values
						new String[] { "PROF_DATA_TYPE" }, new String[] { "Default" },
						// value to be updated to
						null, null, new String[] { "=", "NOT LIKE", "NOT LIKE", "NOT LIKE" });
			}

			final HashMap<String, String> exportSQLs = getSQLMap();
			File categoryDir = null;
			String sql = null;

			// Only keys the JSON marks as selected are exported, each into a folder of the same
			// name.
			String[] categories = getSelectedCategories(selectedJson);

			for (String cat : categories) {
				categoryDir = new File(kudosTmpDir, cat);
				sql = exportSQLs.get(cat);
				// Example: with excludeCustomData true the term becomes 0=1, so ids such as
				// Badge1... are filtered out.
				sql = sql.replaceAll(PH_EXCLUDE_CUSTOM_DATA, (excludeCustomData ? "1" : "0"));
				sql = Utils.parseDBSpecificSQL(sql);
				// A failure here throws RuntimeException, which ends the loop, so the remaining
				// categories are not exported and null is returned.
				exportProfileExtensionsData(sql, categoryDir);
			}

			// Zips the whole tree, so the zip holds one folder per exported category, the layout
			// uploadData reads back.
			returnFile = Utils.zipDirectory(kudosTmpDir);
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, "Exception:" + e.getLocalizedMessage(), e);
		} finally {
			try {
				FileUtils.deleteDirectory(kudosTmpDir);
			} catch (IOException e) {
				log.logp(Level.WARNING, clsName, funcName, "Exception:" + e.getLocalizedMessage());
			}
		}
		return returnFile;
	}

	/**
	 * Runs one export query and writes its rows to tmpDir/InsertDefaults as seven-field CSV,
	 * saving each non-empty blob in a side file next to it. Failures are logged and rethrown as
	 * RuntimeException after the finally block has closed the writers and JDBC objects.
	 */
	private static void exportProfileExtensionsData(String sql, File tmpDir) {
		String funcName = "exportProfileExtensionsData";
		if (tmpDir == null) {
			log.logp(Level.SEVERE, clsName, funcName, "Exception: tmpDir is null");
			return;
		}
		try {
			Connection connection = null;
			Statement statement = null;
			ResultSet resultset = null;
			BufferedWriter out = null;
			FileWriterWithEncoding fstream = null;
			try {
				final File insertDefaults = new File(tmpDir, "InsertDefaults");
				// mkdirs also returns false when the folder already exists, so the category folder
				// must not exist yet, or nothing is written for that category.
				if (!insertDefaults.getParentFile().mkdirs()) {
					log.logp(Level.SEVERE, clsName, funcName, "Could not create directories with path:"
							+ insertDefaults.getParentFile().getAbsolutePath());
					return;
				} else if (!insertDefaults.createNewFile()) {
					log.logp(Level.SEVERE, clsName, funcName, "Could not create file with path:"
							+ insertDefaults.getAbsolutePath());
					return;
				}
				// UTF-8 without appending, matching the UTF-8 reader in uploadData.
				fstream = new FileWriterWithEncoding(insertDefaults, "UTF-8", false);
				out = new BufferedWriter(fstream);
				String rowStr = "";
				String[] row = null;
				String col = null;

				int count = 0;
				String blobFileName = null;
				// Each category opens its own connection, which is closed in the finally block.
				connection = Utils.getDataSource().getConnection();
				statement = connection.createStatement();
				resultset = statement.executeQuery(sql);
				// Reused for every row; all six cells are overwritten before each write.
				row = new String[6];
				while (resultset.next()) {
					row[0] = resultset.getString(1);
					row[1] = resultset.getString(2);
					row[2] = resultset.getString(3);
					row[3] = resultset.getString(4);
					row[4] = resultset.getString(5);
					row[5] = resultset.getString(6);
					// JDBC columns count from 1, so 7 is PROF_VALUE_EXTENDED.
					Blob blob = resultset.getBlob(7); // 0 index based 6th column
					// getBytes counts positions from 1, so this call reads the whole blob.
					byte[] blobBytes = (blob != null ? blob.getBytes(1, (int) blob.length()) : null);

					// Each record holds seven comma-separated fields, the six strings quoted with
					// their quotes doubled, as CSV, and null written as "". A quoted value may hold
					// commas and line breaks; the reader needs exactly 7 fields.
					rowStr = "";
					for (String s : row) {
						col = s;
						if (col == null) {
							col = "\"\"";
						} else {
							// Example: say "hi" becomes "say ""hi""". Null is written as "", so
							// null and empty strings both read back as empty on import.
							col = "\"" + col.replace("\"", "\"\"") + "\"";
						}
						rowStr += (rowStr.length() > 0 ? "," : "");
						rowStr += col;
					}
					// count numbers rows, not blobs, so each blob file in this folder gets its own
					// name, though the numbers can skip.
					blobFileName = createBlobFile(blobBytes, tmpDir, count);
					// A row without a blob ends in a bare trailing comma, which reads as an empty
					// field.
					rowStr += "," + (blobFileName != null ? "\"" + blobFileName + "\"" : "");
					out.write(rowStr);
					out.newLine();
					count++;
				}
			} catch (Exception e) {
				String strLog = "Exception";
				strLog += " <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e);
				// Rethrown after logging; the outer catch logs it once more and rethrows again.
				throw new RuntimeException(e);
			} finally {
				if (out != null) {
					out.close();
				}
				if (fstream != null) {
					fstream.close();
				}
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
		} catch (Exception e) {
			String strLog = " Exception";
			strLog += " <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Lists the export keys: one Badges_ key per category from CategoriesManager, then every
	 * DATA_CATS name, and refills categoriesNameIdMap to match. Example: name CATEGORY_SALES with
	 * id CATEGORY_SALES gives key Badges_Sales, mapped to $LANG.CATEGORY_SALES.
	 */
	public static synchronized ArrayList<String> getDataCategories() {
		ArrayList<String> returnList = new ArrayList<String>();
		String defaultCategoryPrefix = "CATEGORY_";
		categoriesNameIdMap.clear();

		JSONArray categories = CategoriesManager.getCategoryManager().getCategoriesInfo();
		for (int i = 0; i < categories.length(); i++) {
			try {
				JSONObject category = categories.getJSONObject(i);
				String name = category.getString("name");
				String id = category.getString("id");

				// The prefix is removed wherever it occurs, then only the first letter is
				// upper-cased; a one-letter name stays lower case.
				name = name.replaceAll(defaultCategoryPrefix, "");
				name = name.toLowerCase();
				if (name.length() > 1) {
					name = name.substring(0, 1).toUpperCase() + name.substring(1);
				}
				if (id.indexOf(defaultCategoryPrefix) == 0) {
					id = "$LANG." + id;
				}
				// The catch-all category gets no key of its own.
				if (id.equals("$LANG.CATEGORY_ALL"))
					continue;
				// Append a numeric suffix until the name is unique
				int numSuffix = 0;
				String tmpName = name;
				// Each suffix is appended to the previous attempt, not to the base name: for a
				// third Sales the attempts are Sales, Sales1 and Sales12.
				while (categoriesNameIdMap.containsKey(tmpName)) {
					numSuffix++;
					tmpName = tmpName + numSuffix;
				}
				name = tmpName;
				categoriesNameIdMap.put(name, id);
				returnList.add(BADGE_PREFIX + name);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Fixed categories always come after the badge keys.
		returnList.addAll(DATA_CATS);
		return returnList;
	}

	/**
	 * Returns a JSON array with {name, checked:false} for each export key, for the selection
	 * screen, or an empty string if building the JSON fails.
	 */
	public static String getExportOptions() {
		try {
			JSONArray options = new JSONArray();
			JSONObject option = null;
			boolean isDesignMode = Utils.isDesignMode();

			for (String key : getDataCategories()) {
				if (!isDesignMode && (RESTRICTED_KEYS.indexOf(key) != -1)) {
					continue;
				}
				option = new JSONObject();
				option.put("name", key);
				option.put("checked", false);
				options.put(option);
			}
			return options.toString();
		} catch (JSONException e) {
			log.logp(Level.SEVERE, clsName, "getExportOptions", "Exception <" + e.getLocalizedMessage() + ">", e);
			return "";
		}
	}

	/**
	 * Writes one blob to tmpDir as KudosBLOBs plus the padded count and returns the bare file name
	 * for the CSV. It returns null when tmpDir is unusable or the blob is null or empty, and the
	 * CSV row then ends with an empty seventh field.
	 */
	private static String createBlobFile(byte[] blobBytes, File tmpDir, int count) {
		String funcName = "createBlobFile";
		String blobFileName = null;
		if (tmpDir == null || !tmpDir.exists() || !tmpDir.canWrite()) {
			log.logp(Level.SEVERE, clsName, funcName, "Exception: tmpDir is not accessible");
			return blobFileName;
		} else if (blobBytes == null || blobBytes.length == 0) {
			return blobFileName;
		}

		try {
			FileOutputStream fstream = null;
			try {
				File blobFile = new File(tmpDir, BLOB_FILE_PREFIX + Utils.pad(count, 6));
				blobFile.getParentFile().mkdirs();
				blobFile.createNewFile();
				fstream = new FileOutputStream(blobFile);
				fstream.write(blobBytes);
				blobFileName = blobFile.getName();
				fstream.close();
			} catch (Exception e) {
				String strLog = " Exception";
				strLog += " <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e);
				throw new RuntimeException(e);
			} finally {
				if (fstream != null) {
					fstream.close();
				}
			}
		} catch (Exception e) {
			String strLog = "2. Exception";
			strLog += " <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
			throw new RuntimeException(e);
		}
		return blobFileName;
	}

	/**
	 * Unpacks the uploaded zip into KudosTmp under the profiles stats dir and imports it with
	 * uploadData. The folder is emptied first so files from an earlier import are not read, and it
	 * is deleted afterwards even if the import throws.
	 */
	public static String importZipFile(InputStream zipFile, boolean overwrite, String jsonOptions) throws IOException {
		final File kudosDir = new File(Utils.getProfilesStatsDirWAS());
		String strReturn = "";
		File kudosTmpDir = new File(kudosDir, "KudosTmp");

		try {
			if (kudosTmpDir.exists()) {
				FileUtils.cleanDirectory(kudosTmpDir);
			}
			Utils.unzip(zipFile, kudosTmpDir);
			strReturn = uploadData(kudosTmpDir, jsonOptions, overwrite);
		} finally {
			try {
				FileUtils.deleteDirectory(kudosTmpDir);
			} catch (IOException e) {
				log.logp(Level.WARNING, clsName, "importZipFile", "Exception:" + e.getLocalizedMessage());
			}
		}
		return strReturn;
	}

	/**
	 * Imports each selected folder's InsertDefaults file in one transaction and returns a summary
	 * made of $LANG keys and counts. It returns an empty string when the connection or an outer
	 * step fails.
	 */
	public static String uploadData(File uploadDir, String selectedJson, boolean overwrite) {
		String funcName = "uploadData";
		// Record types that do not trigger a rebuild of the category info; any other type sets
		// rebuildCategories.
		final List<String> catsToIgnore = Arrays.asList("MetricDefinition", "FilterDefinition", "KudosConfig",
				"KudosAdvancedConfig");
		String strReturn = "";
		if (selectedJson == null) {
			log.logp(Level.INFO, clsName, funcName,
					"No specific upload options selected. Uploading all contents of:" + uploadDir.getAbsolutePath());
			// With no selection, every subfolder of uploadDir is imported, because
			// getImportOptions returns an object mapping each folder name to true.
			selectedJson = getImportOptions(uploadDir, true, false);
		}
		try {
			Connection connection = null;
			try {
				connection = Utils.getConnection();
				// Autocommit is off so all rows commit together at the end; a failing row is
				// undone only back to its own savepoint.
				connection.setAutoCommit(false);
				String[] categories = getSelectedCategories(selectedJson);
				if (categories == null) {
					log.logp(Level.SEVERE, clsName, funcName,
							"Could not upload defaults: Exception: Category selection Str is null");
					return "$LANG.ERROR_UPLOADING_DEFAULTS";
				} else {
					int updateCount = 0;
					int totalInserts = 0;
					int totalAttempted = 0;
					boolean suppressNewsFeedForEngine = false;
					boolean rebuildCategories = false;
					for (int i = 0; i < categories.length; i++) {
						PreparedStatement statement = null;
						PreparedStatement ps = null;
						InputStream inputStream = null;
						DataInputStream in = null;
						BufferedReader br = null;
						FileInputStream fstream = null;
						try {
							String folderName = categories[i];
							File currentFolder = new File(uploadDir, folderName);
							// Skips names that resolve outside uploadDir, such as ../x, and names
							// that are not folders.
							if (!isInsideDir(uploadDir, currentFolder) || !currentFolder.isDirectory())
								continue;
							log.logp(Level.INFO, clsName, funcName, "Uploading folder :" + folderName);
							File file = new File(currentFolder, "InsertDefaults");
							if ((file == null) || (file.exists() == false) || (file.isFile() == false)
									|| (file.canRead() == false)) {
								log.logp(Level.SEVERE, clsName, funcName,
										"Cannot find data file InsertDefaults for folder:" + folderName);
								continue;
							}
							fstream = new FileInputStream(file);
							in = new DataInputStream(fstream);
							br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
							// Comma-separated and double-quote quoted, with no escape character,
							// so a quote inside a value is read only as a doubled quote, as the
							// export writes it.
							CSVReader csvReader = new CSVReader(br, ',', '"', CSVParser.NULL_CHARACTER);
							String[] items;
							String defType, defName, sql;
							int i1 = 0, j = 0;
							boolean hasBlob, thisOverwrite;
							File data = null;
							String blobName = null;
							String item;
							int delCount = 0;
							while ((items = csvReader.readNext()) != null) {
								// Counts every record read, including those rejected below, so
								// they are part of the ignored count reported at the end.
								totalAttempted++;
								Savepoint savepoint = null;
								try {
									i1++;
									// A row written without a blob (ending in ",") still reads
									// as 7 items, the last one empty, and is not rejected below.
									if (items.length != 7) {
										log.logp(Level.SEVERE, clsName, funcName,
												"Invalid data record :" + Arrays.toString(items)
												+ " Line Number :" + i1 + " FolderName :" + folderName);
										continue;
									}
									defType = items[0];
									defName = items[1];
									blobName = items[6];
									// An empty seventh field means no blob, and it also selects
									// the six-column insert below.
									hasBlob = (blobName.length() > 0);
									data = (hasBlob ? new File(currentFolder, blobName) : null);
									if (hasBlob) {
										// The blob name must resolve to a readable file inside
										// this folder.
										if (data == null || !isInsideDir(currentFolder, data) || !data.isFile()
												|| !data.canRead()) {
											log.logp(Level.SEVERE, clsName, funcName, "Cannot find blob file "
													+ blobName + " for folder:" + folderName);
											continue;
										}
									}
									// Set from the record type alone, even if the row fails later.
									rebuildCategories = (rebuildCategories || catsToIgnore.indexOf(defType) == -1);
									// Images always replace the existing row whatever its type.
									// Other records, without overwrite, delete only Default or
									// Deleted rows and leave any other row in place.
									thisOverwrite = overwrite || defType.equals("BadgeImage")
											|| defType.equals("CategoryImage");
									// Deleting the record from the table
									sql = "Delete From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = ?";
									sql += " AND PROF_PROPERTY_ID = ?";
									if (!thisOverwrite) {
										sql += " AND (PROF_DATA_TYPE = 'Default' OR PROF_DATA_TYPE = 'Deleted')";
									}

									log.logp(Level.INFO, clsName, funcName, "Deleting PROF_KEY/PROF_PROP_ID:" + defType
											+ "/" + defName);
									// Set before the delete, so a failed insert also undoes its
									// delete and the earlier row stays.
									savepoint = connection.setSavepoint();
									statement = connection.prepareStatement(sql);
									statement.setString(1, defType);
									statement.setString(2, defName);
									delCount = 0;
									delCount = statement.executeUpdate();
									updateCount += delCount;
									sql = "Insert Into EMPINST.PROFILE_EXTENSIONS "
											+ "(PROF_KEY, PROF_PROPERTY_ID, PROF_EXT_KEY, PROF_NAME, PROF_DATA_TYPE, PROF_VALUE";
									if (hasBlob) {
										sql += ", PROF_VALUE_EXTENDED";
									}
									sql += ") " + "values(?,?,?,?,?,?";
									if (hasBlob) {
										sql += ",?";
									}
									sql += ")";

									ps = connection.prepareStatement(sql);
									log.logp(Level.INFO, clsName, funcName, "Inserting Dataline:" + Arrays.toString(items));

									// Cells 0 to 5 fill the first six parameters; the seventh is
									// bound only when there is a blob, streamed from the side file
									// with its length.
									for (j = 0; j < items.length; j++) {
										if (j < 6) {
											item = items[j];
											ps.setString((j + 1), item);
										} else if (hasBlob) {
											inputStream = new FileInputStream(data);
											ps.setBinaryStream((j + 1), inputStream, (int) data.length());
										}
									}
									int insertCount = ps.executeUpdate();
									totalInserts += insertCount;
									// Only an inserted badge, metric or filter definition triggers
									// the upload marker after commit.
									if (insertCount > 0
											&& (defType.equals("BadgeDefinition")
													|| defType.equals("MetricDefinition")
													|| defType.equals("FilterDefinition"))) {
										suppressNewsFeedForEngine = true;
									}
									// Closed here so the file is released before the next row; the
									// finally block covers the failure path.
									if (inputStream != null) {
										inputStream.close();
										inputStream = null;
									}
								} catch (Exception e) {
									log.logp(Level.SEVERE, clsName, funcName,
											"Could not delete or insert record, exception:"
													+ e.getLocalizedMessage());
									if (savepoint != null) {
										// Undoes only this row's delete and insert; earlier rows
										// stay pending for the commit.
										connection.rollback(savepoint);
									}
								} finally {
									if (inputStream != null) {
										inputStream.close();
									}
									if (statement != null) {
										statement.close();
									}
									if (ps != null) {
										ps.close();
									}
								}
							}
						} catch (Exception e) {
							// A failure in one folder skips the rest of that folder's file, but
							// not the other folders.
							log.logp(Level.SEVERE, clsName, funcName,
									"For:" + "exception:" + e.getLocalizedMessage(), e);
						} finally {
							if (br != null)
								br.close();
							if (in != null)
								in.close();
							if (fstream != null)
								fstream.close();
						}
					}
					// Commits every row that was not rolled back to its savepoint, across all
					// folders.
					connection.commit();
					if (totalInserts > 0) {
						// Runs only after the commit, and only if something was inserted.
						if (rebuildCategories) {
							CategoriesManager.rebuildCategoriesInfo();
						}
						if (suppressNewsFeedForEngine) {
							EngineUtils.deleteDataUploadedRequest();
							// Calls EngineUtils.deleteDataUploadedRequest, then adds a fresh
							// KudosDefaultsUploaded row on a connection of its own.
							insertDataUploadedRequest();
						}
					}
					strReturn += "$LANG.NUM_RECORDS_UPDATED : " + totalInserts;
					// Example: 7 records read and 5 inserted report 5 updated and 2 ignored.
					strReturn += "\n$LANG.NUM_RECORD_IGNORED : " + (totalAttempted - totalInserts);
					strReturn += "\n$LANG.CHANGES_VISIBLE_ON_REFRESH.";
				}
			} catch (Exception e) {
				log.logp(Level.SEVERE, clsName, funcName,
						"1. Could not upload data, exception:" + e.getLocalizedMessage(), e);
			} finally {
				if (connection != null)
					connection.close();
			}
		} catch (SQLException e) {
			log.logp(Level.SEVERE, clsName, funcName,
					"2. Could not upload data, exception:" + e.getLocalizedMessage(), e);
		}
		return strReturn;
	}

	/**
	 * Turns a selection object into the keys to process: true selects, false skips, and a value
	 * that is not a boolean counts as selected. Example:
	 * {"Thanks":true,"Images":false,"Config":"x"} yields Thanks and Config. Null input returns
	 * null, and unparseable JSON returns an empty array.
	 */
	private static String[] getSelectedCategories(String selectJson) {
		String funcName = "getSelectedCategories";
		if (selectJson == null)
			return null;
		String[] returnArr = null;

		try {
			JSONObject selectObj = new JSONObject(selectJson);
			Iterator<String> keys = selectObj.keys();
			ArrayList<String> selectList = new ArrayList<String>();
			while (keys.hasNext()) {
				String key = keys.next();
				boolean selected = false;
				try {
					selected = selectObj.getBoolean(key);
				} catch (JSONException e) {
					// String value
					selected = true;
				}
				if (selected) {
					selectList.add(key);
				}
			}
			returnArr = new String[selectList.size()];
			returnArr = selectList.toArray(returnArr);
			return returnArr;
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, "Exception:" + e.getLocalizedMessage(), e);
		}
		return new String[0];
	}

	/**
	 * Lists the subfolders of dir, each with defaultBoo as its checked state. The result is either
	 * an array of {name, checked} entries or one object keyed by folder name, which is the form
	 * getSelectedCategories reads. A missing or unreadable dir gives an empty array or object.
	 */
	public static String getImportOptions(File dir, boolean defaultBoo, boolean returnArray) {
		// display only those options that are available in the zipped file
		String funcName = "getImportOptions";
		JSONArray contentArr = new JSONArray();
		JSONObject contentObj = new JSONObject();

		try {
			if (!dir.exists() || !dir.canRead() || !dir.isDirectory()) {
				// Return empty for getting default
			} else {
				File[] files = dir.listFiles();
				for (File file : files) {
					if (file.isDirectory()) {
						String name = file.getName();
						if (returnArray) {
							JSONObject content = new JSONObject();
							content.put("name", name);
							content.put("checked", defaultBoo);
							contentArr.put(content);
						} else {
							contentObj.put(name, defaultBoo);
						}
					}
				}
			}
		} catch (Exception e) {
			log.logp(Level.SEVERE, clsName, funcName, "Exception:" + e.getLocalizedMessage(), e);
		}
		return (returnArray ? contentArr.toString() : contentObj.toString());
	}

	/**
	 * Adds a KudosDefaultsUploaded row whose value is the current time in milliseconds, on a
	 * connection closed afterwards; failures are only logged.
	 */
	private static void insertDataUploadedRequest() {
		String funcName = "insertDefaultsUploadedRequest";
		try {
			Connection connection = null;
			Statement statement = null;
			try {
				connection = Utils.getDataSource().getConnection();
				statement = connection.createStatement();
				String sql = "Insert Into EMPINST.PROFILE_EXTENSIONS " + "(PROF_KEY, PROF_PROPERTY_ID, PROF_VALUE) "
						+ "Values ('KudosDefaultsUploaded','KudosDefaultsUploaded','" + System.currentTimeMillis() + "')";
				statement.executeUpdate(sql);
			} catch (Exception e) {
				String strLog = " Exception";
				strLog += " <" + e.getLocalizedMessage() + ">";
				log.logp(Level.SEVERE, clsName, funcName, strLog, e);
			} finally {
				if (statement != null) {
					statement.close();
				}
				if (connection != null) {
					connection.close();
				}
			}
		} catch (SQLException e) {
			String strLog = "2.Exception";
			strLog += " <" + e.getLocalizedMessage() + ">";
			log.logp(Level.SEVERE, clsName, funcName, strLog, e);
		}
	}

	/**
	 * True only when the file's canonical path lies below baseDir. The appended separator rejects
	 * baseDir itself and a sibling such as KudosTmp2 when the base is KudosTmp.
	 */
	private static boolean isInsideDir(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}
}
