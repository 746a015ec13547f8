package jex.util.seq.impl;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A sequence in memory from 1 to max, then from 1 again; given zero-padded to the width of max.
 */
public class SeqForMemory {

	private final AtomicInteger _seq = new AtomicInteger(0);
	private final int _nMax;
	private final String _strFormat;

	public SeqForMemory(String name, int max) {
		_nMax = max;
		// The width is the number of digits in max: 9999 gives %04d, so 1 prints as 0001.
		_strFormat = "%0" + String.valueOf(max).length() + "d";
	}

	public String getSeqFormat() {
		// floorMod keeps the result within 1..max even after the counter wraps past
		// Integer.MAX_VALUE into negatives.
		return String.format(_strFormat, Math.floorMod(_seq.getAndIncrement(), _nMax) + 1);
	}
}
