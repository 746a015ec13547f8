/*
 * Describes one item of a data object and builds lists of items from a compact text spec. The spec
 * is split on commas into items, and each item on colons into its fields. Missing or blank fields
 * fall back to defaults. An item counts as encrypted when it carries a crypt id.
 */
package jex.data.item;

import java.util.ArrayList;
import java.util.List;

import jex.enums.JexDataFieldType;

/**
 * Definition of one data item: id, field type, length, required flag and crypt id.
 */
public class DataItem {

	private String _strId;
	private JexDataFieldType _type;
	private int _nLength;
	private boolean _bRequired;
	private String _strEncryptId;

	public DataItem(String id, JexDataFieldType type, int length, boolean required, String encryptId) {
		_strId = id;
		_type = type;
		_nLength = length;
		_bRequired = required;
		_strEncryptId = encryptId;
	}

	/**
	 * Reads "ID:TYPE:LENGTH:REQUIRED:ENCRYPT_ID, ..." (all but the id optional; TYPE defaults to
	 * STRING, REQUIRED is Y or N).
	 */
	public static List<DataItem> parse(String spec) {
		List<DataItem> result = new ArrayList<DataItem>();
		if (spec == null) {
			return result;
		}
		// Items are split on commas; blank entries, including one after a trailing comma, are
		// skipped.
		for (String strItem : spec.split(",")) {
			if (strItem.trim().length() == 0) {
				continue;
			}
			// For example, "NAME::20:Y" gives NAME of type STRING, length 20, required, with no
			// crypt id.
			String[] parts = strItem.trim().split(":");
			// An unknown type name makes valueOf throw IllegalArgumentException, and a length that
			// is not a number throws NumberFormatException.
			result.add(new DataItem(parts[0].trim(),
					parts.length > 1 && parts[1].trim().length() > 0 ? JexDataFieldType.valueOf(parts[1].trim()) : JexDataFieldType.STRING,
					parts.length > 2 && parts[2].trim().length() > 0 ? Integer.parseInt(parts[2].trim()) : 0,
					parts.length > 3 && "Y".equalsIgnoreCase(parts[3].trim()),
					parts.length > 4 && parts[4].trim().length() > 0 ? parts[4].trim() : null));
		}
		return result;
	}

	public String getId() {
		return _strId;
	}

	public JexDataFieldType getFieldType() {
		return _type;
	}

	public int getLength() {
		return _nLength;
	}

	public boolean isRequired() {
		return _bRequired;
	}

	public boolean isEncrypt() {
		// An item counts as encrypted exactly when the spec gave it a crypt id.
		return _strEncryptId != null;
	}

	public String getEncryptId() {
		return _strEncryptId;
	}
}
