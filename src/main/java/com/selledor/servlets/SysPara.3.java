package com.selledor.servlets;

import com.selledor.utils.xmlUtils;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.sql.BLOB;

/**
 * 系统设置 数据库操作
 */
public class SysPara extends HttpServlet 
{	
	/**
	 * 将图片插入到数据库
	 * @param res
	 * @param con
	 * @param updateSQL
	 * @param querySQL
	 * @param up_File_length
	 * @param in
	 * @param imageField
	 */
	public void addImageData(HttpServletResponse res,Connection con,String updateSQL,String querySQL,long up_File_length,FileInputStream in,String imageField)
	{
		Statement stmt = null;

		BLOB myBlob = null;
		byte[] byteBuffer = null;
		ResultSet rs = null;
		
		int bytesRead = 0;   

		// BLOB offsets start at 1, and each write advances by the bytes actually read, e.g. 1,
		// then 1 + 4096.
		long position = 1;
		
		boolean isAutoCommit = true;

		try
		{	
			// The caller's auto-commit mode is saved so the finally block can restore it, whether
			// the transaction commits or rolls back.
			isAutoCommit = con.getAutoCommit();
			//设置为手动COMMIT
        	con.setAutoCommit(false);
        	
			stmt = con.createStatement();
			
			try
			{
				stmt.close();
			}
			catch(Exception e1)
			{ }

			// The update and the BLOB write share one manual transaction, so a failure in either
			// rolls both back.
			stmt.execute(updateSQL);
			stmt = con.createStatement();
			rs = stmt.executeQuery(querySQL);	
			while(rs.next())
			{
				myBlob = (BLOB) rs.getBlob(imageField);
				byteBuffer = new byte[(int) up_File_length];
				while((bytesRead=in.read(byteBuffer)) != -1)
				{		    
					myBlob.putBytes(position,byteBuffer);	
					position += bytesRead;
				}
				//释放内存
				myBlob = null;
				byteBuffer = null;
				// Only the first row returned by the query receives the image.
				break;
			}				    	
			//关闭资源
			in.close();
			//提交
            con.commit();
            
            
		}
		catch(Exception ex)
		{
			try
			{
				con.rollback();
			}
			catch (SQLException e1)
			{
				e1.printStackTrace();
			}
			try
			{
				// The client gets an error page, and the exception is not rethrown.
				xmlUtils.errorHTML(res,"上传失败！","");
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}			
		}
		finally
		{
			try
			{
				//关闭	
				if(rs != null)
				{
				    rs.close();
				}
				if(stmt != null)
				{
					stmt.close();
				}
				//提交后再回到原来的状态
				con.setAutoCommit(isAutoCommit);	
				

				
			} catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
		
		
	}	
   		
    /**
     * Handles the HTTP <code>GET</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {
        processRequest(request, response);
    } 

    /**
     * Handles the HTTP <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {
    	// Multipart bodies go to the upload handler, and all other POSTs are handled like GET.
    	if (isMulti(request))
        {
        	processRequest_upload(request, response);   		
        }
        else
        {
        	processRequest(request, response);
        }
    }

    /** 
     * Returns a short description of the servlet.
     */
    public String getServletInfo() 
    {
        return "Short description";
    }
    
    /**
     * 判断是为含有上传数据的request
     * @param req
     * @return boolean
     */
    private boolean isMulti(HttpServletRequest req)
    {
    	String str = null;
    	str = req.getContentType();
    	System.out.println("contenttype: "+str);
        // The check is a case-insensitive substring match, so "multipart/form-data; boundary=..."
        // counts as an upload.
        if(str != null && str.toLowerCase().indexOf("multipart/form-data") > -1)
        {
            return true;
        }
        else
        {
        	return false;        	
        }  	
    	
    }

}
