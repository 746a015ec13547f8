/*
 * Sends JexData or a keyed map over HTTP through a SenderProtocol. A fresh protocol is built for
 * each call from the config, the encryption id when enabled, a cached HttpClientAdapter and the
 * socket timeout. Failures are logged and returned as error results, and a failed JexData call
 * marks the performer as disconnected. checkConnection sends a POLLING header and treats a 200
 * response as healthy, updating that flag. close drops the cached client so a later call fetches a
 * new one from HttpClientManager.
 */
package jex.sys.perform.impl;

import java.io.IOException;
import java.util.Map;

import jex.JexContext;
import jex.adapter.http.protocol.AbstractPerformSendProtocol;
import jex.adapter.http.protocol.v10.SenderProtocol;
import jex.data.JexData;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.resource.net.http.HttpClientAdapter;
import jex.resource.net.http.HttpClientManager;
import jex.resource.net.http.HttpParameter;
import jex.resource.net.http.HttpResult;
import jex.sys.JexSystem;
import jex.sys.info.impl.ServiceInfo;
import jex.sys.perform.AbstractPerform;

public class Perform_HTTP extends AbstractPerform
{

    public final static String KEY_JEX_ID = "JEX_ID";

    public final static String KEY_JEX_CHARSET = "JEX_CHARSET";

    public final static String KEY_JEX_ADD_PARAM = "ADD_PARAM";

    public final static String KEY_JEX_ADD_URL = "ADD_URL";

    public final static String KEY_HEADER_JEX_FILE = "JEX_FILE_HEADER";
    
    /**
     * Header value that marks a polling request sent by checkConnection.
     */
    public final static String VALUE_ID_POLLING = "POLLING";
    
    @Deprecated
    public final static String KEY_POLLING = VALUE_ID_POLLING;

    /* ----------------------- attribute ----------------------- */

    private static JexLogger LOG = JexLogFactory.getLogger(Perform_HTTP.class);

    private String _strId = null;

    private String _strAdapter = null;

    /**
     * Stays -1 until setSoTimeout is called, and is passed unchanged into each new protocol.
     */
    private int _nTimeOut = -1;
    
    /**
     * Starts true, is set false by any failed performImpl, and is set again only by
     * checkConnection.
     */
    private boolean _bConnection = true;
    
    private HttpClientAdapter _httpClient = null; 

    @Override
    public void initiation(Map<String, String> config) throws Throwable
    {
        super.initiation(config);
    }

    public String getId()
    {
        return _strId;
    }

    public void setId(String id)
    {
        _strId = id;
    }

    public String getAdapter()
    {
        return _strAdapter;
    }

    public void setAdapter(String id)
    {
        _strAdapter = id;
    }

    public JexData performService(JexData input)
    {
        return performImpl("service", input);
    }
    
    protected AbstractPerformSendProtocol createPerformProtocol()
    {
        // The encryption id is passed only when encryption is on. A config with the encrypt flag
        // set but no usable encrypt_id passes a null or blank id.
        return new SenderProtocol((isEncrypt() ? getEncryptId() : null), getConfig(), getHttpClient(), getSoTimeout());
    }
    
    private JexData performImpl(String type, JexData input)
    {

        JexData result = null;
        JexContext context = null;
        AbstractPerformSendProtocol protocol = null;
        try
        {

            context = JexContext.getContext(false);
            if (context != null) context.setTransactionAttribute(input);

            protocol = createPerformProtocol();
            result = protocol.perfromSend(input);

            // Result transaction attributes are loaded into the context only after a successful
            // send.
            if (context != null) context.loadResultTransactionAttribute(result);

        } catch (Throwable e)
        {
            if (LOG.isError()) LOG.error(e);
            result = JexSystem.getClassManager().getErrorManager().makeErrorResult(input, e);
            // Only this path clears the flag; a failure in the map variant below leaves it
            // untouched.
            _bConnection = false;
        }

        return result;
    }

    public Map<String, Object> performService(String id, Map<String, Object> map)
    {

        try
        {
            // A new protocol is built for each call, so a changed timeout or client applies to the
            // next send.
            return createPerformProtocol().perfromSend(id, map);
        } catch (Throwable e)
        {
            if (LOG.isError()) LOG.error(e);
            return JexSystem.getClassManager().getErrorManager().makeErrorResult(map, e);
        }
    }

    @SuppressWarnings("deprecation")
    private HttpClientAdapter getHttpClient()
    {

        if (_httpClient == null)
        {
            _httpClient = HttpClientManager.getHttpClientAdapter(getAdapter());
        }

        return _httpClient;
    }

    public void setSoTimeout(int n)
    {
        _nTimeOut = n;
    }

    public int getSoTimeout()
    {
        return _nTimeOut;
    }

    public void close()
    {

        // Only the reference is dropped and the adapter is not closed here; getHttpClient fetches
        // one again from HttpClientManager on the next call.
        if (_httpClient == null) return;
        _httpClient = null;
    }

    /**
     * 실제 connection 정보가 아닌 에러가 발생하지 않았을 경우 true<br/>
     * conenction이 아닐경우는 false로 변함 checkConnetion이 호출 되어야 정보가 update됨
     */
    public boolean isConnection()
    {
        return _bConnection;
    }

    /**
     * POLLING 신호를 보내고 200 코드가 넘어올경우 정상으로 판단<br/>
     * 깨져있을경우는 close하줘야함<br/>
     * 다음 실행시 getHttpClient()에서 새로 생성할 것이기때문에
     */
    public boolean checkConnection()
    {
        HttpParameter request = new HttpParameter();
        request.setHeader(KEY_JEX_ID, VALUE_ID_POLLING);
        request.setHeader(KEY_JEX_CHARSET, "UTF-8");
        // execute runs outside the try, so only a failure reading the response code returns false,
        // and that path leaves _bConnection unchanged.
        HttpResult response = getHttpClient().execute(request);

        try
        {
            _bConnection = response.getResponseCode() == 200;
            return _bConnection;
        } catch (IOException e)
        {
            return false;
        }
    }
    
    @Override
    public String toString()
    {
        // Fetches and caches a client if none is held, so calling toString after close fetches a
        // new one.
        return getClass().getSimpleName() + "@" + getHttpClient().toString();
    }
    
    /**
     * The ServiceInfo argument is ignored.
     */
    public JexData performService(ServiceInfo service, JexData data)
    {
        return performService(data);
    }
}
