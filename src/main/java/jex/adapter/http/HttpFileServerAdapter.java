package jex.adapter.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.util.StreamUtil;
import jex.util.StringUtil;

/**
 * <pre>
 * 파일을 upload를 받아서 저장 한다. 
 * 응답으로 요청된 File명을 return한다.(파일return은 안된다)
 * 
 * init-param
 *  path : default. ./
 * </pre>
 */
public class HttpFileServerAdapter extends AbstractHttpAdapter
{
	private static final long serialVersionUID = -2424054438772722355L;
	
	private static JexLogger LOG = JexLogFactory.getLogger(HttpFileServerAdapter.class);
	
	//------------------------------------------------------------
	private String _strFilePath  = null;
	
	public HttpFileServerAdapter()
	{
	}
	
	@Override
	public void init(ServletConfig config) throws ServletException 
	{
		super.init(config);
		
		_strFilePath   = config.getInitParameter("path");
		if( StringUtil.isBlank(_strFilePath) )
		{
			_strFilePath = "./";
		}
		
		System.out.println( HttpFileServerAdapter.class.getName()+" init!!" );
		System.out.println( HttpFileServerAdapter.class.getName()+" File Path :: "+_strFilePath);
		
		File path = new File(_strFilePath);
		if( !path.isDirectory() ) {
			path.mkdirs();
		}
    }
	

	/**
	 * 같은 이름의 파일이 있으면 "번호_" 를 파일명 앞에 붙여 새 파일을 만든다.
	 */
	synchronized protected File getMakeFile(String subPath, String fileName) throws IOException {
		
		// Resolves subPath+fileName against the base path and rejects anything whose canonical
		// path leaves it, e.g. "../" segments in the FName or FPath headers.
		File file = checkInBasePath(new File(_strFilePath, subPath+fileName));
		// The FPath folder is made when missing, and a free name is reserved at once by creating
		// the file under the lock, so a concurrent request cannot pick the same name.
		file.getParentFile().mkdirs();
		if (!file.createNewFile()) {
			// Tries 0_name, 1_name, ... until a free name is found; the counter has no upper
			// bound.
			for (int i = 0;; ++i) {
				file = checkInBasePath(new File(_strFilePath, subPath+i+"_"+fileName));
				if (!file.exists()) {
					
					// Creating the file while still holding the lock reserves the name, so a
					// concurrent request cannot pick the same numbered name.
					file.createNewFile();
					return file;
				}
			}
		}
		return file;
	}
	
	/**
	 * 파일이 설정된 path 아래에 있는지 확인한다.
	 */
	private File checkInBasePath(File file) throws IOException {
		String base = new File(_strFilePath).getCanonicalPath();
		// Appending the separator stops a sibling such as "/data/upload2" from passing a prefix
		// check against "/data/upload".
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		if (!file.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid file path : " + file.getPath());
		}
		return file;
	}
	
    /**
	 * 파일 생성후
	 * {@link HttpServletResponse} 의 Writer를 통해 파일명을 넘긴다. 
	 */
	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException
	{	
		String strFileName = request.getHeader("FName");
		// A missing FPath header becomes an empty string, so the file lands directly under the
		// base path.
		String strFileSubPath = StringUtil.null2void( request.getHeader("FPath") ).trim();
		if( !StringUtil.isBlank(strFileSubPath) ) {
			strFileSubPath += File.separator; 
		}

		OutputStream out = null;
		try 
		{
			InputStream in = request.getInputStream();
			
			File file          = getMakeFile(strFileSubPath, strFileName);
			
			out = new FileOutputStream(file);
			StreamUtil.copyStream(out, in, -1);
			
			out.flush();
			
			// Only the requested name is echoed back, not the numbered name actually written.
			response.getWriter().print(strFileName);
		} 
		catch (Exception e) 
		{
			// Errors are only logged; the client still gets a normal response with an empty body.
			if(LOG.isError()) LOG.error(e);
		} 
		finally 
		{
			if( out != null ) {
				try{
					out.close();
				}
				catch(Exception e){
				}
			}
		}
	}
	
	@Override
	public void disable(HttpServletRequest request, HttpServletResponse response, String code, String messages) throws IOException, ServletException
	{
		response.setStatus(503);
	}
}
