package jex.sys;

import jex.util.executer.IWorker;

/**
 * Pool worker that runs the Runnable it is given.
 */
public class RunnableWorker implements IWorker {

	public void initiation() {
	}

	/**
	 * The task must be a Runnable. What it throws goes back to the pool.
	 */
	public void process(Object task) throws Throwable {
		((Runnable) task).run();
	}

	public void destroy() {
	}

	public void processWhiteObject(boolean coreWorker) {
	}
}
