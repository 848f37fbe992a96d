/*
 * Checks through NukiHost how the plugin probes the text-to-speech engine for English voices.
 * Voices are registered on Robolectric's shadow TextToSpeech before the host starts, and the
 * probe's answer is read back through host.call and the signals the host recorded. The probe stays
 * unanswered until engineInitialized reports SUCCESS to the init listener of the last TextToSpeech
 * created and then calls host.idle().
 */
package com.braveza.nuki.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import com.braveza.nuki.host.NukiHost;

import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The text-to-speech probe of English voices, and the engine's installer. */
@RunWith(RobolectricTestRunner.class)
public class TtsTest {

    private static void addVoice(String name, Locale locale, boolean network, String... features) {
        ShadowTextToSpeech.addVoice(new Voice(name, locale, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL,
            network, Set.of(features)));
    }

    /** The engine answers the probe's init, as a TTS service does once bound. */
    private static void engineInitialized(NukiHost host) {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        host.idle();
    }

    @Test public void probeListsInstalledEnglishVoicesAndReprobesAfterInstall() {
        Device.installService("com.example.tts", "com.example.tts.Engine", TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        addVoice("en-us-x-b", Locale.US, false);
        addVoice("en-gb-x-n", Locale.UK, true);
        addVoice("en-au-x-d", new Locale("en", "AU"), false, TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED);
        addVoice("es-es-x-a", new Locale("es", "ES"), false);
        NukiHost host = NukiHost.start();

        assertEquals(0, ((String[]) host.call("tts_voices_en")).length);
        assertEquals("probing", host.call("tts_state"));
        engineInitialized(host);
        assertEquals("ready", host.call("tts_state"));
        // Only two voices qualify: the Spanish one is not English, and en-AU carries
        // KEY_FEATURE_NOT_INSTALLED. Each entry is the locale tag, then the voice name, then net
        // for a network voice.
        assertArrayEquals(new String[] {"en-GB|en-gb-x-n|net", "en-US|en-us-x-b"},
            (String[]) host.call("tts_voices_en"));

        host.call("open_tts_install");
        assertEquals("installer", host.signals("tts_install_result").get(0)[0]);
        host.run("pause");
        host.run("resume");
        engineInitialized(host);
        // After the installer, pause and resume, a new probe answered by a second init gives a
        // second tts_status signal.
        assertEquals(2, host.signals("tts_status").size());
    }

    @Test public void withoutAnEngineTheProbeSaysNoEngine() {
        // No TTS service is installed here, so the first status signal is no_engine.
        NukiHost host = NukiHost.start();
        host.call("tts_voices_en");
        assertEquals("no_engine", host.signals("tts_status").get(0)[0]);
    }
}
