/*
 * Builds the connection part of an event JSON from source and target addresses and ports set
 * through chained setters. convert nests them as conn.source and conn.target. Each holds only
 * those of the ipv4, ipv6 and port keys whose values differ from the defaults, the empty string
 * and 0. Unlike the HTTP converters, it returns a new JSONObject rather than filling one that was
 * passed in.
 */
package com.qihoo.wd.micropatch.ipatch.protocol.json;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 请求基础信息化
 */
public class RequestBasicConvert implements RequestConvert {
    public String getSource_ipv4() {
        return source_ipv4;
    }

    public String getSource_ipv6() {
        return source_ipv6;
    }

    public int getSource_port() {
        return source_port;
    }

    public String getTarget_ipv4() {
        return target_ipv4;
    }

    public String getTarget_ipv6() {
        return target_ipv6;
    }

    public int getTarget_port() {
        return target_port;
    }

    /**
     * The empty string and 0 are the unset markers that convert tests for. Setters store null as
     * given, and a null address makes convert throw at its equals check.
     */
    private String source_ipv4 = "";
    private String source_ipv6 = "";
    private int source_port = 0;
    private String target_ipv4 = "";
    private String target_ipv6 = "";
    private int target_port = 0;

    public RequestBasicConvert() {
    }

    public RequestBasicConvert setSource_ipv4(String source_ipv4) {
        this.source_ipv4 = source_ipv4;
        return this;
    }

    public RequestBasicConvert setTarget_ipv4(String target_ipv4) {
        this.target_ipv4 = target_ipv4;
        return this;
    }

    public RequestBasicConvert setSource_ipv6(String source_ipv6) {
        this.source_ipv6 = source_ipv6;
        return this;
    }

    public RequestBasicConvert setTarget_ipv6(String target_ipv6) {
        this.target_ipv6 = target_ipv6;
        return this;
    }

    public RequestBasicConvert setSource_port(int source_port) {
        this.source_port = source_port;
        return this;
    }

    public RequestBasicConvert setTarget_port(int target_port) {
        this.target_port = target_port;
        return this;
    }

    /**
     * 请求基础信息化
     */
    public JSONObject convert() {
        JSONObject jsonObj = new JSONObject();

        HashMap<String, Object> root = new HashMap<String, Object>();
        HashMap<String, String> source = new HashMap<String, String>();
        HashMap<String, String> target = new HashMap<String, String>();

        if (!getSource_ipv4().equals("")) {
            source.put("ipv4", getSource_ipv4());
        }
        if (!getSource_ipv6().equals("")) {
            source.put("ipv6", getSource_ipv6());
        }
        // The port is compared through its decimal text, so only 0 is skipped. Any other int, such
        // as -1 or 70000, is stored as a string.
        if (!String.valueOf(getSource_port()).equals("0")) {
            source.put("port", String.valueOf(getSource_port()));
        }


        if (!getTarget_ipv4().equals("")) {
            target.put("ipv4", getTarget_ipv4());
        }
        if (!getTarget_ipv6().equals("")) {
            target.put("ipv6", getTarget_ipv6());
        }
        if (!String.valueOf(getTarget_port()).equals("0")) {
            target.put("port", String.valueOf(getTarget_port()));
        }

        if (source.size() != 0) {
            root.put("source", source);
        }

        if (target.size() != 0) {
            root.put("target", target);
        }

        if (root.size() != 0) {
            // org.json converts the nested HashMaps into JSON objects when they are put.
            jsonObj.put("conn", root);
        }
        return jsonObj;
    }
}
