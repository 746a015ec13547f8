package jex.web;

import jex.enums.JexServiceType;
import jex.sys.JexSystem;
import jex.sys.info.impl.ServiceInfo;

/**
 * The registry of web services: web.&lt;ID&gt;.class, in, out, use, use_msg, time and time_msg of
 * jex.properties (the keys of a service), each loaded on its first call.
 */
public class JexSystemWeb {

	/**
	 * @return null when jex.properties has no such id
	 */
	public static ServiceInfo getServiceInfo(String id) {
		// An entry of another class registered under WEB would throw ClassCastException here.
		return (ServiceInfo) JexSystem.getServiceInfo(JexServiceType.WEB, id);
	}
}
