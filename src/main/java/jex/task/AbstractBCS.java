/*
 * Base for business control classes. It gives access to the debug flag and to the current
 * context's resource manager, and it hands data to the async service utility. getId returns null
 * unless overridden.
 */
package jex.task;

import jex.JexContext;
import jex.data.JexData;
import jex.exception.JexRuntimeException;
import jex.resource.ResourceManager;
import jex.sys.ASyncTaskUtil;
import jex.sys.JexSystem;

/**
 * This class is abstraction for business control class.
 */
public abstract class AbstractBCS implements ITask {

	public String getId() {
		return null;
	}

	public boolean isDebugMode() {
		return JexSystem.isDebugMode();
	}

	public ResourceManager getResourceManager() {

		ResourceManager ret = JexContext.getContext().getResourceManager();
		if (ret == null)
			throw new JexRuntimeException("", new String[] { "ACSResouceManager null" });

		return ret;
	}

	public void executeASyncService(JexData data)
	{
		ASyncTaskUtil.performASyncService(data);
	}
}
