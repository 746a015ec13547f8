package jex.util.base64;

/**
 * Base64 text of bytes, in lines of 76 characters.
 */
public class Base64 {

	public static String encodeBuffer(byte[] buff) {
		// The MIME encoder separates lines with CRLF and adds no line break at the end.
		return java.util.Base64.getMimeEncoder().encodeToString(buff);
	}
}
