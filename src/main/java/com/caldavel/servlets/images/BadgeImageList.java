/*
 * Returns the names of all stored badge images as one comma-separated line. GET and POST both call
 * processRequest, which selects the PROFILE_EXTENSIONS rows whose PROF_KEY is BadgeImage and joins
 * their PROF_PROPERTY_ID values. The DataSource is looked up through Utils once and cached in a
 * field. The finally block closes the writer before the result set, statement and connection.
 */
package com.caldavel.servlets.images;

import com.caldavel.utils.Utils;

import java.io.IOException;
import java.io.PrintWriter;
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

public class BadgeImageList extends HttpServlet implements Servlet {
	
	
	private static final long serialVersionUID = -2120845915086230584L;
	private static final String clsName = "Kudos_BadgeImageList"; // Used for logging
	private static final Logger log = Logger.getLogger("com.caldavel.servlets.images.BadgeImageList");
	private DataSource datasource=null;
       
       

	@Override
	public void init() throws ServletException {
		super.init();
	}


	protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
   String funcName="processRequest";

	try{
	response.setContentType("text/html;charset=UTF-8");
	
	PrintWriter out = response.getWriter();
	
	PreparedStatement ps=null;
	Connection conn=null;
	ResultSet rs=null;
	String strReturn = "";
	
	try{
  	if(datasource==null) datasource=Utils.getDataSource();
  	if(datasource==null){
  		// Without a data source the response body is empty; the finally block still closes the
  		// writer.
  		return;
  	}
	  
    conn = datasource.getConnection();
		// There is no ORDER BY, so the names come in whatever order the database returns them.
		ps=conn.prepareStatement("select * from EMPINST.PROFILE_EXTENSIONS Where PROF_KEY=?");
		ps.setString(1, "BadgeImage");
		rs=ps.executeQuery();
		while(rs.next()){
			String imgName = rs.getString("PROF_PROPERTY_ID");
			// With rows Image100000 and Image100001 the string becomes "Image100000,Image100001,";
			// the trailing comma is removed before printing.
			strReturn += imgName + ",";
		}
		// drop the trailing comma, if any
		out.print(strReturn.isEmpty() ? strReturn : strReturn.substring(0, strReturn.length()-1));
	}
	catch(Exception e){
    log.logp(Level.SEVERE,clsName,funcName,"Could not get image List:" + e.getLocalizedMessage(), e);
    // Query errors are reported in the body as text, and the response status stays unchanged.
    out.println("Could not retrieve image list: Exception<" + e.getLocalizedMessage() + ">\n");
  }
  finally {
  	out.close();
  	// A SQLException thrown while closing these resources is caught by the outer catch below.
  	if(rs!=null)rs.close();
  	if(ps!=null)ps.close();
  	if(conn!=null)conn.close();
	}
	}
	catch(SQLException e){
	  log.logp(Level.SEVERE,clsName,funcName,"Could not get image List:" + e.getLocalizedMessage(), e);
    // The outer handler logs and writes to standard output only, because the writer is already
    // closed by then.
    System.out.println(e.getMessage());
	}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}
}
