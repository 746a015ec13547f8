package jex.task;

/**
 * Base class for asynchronous service tasks.
 */
public abstract class AbstractAsyncTask extends AbstractTask implements IAsyncService {
}
