/*
 * Converts service data to and from the JSON wire form used by the HTTP adapters, handling FILE
 * fields and encrypted fields. On the way out, toJSONFormat replaces each file value with a
 * generated UUID, or a FILES:: list of UUID, name and size entries, and records the file in a
 * per-instance pool. createFileJSON then lists that pool after the JSON body. On the way in,
 * toJexDataFormat maps UUIDs back to files that subclasses placed in the pool with createFile and
 * putFile. Encrypted items go through the item's crypt module, and whole payloads through the
 * protocol's encrypt id.
 */
package jex.adapter.http.protocol;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jex.JexContext;
import jex.data.JexData;
import jex.data.crypt.DataCryptManager;
import jex.data.crypt.IDataCrypt;
import jex.data.impl.JexDataFile;
import jex.data.item.DataItem;
import jex.data.loader.JexDataCreator;
import jex.enums.JexDataFieldType;
import jex.exception.JexRuntimeException;
import jex.json.JSONArray;
import jex.json.JSONObject;
import jex.json.parser.IDataFormatter2;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.util.StringUtil;
import jex.util.base64.Base64;
import jex.util.file.FileUtil;
import jex.util.seq.impl.SeqForMemory;

public abstract class AbstractPerformProtocol implements IDataFormatter2 {
    
    public static final String KEY_MAPPING_ID = "mapping_id";
    public static final String KEY_JEX_CONTENT_TYPE = "Jex-Content-Type";
    public static final String KEY_JEX_LOG_ID = "Jex-Log-Id";
    
    public static final String KEY_JEX_FILE_HEADER_LENGTH = "Jex-FileHeader-Length";
    
    public static final String VALUE_DEFAULT_CHARSET = "UTF-8";
    
    protected static final String VALUE_FILE_TRNAS2 = "JEX/FileTrnas;charset=" + VALUE_DEFAULT_CHARSET;
    
    public static final String VALUE_FILE_TRNAS = "JEX/FileTrans;charset=" + VALUE_DEFAULT_CHARSET;
    public static final String VALUE_JSON_TRNAS = "application/json;charset=" + VALUE_DEFAULT_CHARSET;
    
    public static final String KEY_JEX_PROTOCOL_VERSION = "Jex-Protocol-Version";
    public static final String KEY_JEX_ENCRYPT_TYPE = "Jex-Encrypt-Type";
    
    public static final String KEY_JEX_ID = "JEX_ID";
    public static final String KEY_JEX_CHARSET = "JEX_CHARSET";
    
    public static final String KEY_JEX_ADD_PARAM = "ADD_PARAM";
    public static final String KEY_JEX_ADD_URL = "ADD_URL";
    
    //Services
    public static final String VALUE_ID_FILE_SEND = "_JEX_FILE_SEND";
    public static final String VALUE_ID_FILE_GET = "_JEX_FILE_GET";
    
    
    /**
     * Keys of each file entry in the JSON, holding the generated id, the file name and its length
     * in bytes.
     */
    private static final String KEY_UUID = "UUID";
    
    private static final String KEY_NAME = "NAME";
    
    private static final String KEY_SIZE = "SIZE";
    
    /**
     * Prefix marking a FILE value that carries a JSON array of file entries instead of a single
     * UUID.
     */
    protected static final String VALUE_FILES = "FILES::";
    
    protected static JexLogger LOG = JexLogFactory.getLogger(AbstractPerformProtocol.class);
    
    private static SeqForMemory SEQ = new SeqForMemory("File", 999999);
    
    /**
     * Maps file UUIDs to files for the current message; created on first putFile and dropped by
     * clearFile.
     */
    private Map<String, File> _pool = null;
    private File _fileTmpRoot = null;
    private String _strEncryptId = null;
    
    private boolean _bMappingId = false;
    
    public AbstractPerformProtocol(String encryptId, Map<String, String> config) {
        this._strEncryptId = encryptId;
        if (config != null) _bMappingId = StringUtil.toBoolean(config.get(KEY_MAPPING_ID), _bMappingId);
    }
    
    public String getEncryptId() { return _strEncryptId; }
    
    /**
     * Every file UUID is FILE::S followed by the next formatted value of the static sequence,
     * which all instances share.
     */
    protected String createUUId() { return "FILE::S" + SEQ.getSeqFormat(); }
    
    /**
     * Synchronized so concurrent callers create only one temp directory per instance; the
     * directory is registered with the resource manager of the current JexContext, so a context
     * must be available at the first call.
     */
    protected synchronized File getTempRoot() throws IOException {
        if (_fileTmpRoot == null) {
            _fileTmpRoot = FileUtil.createTempDirectory("adapter", "filetrans", null);
            JexContext.getContext().getResourceManager().addExtResource(_fileTmpRoot);
        }
        return _fileTmpRoot;
    }
    
    /**
     * Copies size bytes, or the whole stream when size is not positive, into a new temp file under
     * the temp root and wraps it as a JexDataFile with the given name; the output stream is closed
     * even if copying fails, while the input stream is left to the caller.
     */
    protected JexDataFile createFile(InputStream in, String name, long size) throws IOException {
        // 임시 디렉토리에 파일을 생성해서 사용한다.
        File file = null;
        OutputStream out = null;
        try {
            file = FileUtil.createTempFile("adapter", name, getTempRoot());
            out = new FileOutputStream(file);
            copyStream(in, out, size);
            return new JexDataFile(name, file);
        } finally {
            if (out != null) try { out.close(); } catch(Throwable t) {}
        }
    }
    
    protected void copyStream(InputStream in, OutputStream out, long size) throws IOException {
        byte[] buff = new byte[2048];
        long lDataLength = size;
        int nReadLength = 0;
        // Each read asks for at most the remaining count, so size 5000 gives requests of 2048,
        // 2048 and 904 bytes; an early end of stream stops the loop with fewer bytes written and
        // no error.
        if (lDataLength > 0) {
            while(lDataLength > 0) {
                nReadLength = (int)Math.min(buff.length, lDataLength);
                nReadLength = in.read(buff, 0, nReadLength);
                if (nReadLength == -1) break;
                out.write(buff, 0, nReadLength);
                lDataLength -= nReadLength;
            }
        }
        else {
            // 크기를 모르면 스트림 끝까지 복사한다.
            while((nReadLength = in.read(buff)) != -1) {
                out.write(buff, 0, nReadLength);
            }
        }
    }
    
    protected void putFile(String uuid, File f) {
        if (_pool == null) _pool = new HashMap<String, File>();
        _pool.put(uuid, f);
    }
    
    protected File getFile(String uuid) { return _pool == null ? null : _pool.get(uuid); }
    
    /**
     * 전송 파일 UUID 목록 (정렬됨)
     */
    public Iterator<String> getFileUUIds() {
        // Returns null, not an empty iterator, when no file has been registered.
        return _pool == null ? null : StringUtil.sort(_pool.keySet().iterator());
    }
    
    public int getFileSize() { return _pool == null ? 0 : _pool.size(); };
    
    /**
     * For FILE items given a String, a FILES:: value is parsed into entries. Each entry whose UUID
     * is in the pool is chained into one JexDataFile under the entry's name, and the root is
     * returned, or null if none matched. Any other string is looked up as a single UUID, giving
     * null when unknown. Non-null values of encrypted items are decrypted by the item's crypt
     * module, and any failure is rethrown as JexRuntimeException. Everything else passes through
     * unchanged.
     */
    public Object toJexDataFormat(DataItem item, String id, Object value) {
        Object result = value;
        if (item.getFieldType() == JexDataFieldType.FILE  && value instanceof String) {
            String strUUId = (String)value;
            if (strUUId.startsWith(VALUE_FILES)) {
                String strName = null;
                JexDataFile jexFile = null;
                JSONArray files = JSONObject.fromArray(strUUId.substring(VALUE_FILES.length()));
                for(int i=0; i<files.size(); i++) {
                    JSONObject json = files.getJSONObject(i);
                    strUUId = getFileUUId(json);
                    strName = getFileName(json);
                    File file = getFile(strUUId);
                    if (file != null) {
                        jexFile = new JexDataFile(jexFile, strName, file);
                    }
                }
                result = (jexFile != null) ? jexFile.getRootFile() : null;
                return result;
            }
            result = getFile(strUUId);
        } else if (value != null && item.isEncrypt()) {
            try {
                if (value instanceof String) {
                    return DataCryptManager.getInstance().getDataCrypt(item.getEncryptId()).decrypt(item, (String)value);
                } else if (value instanceof byte[]) {
                    return DataCryptManager.getInstance().getDataCrypt(item.getEncryptId()).decrypt(item, (byte[])value);
                } else {
                    return DataCryptManager.getInstance().getDataCrypt(item.getEncryptId()).decrypt(item, value);
                }
            } catch(Throwable t) {
                throw new JexRuntimeException(t);
            }
        }
        
        return result;
    }
    
    /**
     * The reverse of toJexDataFormat: a JexDataFile chain becomes FILES:: plus a JSON array with
     * one UUID, name and size entry per file, walked from the root along getChildFile and each put
     * in the pool; a plain File becomes a single UUID. Encrypted items are encrypted by the item's
     * crypt module, and failures are wrapped in JexRuntimeException.
     */
    public Object toJSONFormat(DataItem item, String id, Object value) {
        if (item.getFieldType() == JexDataFieldType.FILE  && value instanceof File) {
            if (value instanceof JexDataFile) {
                JSONArray files = createJSONArray();
                JexDataFile dataFile = ((JexDataFile)value).getRootFile();
                JSONObject jsonFile = null;
                while(dataFile != null) {
                    jsonFile =createJSONObject();
                    String strUUId = createUUId();
                    setFileInfo(jsonFile, strUUId, dataFile);
                    putFile(strUUId, dataFile);
                    files.add(jsonFile);
                    dataFile = dataFile.getChildFile();
                }
                return VALUE_FILES + files.toJSONString();
            } else {
                File file = (File) value;
                String strUuid = createUUId();
                putFile(strUuid, file);
                return strUuid;
            }
        } else if (value != null && item.isEncrypt()) {
            try {
                if (value instanceof String) {
                    return DataCryptManager.getInstance().getDataCrypt(item.getEncryptId()).encrypt(item, (String)value);
                } else if (value instanceof byte[]) {
                    return DataCryptManager.getInstance().getDataCrypt(item.getEncryptId()).encrypt(item, (byte[])value);
                } else {
                    return DataCryptManager.getInstance().getDataCrypt(item.getEncryptId()).encrypt(item, value);
                }
            } catch(Throwable t) {
                throw new JexRuntimeException(t);
            }
        }
        return value;
    }
    
    /**
     * Forgets the registered files without deleting them; temp files are removed only by close.
     */
    public void clearFile() {
        _pool = null;
    }
    
    public JexData createCMOData(DataItem item, String id) {
        return JexDataCreator.createCMOData(id);
    }
    
    public JSONObject createJSONObject() {
        return new JSONObject();
    }
    
    public JSONArray createJSONArray() {
        return new JSONArray();
    }
    
    /**
     * Element 0 is the body, followed by one UUID, name and size entry per pooled file that still
     * exists on disk, in sorted UUID order; for example, a body with two existing files gives a
     * three-element array.
     */
    protected JSONArray createFileJSON(JSONObject body) {
        JSONArray result = createJSONArray();
        result.add(body);
        
        File file = null;
        String strUUId = null;
        JSONObject jsonFile = null;
        Iterator<String> ite = getFileUUIds();
        while(ite != null && ite.hasNext()) {
            strUUId = ite.next();
            file = getFile(strUUId);
            if (file != null && file.exists()) {
                jsonFile = createJSONObject();
                setFileInfo(jsonFile, strUUId, file);
                result.add(jsonFile);
            }
        }
        return result;
    }
    
    /**
     * A null encId falls back to the protocol's own encrypt id; in debug mode the original length
     * and the Base64 of the encrypted bytes are logged.
     */
    public byte[] encrypt(String encId, byte[] buff) throws IOException {
        String strEncId = (encId != null) ? encId : getEncryptId();
        IDataCrypt crypt = DataCryptManager.getInstance().getDataCrypt(strEncId);
        if (LOG.isDebug()) {
            LOG.debug(new Object[] {"ORG LENGTH :: ", buff.length});
            byte[] result = crypt.encrypt(buff);
            LOG.debug(new Object[] {"ENC :: ", Base64.encodeBuffer(result)});
            return result;
        } else {
            return crypt.encrypt(buff);
        }
    }
    
    protected void setFileInfo(JSONObject json, String uuid, File file) {
        json.put(KEY_UUID, uuid);
        json.put(KEY_NAME, file.getName());
        json.put(KEY_SIZE, file.length());
    }
    
    protected String getFileUUId(JSONObject json) { return json.getString(KEY_UUID); }
    protected String getFileName(JSONObject json) { return json.getString(KEY_NAME); }
    protected long getFileSize(JSONObject json) { return json.getLong(KEY_SIZE); }
    
    /**
     * Uses the same encrypt id fallback as encrypt; in debug mode it logs the Base64 input and the
     * decrypted length, or 0 when the crypt returns null.
     */
    public byte[] decrypt(String encId, byte[] buff) throws IOException {
        String strEncId = (encId != null) ? encId : getEncryptId();
        IDataCrypt crypt = DataCryptManager.getInstance().getDataCrypt(strEncId);
        if (LOG.isDebug()) {
            LOG.debug(new Object[] {"ENC :: ", Base64.encodeBuffer(buff)});
            byte[] result = crypt.decrypt(buff);
            LOG.debug(new Object[] {"DEC LENGTH :: ", result == null ? 0 : result.length});
            return result;
        } else {
            return crypt.decrypt(buff);
        }
    }
    
    /**
     * The field is cleared before deleting, so a second call does nothing and a later getTempRoot
     * creates a new directory.
     */
    public void close() {
        if (_fileTmpRoot != null) {
            File tmpRoot = _fileTmpRoot;
            _fileTmpRoot = null;
            FileUtil.delete(tmpRoot);
        }
    }
    
    public boolean isMappingId() { return _bMappingId; }
}
