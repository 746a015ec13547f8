/*
 * Builds the JNDI environment for one EJB adapter and creates a fresh naming context from it on
 * each call; the lookup name is kept for the caller.
 */
package jex.resource.net.ejb;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * JNDI environment (context factory, provider url) and lookup name of an EJB adapter.
 */
public class EJBInfo {

	private final Hashtable<String, String> _env = new Hashtable<String, String>();
	private final String _strLookupName;

	public EJBInfo(String factory, String url, String lookupName) {
		// Null settings are left out, so InitialContext falls back to its defaults for them.
		if (factory != null) {
			_env.put(Context.INITIAL_CONTEXT_FACTORY, factory);
		}
		if (url != null) {
			_env.put(Context.PROVIDER_URL, url);
		}
		_strLookupName = lookupName;
	}

	public String getLookupName() {
		return _strLookupName;
	}

	public Context createContext() throws NamingException {
		return new InitialContext(_env);
	}
}
