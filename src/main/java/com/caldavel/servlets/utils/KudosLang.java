package com.caldavel.servlets.utils;

import com.caldavel.engine.BadgeEngine;
import com.caldavel.utils.ClearMapProp;
import com.caldavel.utils.ConfigManager;
import com.caldavel.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet retrieves the Kudos Language file.
 * Files are read from the lang/nls directory; locale specific files
 * are mixed over the default language file.
 */
public class KudosLang extends HttpServlet implements Servlet {
	private static final long serialVersionUID = 1L;
	private static final String clsName = "Kudos_KudosLang";

	private static final Logger log = Logger.getLogger("com.caldavel.servlets.utils.KudosLang");
	
	public static final String DEFAULT_FILE_NAME 		= "UserInterfaceLang.js";
	/**
	 * langFiles is keyed "fileName_locale" and may hold null when no locale file exists;
	 * defaultLangFiles is keyed by file name and has no expiry.
	 */
	private static HashMap <String,String> langFiles 	= null;
	private static HashMap <String,String> defaultLangFiles= null;
	private static String langDir 						= null;
	private static Timer cacheTimer 					= null;
	/**
	 * 1000 * 60 * 60 = 3,600,000 ms per entry.
	 */
	private static final int CACHE_LIMIT				= 60; // minutes
	
    public void init() throws ServletException {
        super.init();
    }
	
    public void destroy() {
        super.destroy();
        // Cancelling stops any clear tasks still pending for cached entries.
        if (cacheTimer != null) {
        	cacheTimer.cancel();
        	cacheTimer.purge();
        }
    }
    
	/**
	 * Used when invoked as POST 
	 * @see doGet
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	/**
	 * If the lang file is valid (name + locale), returns it as a javascript response.
	 * Sends 400 if the file name is not valid and 404 if the file could not be retrieved.
	 * 
	 * @see doPost
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The request encoding must be set before the first getParameter call to take effect.
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		String fileName = request.getParameter("File");
		String locale 	= request.getParameter("Locale");
		if (fileName == null)
			fileName = DEFAULT_FILE_NAME;
		
		if (!validFileName(fileName)) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid language file: "+fileName);
			return;
		}
		
		if (locale == null)
			locale = ConfigManager.getLocale();

		try {
			String langStr = getLangFile(fileName, locale);

			//calculate returned result
			response.setDateHeader("Last-Modified", Utils.getAppTimestamp().getTimeInMillis());
			// 2592000 seconds is 30 days.
			response.setHeader("Cache-Control", "public,max-age=2592000,s-maxage=2592000");

			//send back reply
			response.setContentType("application/javascript");
			// The length counts UTF-8 bytes, not chars; "é" is one char but two bytes.
			response.setContentLength(langStr.getBytes("UTF-8").length);
			PrintWriter printwriter = response.getWriter();
			printwriter.write(langStr);
			printwriter.flush();
			printwriter.close();	
		}
		catch (Exception e) {
			log.logp(Level.SEVERE,clsName,"doGet","Exception:",e);
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "Error retrieving file | Name/Locale: "+fileName+"/"+locale);
		}

	}

	/**
	 * Check that the fileName does not contain /, \ or .. and ends with .js or .json
	 * @param fileName
	 */
	private boolean validFileName(String fileName) {
		// This rejects any "/", "\" or "..", so "../x.js" fails while "a.b.js" passes.
		if (Pattern.compile("\\/|\\\\|\\.\\.").matcher(fileName).find())
			return false;
		if (!(fileName.endsWith(".js") || fileName.endsWith(".json")))
			return false;
		
		return true;
	}
	
	/**
	 * it gets the language file. Every file is cached for CACHE_LIMIT minutes.
	 * @param fileName
	 * @param locale
	 * @throws IOException
	 */
	public static String getLangFile(String fileName, String locale) throws IOException {
		
		synchronized (KudosLang.class) {
			if (langFiles == null)
				langFiles = new HashMap <String,String> ();
		}
		
		// A missing locale becomes "null" in the key, for example "UserInterfaceLang.js_null".
		String fileKey = new StringBuilder(String.valueOf(fileName)).append("_").append(locale).toString();
			
		// containsKey is used instead of a null check so that a cached null skips the file system
		// until the entry is cleared.
		String content;
		synchronized (langFiles) {
		if (!langFiles.containsKey(fileKey)) {
			langFiles.put(fileKey, getLangFileFromFS(fileName, locale));
			// One task is scheduled per newly cached key, to run CACHE_LIMIT minutes later.
			getCacheTimer().schedule(new ClearMapProp(langFiles, fileKey), 1000 * 60 * CACHE_LIMIT);
		}
		
		content = langFiles.get(fileKey);
		}
		// This falls back to the default file, which can itself be null.
		if (content == null)
			content = getDefaultLangFile(fileName);
		
		return content;
	}
	
	private static Timer getCacheTimer() {
		if (cacheTimer == null)
			cacheTimer = new Timer();
		
		return cacheTimer;
	}
	
	/**
	 * Retrieves the lang file from the file system. The lang/nls directory has a
	 * subdirectory for each language; the file of the base locale (e.g. lang/nls/en)
	 * and the file of the full locale (e.g. lang/nls/en-us) are mixed over the default file.
	 * Returns null if neither locale file exists.
	 *  
	 * @param fileName
	 * @param locale - it expected a locale format like "en-us"
	 * @throws IOException
	 */
	public static String getLangFileFromFS(String fileName, String locale) throws IOException {
		String strReturn = null;
		// "en-us" becomes "en", and "en" stays "en".
		String baseLocale = locale.indexOf("-")!=-1 ? locale.substring(0,locale.indexOf("-")) : locale;

		String sep = System.getProperty("file.separator");
		
		// The locale comes from the request unvalidated, so each resolved file is checked with
		// isInLangDir before it is read.
		File baseLocaleFile = new File(getLangDir()+sep+baseLocale, fileName);
		File localeFile 	= new File(getLangDir()+sep+locale, fileName);
		
		String localeStr 	= isInLangDir(localeFile) && localeFile.canRead() 		? Utils.getFileContent(localeFile) : "";
		String baseLocaleStr = isInLangDir(baseLocaleFile) && baseLocaleFile.canRead() ? Utils.getFileContent(baseLocaleFile) : "";

		localeStr		= localeStr == null 	? "" : localeStr;
		baseLocaleStr 	= baseLocaleStr == null ? "" : baseLocaleStr;
		
		// When neither locale file has content, this returns null and the caller falls back to the
		// default file.
		if (baseLocaleStr.length()>0 || localeStr.length()>0) {
			String defaultStr = getDefaultLangFile(fileName);
			// The files are layered in order: default, base locale, then full locale.
			strReturn = Utils.mixJSObjects(defaultStr, baseLocaleStr);
			strReturn = Utils.mixJSObjects(strReturn, localeStr);
		}
		
		return strReturn;
	}
	
	
	/**
	 * Gets the default language file from the lang/nls directory, cached per file name.
	 * @param fileName
	 * @throws IOException
	 */
	private static synchronized String getDefaultLangFile(String fileName) throws IOException {
		if (defaultLangFiles==null)
			defaultLangFiles = new HashMap <String,String>();
		
		// A missing default is not cached, so every call reads again and logs again.
		if (!defaultLangFiles.containsKey(fileName)) {
			File defaultFile = new File(getLangDir(), fileName);
			String defaultLang = Utils.getFileContent(defaultFile);
			if (defaultLang == null)
				log.logp(Level.SEVERE, clsName, "getDefaultLangFile", "Unable to find defaultLangFile:"+fileName);
			else
				defaultLangFiles.put(fileName,defaultLang);
		}
		
		return defaultLangFiles.get(fileName);
	}
	
	
	private static boolean isInLangDir(File file) throws IOException {
		String base = new File(getLangDir()).getCanonicalPath();
		String path = file.getCanonicalPath();
		// Canonical paths resolve ".." and links; appending the separator rejects siblings such as
		// "nls2" as well as the directory itself.
		return path.startsWith(base + File.separator);
	}
	
	private static String getLangDir() {
		if (langDir == null)
			langDir = BadgeEngine.servletInstance.getServletContext().getRealPath("/lang/nls");
		return langDir; 
	}
	
}
