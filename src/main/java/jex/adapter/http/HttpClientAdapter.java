/*
 * HTTP servlet adapter that turns a request into a service call and answers with JSON. init builds
 * an AdapterConfig from the servlet init parameters, prepares the polling reply and reads an
 * optional crypt id and service-id key. GET and POST share one path. It resolves the service id,
 * looks up the service, creates input data and a context, fills the input from the body or the
 * parameters, runs the service and sends the output with a COMMON_HEAD header. Failures before
 * sending become error data; failures while sending are only logged.
 */
package jex.adapter.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.JexContext;
import jex.adapter.AdapterUtil;
import jex.adapter.ext.AdapterConfig;
import jex.data.JexData;
import jex.data.crypt.DataCryptManager;
import jex.data.crypt.IDataCrypt;
import jex.data.item.DataItem;
import jex.data.loader.JexDataCreator;
import jex.data.util.JexDataUtil;
import jex.enums.JexDataFieldType;
import jex.json.JSONObject;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.resource.net.socket.JexSocketReader;
import jex.sys.JexSystem;
import jex.sys.info.impl.ServiceInfo;
import jex.util.DomainUtil;
import jex.util.StreamUtil;
import jex.util.StringUtil;
import jex.web.exception.JexWebBIZException;

public class HttpClientAdapter extends AbstractHttpAdapter {

	/**
	 * A content type containing this text marks the body as encrypted.
	 */
	public final static String KEY_JEX_ENCRYPT = "jex-encrypt";

	/**
	 * Init parameter naming the default crypt id, used when a request has no Content-Encoding
	 * header.
	 */
	public final static String KEY_ENCRYPT = "encrypt";
	private static JexLogger LOG = JexLogFactory.getLogger(HttpClientAdapter.class);

	private static final long serialVersionUID = -2424054438772722355L;

	private AdapterConfig _config = null;
	private String _strPolling = null;
	private String _strEncryptId = null;
	private String _strServiceIdKey = null;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		
		// The adapter settings come only from this servlet's init parameters.
		_config = new AdapterConfig(getServletName(), toMap(config));
		
		System.out.println(HttpClientAdapter.class.getName() + "::" + _config + ":: init!!");
		
		JSONObject json = new JSONObject();
		// The polling reply is built once: a COMMON_HEAD with ERROR false, CODE "0000" and an
		// empty MESSAGE.
		json.put("COMMON_HEAD", makeJSONHeader(false, "0000", ""));
		
		_strPolling = json.toJSONString();
		
		String strTmp = config.getInitParameter(KEY_ENCRYPT);
		if (StringUtil.isBlank(strTmp) == false) {
			_strEncryptId = strTmp;
		}
		// The "serviceId" init parameter names the header or parameter that carries the service
		// id, replacing the default lookup order.
		strTmp = config.getInitParameter("serviceId");
		if (StringUtil.isBlank(strTmp) == false) {
			_strServiceIdKey = strTmp;
		}
	}

	public String getEncryptId() {
		return _strEncryptId;
	}

	public String getServiceIdKey() {
		return _strServiceIdKey;
	}

	/**
	 * Copies init parameters, skipping null names and null values.
	 */
	private Map<String, String> toMap(ServletConfig config) {
		Map<String, String> result = new HashMap<String, String>();
		Enumeration enu = config.getInitParameterNames();
		Object objKey = null;
		String strValue = null;
		if (enu != null) {
			while (enu.hasMoreElements()) {
				objKey = enu.nextElement();
				if (objKey == null) continue;
				strValue = config.getInitParameter(objKey.toString());
				if (strValue != null) {
					result.put(objKey.toString(), strValue);
				}
			}
		}
		return result;
	}

	/**
	 * A header wins over a request parameter with the same name.
	 */
	protected String getParameter(HttpServletRequest request, String key) {
		String strResult = request.getHeader(key);
		return (strResult != null) ? strResult : request.getParameter(key);
	}

	/**
	 * With a configured key, only that key is read, and a missing value yields null with no
	 * fallback. Otherwise it tries JEX_ID, then id, then the last path segment of the URI cut at
	 * its first dot. Example: "/app/svc/ACC001.jex" becomes "ACC001.jex", then "ACC001".
	 */
	protected String getServiceId(HttpServletRequest request) {
		if (getServiceIdKey() != null) {
			return getParameter(request, getServiceIdKey());
		}

		String result = getParameter(request, "JEX_ID");
		if (StringUtil.isBlank(result)) {
			result = getParameter(request, "id");
			if (StringUtil.isBlank(result)) {
				result = request.getRequestURI();
				int n;
				if ((n = result.lastIndexOf('/')) != -1) {
					result = result.substring(n + 1);
				}
				if ((n = result.indexOf('.')) != -1) {
					result = result.substring(0, n);
				}
			}
		}
		return result;
	}

	@Override
	public String getPollingData() {
		return _strPolling;
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws javax.servlet.ServletException,
			java.io.IOException {
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws javax.servlet.ServletException,
			java.io.IOException {
		String strId = getServiceId(request);

		JexData input = null, out = null;
		JexContext context = null;
		// 통신정보 와 이에 대한 설정 , 응답을 위한 Writer 를 등록
		JexSocketReader reader = null;
		ServiceInfo serviceInfo = null;

		try {
			try {
				// The length is only logged; the body is read later in toMap.
				int nLength = request.getContentLength();
				// Created before the lookup so error data and the reply can go through the reader.
				// If this constructor throws, the reader stays null and sendJSONData writes to the
				// response directly.
				reader = new JexSocketReader(request, response, _config);

				if (LOG.isDebug()) {
					LOG.debug("id :: " + strId + " length :: " + nLength);
				}
				/** Service 정보를 조회 하여 이를 실행하기 위한 Context 를 초기화하여 실행한다. */
				serviceInfo = AdapterUtil.getServiceInfo(strId);
				input = JexDataCreator.createSVCData(serviceInfo);
				context = AdapterUtil.initContext(serviceInfo, input, reader);

				// The request content is merged into the input after the context is set up.
				setJexData(serviceInfo, input, request, response);
				if (LOG.isDebug()) {
					LOG.debug("JSON INPUT :: ", input.toJSON());
				}
				out = AdapterUtil.executeService(_config, serviceInfo, input);
			} catch (Throwable t) {
				// The error data becomes the reply, so a failure answers its code and message.
				out = AdapterUtil.makeErrorData(t, input, _config, reader);
			}

			// A null output writes nothing to the response.
			if (out == null)
				return;

			if (LOG.isDebug()) {
				LOG.debug("JSON RESULT :: ", JexDataUtil.toJSONString(out));
			}
			JSONObject json = new JSONObject();
			// The output fields go into the JSON body; its error state goes into COMMON_HEAD.
			DomainUtil.setJexData2JSON(json, out);
			json.put("COMMON_HEAD", makeJSONHeader(out));

			sendJSONData(response, reader, json);
		} catch (Throwable t) {
			if(LOG.isError()) {
				// A send failure is only logged, so the client may get an empty or partial
				// response.
				LOG.error("응답 전송중 오류", t);
			}
		} finally {
			if (context != null) {
				try {
					context.close();
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * Answers with ERROR true and the given code and message, written directly to the response
	 * because there is no reader.
	 */
	@Override
	public void disable(HttpServletRequest request, HttpServletResponse response, String code, String messages)
			throws IOException, ServletException {
		try {
			JSONObject json = new JSONObject();

			json.put("COMMON_HEAD", makeJSONHeader(true, code, messages));

			sendJSONData(response, null, json);
		} catch (Throwable t) {
			if(LOG.isError()) {
				LOG.error("응답 전송중 오류", t);
			}
		}
	}

	/**
	 * Null error codes and messages become empty strings. The trace is added under DEBUG only in
	 * system debug mode.
	 */
	protected JSONObject makeJSONHeader(JexData data) {
		JSONObject json = makeJSONHeader(DomainUtil.isError(data), StringUtil.null2void(DomainUtil.getErrorCode(data)),
				StringUtil.null2void(DomainUtil.getErrorMessage(data)));
		if (JexSystem.isDebugMode() && DomainUtil.getErrorTrace(data) != null) {
			json.put("DEBUG", StringUtil.toString(DomainUtil.getErrorTrace(data)));
		}
		return json;
	}

	protected JSONObject makeJSONHeader(boolean error, String code, String msg) {
		JSONObject json = new JSONObject();
		json.put("ERROR", error);
		json.put("CODE", code);
		json.put("MESSAGE", msg);
		return json;
	}

	protected void sendJSONData(ServletResponse response, JexSocketReader reader, JSONObject json) throws IOException {
		sendJSONData(response, reader, json, false);
	}

	protected void sendJSONData(ServletResponse response, JexSocketReader reader, JSONObject json, final boolean ERROR)
			throws IOException {
		if (LOG.isDebug()) {
			LOG.debug("JSON Result :: " + json);
		}

		// The bytes use the response's character encoding, the same one named in the content type.
		byte[] buffResult = json.toString().getBytes(response.getCharacterEncoding());
		response.setContentType("application/json; charset=" + response.getCharacterEncoding());

		// With a reader, the reader sends the bytes. Otherwise the content length is set and the
		// bytes are written to the output stream.
		if (reader != null) {
			reader.send(buffResult);
		} else {
			response.setContentLength(buffResult.length);
			response.getOutputStream().write(buffResult);
		}
	}

	/**
	 * For an octet-stream or JSON content type, JSON text comes from the body; for any other type
	 * it comes from the _JSON_ parameter. Blank JSON text falls back to parserRequest. Non-blank
	 * text is trimmed. It is URL-decoded and decrypted when the content type contains jex-encrypt,
	 * URL-decoded again if it does not start with '{', and then parsed into a map.
	 */
	protected Map<Object, Object> toMap(JexData data, HttpServletRequest request, String encryptId)
			throws UnsupportedEncodingException, IOException {
		Map<Object, Object> result = null;
		String strJSON = null;

		if ((request.getContentType() != null && ("application/octet-stream".equalsIgnoreCase(request.getContentType())
				|| request.getContentType().indexOf("application/json") != -1))) {
			// A length of zero or less, such as -1 when unknown, leaves the text null, so the
			// parameters are used instead.
			if (request.getContentLength() > 0) {
				byte[] buff = readBody(request.getInputStream(), request.getContentLength());
				if (request.getCharacterEncoding() != null) {
					strJSON = new String(buff, request.getCharacterEncoding());
				} else {
					// Without a request encoding, the platform default charset decodes the body.
					strJSON = new String(buff);
				}
			}
		} else {
			strJSON = request.getParameter("_JSON_");
		}
		if (StringUtil.isBlank(strJSON) == false) {
			strJSON = strJSON.trim();
			if (LOG.isDebug()) {
				LOG.debug("INPUT _JSON_ ::" + strJSON);
			}

			String strContentType = request.getContentType();
			if (strContentType != null && strContentType.indexOf(KEY_JEX_ENCRYPT) != -1) {
				String strContentEncoding = request.getHeader("Content-Encoding");
				if (StringUtil.isBlank(strContentEncoding)) {
					// The Content-Encoding header names the crypt, and the servlet's encrypt init
					// parameter is the fallback.
					strContentEncoding = encryptId;
				}
				if (request.getCharacterEncoding() != null) {
					strJSON = URLDecoder.decode(strJSON, request.getCharacterEncoding());
				} else {
					strJSON = URLDecoder.decode(strJSON);
				}

				IDataCrypt crypt = DataCryptManager.getInstance().getDataCrypt(strContentEncoding, true, false);
				strJSON = crypt.decrypt(strJSON);
				
				LOG.debug("Decrypt _JSON_ ::" + strJSON);
			}
			// Text that is not a JSON object is taken as URL-encoded. For example,
			// "%7B%22a%22%3A1%7D" decodes to {"a":1}. A "charset" header overrides the request
			// encoding for this decode.
			if (strJSON.charAt(0) != '{') {
				if(StringUtil.isBlank(request.getHeader("charset"))) {
					strJSON = request.getCharacterEncoding() != null ? URLDecoder.decode(strJSON, request.getCharacterEncoding()) : URLDecoder.decode(strJSON);
				} else {
					strJSON = URLDecoder.decode(strJSON, request.getHeader("charset"));
				}
				if (LOG.isDebug()) {
					LOG.debug("INPUT DEC _JSON_ ::" + strJSON);
				}
			}
			result = JSONObject.fromObject(strJSON);
		} else {
			result = parserRequest(data, request);
			if(LOG.isDebug()) {
				LOG.debug("Request To Map : ", result);
			}
		}
		
		return result;
	}

	/**
	 * Reads at most length bytes in 8 KB chunks and stops early at end of stream, so the result
	 * can be shorter than declared. Example: length 20000 reads 8192, 8192 and then 3616 bytes.
	 */
	private static byte[] readBody(InputStream in, int length) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] chunk = new byte[8192];
		int remaining = length;
		int n;
		while (remaining > 0 && (n = in.read(chunk, 0, Math.min(chunk.length, remaining))) != -1) {
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * A name without ':' maps to its first value. A name like "SUB:FIELD" is grouped under SUB
	 * when SUB is a data item of the input. A RECORD gets a list of maps, with the i-th value
	 * going into the i-th map. COMMON and DATA get one map with the first value; other field types
	 * are dropped.
	 */
	protected static Map<Object, Object> parserRequest(JexData data, HttpServletRequest request) {
		Map<Object, Object> result = new HashMap<Object, Object>();
		Map paramMap = null;
		Enumeration enu = request.getParameterNames();
		List records = null;
		String strKey = null;
		String strSubId = null;
		String[] strValues = null;
		int nIndex = 0;
		while (enu != null && enu.hasMoreElements()) {
			strKey = (String) enu.nextElement();
			strValues = request.getParameterValues(strKey);
			if (strValues == null || strValues.length < 1) {
				continue;
			}
			// Parameter Name 에 : 이 있을 경우 SUB_ID: 를 utilize 하여 하위 DataItem 을 구성한다.
			nIndex = strKey.indexOf(":");
			if (nIndex != -1) {
				strSubId = strKey.substring(0, nIndex);
				DataItem item = data._getDataItem(strSubId);
				if (item == null) { // 하위 아이템으로 만들 수 없을 경우 원래 이름 그대로 집어 넣는다.
					result.put(strKey, strValues[0]);
				} else {
					strKey = strKey.substring(nIndex + 1);
					if (item.getFieldType() == JexDataFieldType.RECORD) {
						// Example: LIST:name=[a,b] and LIST:age=[1,2] give
						// LIST=[{name=a,age=1},{name=b,age=2}]; a shorter value array fills only
						// the first maps.
						records = (List) result.get(strSubId);
						if (records == null) {
							records = new LinkedList();
							result.put(strSubId, records);
						}
						for (int i = 0; i < strValues.length; i++) {
							if (i < records.size()) {
								paramMap = (Map) records.get(i);
							} else {
								paramMap = new HashMap();
								records.add(paramMap);
							}
							paramMap.put(strKey, strValues[i]);
						}
					} else if (item.getFieldType() == JexDataFieldType.COMMON
							|| item.getFieldType() == JexDataFieldType.DATA) {
						// All fields of one COMMON or DATA sub id share a single map, and only the
						// first value is kept.
						paramMap = (Map) result.get(strSubId);
						if (paramMap == null) {
							paramMap = new HashMap();
							result.put(strSubId, paramMap);
						}
						paramMap.put(strKey, strValues[0]);
					}
				}
			} else {
				result.put(strKey, strValues[0]);
			}
		}
		return result;
	}

	protected void setJexData(ServiceInfo service, JexData data, HttpServletRequest request, HttpServletResponse response)
			throws UnsupportedEncodingException, IOException, JexWebBIZException {
		// Null data is skipped. Otherwise the parsed map is added to the data with putAll.
		if (data != null) {
			Map<Object, Object> map = toMap(data, request, getEncryptId());
			data.putAll(map);
		}
	}
}
