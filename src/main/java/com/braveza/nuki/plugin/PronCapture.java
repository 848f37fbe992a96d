/*
 * Records mono 16-bit audio at PronEngine.SR into a fixed buffer on its own thread and decides
 * when the take ends. run opens and starts the recorder, loop reads whole chunks, appends them,
 * reports levels and classifies each chunk as speech by the engine's neural VAD or an adaptive RMS
 * floor, then returns an end reason. run releases the recorder and calls onEnded once on every
 * path, with "cancel" overriding the loop's reason. The stop and cancel flags are set from other
 * threads and polled between chunks; samples stay readable through pcm() and length() until wipe
 * zeroes them.
 */
package com.braveza.nuki.plugin;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.os.Process;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.List;

/**
 * Dedicated capture from the voice-recognition source, 16 kHz/16-bit/mono. Ends on VAD
 * silence, a no-speech timeout, a hard cap, or an explicit stop. Emits low-rate live
 * levels for a VU meter. Runs on its own thread.
 */
final class PronCapture implements Runnable {

    interface Listener {
        void onLevel(float dbfs);
        void onSpeechStarted();
        void onEnded(PronCapture self, String reason); // reason: silence|stop|max|cancel|no_speech|error:*
    }

    private final Listener listener;
    private final Context ctx;
    private final PronEngine engine;
    private final int maxMs, endSilenceMs, noSpeechMs;
    /**
     * Volatile because other threads set these flags while the capture thread polls them.
     */
    private volatile boolean stopRequested = false;
    private volatile boolean cancelled = false;

    private short[] pcm;   // captured samples, sized for maxMs
    private int len = 0;
    /**
     * Set only when the take ends as mic_busy for all-zero input or a silenced client.
     */
    boolean silenced = false; // true when the mic delivers only zeros or the client is silenced
    long startedAt = 0L;

    PronCapture(Context ctx, PronEngine engine, int maxMs, int endSilenceMs, int noSpeechMs, Listener listener) {
        this.ctx = ctx;
        this.engine = engine;
        this.listener = listener;
        // Out-of-range values are pulled in: 20000 ms becomes 15000, 100 ms becomes 1500.
        this.maxMs = clamp(maxMs, 1500, 15000);
        this.endSilenceMs = clamp(endSilenceMs, 400, 3000);
        this.noSpeechMs = clamp(noSpeechMs, 1500, 12000);
        // 16 samples per ms at 16 kHz plus one spare chunk: maxMs 5000 gives 80,000 + CHUNK
        // samples.
        this.pcm = new short[this.maxMs * 16 + PronEngine.CHUNK]; // upper bound (16 samples/ms)
    }

    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

    void requestStop() { stopRequested = true; }
    void cancel() { cancelled = true; }
    boolean isCancelled() { return cancelled; }
    short[] pcm() { return pcm; }
    int length() { return len; }
    /**
     * Zeroes and then drops the array, so pcm() returns null afterwards; repeat calls do nothing.
     */
    void wipe() { if (pcm != null) Arrays.fill(pcm, (short) 0); pcm = null; len = 0; }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        int minBuf = AudioRecord.getMinBufferSize(PronEngine.SR, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        String reason = "error:audio";
        // A non-positive minimum means the format is unsupported or the query failed.
        if (minBuf <= 0) { listener.onEnded(this, "error:audio"); return; }

        AudioRecord rec;
        try {
            rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, PronEngine.SR,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuf, 16000));
        } catch (Exception e) { listener.onEnded(this, "error:audio"); return; }
        if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
            rec.release(); listener.onEnded(this, "error:mic_busy"); return;
        }
        try {
            rec.startRecording();
            // When another client holds the mic, the recorder may not enter the recording state;
            // the finally block still stops and releases it.
            if (rec.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                listener.onEnded(this, "error:mic_busy"); return;
            }
            startedAt = SystemClock.elapsedRealtime();
            reason = loop(rec);
        } catch (Exception e) {
            // reason stays "error:audio"
        } finally {
            try { rec.stop(); } catch (Exception ignore) {}
            rec.release();
        }
        listener.onEnded(this, cancelled ? "cancel" : reason);
    }

    /** Returns the end reason. */
    private String loop(AudioRecord rec) {
        final PronEngine.VadStream vad = engine.newVad(); // neural per-chunk probability
        short[] buf = new short[PronEngine.CHUNK];
        int speechRun = 0, silenceMs = 0;
        boolean inSpeech = false, anyNonZero = false;
        long lastLevelAt = 0;
        float noiseDb = -60f; // self-calibrated RMS floor

        while (!cancelled) {
            int got = 0;
            // Partial reads accumulate until a full chunk is present; a negative count is an error
            // code.
            while (got < PronEngine.CHUNK && !cancelled) {
                int r = rec.read(buf, got, PronEngine.CHUNK - got);
                if (r < 0) return "error:audio";
                got += r;
            }
            if (cancelled) return "cancel";
            // Checked before copying, so the buffer never overflows even if the ms checks below
            // have not yet fired.
            if (len + PronEngine.CHUNK > pcm.length) return "max";
            System.arraycopy(buf, 0, pcm, len, PronEngine.CHUNK);
            len += PronEngine.CHUNK;
            // Stops scanning once any non-zero sample has ever been seen.
            for (int i = 0; !anyNonZero && i < PronEngine.CHUNK; i++) anyNonZero = buf[i] != 0;
            int ms = (len * 1000) / PronEngine.SR;
            // Only zero samples after 600 ms: the mic is blocked.
            if (!anyNonZero && ms >= 600) { silenced = true; return "error:mic_busy"; }
            // Check once, at 320 ms, whether the system has silenced this client.
            if (ms == 320 && isClientSilenced(rec)) { silenced = true; return "error:mic_busy"; }

            // Displayed level = whole-chunk RMS.
            float chunkDb = PronEngine.chunkDb(buf, 0);
            long now = SystemClock.elapsedRealtime();
            // 66 ms spacing gives about 15 level updates per second.
            if (now - lastLevelAt >= 66) { // ~15 Hz
                lastLevelAt = now;
                listener.onLevel(chunkDb);
            }

            // Neural VAD decides when available (probability >= 0);
            // otherwise adaptive RMS-vs-floor.
            float prob = vad.prob(buf, 0);
            boolean isSpeech;
            // A negative probability means no neural VAD is available.
            if (prob >= 0f) {
                isSpeech = prob >= 0.5f;
            } else {
                // RMS fallback: adaptive floor tracked only in silence.
                if (!inSpeech) noiseDb = 0.95f * noiseDb + 0.05f * chunkDb;
                // Threshold is 12 dB above the floor but never below -50 dBFS: floor -70 gives
                // -50, floor -55 gives -43.
                isSpeech = chunkDb >= Math.max(noiseDb + 12f, -50f);
            }

            if (isSpeech) {
                speechRun++; silenceMs = 0;
                // Three speech chunks in a row start speech; any non-speech chunk resets the run.
                if (!inSpeech && speechRun >= 3) { inSpeech = true; listener.onSpeechStarted(); }
            } else {
                speechRun = 0;
                // Silence is counted at 32 ms per chunk only after speech began, and any speech
                // chunk resets it.
                if (inSpeech) silenceMs += 32;
            }

            // Checked in this order, so an explicit stop wins over silence, no-speech and the time
            // cap.
            if (stopRequested) return "stop";
            if (inSpeech && silenceMs >= endSilenceMs) return "silence";
            if (!inSpeech && ms >= noSpeechMs) return "no_speech";
            if (ms >= maxMs) return "max";
        }
        return "cancel";
    }

    /** Whether the system reports this recording client as silenced. */
    private boolean isClientSilenced(AudioRecord rec) {
        // Looks up this recorder's session among active recordings; not found or any exception
        // counts as not silenced.
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return false;
            List<AudioRecordingConfiguration> cfgs = am.getActiveRecordingConfigurations();
            int session = rec.getAudioSessionId();
            for (AudioRecordingConfiguration c : cfgs) {
                if (c.getClientAudioSessionId() == session) return c.isClientSilenced();
            }
        } catch (Exception ignore) {}
        return false;
    }
}
