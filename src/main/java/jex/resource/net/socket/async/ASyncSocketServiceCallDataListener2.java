/*
 * Handles unregistered data the same way as the synchronous listener, except that each request's
 * reader is queued on an executer and the adapter runs on a worker thread. The executer is built
 * when the config is set, so setJexSocketConfig must come before processUnregisteData, and destroy
 * shuts it down. All workers share one AdapterConfig derived from the socket config.
 */
package jex.resource.net.socket.async;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jex.adapter.AdapterPerform;
import jex.adapter.ext.AdapterConfig;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.resource.net.socket.JexSocketConfig;
import jex.resource.net.socket.JexSocketReader;
import jex.util.JexUtil;
import jex.util.executer.IWorker;
import jex.util.executer.IWorkerCreator;
import jex.util.executer.JexExecuter;

public class ASyncSocketServiceCallDataListener2 extends DefaultASyncSocketDataListener{
	private static JexLogger LOG = JexLogFactory.getLogger(ASyncSocketServiceCallDataListener2.class);
	private JexExecuter _executer = null;
	public void setJexSocketConfig(JexSocketConfig config){
		super.setJexSocketConfig(config);
		// execute max 가 없을경우 20으로 기본처리
		int nMax = JexUtil.toInt(getJexSocketConfig().getAttribute("max"),20);
		// The limit read from the max attribute becomes the executer's fourth argument, so an
		// attribute of 8 gives 8.
		_executer = new JexExecuter(new JexASyncSocketServiceCallDataWorkerCreator(config),1,1,nMax,5000);
	}
	public void processUnregisteData(IASyncSocketAdapter adapter, byte[] buff) {
		try{
			JexSocketReader reader = new JexSocketReader(new ByteArrayInputStream(buff), new JexASyncSocketServiceCallDataListenerOutputStream(adapter));
			// Returns once the reader is queued, and the worker writes the response later through
			// the stream's flush. Before setJexSocketConfig or after destroy, _executer is null,
			// and the resulting exception is only logged.
			_executer.execute(reader);
		}catch(Throwable t){
			if(LOG.isError()){
				LOG.error("응답 전송중 오류", t);
			}
		}
	}
	class JexASyncSocketServiceCallDataListenerOutputStream extends OutputStream{
		ByteArrayOutputStream outPut = new ByteArrayOutputStream();
		IASyncSocketAdapter _adapter = null;
		JexASyncSocketServiceCallDataListenerOutputStream(IASyncSocketAdapter adapter){
			_adapter = adapter;
		}
		public void write(int b){
			outPut.write(b);
		}
		/**
		 * Copying and resetting before send means each flush sends its bytes once, and an empty
		 * buffer sends nothing.
		 */
		public synchronized void flush()throws IOException{
			if(outPut.size()<1)return;
			byte buff[] = outPut.toByteArray();
			outPut.reset();
			((AbstractASyncSocketAdapter) _adapter).send(buff, null);
		}
	}
	class JexASyncSocketServiceCallDataWorkerCreator implements IWorkerCreator{
		AdapterConfig _aconfig = null;
		public JexASyncSocketServiceCallDataWorkerCreator(JexSocketConfig config){
			// The adapter config is named by the socket id prefixed with A_ and is built from the
			// socket config's map.
			_aconfig = new AdapterConfig("A_"+config.getId(),config.getConfig());
		}
		public IWorker createWorker(){
			return new JexASyncSocketServiceCallDataWorker(_aconfig);
		}
	}
	class JexASyncSocketServiceCallDataWorker implements IWorker{
		AdapterConfig _aconfig = null;
		JexASyncSocketServiceCallDataWorker(AdapterConfig aconfig){
			_aconfig = aconfig;
		}
		public void initiation() {}
		/**
		 * The work item must be a JexSocketReader, as queued by processUnregisteData. Adapter
		 * errors are logged, and the worker carries on.
		 */
		public void process(Object obj)throws Throwable {
			JexSocketReader reader = (JexSocketReader)obj;
			try{
				AdapterPerform.performAdapter(reader, _aconfig);
			}catch(Throwable t){
				if(LOG.isError()){
					LOG.error("응답 전송중 오류", t);
				}
			}
		}
		public void destroy() {}
		public void processWhiteObject(boolean coreWorker){}
	}
	
	public void destroy(){
		if(_executer!=null){
			// Clearing the field makes later processUnregisteData calls fail and be logged instead
			// of queued.
			_executer.shutdown();
			_executer = null;
		}
	}
}
