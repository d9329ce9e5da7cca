package com.caldavel.servlets.utils;

import com.caldavel.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceJS extends HttpServlet implements Servlet
{
	private static final long serialVersionUID = 1L;
	private static final String clsName = "Kudos_ResourceJS";

	private static final Logger log = Logger.getLogger(ResourceJS.class.getName());
	private static final String JAVASCRIPT_DEPENDENCIES_FILE = "js-dependencies.json";
	private static final String CLASS_MAPPINGS_PROPERTIES_FILE = "class-mappings.properties";

	private static final String DEPENDENCIES_KUDOS = "kudos";
	private static final String DEPENDENCIES_DOJO = "dojo";

	private static final String RESPONSE_HEADER_MANAGER_FILE = "WEB-INF/response-header-manager.xml";

	private Properties mappings = null;
	private JSONObject dependencies = null;
	private Long appLastModified = null;
	private HashMap<String, String> resourceCache;
	private static String fallbackHostName;

    @Override
	public void init() throws ServletException
    {
	   super.init();
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
		doGet(request, response);
    }

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");

		//check if cached file has expired
		if (!hasHeaderExpired(request))
		{
			response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
			return;
		}
		
		String widgetId = request.getParameter("id");
		String resourcesStr = "";
		fallbackHostName = request.getServerName();
		try
		{
			if (widgetId != null)
			{
				boolean includeDojoMain = Boolean.parseBoolean(request.getParameter("includeDojoMain"));
				resourcesStr = getDependencies(widgetId, request.isSecure(), includeDojoMain);
			}
			else
			{
				resourcesStr = getResourcesFromUrl(request);
			}
		}
		catch(IOException e)
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		response.setDateHeader("Last-Modified", getAppLastModified());
		response.setContentType("text/javascript");
		response.setContentLength(resourcesStr.getBytes("UTF-8").length);
		PrintWriter printwriter = response.getWriter();
		printwriter.write(resourcesStr);
		printwriter.flush();
		printwriter.close();
		log.logp(Level.FINEST, clsName, "doGet", new StringBuilder("Widget ID: ").append(widgetId).append(", Response:\n").append(resourcesStr).toString());
	}

	/**
	 * splits the file into multple files to for loading
	 * @param request
	 * @return combined file
	 * @throws IOException
	 */
	private String getResourcesFromUrl(HttpServletRequest request) throws IOException
	{
		String pathInfo = request.getPathInfo();

		if (pathInfo == null)
			throw new FileNotFoundException("No file parameters found in request");

		//get rid of the "/" at the beginning
		String requestedFile = pathInfo.substring(1);

		//Replace "/" with "," as a delimiter
		Pattern regex = Pattern.compile("(\\.[^/]*)/");
		Matcher regexMatcher = regex.matcher(requestedFile);
		try
		{
			requestedFile = regexMatcher.replaceAll("$1,");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return getCombinedFile(requestedFile.split(","));
	}

	/**
	 * If the user's response header has expired of it not found, return true
	 * @param request
	 * @return true/false
	 */
	private boolean hasHeaderExpired(HttpServletRequest request)
	{
		if (getAppLastModified() / 1000 > request.getDateHeader("If-Modified-Since") / 1000)
			return true;
		return false;
	}

	/**
	 * First load from the response header manager file, otherwise use the instance variable
	 * @return Application Server Lastest Modified Date
	 */
	private Long getAppLastModified()
	{
		if (appLastModified == null)
		{
			File file = new File(getServletContext().getRealPath(RESPONSE_HEADER_MANAGER_FILE));
			if (file.exists() && file.canRead())
				appLastModified = file.lastModified();
			else
				appLastModified = System.currentTimeMillis();
		}
		return appLastModified;
	}

	/**
	 * Gets the contents of the files requested and returns the String contents
	 * of the combined file
	 * @param fileList
	 * @return combined file
	 * @throws IOException
	 */
	private String getCombinedFile(String[] fileList) throws IOException
	{
		String funcName = "getCombinedFile";

		StringBuilder builder = new StringBuilder();
		for (String filePath : fileList)
		{
			File file = new File(getServletContext().getRealPath(new StringBuilder("/scripts/").append(filePath).toString()));

			if (file != null && isInScriptsFolder(file) && file.exists() && file.canRead())
			{
				//read the contents from the file
				String fileContent = FileUtils.readFileToString(file, "UTF-8");
				builder.append(fileContent);
				builder.append("\n");
			}
			else
			{
				log.logp(Level.INFO, clsName, funcName, new StringBuilder("File Not Found: ").append(filePath).toString());
			}
		}
		return builder.toString();
	}

	private boolean isInScriptsFolder(File file) throws IOException
	{
		String basePath = getServletContext().getRealPath("/scripts");
		if (basePath == null)
			return false;
		String base = new File(basePath).getCanonicalPath();
		return file.getCanonicalPath().startsWith(base + File.separator);
	}
	
	public String getDependencies(String kudosWidgetId, boolean isSecure, boolean includeDojoMain) throws FileNotFoundException
	{
		String funcName = "getDependencies";
		HashMap<String, String> cache = getResourceCache();
		String resourceStr;
		synchronized (cache)
		{
			resourceStr = cache.get(kudosWidgetId); //Currently, the cache on resourceCache never flushes
		}
		if (resourceStr == null)
		{
			LinkedHashSet<String> kudosArray = getKudosDependencies(kudosWidgetId);
			ArrayList<String> dojoArray = getDojoDependencies(kudosArray);

			StringBuilder dojoScripts = new StringBuilder();
			String kudosScripts = "";
			boolean usedRequestHost = false;

			if (dojoArray.size() > 0 || includeDojoMain)
			{
				String[] dojoUrls = buildDojoUrl(dojoArray, isSecure, includeDojoMain);
				String configuredUrl = Utils.getAppUrl("common_resources", isSecure);
				usedRequestHost = configuredUrl.startsWith("http:///") || configuredUrl.startsWith("https:///");

				try
				{
					for (String dojoUrl : dojoUrls)
					{
						String script = null;
						try
						{
							script = getScriptsRegardlessOfSecurity(dojoUrl, isSecure);
						}
						catch(IOException e)
						{
							//Either the Connection Url has changed because the server moved, the environment hasn't been properly configured, or there is an issue loading the resource on the server
							String serverName = null;
							if (!dojoUrl.contains(fallbackHostName) && dojoUrl.contains((serverName = Utils.getServerNameFromDB())))
							{
								String dojoFallbackUrl = dojoUrl.replaceFirst(serverName, fallbackHostName);
								usedRequestHost = true;
								log.logp(Level.WARNING, clsName, funcName, new StringBuilder("Load failure from URL: '").append(dojoUrl).append("'\n")
										.append("Attempting URL: '").append(dojoFallbackUrl).append("'\n")
										.append("This warning normally occurs when your environment URL changes. Please open the Settings tab of the Badges Configurator and restart Kudos.").toString(),e);
								script = getScriptsRegardlessOfSecurity(dojoFallbackUrl, isSecure);
							}
							else
							{
								dojoScripts = null;
								log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("DojoScripts from URL:'").append(dojoUrl).append("' | ").append(e.getLocalizedMessage()).toString(),e);
								break;
							}
						}
						if (script != null)
							dojoScripts.append(script);
					}
				}
				catch(IOException e)
				{
					dojoScripts = null;
					log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("DojoScripts from URL:'").append(StringUtils.join(dojoUrls, ",")).append("' | ").append(e.getLocalizedMessage()).toString(),e);
				}
			}

			if (kudosArray.size() > 0)
			{
				String[] kudosFilesArr = getKudosFilePaths(kudosArray);
				log.logp(Level.FINE, clsName, funcName, new StringBuilder("KudosScripts: ").append(StringUtils.join(kudosFilesArr, ",")).toString());

				try
				{
					kudosScripts = getCombinedFile(kudosFilesArr);
				}
				catch(IOException e)
				{
					log.logp(Level.SEVERE, clsName, funcName, new StringBuilder("KudosScripts: ").append(StringUtils.join(kudosFilesArr, ",")).append(" | ").append(e.getLocalizedMessage()).toString(),e);
					kudosScripts = null;
				}
			}

			resourceStr = (dojoScripts != null ? dojoScripts : "") + "\n\n\n" + (kudosScripts != null ? kudosScripts : "");

			if (dojoScripts != null && kudosScripts != null && !usedRequestHost)
			{
				synchronized (cache)
				{
					cache.put(kudosWidgetId, resourceStr);
				}
			}
		}
		return resourceStr;
	}

	private String getScriptsRegardlessOfSecurity(String dojoUrl, boolean isSecure) throws IOException
	{
		String funcName = "getScriptsRegardlessOfSecurity";
		String scripts = null;
		try
		{
			// If no script is returned, try changing the security
			scripts = getContentsFromUrl(dojoUrl);
			if (scripts == null)
				scripts = getContentsFromUrl(getAlternateSecurityURL(dojoUrl));
		}
		catch (SSLHandshakeException e)
		{
			//on a secure request, fall back to the non-secure url
			log.logp(Level.SEVERE, clsName, funcName,new StringBuilder("Unable to retrieve URL contents due to SSL Handshake Exception.  Please ensure a security certificate is installed for: '").append(dojoUrl).append("'").toString());
			if (isSecure)
				scripts = getContentsFromUrl(getNonSecureUrl(dojoUrl));
		}
		return scripts;
	}
	
	private String getAlternateSecurityURL(String url)
	{
		return url.startsWith("http://") ? getSecureUrl(url) : getNonSecureUrl(url);
	}
	
	private String getNonSecureUrl(String url)
	{
		return url.replaceFirst("https://", "http://");
	}
	
	private String getSecureUrl(String url)
	{
		return url.replaceFirst("http://", "https://");
	}
	
	private synchronized HashMap<String, String> getResourceCache()
	{
		if (resourceCache == null)
			resourceCache = new HashMap<String, String>();

		return resourceCache;
	}

	/**
	 * Returns contents of a file from a Url
	 * @param urlStr
	 * @return
	 * @throws IOException
	 * @throws SSLHandshakeException
	 */
	private String getContentsFromUrl(String urlStr) throws IOException, SSLHandshakeException
	{
		String funcName = "getContentsFromUrl";
		log.logp(Level.FINE, clsName, funcName, new StringBuilder("Loading URL:'").append(urlStr)
				.toString());
		URL url = new URL(urlStr);

		//get the response code
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("GET");
		connection.setInstanceFollowRedirects(true);
		connection.connect();
		int code = connection.getResponseCode();

		//If the response code is 302 (if the url has changed,) do some work to get the file from the redirect location
		if (code == 302)
		{
			String redirectedTo = connection.getHeaderField("Location");
			log.logp(Level.INFO, clsName, funcName, new StringBuilder("Redirected to: ").append(redirectedTo)
					.toString());

			if (!redirectedTo.equals(urlStr))
			{
				connection.disconnect();
				return getContentsFromUrl(redirectedTo);
			}
		}
		else
		{
			log.logp(Level.FINE, clsName, funcName, new StringBuilder("Response code: ").append(code).toString());
		}

		if (code != 200 && code != 302) //return null so the caller can try an alternate url
		{
			connection.disconnect();
			return null;
		}
		
		//We got a valid response, lets start getting the file...
		StringBuilder contents = new StringBuilder();
		InputStream is = null;
		try
		{
			// get the scripts from the input stream line by line
			is = connection.getInputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			String inputLine;
			Pattern pattern = Pattern.compile("^[\\s]*//");
			while ((inputLine = in.readLine()) != null)
			{
				if (!pattern.matcher(inputLine).find()) //don't want to add comments
					contents.append(new StringBuilder(inputLine).append("\n").toString());
			}
			in.close();
		}
		finally
		{
			if (is != null)
				is.close();
		}

		String scripts = contents.toString();
		if (log.isLoggable(Level.FINEST))
			log.logp(Level.FINEST, clsName, funcName, new StringBuilder("URL response:'").append(scripts).append("'").toString());

		return scripts.length() > 0 ? scripts : null;
	}

	/**
	 * Iterates through the list of kudos/kudos dependencies and translates their class IDs into file paths
	 * @param kudosArray
	 * @return array of file paths of associated class ID
	 */
	private String[] getKudosFilePaths(LinkedHashSet<String> kudosArray)
	{
		ArrayList<String> filePaths = new ArrayList<String>();
		for(String id : kudosArray)
		{
			String[] fileIds = getFileIdForClass(id);
			if (fileIds != null)
			{
				for (int i=0; i<fileIds.length; i++)
				{
					filePaths.add(fileIds[i]);
				}
			}
		}
		return filePaths.toArray(new String[filePaths.size()]);
	}

	/**
	 * Looks for a file id for the specified dependency always for the current version
	 * @param id
	 * @return
	 */
	private String[] getFileIdForClass(String id)
	{
		String classes = (String)getMappingsProperties().getProperty(id);
		return classes != null ? classes.split(",") : null;	
	}

	/**
	 * Create Dojo URL to bundle a list of Dojo files into a url for dispatching
	 * @param dojoArray file locations to include in dojo bundle
	 * @return dojo bundled URL
	 */
	private String[] buildDojoUrl(ArrayList<String> dojoArray, boolean isSecure, boolean includeDojoMain)
	{
		ArrayList<String> urls = new ArrayList<String>();
		String appendStr = getAppendJavascriptExt() ? ".js" : "";
		String dojoUrl = getAppendJavascriptExt() ? "dojo.dojo.js": "dojo.main";

		StringBuilder dojoFiles = new StringBuilder();
		boolean dojoMainDependencyFulfilled = true;
		if (includeDojoMain)
		{
			dojoFiles.append(dojoUrl); //bring up the main as one of the first dependencies because sometimes there are external script calls
			dojoMainDependencyFulfilled = false;
		}
		for (String dojoDependency : dojoArray)
		{
			if (dojoDependency.contains("/"))
			{
				if (dojoFiles.length() > 0)
				{
					urls.add(createDojoUrl(dojoFiles.toString(), false, isSecure, dojoMainDependencyFulfilled));
					dojoMainDependencyFulfilled = true;
					dojoFiles = new StringBuilder();
				}
				urls.add(createDojoUrl(dojoDependency, true, isSecure, true));
			}
			else
			{
				dojoFiles.append(new StringBuilder(dojoFiles.length() > 0 ? "~" : "").append(dojoDependency).append(appendStr).toString());
			}
		}
		if(dojoFiles.length() > 0)
			urls.add(createDojoUrl(dojoFiles.toString(), false, isSecure, dojoMainDependencyFulfilled));

		return urls.toArray(new String[urls.size()]);
	}

	private String createDojoUrl(String dojoFiles, boolean isStatic, boolean isSecure, boolean excludeDojoMain)
	{
		String appendStr = getAppendJavascriptExt() ? ".js" : "";
		String dojoUrl = getAppendJavascriptExt() ? "dojo.dojo.js" : "dojo.main";
		String url = new StringBuilder(getResourcesUrl(isSecure)).append(isStatic ? "/web/" : "/web/_js?include=").append(dojoFiles).append(!isStatic && excludeDojoMain ? 
																																 new StringBuilder("&exclude=").append(dojoUrl).append("~lconn.core.bundle_common").append(appendStr).toString() : "").toString();
		return url;
	}

	private String getResourcesUrl(boolean isSecure)
	{
		//adding in the secure parameter to allow the HTTPRequest to reflect the source modulo the browser url bar
		String resourcesUrl = Utils.getAppUrl("common_resources", isSecure);
		if (resourcesUrl.startsWith("http:///") || resourcesUrl.startsWith("https:///")) //the host is missing from the url, so fill in the request's server name
		{
			resourcesUrl = resourcesUrl.replaceFirst("(http[s]?://)", new StringBuilder("$1").append(fallbackHostName).toString());
		}
		return resourcesUrl;
	}

	/**
	 * Given kudos-specific widget name, fetch dependencies required to render said widget
	 * @param kudosWidgetId name of class to load dependencies for
	 * @return dependencies for kudos class
	 * @throws FileNotFoundException 
	 */
	private LinkedHashSet<String> getKudosDependencies(String kudosWidgetId) throws FileNotFoundException
	{	
		ArrayList<String> kudosDependencies = new ArrayList<String>();
		kudosDependencies.add(kudosWidgetId);
		getKudosDependencies(kudosWidgetId, kudosDependencies);
		Collections.reverse(kudosDependencies);

		return new LinkedHashSet<String>(kudosDependencies);

	}

	/**
	 * Bundling up all dependencies found to be associated with the widget
	 * @param kudosWidgetId
	 * @param kudosDependencies
	 * @throws FileNotFoundException
	 */
	private void getKudosDependencies(String kudosWidgetId, ArrayList<String> kudosDependencies) throws FileNotFoundException
	{
		String funcName = "getKudosDependencies";
		try
		{
			if(getDependencies().has(kudosWidgetId))
			{
				JSONObject kudosClass = getDependencies().getJSONObject(kudosWidgetId);
				if(kudosClass.has(DEPENDENCIES_KUDOS))
				{
					JSONArray kudosIds = kudosClass.getJSONArray(DEPENDENCIES_KUDOS);
					for(int i = 0; i < kudosIds.length(); i++)
					{
						String currentId = kudosIds.getString(i);
						if (currentId.length() > 0)
						{
							kudosDependencies.add(currentId);
							getKudosDependencies(currentId, kudosDependencies);
						}
					}
				}
			}
			else if (kudosDependencies.size() <= 1)
			{
				throw new FileNotFoundException();
			}
		}
		catch(JSONException e)
		{
			log.logp(Level.SEVERE, clsName, funcName, e.getLocalizedMessage());
		}
	}


	/**
	 * Iterates through the kudos dependencies and bundles up associated dojo dependencies
	 * @param kudosArray
	 * @return List of associated dojo dependencies
	 */
	private ArrayList<String> getDojoDependencies(Set<String> kudosArray)
	{
		String funcName = "getDojoDependencies";
		ArrayList<String> dojoDependencies = new ArrayList<String>();

		try
		{
			for(String kudosId : kudosArray)
			{
				if(getDependencies().has(kudosId))
				{
					JSONObject kudosClass = getDependencies().getJSONObject(kudosId);

					if(kudosClass.has(DEPENDENCIES_DOJO))
					{
						JSONArray dojoIds = kudosClass.getJSONArray(DEPENDENCIES_DOJO);
						addUniqueDependenciesToList(dojoIds, dojoDependencies);
					}

					String versionSpecificDependencies = new StringBuilder(DEPENDENCIES_DOJO).append("_").append(Utils.getConnVersion()).toString();
					if(kudosClass.has(versionSpecificDependencies))
					{
						JSONArray dojoIds = kudosClass.getJSONArray(versionSpecificDependencies);
						addUniqueDependenciesToList(dojoIds, dojoDependencies);
					}
				}
			}
		}
		catch(JSONException e)
		{
			log.logp(Level.SEVERE, clsName, funcName, e.getLocalizedMessage());
		}
		return dojoDependencies;
	}

	private void addUniqueDependenciesToList(JSONArray dojoIds, ArrayList<String> dojoDependencies)
	{
		for(int i = 0; i < dojoIds.length(); i++)
		{
			String currentId = dojoIds.optString(i);
			if (!dojoDependencies.contains(currentId) && currentId.length() > 0)
				dojoDependencies.add(currentId);
		}
	}

	/**
	 * @return Properties file containing core javscript mapping dependencies
	 */
	private Properties getMappingsProperties()
	{
		if (mappings == null)
		{
			mappings =  Utils.getProperties(CLASS_MAPPINGS_PROPERTIES_FILE);
		}
		return mappings;
	}

	/**
	 * @return JSON Object containing core javscript dependencies
	 */
	private JSONObject getDependencies()
	{
		if (dependencies == null)
		{
			dependencies = Utils.getJSONObjectFromFile(JAVASCRIPT_DEPENDENCIES_FILE);
		}
		return dependencies;
	}

	/**
	 * If the Connections version is below 3, the .js extension needs to be appended to the url
	 * @return append .js?
	 */
	private Boolean getAppendJavascriptExt()
	{
		if (Utils.getConnVersion() < 3)
			return true;
		else
			return false;
	}

}
