package jex.resource.cci.imo.parser.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import jex.data.impl.imo.JexDataIMO;
import jex.data.item.DataItem;
import jex.enums.JexDataFieldType;
import jex.resource.cci.imo.parser.IJexParser;
import jex.resource.cci.imo.parser.JexParserConfig;
import jex.util.DomainUtil;
import jex.util.StringUtil;

/**
 * Fixed-length messages: a request is LENGTH, ID, UUID and the in items, a reply LENGTH, ID, UUID,
 * CODE (blank, or the error code) and the out items, or the error message. An item takes its length
 * in bytes: text left-aligned and blank-padded, a NUMBER right-aligned and zero-padded.
 */
public class JexIMOParser implements IJexParser {

	private JexParserConfig _config = null;
	/**
	 * The request's ID and UUID bytes, set by makeJexData and reused by makeBytes, so one parser
	 * serves one request at a time.
	 */
	private byte[] _head = null;

	public void setJexPaserConfig(JexParserConfig config) {
		_config = config;
	}

	/**
	 * Also keeps the request's ID and UUID for the reply.
	 */
	public void makeJexData(JexDataIMO data, byte[] buff) throws IOException {
		data._setData(buff);
		// Example: length_size 4, id_size 10 and uuid_size 0 put the first item at byte 14.
		int nPos = _config.getLengthSize() + _config.getIdSize() + _config.getUUIdSize();
		// Copied without the LENGTH field, which makeBytes writes anew.
		_head = Arrays.copyOfRange(buff, _config.getLengthSize(), nPos);
		for (int i = 0; i < data._getItemSize() && nPos < buff.length; i++) {
			DataItem item = data._getDataItem(i);
			// A short message cuts the last item it reaches; items past its end stay unset.
			int nLen = Math.min(item.getLength(), buff.length - nPos);
			String strValue = new String(buff, nPos, nLen, _config.getCharset()).trim();
			nPos += nLen;
			// Blank fields are left out of the data, not stored as empty strings.
			if (strValue.length() > 0) {
				// A NUMBER field that is not a whole number throws NumberFormatException.
				data.put(item.getId(), item.getFieldType() == JexDataFieldType.NUMBER ? (Object) Long.valueOf(strValue) : strValue);
			}
		}
	}

	public byte[] makeBytes(JexDataIMO data) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Without a request header, the data id fills ID and UUID together, blank-padded.
		body.write(_head != null ? _head : fit(data._getId(), _config.getIdSize() + _config.getUUIdSize(), false));
		if (DomainUtil.isError(data)) {
			body.write(fit(DomainUtil.getErrorCode(data), _config.getCodeSize(), false));
			// The error message has no fixed length; it runs to the end of the reply.
			body.write(StringUtil.null2void(DomainUtil.getErrorMessage(data)).getBytes(_config.getCharset()));
		} else {
			// A blank CODE marks success.
			body.write(fit(null, _config.getCodeSize(), false));
			for (int i = 0; i < data._getItemSize(); i++) {
				DataItem item = data._getDataItem(i);
				body.write(fit(data.get(item.getId()), item.getLength(), item.getFieldType() == JexDataFieldType.NUMBER));
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Example: length_size 4 and a 123-byte body give "0123"; a body too large for the digits
		// gives a longer field.
		out.write(String.format("%0" + _config.getLengthSize() + "d", body.size()).getBytes("US-ASCII"));
		body.writeTo(out);
		return out.toByteArray();
	}

	/**
	 * The value in length bytes, cut or padded.
	 */
	private byte[] fit(Object value, int length, boolean number) throws IOException {
		// Values are cut by bytes, not characters.
		byte[] buff = value == null ? new byte[0] : value.toString().getBytes(_config.getCharset());
		byte[] result = new byte[length];
		Arrays.fill(result, (byte) (number ? '0' : ' '));
		int n = Math.min(length, buff.length);
		// Example: 42 in 5 NUMBER bytes gives 00042, and "AB" in 5 text bytes gives "AB   "; a
		// longer value keeps its first bytes.
		System.arraycopy(buff, 0, result, number ? length - n : 0, n);
		return result;
	}
}
