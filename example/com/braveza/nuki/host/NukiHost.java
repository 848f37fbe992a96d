/*
 * Drives a Godot plug-in from JUnit under Robolectric. start sets up HostActivity, takes Godot's
 * first plug-in and records every emitted signal in a shared list. call looks up a public
 * @UsedByGodot method by name, invokes it by reflection and then drains the main looper, so work
 * posted there is finished before the result is read. run turns one text line into typed arguments
 * for such a call, and the test method feeds it a file of lines, printing each result and the
 * signals that arrived during that line. Work finished on other threads is reached with await or
 * idleFor instead of a single idle.
 */
package com.braveza.nuki.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the plug-in as Godot does, on Robolectric's device, and calls it as a game script does:
 * by method name, reading results from return values and from the signals Godot hands on.
 *
 * <p>Run on a calls file (one call a line: a method name and its arguments, separated by spaces,
 * the last argument taking the rest of the line; "" is an empty string or list, int[] and String[]
 * are comma lists; lines pause, resume and destroy drive the activity; # starts a comment):
 * {@code mvn -q test -Dtest=NukiHost -Dcalls=example/calls.txt -Dsurefire.failIfNoSpecifiedTests=false}
 */
@RunWith(RobolectricTestRunner.class)
public class NukiHost {

    /** One signal as Godot handed it on. */
    public static final class Signal {
        public final String name;
        /**
         * Holds the arguments exactly as Godot passed them; toString formats array arguments
         * through show.
         */
        public final Object[] args;

        Signal(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override public String toString() {
            StringBuilder s = new StringBuilder(name).append('(');
            for (int i = 0; i < args.length; i++) s.append(i == 0 ? "" : ", ").append(show(args[i]));
            return s.append(')').toString();
        }
    }

    public ActivityController<HostActivity> controller;
    public HostActivity activity;
    public Godot godot;
    public GodotPlugin plugin;
    /**
     * Copy-on-write, so iterating the list in signals(name) works on a snapshot even if an emit
     * adds to it at the same time.
     */
    public final List<Signal> signals = new CopyOnWriteArrayList<>();

    /** Builds the host activity, which loads the plug-in from the manifest entry. */
    public static NukiHost start() {
        NukiHost host = new NukiHost();
        // setup() runs create, start, postCreate, resume and visible. HostActivity.onCreate has
        // therefore loaded the plug-ins, and Godot has been resumed, before anything is called.
        host.controller = Robolectric.buildActivity(HostActivity.class).setup();
        host.activity = host.controller.get();
        host.godot = host.activity.getGodot();
        // Only the first registered plug-in is driven. With no matching manifest entry the list is
        // empty and this get throws.
        host.plugin = host.godot.getPlugins().get(0);
        // The listener is attached after setup, so signals emitted during onCreate or onResume are
        // not recorded. The plug-in name Godot passes is dropped.
        host.godot.setSignalListener((pluginName, name, args) -> host.signals.add(new Signal(name, args)));
        return host;
    }

    /** The plug-in's methods that Godot exposes, by name. */
    public static Method method(Class<?> type, String name) {
        for (Method m : type.getMethods()) {
            // getMethods lists only public methods, inherited ones included. The first annotated
            // method with the name wins, so overloads that share a name are not told apart.
            if (m.getName().equals(name) && m.isAnnotationPresent(UsedByGodot.class)) return m;
        }
        throw new IllegalArgumentException("no @UsedByGodot method " + name);
    }

    /** Calls a method by name, as a game script does, then lets the main looper run. */
    public Object call(String name, Object... args) {
        try {
            // invoke unboxes the Object arguments, so an Integer works for an int parameter. An
            // argument of the wrong type throws IllegalArgumentException, which this method does
            // not wrap.
            Object result = method(plugin.getClass(), name).invoke(plugin, args);
            idle();
            return result;
        } catch (InvocationTargetException e) {
            // The plug-in's own exception becomes the cause, so a failing test shows where the
            // plug-in threw rather than only the reflection wrapper.
            throw new IllegalStateException(name + " failed", e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs one line of a calls file; returns the printed result, or null for a void call. */
    public String run(String line) {
        String trimmed = line.trim();
        // The three lifecycle words are checked before any method lookup, so a plug-in method with
        // one of these names cannot be called from a calls file.
        switch (trimmed) {
            case "pause": controller.pause(); idle(); return null;
            case "resume": controller.resume(); idle(); return null;
            // Going through pause and stop means HostActivity.onPause runs before onDestroy, as it
            // would in a real teardown.
            case "destroy": controller.pause().stop().destroy(); idle(); return null;
            default: break;
        }
        String[] head = trimmed.split("\\s+", 2);
        Method m = method(plugin.getClass(), head[0]);
        Class<?>[] types = m.getParameterTypes();
        String rest = head.length > 1 ? head[1].trim() : "";
        // The split limit lets the last argument keep its spaces. For parameters (int, String) and
        // the text "2 good morning", the words are "2" and "good morning".
        String[] words = types.length == 0 ? new String[0] : rest.split("\\s+", types.length);
        // Too few words fail here; too many cannot happen, because the last word takes the rest.
        // The isEmpty test catches one-parameter methods given no text, where splitting "" still
        // yields one empty word.
        if (words.length != types.length || (types.length > 0 && rest.isEmpty())) {
            throw new IllegalArgumentException(head[0] + " takes " + types.length + " arguments");
        }
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) args[i] = convert(words[i], types[i]);
        Object result = call(head[0], args);
        // Void methods print nothing; a non-void method that returns null prints "null" through
        // show.
        return m.getReturnType() == void.class ? null : show(result);
    }

    static Object convert(String word, Class<?> type) {
        // Only a whole word made of two quote characters becomes empty text. Quotes anywhere else
        // stay part of the word.
        String w = word.equals("\"\"") ? "" : word;
        if (type == String.class) return w;
        if (type == int.class) return Integer.parseInt(w);
        if (type == float.class) return Float.parseFloat(w);
        // parseBoolean ignores case and gives false for any text other than "true", so a misspelt
        // value is not rejected.
        if (type == boolean.class) return Boolean.parseBoolean(w);
        // Empty text gives an empty array, and "a,b" gives {"a", "b"}. Items are trimmed only for
        // int[], so "1, 2" gives {1, 2}, while String[] items keep their spaces.
        String[] items = w.isEmpty() ? new String[0] : w.split(",");
        if (type == String[].class) return items;
        if (type == int[].class) return Arrays.stream(items).mapToInt(s -> Integer.parseInt(s.trim())).toArray();
        throw new IllegalArgumentException("no conversion to " + type.getSimpleName());
    }

    static String show(Object value) {
        // Primitive arrays need their own Arrays.toString overloads. Object[] also covers
        // String[], and its elements print through their own toString.
        if (value instanceof int[]) return Arrays.toString((int[]) value);
        if (value instanceof float[]) return Arrays.toString((float[]) value);
        if (value instanceof Object[]) return Arrays.toString((Object[]) value);
        return String.valueOf(value);
    }

    public void idle() {
        // Runs only the tasks already due on the main looper's paused clock; delayed tasks wait
        // for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on, for delayed work such as retries. */
    public void idleFor(long ms) {
        // Moves the looper clock forward by ms and runs, in order, each task that falls due within
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The arguments of each signal of that name, in order. */
    public List<Object[]> signals(String name) {
        List<Object[]> found = new ArrayList<>();
        for (Signal s : signals) if (s.name.equals(name)) found.add(s.args);
        return found;
    }

    /**
     * Lets the main looper run until the count-th signal of that name has come (work on other
     * threads posts its results there), and returns its arguments.
     */
    public Object[] await(String name, int count, long timeoutMs) throws InterruptedException {
        // The deadline uses real time, because idle alone never moves the looper clock. With
        // timeoutMs 1000, the loop gives up about a second after it starts.
        long end = System.nanoTime() + timeoutMs * 1_000_000L;
        while (true) {
            idle();
            List<Object[]> found = signals(name);
            // count starts at 1: count 3 returns the third signal of that name recorded since
            // start, including ones that came before this call.
            if (found.size() >= count) return found.get(count - 1);
            if (System.nanoTime() > end) throw new AssertionError("no " + name + " #" + count + " in " + signals);
            // The short real sleep gives background threads time to post to the main looper before
            // the next idle.
            Thread.sleep(5);
        }
    }

    /** Prints the plug-in, its signals and methods, then runs the calls file given by -Dcalls. */
    @Test public void run() throws Exception {
        PrintStream out = System.out;
        NukiHost host = start();
        out.println("plugin: " + host.plugin.getPluginName() + " (" + host.plugin.getClass().getName() + ")");
        TreeSet<String> names = new TreeSet<>();
        for (SignalInfo s : host.plugin.getPluginSignals()) names.add(s.getName());
        out.println("signals (" + names.size() + "): " + String.join(", ", names));
        TreeSet<String> methods = new TreeSet<>();
        for (Method m : host.plugin.getClass().getMethods()) {
            if (!m.isAnnotationPresent(UsedByGodot.class)) continue;
            List<String> params = new ArrayList<>();
            for (Class<?> p : m.getParameterTypes()) params.add(p.getSimpleName());
            methods.add(m.getName() + "(" + String.join(", ", params) + ")");
        }
        out.println("methods (" + methods.size() + "): " + String.join(", ", methods));
        // Without -Dcalls the default path example/calls.txt is used, resolved against the working
        // directory.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            out.println("> " + line.trim());
            // The signal count is taken before each line, so only the signals emitted while that
            // line ran are printed under it.
            int seen = host.signals.size();
            String result = host.run(line);
            if (result != null) out.println("  = " + result);
            for (Signal s : host.signals.subList(seen, host.signals.size())) out.println("  ~ " + s);
        }
    }
}
