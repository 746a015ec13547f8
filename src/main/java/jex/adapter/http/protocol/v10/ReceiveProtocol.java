/*
 * Receive protocol for version 10 that keeps all of DefaultReceiveProtocol's reading and writing
 * and changes only how outgoing data becomes JSON.
 */
package jex.adapter.http.protocol.v10;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.adapter.http.protocol.DefaultReceiveProtocol;
import jex.data.JexData;
import jex.json.JSONObject;
import jex.sys.perform.PerformUtil;

public class ReceiveProtocol extends DefaultReceiveProtocol {

    public ReceiveProtocol(Map<String, String> config, HttpServletRequest request, HttpServletResponse response) {
        super(config, request, response);
    }

    protected JSONObject toJSONObject(JexData data) {
        // Uses the two-argument conversion instead of the parent's call that passes false.
        return PerformUtil.toTransJSONObject(data, this);
    }
}
