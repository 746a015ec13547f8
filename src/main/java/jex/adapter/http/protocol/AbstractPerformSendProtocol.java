/*
 * Client-side base for the wire protocol: subclasses send service input through the given HTTP
 * client within the given timeout and return the reply, either as JexData or, given a service id,
 * as a plain map.
 */
package jex.adapter.http.protocol;

import java.io.IOException;
import java.util.Map;

import jex.data.JexData;
import jex.resource.net.http.HttpClientAdapter;
import jex.util.StringUtil;

public abstract class AbstractPerformSendProtocol extends AbstractPerformProtocol {
    
    private int _nTimeout = -1;
    private HttpClientAdapter _http = null;
    
    public AbstractPerformSendProtocol(String encId, Map<String, String> config, HttpClientAdapter http, int timeout) {
        super(encId, config);
        this._http = http;
        this._nTimeout = timeout;
    }
    
    protected HttpClientAdapter getHttpClient() { return _http; }
    
    protected int getTimeout() { return _nTimeout; }
    
    /**
     * Encryption is on whenever a non-blank encrypt id is set.
     */
    public boolean isEncrypt() { return !StringUtil.isBlank(getEncryptId()); }
    
    public abstract JexData perfromSend(JexData input) throws IOException;
    
    public abstract Map<String, Object>  perfromSend(String id, Map<String, Object> input) throws IOException;
}
