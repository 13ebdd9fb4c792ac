/*
 * Base for prevention passes: subclasses add one record per flagged component to urls during a
 * pass, and sendMsg then reports all collected records in a single message if there are any.
 */
package com.qihoo.wd.micropatch.ipatch.mem;

import com.qihoo.wd.micropatch.ipatch.PatchAssistImpl;
import com.qihoo.wd.micropatch.ipatch.message.IPatchMsgBuilder;

import java.util.ArrayList;

public abstract class IMemPreventAbstract implements IMemPrevent {

    /**
     * Raw list of IPatchJsonBuilder.Urls records filled by subclasses; nothing in this class
     * clears it.
     */
    public ArrayList urls = new ArrayList();

    public void sendMsg() {
        if (urls.size() != 0) {
            PatchAssistImpl patchAssist = new PatchAssistImpl();
            IPatchMsgBuilder msgBuilder = new IPatchMsgBuilder(patchAssist);
            msgBuilder.confirmUrls(urls);
            msgBuilder.send();
        }
    }

}
