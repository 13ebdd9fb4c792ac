package com.qihoo.wd.micropatch.ipatch.protocol.json;

import org.json.JSONObject;

/**
 * Implemented by each converter. convert returns the JSON form of the values that were set.
 */
public interface RequestConvert {
    /**
     * convert the message to json
     * @return json object of protocol.
     */
     JSONObject convert();
}
