package example;

import java.nio.channels.ByteChannel;

import jex.adapter.AdapterPerform;
import jex.resource.net.socket.JexSocketConfig;
import jex.resource.net.socket.JexSocketReader;
import jex.util.executer.IWorker;
import jex.util.executer.IWorkerCreator;

/**
 * A socket's workerCreateClass: its worker keeps the connection open and reads each message, which
 * AdapterPerform's pool then runs and answers.
 */
public class ASyncSocketWorkerCreator implements IWorkerCreator {

	/**
	 * Shared by every worker this creator makes, so all connections of the socket read with the
	 * same settings.
	 */
	private final JexSocketConfig _config;

	public ASyncSocketWorkerCreator(JexSocketConfig config) {
		_config = config;
	}

	public IWorker createWorker() {
		return new IWorker() {
			public void initiation() {
			}

			public void process(Object channel) throws Throwable {
				// One reader per channel; process is only given ByteChannel objects, any other
				// type fails on the cast.
				JexSocketReader reader = new JexSocketReader((ByteChannel) channel, _config);
				try {
					// Serves messages one after another on the same connection until the reader
					// reports it closed.
					while (!reader.isClose()) {
						AdapterPerform.performASyncAdapter(reader, _config);
					}
				} finally {
					// Runs even when performASyncAdapter throws, so the connection is never left
					// open.
					reader.close();
				}
			}

			public void destroy() {
			}

			public void processWhiteObject(boolean coreWorker) {
			}
		};
	}
}
