/*
 * Copies bytes between streams and reads them into arrays, where a negative length means read to
 * end of stream. loadStream is built on copyStream, while loadByte demands exactly len bytes.
 */
package jex.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream copy and read helpers; a length of -1 means until end of stream.
 */
public class StreamUtil {

	public static long copyStream(OutputStream out, InputStream in, int len) throws IOException {
		return copyStream(in, out, len);
	}

	public static long copyStream(InputStream in, OutputStream out, int len) throws IOException {
		byte[] buff = new byte[8192];
		long total = 0;
		// With len >= 0, each read is capped at the bytes still owed, so no more than len bytes
		// are taken from in. For example, len 10000 reads 8192 and then 1808.
		while (len < 0 || total < len) {
			int n = len < 0 ? buff.length : (int) Math.min(buff.length, len - total);
			n = in.read(buff, 0, n);
			if (n < 0) {
				break;
			}
			out.write(buff, 0, n);
			total += n;
		}
		out.flush();
		return total;
	}

	public static byte[] loadByte(InputStream in, int len) throws IOException {
		byte[] buff = new byte[len];
		int off = 0;
		while (off < len) {
			int n = in.read(buff, off, len - off);
			if (n < 0) {
				// A short stream is an error here, unlike copyStream, which stops at end of stream
				// and returns the smaller total.
				throw new EOFException("Stream ended after " + off + " of " + len + " bytes");
			}
			off += n;
		}
		return buff;
	}

	public static byte[] loadStream(InputStream in, int len) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copyStream(in, out, len);
		return out.toByteArray();
	}
}
