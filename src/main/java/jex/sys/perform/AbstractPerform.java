/*
 * Base class for performers that copies a configuration map into a fresh CamelCaseMap and derives
 * an encryption flag and id from it. Subclasses call initiation(config) before use, and getConfig,
 * isEncrypt and getEncryptId then return what it stored. Until initiation runs they return null,
 * false and null.
 */
package jex.sys.perform;

import java.util.Map;

import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.util.CamelCaseMap;
import jex.util.JexUtil;
import jex.util.StringUtil;

public abstract class AbstractPerform implements IPerform
{

    public final static JexLogger LOG = JexLogFactory.getLogger(AbstractPerform.class);

    public final static String KEY_CRYPT_ID = "encrypt_id";

    public final static String KEY_CRYPT_YN = "encrypt";

    private String _strCryptId = null;

    private boolean _bIsCrypt = false;

    private Map<String, String> _config = null;

    public Map<String, String> getConfig()
    {
        return _config;
    }

    public void initiation(Map<String, String> config) throws Throwable
    {
        // A new map is created even when config is null, so after initiation getConfig returns an
        // empty map rather than null.
        _config = new CamelCaseMap();
        if (config != null)
        {
            _config.putAll(config);
            _strCryptId = config.get(KEY_CRYPT_ID);
            // A non-blank encrypt_id turns encryption on by itself. The encrypt flag is read only
            // when no such id exists, with false as its default.
            _bIsCrypt = !StringUtil.isBlank(_strCryptId);
            if (_bIsCrypt == false)
            {
                _bIsCrypt = JexUtil.toBoolean(config.get(KEY_CRYPT_YN), false);
            }
        }
        if (LOG.isInfo())
        {
            LOG.info("JexPerform : " + getId() + ", ENC :" + _bIsCrypt + ", ENC_ID :" + _strCryptId);
        }
    }

    public boolean isEncrypt()
    {
        return _bIsCrypt;
    }

    public String getEncryptId()
    {
        return _strCryptId;
    }
}
