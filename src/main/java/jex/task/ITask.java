package jex.task;

import jex.data.JexData;
import jex.resource.ResourceManager;

/**
 * A service task or BCS: ServiceInfo makes one from its class for each call and runs execute.
 */
public interface ITask {

	public JexData execute(JexData input) throws Throwable;

	public ResourceManager getResourceManager();

	public boolean isDebugMode();

	public void executeASyncService(JexData data);
}
