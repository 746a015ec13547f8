/*
 * Encrypts and decrypts bytes with AES under one fixed key, in ECB mode with PKCS5 padding. Text
 * values are carried as Base64: encrypting text yields Base64, and decrypting text reads Base64
 * back into UTF-8 text. byte[] values stay binary in both directions.
 */
package jex.data.crypt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jex.data.item.DataItem;

/**
 * AES crypt with the key of one crypt id.
 */
public class DataCrypt implements IDataCrypt {

	private final SecretKeySpec _key;

	public DataCrypt(byte[] key) {
		_key = new SecretKeySpec(key, "AES");
	}

	private byte[] doFinal(int mode, byte[] data) throws IOException {
		try {
			// A new Cipher is made on every call because Cipher instances are not thread-safe and
			// the crypt is shared.
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, _key);
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			// Every JCE failure, such as a key of the wrong length or bad padding on decrypt,
			// reaches callers as an IOException.
			throw new IOException(e);
		}
	}

	public byte[] encrypt(byte[] data) throws IOException {
		return doFinal(Cipher.ENCRYPT_MODE, data);
	}

	public byte[] decrypt(byte[] data) throws IOException {
		return doFinal(Cipher.DECRYPT_MODE, data);
	}

	public String decrypt(String data) throws IOException {
		// The MIME decoder accepts line breaks and skips characters outside the Base64 alphabet.
		return new String(decrypt(Base64.getMimeDecoder().decode(data)), StandardCharsets.UTF_8);
	}

	public Object encrypt(DataItem item, Object value) throws IOException {
		if (value instanceof byte[]) {
			return encrypt((byte[]) value);
		}
		// Text is encoded to UTF-8 bytes, encrypted, then Base64-encoded without line breaks. A
		// null value stays null.
		return value == null ? null : Base64.getEncoder().encodeToString(encrypt(value.toString().getBytes(StandardCharsets.UTF_8)));
	}

	public Object decrypt(DataItem item, Object value) throws IOException {
		if (value instanceof byte[]) {
			return decrypt((byte[]) value);
		}
		// Any value that is not a byte[] is read as Base64 text and comes back as a String.
		return value == null ? null : decrypt(value.toString());
	}
}
