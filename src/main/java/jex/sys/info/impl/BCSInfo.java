/*
 * A ServiceInfo of type BCS, read from the bcs.<id>.* keys.
 */
package jex.sys.info.impl;

import jex.enums.JexServiceType;

public class BCSInfo extends ServiceInfo {

	public BCSInfo(String id) throws ClassNotFoundException {
		super(JexServiceType.BCS, id);
	}
}
