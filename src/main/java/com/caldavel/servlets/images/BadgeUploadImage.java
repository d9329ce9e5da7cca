/*
 * Stores an uploaded badge image as a blob row in PROFILE_EXTENSIONS under PROF_KEY BadgeImage.
 * Only doPost is overridden, so other methods get HttpServlet's default handling. A POST first
 * needs an enterprise licence for the requested server name. It is then parsed as multipart into
 * form fields and one file part. With overwrite=true the row named by imageId is updated.
 * Otherwise a new name is derived from the highest existing one and a row is inserted. The final
 * name, or an ERROR line, is written back as text.
 */
package com.caldavel.servlets.images;

import com.caldavel.licence.model.LicenceType;
import com.caldavel.utils.Utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class BadgeUploadImage extends HttpServlet implements Servlet { 
	private static final long serialVersionUID = 1L;
	private static final String clsName = "Kudos_BadgeUploadImage"; // Used for logging
	private static final Logger log = Logger.getLogger("com.caldavel.servlets.images.BadgeUploadImage");
	
	private DataSource datasource=null;
       
       

	@Override
	public void init() throws ServletException {
		super.init();
	}


	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
  String funcName="doPost";
  String serverName="";
	try{
    String strReturn = "";
  	response.setContentType("text/html;charset=UTF-8");
  	PrintWriter out = response.getWriter();
  	serverName = request.getServerName();
  	
  	//if the app-server does NOT hold a Kudos Enterprise license
  	if(!Utils.hasLicence(LicenceType.ENTERPRISE, false, serverName)) {
  		// print message for user and bail out
  		out.print("$LANG.UPGRADE_TO_UPLOAD_IMAGE");
  		// Without the licence the fixed message is returned and the database is never touched.
  		out.close();
  		return;
  	}
  	
 
	Connection conn=null;
	PreparedStatement ps = null;
	ResultSet rs = null;
	
	   if(datasource==null) datasource=Utils.getDataSource();
	   if(datasource==null){
	   	response.sendError(500, "Could not get Profiles Data Source.");
	   	return;
	   }
	   
        
      try{
	      
	      DiskFileItemFactory factory = new DiskFileItemFactory();
	      ServletFileUpload sfu = new ServletFileUpload(factory);
	      // The request must be multipart before parseRequest is called.
	      if (!ServletFileUpload.isMultipartContent(request)){
	          out.println("ERROR: No file uploaded - not multipart");
	          return;
	      } 
	      List items = sfu.parseRequest(request);
	      Iterator iter = items.iterator();
	      
	      // Get the file and form field values from the request
	      FileItem item = null;
	      FileItem tmpFile = null;
				boolean isOverwrite = false;
				
	      HashMap<String, String> formFields = new HashMap<String, String>();
	      // Every part is scanned. A repeated field name keeps its last value, and if several file
	      // parts arrive, the last one is stored.
	      while (iter.hasNext()) {
	      	 tmpFile = (FileItem) iter.next();
	         
	      	 if (tmpFile.isFormField()) {
	      		 // get the field name and value from the form
             String fieldName = tmpFile.getFieldName();
             String fieldValue = tmpFile.getString();
             formFields.put(fieldName, fieldValue);
           } else {
	      		 // this is the file that we want to store into the DB
	      		 item = tmpFile;
	      	 }
	      }
	      
	      // parseBoolean yields false for a missing field or any text other than "true" (case
	      // ignored), so the default path is an insert under a generated name, and imageId matters
	      // only on overwrite.
	      isOverwrite =  Boolean.parseBoolean(formFields.get("overwrite"));
	      String imgName = formFields.get("imageId");
	      
	      
	      if (item == null){
	    	  out.println("ERROR: No file uploaded - no file object found in request");
	    	  return;
	      }
	      
	      String contentType = item.getContentType();
	      // Any content type that contains "image" is accepted, for example image/jpeg or
	      // image/png.
	      if(contentType.indexOf("image")==-1){
	          out.print("ERROR: Please select an Image File to upload.");
	          out.close();
	          return;
	      }
	      
	      // The size is narrowed to int because it is passed as the stream length to
	      // setBinaryStream.
	      int fileSize = (int)(item.getSize());
	      conn = datasource.getConnection();
	      
	      // determine BADGE IMAGE NAME
	      if (!isOverwrite) {
	    	  
	    	  // In design mode names are drawn from Image050001 up to, but not including,
	    	  // Image100000; otherwise from Image100000 upward. The bounds are compared as
	    	  // strings, which orders them correctly only while names keep this width.
	    	  boolean isDesignMode = Utils.getProperties().getProperty("AppMode").equals("design");
	    	  String baseName = isDesignMode ? "Image050001" : "Image100000" ;
	    	  
	    	  /* NEED TO MAKE THIS MULTi-USER SAFE NOW */
	    	  
					String sql = "Select Max(PROF_PROPERTY_ID) From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = ? And PROF_PROPERTY_ID>=?";
	    	  sql += isDesignMode ? " And PROF_PROPERTY_ID < ? " : "" ;
	    	  ps = conn.prepareStatement(sql);
	    	  ps.setString(1, "BadgeImage");
	    	  ps.setString(2, baseName);
	    	  if(isDesignMode){
	    	    	ps.setString(3, "Image100000");
	    	  }
			    rs = ps.executeQuery();
			    // MAX over no rows still returns one row holding null, so next() is not checked.
			    rs.next();
			    String maxImgName = rs.getString(1);
			    if(maxImgName==null || maxImgName.length()==0){
			    	 maxImgName = baseName;
			    } else {
		    		String maxImgNumStr = maxImgName.replaceAll("[^\\d]", "");
		    		int maxImgNum = Integer.parseInt(maxImgNumStr);
		    		// For a maximum of Image100041 the digits "100041" become 100041. The letters
		    		// "Image" are kept and pad(100042, 6) is appended, giving Image100042. With no
		    		// prior rows the base name itself is used.
		    		maxImgName = maxImgName.replaceAll("[^\\D]", "") + pad(maxImgNum+1, maxImgNumStr.length());
		    	}
			    imgName = maxImgName;
			    rs.close();
			    rs = null;
			    ps.close();
			    ps = null;
		    }
	      
	      // Turning auto-commit off makes the write and its commit one transaction that the
	      // finally block can roll back.
	      conn.setAutoCommit(false);
	      
	      String sql = "";
	      // if an image already exists with this name, just overwrite it
	      if(isOverwrite){
	        sql = "Update EMPINST.PROFILE_EXTENSIONS Set PROF_DATA_TYPE=?, PROF_VALUE_EXTENDED=? Where PROF_KEY=? And PROF_PROPERTY_ID=?";
	        ps = conn.prepareStatement(sql);
	        ps.setString(1, contentType);
	        ps.setBinaryStream(2, item.getInputStream(),(int)(fileSize));
	        ps.setString(3, "BadgeImage");
	        ps.setString(4, imgName);
	        
	      } else {
	    	  // it's not an image overwrite, so either we're creating a new image
	    	  // or the user screwed up and the image already exists so we'll assume it's the former
			      sql = "Insert Into EMPINST.PROFILE_EXTENSIONS (PROF_KEY, PROF_PROPERTY_ID, PROF_DATA_TYPE, PROF_VALUE_EXTENDED) values(?,?,?,?)";
			      ps = conn.prepareStatement(sql);
			      ps.setString(1, "BadgeImage");
			      ps.setString(2, imgName);
			      ps.setString(3, contentType);
			      ps.setBinaryStream(4, item.getInputStream(),(int)(fileSize));
	      }
	      ps.executeUpdate();
	      
	      // commit DB transaction
	      conn.commit();
	      
	      // close DB connection
	      conn.close();

	      // The client receives the stored name, which is the id the badge get and delete servlets
	      // expect.
	      strReturn = imgName;
        out.println(strReturn);
        
      }
      catch(Exception e){
      	log.logp(Level.SEVERE,clsName,funcName,"Could not upload Image:" + e.getLocalizedMessage(), e);
        out.println("ERROR: Could not upload Image - Exception<" + e.getLocalizedMessage() + ">\n");
      } 
      finally {
	    	 if(rs!=null)rs.close();
	    	 if(ps!=null)ps.close();
	    	 // Rollback happens only if a failure occurred after auto-commit was switched off and
	    	 // before the connection was closed on success.
	    	 if(conn!=null && !conn.isClosed() && !conn.getAutoCommit()){
	    		 conn.rollback();
	    		 conn.setAutoCommit(true);
	    	 }
	    	 if(conn!=null)conn.close();
	    	 out.flush();
	    	 out.close();
      }
		}
		catch(SQLException e){
		  // SQLExceptions from closing or rollback in the finally block land here and are logged
		  // only.
		  log.logp(Level.SEVERE,clsName,funcName,"ERROR: Could not upload image:" + e.getLocalizedMessage(), e);
	    System.out.println(e.getMessage());
		}
	}
	
	/**
	 * Left-pads with zeros: pad(42, 6) gives "000042". A number longer than size comes back
	 * unchanged, so pad(1000000, 6) gives "1000000".
	 */
	private String pad(int num, int size){
		String str = num + "";
		while(str.length()<size){
			str = "0" + str;
		}
		return str;
	}
}
