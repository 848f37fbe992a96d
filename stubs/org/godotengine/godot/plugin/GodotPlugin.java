// Stand-in for the Godot engine's plug-in base class (org.godotengine.godot.plugin.GodotPlugin):
// the plug-in's view of its host, the lifecycle hooks the host forwards, and signal emission
// through the engine, which refuses signals that were not registered.
package org.godotengine.godot.plugin;

import android.app.Activity;
import android.content.Context;

import java.util.Set;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {

    private final Godot godot;

    public GodotPlugin(Godot godot) {
        this.godot = godot;
    }

    protected Activity getActivity() {
        return godot.getActivity();
    }

    protected Context getContext() {
        return godot.getActivity();
    }

    /** Runs at once on the UI thread, else posts there, as Activity.runOnUiThread does. */
    protected void runOnUiThread(Runnable action) {
        Activity a = getActivity();
        if (a != null) a.runOnUiThread(action);
    }

    protected void emitSignal(SignalInfo signalInfo, Object... signalArgs) {
        godot.emitSignal(this, signalInfo, signalArgs);
    }

    public abstract String getPluginName();

    public abstract Set<SignalInfo> getPluginSignals();

    public void onMainPause() {
    }

    public void onMainResume() {
    }

    public void onMainDestroy() {
    }

    public void onMainRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
