package example;

import jex.data.JexData;
import jex.task.AbstractTask;

/**
 * Service ECHO: answers its input (NAME, and the file of DOC as a file).
 */
public class EchoTask extends AbstractTask {

	/**
	 * Echoes only items both the input and the output define.
	 */
	public JexData execute(JexData input) throws Throwable {
		JexData result = input.createReverseData();
		result.putAll(input);
		return result;
	}
}
