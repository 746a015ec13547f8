/*
 * Handles one received socket message as a background task and sends the reply through the same
 * socket reader. It takes the raw bytes, config and reader from the task object, derives a
 * transaction id from the bytes, and looks up the matching service. It then builds input data,
 * parses the bytes into it and runs the service. The parser that read the request also turns the
 * output back into bytes for the reply. Failures from input creation through execution become
 * error data, so a reply still goes out; any context opened for the service is closed at the end.
 */
package jex.adapter;

import jex.JexContext;
import jex.adapter.ext.AdapterConfig;
import jex.data.JexData;
import jex.data.impl.imo.JexDataIMO;
import jex.data.impl.svc.JexDataOutSVC;
import jex.data.util.JexDataUtil;
import jex.log.JexLogger;
import jex.resource.cci.imo.parser.IJexParser;
import jex.resource.cci.imo.parser.JexParserConfig;
import jex.resource.net.socket.JexSocketConfig;
import jex.resource.net.socket.JexSocketReader;
import jex.sys.info.impl.ServiceInfo;
import jex.util.executer.IWorker;

public class AdapterWorker implements IWorker {
	protected static JexLogger LOG = AdapterPerform.LOG;
	
	public void initiation() {

	}
	
	@Override
	public void process(Object obj) throws Throwable {
		// A null task returns without a reply. An object of another type fails this cast before
		// the try, so nothing is logged here.
		_ASyncInfo info = (_ASyncInfo) obj;
		if(info == null) {
			return;
		}
		byte[] buffRecieve = info.getInputBuff();
		
		byte[] buffSend = null;

		JexData in = null, out = null;
		IJexParser parser = null;
		JexContext context = null;
		ServiceInfo serviceInfo = null;
		
		JexSocketConfig config =  info.getConfig();
		JexSocketReader reader = info.getSocketReader();
		try {
			// Id derivation and service lookup sit outside the inner try, so a failure here goes
			// to the outer catch: it is logged and rethrown, and no reply is sent.
			String strServiceId = info.getConfig().toTRXId(buffRecieve);

			if(LOG.isDebug()) {
				LOG.debug("Service id :: " + strServiceId);
			}
			// Only an AdapterConfig carries a service type, which defaults to SVC; a plain socket
			// config uses the one-argument lookup.
			if(config instanceof AdapterConfig) {
				serviceInfo = AdapterUtil.getServiceInfo(((AdapterConfig) config).getJexServiceType(), strServiceId);
			} else {
				serviceInfo = AdapterUtil.getServiceInfo(strServiceId);
			}

			try {
				in = serviceInfo.createInputData();
				
				// The context exists only from this point on, so the finally block closes it only
				// when this line was reached.
				context = AdapterUtil.initContext(serviceInfo, in, reader);
				
				parser = AdapterPerform.createParser(config);
				parser.setJexPaserConfig(JexParserConfig.parserConfig(config.getId(), config.getConfig()));
				
				// A failed cast or a parse error here is caught below and answered as error data.
				parser.makeJexData((JexDataIMO) in, buffRecieve);
				out = (JexDataOutSVC) AdapterUtil.executeService(config, serviceInfo, in);
			} catch (Throwable t) {
				if(LOG.isError()) {
					LOG.error(String.valueOf(reader));
					LOG.error(t);
				}
				// A failure before the parser was made still gets a reply: the parser is made here.
				if(parser == null) parser = AdapterPerform.createParser(config);
				out = (JexDataOutSVC) AdapterUtil.makeErrorData(t, in, config, reader);
			}
			
			// A null output means no reply is sent for this message.
			if(out == null) return;
			if(LOG.isDebug()) {
				LOG.debug("RESULT ::", JexDataUtil.toJSONMask(out, false));
			}
			
			buffSend = parser.makeBytes((JexDataIMO) out);
			// An empty or null byte result also sends nothing.
			if(buffSend == null || buffSend.length < 1) return;
			
			reader.sendTransactionData(buffSend, config);
		} catch (Throwable t) {
			if(LOG.isError()) {
				LOG.error(String.valueOf(reader), t);
			}
			// Rethrown so the executor calling process sees the failure after it has been logged.
			throw t;
		}  finally {
			if(context != null) {
				// Errors from closing are swallowed so they cannot replace the result or the
				// original throwable.
				try {context.close();} catch (Throwable e) {}
			} 
		}
	}

	@Override
	public void destroy() {
		
	}
	
	@Override
	public void processWhiteObject(boolean coreWorker) {
		
	}
}
