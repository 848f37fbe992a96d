/*
 * Coordinates a pronunciation model's lifecycle: status and download of the model file, loading it
 * into PronEngine, microphone capture through PronCapture, and scoring of captured or WAV audio.
 * Loading, unloading, deletion, bundled seeding and analysis run in queue order on one
 * single-thread worker, downloads run on their own low-priority thread, and capture runs on a mic
 * thread. Results and state from those threads are posted to the main looper before reaching the
 * Emitter. The capture field, the session counter and the busy flag keep to one capture or scoring
 * at a time, and a capture whose session number is stale is discarded. load must report "ready"
 * before start or scoreWav can succeed, and release shuts the worker down.
 */
package com.braveza.nuki.plugin;

import ai.onnxruntime.OrtEnvironment;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.json.JSONObject;

/**
 * Drives model download/load, capture and inference off the UI thread, and reports
 * state/results back via the {@link Emitter} (posted to main).
 */
final class PronBridge {

    /**
     * Download progress arrives in KiB; result carries the meta JSON plus parallel ids/lp arrays,
     * which are empty on errors or when no speech was found.
     */
    interface Emitter {
        void download(String state, int received, int total);
        void engine(String state, String detail);
        void level(float dbfs);
        void capture(String phase);
        void result(String json, int[] ids, float[] lp);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread keeps engine work strictly ordered, so an unload or release queued after a
     * load runs only once that load finishes.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> new Thread(r, "nuki-pron"));
    private final PronEngine engine = new PronEngine();
    private final Supplier<Context> ctx;
    private final Emitter out;

    /**
     * Volatile because the worker writes it while status calls read it from other threads.
     */
    private volatile String engineState = "unloaded";
    /**
     * Set and cleared under this object's lock; non-null means a download thread is still running.
     */
    private PronDownloader downloader = null;
    private PronCapture capture = null;
    /**
     * True from the moment analysis is handed to the worker until its result or error is posted
     * back on main.
     */
    private volatile boolean busy = false;       // one capture/inference at a time
    /**
     * Incremented by start and cancel; each capture's listener keeps the value from its start.
     * Example: start takes my=1, cancel makes session 2, so capture 1's late onEnded only wipes
     * its buffer.
     */
    private int session = 0;                     // generation number for start/cancel races
    /**
     * Set before queuing and never reset, so the bundled copy is attempted at most once per
     * bridge, even if it ends "pending".
     */
    private volatile boolean bundledSeedStarted = false;
    /**
     * 450 MiB, that is 471,859,200 bytes.
     */
    private static final long MIN_FREE_RAM = 450L * 1024 * 1024; // minimum available RAM before loading

    PronBridge(Supplier<Context> ctx, Emitter out) { this.ctx = ctx; this.out = out; }

    private void post(Runnable r) { main.post(r); }

    /**
     * Any Throwable while creating the ONNX Runtime environment, including a link error, reports
     * the platform as unsupported.
     */
    static boolean supported() {
        try {
            OrtEnvironment.getEnvironment();
            return true;
        } catch (Throwable e) { return false; } // UnsatisfiedLinkError: ORT native missing
    }

    // --- model ---
    String modelStatus(String file, String expectedSha256, long expectedSize) {
        // Returns "{}" when there is no context or the status JSON cannot be parsed or extended.
        Context c = ctx.get();
        if (c == null) return "{}";
        try {
            JSONObject o = new JSONObject(PronDownloader.status(c, file, expectedSha256, expectedSize));
            o.put("downloading", downloader != null);
            o.put("engine", engineState);
            // If bundled, copy + verify it in the background (once).
            if (o.optBoolean("bundled", false) && !bundledSeedStarted) {
                // The flag is set before queuing, so repeated status polls cannot queue several
                // copies.
                bundledSeedStarted = true;
                worker.execute(() -> {
                    boolean seeded = PronDownloader.ensureFromBundle(c, file, expectedSha256, expectedSize);
                    File t = PronDownloader.target(c, file);
                    Log.i("NukiPron", "neural path " + (seeded ? "ready" : "pending")
                            + " bundled=true path=" + t.getAbsolutePath()
                            + " bytes=" + (t.isFile() ? t.length() : 0));
                });
            }
            return o.toString();
        } catch (Exception e) { return "{}"; }
    }

    /**
     * A call while a download runs is ignored; once the downloader reports a state other than
     * downloading or verifying, the field is cleared and a new call can start again.
     */
    synchronized void download(String url, String file, String sha256, long expectedSize, boolean allowMetered) {
        Context c = ctx.get();
        if (c == null) {
            post(() -> out.download("error:no_context", 0, 0));
            return;
        }
        if (downloader != null) return; // already running
        // The callback is built before the field is assigned, so this holder lets it check that it
        // is clearing its own downloader and not a newer one.
        PronDownloader[] self = new PronDownloader[1];
        downloader = new PronDownloader(c, url == null ? "" : url.trim(), file, sha256,
                expectedSize, allowMetered, (state, done, total) -> {
            if (!"downloading".equals(state) && !"verifying".equals(state)) {
                synchronized (this) { if (downloader == self[0]) downloader = null; }
            }
            // Bytes to whole KiB, truncated: 1,500,000 bytes gives 1464.
            final int d = (int) (done / 1024), t = (int) (total / 1024); // KiB ints
            post(() -> out.download(state, d, t));
        });
        self[0] = downloader;
        Thread th = new Thread(downloader, "nuki-pron-dl");
        th.setPriority(Thread.MIN_PRIORITY);
        th.start();
    }

    synchronized void cancelDownload() {
        if (downloader != null) downloader.cancel();
    }

    void deleteModel(String file) {
        cancelDownload();
        worker.execute(() -> {
            Context c = ctx.get();
            if (c == null) return;
            // Only unloads when the engine holds exactly this file's path; deleting another model
            // leaves the loaded one running.
            if (engine.isLoaded() && PronDownloader.target(c, file).getAbsolutePath().equals(engine.modelPath)) {
                engine.unload();
                setEngine("unloaded", "deleted");
            }
            PronDownloader.delete(c, file);
            post(() -> out.download("deleted", 0, 0));
        });
    }

    // --- engine ---
    String engineState() { return engineState; }

    private void setEngine(String state, String detail) {
        engineState = state;
        post(() -> out.engine(state, detail));
    }

    void load(String file, String expectedSha256, long expectedSize, int[] allowedIds, int threads) {
        worker.execute(() -> {
            Context c = ctx.get();
            if (c == null) { setEngine("error", "no_context"); return; }
            File target = PronDownloader.target(c, file);
            // A second load of the same path reports "ready" with detail "already" and does no
            // work.
            if (engine.isLoaded() && target.getAbsolutePath().equals(engine.modelPath)) {
                setEngine("ready", "already"); return;
            }
            try {
                // Seed from a bundled copy if present; otherwise require a verified download.
                boolean seeded = PronDownloader.ensureFromBundle(c, file, expectedSha256, expectedSize);
                // Without a bundled copy, the downloaded file must already report state "ready".
                if (!seeded) {
                    String st = new JSONObject(PronDownloader.status(c, file, expectedSha256, expectedSize)).optString("state");
                    if (!"ready".equals(st)) { setEngine("error", "no_model"); return; }
                }
                if (!target.isFile()) { setEngine("error", "no_model"); return; }

                // Memory guard: refuse to load when the device is low on memory.
                ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                    am.getMemoryInfo(mi);
                    // Example: 400 MiB available is below the 450 MiB guard, so loading stops with
                    // "low_memory".
                    if (mi.lowMemory || mi.availMem < MIN_FREE_RAM) { setEngine("error", "low_memory"); return; }
                }
                setEngine("loading", "");
                long t0 = System.nanoTime();
                engine.ensureVad(c);
                // A null allow-list is passed as an empty array.
                engine.load(target.getAbsolutePath(), allowedIds == null ? new int[0] : allowedIds, threads);
                long ms = (System.nanoTime() - t0) / 1_000_000;
                boolean bundled = PronDownloader.hasBundled(c, file);
                Log.i("NukiPron", "neural path ready load_ms=" + ms + " bundled=" + bundled + " path=" + target.getAbsolutePath());
                // Detail reads like "load_ms=820;bundled;vad=rms", the last part present when no
                // neural VAD was loaded.
                setEngine("ready", "load_ms=" + ms + (bundled ? ";bundled" : "")
                        + (engine.hasVad() ? "" : ";vad=rms"));
            } catch (Throwable t) {
                // Catching Throwable also covers OutOfMemoryError, which is reported as
                // "low_memory" and not "load_failed".
                engine.unload(); // free partial native sessions on OOM/any failure
                Log.w("NukiPron", "load: " + NukiAndroidPlugin.sanitize(t.toString()));
                setEngine("error", (t instanceof OutOfMemoryError) ? "low_memory" : "load_failed");
            }
        });
    }

    void unload() {
        // The capture is cancelled at once on the calling thread, while the engine unload waits
        // behind any queued work.
        cancel("unloaded");
        worker.execute(() -> { engine.unload(); setEngine("unloaded", ""); });
    }

    boolean isCapturing() { return capture != null; }

    // --- capture ---
    void start(int maxMs, int endSilenceMs, int noSpeechMs) {
        Context c = ctx.get();
        // With both problems present, "not_loaded" wins; "no_context" is reported only when the
        // engine is loaded.
        if (c == null || !engine.isLoaded()) { emitError(engine.isLoaded() ? "no_context" : "not_loaded"); return; }
        if (capture != null || busy) { emitError("busy"); return; }
        // Each listener callback compares this number with session on main, so events from a
        // cancelled capture are dropped.
        final int my = ++session;
        capture = new PronCapture(c, engine, maxMs, endSilenceMs, noSpeechMs, new PronCapture.Listener() {
            public void onLevel(float dbfs) { post(() -> { if (my == session) out.level(dbfs); }); }
            public void onSpeechStarted() { post(() -> { if (my == session) out.capture("speech"); }); }
            public void onEnded(PronCapture cap, String ended) { post(() -> finishCapture(my, cap, ended)); }
        });
        new Thread(capture, "nuki-pron-mic").start();
        // Emitted directly on the calling thread, not posted.
        out.capture("listening");
    }

    void stop() { if (capture != null) capture.requestStop(); }

    /**
     * Clearing capture and bumping session before cancelling makes the capture's later onEnded
     * take the stale branch in finishCapture, which only wipes its buffer; the error goes out
     * immediately.
     */
    void cancel(String reason) {
        if (capture == null) return;
        PronCapture cap = capture;
        capture = null;
        session++;
        cap.cancel(); // discard, no inference
        emitError(reason == null ? "interrupted" : reason);
    }

    private void finishCapture(int my, PronCapture cap, String ended) {
        // Runs on main; any mismatch means the capture was cancelled or replaced, so its audio is
        // discarded unanalyzed.
        if (my != session || capture != cap) { cap.wipe(); return; } // stale/cancelled
        capture = null;
        if (ended.startsWith("error:") || "cancel".equals(ended)) {
            cap.wipe();
            // "error:mic_busy" becomes "mic_busy" by dropping the six-character prefix.
            emitError("cancel".equals(ended) ? "interrupted" : ended.substring(6));
            return;
        }
        out.capture("processing");
        // Set before handing off, so start and scoreWav report "busy" until analyze posts its
        // result.
        busy = true;
        // Length in ms from samples: at 16 kHz, 48,000 samples gives 3000 ms.
        final long captureMs = cap.length() * 1000L / PronEngine.SR;
        worker.execute(() -> analyze(cap.pcm(), cap.length(), ended, captureMs, cap::wipe));
    }

    // --- file scoring ---
    void scoreWav(String path) {
        if (!engine.isLoaded()) { emitError("not_loaded"); return; }
        if (busy || capture != null) { emitError("busy"); return; }
        busy = true;
        out.capture("processing");
        worker.execute(() -> {
            short[] pcm = readWav(path);
            // busy is cleared on the worker here, while the error itself is posted to main.
            if (pcm == null) { busy = false; post(() -> emitError("bad_wav")); return; }
            analyze(pcm, pcm.length, "file", pcm.length * 1000L / PronEngine.SR, () -> Arrays.fill(pcm, (short) 0));
        });
    }

    /**
     * audioMeta builds the prepared audio and meta, after which the raw samples are wiped.
     * Inference runs only when speech_ms is positive; otherwise frames and infer_ms are 0 and the
     * arrays are empty. busy is cleared in the same posted runnable that delivers the result.
     */
    private void analyze(short[] pcm, int len, String ended, long captureMs, Runnable wipe) {
        try {
            PronEngine.Prepared prep = engine.audioMeta(pcm, len);
            wipe.run(); // raw buffer no longer needed
            JSONObject meta = prep.meta;
            meta.put("ok", true).put("ended", ended).put("capture_ms", captureMs);
            int[] ids = new int[0];
            float[] lp = new float[0];
            if (meta.optInt("speech_ms", 0) > 0) {
                PronEngine.TopK tk = engine.infer(prep.audio);
                ids = tk.ids; lp = tk.lp;
                meta.put("frames", tk.frames).put("k", PronEngine.K_TOP).put("infer_ms", tk.inferMs);
            } else {
                meta.put("frames", 0).put("k", PronEngine.K_TOP).put("infer_ms", 0); // no speech: inference skipped
            }
            Arrays.fill(prep.audio, 0f);
            final String json = meta.toString();
            final int[] fIds = ids;
            final float[] fLp = lp;
            post(() -> { busy = false; out.capture("idle"); out.result(json, fIds, fLp); });
        } catch (Throwable t) {
            // Runs on failure too; a capture's wipe ignores a second call because it checks for a
            // null buffer.
            wipe.run();
            Log.w("NukiPron", "analyze: " + NukiAndroidPlugin.sanitize(t.toString()));
            post(() -> { busy = false; emitError(t instanceof OutOfMemoryError ? "low_memory" : "inference"); });
        }
    }

    /**
     * Falls back to the literal JSON if building the object throws; always sends "idle" before an
     * empty result.
     */
    private void emitError(String err) {
        String json = "{\"ok\":false}";
        try { json = new JSONObject().put("ok", false).put("error", err).toString(); } catch (Exception ignore) {}
        out.capture("idle");
        out.result(json, new int[0], new float[0]);
    }

    /** Minimal 16 kHz/16-bit/mono PCM WAV reader. Returns null if not that exact shape. */
    private static short[] readWav(String path) {
        try (InputStream in = new FileInputStream(path)) {
            byte[] all = new byte[(int) Math.min(new File(path).length(), 16 * 1024 * 1024)];
            int got = 0, n;
            while (got < all.length && (n = in.read(all, got, all.length - got)) > 0) got += n;
            ByteBuffer b = ByteBuffer.wrap(all, 0, got).order(ByteOrder.LITTLE_ENDIAN);
            // 44 bytes is the smallest canonical WAV header.
            if (got < 44 || b.getInt(0) != 0x46464952 /*RIFF*/ || b.getInt(8) != 0x45564157 /*WAVE*/) return null;
            // Chunk walk starts after the 12-byte RIFF header.
            int pos = 12, channels = 0, rate = 0, bits = 0;
            while (pos + 8 <= got) {
                int id = b.getInt(pos);
                long sz = b.getInt(pos + 4) & 0xFFFFFFFFL; // chunk sizes are unsigned 32-bit
                // Format fields sit after the 8-byte chunk header: channels at +10, rate at +12,
                // bits at +22.
                if (id == 0x20746d66) { channels = b.getShort(pos + 10); rate = b.getInt(pos + 12); bits = b.getShort(pos + 22); }
                else if (id == 0x61746164) {
                    if (channels != 1 || rate != PronEngine.SR || bits != 16) return null;
                    // Sample count is clamped to bytes actually read; 32,000 data bytes give
                    // 16,000 samples, and an odd trailing byte is dropped.
                    int count = (int) Math.min(sz, got - pos - 8) / 2;
                    short[] pcm = new short[count];
                    for (int i = 0; i < count; i++) pcm[i] = b.getShort(pos + 8 + i * 2);
                    return pcm;
                }
                // Chunks are padded to an even length, so an odd size skips one extra byte; a chunk
                // that runs past the bytes read ends the walk.
                pos = (int) Math.min(got, pos + 8 + sz + (sz & 1));
            }
            return null;
        } catch (Exception e) { return null; }
    }

    /**
     * Queued work still runs before engine.release; the shut-down executor will refuse any later
     * execute call.
     */
    void release() {
        cancel("interrupted");
        cancelDownload();
        worker.execute(engine::release);
        worker.shutdown();
    }
}
