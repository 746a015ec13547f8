/*
 * Marker subtype of the data formatter; it adds no methods of its own.
 */
package jex.json.parser;

public interface IDataFormatter2 extends IDataFormatter {
}
