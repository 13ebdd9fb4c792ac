package com.qihoo.wd.micropatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qihoo.wd.micropatch.ipatch.IPatchAbstract;
import com.qihoo.wd.micropatch.spy.Spy;
import com.qihoo.wd.micropatch.xml.RuntimeInfo;

import org.junit.Test;

public class PluginManagerRefreshTest {

    @Test
    public void refreshGivesTheHandlerThePluginsEnableAndReturnState() {
        IPatchAbstract plugin = new IPatchAbstract() {
            public String getPluginId() {
                return "8";
            }
        };
        PluginManager pm = new PluginManager(null, null, "");
        pm.registerPlugin(plugin);
        PatchSpyHandler handler = PatchSpyHandler.create("8", plugin, null);
        Spy.addHandler("8", handler);

        refresh("true", "2");
        pm.refreshPlugin("8");
        assertTrue(handler.isEnable());
        assertEquals(2, handler.getState());

        refresh("false", "1");
        pm.refreshPlugin("8");
        assertFalse(handler.isEnable());
        assertEquals(1, handler.getState());
        Spy.removeHandler("8");
    }

    private static void refresh(String enable, String returnState) {
        RuntimeInfo.getRuntimeInfo().refresh(("<runtime><config><plugins><plugin><pluginId>8</pluginId><enable>" + enable
                + "</enable><returnState>" + returnState + "</returnState></plugin></plugins></config></runtime>").getBytes());
    }
}
