package jex.enums;

/**
 * Field types of data items: plain values, a sub item (DATA or COMMON, a map), a record item (a
 * list of maps) and a file.
 */
public enum JexDataFieldType {
	/**
	 * NUMBER values are written right-aligned and zero-padded by JexIMOParser, and text values
	 * left-aligned and blank-padded.
	 */
	STRING, NUMBER, DATA, COMMON, RECORD, FILE
}
