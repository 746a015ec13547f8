/*
 * Sends JexData or a keyed map to a remote EJB as a JSON string and converts the JSON reply back.
 * The naming context and EJB stub are looked up lazily from the adapter's EJBInfo and cached. A
 * failure during a remote call discards both, so the next call rebuilds them. initiation drops the
 * old context and tries an eager lookup, logging instead of throwing on failure.
 */
package jex.sys.perform.impl;

import java.util.Map;

import javax.naming.Context;

import jex.JexContext;
import jex.data.JexData;
import jex.json.JSONObject;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.resource.net.ejb.EJBContextManager;
import jex.resource.net.ejb.EJBInfo;
import jex.sys.JexSystem;
import jex.sys.info.impl.ServiceInfo;
import jex.sys.perform.AbstractPerform;
import jex.sys.perform.IEJB;
import jex.sys.perform.PerformUtil;
import jex.util.DomainUtil;

public class Perform_EJB extends AbstractPerform
{

	private static JexLogger LOG = JexLogFactory.getLogger(Perform_EJB.class);

	private String _strId = null;

	private String _strAdapter = null;

	private EJBInfo _ejbInfo;

	private Context _context = null;

	private IEJB _ejb = null;

	public Perform_EJB()
	{
	}	

	public String getId()
	{
		return _strId;
	}

	public void setId(String id)
	{
		this._strId = id;
	}

	public String getAdapter()
	{
		return _strAdapter;
	}

	public void setAdapter(String id)
	{
		this._strAdapter = id;
	}

	/**
	 * Caches the EJBInfo for the adapter. When none is found it logs and returns null, so
	 * getContext or getEJB then throw a NullPointerException, which the performService catch
	 * blocks turn into an error result.
	 */
	private EJBInfo getEJBInfo()
	{
		if (_ejbInfo == null)
		{
			_ejbInfo = EJBContextManager.getJexEJBInfo(getAdapter());
			if (_ejbInfo == null)
			{
				if (LOG.isError()) LOG.error("EJB ContextError [" + getAdapter() + "]");
			}
		}
		return _ejbInfo;
	}

	/**
	 * Looks up the stub through the cached context under the name from EJBInfo, and keeps it until
	 * closeEJB clears it.
	 */
	private IEJB getEJB() throws Throwable
	{
		if (_ejb == null)
		{
			synchronized (this)
			{
				_ejb = (IEJB) getContext().lookup(getEJBInfo().getLookupName());
			}
		}
		return _ejb;
	}

	private Context getContext() throws Throwable
	{
		if (_context == null)
		{
			_context = getEJBInfo().createContext();
		}
		return _context;
	}

	/**
	 * Clearing both fields makes the next getEJB create a new context and repeat the lookup; close
	 * failures are ignored.
	 */
	private void closeEJB()
	{
		if (_context != null)
		{
			try
			{
				_context.close();
			} catch (Exception ex)
			{
			}
			_context = null;
			_ejb = null;
		}
	}

	public JexData performService(JexData input)
	{

		JexData result = null;
		JexContext context = null;
		try
		{

			String strResult = null;
			context = JexContext.getContext(false);
			if (context != null) context.setTransactionAttribute(input);
			
			try
			{
				// Converts with a null formatter, so the input is sent as compact JSON with
				// internal attributes stripped.
				String strJSON = PerformUtil.toTransJSONObject(input, null).toJSONString();
				strResult = getEJB().performService(strJSON);
			} catch (Throwable e)
			{
				closeEJB();
				throw e;
			}

			// The reply is loaded into the input's reverse data. Transaction attributes go back
			// into the context only after a successful call.
			result = input.createReverseData();
			DomainUtil.setJSON2JexData(result, strResult);
			if (context != null) context.setResultTransactionAttribute(result);

		} catch (Throwable e)
		{
			if (LOG.isError()) LOG.error(e);
			result = JexSystem.getClassManager().getErrorManager().makeErrorResult(input, e);
		}

		return result;
	}

	@Override
	public void initiation(Map<String, String> config) throws Throwable
	{
		super.initiation(config);
		// Only the context is cleared here, not the cached stub, so getEJB keeps a stub already
		// set before this call.
		if (_context != null)
		{
			try
			{
				_context.close();
			} catch (Exception ex)
			{
				if (LOG.isError()) LOG.error(ex);
			}
			_context = null;
		}
		try
		{
			getEJB();
		} catch (Throwable e)
		{
			if (LOG.isError()) LOG.error(e);
		}
	}

	/**
	 * Wraps the map as {id: map}, sends it, and returns the reply's entry under the same id. For
	 * example, id "A" sends {"A":{...}} and returns the value stored at "A".
	 */
	public Map<String, Object> performService(String id, Map<String, Object> map)
	{

		try
		{
			JSONObject obj = new JSONObject();
			obj.put(id, map);
			String strResult;

			try
			{
				strResult = getEJB().performService(obj.toString());
			} catch (Throwable e)
			{
				closeEJB();
				throw e;
			}
			JSONObject resultJson = JSONObject.fromObject(strResult);
			return (Map) resultJson.get(id);

		} catch (Throwable e)
		{
			if (LOG.isError()) LOG.error(e);
			return JexSystem.getClassManager().getErrorManager().makeErrorResult(map, e);
		}
	}

	/**
	 * Timeout and close are no-ops and both connection checks return true. Cached state is reset
	 * only by closeEJB after a failed call.
	 */
	public void setSoTimeout(int n)
	{
		// do nothing
	}

	public int getSoTimeout()
	{
		return 0;
	}

	public void close()
	{

	}

	public boolean isConnection()
	{
		return true;
	}

	public boolean checkConnection()
	{
		return true;
	}

	/**
	 * The ServiceInfo argument is ignored.
	 */
	public JexData performService(ServiceInfo service, JexData data)
	{
		return performService(data);
	}

}
