/*
 * Tests device-facing calls by setting Robolectric shadows for the vibrator, display modes, power
 * manager and configuration, then checking what the plug-in did or returned. Vibration is read
 * back from the default vibrator's shadow, and display choices from the activity window's layout
 * parameters. Device info is checked through the keys and values of the JSON string that
 * get_debug_info returns.
 */
package com.braveza.nuki.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.os.vibrator.StepSegment;
import android.view.Display;
import android.view.WindowManager;

import com.braveza.nuki.host.NukiHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/** Vibration and haptics, refresh rate, locale and font, device info. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    private static ShadowVibrator vibrator() {
        // VibratorManager exists from API 31 onward; the tests run at SDK level 35, as
        // get_debug_info reports.
        Vibrator v = Device.app().getSystemService(VibratorManager.class).getDefaultVibrator();
        return shadowOf(v);
    }

    @Test public void vibrateClampsAndHapticsComposeOrFallBack() {
        NukiHost host = NukiHost.start();
        host.call("haptic", "no_such_kind");
        // An unknown haptic kind leaves the vibrator idle instead of failing the call.
        assertFalse(vibrator().isVibrating());

        host.call("vibrate", 9000, 300);
        // 9000 ms is cut to 5000 ms, and amplitude 300 is brought to full strength. Full strength
        // reads as 1.0 from the single step segment the shadow recorded.
        assertEquals(5000, vibrator().getMilliseconds());
        // The shadow keeps its segments in a static field, read here by reflection.
        List<?> segments = ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments");
        assertEquals(1f, ((StepSegment) segments.get(0)).getAmplitude(), 0f);

        host.call("haptic", " Correct ");
        // The kind is trimmed and matched regardless of case. With no primitives supported, the
        // fallback is a waveform pattern of 0, 18, 42 and 28 ms.
        assertEquals(List.of(0L, 18L, 42L, 28L), boxed(vibrator().getPattern()));

        // Once click and tick are reported as supported, the same kind plays as a composition: a
        // click at once, then a tick after 40 ms, both at scale 1.
        vibrator().setSupportedPrimitives(List.of(VibrationEffect.Composition.PRIMITIVE_CLICK,
            VibrationEffect.Composition.PRIMITIVE_TICK));
        host.call("haptic", "correct");
        List<ShadowVibrator.PrimitiveEffect> effects = vibrator().getPrimitiveSegmentsInPrimitiveEffects();
        assertEquals(List.of(new ShadowVibrator.PrimitiveEffect(VibrationEffect.Composition.PRIMITIVE_CLICK, 1f, 0),
            new ShadowVibrator.PrimitiveEffect(VibrationEffect.Composition.PRIMITIVE_TICK, 1f, 40)), effects);
    }

    private static List<Long> boxed(long[] values) {
        List<Long> out = new ArrayList<>();
        for (long v : values) out.add(v);
        return out;
    }

    @Test public void refreshRatePicksTheMatchingModeAndZeroClearsIt() {
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
            new Display.Mode(1, 1080, 2400, 60f), new Display.Mode(2, 1080, 2400, 90f));
        NukiHost host = NukiHost.start();
        // 89.6 Hz selects the 90 Hz mode with id 2, and its rate is returned. The window is given
        // both the mode id and the rate.
        assertEquals(90f, host.call("set_refresh_rate", 89.6f));
        WindowManager.LayoutParams lp = host.activity.getWindow().getAttributes();
        assertEquals(2, lp.preferredDisplayModeId);
        assertEquals(90f, lp.preferredRefreshRate, 0f);

        // Zero resets both preferences to 0 and returns 0.
        assertEquals(0f, host.call("set_refresh_rate", 0f));
        lp = host.activity.getWindow().getAttributes();
        assertEquals(0, lp.preferredDisplayModeId);
        assertEquals(0f, lp.preferredRefreshRate, 0f);
    }

    @Test public void appLocaleAcceptsSpanishAndEnglishOnlyAndFontScaleIsRead() {
        NukiHost host = NukiHost.start();
        // en-GB is accepted. fr is refused, and so is upper-case ES, and each refusal keeps the
        // earlier locale.
        assertEquals(true, host.call("set_app_locale", "en-GB"));
        assertEquals("en-GB", host.call("app_locale"));
        assertEquals(false, host.call("set_app_locale", "fr"));
        assertEquals(false, host.call("set_app_locale", "ES"));
        assertEquals("en-GB", host.call("app_locale"));
        // An empty tag clears the choice, so app_locale falls back to the default locale's tag.
        assertEquals(true, host.call("set_app_locale", ""));
        assertEquals(Locale.getDefault().toLanguageTag(), host.call("app_locale"));

        // Changed after start, so the call has to read the scale at call time to return 1.3.
        RuntimeEnvironment.setFontScale(1.3f);
        assertEquals(1.3f, (float) host.call("font_scale"), 0.001f);
    }

    @Test public void debugInfoRendererAndThermalStatusComeFromTheDevice() throws Exception {
        PowerManager power = Device.app().getSystemService(PowerManager.class);
        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        NukiHost host = NukiHost.start();
        JSONObject info = new JSONObject((String) host.call("get_debug_info"));
        TreeSet<String> keys = new TreeSet<>();
        for (Iterator<String> it = info.keys(); it.hasNext(); ) keys.add(it.next());
        // The key set must match exactly, so adding or removing a field in get_debug_info breaks
        // this test.
        assertEquals(new TreeSet<>(List.of("sdk_int", "debuggable", "app_check_provider", "app_check_status",
            "version_code", "version_name", "speech_available", "speech_on_device", "speech_engine",
            "mic_permission", "tts_engine", "tts_state", "font_scale", "app_locale", "adpf_ready")), keys);
        assertEquals(35, info.getInt("sdk_int"));
        // Before configure is called, App Check reports unconfigured.
        assertEquals("unconfigured", info.getString("app_check_status"));
        assertEquals(Locale.getDefault().toLanguageTag(), info.getString("app_locale"));
        assertTrue(info.has("version_code"));

        // Under Robolectric the renderer equals Build.HARDWARE. The thermal status set before
        // start comes back unchanged.
        assertEquals(Build.HARDWARE, host.call("gpu_renderer"));
        assertEquals(PowerManager.THERMAL_STATUS_SEVERE, host.call("thermal_status"));
    }
}
