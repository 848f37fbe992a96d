package com.braveza.nuki.plugin;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Motor de pronunciación: sesión ONNX del modelo acústico (entrada normalizada
 * mean/std, salida logits [1, frames, vocab]) con top-K compacto por frame
 * (K ids + K logprobs) y VAD Silero opcional cargado desde los assets del plugin.
 */
final class PronEngine {
  static final String TAG = "NukiPron";
  static final int K_TOP = 8;
  static final int SR = 16000;
  /** Frame Silero. 512 muestras @16 kHz = 32 ms. */
  static final int CHUNK = 512;
  static final int VAD_CTX = 64;

  private final OrtEnvironment env = OrtEnvironment.getEnvironment();
  private OrtSession model;
  private OrtSession vad;
  private String modelInput = "input_values";
  private boolean[] allowed; // ids permitidos en el top-K; null = todos
  private int blankId; // id usado para rellenar el top-K
  volatile String modelPath = "";

  boolean isLoaded() {
    return model != null;
  }

  /**
   * Carga el modelo. [allowedIds] = ids del vocabulario que entran al top-K;
   * el resto se ignora.
   */
  void load(String path, int[] allowedIds, int threads) throws OrtException {
    // Only the acoustic model is closed, and the VAD session is kept.
    unload();
    // The session keeps no hold on its options, which are closed once it is made.
    try (OrtSession.SessionOptions so = new OrtSession.SessionOptions()) {
      // The thread count is clamped to the range 1..8.
      so.setIntraOpNumThreads(Math.max(1, Math.min(threads, 8)));
      so.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
      model = env.createSession(path, so);
    }
    modelPath = path;
    // The model is fed through its first input name.
    modelInput = model.getInputNames().iterator().next();
    int max = 0;
    for (int id : allowedIds) {
      if (id > max) max = id;
    }
    // The table is sized max+1, with at least one entry. Negative ids are skipped, and an empty
    // allowedIds allows nothing.
    allowed = new boolean[Math.max(max + 1, 1)];
    for (int id : allowedIds) if (id >= 0) allowed[id] = true;
    blankId = 0; // blank de CTC
  }

  /** Carga el VAD Silero desde los assets del plugin. Si falla queda null
   *  y se usa VAD por energía. */
  void ensureVad(Context ctx) {
    // Nothing is done if the VAD is already loaded or there is no context.
    if (vad != null || ctx == null) return;
    try (InputStream in = ctx.getAssets().open("nuki_pron/silero_vad.onnx");
         OrtSession.SessionOptions so = new OrtSession.SessionOptions()) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream(2400000);
      byte[] buf = new byte[65536];
      int n;
      while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
      vad = env.createSession(bos.toByteArray(), so);
    } catch (Exception e) {
      Log.w(TAG, "Silero VAD no disponible, VAD por energía: " + NukiAndroidPlugin.sanitize(e.toString()));
      vad = null;
    }
  }

  boolean hasVad() {
    return vad != null;
  }

  void unload() {
    if (model != null) {
      try {
        model.close();
      } catch (Exception ignored) {
      }
    }
    model = null;
    modelPath = "";
  }

  void release() {
    unload();
    if (vad != null) {
      try {
        vad.close();
      } catch (Exception ignored) {
      }
    }
    vad = null;
  }

  // ---------- VAD Silero: estado por stream ----------

  /** Contexto VAD por stream: estado y contexto propios, la sesión es compartida. */
  final class VadStream {
    private final float[] state = new float[2 * 1 * 128];
    private final float[] ctx = new float[VAD_CTX];

    /** P(voz) del frame PCM16 en [off, off+512); -1 si VAD no disponible. */
    float prob(short[] pcm, int off) {
      // The shared session is checked on every call, so after release() this returns -1.
      if (vad == null) return -1f;
      float[] input = new float[VAD_CTX + CHUNK];
      System.arraycopy(ctx, 0, input, 0, VAD_CTX);
      for (int i = 0; i < CHUNK; i++) {
        input[VAD_CTX + i] = pcm[off + i] / 32768f;
      }
      // The last 64 samples of this frame become the context for the next call. The context
      // advances before inference, so it still moves forward when the run fails.
      System.arraycopy(input, CHUNK, ctx, 0, VAD_CTX);
      OnnxTensor tIn = null, tState = null, tSr = null;
      try {
        tIn = OnnxTensor.createTensor(env, FloatBuffer.wrap(input), new long[]{1, input.length});
        // The model gets a copy of the state, and the state array is overwritten from "stateN"
        // afterwards. If the run throws, the state stays unchanged.
        tState = OnnxTensor.createTensor(env, FloatBuffer.wrap(state.clone()), new long[]{2, 1, 128});
        tSr = OnnxTensor.createTensor(env, (long) SR);
        Map<String, OnnxTensor> in = new HashMap<>();
        in.put("input", tIn);
        in.put("state", tState);
        in.put("sr", tSr);
        try (OrtSession.Result r = vad.run(in)) {
          float p = ((OnnxTensor) r.get("output").get()).getFloatBuffer().get(0);
          FloatBuffer st = ((OnnxTensor) r.get("stateN").get()).getFloatBuffer();
          st.get(state, 0, Math.min(state.length, st.remaining()));
          return p;
        }
      } catch (Exception e) {
        return -1f;
      } finally {
        if (tIn != null) tIn.close();
        if (tState != null) tState.close();
        if (tSr != null) tSr.close();
      }
    }
  }

  VadStream newVad() {
    return new VadStream();
  }

  // ---------- Preparación de audio ----------

  /** RMS dB de un frame PCM16 (piso 1e-5). */
  static float chunkDb(short[] pcm, int off) {
    double sum = 0d;
    for (int i = 0; i < CHUNK; i++) {
      double v = pcm[off + i] / 32768d;
      sum += v * v;
    }
    // The RMS floor of 1e-5 gives a minimum of -100 dB.
    return (float) (20d * Math.log10(Math.max(Math.sqrt(sum / CHUNK), 1e-5)));
  }

  static final class Prepared {
    JSONObject meta;
    float[] audio; // lo que entra al modelo (recorte de voz + padding)
  }

  /**
   * VAD + métricas + recorte de voz. Con VAD Silero se usa su probabilidad
   * (>= 0.5); sin Silero, umbral de energía relativo (ruido[p20] + 12 dB,
   * mínimo -50 dB). El recorte deja 4800 muestras (300 ms) antes y después
   * de la voz detectada, y el audio final lleva 4000 muestras de silencio
   * a cada lado.
   */
  Prepared audioMeta(short[] pcm, int len) throws Exception {
    int n = len / CHUNK;
    JSONObject meta = new JSONObject();
    Prepared out = new Prepared();
    // With fewer than 512 samples nothing is analysed and the audio is empty, with no padding.
    if (n == 0) {
      meta.put("speech_ms", 0).put("speech_db", -99.0).put("noise_db", -99.0)
          .put("peak_db", -99.0).put("vad", "none").put("audio_ms", len * 1000 / SR);
      out.meta = meta;
      out.audio = new float[0];
      return out;
    }
    float[] db = new float[n];
    float peak = -99f;
    for (int i = 0; i < n; i++) {
      db[i] = chunkDb(pcm, i * CHUNK);
      peak = Math.max(peak, db[i]);
    }
    // ruido = percentil 20 (índice truncado).
    float[] sorted = db.clone();
    Arrays.sort(sorted);
    // Example: with n = 10 the index is (int)(9 * 0.2) = 1, so the second-lowest frame level is
    // taken as the noise.
    float noise = sorted[(int) ((n - 1) * 0.2)];

    boolean[] speech = new boolean[n];
    String kind = "rms";
    if (vad != null) {
      VadStream vs = newVad();
      kind = "silero";
      for (int i = 0; i < n; i++) {
        float p = vs.prob(pcm, i * CHUNK);
        if (p < 0f) {
          kind = "rms";
          // The partial Silero results are discarded here, because the energy loop below rewrites
          // every entry of speech.
          break; // VAD falló a mitad: rehacer todo por energía
        }
        speech[i] = p >= 0.5f;
      }
    }
    if ("rms".equals(kind)) {
      // Example: noise at -70 dB gives max(-58, -50) = -50 dB, and noise at -40 dB gives -28 dB.
      float thr = Math.max(noise + 12f, -50f);
      for (int i = 0; i < n; i++) speech[i] = db[i] >= thr;
    }

    int first = -1, last = -1, count = 0;
    double pw = 0d;
    for (int i = 0; i < n; i++) {
      if (speech[i]) {
        if (first < 0) first = i;
        last = i;
        count++;
        // Frame levels are averaged as linear power and converted back to dB, not averaged as dB.
        pw += Math.pow(10d, db[i] / 10d);
      }
    }
    double speechDb = count > 0 ? 10d * Math.log10(pw / count) : -99d;

    // Recorte de voz: 4800 muestras de margen a cada lado; sin voz, todo el audio.
    int a = 0, b = len;
    if (count > 0) {
      // Example: first = 3 gives 1536 - 4800 < 0, so the crop starts at sample 0. Samples after
      // the last full chunk are never classified, but the clamp to len can still include them.
      a = Math.max(0, first * CHUNK - 4800);
      b = Math.min(len, (last + 1) * CHUNK + 4800);
    }

    // 4000 samples of silence, which is 250 ms at 16 kHz, on each side of the crop.
    final int PAD = 250 * 16; // muestras (16 kHz)
    float[] y = new float[PAD + (b - a) + PAD];
    for (int i = a; i < b; i++) y[PAD + i - a] = pcm[i] / 32768f;

    // Each chunk is 512 samples, or 32 ms, so speech_ms is 32 times the speech chunk count.
    meta.put("speech_ms", count * 32)
        .put("speech_db", round2(speechDb))
        .put("noise_db", round2(noise))
        .put("peak_db", round2(peak))
        .put("vad", kind)
        .put("audio_ms", len * 1000 / SR);
    out.meta = meta;
    out.audio = y;
    return out;
  }

  private static double round2(double v) {
    return Math.round(v * 100d) / 100d;
  }

  // ---------- Inferencia: normaliza + modelo + top-K compacto ----------

  static final class TopK {
    int[] ids; // [frames*K] y-id por cell
    float[] lp; // [frames*K] logprob por cell
    int frames;
    long inferMs;
  }

  /** Normaliza (mean/std) y corre el modelo. Las dos tablas del TopK son
   *  planas, K celdas por frame. */
  TopK infer(float[] y) throws OrtException {
    if (model == null) throw new IllegalStateException("not_loaded");
    int n = y.length;
    // zero-mean unit-var
    double sum = 0;
    for (float v : y) sum += v;
    float mean = (float) (sum / Math.max(1, n));
    double var = 0;
    for (float v : y) var += (v - mean) * (v - mean);
    // The std floor avoids division by zero on constant or empty input. With n = 0 the mean is 0.
    float std = (float) Math.max(Math.sqrt(var / Math.max(1, n)), 1e-7);
    float[] z = new float[n];
    for (int i = 0; i < n; i++) z[i] = (y[i] - mean) / std;

    long t0 = System.nanoTime();
    TopK out = new TopK();
    try (OnnxTensor in = OnnxTensor.createTensor(env, FloatBuffer.wrap(z), new long[]{1, n});
         OrtSession.Result r = model.run(Collections.singletonMap(modelInput, in))) {
      OnnxTensor logits = (OnnxTensor) r.get(0);
      long[] shape = logits.getInfo().getShape(); // [1,frames,vocab]
      int frames = (int) shape[1], vocab = (int) shape[2];
      FloatBuffer fb = logits.getFloatBuffer();
      float[] row = new float[vocab];
      out.frames = frames;
      out.ids = new int[frames * K_TOP];
      out.lp = new float[frames * K_TOP];
      for (int t = 0; t < frames; t++) {
        // Logits are read sequentially one vocab row per frame, which relies on the row-major [1,
        // frames, vocab] layout.
        fb.get(row, 0, vocab);
        topK(row, out, t);
      }
    }
    Arrays.fill(z, 0f); // borrar la entrada normalizada
    out.inferMs = (System.nanoTime() - t0) / 1_000_000L;
    return out;
  }

  /** Top-K por log-softmax sobre los ids permitidos, escrito en el frame t de las tablas planas. */
  private void topK(float[] row, TopK out, int t) {
    float max = Float.NEGATIVE_INFINITY;
    for (int i = 0; i < row.length; i++) {
      // The max is subtracted before exp for a stable log-sum-exp over the allowed ids only.
      if (ok(i) && row[i] > max) max = row[i];
    }
    double z = 0d;
    for (int i = 0; i < row.length; i++) {
      if (ok(i)) z += Math.exp(row[i] - max);
    }
    float logZ = (float) (max + Math.log(z));
    // top-K por inserción (K chico, vocab grande: O(V·K) sin allocs)
    int base = t * K_TOP;
    int j = 0;
    for (int i = 0; i < row.length; i++) {
      if (!ok(i)) continue;
      float lp = row[i] - logZ;
      // The K cells stay in descending logprob order. When full, a new value replaces the last
      // cell only if it is strictly greater.
      if (j < K_TOP || lp > out.lp[base + K_TOP - 1]) {
        if (j < K_TOP) j++;
        int p = j - 1;
        // The strict comparison keeps ties in ascending id order.
        while (p > 0 && out.lp[base + p - 1] < lp) {
          out.lp[base + p] = out.lp[base + p - 1];
          out.ids[base + p] = out.ids[base + p - 1];
          p--;
        }
        out.lp[base + p] = lp;
        out.ids[base + p] = i;
      }
    }
    // If no ids are allowed, max is -inf, nothing is inserted, and every cell becomes blankId with
    // -30.
    while (j < K_TOP) { // menos ids permitidos que K
      out.ids[base + j] = blankId;
      out.lp[base + j] = -30f;
      j++;
    }
  }

  private boolean ok(int id) {
    return allowed == null || (id < allowed.length && allowed[id]);
  }
}
