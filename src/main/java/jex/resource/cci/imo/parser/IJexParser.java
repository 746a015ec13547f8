package jex.resource.cci.imo.parser;

import java.io.IOException;

import jex.data.impl.imo.JexDataIMO;

/**
 * Turns a message into the items of a data and a data into a message.
 */
public interface IJexParser {

	/**
	 * JexIMOParser needs this before either of the other methods.
	 */
	void setJexPaserConfig(JexParserConfig config);

	void makeJexData(JexDataIMO data, byte[] buff) throws IOException;

	byte[] makeBytes(JexDataIMO data) throws IOException;
}
