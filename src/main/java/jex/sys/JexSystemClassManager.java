package jex.sys;

/**
 * Loads the classes that settings name and holds the system's error manager.
 */
public class JexSystemClassManager {

	private final ErrorManager _errorManager = new ErrorManager();

	public static Class<?> getClass(String className) throws ClassNotFoundException {
		// Trims, so spaces around a class name in the settings do not stop it loading. A null name
		// throws NullPointerException.
		return Class.forName(className.trim());
	}

	public ErrorManager getErrorManager() {
		return _errorManager;
	}
}
