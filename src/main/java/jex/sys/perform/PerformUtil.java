/*
 * Static helpers that guard and convert service calls. The two check methods reject an
 * AbstractServiceInfo whose service is switched off or outside its valid service time. They throw
 * an exception built by the make helpers from the service's message code, and let null or other
 * info types pass unchecked. The conversion methods move data between JexData and JSON through
 * JexDataUtil, and the JSON direction strips internal attributes from the result.
 */
package jex.sys.perform;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.data.JexData;
import jex.data.util.JexDataUtil;
import jex.exception.JexException;
import jex.json.JSONObject;
import jex.json.parser.IDataFormatter;
import jex.sys.info.IServiceInfo;
import jex.sys.info.impl.AbstractServiceInfo;
import jex.util.StringUtil;
import jex.util.code.CodeManager;
import jex.web.exception.JexWebException;

public class PerformUtil
{

    /**
     * The use flag is checked before the service time, so a disabled service reports JEXS3000006
     * even when its time window is also invalid. The time is checked only when a ServiceTimeInfo
     * is set.
     */
    public static void checkServiceInfo(IServiceInfo info) throws JexException
    {
        if (info != null && info instanceof AbstractServiceInfo)
        {
            AbstractServiceInfo service = (AbstractServiceInfo) info;
            if (!service.isSvcUseYn())
                throw makeJexException("JEXS3000006", service.getSvcUseMsgCd());
            else if (service.getServiceTimeInfo() != null && !service.getServiceTimeInfo().isValidServiceTime())
                throw makeJexException("JEXS3000000", service.getServiceTimeInfo().getTimeErrorMessage());
        }
    }

    /**
     * A blank code gives an exception with no message arguments and no forced user message.
     * Otherwise the code is looked up under SYS_CD, and the raw code is used when the lookup comes
     * back blank, e.g. an unknown code becomes its own message.
     */
    protected static JexException makeJexException(String syscode, String code)
    {
        if (StringUtil.isBlank(code)) 
            return new JexException(syscode, new String[0]);
        String strMsg = CodeManager.getCode("SYS_CD", code);
        if (StringUtil.isBlank(strMsg))
            strMsg = code;
        JexException je = new JexException(syscode, new String[] { strMsg });
        je.forceUserMessage();
        return je;
    }

    /**
     * Same steps as makeJexException, producing the web exception type instead.
     */
    protected static JexWebException makeJexWebException(String syscode, String code)
    {
        if (StringUtil.isBlank(code)) 
            return new JexWebException(syscode, new String[0]);
        String strMsg = CodeManager.getCode("SYS_CD", code);
        if (StringUtil.isBlank(strMsg))
            strMsg = code;
        JexWebException je = new JexWebException(syscode, new String[] { strMsg });
        je.forceUserMessage();
        return je;
    }

    /**
     * Applies the same checks and order as checkServiceInfo; the request and response are not
     * read.
     */
    public static void checkWebServiceInfo(IServiceInfo info, HttpServletRequest request, HttpServletResponse response) throws JexWebException
    {
        if (info != null && info instanceof AbstractServiceInfo)
        {
            AbstractServiceInfo service = (AbstractServiceInfo) info;
            if (!service.isSvcUseYn())
                throw makeJexWebException("JEXS3000006", service.getSvcUseMsgCd());
            else if (service.getServiceTimeInfo() != null && !service.getServiceTimeInfo().isValidServiceTime())
                throw makeJexWebException("JEXS3000000", service.getServiceTimeInfo().getTimeErrorMessage());
        }
    }

    public static void toTransJexData(JexData data, IDataFormatter formatter, String jsonString)
    {
        JexDataUtil.setJSONData(formatter, data, jsonString);
    }

    public static void toTransJexData(JexData data, IDataFormatter formatter, JSONObject json)
    {
        JexDataUtil.setJSONData(formatter, data, json);
    }

    /**
     * Defaults to compact output.
     */
    public static JSONObject toTransJSONObject(JexData data, IDataFormatter formatter)
    {
        return toTransJSONObject(data, formatter, true);
    }

    /**
     * Only an attribute value that is itself a JSONObject is cleaned. ERROR_THROWABLE_ is removed
     * first, and the rest is filtered in place through the key-set iterator, so the returned
     * object itself is modified.
     */
    public static JSONObject toTransJSONObject(JexData data, IDataFormatter formatter, boolean compact)
    {
        JSONObject result = JexDataUtil.toJSON(formatter, data, compact);
        Object obj = result.get("attribute");
        if (obj instanceof JSONObject)
        {
            JSONObject att = result.getJSONObject("attribute");
            att.remove("ERROR_THROWABLE_");
            Iterator<String> ite = att.keySet().iterator();
            if (ite == null) return result;
            // drop empty keys and internal '@' attributes
            while (ite.hasNext())
            {
                String s = ite.next();
                // The empty-string test must come first, because charAt(0) on an empty key would
                // throw.
                if ("".equals(s) || s.charAt(0) == '@')
                    ite.remove();
            }

        }
        return result;
    }

}
