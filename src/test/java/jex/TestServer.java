/*
 * Starts the webapp once in an embedded Jetty on a free loopback port and sets system properties
 * so sockets and self-URLs find their ports. It also offers helpers that send HTTP requests to the
 * server. url lazily starts the server, and call and post go through it, so any test using them
 * gets a running server.
 */
package jex;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;

import jex.adapter.http.HttpClientAdapter;

/**
 * The webapp (src/main/webapp) in Jetty on 127.0.0.1, started once for all tests, plus an adapter
 * with AdapterConfig's init-params at /checked/*; its sockets get free ports (jex.port.&lt;id&gt;).
 */
public class TestServer {

	private static Server _server;
	private static String _strBase;

	/**
	 * Synchronized so that concurrent first calls start only one server; later calls just add the
	 * path to the stored base.
	 */
	public static synchronized String url(String path) throws Exception {
		if (_server == null) {
			// Each id gets a port the OS reported free: binding port 0 and closing at once leaves
			// that port for whatever reads jex.port.<id>. These properties are set before the
			// webapp starts.
			for (String strId : new String[] { "TCP", "KEEP", "ASYNC", "JEX02", "CALL", "POOL" }) {
				java.net.ServerSocket free = new java.net.ServerSocket(0);
				System.setProperty("jex.port." + strId, String.valueOf(free.getLocalPort()));
				free.close();
			}
			// Port 0 lets Jetty choose; the real port is read back from the first connector after
			// start.
			_server = new Server(new InetSocketAddress("127.0.0.1", 0));
			WebAppContext context = new WebAppContext("src/main/webapp", "/");
			// Parent-first loading makes the webapp use the test classpath's classes, so tests and
			// servlets see the same static classes.
			context.setParentLoaderPriority(true);
			ServletHolder checked = new ServletHolder("checked", HttpClientAdapter.class);
			checked.setInitParameter("result_maker", "jextest.TestResultMaker");
			checked.setInitParameter("input_checker", "jextest.TestInputChecker");
			context.addServlet(checked, "/checked/*");
			ServletHolder target = new ServletHolder("target", HttpClientAdapter.class);
			// A target name with no matching perform, so this mapping answers with the not-found
			// error.
			target.setInitParameter("target", "NOWHERE");
			context.addServlet(target, "/target/*");
			ServletHolder bcs = new ServletHolder("bcsstream", jex.adapter.http.HttpServerStreamAdapter.class);
			bcs.setInitParameter("service_type", "BCS");
			context.addServlet(bcs, "/bcsstream");
			_server.setHandler(context);
			_server.start();
			_strBase = "http://127.0.0.1:" + ((ServerConnector) _server.getConnectors()[0]).getLocalPort();
			// the port of http.self.url in jex.properties
			System.setProperty("jetty.port", String.valueOf(((ServerConnector) _server.getConnectors()[0]).getLocalPort()));
		}
		return _strBase + path;
	}

	/**
	 * @param headers name, value, name, value ...
	 * @return status code and body (key "status" and "body")
	 */
	public static Map<String, String> call(String method, String path, byte[] body, String... headers) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url(path)).openConnection();
		con.setRequestMethod(method);
		for (int i = 0; i < headers.length; i += 2) {
			con.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (body != null) {
			con.setDoOutput(true);
			OutputStream out = con.getOutputStream();
			out.write(body);
			out.close();
		}
		Map<String, String> result = new HashMap<String, String>();
		result.put("status", String.valueOf(con.getResponseCode()));
		// For status 400 and above, getInputStream throws, so the error stream is read instead;
		// that stream can be null when there is no body.
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		if (in != null) {
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) != -1;) {
				buff.write(b, 0, n);
			}
			in.close();
		}
		// The body is decoded as UTF-8 whatever charset the response declares.
		result.put("body", buff.toString("UTF-8"));
		return result;
	}

	public static String post(String path, String contentType, String body, String... headers) throws Exception {
		// Content-Type goes first and the caller's name/value pairs follow, so a caller header
		// with the same name is set later and replaces it.
		String[] all = new String[headers.length + 2];
		all[0] = "Content-Type";
		all[1] = contentType;
		System.arraycopy(headers, 0, all, 2, headers.length);
		return call("POST", path, body.getBytes("UTF-8"), all).get("body");
	}
}
