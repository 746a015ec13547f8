/*
 * Reads one transaction from a socket reader and, unless it is a poll, resolves the service,
 * parses the bytes into input data, runs the service and sends the built reply back. A message
 * recognised by the socket's polling handler ends processing here with no dispatch. The async path
 * only reads and checks for polls on the caller's thread, then queues an _ASyncInfo to a shared
 * executor. Failures before dispatch become error replies through performErrorAdapter, and
 * failures inside dispatch become error data through AdapterUtil.makeErrorData.
 */
package jex.adapter;

import java.io.IOException;
import java.util.Date;

import jex.JexContext;
import jex.adapter.ext.AdapterConfig;
import jex.data.JexData;
import jex.data.impl.imo.JexDataIMO;
import jex.data.util.JexDataUtil;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.resource.cci.imo.parser.IJexParser;
import jex.resource.cci.imo.parser.JexParserConfig;
import jex.resource.cci.imo.parser.impl.JexIMOParser;
import jex.resource.net.socket.JexSocketConfig;
import jex.resource.net.socket.JexSocketReader;
import jex.sys.JexSystemClassManager;
import jex.sys.info.impl.ServiceInfo;
import jex.util.StringUtil;
import jex.util.executer.JexExecuter;

public class AdapterPerform {
	
	protected static JexLogger LOG = JexLogFactory.getLogger(AdapterPerform.class);
			
	/**
	 * Shared by every async call; the numeric arguments configure the executor as JexExecuter
	 * defines them.
	 */
	private static JexExecuter _execute = new JexExecuter(AdapterWorker.class, 0,1,10, 5000);
		
	

	public static void performASyncAdapter(JexSocketReader reader,
			AdapterConfig config) throws Throwable {
		performASyncAdapter(reader, (JexSocketConfig) config);
	}
	
				
	 	

	/**
	 * Unlike performAdapter, this rethrows any failure after logging, so the caller sees read
	 * errors.
	 */
	public static void performASyncAdapter(JexSocketReader reader,
			JexSocketConfig config) throws Throwable {

		byte[] buffRecieve = null;

		try {
			if (LOG.isDebug()) {
				LOG.debug("JexAdapterPerform start " + config.getId() + ":"
						+ Integer.toHexString(config.hashCode()));
			}
			if (reader.isClose()) {
				if (LOG.isError()) {
					LOG.debug("JexAdapterPerform Close Reader : " + reader);
				}
				return;
			}
			buffRecieve = reader.getTransactionData(config, -1);
			if (LOG.isDebug()) {
				LOG.error(new Object[] { "Receive data \n", StringUtil.setMessageDump(
						"Receive data [" + reader + "]", buffRecieve,
						new Date()) });
			}

			// polling messages are answered by the socket config and not dispatched
			if (reader.getJexSocketConfig() != null
					&& reader.getJexSocketConfig().getJexSocketPolling() != null) {
				if (reader.getJexSocketConfig().getJexSocketPolling()
						.isPolling(buffRecieve, reader)) {
					return;
				}
			}						
			// Hands off the raw bytes, reader and config; no service lookup happens on this
			// thread.
			_execute.execute(new _ASyncInfo(buffRecieve,reader,config));
		} catch (Throwable t) {
			if (LOG.isError()) {
				LOG.error(String.valueOf(reader), t);
			}
			throw t;
		}

	}

	public static void performAdapter(JexSocketReader reader,
											AdapterConfig config){
		performAdapter(reader, (JexSocketConfig)config);
	}
	
	/**
	 * Catches everything, so its caller never receives an exception.
	 */
	public static void performAdapter(JexSocketReader reader,
			JexSocketConfig config) {

		byte[] buff = null;
		ServiceInfo serviceInfo = null;
		// Records whether the received bytes were already dumped, so the finally block dumps them
		// at most once.
		boolean bPrintReciveData = false;
		try {
			if (LOG.isDebug())
				LOG.debug("JexAdapterPerform start " + config.getId() + ":"
						+ Integer.toHexString(config.hashCode()));
			if (reader.isClose()) {
				if (LOG.isError()) {
					LOG.debug("JexAdapterPerform Close Reader : " + reader);
				}
				return;
			}
			buff = reader.getTransactionData(config, -1);
			if (LOG.isDebug()) {
				LOG.error(new Object[] { "Receive data \n", StringUtil.setMessageDump(
						"Receive data [" + reader + "]", buff, new Date()) });
				bPrintReciveData = true;
			}

			if (reader.getJexSocketConfig() != null
					&& reader.getJexSocketConfig().getJexSocketPolling() != null) {
				if (reader.getJexSocketConfig().getJexSocketPolling()
						.isPolling(buff, reader)) {
					return;
				}
			}
			
			
			// The config derives the service id from the raw bytes; an AdapterConfig also supplies
			// the service type, while other configs use the SVC type through
			// getServiceInfo(String).
			String strServiceId = config.toTRXId(buff);

			if (LOG.isDebug())
				LOG.debug("Service id :: " + strServiceId);

			if (config instanceof AdapterConfig) {
				serviceInfo = AdapterUtil.getServiceInfo(
						((AdapterConfig) config).getJexServiceType(), strServiceId);
			} else {
				serviceInfo = AdapterUtil.getServiceInfo(strServiceId);
			}

			performAdapter(serviceInfo, buff, reader, config);

		} catch (Throwable t) {
			if (LOG.isError()) {
				LOG.error(String.valueOf(reader), t);
			}
			// A message read but not dispatched (unknown service id) is answered with error data.
			if (buff != null) {
				// serviceInfo is still null when the lookup itself failed, so the error data is
				// then built without input; an IOException from sending it is swallowed.
				try { performErrorAdapter(t, serviceInfo, config, reader); } catch (IOException e) {}
			}
		} finally {
			// With debug on and no dump printed yet, for example when the read threw, logs the
			// buffer or notes that nothing was read.
			if (LOG.isDebug() && !bPrintReciveData) {
				if (buff != null) {							
					LOG.error(new Object[] { "Receive data \n", StringUtil.setMessageDump(
							"Receive data [" + reader + "]", buff, new Date()) });							
				}else{
					LOG.error("Receive data Null");							
				}
			} 
		}
	}
	
	
	/**
	 * Parses the raw bytes into the service's input data using the config's parser; a failure here
	 * is only logged, and no reply is sent.
	 */
	public static void performAdapter(ServiceInfo info,byte[] buff,JexSocketReader reader,JexSocketConfig config){
		JexData in = null;
		IJexParser parser = null;
		try {
			in = info.createInputData();
			parser = createParser(config);
			parser.makeJexData((JexDataIMO) in, buff);
			performAdapter(info,buff,in,parser,reader,config);
		} catch (Throwable t) {
			if (LOG.isError()) {
				LOG.error(String.valueOf(reader), t);
			}
		}
	}
 
	
	/**
	 * Recovers the raw bytes from IMO input so a transaction UUID can be taken from them; other
	 * input types pass null bytes, and initContext then falls back to the reader's UUID.
	 */
	public static void performAdapter(ServiceInfo info,JexData in,IJexParser parser,JexSocketReader reader,JexSocketConfig config){
		byte[] buff = null;
		if (in instanceof JexDataIMO){
			buff =((JexDataIMO)in)._getData();
		}
		
		performAdapter(info,buff,in,parser,reader,config);		
	}
	
	public static void performAdapter(ServiceInfo serviceInfo,byte[] buffIn,JexData in,IJexParser parser,JexSocketReader reader,JexSocketConfig config) {	
		JexData out = null;
		JexContext context = null;
		
		try {
			if (LOG.isDebug())
				LOG.debug("Service id :: " + serviceInfo.getId());
			try {
				String strUUId = null;
				// Prefers a UUID carried in the message, decoded with the config's charset.
				if (buffIn != null && config != null){
					byte[] buffUUId = config.getTRXUUId(buffIn);
					if (buffUUId != null){
						strUUId = new String(buffUUId, config.getCharset());
					}
				}
				context = AdapterUtil.initContext(serviceInfo, in, reader,strUUId);
				parser.setJexPaserConfig(JexParserConfig.parserConfig(
						config.getId(), config.getConfig()));

				out = AdapterUtil.executeService(config,serviceInfo, in);
			} catch (Throwable t) {
				if (LOG.isError()) {
					LOG.error(String.valueOf(reader));
					LOG.error(t);
				}
				// Any failure in context setup, parser configuration or the service itself is
				// turned into error data, so a reply is still sent whenever makeErrorData returns
				// one.
				out = AdapterUtil.makeErrorData(t, in,config, reader);
			}

			if (out != null) {

				if (LOG.isDebug())
					LOG.debug(new Object[] { "RESULT ::",
							JexDataUtil.toJSONMask(out, false) });

				byte[] buff = parser.makeBytes((JexDataIMO) out);

				// A null or empty byte result means no reply is written.
				if (buff == null || buff.length < 1) {
					return;
				}
				
				reader.sendTransactionData(buff, config);				
			}
		} catch (Throwable t) {
			if (LOG.isError()) {
				LOG.error(String.valueOf(reader), t);
			}			
		}finally{
			// initContext turns auto close off, so the context is closed here; errors from close
			// are ignored.
			if (context != null) {
				try {
					context.close();
				} catch (Throwable e) {
				}
			}
		}
	}
 
	/**
	 * Builds the error data from a fresh input of the service when it is known, otherwise from
	 * null input, and sends it.
	 */
	public static void performErrorAdapter(Throwable tt,ServiceInfo info, JexSocketConfig config, JexSocketReader reader)
			throws IOException {

		try {
			IJexParser parser = createParser(config);
			JexData out = AdapterUtil.makeErrorData(tt,info == null ? null : info.createInputData(),config,reader);
			if (LOG.isDebug())
				LOG.debug(new Object[] { "RESULT ::",
						JexDataUtil.toJSONMask(out, false) });

			byte[] buff = parser.makeBytes((JexDataIMO) out);

			if (buff == null || buff.length < 1) {
				return;
			}

			reader.sendTransactionData(buff, config);

			
		} catch (Throwable t) {
			if (LOG.isError()) {
				LOG.error(String.valueOf(reader), t);
			}
		}

	}
	
	/**
	 * Instantiates the configured parser class by name, or else the default JexIMOParser, then
	 * applies the config's id and settings; config must be non-null because that last call reads
	 * it.
	 */
	protected static IJexParser createParser(JexSocketConfig config) throws Exception {

		IJexParser o = null;

		if (config != null && config.getParserClass() != null) {
			o = (IJexParser) JexSystemClassManager.getClass(config.getParserClass())
					.newInstance();
		}

		if (o == null) {
			o = new JexIMOParser();
		}
		o.setJexPaserConfig(JexParserConfig.parserConfig(config
				.getId(), config.getConfig()));

		return o;
	}
 
 
}
