/*
 * Feeds runtime XML to RuntimeInfo.refresh and checks what its getters give back. Blacklist and
 * triggerlist commands come back split into regex and context lists. MPMatcher is tried against
 * those lists. The test also covers the debug level, the refresh interval when none is set, and
 * one plugin looked up by id and by name along with its match map. A second case checks that
 * blacklist getters give null when the XML has no blacklist.
 */
package com.qihoo.wd.micropatch.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

public class RuntimeInfoTest {

    @Test
    public void runtimeXmlGivesListsPluginStatesAndMatchKeys() {
        RuntimeInfo.getRuntimeInfo().release();
        RuntimeInfo info = RuntimeInfo.getRuntimeInfo();
        // The XML defines one plugin, id 7, whose checker has one classpath and two sha256 values.
        // It gives no refreshSecs element.
        info.refresh(("<?xml version=\"1.0\"?>\n<runtime>\n  <config>\n    <debugLevel>3</debugLevel>\n    <plugins>\n"
                + "      <plugin>\n        <pluginId>7</pluginId>\n        <pluginName>p.Seven</pluginName>\n"
                + "        <enable>false</enable>\n        <returnState>2</returnState>\n"
                + "        <checker>\n          <classpath>a/B.class</classpath>\n          <sha256>h1</sha256>\n          <sha256>h2</sha256>\n        </checker>\n"
                + "      </plugin>\n    </plugins>\n  </config>\n"
                + "  <blacklist>\n    <commands>\n      <regex>^rm -rf </regex>\n      <context>wget</context>\n    </commands>\n  </blacklist>\n"
                + "  <triggerlist>\n    <commands>\n      <context>curl</context>\n    </commands>\n  </triggerlist>\n</runtime>").getBytes());

        HashMap<String, ArrayList<String>> black = info.getBlackCommands();
        assertEquals(Arrays.asList("^rm -rf "), black.get("regex"));
        assertEquals(Arrays.asList("wget"), black.get("context"));
        assertEquals(Arrays.asList("curl"), info.getTriggerCommands().get("context"));
        // "rm -rf /" starts with the text the regex ^rm -rf requires, so it matches.
        assertTrue(MPMatcher.matcher("rm -rf /", black));
        // The regex cannot match, since the text starts with /usr/bin, so only the context entry
        // wget can give this match.
        assertTrue(MPMatcher.matcher("/usr/bin/wget x", black));
        // The regex is anchored at the start, and the text begins with echo. The text also lacks
        // wget, so neither list matches.
        assertFalse(MPMatcher.matcher("echo rm -rf /", black));

        assertEquals(3, info.getDebugLevel());
        // The XML sets no refreshSecs, so the getter gives the default of 10.
        assertEquals("no refreshSecs: the default", 10, info.getRefreshSecs());
        PluginInfo seven = info.getPluginViaId("7");
        assertFalse(seven.isEnable());
        assertEquals(2, seven.getReturnState());
        // The name lookup must give the same plugin as the id lookup.
        assertEquals(seven, info.getPluginViaName("p.Seven"));
        HashMap<String, String> keys = new HashMap<String, String>();
        keys.put("a/B.class", "7");
        keys.put("h1", "7");
        keys.put("h2", "7");
        // The match map keys the checker's classpath and each of its two sha256 values to the
        // plugin id 7.
        assertEquals(keys, seven.getMatchMap());
    }

    @Test
    public void blacklistGettersGiveNullWithoutABlacklist() {
        RuntimeInfo.getRuntimeInfo().release();
        RuntimeInfo info = RuntimeInfo.getRuntimeInfo();
        // The config has a debug level but no blacklist element.
        info.refresh("<runtime><config><debugLevel>1</debugLevel></config></runtime>".getBytes());
        // With no blacklist element, these getters give null, not an empty map.
        assertNull(info.getBlackCommands());
        assertNull(info.getBlackJDBCURI());
    }
}
