/*
 * Handles data the async socket reports as unregistered by running the adapter on the caller's
 * thread. The bytes are the input, and a buffering output stream sends its contents back through
 * the adapter on flush.
 */
package jex.resource.net.socket.async;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jex.adapter.AdapterPerform;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.resource.net.socket.JexSocketReader;

public class ASyncSocketServiceCallDataListener extends DefaultASyncSocketDataListener{
	private static JexLogger LOG = JexLogFactory.getLogger(ASyncSocketServiceCallDataListener.class);
	/**
	 * Failures, including a send error raised inside flush, are logged and not propagated.
	 */
	public void processUnregisteData(IASyncSocketAdapter adapter, byte[] buff) {
		try{
			AdapterPerform.performAdapter(new JexSocketReader(new ByteArrayInputStream(buff), new JexASyncSocketServiceCallDataListenerOutputStream(adapter)), getJexSocketConfig());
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
		 * The buffer is copied and reset before sending, so each flush sends its bytes once, and
		 * an empty buffer sends nothing. The adapter must be an AbstractASyncSocketAdapter, or the
		 * cast fails.
		 */
		public synchronized void flush()throws IOException{
			if(outPut.size()<1)return;
			byte buff[] = outPut.toByteArray();
			outPut.reset();
			((AbstractASyncSocketAdapter) _adapter).send(buff, null);
		}
	}
}
