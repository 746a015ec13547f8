/*
 * Servlet base for BCS pages written as JSP. It gives them the shared debug flag, the current
 * context's resource manager and async service dispatch, each through static system helpers.
 * getResourceManager fails fast with a runtime error when the context holds no resource manager,
 * rather than returning null.
 */
package jex.task.jsp;

import javax.servlet.http.HttpServlet;
import javax.servlet.jsp.HttpJspPage;

import jex.JexContext;
import jex.data.JexData;
import jex.exception.JexRuntimeException;
import jex.resource.ResourceManager;
import jex.sys.ASyncTaskUtil;
import jex.sys.JexSystem;

/**
 * BCS를 JSP로 개발할 때 사용된다.<br>
 * JSP를 기반으로 Servlet 클래스를 직접 구현한다.
 */
public abstract class AbstractBCSJSP extends HttpServlet implements HttpJspPage{
    private static final long serialVersionUID = 1L;

    public String getId() {
		return null;
	}
	
    public boolean isDebugMode() {
		return JexSystem.isDebugMode();
	}
    
    public ResourceManager getResourceManager() {
        ResourceManager rm = JexContext.getContext().getResourceManager();
        if(rm == null) {
            throw new JexRuntimeException("JEXR0000000", new String[]{"BCSResouceManager null"});
        }
    	return rm;
    }
    
    
    public void executeASyncService(JexData jdIn) {
		ASyncTaskUtil.performASyncService(jdIn);
    }
}
