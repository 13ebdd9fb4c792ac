package com.qihoo.wd.micropatch.ipatch.message;

import com.qihoo.wd.micropatch.ipatch.IPatchAssist;

/**
 * Each call returns a new builder bound to the same assist object.
 */
public class IPatchParamCreator {
    IPatchAssist param;
    public IPatchParamCreator(IPatchAssist param){
        this.param = param;
    }
    public IPatchMsgBuilder getMsgBuilder(){
        return new IPatchMsgBuilder(this.param);
    }
}
