/*
 * Looks up a code's text in the shared properties under the key code.<group>.<code>.
 */
package jex.util.code;

import jex.JexConst;

/**
 * Codes of jex.properties: code.&lt;group&gt;.&lt;code&gt;=text.
 */
public class CodeManager {

	public static String getCode(String group, String code) {
		return JexConst.getProperty("code." + group + "." + code);
	}
}
