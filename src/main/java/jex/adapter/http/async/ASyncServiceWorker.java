/*
 * Runs one queued HTTP service call on a worker thread. It takes the input and its receive
 * protocol from the queued item and looks up the service. It then sets up a context, executes the
 * service and frees the context. Finally it closes the context and releases the protocol. The
 * worker keeps no state beyond the adapter config given by its creator, and its lifecycle hooks do
 * nothing.
 */
package jex.adapter.http.async;

import jex.JexContext;
import jex.adapter.AdapterUtil;
import jex.adapter.ext.AdapterConfig;
import jex.adapter.http.protocol.AbstractPerformReceiveProtocol;
import jex.data.JexData;
import jex.enums.JexServiceType;
import jex.exception.JexException;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.sys.JexSystem;
import jex.sys.excepiton.ExceptionManager;
import jex.sys.info.impl.ServiceInfo;
import jex.util.executer.IWorker;

public class ASyncServiceWorker implements IWorker {
    
    private static JexLogger LOG = JexLogFactory.getLogger(ASyncServiceWorker.class);
    
    private AdapterConfig _config = null;
    
    public ASyncServiceWorker(AdapterConfig config) {
        _config = config;
    }

    public void initiation() { }
    
    /**
     * Looks up a service of type SVC in the system registry; an unknown id raises JEXS0000004,
     * which process logs instead of propagating.
     */
    protected ServiceInfo getServiceInfo(String id) throws JexException {
        ServiceInfo result = (ServiceInfo)JexSystem.getServiceInfo(JexServiceType.SVC, id);
        if (result == null) throw ExceptionManager.toJexException("JEXS0000004", new String[] {id});
        return result;
    }
    
    public AdapterConfig getAdapterConfig() { 
        return _config;
    }
    
    /**
     * The item is the input and its protocol; a null item is ignored. Any error is logged and
     * swallowed, so one failed service does not stop the worker.
     */
    public void process(Object obj) throws Throwable {
        if (LOG.isDebug()) LOG.error(new Object[] {"비동기 처리중 시작 ", obj});
        if (obj == null) return;
        // The item must be an Object[] with the JexData input at index 0 and the
        // AbstractPerformReceiveProtocol at index 1, as queued by the async HttpServerAdapter.
        JexData input = (JexData)((Object[])obj)[0];
        JexData result = null;
        JexContext context = null;
        ServiceInfo serviceInfo = null;
        try {
            serviceInfo = getServiceInfo(input._getId());
            context = AdapterUtil.initContext(serviceInfo, input, null);
            // Auto-close is off so the context stays open through executeService and freeContext
            // and is closed only in the finally block.
            context.setAutoClose(false);
            result = AdapterUtil.executeService(getAdapterConfig(), serviceInfo,input);
            AdapterUtil.freeContext(context, input, result);
        } catch(Throwable t) {
            if (LOG.isError()) LOG.error("비동기 처리중 오류 전송중 오류", t);
        } finally {
            // The context is closed even when the service fails, and close errors are ignored so
            // the protocol release below still runs.
            if (context != null) try { context.close(); } catch(Throwable tt) {}
            // The request's temp files (uploaded FILE items) stay until the service is done.
            HttpServerAdapter.release((AbstractPerformReceiveProtocol)((Object[])obj)[1]);
        }
    }

    public void destroy() { }
    public void processWhiteObject(boolean coreWorker) { }
}
