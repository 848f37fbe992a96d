/*
 * Checks the whole path from manifest entry to call. HostActivity loads exactly one
 * NukiAndroidPlugin, which reports its name and 18 signals, answers a named call and emits signals
 * through Godot.
 */
package com.braveza.nuki.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.braveza.nuki.host.NukiHost;

import org.godotengine.godot.plugin.SignalInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Godot builds the plug-in from its manifest entry and calls it by name. */
@RunWith(RobolectricTestRunner.class)
public class PluginLoadTest {

    @Test public void godotBuildsThePluginFromItsManifestEntryAndCallsItByName() {
        NukiHost host = NukiHost.start();

        assertEquals(1, host.godot.getPlugins().size());
        assertTrue(host.plugin instanceof NukiAndroidPlugin);
        assertEquals("NukiAndroid", host.plugin.getPluginName());
        assertEquals(18, host.plugin.getPluginSignals().size());
        // 0 is returned when the device has no thermal status set.
        assertEquals(0, host.call("thermal_status"));
        host.call("configure", "{");
        assertEquals("config:error:bad_json", host.signals("app_check_changed").get(0)[0]);
        // emitSignal returns false for a signal the plug-in never declared.
        assertFalse(host.godot.emitSignal(host.plugin, new SignalInfo("not_registered")));
    }
}
