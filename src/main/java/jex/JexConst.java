/*
 * Loads jex.properties once into a shared Properties object when the class is first used. Lookups
 * resolve ${name} and ${name:default} placeholders against the system properties each time they
 * are asked for. Prefix lookups go through the same resolution.
 */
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
			// Every jex.properties on the class path is loaded in turn into the same object. A key
			// found in a later file overwrites the same key from an earlier one.
			java.util.Enumeration<java.net.URL> urls = JexConst.class.getClassLoader().getResources("jex.properties");
			while (urls.hasMoreElements()) {
				InputStream in = urls.nextElement().openStream();
				try {
					// The files are read as UTF-8, not with the ISO-8859-1 that load(InputStream)
					// would use.
					_props.load(new java.io.InputStreamReader(in, "UTF-8"));
				} finally {
					in.close();
				}
			}
		} catch (Exception e) {
			// Any read failure makes class initialisation fail, so later uses of JexConst fail
			// too.
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * A value's ${name} or ${name:default} is replaced by the system property name.
	 */
	public static String getProperty(String key) {
		String value = _props.getProperty(key);
		if (value == null) {
			return null;
		}
		// Group 1 is the name, which may not contain '}' or ':'. Group 2 is the optional default.
		// With HOME unset, "${HOME:/tmp}/x" becomes "/tmp/x".
		java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("\\$\\{([^}:]+)(?::([^}]*))?\\}").matcher(value);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String strValue = System.getProperty(matcher.group(1), matcher.group(2));
			// An unset property with no default becomes empty text. quoteReplacement keeps any '$'
			// or '\' in the value literal.
			matcher.appendReplacement(result, java.util.regex.Matcher.quoteReplacement(strValue == null ? "" : strValue));
		}
		return matcher.appendTail(result).toString().trim();
	}

	public static String getProperty(String key, String dflt) {
		String value = getProperty(key);
		// An empty value, including one that resolves to empty, counts as missing and gives dflt.
		return value == null || value.length() == 0 ? dflt : value;
	}

	/**
	 * All keys that start with prefix, without it.
	 */
	public static java.util.Map<String, String> getProperties(String prefix) {
		java.util.Map<String, String> result = new java.util.HashMap<String, String>();
		for (String key : _props.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				// Values are resolved through getProperty. With the prefix "crypt.", the key
				// "crypt.a.key" is returned as "a.key".
				result.put(key.substring(prefix.length()), getProperty(key));
			}
		}
		return result;
	}
}
