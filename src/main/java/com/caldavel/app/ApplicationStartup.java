/*
 * Rebuilds the web application's customisable resources once at servlet start, then starts the
 * shared services. init first refreshes language files, properties and images. Each step copies a
 * default directory over its live directory and then overlays anything found under the profiles
 * stats directory that Utils returns. Language .js files and .js property files are merged into
 * the defaults rather than replaced. Only after these copies does init log version data, run the
 * EngineUtils badge deletions, store paths through Utils.setValue, publish servletInstance and
 * create the OAuth client. Exceptions inside the copy steps are logged and do not stop startup.
 */
package com.caldavel.app;

import com.caldavel.engine.EngineUtils;
import com.caldavel.properties.KudosProperties;
import com.caldavel.utils.OAuth;
import com.caldavel.utils.Utils;
import com.caldavel.utils.Utils4;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Initialises application and copies customisable resource files from the default directories,
 * merging in customisations from the profiles stats directory
 *
 */
public class ApplicationStartup extends HttpServlet implements Servlet {

    private static final long serialVersionUID = 1L;

    protected final String clsName = getClass().getSimpleName();
    protected final Logger log = Logger.getLogger(getClass().getName());
    /**
     * Static, so every caller sees one instance; it stays null until init has got past
     * saveWASVariables.
     */
    public static ApplicationStartup servletInstance = null;

    public ApplicationStartup() {
    }

    /**
     * Copies customised resources and initialises the application
     */
    public void init() throws ServletException {
        final String funcName = "init";
        super.init();

        // The three resource copies run before every other startup step, and each catches its own
        // exceptions so a failed copy does not block the next.
        copyLanguageFiles();
        copyPropFiles();
        copyImageFiles();
        // optString and optInt yield "" and 0 for missing keys, so an incomplete version object
        // only affects the log text.
        JSONObject connVerInfo = Utils.getConnsVersionInfo();

        log.logp(Level.INFO, clsName, funcName, "Initialising Application. Kudos version:"+Utils.getRelease()
            +". Connections Version Info - releaseVer/dbSchemaVer:"+connVerInfo.optString("releaseVer")+"/"+connVerInfo.optInt("dbSchemaVer")
            +". DBProductName:"+Utils.getDbName());

        EngineUtils.deleteDecertifiedBadges();
        EngineUtils.deleteRankBadges();
        saveWASVariables();
        servletInstance = this;
        Utils.setAppTimestamp();
        OAuth.createOAuthClient();
    }

    /**
     * Copies defaultImages over /images, then copies KudosImages on top. A custom file with the
     * same name overwrites the default, and images with no custom counterpart keep the default
     * version.
     */
    private void copyImageFiles() {
        final String funcName = "copyImageFiles";
        try {
            File destDir = new File(getServletContext().getRealPath("/images"));
            File sourceDir = new File(getServletContext().getRealPath("/defaultImages"));
            FileUtils.copyDirectory(sourceDir, destDir);

            // A null path means no customisation is configured, so only the defaults are copied.
            String customisationPath = Utils.getProfilesStatsDirWAS();
            if (customisationPath != null) {
                String sep = File.separator;
                customisationPath += sep+"KudosImages";
                sourceDir = new File(customisationPath);
                // A missing or unreadable custom directory is skipped without a log entry.
                if (sourceDir.isDirectory() && sourceDir.canRead()) {
                    log.logp(Level.INFO, clsName, funcName, "copying custom image files from "+customisationPath);
                    FileUtils.copyDirectory(sourceDir, destDir);
                }
            }

        } catch (Exception e) {
            log.logp(Level.SEVERE, clsName, funcName, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Refreshes lang/nls from defaultLang, then applies KudosStrings. Top-level files are merged
     * into the same-named file in lang/nls and into existing locale copies. Subdirectories are
     * held back and merged afterwards into the matching locale directory only. For example,
     * KudosStrings/app.js and KudosStrings/de/app.js both reach lang/nls/de/app.js, with the de
     * file mixed in second.
     */
    private void copyLanguageFiles() {
        final String funcName = "copyLanguageFiles";
        try {
            File destDir = new File(getServletContext().getRealPath("/lang/nls"));
            File sourceDir = new File(getServletContext().getRealPath("/defaultLang"));
            FileUtils.copyDirectory(sourceDir, destDir);

            String customisationPath = Utils.getProfilesStatsDirWAS();

            if (customisationPath != null) {
                String sep = System.getProperty("file.separator");
                customisationPath += sep+"KudosStrings";
                sourceDir = new File(customisationPath);
                ArrayList<File> specificCustomDirs = new ArrayList<File>();
                if (sourceDir.isDirectory() && sourceDir.canRead()) {
                    log.logp(Level.INFO, clsName, funcName, "copying lang files from "+customisationPath);
                    for (File fileEntry : sourceDir.listFiles()) {
                        String fileEntryName = fileEntry.getName();
                        if (fileEntry.isDirectory() && fileEntry.canRead()) {
                            specificCustomDirs.add(fileEntry);
                        } else if (fileEntryName.indexOf(".js") != -1) {
                            mixinLanguageFile(fileEntry, destDir, true);
                        }
                    }
                    mixinSpecificLanguageFiles(specificCustomDirs, destDir);
                }
            }
        } catch (Exception e) {
            log.logp(Level.SEVERE, clsName, funcName, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Merges each readable file of a locale-specific custom directory into baseDestDir/<dirName>
     * alone, because isBaseFile is false.
     */
    private void mixinSpecificLanguageFiles(ArrayList<File> customisedDirs, File baseDestDir) {
        for (File customDir : customisedDirs) {
            String dirName = customDir.getName();
            for (File customFile : customDir.listFiles()) {
                if (customFile.canRead()) {
                    File destDir = new File(baseDestDir, dirName);
                    // Proceeds if the target is a readable directory, or if nothing exists there
                    // and mkdir creates it. mkdir makes one level only, and a plain file of that
                    // name causes the custom file to be skipped.
                    if ((destDir.isDirectory() && destDir.canRead()) || ( !destDir.exists() && destDir.mkdir())) {
                        mixinLanguageFile(customFile, destDir, false);
                    }
                }
            }
        }
    }

    /**
     * Reads the custom file as UTF-8 and gathers the target files. Each target is read, combined
     * with Utils.mixJSObjects(original, custom) and rewritten in full. A blank custom file changes
     * nothing.
     */
    private void mixinLanguageFile(File fileEntry, File destDir, boolean isBaseFile) {
        final String funcName = "copyLanguageFiles";
        String fileEntryName = fileEntry.getName();
        StringWriter writer = new StringWriter();
        // This is the writer's own backing buffer, so setLength(0) empties the writer and lets one
        // StringWriter be reused for every file read.
        StringBuffer writerBuffer = writer.getBuffer();

        try {
            InputStream customFileStream = new FileInputStream(fileEntry);
            try {
                IOUtils.copy(customFileStream, writer, "UTF-8");
            } finally {
                customFileStream.close();
            }
            String customFileStr = writer.toString();
            if (customFileStr.trim().length() == 0) {
                log.logp(Level.INFO, clsName, funcName, "No content found in file. Aborting customisaion Import:"+fileEntryName);
                return;
            }

            ArrayList<File> origFiles = new ArrayList<File>();
            File originalFile = new File(destDir, fileEntryName);
            // canWrite is false for a file that does not exist. createNewFile then makes an empty
            // target for the custom content. An existing read-only file makes createNewFile return
            // false, so it is left out.
            if (originalFile.canWrite() || originalFile.createNewFile()) {
                origFiles.add(originalFile);
            }

            // Base customisations also reach each readable locale subdirectory that already holds
            // a writable same-named file; no new locale copies are created.
            if (isBaseFile) {
                for (File dir : destDir.listFiles()) {
                    if (dir.isDirectory() && dir.canRead()) {
                        File langFile = new File(dir, fileEntryName);
                        if (langFile.canWrite()) {
                            origFiles.add(langFile);
                        }
                    }
                }
            }

            for (File origFile : origFiles) {
                InputStream origFileStream = new FileInputStream(origFile);
                writerBuffer.setLength(0);
                try {
                    IOUtils.copy(origFileStream, writer, "UTF-8");
                } finally {
                    origFileStream.close();
                }

                String sourceJSStr = writer.toString();
                sourceJSStr = Utils.mixJSObjects(sourceJSStr, customFileStr);
                // An empty mix result is treated as a parse failure. It ends the whole method, so
                // any remaining targets keep their old content.
                if (sourceJSStr.length() == 0) {
                    log.logp(Level.SEVERE, clsName, "mixLanguageFiles", "Exception : Invalid Syntax in File: "+origFile.getName());
                    return;

                } else {
                    // append is false, so the file is truncated and fully replaced by the merged
                    // text.
                    Writer fileOut = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(origFile, false), "UTF-8"));
                    try {
                        fileOut.write(sourceJSStr);
                    } finally {
                        fileOut.close();
                    }
                }
            }
        } catch (Exception e) {
            log.logp(Level.SEVERE, clsName, funcName, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Refreshes the properties package directory from defaultProperties, then handles each
     * KudosProperties entry in its own try so one bad file does not stop the rest. Entries with no
     * readable default are copied as they are. A .properties file is merged key by key, and a .js
     * file is deep-merged as JSON.
     */
    private void copyPropFiles() {
        final String funcName = "copyPropFiles";
        try {
            File destDir = new File(getServletContext().getRealPath("/WEB-INF/classes/com/caldavel/properties"));
            File sourceDir = new File(getServletContext().getRealPath("/defaultProperties"));
            FileUtils.copyDirectory(sourceDir, destDir);

            String customisationPath = Utils.getProfilesStatsDirWAS();
            if (customisationPath != null) {
                String sep = System.getProperty("file.separator");
                customisationPath += sep+"KudosProperties";
                sourceDir = new File(customisationPath);
                if (sourceDir.isDirectory() && sourceDir.canRead()) {
                    log.logp(Level.INFO, clsName, funcName, "copying prop files from "+customisationPath);
                    for (File fileEntry : sourceDir.listFiles()) {
                        String fileEntryName = fileEntry.getName();
                        try {
                            File propFile = new File(destDir, fileEntryName);
                            // An existing target whose custom entry is neither a readable
                            // .properties file nor a .js file is left untouched.
                            if (propFile.exists() && propFile.canRead()) {
                                if ( !fileEntry.isDirectory() && fileEntry.canRead() && fileEntryName.endsWith(".properties") ) {
                                    Properties defaultProps = Utils.getProperties(fileEntryName, true);
                                    if (defaultProps != null) {
                                        Properties customProps = new Properties();
                                        FileInputStream in = new FileInputStream(fileEntry);
                                        try {
                                            customProps.load(in);
                                        } finally {
                                            in.close();
                                        }

                                        for (Map.Entry<Object, Object> prop : customProps.entrySet()) {
                                            // Custom values override the defaults and default-only
                                            // keys survive. For example, default a=1,b=2 plus
                                            // custom b=3 is stored as a=1,b=3.
                                            defaultProps.setProperty((String)prop.getKey(), (String)prop.getValue());
                                        }
                                        FileOutputStream out = new FileOutputStream(propFile);
                                        try {
                                            // store rewrites the whole file with this header and a
                                            // timestamp line, so comments and key order from the
                                            // default file are not kept.
                                            defaultProps.store(out, "Customised properties as of:"+new Date().toString());
                                        } finally {
                                            out.close();
                                        }
                                    } else {
                                        // For files with no default props, just overwrite contents with customised
                                        FileUtils.copyFile(fileEntry, new File(destDir, fileEntryName));
                                    }
                                } else if (fileEntryName.endsWith(".js")) {
                                    String customJsonStr = Utils.getFileContent(fileEntry);
                                    customJsonStr = (customJsonStr == null)?"":customJsonStr;
                                    // The relative name resolves against KudosProperties' package,
                                    // the same com/caldavel/properties path that destDir mirrors.
                                    InputStream inputstream = KudosProperties.class.getResourceAsStream(fileEntryName);
                                    StringWriter origWriter = new StringWriter();
                                    try {
                                        IOUtils.copy(inputstream, origWriter, "UTF-8");
                                    } finally {
                                        inputstream.close();
                                    }
                                    String origJsonStr = origWriter.toString();
                                    customJsonStr = Utils.cleanJSONStr(customJsonStr);
                                    origJsonStr = Utils.cleanJSONStr(origJsonStr);

                                    Object customJson = null;
                                    Object origJson = null;
                                    // The array form is used only when both texts start with "[".
                                    // Otherwise both are parsed as objects. For an array default
                                    // with an object customisation, new JSONObject on the array
                                    // text throws, and the exception is logged with origJson still
                                    // null.
                                    boolean isArray = (origJsonStr.startsWith("[") && customJsonStr.startsWith("["));
                                    try {
                                        if (isArray) {
                                            customJson = new JSONArray(customJsonStr);
                                            origJson = new JSONArray(origJsonStr);
                                        } else {
                                            customJson = new JSONObject(customJsonStr);
                                            origJson = new JSONObject(origJsonStr);
                                        }
                                    } catch (JSONException e) {
                                        log.logp(Level.SEVERE, clsName, funcName, "Exception: ParseError | isArray :"+isArray+" | fileName:"+fileEntryName+"\n"+e.getLocalizedMessage(), e);
                                    }
                                    origJson = Utils4.mixJSONObjectArrayInDepth(origJson, customJson);

                                    URL jsFileUrl = KudosProperties.class.getResource(fileEntryName);
                                    // Going through toURI decodes escaped characters such as %20
                                    // before the path is used as a file name.
                                    File origFile = new File(jsFileUrl.toURI().getPath());
                                    Writer fileOut = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(origFile, false), "UTF-8"));
                                    try {
                                        fileOut.write(origJson.toString());
                                    } finally {
                                        fileOut.close();
                                    }
                                }
                            } else {
                                FileUtils.copyFile(fileEntry, new File(destDir, fileEntryName));
                            }
                        } catch (Exception e) {
                            log.logp(Level.SEVERE, clsName, funcName,
                                "FileName:"+fileEntryName+" | "+e.getLocalizedMessage(), e);
                        }
                    }
                }
            } // (customisationPath != null
        } catch (Exception e) {
            log.logp(Level.SEVERE, clsName, funcName, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Stores the profiles stats path as returned, which may be null, and the KUDOS_ANALYTICS_DIR
     * variable with null replaced by "".
     */
    private void saveWASVariables() {
        Utils.setValue("KudosProfilesStatsPath", Utils.getProfilesStatsDirWAS());

        String analyticsPath = Utils.getWASVariable("KUDOS_ANALYTICS_DIR");
        Utils.setValue("KudosAnalyticsPath", (analyticsPath==null)?"":analyticsPath);
    }

}
