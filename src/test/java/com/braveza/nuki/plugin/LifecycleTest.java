/*
 * Checks that lifecycle steps driven through the host reach the plug-in's speech and
 * text-to-speech objects. The test installs a recognition service and a TTS engine, grants the
 * microphone and starts listening, then pauses to see the interruption signal. After resume it
 * creates a model-support recognizer and a TTS probe, and destroys the activity to see each one
 * released.
 */
package com.braveza.nuki.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import com.braveza.nuki.host.NukiHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Godot's pause, resume and destroy reach the plug-in. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    @Test public void pauseInterruptsLiveSpeechAndDestroyReleasesAll() {
        Device.installService("com.example.speech", "com.example.speech.Recognizer",
            RecognitionService.SERVICE_INTERFACE);
        Device.installService("com.example.tts", "com.example.tts.Engine", TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        Device.grant(Manifest.permission.RECORD_AUDIO);
        NukiHost host = NukiHost.start();
        host.call("speech_start", "es", false, 5);
        // 280 ms of looper time lets the delayed work after speech_start run before the recognizer
        // is captured.
        host.idleFor(280);
        SpeechRecognizer listening = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        host.run("pause");
        // Pausing while listening emits speech_error with code -4 and a Spanish message.
        assertArrayEquals(new Object[] {-4, "Escucha interrumpida."}, host.signals("speech_error").get(0));
        host.run("resume");

        host.call("speech_support", "es");
        // Captured after speech_support, so this is the recognizer that call created, not the
        // listening one.
        SpeechRecognizer models = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        host.call("tts_refresh");
        TextToSpeech probe = ShadowTextToSpeech.getLastTextToSpeechInstance();
        host.run("destroy");
        assertTrue(shadowOf(listening).isDestroyed());
        assertTrue(shadowOf(models).isDestroyed());
        // A single destroy must release all three objects: both recognizers and the TTS instance.
        assertTrue(shadowOf(probe).isShutdown());
    }
}
