/*
 * Builds a Godot instance around an Android activity, then registers one plug-in with that Godot
 * for each manifest meta-data key that starts with the plug-in prefix. Each plug-in is built by
 * reflection from the class name stored as that key's value. After loading, the activity passes
 * its resume, pause and destroy steps and its permission results on to Godot, so the plug-in sees
 * the lifecycle a game host would give it.
 */
package com.braveza.nuki.host;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Display;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;

/**
 * Godot's part of the host, and no more: an activity with a Godot around it, which builds each
 * plug-in named by a manifest entry "org.godotengine.plugin.v2.<name>" with that Godot, and hands
 * the activity's lifecycle and permission results on to it.
 */
public class HostActivity extends Activity {

    /**
     * Keys are matched by prefix only, and the text after the prefix is never read. The value must
     * be a fully qualified class name whose public constructor takes a Godot.
     */
    static final String PLUGIN_ENTRY = "org.godotengine.plugin.v2.";

    private Godot godot;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Godot has to exist before the loop runs, because each plug-in constructor receives it.
        godot = new Godot(this);
        try {
            ApplicationInfo info = getPackageManager()
                .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // If the manifest has no meta-data at all, the loop runs over an empty Bundle and
            // Godot ends up with no plug-ins.
            Bundle entries = info.metaData == null ? new Bundle() : info.metaData;
            for (String key : entries.keySet()) {
                if (!key.startsWith(PLUGIN_ENTRY)) continue;
                Class<?> type = Class.forName(entries.getString(key));
                godot.registerPlugin((GodotPlugin) type.getConstructor(Godot.class).newInstance(godot));
            }
        } catch (Exception e) {
            // Any failure aborts onCreate: a missing class, no Godot constructor, a null value, or
            // a class that is not a GodotPlugin. Activity setup then fails instead of leaving a
            // partly loaded host.
            throw new IllegalStateException("plug-in not loaded", e);
        }
    }

    public Godot getGodot() {
        return godot;
    }

    @Override protected void onResume() {
        super.onResume();
        godot.onResume();
    }

    @Override protected void onPause() {
        // Godot is paused and destroyed before the activity itself, which is the reverse of the
        // order used in onResume.
        godot.onPause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        godot.onDestroy();
        super.onDestroy();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        godot.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** Robolectric's Activity.getDisplay() is unsupported; the host's window gives its display. */
    @Override public Display getDisplay() {
        return getWindowManager().getDefaultDisplay();
    }
}
