package com.qihoo.wd.micropatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qihoo.wd.micropatch.ipatch.IPatchAbstract;
import com.qihoo.wd.micropatch.ipatch.hook.EZHookAction;
import com.qihoo.wd.micropatch.spy.Spy;
import com.qihoo.wd.micropatch.xml.RuntimeInfo;

import java.util.HashMap;

import org.junit.Test;

public class PluginManagerRefreshTest {

    static {
        // The tests run with assertions on but without the agent's opened modules, where the
        // loader's assert on AccessControlContext.getContext does not hold.
        PluginManagerRefreshTest.class.getClassLoader().setClassAssertionStatus(PluginClassLoader.class.getName(), false);
    }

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

    /** A bundle plugin (its class is found by the loader's parent, the test's class path). */
    public static class RefreshedPlugin extends IPatchAbstract {
        public Object logger = "kept";

        public String getPluginId() {
            return "38";
        }
    }

    public static class InitFailsPlugin extends IPatchAbstract {
        public String getPluginId() {
            return "45";
        }

        public boolean init(String config) {
            return false;
        }
    }

    private static HashMap bundle(int version) {
        HashMap bytes = new HashMap();
        bytes.put(RefreshedPlugin.class.getName(), new byte[]{(byte) version});
        bytes.put(InitFailsPlugin.class.getName(), new byte[]{1});
        return bytes;
    }

    @Test
    public void refreshLoadsEachPluginOnceAndReplacesAChangedOneWhole() {
        PluginManager pm = new PluginManager(Configuration.getConfiguration(new HashMap()), null, "");
        pm.applyPluginBytes(bundle(1), "refresh");
        assertNull("a plugin whose init fails is not registered", pm.getPluginById("45"));
        assertEquals(1, pm.getPlugins().size());

        pm.applyPluginBytes(bundle(2), "refresh");
        RefreshedPlugin reloaded = (RefreshedPlugin) pm.getPluginById("38");
        assertNotNull("the reloaded instance is left whole", reloaded.logger);
        assertEquals(1, pm.getPlugins().size());
    }

    @Test
    public void aClassIsRetransformedForAPluginMatchingItsSuperclass() {
        IPatchAbstract plugin = new IPatchAbstract() {
            {
                hookActionManager.addAction("", "add", "java.lang.Object", "java.util.AbstractList", "", "", new EZHookAction(), false);
            }

            public String getPluginId() {
                return "50";
            }
        };
        PluginManager pm = new PluginManager(null, null, "");
        pm.registerPlugin(plugin);
        assertTrue(pm.isNeedTransWithClazz(java.util.ArrayList.class));
    }
}
