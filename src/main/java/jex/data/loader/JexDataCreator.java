package jex.data.loader;

import jex.data.JexData;
import jex.sys.info.impl.ServiceInfo;

public class JexDataCreator {

	public static JexData createSVCData(ServiceInfo info) {
		return info.createInputData();
	}
}
