/*
 * Worker factory used when no workerCreateClass is configured; every worker it creates shares the
 * same config instance.
 */
package jex.adapter.http.socket.ext;

import jex.resource.net.socket.JexSocketConfig;
import jex.util.executer.IWorker;
import jex.util.executer.IWorkerCreator;

public class DefaultServerSocketWorkerCreator implements IWorkerCreator{
	private JexSocketConfig _config = null;
	public DefaultServerSocketWorkerCreator(JexSocketConfig config) {
		_config = config;
	}
	public IWorker createWorker(){
		return new DefaultServerSocketWorker(_config);
	}
}
