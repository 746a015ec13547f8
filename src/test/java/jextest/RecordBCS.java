package jextest;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import jex.data.JexData;
import jex.task.AbstractBCS;

/**
 * BCS T_REC: keeps the names it is given, after a short while.
 */
public class RecordBCS extends AbstractBCS {

	public static final Queue<String> NAMES = new ConcurrentLinkedQueue<String>();

	public JexData execute(JexData input) throws Throwable {
		// The delay makes a caller that does not wait for this BCS find the name absent.
		Thread.sleep(200);
		NAMES.add((String) input.get("NAME"));
		return input.createReverseData();
	}
}
