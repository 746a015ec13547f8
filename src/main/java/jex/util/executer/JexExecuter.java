/*
 * Runs tasks on a fixed-size thread pool in which each thread creates, initializes and later
 * destroys its own IWorker, kept in a ThreadLocal. The thread factory wraps each pool thread's
 * runnable, so the worker exists before the pool's loop starts taking tasks. execute then wraps
 * each task so that it goes to the current thread's worker. Task and worker failures are logged
 * rather than rethrown, so a bad task leaves the thread running.
 */
package jex.util.executer;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jex.log.JexLogFactory;
import jex.log.JexLogger;

/**
 * Worker pool over ThreadPoolExecutor in which every thread owns one IWorker for its whole life.
 */
public class JexExecuter {
	private static final JexLogger LOG = JexLogFactory.getLogger(JexExecuter.class);
	private static final AtomicInteger SEQ = new AtomicInteger(0);

	private final ThreadLocal<IWorker> _worker = new ThreadLocal<IWorker>();
	private final IWorkerCreator _creator;
	private final ThreadPoolExecutor _executor;

	public JexExecuter(final Class<?> workerClass, int min, int init, int max, int timeoutMs) {
		this(new IWorkerCreator() {
			public IWorker createWorker() {
				try {
					return (IWorker) workerClass.newInstance();
				} catch (Throwable t) {
					throw new IllegalStateException("Cannot create worker " + workerClass, t);
				}
			}
		}, min, init, max, timeoutMs);
	}

	public JexExecuter(IWorkerCreator creator, int min, int init, int max, int timeoutMs) {
		_creator = creator;
		// Core and maximum size are both max, at least 1, and min and init are not used here.
		// Extra tasks wait in the unbounded queue; for example, max 0 gives one thread.
		int size = Math.max(max, 1);
		_executor = new ThreadPoolExecutor(size, size, Math.max(timeoutMs, 0), TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
					public Thread newThread(Runnable r) {
						Thread t = new Thread(wrap(r), "JexExecuter-" + SEQ.incrementAndGet());
						t.setDaemon(true);
						return t;
					}
				});
		// All threads are core threads, so keep-alive applies only with core timeout on. Idle
		// threads then end after timeoutMs, destroying their workers, and new ones are built on
		// demand.
		if (timeoutMs > 0) {
			_executor.allowCoreThreadTimeOut(true);
		}
	}

	public void execute(final Object task) {
		_executor.execute(new Runnable() {
			public void run() {
				try {
					IWorker worker = _worker.get();
					// This happens when worker creation failed in wrap; the task is then logged as
					// failed instead of run.
					if (worker == null) {
						throw new IllegalStateException("No worker in " + Thread.currentThread().getName());
					}
					worker.process(task);
				} catch (Throwable t) {
					if (LOG.isError()) {
						LOG.error("Task failed [", task, "] ", t);
					}
				}
			}
		});
	}

	public void shutdown() {
		_executor.shutdown();
	}

	public void shutdownNow() {
		_executor.shutdownNow();
	}

	private Runnable wrap(final Runnable r) {
		return new Runnable() {
			public void run() {
				IWorker worker = null;
				try {
					worker = _creator.createWorker();
					worker.initiation();
					_worker.set(worker);
				} catch (Throwable t) {
					// The thread still runs its task loop after a failed creation, so each of its
					// tasks fails with the missing-worker error in execute.
					worker = null;
					if (LOG.isError()) {
						LOG.error("Worker creation failed ", t);
					}
				}
				try {
					r.run();
				} finally {
					// The ThreadLocal is cleared before destroy, so a destroyed worker is not
					// handed to later tasks. destroy runs whether the loop ends normally or by an
					// exception.
					_worker.remove();
					if (worker != null) {
						try {
							worker.destroy();
						} catch (Throwable t) {
							if (LOG.isError()) {
								LOG.error("Worker destroy failed ", t);
							}
						}
					}
				}
			}
		};
	}
}
