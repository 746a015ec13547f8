/*
 * Connects a server socket to the adapter in one of two modes, chosen by the config's keep-alive
 * flag. Without keep-alive, bind registers this object as accept listener and starts this thread,
 * whose run binds the socket. Each accepted channel is then queued on an executer whose workers
 * come from a configurable creator. With keep-alive, it registers as read listener and binds on
 * the calling thread, and each read runs the adapter directly on the channel. close releases both
 * socket and executer and is reached from run's finally or from the servlet's destroy.
 */
package jex.adapter.http.socket;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.channels.ByteChannel;

import jex.adapter.AdapterPerform;
import jex.adapter.ext.AdapterConfig;
import jex.adapter.http.socket.ext.DefaultServerSocketWorkerCreator;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.net.socket.nio.JexServerSocket;
import jex.net.socket.nio.ext.NIOChannel;
import jex.net.socket.nio.listener.IAcceptListener;
import jex.net.socket.nio.listener.IReadListener;
import jex.resource.net.socket.JexSocketConfig;
import jex.resource.net.socket.JexSocketReader;
import jex.sys.JexSystemClassManager;
import jex.util.JexUtil;
import jex.util.StringUtil;
import jex.util.executer.IWorkerCreator;
import jex.util.executer.JexExecuter;

public class HttpServletServerSocketAccepter extends Thread implements IAcceptListener,IReadListener{  
	private final static String KEY_WORKER_CLASS  = "workerCreateClass";
	private static final JexLogger LOG = JexLogFactory.getLogger(HttpServletServerSocket.class);
	private JexServerSocket _ssocket = null;
	private JexExecuter _executer = null;
	private AdapterConfig _config = null;
	
	protected HttpServletServerSocketAccepter(JexServerSocket ssocket,AdapterConfig config) throws IOException {
		super("JexHttpServletServerSocketAccepter : "+ssocket.toString());
		_config = config;
		_ssocket = ssocket;
	}
	protected AdapterConfig getAdapterConfig() {
		return _config;
	}
	public void bind()throws IOException {
		if(!getAdapterConfig().isKeepAlive()) {
			// The max config value is raised to at least 50 before being passed as the executer's
			// fourth argument. For example, 20 becomes 50, 80 stays 80, and a missing value takes
			// the default of 50.
			_executer 	= new JexExecuter(getJexSocketCreator(getAdapterConfig()),1, 1,Math.max(JexUtil.toInt(getAdapterConfig().getConfig().get("max"), 50), 50), 10 * 1000);
			_ssocket.setAcceptListener(this);
			_ssocket.setReadListener(null);
			start();
		}else {
			_ssocket.setAcceptListener(null);
			_ssocket.setReadListener(this);
			_ssocket.bind();
		}
	}
	/**
	 * The class named by workerCreateClass must offer a public constructor taking a
	 * JexSocketConfig. Any failure loading or building it is rethrown as an IOException carrying
	 * the cause, which bind passes on. Without that key, the default creator is used.
	 */
	private IWorkerCreator getJexSocketCreator(JexSocketConfig config)throws IOException {
		String strKey =  (String)config.getConfig().get(KEY_WORKER_CLASS);
		if(!StringUtil.isBlank(strKey)) {
			try {
				Class<?> creator = JexSystemClassManager.getClass(strKey);
				Constructor constructor = creator.getConstructor(new Class[]{JexSocketConfig.class});
				return (IWorkerCreator)(constructor.newInstance(new Object[] {config}));
			} catch(Throwable t) {
				IOException ie = new IOException();
				ie.initCause(t);
				throw ie;
			}
		}else {
			return new DefaultServerSocketWorkerCreator(config);
		}
		
	}
	public void run(){
		try {
			if(_ssocket!=null) {
				// Whether bind(true) returns or throws, the finally closes the socket and shuts
				// the executer down, so the end of this thread ends the accepter.
				try {_ssocket.bind(true);}catch(Exception e) {LOG.error("SocketAccept Error ",e);}
			}
		}finally {
			close();
		}
	}
	
	public void close(){
		LOG.info("JexHttpServletServerSocketAccepter close :: "+_ssocket);
		if(_ssocket!=null) {
			try { _ssocket.close(); } catch(Exception e)  {}
			_ssocket = null;
		}
		if(_executer!=null) {
			try { _executer.shutdownNow(); }catch(Exception e) {}
			_executer =null;
		}
	}
	public void accept(ByteChannel channel)throws IOException{
		if(channel instanceof NIOChannel) {
			((NIOChannel)channel).setRegister(false);
		}
		// The channel itself is the work item; with the default creator, the worker's process
		// receives it and closes it when done.
		_executer.execute(channel);
	}
	public void read(ByteChannel channel)throws IOException {
		// A channel that is already closed is closed again quietly and skipped rather than read.
		if(!channel.isOpen()){
			try { channel.close(); } catch(Throwable e){}
			return;
		}
		JexSocketReader reader = null;
		try {
			reader = new JexSocketReader(channel,getAdapterConfig());
			AdapterPerform.performAdapter(reader, getAdapterConfig());
		}catch(Throwable t) {
			if(LOG.isError()) LOG.error(String.valueOf(reader), t);
			try { channel.close(); } catch(Throwable e){}
		}
	}
}
