package jex.data.crypt;

import java.io.IOException;

import jex.data.item.DataItem;

public interface IDataCrypt {

	public byte[] encrypt(byte[] data) throws IOException;

	public byte[] decrypt(byte[] data) throws IOException;

	/** Base64 text to plain text */
	public String decrypt(String data) throws IOException;

	/** A String value becomes Base64 text, a byte[] value encrypted bytes. */
	public Object encrypt(DataItem item, Object value) throws IOException;

	public Object decrypt(DataItem item, Object value) throws IOException;
}
