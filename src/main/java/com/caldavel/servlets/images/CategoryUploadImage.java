/*
 * Accepts a multipart POST with an image file and form fields, and stores the image bytes and MIME
 * type in EMPINST.PROFILE_EXTENSIONS under the key "CategoryImage" and a title. The title comes
 * from the "datafile" field, or from "id" when that field is sent. An existing row is updated and
 * a new one is inserted, inside one manual transaction. If exactly one row changes, it prints a
 * link back and, when "rebuildcats" is true, rebuilds category info through CategoriesManager.
 */
package com.caldavel.servlets.images;

import com.caldavel.utils.CategoriesManager;
import com.caldavel.utils.Utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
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

public class CategoryUploadImage extends HttpServlet implements Servlet {
	private static final long serialVersionUID = 1L;
	private static final String clsName = "Kudos_CategoryUploadImage";

	private static final Logger log = Logger.getLogger("com.caldavel.servlets.images.CategoryUploadImage");
	private static final String IMAGE = "datafile";
	private static final String ID = "id";
	private static final String REBUILD_CATS = "rebuildcats";
	
	/**
	 * Looked up lazily on the first POST and then reused by later requests to this servlet
	 * instance.
	 */
	private DataSource datasource = null;
	
    public void init() throws ServletException {
        super.init();
    }
    
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		String funcName = "doPost";
		
		try {
			response.setContentType("text/html;charset=UTF-8");
			PrintWriter out = response.getWriter();

			Connection con=null; 
			PreparedStatement ps = null;
			// While the lookup keeps returning null, it is retried on every request.
			if (datasource==null) datasource = Utils.getDataSource();
			if (datasource == null) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not get Profiles Data Source.");
				return;
			}

			try {

				// Create a factory for disk-based file items
				DiskFileItemFactory factory = new DiskFileItemFactory();

				ServletFileUpload sfu = new ServletFileUpload(factory);

				// check to make sure it is a multipart form
				if (!ServletFileUpload.isMultipartContent(request)) {
					out.println("No file uploaded - not multipart");
					return;
				}

				List items = sfu.parseRequest(request);

				Iterator iter = items.iterator();

				FileItem file = null;
				String imageTitle = null;
				String id = null;
				boolean rebuild = false;
				// Each field is matched by name, so a repeated field keeps its last value; every
				// non-field part overwrites file, so the last uploaded part is the one stored.
				while (iter.hasNext()) {
					FileItem tmp = (FileItem) iter.next();
					if (tmp.isFormField()) {
						String name = tmp.getFieldName();
						String value = tmp.getString();
						if (name.equals(IMAGE))
							imageTitle = value;
						else if (name.equals(ID)){
							id = value;
						} else if (name.equals(REBUILD_CATS))
							rebuild = Boolean.parseBoolean(value);
					} else
						file = tmp;
				}
		
				// id takes precedence over title
				if (id != null) imageTitle = id; 
				
				// By now imageTitle holds the id if one was sent, e.g. datafile=logo with id=42
				// gives 42.
				if ((file== null) || (imageTitle ==null)) {
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid Params: No file object found OR No title found");
					return;
				}

				String mimeType = file.getContentType();

				// A substring test, so "image/png" passes and so does any content type containing
				// "image" anywhere.
				if (mimeType.indexOf("image")==-1) {
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid File type");
					return;
				}

				int fileSize = (int)file.getSize();
				String sql = ""; 
				con = datasource.getConnection();
				// Auto-commit is off so the write is committed only at the explicit commit; if
				// anything throws first, the finally block rolls it back.
				con.setAutoCommit(false);

				// The existence check runs outside this connection and decides between UPDATE and
				// INSERT for the same key and title.
				if (Utils.profDBRecordExits("CategoryImage", imageTitle)) {
					//update
					sql = " Update EMPINST.PROFILE_EXTENSIONS Set PROF_DATA_TYPE = ?, "
						+ "PROF_VALUE_EXTENDED = ? Where PROF_KEY=? and PROF_PROPERTY_ID = ?";
					ps = con.prepareStatement(sql);
					ps.setString(1, mimeType);
					ps.setBinaryStream(2, file.getInputStream(), fileSize);
					ps.setString(3, "CategoryImage");
					ps.setString(4, imageTitle);

				} else {
					//insert
					sql = "Insert into EMPINST.PROFILE_EXTENSIONS (PROF_KEY, PROF_PROPERTY_ID, PROF_DATA_TYPE, PROF_VALUE_EXTENDED) values(?,?,?,?)";
					ps = con.prepareStatement(sql);
					ps.setString(1, "CategoryImage");
					ps.setString(2, imageTitle);
					ps.setString(3, mimeType);

					ps.setBinaryStream(4, file.getInputStream(), fileSize);
				}

				int i = ps.executeUpdate();
				con.commit();
				con.close();

				// Success is printed only when one row changed; any other count returns with
				// nothing written to the body.
				if (i == 1) {
					out.print("Image uploaded successfully."+
							" <a href='uploadImage.jsp'>Click Here to go Back</a>");
					if (rebuild)
						CategoriesManager.rebuildCategoriesInfo();
				}
				return;
			} catch (Exception e) {
				log.logp(Level.SEVERE, clsName, funcName, "Could not upload category image :"+e.getLocalizedMessage(), e);
				out.println("Could not upload Image - Exception<"+e.getLocalizedMessage()+">\n");
			} finally {
				// Close off the connection.
				if ( ps != null ) ps.close();
				// Rollback runs only when the connection is still open, i.e. something failed
				// before the close after commit.
				if ( con != null && !con.isClosed() && !con.getAutoCommit() ) {
					con.rollback();
					con.setAutoCommit(true);
				}
				if ( con != null ) con.close();
				out.flush();
				out.close();
			}
		} catch (SQLException e) {
			log.logp(Level.SEVERE, clsName, funcName, "Could not upload category image :"+e.getLocalizedMessage(), e);
			System.out.println(e.getMessage());
		}
	}
	
}
