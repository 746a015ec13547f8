/*
 * Combines the task JSP base with the async service contract and adds no members of its own.
 */
package jex.task.jsp;

import jex.task.IAsyncService;

public abstract class AbstractAsyncTaskJSP extends AbstractTaskJSP implements IAsyncService {
	private static final long serialVersionUID = -9132844114722255205L;
}
