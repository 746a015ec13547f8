/*
 * Runs the client side of the exchange: it turns JexData or a map into JSON, posts it, and turns
 * the JSON reply back into data. Files registered on this protocol are sent in the file layout, a
 * JSON array header followed by raw file bytes. A reply in that layout is split back into files
 * with putFile. Each perfromSend starts with clearFile, builds the request in getJexHttpParameter,
 * runs performSendImpl, and closes the response and request stream before it returns.
 */
package jex.adapter.http.protocol.v10;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import jex.JexContext;
import jex.adapter.http.protocol.AbstractPerformSendProtocol;
import jex.adapter.http.protocol.FileTransInputStream;
import jex.data.JexData;
import jex.data.impl.JexDataFile;
import jex.data.util.JexDataUtil;
import jex.exception.JexRuntimeException;
import jex.json.JSONArray;
import jex.json.JSONObject;
import jex.resource.net.http.HttpClientAdapter;
import jex.resource.net.http.HttpParameter;
import jex.resource.net.http.HttpResult;
import jex.sys.perform.PerformUtil;
import jex.util.StreamUtil;
import jex.util.StringUtil;

public class SenderProtocol extends AbstractPerformSendProtocol {

    /**
     * Sent as the protocol version header value. DefaultReceiveProtocol.write answers any request
     * carrying that header with VALUE_FILE_TRNAS rather than VALUE_FILE_TRNAS2.
     */
    public static final String    VALUE_VERSION_10 = "V10";

    public static final String    KEY_SYNC_UUID    = "syncUuid";

    public static final String    KEY_SYNC_DEPT_NO = "syncDeptNo";

    /**
     * When true, the _UUID_ attribute is sent as is; when false it is removed from the data before
     * sending.
     */
    private boolean               _bSyncUuid       = true;

    /**
     * When true, the context's transaction department number is added as _TRSC_DEP_NO_ before
     * sending.
     */
    private boolean               _bSyncDeptNo     = false;

    public SenderProtocol(String cryptId, Map<String, String> config, HttpClientAdapter http, int timeout) {
        super(cryptId, config, http, timeout);
        if (config != null) {
            // Each field's current value is passed as the default, so a missing key keeps true for
            // the UUID flag and false for the department flag.
            _bSyncUuid = StringUtil.toBoolean(config.get(KEY_SYNC_UUID), _bSyncUuid);
            _bSyncDeptNo = StringUtil.toBoolean(config.get(KEY_SYNC_DEPT_NO), _bSyncDeptNo);
        }
    }

    public boolean isSyncUUid() {
        return _bSyncUuid;
    }

    public boolean isSyncDeptNo() {
        return _bSyncDeptNo;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> perfromSend(String id, Map<String, Object> map) throws IOException {
        this.clearFile();
        JSONObject json = new JSONObject();
        // The map is wrapped under id. For example, id T01 with map {a:1} is sent as
        // {"T01":{"a":1}}.
        json.put(id, map);
        JSONObject resultJson = performSendImpl(id, json, (String) map.get(KEY_JEX_ADD_PARAM), (String) map.get(KEY_JEX_ADD_URL));
        // A reply {"T01":{...}} returns the inner object, while a reply with no T01 key, such as
        // {"b":2}, is returned whole.
        return (Map<String, Object>) ((resultJson.get(id) != null) ? resultJson.get(id) : resultJson);
    }

    @SuppressWarnings("unchecked")
    public JexData perfromSend(JexData data) throws IOException {
        clearFile();
        JSONObject jsonSend = null;
        JexData result = null;

        if (!this.isSyncUUid()) {
            // This removes the attribute from the caller's own data object, not from a copy.
            data.removeAttribute("_UUID_");
        }
        if (this.isSyncDeptNo()) {
            if (JexContext.hasContext()) {
                // Without a JexContext, no department number is added even when the flag is on.
                data.setAttribute("_TRSC_DEP_NO_", JexContext.getContext().getTrscDepNo());
            }
        }

        // 转换JexData到JSONObject
        jsonSend = PerformUtil.toTransJSONObject(data, this);
        // Both branches make the same call; the debug branch also logs the JSON sent and received
        // around it.
        JSONObject jsonResult = null;
        if (LOG.isDebug()) {
            LOG.debug("SEND JSON : ", jsonSend);
            // 执行Send动作
            jsonResult = performSendImpl(data._getId(), jsonSend, (String) data.getAttribute(KEY_JEX_ADD_PARAM),
                    (String) data.getAttribute(KEY_JEX_ADD_URL));
            LOG.debug("RECEIVE JSON : ", jsonResult);
        } else {
            // 执行Send动作
            jsonResult = performSendImpl(data._getId(), jsonSend, (String) data.getAttribute(KEY_JEX_ADD_PARAM),
                    (String) data.getAttribute(KEY_JEX_ADD_URL));
        }
        // 转换响应的JSON为JexData
        result = data.createReverseData();
        // The reply fills a fresh reverse data object, while the original data keeps what was
        // sent.
        JexDataUtil.setJSONData(this, result, jsonResult);
        return result;
    }

    @SuppressWarnings("unchecked")
    private JSONObject performSendImpl(String id, JSONObject json, String addParam, String addURL) throws IOException {
        // 1. 获取HttpAttribute
        HttpParameter request = this.getJexHttpParameter(id, addParam, addURL);
        HttpResult response = null;
        FileTransInputStream in = null;
        try {
            JexContext context = null;
            // When a context with a log id exists, that id is forwarded as a header so both sides
            // can be matched in the logs.
            if (JexContext.hasContext()) {
                context = JexContext.getContext();
                if (context.getLogUUId() != null) {
                    request.setHeader(KEY_JEX_LOG_ID, context.getLogUUId());
                }
            }
            // 2.判断是否是文件模式
            if (getFileSize() > 0) { // 文件模式
                // 2.1创建FileHeader信息
                JSONArray array = createFileJSON(json);
                // The charset comes from the request, and getJexHttpParameter always sets it to
                // VALUE_DEFAULT_CHARSET.
                byte[] buff = array.toJSONString().getBytes(request.getCharSet());
                // 2.2加密处理
                if (isEncrypt()) {
                    request.setHeader(KEY_JEX_ENCRYPT_TYPE, getEncryptId());
                    // Encryption runs after serialisation, so the header length below counts
                    // encrypted bytes.
                    buff = encrypt(null, buff);
                }
                // 2.3设置文件传输标志
                request.setHeader(KEY_JEX_CONTENT_TYPE, VALUE_FILE_TRNAS);
                // 2.4设置文件头长度
                request.setHeader(KEY_JEX_FILE_HEADER_LENGTH, String.valueOf(buff.length));
                // 2.5 设置数据流
                in = new FileTransInputStream();
                // The header goes first, then each registered file that still exists, in registry
                // order.
                in.add(new ByteArrayInputStream(buff));
                Iterator<String> ite = getFileUUIds();
                while (ite != null && ite.hasNext()) {
                    String strUUId = ite.next();
                    File file = getFile(strUUId);
                    if (file != null && file.exists()) {
                        in.add(new FileInputStream(file));
                    }
                }
                // The request takes the stream itself; the finally block closes it once execute
                // has returned or failed.
                request.setInputStreamData(in);
            } else { // 非文件模式
                byte[] buff = json.toJSONString().getBytes(request.getCharSet());
                if (isEncrypt()) {
                    request.setHeader(KEY_JEX_ENCRYPT_TYPE, getEncryptId());
                    buff = encrypt(null, buff);
                }
                request.setBytesData(buff);
            }
            response = getHttpClient().execute(request);
            // Any status other than 200 becomes a JexRuntimeException carrying the code, and the
            // finally block still closes both streams.
            if (response.getResponseCode() != 200) { throw new JexRuntimeException("JEXN0000001", new String[] { "ResponseCode[" + response
                    .getResponseCode() + "]" }); }
            // 3.解析ResponseJson
            JSONObject jsonResult = null;
            // The file layout is checked first because processFileRead does its own decryption of
            // the header.
            if (isFileTransProtocol(response)) {
                jsonResult = this.processFileRead(response);
            } else if (isSecureProtocol(response)) {
                byte[] buff = StreamUtil.loadStream(response.getInputStream(), -1);
                buff = decrypt(getEncryptType(response), buff);
                jsonResult = JSONObject.fromObject(new String(buff, VALUE_DEFAULT_CHARSET));
            } else {
                jsonResult = JSONObject.fromObject(response.getResultString(VALUE_DEFAULT_CHARSET));
            }
            return jsonResult;
        } catch (IOException ie) {
            // An IOException inside the try reaches the caller unchecked. One thrown while
            // building the request, before the try, stays an IOException.
            throw new JexRuntimeException("JEXN0000001", ie);
        } finally {
            if (response != null) {
                try {
                    // Close failures are swallowed so they cannot hide the result or the original
                    // exception.
                    response.close();
                } catch (Throwable e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * 判断是否是文件模式
     * 
     * @param http
     *            Http请求
     * @return 如果是文件模式则返回true，否则返回false
     */
    protected boolean isFileTransProtocol(HttpResult http) {
        // Accepts either file-transfer value in any letter case; a missing header means a plain
        // reply.
        if (!VALUE_FILE_TRNAS.equalsIgnoreCase(http.getHeader(KEY_JEX_CONTENT_TYPE)) && !VALUE_FILE_TRNAS2.equalsIgnoreCase(http
                .getHeader(KEY_JEX_CONTENT_TYPE))) { return false; }
        return true;
    }

    /**
     * 获取文件模式的Header长度
     * 
     * @param http
     *            Http请求参数
     * @return Header长度
     */
    protected int getFileHeaderLength(HttpResult http) {
        return StringUtil.toInt(http.getHeader(KEY_JEX_FILE_HEADER_LENGTH));
    }

    public boolean isSecureProtocol(HttpResult http) {
        // Uses the same fallback as getEncryptType, so a configured encrypt id alone makes this
        // true.
        return !StringUtil.isBlank(getEncryptType(http));
    }

    public String getEncryptType(HttpResult http) {
        // The reply's encrypt header is taken first, with this protocol's getEncryptId passed to
        // null2void as the fallback.
        return StringUtil.null2void(http.getHeader(KEY_JEX_ENCRYPT_TYPE), getEncryptId());
    }

    /**
     * 读取文件模式数据
     * 
     * @param httpResult
     * @throws IOException
     */
    protected JSONObject processFileRead(HttpResult httpResult) throws IOException {
        InputStream in = httpResult.getInputStream();
        // Exactly the header length is read, so the stream is left at the first file's bytes.
        byte[] buff = StreamUtil.loadByte(in, getFileHeaderLength(httpResult));
        if (isSecureProtocol(httpResult)) {
            buff = decrypt(getEncryptType(httpResult), buff);
        }
        // The header is decoded with VALUE_DEFAULT_CHARSET, the same charset used to encode
        // requests.
        String strHeader = new String(buff, VALUE_DEFAULT_CHARSET);
        JSONArray header = JSONObject.fromArray(strHeader);
        int nMax = header.size();
        JexDataFile dataFile = null;
        // 第一个Object为DataObject
        JSONObject jsonBody = header.getJSONObject(0);
        // 后续的对象为文件信息
        for (int i = 1; i < nMax; i++) {
            // The same stream goes to each createFile in array order, so file entries must appear
            // in the order of the bytes.
            JSONObject jsonFile = header.getJSONObject(i);
            String strUUId = getFileUUId(jsonFile);
            String strName = getFileName(jsonFile);
            long nFileSize = getFileSize(jsonFile);
            dataFile = createFile(in, strName, nFileSize);
            putFile(strUUId, dataFile);
        }
        // Only the body is returned; the received files stay in the registry through putFile.
        return jsonBody;
    }

    /**
     * 获取Http请求参数
     * 
     * @param id
     *            ID
     * @return Http请求参数
     * @throws IOException
     *             IOException
     */
    protected HttpParameter getJexHttpParameter(String id) throws IOException {
        // Builds a request with no extra URL segment and no query string.
        return getJexHttpParameter(id, null, null);
    }

    /**
     * 获取Http请求参数
     * 
     * @param id
     *            ID
     * @param addParam
     *            追加参数
     * @param addURL
     *            追加URL
     * @return Http请求参数
     * @throws IOException
     *             IOException
     */
    protected HttpParameter getJexHttpParameter(String id, String addParam, String addURL) throws IOException {
        // 1.创建返回对象，但目前支持直接支持JSON数据
        HttpParameter result = new HttpParameter();
        // 2.设置Content-Type为JEX标准
        result.setHeader("Content-Type", "application/octet-stream");
        // 3.设置JEX-ID
        result.setHeader(KEY_JEX_ID, id);
        // 4.设置JEX-CHARSET
        result.setHeader(KEY_JEX_CHARSET, VALUE_DEFAULT_CHARSET);
        // This version header is what makes a receiving DefaultReceiveProtocol reply with
        // VALUE_FILE_TRNAS in file mode.
        result.setHeader(KEY_JEX_PROTOCOL_VERSION, VALUE_VERSION_10);
        result.setCharSet(VALUE_DEFAULT_CHARSET);
        // 5.设置默认是POST方式
        result.setPOST();
        // A timeout of -1 leaves the request's own timeout unchanged.
        if (this.getTimeout() != -1) {
            result.setTimeOut(this.getTimeout());
        }
        // 6.设置URL
        StringBuilder sbURL = new StringBuilder();
        sbURL.append(getHttpClient().getAction());
        if (!StringUtil.isBlank(addURL)) {
            sbURL.append("/").append(addURL);
        }
        sbURL.append("/").append(id);
        // With action A, addURL x, id T01 and addParam p=1, the URL becomes A/x/T01.biz?p=1; a
        // blank addURL or addParam drops its part.
        sbURL.append(".biz");
        if (!StringUtil.isBlank(addParam)) {
            sbURL.append("?").append(addParam);
        }
        result.setURL(sbURL.toString());
        return result;
    }
}
