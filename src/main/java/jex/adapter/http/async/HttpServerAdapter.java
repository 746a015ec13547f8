/*
 * Accepts an HTTP service request and parses it into service input. It replies at once with a copy
 * of that input and hands the input and its protocol to a pool of ASyncServiceWorker threads,
 * which run the service later. The request thread and the worker share the protocol object,
 * including its temp files for uploaded FILE items, so neither may close it alone. release counts
 * the two calls through a static set and closes on the second. The pool is built in init and shut
 * down in destroy.
 */
package jex.adapter.http.async;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.adapter.AdapterUtil;
import jex.adapter.http.protocol.AbstractPerformReceiveProtocol;
import jex.data.JexData;
import jex.data.impl.svc.JexDataOutSVC;
import jex.data.util.JexDataUtil;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.resource.net.socket.JexSocketReader;
import jex.sys.excepiton.ExceptionManager;
import jex.sys.info.impl.ServiceInfo;
import jex.util.JexUtil;
import jex.util.executer.JexExecuter;

public class HttpServerAdapter extends jex.adapter.http.HttpServerAdapter {
	
	private static final long serialVersionUID = -1878614614309220212L;
	
	protected static JexLogger LOG = JexLogFactory.getLogger(HttpServerAdapter.class);
    
	protected static JexLogger LOG_SESSION = JexLogFactory.getLogger("session_error", HttpServerAdapter.class);
	
    private int _nMaxThread = 20;
    private JexExecuter _executer = null;
    
    /**
     * Holds protocols that have had one release call; an entry is removed again on the second
     * call, so the set only keeps requests still in flight on one side.
     */
    private static final Set<Object> RELEASED_ONCE = ConcurrentHashMap.newKeySet();
    
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        
        // 최소 5개 스레드를 보장한다.
        this._nMaxThread = Math.max(JexUtil.toInt(config.getInitParameter("maxThread"), this._nMaxThread), 5);
        _executer = new JexExecuter(
                    new ASyncServiceWorkerCreator(getAdapterConfig()), 1, 1, _nMaxThread, 10000); 
    }
    
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        JexData input = null;
        JexData result = null;
        ServiceInfo serviceInfo = null;
        boolean bPrintLog = false;
        JexSocketReader reader = null;
        AbstractPerformReceiveProtocol protocol = null;
        boolean bQueued = false;
        try {
            protocol = createPerformProtocol(request, response);
            try {
                reader = new JexSocketReader(request, response);
                serviceInfo = getServiceInfo(protocol.getId());
                input = createJexData(serviceInfo);
                protocol.read(input);
                applyInputOptions(input);
                if (LOG.isDebug()) {
                    bPrintLog = true;
                    LOG.debug(new Object[] {"INPUT JSON : ", input});
                }
                // 입력 데이터를 그대로 응답으로 돌려주고 서비스는 비동기로 실행한다.
                result = input.createReverseData(); 
                result.putAll(input);
                executeASync(input, protocol);
                // Set only after the item is queued, so the finally block knows the worker will
                // make the other release call; if queuing throws, the protocol is closed directly
                // instead.
                bQueued = true;
            } catch(Throwable tt) {
                Throwable t = ExceptionManager.getOriginalException(tt);
                if (!bPrintLog && LOG.isDebug()) LOG.debug(new Object[] {"INPUT JSON : ", input});
                // On any failure the reply becomes error data built from the root cause; input may
                // still be null if the failure came before it was created.
                result = (JexDataOutSVC)AdapterUtil.makeErrorData(t, input, getAdapterConfig(), reader);
            }
            if (result == null) return;
            if (LOG.isDebug()) LOG.debug(new Object[] {"JSON RESULT [SESSION:", isUserSession(), ":", request.getSession(false), "]:: ", JexDataUtil.toJSONMaskString(result)});
            protocol.write(result);
        } catch(Throwable t) {
            if (LOG.isError()) LOG.error("응답 전송중 오류", t);
        } finally {
            // Always closed, so its temp files are removed even when writing the reply fails; a
            // queued service shares them, and the later of the two closes.
            if (protocol != null) try { if (bQueued) release(protocol); else protocol.close(); } catch(Throwable tt) {}
        }
    }
    
    protected void executeASync(JexData input, AbstractPerformReceiveProtocol protocol) {
        if (LOG.isDebug()) LOG.error(new Object[] {"비동기 처리 요청 ", input});
        _executer.execute(new Object[] {input, protocol});
    }
    
    /**
     * Closes the protocol at its second call: the reply and the queued service each call it once.
     */
    static void release(AbstractPerformReceiveProtocol protocol) {
        // add returns false when the protocol is already present, which marks this as the second
        // of the two calls.
        if (!RELEASED_ONCE.add(protocol)) {
            RELEASED_ONCE.remove(protocol);
            protocol.close();
        }
    }
    
    public void destroy() {
        super.destroy();
        if (_executer != null) _executer.shutdown();
    }
}
