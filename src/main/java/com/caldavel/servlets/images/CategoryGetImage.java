/*
 * Streams a category image stored as a blob in PROFILE_EXTENSIONS under PROF_KEY CategoryImage.
 * The row is picked by the id request parameter. GET and POST both use processRequest. It sets the
 * response content type from PROF_DATA_TYPE, defaulting to image/png, and the content length from
 * the blob. It then copies the whole blob to the response through one buffer of that size. The
 * DataSource is fetched through Utils on first need and cached in a field, and JDBC resources are
 * closed in a finally block.
 */
package com.caldavel.servlets.images;

import com.caldavel.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

public class CategoryGetImage extends HttpServlet implements Servlet {
	

	private static final long serialVersionUID = -2120845915086230584L;
	private static final String clsName = "Kudos_CategoryGetImage"; // Used for logging
	private static final Logger log = Logger.getLogger("com.caldavel.servlets.images.CategoryGetImage");
	/**
	 * Stays null until Utils.getDataSource() returns a value; each request retries while it is
	 * null.
	 */
	private DataSource datasource = null;
       
       

	@Override
	public void init() throws ServletException {
		super.init();
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	 String funcName="processRequest";
	try{
		Connection conn = null;
		PreparedStatement ps=null;
		ResultSet rs=null;
		
	 try{
	 	if(datasource==null) datasource=Utils.getDataSource();
  	if(datasource==null){
  		// A missing data source is reported to the client as a 500.
  		response.sendError(500, "Could not get Profiles Data Source.");
  		return;
  	}

		String catName = request.getParameter("id");
					
			
		// A missing or empty id ends the request with an empty body; the message goes only to
		// standard output.
		if(catName==null || catName.length()<=0){
			System.out.println("Could not retrieve image data - Exception: Invalid image ID");
			return;
		}

		conn = datasource.getConnection();
		String sql = "select PROF_VALUE_EXTENDED, PROF_DATA_TYPE from EMPINST.PROFILE_EXTENSIONS where PROF_KEY = ? And PROF_PROPERTY_ID = ?";
		ps = conn.prepareStatement(sql);
		ps.setString(1, "CategoryImage");
		ps.setString(2, catName);
		rs = ps.executeQuery();
		// No row for this id also returns an empty body with the default status.
		if(!rs.next()) return;
		
		Blob img = rs.getBlob("PROF_VALUE_EXTENDED");
		String imgType = rs.getString("PROF_DATA_TYPE");
		
		
		// Rows without a stored type are served as PNG.
		if(imgType==null || imgType.length()==0){
			imgType = "image/png";
		}
		
		//Set the mime type
		response.setContentType(imgType);
			
		// The blob length is cast to int for the header and the buffer size.
		response.setContentLength( (int)(img.length()) );
			
		//Open the input stream to the bytes  
		try (InputStream is = img.getBinaryStream()) {
						 
		//Open the output stream to write the output of response to  
		try (OutputStream os = response.getOutputStream()) {
						 
		//Copy the bytes from the blob to the response  
		//Probably a better way to do this and not blow up the server memory  
		byte[] buf = new byte[(int)img.length()];  
			// a single read may return fewer bytes than requested
			int off = 0;
			// read may return fewer bytes than asked, so the loop repeats until the buffer is full
			// or the stream reports end (-1).
			while (off < buf.length) {
				int n = is.read(buf, off, buf.length - off);
				if (n < 0) break;
				off += n;
			}
			os.write( buf );  
						 
			os.close();
		}
		}

	 }
	 catch(Exception e){
			// Errors are logged and printed to standard output, and nothing is written to the
			// client.
			log.logp(Level.SEVERE,clsName,funcName,"Could not get category image:" + e.getLocalizedMessage(), e);
     System.out.println(e.getMessage());
    }
    finally {
		// A SQLException raised by these closes is handled by the outer catch below.
		if(rs!=null) rs.close();
		if(ps!=null) ps.close();
	   	if(conn!=null) conn.close();
	  }
  }
  catch (SQLException e) {
      log.logp(Level.SEVERE,clsName,funcName,"Could not get category image:" + e.getLocalizedMessage(), e);
			System.out.println(e.getMessage());
  }
}

}
