/*
 * Default worker for the non-keep-alive path. process takes one accepted connection object, wraps
 * it in a socket reader, runs the adapter once with the worker's config and always closes the
 * object afterwards. ByteChannels are read directly; other objects are turned into a Socket first.
 */
package jex.adapter.http.socket.ext;

import java.net.Socket;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;

import jex.adapter.AdapterPerform;
import jex.adapter.http.socket.HttpServletServerSocket;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.net.socket.nio.ext.NIOChannel;
import jex.resource.net.socket.JexSocketConfig;
import jex.resource.net.socket.JexSocketReader;
import jex.util.executer.IWorker;

public class DefaultServerSocketWorker implements IWorker{
	private static final JexLogger LOG = JexLogFactory.getLogger(HttpServletServerSocket.class);
	private JexSocketConfig _config = null;
	public DefaultServerSocketWorker(JexSocketConfig config) {
		_config = config;
	}
	protected JexSocketConfig getConfig() {
		return _config;
	}
	public void destroy() {}
	public void initiation() {}
	/**
	 * Returns the underlying Socket of a Socket, or of an open SocketChannel or NIOChannel. A
	 * closed channel or an unknown type is closed and yields null, which is then passed on to the
	 * reader.
	 */
	private Socket getSocket(Object obj){
		if(LOG.isDebug()) {
			LOG.debug("connection obj :: "+obj+":"+(obj!=null?obj.getClass():"null"));
			
		}
		if(obj instanceof Socket) {
			return (Socket)obj;
		}else if(obj instanceof SocketChannel) {
			SocketChannel channel = (SocketChannel)obj; 
			if(channel.isOpen()) {
				return channel.socket();
			}
		}else if(obj instanceof NIOChannel){
			NIOChannel channel = (NIOChannel)obj;
			if(channel.isOpen()) {
				return channel.getSocketChannel().socket();
			}
		}else {
			if(LOG.isError()) {
				LOG.error("undefined type :: "+obj+":"+(obj!=null?obj.getClass():"null"));
			}
		}
		close(obj);
		return null;
	}
	public void process(Object obj)throws Throwable {
		JexSocketReader reader = null;
		try {
			if(obj instanceof ByteChannel){
				reader = new JexSocketReader((ByteChannel)obj,getConfig());
			}else{
				reader = new JexSocketReader(getSocket(obj),getConfig());
			}
			// Errors are only logged, not rethrown, so process itself does not throw for them.
			AdapterPerform.performAdapter(reader, _config);
		}catch(Throwable t) {
			if(LOG.isError()) {
				LOG.error(t);
			}
		}finally {
			// This runs even after an error, so each process call ends its connection after a
			// single adapter run.
			close(obj);
		}
	}
	/**
	 * Closes readers, channels and sockets and ignores close errors; null and other types are left
	 * alone.
	 */
	protected void close(Object obj) {
		if(obj==null)return;
		if(LOG.isDebug()){
			LOG.debug("close :: "+obj+":"+obj.getClass());
		}
		if(obj instanceof JexSocketReader) {try{((JexSocketReader)obj).close();}catch(Exception e) {}
		}else if(obj instanceof ByteChannel) {try{((ByteChannel)obj).close();}catch(Exception e) {}
		}else if(obj instanceof Socket) {try{((Socket)obj).close();}catch(Exception e) {}
		}
	}
	public void processWhiteObject(boolean coreWorker) {}
}
