// Stand-in for the Godot engine's Android host (org.godotengine.godot.Godot). The engine is
// native code that can't run here; this keeps only what the plug-in and its host rely on: the
// activity, the plug-ins it loaded with their signals, the lifecycle calls it forwards, and the
// signals emitted, handed to a listener that the host sets.
package org.godotengine.godot;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;

public class Godot {

    /** Receives every signal that a plug-in emitted and the engine accepted. */
    public interface SignalListener {
        void onSignal(String pluginName, String signalName, Object[] args);
    }

    private final Activity activity;
    private final List<GodotPlugin> plugins = new ArrayList<>();
    private final Map<GodotPlugin, Map<String, SignalInfo>> signals = new HashMap<>();
    private volatile SignalListener listener;

    public Godot(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /** Keeps a plug-in built by the host and registers the signals it declares. */
    public void registerPlugin(GodotPlugin plugin) {
        Map<String, SignalInfo> byName = new HashMap<>();
        for (SignalInfo s : plugin.getPluginSignals()) byName.put(s.getName(), s);
        synchronized (signals) {
            signals.put(plugin, byName);
        }
        plugins.add(plugin);
    }

    public List<GodotPlugin> getPlugins() {
        return Collections.unmodifiableList(plugins);
    }

    public void setSignalListener(SignalListener listener) {
        this.listener = listener;
    }

    /**
     * As the engine does, a signal that the plug-in did not register, or whose arguments don't
     * match its declared types, is refused and logged. Returns whether it went out.
     */
    public boolean emitSignal(GodotPlugin plugin, SignalInfo info, Object... args) {
        SignalInfo registered;
        synchronized (signals) {
            Map<String, SignalInfo> byName = signals.get(plugin);
            registered = byName == null ? null : byName.get(info.getName());
        }
        if (registered == null) {
            Log.w("Godot", "signal " + info.getName() + " is not registered by " + plugin.getPluginName());
            return false;
        }
        Class<?>[] types = registered.getParamTypes();
        if (args.length != types.length) {
            Log.w("Godot", "signal " + info.getName() + " expects " + types.length + " arguments");
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null || !types[i].isInstance(args[i])) {
                Log.w("Godot", "signal " + info.getName() + ": argument " + i + " is not a "
                    + types[i].getSimpleName());
                return false;
            }
        }
        SignalListener l = listener;
        // With no listener set, an accepted signal is dropped but still reported as sent; the
        // engine would instead hand it to the scripts connected to it.
        if (l != null) l.onSignal(plugin.getPluginName(), info.getName(), args.clone());
        return true;
    }

    public void onPause() {
        for (GodotPlugin p : plugins) p.onMainPause();
    }

    public void onResume() {
        for (GodotPlugin p : plugins) p.onMainResume();
    }

    public void onDestroy() {
        for (GodotPlugin p : plugins) p.onMainDestroy();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (GodotPlugin p : plugins) p.onMainRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
