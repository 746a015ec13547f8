/*
 * Serves web-service calls over HTTP by specialising the base HTTP server adapter. Requests are
 * never treated as user sessions, and the context is rebuilt around servlet request and response
 * wrappers. Services are looked up in the web system's registry, and an unknown id fails with
 * JEXS0000004.
 */
package jex.adapter.http;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.JexContext;
import jex.data.JexData;
import jex.exception.JexException;
import jex.sys.excepiton.ExceptionManager;
import jex.sys.info.impl.ServiceInfo;
import jex.web.JexContextWeb;
import jex.web.JexSystemWeb;
import jex.web.ext.WebRequest;
import jex.web.ext.WebResponse;

public class HttpWebServiceAdapter extends HttpServerAdapter {
    
    private static final long serialVersionUID = 3589801074101144367L;
    
    /**
     * 항상 사용자 세션이 아닌 것으로 처리한다.(false 리턴)
     */
    public boolean isUserSession() { return false; }
    
    /**
     * Replaces the incoming context with a web context that has the same service info, the input
     * and wrappers of the servlet request and response; auto-close is off, so the caller decides
     * when to close it.
     */
    protected JexContext initContext(JexContext context, JexData input, HttpServletRequest request, HttpServletResponse response) {
        WebRequest wreq = new WebRequest(request, getServletContext());
        WebResponse wres = new WebResponse(response);
        wreq.setJexData(input);
        context = JexContextWeb.getContext(context.getServiceInfo(), input, wreq, wres);
        context.setAutoClose(false);
        return context;
    }
    
    protected ServiceInfo getServiceInfo(String id) throws JexException {
        ServiceInfo result = JexSystemWeb.getServiceInfo(id);
        if (result == null) throw ExceptionManager.toJexException("JEXS0000004", new String[] {id});
        return result;
    }
}
