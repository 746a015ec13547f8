package jex.resource.cci.imo.parser;

import java.util.Map;

import jex.resource.net.socket.JexSocketConfig;

/**
 * The message rules of a parser: those of the socket config it is made for.
 */
public class JexParserConfig extends JexSocketConfig {

	public JexParserConfig(String id, Map<String, String> config) {
		super(id, config);
	}

	/**
	 * Same as the constructor; a null config gives all the defaults.
	 */
	public static JexParserConfig parserConfig(String id, Map<String, String> config) {
		return new JexParserConfig(id, config);
	}
}
