package jex.util.executer;

/**
 * Makes the worker of each new pool thread.
 */
public interface IWorkerCreator {
	/**
	 * Called on each new pool thread. A throw leaves that thread without a worker, and each of its
	 * tasks then fails.
	 */
	IWorker createWorker();
}
