package jex;

import java.io.InputStream;
import java.util.Properties;

/**
 * System settings: jex.properties, read once.
 */
public class JexConst {

	private static final Properties _props = new Properties();

	/**
	 * Reads every jex.properties on the class path.
	 */
	static {
		try {
			java.util.Enumeration<java.net.URL> urls = JexConst.class.getClassLoader().getResources("jex.properties");
			while (urls.hasMoreElements()) {
				InputStream in = urls.nextElement().openStream();
				try {
					_props.load(new java.io.InputStreamReader(in, "UTF-8"));
				} finally {
					in.close();
				}
			}
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static String getProperty(String key) {
		String value = _props.getProperty(key);
		return value == null ? null : value.trim();
	}

	public static String getProperty(String key, String dflt) {
		String value = getProperty(key);
		return value == null || value.length() == 0 ? dflt : value;
	}

	/**
	 * All keys that start with prefix, without it.
	 */
	public static java.util.Map<String, String> getProperties(String prefix) {
		java.util.Map<String, String> result = new java.util.HashMap<String, String>();
		for (String key : _props.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				result.put(key.substring(prefix.length()), getProperty(key));
			}
		}
		return result;
	}
}
