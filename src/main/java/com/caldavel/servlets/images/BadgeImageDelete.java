/*
 * Deletes a stored badge image. GET and POST both go to processRequest, which reads the id request
 * parameter and removes the PROFILE_EXTENSIONS rows whose PROF_KEY is BadgeImage and whose
 * PROF_PROPERTY_ID equals that id. It then writes the deleted row count as text. The DataSource is
 * fetched through Utils on first use and kept in a field for later requests, and the statement,
 * connection and writer are closed in a finally block.
 */
package com.caldavel.servlets.images;

import com.caldavel.utils.Utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

public class BadgeImageDelete extends HttpServlet implements Servlet {
	
	
	private static final long serialVersionUID = -2120845915086230584L;
	private static final String clsName = "Kudos_BadgeImageDelete"; // Used for logging
	private static final Logger log = Logger.getLogger("com.caldavel.servlets.images.BadgeImageDelete");
	/**
	 * Set by the first Utils.getDataSource() call that returns non-null; while it stays null, each
	 * request retries the lookup.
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
	
	protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
   String funcName ="processRequest";
	response.setContentType("text");
	// The writer is taken before any database work so that the catch and finally blocks can write
	// to it and close it.
	PrintWriter pr = response.getWriter();
	
	Connection conn = null;
	PreparedStatement ps = null;
		
	try{

		if(datasource==null) datasource=Utils.getDataSource();
		if(datasource==null){
			response.sendError(500, "Could not get Profiles Data Source.");
			return;
		}

  
    conn = datasource.getConnection();
    String sql = "Delete from EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = ? And PROF_PROPERTY_ID = ?";
  	ps = conn.prepareStatement(sql);
  	String imgId = request.getParameter("id");
  	// An empty id gets a 500 before the delete runs.
  	if(imgId.length()<=0){
  		response.sendError(500, "Invalid image Id. Try Again");
  		return;
  	}
  	ps.setString(1, "BadgeImage");
  	ps.setString(2, imgId);
  	// executeUpdate returns the number of rows removed: 0 when no badge image has this id, or 1
  	// for a single match, which prints "Number of records deleted: <1> Image Id:<Image100003>
  	// deleted".
  	int i = ps.executeUpdate();
  	pr.print("Number of records deleted: <"+i+"> Image Id:<" + imgId + "> deleted");

  	
  }
  catch(Exception e){
    // On failure the exception message goes into the response body; the status is not changed to
    // an error.
    log.logp(Level.SEVERE,clsName,funcName,"Could not Delete image:" + e.getLocalizedMessage(), e); 
    pr.println(e.getMessage());
  }
  finally {
	  // An exception while closing is logged and printed here and is not passed to the container.
	  try {
		  if(ps!=null) ps.close();
		  if(conn!=null) conn.close();
		  if(pr!=null){
		    pr.flush();
		    pr.close();
		  } 
	  } catch (Exception e) {
		  log.logp(Level.SEVERE,clsName,funcName,"Could not Delete image:" + e.getLocalizedMessage(), e); 
		  e.printStackTrace();
	  }
  }
	}
}
