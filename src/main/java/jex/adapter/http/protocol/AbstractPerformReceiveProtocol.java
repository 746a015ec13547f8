/*
 * Server-side base for the wire protocol, bound to one servlet request and response. Subclasses
 * read the request body into service input and write the service output back. The base class
 * supplies the service id and the charset from the request.
 */
package jex.adapter.http.protocol;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.data.JexData;
import jex.json.JSONObject;
import jex.util.StringUtil;

public abstract class AbstractPerformReceiveProtocol extends AbstractPerformProtocol {
    
    private HttpServletRequest _request = null;
    private HttpServletResponse _response = null;
    
    public AbstractPerformReceiveProtocol(String encType, Map<String, String> config, HttpServletRequest request, HttpServletResponse response) {
        super(encType, config);
        this._request = request;
        this._response = response;
    }
    
    protected HttpServletRequest getHttpServletRequest() { return _request; }
    protected HttpServletResponse getHttpServletResponse() { return _response; }
    
    /**
     * The JEX_ID header wins; when it is blank, the request attribute of the same name is used,
     * and that may be null.
     */
    public String getId() { 
        String result = getHttpServletRequest().getHeader(KEY_JEX_ID);
        if (StringUtil.isBlank(result)){
            result = (String)getHttpServletRequest().getAttribute(KEY_JEX_ID);
        }
        return result;
    }
    
    public String getCharset() { 
        // A missing JEX_CHARSET header means UTF-8.
        return StringUtil.null2void(getHttpServletRequest().getHeader(KEY_JEX_CHARSET), VALUE_DEFAULT_CHARSET);
    }
    
    protected abstract JSONObject toJSONObject(JexData input);
    
    public abstract void read(JexData input) throws IOException, ServletException; 
    public abstract void write(JexData output) throws IOException, ServletException;
}
