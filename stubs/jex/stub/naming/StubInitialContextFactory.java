package jex.stub.naming;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * STUB, not part of the product: a stand-in for an EJB container's JNDI naming, compiled for the
 * tests and `mvn jetty:run` only. lookup(name) makes a new bean of the class bound to name in
 * bindings.properties (next to this class: name=class); close() is InitialContext's.
 */
public class StubInitialContextFactory implements javax.naming.spi.InitialContextFactory {

	private static final Properties _bindings = new Properties();

	static {
		try (InputStream in = StubInitialContextFactory.class.getResourceAsStream("bindings.properties")) {
			_bindings.load(in);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Context getInitialContext(Hashtable<?, ?> env) throws NamingException {
		return new InitialContext(true) {
			public Object lookup(String name) throws NamingException {
				if (_bindings.getProperty(name) == null) {
					throw new NameNotFoundException(name);
				}
				try {
					return Class.forName(_bindings.getProperty(name)).newInstance();
				} catch (Exception e) {
					NamingException ne = new NamingException(name);
					ne.setRootCause(e);
					throw ne;
				}
			}
		};
	}
}
