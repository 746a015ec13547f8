/*
 * Runs the server side of a JSON-over-HTTP exchange: it reads a request body into JexData and
 * writes JexData back as the response. A body comes in one of two layouts, a plain JSON object or
 * a file layout. In the file layout a JSON array header, whose byte length travels in its own
 * header field, is followed by the raw bytes of each file back to back. Encryption covers only the
 * JSON part and is driven by the request's encrypt header. read and write both call clearFile
 * first, then use the inherited file registry to collect incoming files or stream outgoing ones.
 */
package jex.adapter.http.protocol;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.data.JexData;
import jex.data.impl.JexDataFile;
import jex.json.JSONArray;
import jex.json.JSONObject;
import jex.sys.perform.PerformUtil;
import jex.util.JexUtil;
import jex.util.StreamUtil;
import jex.util.StringUtil;

public class DefaultReceiveProtocol extends AbstractPerformReceiveProtocol {

    public DefaultReceiveProtocol(Map<String, String> config, HttpServletRequest request, HttpServletResponse response) {
        // The first constructor argument is null because the encrypt id is not fixed here;
        // getEncryptId reads it from each request's header instead.
        super(null, config, request, response);
    }

    public boolean isFileTransProtocol() {
        // Either of the two file-transfer values, in any letter case, selects the file layout; a
        // missing header means the plain JSON layout.
        if (!VALUE_FILE_TRNAS.equalsIgnoreCase(getHttpServletRequest().getHeader(
                KEY_JEX_CONTENT_TYPE))
                && !VALUE_FILE_TRNAS2.equalsIgnoreCase(getHttpServletRequest().getHeader(
                        KEY_JEX_CONTENT_TYPE))) { return false; }
        return true;
    }

    public boolean isSecureProtocol() {
        // Any non-blank encrypt header on the request decrypts the incoming body and also encrypts
        // the response with that same id.
        return !StringUtil.isBlank(getEncryptId());
    }

    @Override
    public String getEncryptId() {
        return getHttpServletRequest().getHeader(KEY_JEX_ENCRYPT_TYPE);
    }

    protected int getFileHeaderLength() {
        // processFileRead reads exactly this many bytes as the JSON header, before any file bytes.
        return StringUtil.toInt(getHttpServletRequest().getHeader(KEY_JEX_FILE_HEADER_LENGTH));
    }

    @Override
    public void read(JexData data) throws IOException, ServletException {
        // File state is reset before dispatching, so each read begins from an empty file registry.
        clearFile();
        if (isFileTransProtocol()) {
            processFileRead(data);
        } else {
            processNormalRead(data);
        }
    }

    @Override
    protected JSONObject toJSONObject(JexData data) {
        // The third argument is false here; the v10 subclass overrides this with the two-argument
        // conversion.
        return PerformUtil.toTransJSONObject(data, this, false);
    }

    @Override
    public void write(JexData data) throws IOException, ServletException {
        clearFile();
        // 1.转换JexData到JSONObject
        JSONObject resultJSON = toJSONObject(data);

        if (LOG.isDebug()) {
            LOG.debug("SEND JSON : ", resultJSON);
        }
        // 2.判断是否是文件模式
        if (getFileSize() > 0) { // 文件模式
            // The array built here is the header that a file-layout reader parses: the body object
            // at index 0 and file entries after it.
            JSONArray array = createFileJSON(resultJSON);
            byte[] buff = array.toJSONString().getBytes(VALUE_DEFAULT_CHARSET);
            // 加密处理
            if (isSecureProtocol()) {
                getHttpServletResponse().setHeader(KEY_JEX_ENCRYPT_TYPE, getEncryptId());
                // Encryption happens after serialisation, so the header length sent below is the
                // encrypted size, which is the count the receiver must read before decrypting.
                buff = encrypt(getEncryptId(), buff);
            }
            // 设定FileHeader标识
            if (isFileTransProtocol()) {
                // A file-layout request gets its own content-type value echoed back. Otherwise a
                // request that carries a protocol version header gets VALUE_FILE_TRNAS, and any
                // other request gets VALUE_FILE_TRNAS2.
                getHttpServletResponse().setHeader(KEY_JEX_CONTENT_TYPE,
                        getHttpServletRequest().getHeader(KEY_JEX_CONTENT_TYPE));
            } else if (getHttpServletRequest().getHeader(KEY_JEX_PROTOCOL_VERSION) != null) {
                getHttpServletResponse().setHeader(KEY_JEX_CONTENT_TYPE, VALUE_FILE_TRNAS);
            } else {
                getHttpServletResponse().setHeader(KEY_JEX_CONTENT_TYPE, VALUE_FILE_TRNAS2);
            }
            // 设定FileHeader长度
            getHttpServletResponse().setHeader(KEY_JEX_FILE_HEADER_LENGTH, String.valueOf(buff.length));
            FileTransInputStream in = null;
            try {
                in = new FileTransInputStream();
                // The header bytes go first and each file follows in registry order; a file that
                // is null or no longer exists is skipped.
                in.add(new ByteArrayInputStream(buff));
                Iterator<String> ite = getFileUUIds();
                while (ite != null && ite.hasNext()) {
                    String strUUId = ite.next();
                    File file = getFile(strUUId);
                    if (file != null && file.exists()) {
                        in.add(new FileInputStream(file));
                    }
                }
                // FileTransInputStream closes each part once it is used up, and the close in
                // finally releases any parts that remain if the copy fails.
                StreamUtil.copyStream(in, getHttpServletResponse().getOutputStream(), -1);
                getHttpServletResponse().getOutputStream().flush();
            } finally {
                JexUtil.close(in);
            }
        } else { // 非文件模式
            // The plain layout writes the JSON bytes straight to the response, encrypted when the
            // request asked for it, with no length header.
            getHttpServletResponse().setHeader(KEY_JEX_CONTENT_TYPE, VALUE_JSON_TRNAS);
            byte[] buff = resultJSON.toJSONString().getBytes(VALUE_DEFAULT_CHARSET);
            if (isSecureProtocol()) {
                getHttpServletResponse().setHeader(KEY_JEX_ENCRYPT_TYPE, getEncryptId());
                buff = encrypt(getEncryptId(), buff);
            }
            getHttpServletResponse().getOutputStream().write(buff);
            getHttpServletResponse().getOutputStream().flush();
        }
    }

    /**
     * 普通方式
     * 
     * @param data
     * @throws IOException
     */
    protected void processNormalRead(JexData data) throws IOException {
        // A content length of zero or less, including -1 when the length is unknown, skips reading
        // entirely and leaves data unchanged.
        int nLength = getHttpServletRequest().getContentLength();
        if (nLength > 0) { // 从InputStream读取数据
            InputStream in = getHttpServletRequest().getInputStream();
            byte[] buff = StreamUtil.loadByte(in, nLength);
            if (isSecureProtocol()) {
                buff = decrypt(getEncryptId(), buff);
            }
            // Decoding uses getCharset, while write encodes with VALUE_DEFAULT_CHARSET.
            String strJSON = new String(buff, getCharset());
            PerformUtil.toTransJexData(data, this, strJSON);
            if (LOG.isDebug()) {
                LOG.debug("RECEIVE JSON : ", strJSON);
            }
        }
    }

    /**
     * 文件模式
     * 
     * @param data
     * @throws IOException
     */
    protected void processFileRead(JexData data) throws IOException {
        InputStream in = getHttpServletRequest().getInputStream();
        int nHeaderLength = getFileHeaderLength();
        int nContentLength = getHttpServletRequest().getContentLength();
        // A header length of 500 with a Content-Length of 300 fails here. A Content-Length of -1
        // is unknown, so the check is skipped.
        if (nContentLength >= 0 && nHeaderLength > nContentLength) {
            throw new IOException("Jex-FileHeader-Length[" + nHeaderLength + "] exceeds Content-Length["
                    + nContentLength + "]");
        }
        byte[] buff = StreamUtil.loadByte(in, nHeaderLength);
        if (isSecureProtocol()) {
            buff = decrypt(getEncryptId(), buff);
        }
        String strHeader = new String(buff, getCharset());
        JSONArray header = JSONObject.fromArray(strHeader);
        int nMax = header.size();
        JexDataFile dataFile = null;
        // 第一个Object为DataObject
        JSONObject jsonBody = header.getJSONObject(0);
        // 后续的对象为文件信息
        for (int i = 1; i < nMax; i++) {
            // Every createFile call gets the same stream, already past the header, in array order.
            // The order of file entries must therefore match the order of the file bytes.
            JSONObject jsonFile = header.getJSONObject(i);
            String strUUId = getFileUUId(jsonFile);
            String strName = getFileName(jsonFile);
            long lFileSize = getFileSize(jsonFile);
            dataFile = createFile(in, strName, lFileSize);
            putFile(strUUId, dataFile);
        }
        // 转换JSONObject为JexData
        PerformUtil.toTransJexData(data, this, jsonBody);
        // The body is converted only after every file is registered, so the conversion can see the
        // files.
        if (LOG.isDebug()) {
            LOG.debug("RECEIVE JSON : ", jsonBody, "  JexData :", data);
        }
    }
}
