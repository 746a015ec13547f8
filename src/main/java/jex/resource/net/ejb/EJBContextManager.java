package jex.resource.net.ejb;

import jex.JexConst;

/**
 * EJB adapters of jex.properties: ejb.&lt;ID&gt;.factory, ejb.&lt;ID&gt;.url and ejb.&lt;ID&gt;.lookup.
 */
public class EJBContextManager {

	/**
	 * @return null when the adapter has no lookup name
	 */
	public static EJBInfo getJexEJBInfo(String adapterId) {
		String strPrefix = "ejb." + adapterId + ".";
		String strLookup = JexConst.getProperty(strPrefix + "lookup", null);
		// Factory and url may be null; EJBInfo then leaves them out of the JNDI environment.
		return strLookup == null ? null : new EJBInfo(JexConst.getProperty(strPrefix + "factory", null),
				JexConst.getProperty(strPrefix + "url", null), strLookup);
	}
}
