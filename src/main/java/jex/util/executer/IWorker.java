package jex.util.executer;

/**
 * Work handler owned by one pool thread of a JexExecuter.
 */
public interface IWorker {
	/**
	 * Called once on the worker's own pool thread, before its first task.
	 */
	void initiation();

	void process(Object task) throws Throwable;

	void destroy();

	void processWhiteObject(boolean coreWorker);
}
