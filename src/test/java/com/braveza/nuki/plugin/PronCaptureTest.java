/*
 * Drives the plug-in's pronunciation capture end to end under Robolectric. A shadowed microphone
 * feeds scripted samples, the fixtures' HTTPS server supplies the tiny model, and each test reads
 * back the host's signals. Results arrive as pron_result signals: the first argument is JSON, and
 * the second and third are the flattened top-8 ids and log-probabilities. Result numbers count up
 * across one host, so later checks ask for the 2nd, 3rd and so on. The PronEngine test calls
 * audioMeta directly to pin the level detector and the cropping with exact sample counts.
 */
package com.braveza.nuki.plugin;

import static com.braveza.nuki.plugin.PronFixtures.awaitState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import com.braveza.nuki.host.NukiHost;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/** Live capture from the device's microphone, and scoring a WAV file. */
@RunWith(RobolectricTestRunner.class)
public class PronCaptureTest {

    /** The microphone hears the samples given, then quiet noise; a slow one takes 1 ms a read. */
    private static void microphoneHears(short[] audio, boolean slow) {
        // A one-element array lets the anonymous source advance the read position across calls.
        // After the given audio runs out it yields (pos % 7) - 3, a -3..3 ripple that stays far
        // below any speech level.
        int[] pos = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] buf, int off, int n, boolean blocking) {
                // Parking 1 ms per read keeps a capture running long enough for a later pron_stop
                // to reach it.
                if (slow) LockSupport.parkNanos(1_000_000);
                for (int i = 0; i < n; i++, pos[0]++) {
                    buf[off + i] = pos[0] < audio.length ? audio[pos[0]] : (short) ((pos[0] % 7) - 3);
                }
                // Always reports a full read of n samples, so the capture never sees a short or
                // failed read.
                return n;
            }
        });
    }

    private static JSONObject result(NukiHost host, int n) throws Exception {
        // Waits up to 10 s for the n-th pron_result this host has ever sent, not the n-th since
        // the previous wait.
        return new JSONObject((String) host.await("pron_result", n, 10_000)[0]);
    }

    private static List<Object> phases(NukiHost host) {
        List<Object> out = new ArrayList<>();
        // First argument of every capture status signal, in the order sent.
        for (Object[] a : host.signals("pron_capture_status")) out.add(a[0]);
        return out;
    }

    /** Each frame holds 8 ids, allowed ones first by falling log-probability. */
    private static void assertTopK(Object[] signal, int frames, List<Integer> allowed) {
        int[] ids = (int[]) signal[1];
        float[] lp = (float[]) signal[2];
        // Both arrays are frame-major with 8 slots per frame: frame f, slot k sits at f * 8 + k.
        assertEquals(frames * 8, ids.length);
        for (int f = 0; f < frames; f++) {
            for (int k = 0; k < 8; k++) {
                int i = f * 8 + k;
                // Slots past the number of allowed ids must be padding, id 0 with -30. With
                // allowed ids 2 and 5, only slots 0 and 1 of each frame hold real ids.
                assertTrue(k >= allowed.size() ? ids[i] == 0 && lp[i] == -30f : allowed.contains(ids[i]));
                // Order is checked only within a frame: slot 0 skips the comparison with the
                // previous frame's last slot.
                assertTrue(lp[i] <= 0f && (k == 0 || lp[i] <= lp[i - 1]));
            }
        }
    }

    @Test public void captureHearsSpeechThenSilenceAndScoresIt() throws Exception {
        Device.grant(Manifest.permission.RECORD_AUDIO);
        // 500 ms of ripple, then 1000 ms of tone, then the source's own ripple forever, so this
        // capture can only end by detecting silence.
        microphoneHears(PronFixtures.speech(500, 1000, 0), false);
        try (PronFixtures.Server server = new PronFixtures.Server()) {
            NukiHost host = NukiHost.start();
            PronFixtures.loadModel(host, server);
            host.call("pron_start", 8000, 800, 4000);
            JSONObject json = result(host, 1);
            // The exact list proves that each phase was signalled once and in this order.
            assertEquals(List.of("listening", "speech", "processing", "idle"), phases(host));
            assertTrue(host.signals("pron_level").size() >= 1);
            assertTrue(json.getBoolean("ok"));
            assertEquals("silence", json.getString("ended"));
            assertTrue(json.getInt("speech_ms") > 0);
            assertEquals("rms", json.getString("vad"));
            assertEquals(8, json.getInt("k"));
            assertTrue(json.getInt("frames") > 0);
            // With ten allowed ids, every one of the 8 slots must hold a real id.
            assertTopK(host.signals("pron_result").get(0), json.getInt("frames"), List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9));
        }
    }

    @Test public void captureOfQuietOnlyEndsWithoutSpeechOrOnStopAndSkipsInference() throws Exception {
        Device.grant(Manifest.permission.RECORD_AUDIO);
        // Only ripple: with the third argument at 1000 the capture ends with no_speech, and 0
        // frames shows that inference was skipped.
        microphoneHears(new short[0], false);
        try (PronFixtures.Server server = new PronFixtures.Server()) {
            NukiHost host = NukiHost.start();
            PronFixtures.loadModel(host, server);
            host.call("pron_start", 8000, 800, 1000);
            JSONObject json = result(host, 1);
            assertEquals("no_speech", json.getString("ended"));
            assertEquals(0, json.getInt("speech_ms"));
            assertEquals(0, json.getInt("frames"));

            // Slow reads and a third argument of 12000 keep this second capture going until
            // pron_stop ends it.
            microphoneHears(new short[0], true);
            ((NukiAndroidPlugin) host.plugin).pron_start(8000, 800, 12000);
            host.call("pron_stop");
            assertEquals("stop", result(host, 2).getString("ended"));
        }
    }

    @Test public void captureRefusesWithoutMicOrModelAndWhileBusyAndCancels() throws Exception {
        NukiHost host = NukiHost.start();
        host.call("pron_start", 8000, 800, 4000);
        // Without RECORD_AUDIO the start is refused before any model check.
        assertEquals("permission", result(host, 1).getString("error"));
        Device.grant(Manifest.permission.RECORD_AUDIO);
        host.call("pron_start", 8000, 800, 4000);
        assertEquals("not_loaded", result(host, 2).getString("error"));

        microphoneHears(new short[0], false);
        try (PronFixtures.Server server = new PronFixtures.Server()) {
            PronFixtures.loadModel(host, server);
            NukiAndroidPlugin plugin = (NukiAndroidPlugin) host.plugin;
            plugin.pron_start(8000, 800, 4000);
            // The second start arrives while the first is still running and is answered busy. That
            // answer is the 3rd result, ahead of the first capture's cancelled answer.
            plugin.pron_start(8000, 800, 4000);
            plugin.pron_cancel();
            assertEquals("busy", result(host, 3).getString("error"));
            assertEquals("cancelled", result(host, 4).getString("error"));
            plugin.pron_start(8000, 800, 4000);
            // Pausing the host interrupts a running capture.
            host.run("pause");
            assertEquals("interrupted", result(host, 5).getString("error"));
        }
    }

    /** Square waves: noise at one level, then a part at another, in [from, to). */
    private static short[] levels(int len, int noise, int loud, int from, int to) {
        short[] pcm = new short[len];
        // Alternating signs make every sample's magnitude, and so the RMS, equal the level. For
        // example, 1036 against 328 is about 10 dB.
        for (int i = 0; i < len; i++) pcm[i] = (short) ((i % 2 == 0 ? 1 : -1) * (i >= from && i < to ? loud : noise));
        return pcm;
    }

    @Test public void speechNeedsTwelveDecibelsOverNoiseAndMinusFiftyAndIsCroppedWithMargins() throws Exception {
        PronEngine engine = new PronEngine();
        // 10 dB over the noise is not enough, and the 40000 samples come back uncropped plus 8000
        // added ones.
        PronEngine.Prepared tenOver = engine.audioMeta(levels(40000, 328, 1036, 16000, 24000), 40000);
        assertEquals(0, tenOver.meta.getInt("speech_ms"));
        assertEquals(8000 + 40000, tenOver.audio.length);
        // A level of 58 over noise of 1 is 35 dB above the noise, but only about -55 dB of full
        // scale, under the -50 floor.
        assertEquals(0, engine.audioMeta(levels(40000, 1, 58, 16000, 24000), 40000).meta.getInt("speech_ms"));

        PronEngine.Prepared speech = engine.audioMeta(levels(40000, 1, 1036, 16000, 24000), 40000);
        // Loud samples 16000..24000 touch 512-sample frames 31 through 46. That is 16 frames of 32
        // ms each at 16 samples per ms.
        assertEquals(16 * 32, speech.meta.getInt("speech_ms"));
        assertEquals("rms", speech.meta.getString("vad"));
        // The crop runs from frame 31's start minus 4800 samples to frame 47's start plus 4800:
        // 28864 - 11072 = 17792. Adding the 8000 extra samples gives 25792.
        assertEquals(8000 + (47 * 512 + 4800) - (31 * 512 - 4800), speech.audio.length);
        // The first 4000 samples are zero padding. The crop then starts on noise of level 1,
        // scaled by 1/32768.
        assertEquals(0f, speech.audio[3999], 0f);
        assertEquals(1f / 32768, Math.abs(speech.audio[4000]), 0f);

        PronEngine.Prepared tiny = engine.audioMeta(new short[100], 100);
        // With this little audio the detector reports none and nothing is returned, not even the
        // padding.
        assertEquals("none", tiny.meta.getString("vad"));
        assertEquals(0, tiny.audio.length);
    }

    @Test public void wavFilesAreScoredWithAllowedIdsAndOtherFormatsRefused() throws Exception {
        File dir = Device.app().getCacheDir();
        File good = new File(dir, "good.wav");
        File stereo = new File(dir, "stereo.wav");
        File cd = new File(dir, "cd.wav");
        // The same samples under three headers: mono 16000 Hz, two channels, and 44100 Hz. Only
        // the first is expected to be scored.
        short[] audio = PronFixtures.speech(300, 800, 300);
        Files.write(good.toPath(), PronFixtures.wav(16000, 1, audio));
        Files.write(stereo.toPath(), PronFixtures.wav(16000, 2, audio));
        Files.write(cd.toPath(), PronFixtures.wav(44100, 1, audio));
        // A chunk before the data declares 0xFFFFFFF8 bytes, far past the end of the file.
        byte[] plain = PronFixtures.wav(16000, 1, audio);
        File oversized = new File(dir, "oversized.wav");
        // The 8 bytes go in after the first 36 header bytes, just ahead of the data chunk, as an
        // id followed by -8.
        Files.write(oversized.toPath(), ByteBuffer.allocate(plain.length + 8).order(ByteOrder.LITTLE_ENDIAN)
            .put(plain, 0, 36).putInt(0x4b4e554a /*JUNK*/).putInt(-8).put(plain, 36, plain.length - 36).array());
        try (PronFixtures.Server server = new PronFixtures.Server()) {
            NukiHost host = NukiHost.start();
            byte[] model = PronFixtures.model();
            server.files.put("/model.onnx", model);
            PronFixtures.roomOnDevice(Device.app(), true);
            // An empty checksum and a size of 0 are passed here, and the download still reaches
            // ready.
            host.call("pron_download", server.url("/model.onnx"), "model.onnx", "", 0, true);
            awaitState(host, "pron_download_status", "ready");
            // Allowed ids are 5, -1 and 2; the top-K check below admits only 2 and 5 into the real
            // slots.
            host.call("pron_load", "model.onnx", "", 0, new int[] {5, -1, 2}, 1);
            awaitState(host, "pron_engine_status", "ready");

            host.call("pron_score_wav", good.getPath());
            JSONObject json = result(host, 1);
            assertEquals("file", json.getString("ended"));
            assertTrue(json.getInt("speech_ms") > 0);
            assertTopK(host.signals("pron_result").get(0), json.getInt("frames"), List.of(2, 5));
            // A two-channel header, a 44100 Hz header and a chunk size that overruns the file are
            // each refused as bad_wav.
            host.call("pron_score_wav", stereo.getPath());
            assertEquals("bad_wav", result(host, 2).getString("error"));
            host.call("pron_score_wav", cd.getPath());
            assertEquals("bad_wav", result(host, 3).getString("error"));
            host.call("pron_score_wav", oversized.getPath());
            assertEquals("bad_wav", result(host, 4).getString("error"));
        }
    }
}
