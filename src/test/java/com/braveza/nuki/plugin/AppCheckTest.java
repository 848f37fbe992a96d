/*
 * Tests App Check through the plug-in. configure is given a JSON string, and each status change
 * arrives as the first argument of app_check_changed, which statuses collects in order. Setting
 * the debuggable flag on the shared application before start selects the debug path. Without the
 * flag the test follows the integrity path, whose retries are driven by moving the looper clock
 * forward.
 */
package com.braveza.nuki.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import com.braveza.nuki.host.NukiHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** App Check through configure, its status signal and the token calls. */
@RunWith(RobolectricTestRunner.class)
public class AppCheckTest {

    /**
     * Holds four fields. The second configure call in badOrIncompleteConfigIsReported leaves out
     * the last two and gets config:error:missing_fields.
     */
    private static final String CONFIG = "{\"project_id\":\"nuki\",\"app_id\":\"1:42:android:ab\","
        + "\"api_key\":\"key\",\"app_check_debug_secret\":\"secret-1\"}";

    private static List<Object> statuses(NukiHost host) {
        List<Object> out = new ArrayList<>();
        for (Object[] a : host.signals("app_check_changed")) out.add(a[0]);
        return out;
    }

    @Test public void badOrIncompleteConfigIsReported() {
        NukiHost host = NukiHost.start();
        host.call("configure", "{\"project_id\":");
        host.call("configure", "{\"project_id\":\"nuki\",\"app_id\":\"1:42:android:ab\"}");
        assertEquals(List.of("config:error:bad_json", "config:error:missing_fields"), statuses(host));
    }

    @Test public void debugBuildGetsATokenAndRefreshesIt() {
        // Set on the shared application before the host starts, so the flag is already in place
        // when configure runs.
        Device.app().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        NukiHost host = NukiHost.start();
        host.call("configure", CONFIG);
        assertEquals(List.of("debug:pending", "debug:ok"), statuses(host));
        String token = (String) host.call("get_app_check_token");
        assertTrue(token.startsWith("debug."));

        // The new token must be ready once the call's looper idle has run, because it is read
        // straight after.
        host.call("refresh_app_check");
        String fresh = (String) host.call("get_app_check_token");
        assertTrue(fresh.startsWith("debug."));
        assertNotEquals(token, fresh);
        assertEquals("debug:ok", host.call("app_check_status"));
    }

    /** Instrumented, the plug-in and App Check read the device's clock, which the looper moves on. */
    @Config(instrumentedPackages = {"com.braveza.nuki.plugin", "com.google.firebase"})
    @Test public void tokenNearExpiryIsReturnedAndAnExpiredOneIsRenewed() {
        Device.app().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        NukiHost host = NukiHost.start();
        host.call("configure", CONFIG);
        String token = (String) host.call("get_app_check_token");
        // 3_600_000 - 20_000 ms is 59 minutes 40 seconds after the first token. At that point the
        // same token is still returned.
        host.idleFor(3_600_000 - 20_000);
        assertEquals(token, host.call("get_app_check_token"));
        // Another 21 s puts the clock 1 s past the hour. That call returns an empty string, and
        // the next call returns a new debug token.
        host.idleFor(21_000);
        assertEquals("", host.call("get_app_check_token"));
        String renewed = (String) host.call("get_app_check_token");
        assertTrue(renewed.startsWith("debug."));
        assertNotEquals(token, renewed);
    }

    @Test public void releaseBuildRetriesThreeTimesThenReportsOneError() {
        NukiHost host = NukiHost.start();
        host.call("configure", CONFIG);
        assertEquals(List.of("integrity:pending"), statuses(host));
        // The clock is moved 1 s, 2 s and then 4 s. The status list keeps its single pending entry
        // until the last step, and then gains exactly one integrity:error entry, so retries add no
        // statuses of their own.
        host.idleFor(1000);
        host.idleFor(2000);
        assertEquals(1, statuses(host).size());
        host.idleFor(4000);
        List<Object> all = statuses(host);
        assertEquals(2, all.size());
        assertTrue(all.get(1).toString().startsWith("integrity:error:"));
        assertEquals("", host.call("get_app_check_token"));
    }
}
