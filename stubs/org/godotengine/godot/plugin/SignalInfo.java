// Stand-in for the Godot engine's signal declaration (org.godotengine.godot.plugin.SignalInfo):
// a signal's name and the types of its arguments.
package org.godotengine.godot.plugin;

public final class SignalInfo {

    private final String name;
    private final Class<?>[] paramTypes;

    public SignalInfo(String name, Class<?>... paramTypes) {
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("empty signal name");
        this.name = name;
        this.paramTypes = paramTypes == null ? new Class<?>[0] : paramTypes.clone();
    }

    public String getName() {
        return name;
    }

    public Class<?>[] getParamTypes() {
        return paramTypes.clone();
    }
}
