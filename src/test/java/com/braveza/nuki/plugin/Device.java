/*
 * Helpers that set what the emulated device reports: the shared application, granted permissions,
 * the user's answer to a permission request, and installed services. answerPermission reads the
 * last request recorded on the host's activity and delivers the answer through the activity-result
 * path. It then drains the looper, so the plug-in's reaction is complete when it returns.
 */
package com.braveza.nuki.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.braveza.nuki.host.NukiHost;

import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** What the device and its user answer, set through Robolectric's shadows. */
final class Device {

    private Device() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    /** The user answers the plug-in's last permission request; returns the permission asked. */
    static String answerPermission(NukiHost host, boolean granted) {
        ShadowActivity.PermissionsRequest r = shadowOf(host.activity).getLastRequestedPermission();
        // Granting first makes later permission checks agree with the result delivered below. A
        // denial leaves the permission state unchanged.
        if (granted) grant(r.requestedPermissions);
        // One result per requested permission, and all of them carry the same answer.
        int[] results = new int[r.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Delivered as the system does, which also ends the activity's open request.
        Intent data = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, r.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(host.activity).internalCallDispatchActivityResult(
            "@android:requestPermissions:", r.requestCode, Activity.RESULT_OK, data);
        host.idle();
        // Only the first requested permission is returned, even when the request held several.
        return r.requestedPermissions[0];
    }

    /** Installs a service that answers the given action, as a speech or TTS engine does. */
    static void installService(String pkg, String cls, String action) {
        ComponentName name = new ComponentName(pkg, cls);
        shadowOf(app().getPackageManager()).addServiceIfNotPresent(name);
        // Both the service entry and its intent filter are added, so intent queries for that
        // action can find the service.
        shadowOf(app().getPackageManager()).addIntentFilterForService(name, new IntentFilter(action));
    }
}
