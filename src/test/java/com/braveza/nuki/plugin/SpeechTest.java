/*
 * Tests speech recognition through Robolectric's recognizer shadows. A recognition service is
 * installed before each host starts. Each test reads the intent the plug-in built, then triggers
 * partial results, levels, results and errors as the recognizer would. The plug-in answers with
 * speech_* signals, and support queries and language model downloads answer the same way;
 * downloads go through a shadow that hands the test its listener. The checks cover clamping and
 * cleaning of arguments, the on-device fallback and language tag matching.
 */
package com.braveza.nuki.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.speech.ModelDownloadListener;
import android.speech.RecognitionService;
import android.speech.RecognitionSupport;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.braveza.nuki.host.NukiHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSpeechRecognizerImpl;

/** Speech to text and its language models, on the device's recognizer. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

    private NukiHost host;

    /**
     * Installed before the host starts, so the host finds a recognizer on the device.
     */
    @Before public void recognizerOnDevice() {
        Device.installService("com.example.speech", "com.example.speech.Recognizer",
            RecognitionService.SERVICE_INTERFACE);
        host = NukiHost.start();
    }

    private static ShadowSpeechRecognizer latest() {
        // The most recently created recognizer, so after a restart it is the new one.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private static Bundle texts(String... texts) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        return b;
    }

    @Test public void startListensAndReportsPartialRmsAndResults() {
        Device.grant(Manifest.permission.RECORD_AUDIO);
        // The four hints collapse to a single "a b": spaces are squeezed and trimmed, duplicates
        // dropped, and null and empty removed. 25 results are requested.
        host.call("speech_start_ex", "pt_BR", false, 25, false, new String[] {" a  b ", "a b", null, ""});
        // Lets 280 ms of the host's clock pass so the recognizer has been started before its
        // intent is read.
        host.idleFor(280);
        Intent intent = latest().getLastRecognizerIntent();
        assertEquals("pt-BR", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // The 25 requested results become 10 in the intent.
        assertEquals(10, intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
        assertEquals(List.of("a b"), intent.getStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS));
        assertEquals("default", host.call("speech_engine"));

        // Blank partials are dropped and the rest trimmed, so hola is reported.
        latest().triggerOnPartialResults(texts(" ", " hola "));
        latest().triggerOnRmsChanged(3f);
        Bundle done = texts("", "hola", "ola");
        // Scores pair with texts by index. The empty first text is dropped along with its 0.1,
        // leaving hola at 0.9 and ola at 0.5.
        done.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[] {0.1f, 0.9f, 0.5f});
        latest().triggerOnResults(done);
        host.idle();
        assertEquals("hola", host.signals("speech_partial").get(0)[0]);
        assertEquals(3f, host.signals("speech_rms").get(0)[0]);
        Object[] result = host.signals("speech_result").get(0);
        assertEquals("hola", result[0]);
        assertArrayEquals(new String[] {"hola", "ola"}, (String[]) result[1]);
        assertArrayEquals(new float[] {0.9f, 0.5f}, (float[]) result[2], 0f);
    }

    @Test public void withoutTheMicStartFailsWithPermissionError() {
        host.call("speech_start", "en", false, 5);
        assertEquals(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS, host.signals("speech_error").get(0)[0]);
    }

    @Test public void onDeviceLanguageErrorFallsBackOnceThenStopSilences() {
        Device.grant(Manifest.permission.RECORD_AUDIO);
        // With on-device recognition available and the fourth argument true, the on-device engine
        // is chosen.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        host.call("speech_start_ex", "es-ES", false, 5, true, new String[0]);
        host.idleFor(280);
        assertEquals("on_device", host.call("speech_engine"));
        // A language-unavailable error restarts on a new recognizer that prefers offline, and no
        // error is signalled.
        latest().triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE);
        host.idleFor(280);
        assertEquals("offline_fallback", host.call("speech_engine"));
        assertTrue(latest().getLastRecognizerIntent().getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false));
        assertTrue(host.signals("speech_error").isEmpty());

        // After stop, the recognizer's late result and error produce no signals.
        host.call("speech_stop");
        latest().triggerOnResults(texts("hola"));
        latest().triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE);
        host.idle();
        assertTrue(host.signals("speech_result").isEmpty());
        assertTrue(host.signals("speech_error").isEmpty());
    }

    @Test public void supportOfAnInstalledLanguageIsReported() {
        host.call("speech_support", "es-ES");
        latest().triggerSupportResult(new RecognitionSupport.Builder()
            .setInstalledOnDeviceLanguages(List.of("es")).build());
        host.idle();
        // A request for es-ES counts as installed when its base language es is listed.
        assertArrayEquals(new Object[] {"es-ES", "installed", "on_device"}, host.signals("speech_support_result").get(0));
    }

    @Test public void supportStatusesFollowTheirOrderAndMatchWholeTags() {
        // The statuses follow the order in which the lists are checked: installed, pending,
        // downloadable, online-only, and unsupported when none match.
        String[] status = {"pending", "downloadable", "online_only", "unsupported"};
        for (int i = 0; i < status.length; i++) {
            // i=0: pending ES-ar matches es_AR with case and separator ignored, and wins over
            // supported es. i=1: supported es matches the base language. i=2: esp is no match, but
            // online "es_AR " with its trailing space is. i=3: es matches none of es-ES, pt, esp
            // or es_AR, so whole tags are compared, not prefixes.
            host.call("speech_support", i == 3 ? "es" : "es_AR");
            latest().triggerSupportResult(new RecognitionSupport.Builder()
                .setInstalledOnDeviceLanguages(List.of("es-ES"))
                .setPendingOnDeviceLanguages(List.of(i == 0 ? "ES-ar" : "pt"))
                .setSupportedOnDeviceLanguages(List.of(i <= 1 ? "es" : "esp"))
                .setOnlineLanguages(List.of("es_AR ")).build());
            host.idle();
            assertEquals(status[i], host.signals("speech_support_result").get(i)[1]);
        }
    }

    @Test public void resultWithoutTextIsNoMatch() {
        Device.grant(Manifest.permission.RECORD_AUDIO);
        host.call("speech_start", "en", false, 0);
        host.idleFor(280);
        // A max-results argument of 0 becomes 5 in the intent.
        assertEquals(5, latest().getLastRecognizerIntent().getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
        // A result holding only blank and null texts is reported as a no-match error.
        latest().triggerOnResults(texts(" ", null));
        host.idle();
        assertEquals(SpeechRecognizer.ERROR_NO_MATCH, host.signals("speech_error").get(0)[0]);
    }

    /** The device's model download, which answers through the listener that it is given. */
    @Implements(className = "android.speech.SpeechRecognizerImpl", isInAndroidSdk = false)
    public static class DeviceModelDownload extends ShadowSpeechRecognizerImpl {
        /**
         * Static, because Robolectric makes the shadow instance. Both fields are set on each
         * trigger and read by the test to play the device's side.
         */
        static ModelDownloadListener listener;
        static Executor executor;

        @Implementation
        protected void triggerModelDownload(Intent intent, Executor executor, ModelDownloadListener listener) {
            DeviceModelDownload.executor = executor;
            DeviceModelDownload.listener = listener;
        }
    }

    @Config(shadows = DeviceModelDownload.class)
    @Test public void downloadReportsClampedProgressThenSuccess() {
        host.call("speech_download", "es-ES");
        // Progress of 140 is reported clamped to 100, and success also carries 100.
        DeviceModelDownload.executor.execute(() -> DeviceModelDownload.listener.onProgress(140));
        DeviceModelDownload.executor.execute(() -> DeviceModelDownload.listener.onSuccess());
        host.idle();
        List<Object[]> status = host.signals("speech_download_status");
        assertArrayEquals(new Object[] {"es-ES", "progress", 100}, status.get(0));
        assertArrayEquals(new Object[] {"es-ES", "success", 100}, status.get(1));
    }
}
