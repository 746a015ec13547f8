package jex.data.loader;

import jex.data.JexData;
import jex.data.impl.imo.JexDataIMO;
import jex.sys.info.impl.ServiceInfo;

public class JexDataCreator {

	public static JexData createSVCData(ServiceInfo info) {
		return info.createInputData();
	}

	/**
	 * Data of a common item: an id without item definitions.
	 */
	public static JexData createCMOData(String id) {
		// Without item definitions, put drops every value; only attributes are held.
		return new JexDataIMO(id, null, null);
	}
}
