/*
 * Builds everything the pronunciation tests need at run time, with nothing stored beforehand. A
 * minimal protobuf writer assembles an ONNX graph whose fixed filter weights turn every 320 input
 * samples into one frame of 10 logits. Other helpers make 16-bit PCM WAV bytes and 16 kHz test
 * tones, and a local HTTPS server serves byte arrays with Range support and an optional stall. The
 * last two helpers drive the plug-in's download and load signals to ready. The server installs its
 * TLS context as the JVM-wide HttpsURLConnection default, so it is created before the plug-in
 * connects.
 */
package com.braveza.nuki.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import com.braveza.nuki.host.NukiHost;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.shadows.ShadowStatFs;

/** Test data made at test time: a tiny acoustic model, WAV files, and an HTTPS server here. */
final class PronFixtures {

    static final int VOCAB = 10;
    static final int STRIDE = 320;
    /**
     * The full id set 0..VOCAB-1, handed to pron_load when every logit may appear in results.
     */
    static final int[] ALL_IDS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

    private PronFixtures() {
    }

    /** Protobuf writer, enough for an ONNX model. */
    private static final class Proto {
        /**
         * Each writer owns its own buffer. msg copies a nested writer's bytes at that moment, so a
         * nested message must be complete before it is embedded.
         */
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Proto varint(int field, long v) {
            // The tag is field << 3, with wire type 0 for a varint.
            raw((field << 3) | 0);
            raw(v);
            return this;
        }

        Proto bytes(int field, byte[] b) {
            // Wire type 2 is length-prefixed bytes, used for strings and nested messages alike.
            raw((field << 3) | 2);
            raw(b.length);
            out.write(b, 0, b.length);
            return this;
        }

        Proto str(int field, String s) {
            return bytes(field, s.getBytes(StandardCharsets.UTF_8));
        }

        Proto msg(int field, Proto p) {
            return bytes(field, p.out.toByteArray());
        }

        private void raw(long v) {
            // Base-128 varint: low 7 bits first, with the high bit marking that more bytes follow,
            // so 300 becomes 0xAC 0x02. The unsigned shift makes a negative value end after 10
            // bytes instead of looping.
            while ((v & ~0x7FL) != 0) {
                out.write((int) ((v & 0x7F) | 0x80));
                v >>>= 7;
            }
            out.write((int) v);
        }
    }

    private static Proto ints(String name, long... values) {
        // An ONNX attribute: name in field 1, type 7 (a list of ints) in field 20, and each value
        // as its own unpacked field-8 varint.
        Proto a = new Proto().str(1, name).varint(20, 7);
        for (long v : values) a.varint(8, v);
        return a;
    }

    private static Proto valueInfo(String name, Proto shape) {
        // A tensor type with element type 1, float. The shape is left out when null, as it is for
        // the output.
        Proto tensor = new Proto().varint(1, 1);
        if (shape != null) tensor.msg(2, shape);
        return new Proto().str(1, name).msg(2, new Proto().msg(1, tensor));
    }

    /**
     * input_values [1, n] float, cut into frames of 320 samples by a strided Conv with fixed
     * weights, gives logits [1, frames, 10].
     */
    static byte[] model() {
        // 10 x 320 floats, with filter v at offset v * 320. Each filter is a fixed sine pattern
        // scaled to at most 0.05, so results never depend on randomness.
        ByteBuffer w = ByteBuffer.allocate(VOCAB * STRIDE * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int v = 0; v < VOCAB; v++) {
            for (int k = 0; k < STRIDE; k++) w.putFloat((float) Math.sin((v + 1) * (k + 1) * 0.013) * 0.05f);
        }
        // Initializer W with dims [10, 1, 320], data type float, and raw little-endian data in
        // field 9.
        Proto weights = new Proto().varint(1, VOCAB).varint(1, 1).varint(1, STRIDE).varint(2, 1)
            .str(8, "W").bytes(9, w.array());
        // An int64 initializer holding the single axis 1.
        Proto axes = new Proto().varint(1, 1).varint(2, 7).str(8, "axes")
            .bytes(9, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(1).array());
        // Unsqueeze turns [1, n] into [1, 1, n]. A Conv with kernel and stride 320 gives [1, 10, n
        // / 320], and Transpose with perm 0, 2, 1 gives [1, frames, 10]. For example, 16000
        // samples become 50 frames.
        Proto graph = new Proto()
            .msg(1, new Proto().str(1, "input_values").str(1, "axes").str(2, "x3").str(4, "Unsqueeze"))
            .msg(1, new Proto().str(1, "x3").str(1, "W").str(2, "conv").str(4, "Conv")
                .msg(5, ints("kernel_shape", STRIDE)).msg(5, ints("strides", STRIDE)))
            .msg(1, new Proto().str(1, "conv").str(2, "logits").str(4, "Transpose").msg(5, ints("perm", 0, 2, 1)))
            .str(2, "tiny").msg(5, weights).msg(5, axes)
            .msg(11, valueInfo("input_values", new Proto().msg(1, new Proto().varint(1, 1)).msg(1, new Proto().str(2, "n"))))
            .msg(12, valueInfo("logits", null));
        // IR version 7 with opset 13, the opset in which Unsqueeze takes axes as an input rather
        // than as an attribute.
        return new Proto().varint(1, 7).msg(7, graph).msg(8, new Proto().str(1, "").varint(2, 13)).out.toByteArray();
    }

    /** A 16-bit PCM WAV file. */
    static byte[] wav(int rate, int channels, short[] samples) {
        // 44 header bytes, then 2 bytes per sample. The channel count changes only the header, so
        // a 2-channel file holds the same samples read as interleaved pairs.
        ByteBuffer b = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The outer size is 36 plus the data bytes, the byte rate is rate * channels * 2, and the
        // block size is channels * 2.
        b.putInt(0x46464952).putInt(36 + samples.length * 2).putInt(0x45564157)
            .putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) channels).putInt(rate)
            .putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16)
            .putInt(0x61746164).putInt(samples.length * 2);
        for (short s : samples) b.putShort(s);
        return b.array();
    }

    /** Quiet noise, then a speech-level tone, then quiet noise. */
    static short[] speech(int quietMs, int toneMs, int tailMs) {
        // 16 samples per millisecond, i.e. 16 kHz: speech(500, 1000, 0) gives 8000 quiet samples,
        // then 16000 tone samples.
        int q = quietMs * 16, t = toneMs * 16, n = q + t + tailMs * 16;
        short[] out = new short[n];
        for (int i = 0; i < n; i++) {
            boolean tone = i >= q && i < q + t;
            // The tone is a 220 Hz sine at amplitude 8000. Elsewhere the samples are the same
            // -3..3 ripple the microphone shadow uses.
            out[i] = (short) (tone ? 8000 * Math.sin(i * 2 * Math.PI * 220 / 16000) : (i % 7) - 3);
        }
        return out;
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder s = new StringBuilder();
        // Lowercase hex, two digits per byte, 64 characters in all: the form the downloader is
        // handed.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) s.append(String.format(Locale.ROOT, "%02x", b));
        return s.toString();
    }

    /** Room on the device's disk and memory to download and load a model. */
    static void roomOnDevice(Context app, boolean memory) {
        // Registers 200000 total, free and available blocks for the model folder so the disk space
        // check passes.
        ShadowStatFs.registerStats(PronDownloader.dir(app), 200_000, 200_000, 200_000);
        if (!memory) return;
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 2 GiB, 2L << 30. Without it the memory info stays at its default, and pron_load answers
        // low_memory.
        mi.availMem = 2L << 30;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(mi);
    }

    /**
     * An HTTPS server on 127.0.0.1 with a key made by keytool at test time, trusted through this
     * JVM's HttpsURLConnection defaults. It honours Range requests and records them; a path may
     * hold its body back after the first bytes until the gate opens.
     */
    static final class Server implements AutoCloseable {
        /**
         * Bodies keyed by request path. Tests put entries in before requesting them, and unknown
         * paths get 404 with no body.
         */
        final Map<String, byte[]> files = new ConcurrentHashMap<>();
        /**
         * Every Range header seen over the server's life, in arrival order.
         */
        final List<String> ranges = new CopyOnWriteArrayList<>();
        /**
         * Single-use: once a test or close opens it, later /slow requests no longer stall.
         */
        final CountDownLatch gate = new CountDownLatch(1);
        private final HttpsServer server;

        Server() throws Exception {
            File store = File.createTempFile("nuki", ".p12");
            // Only a unique name is wanted, so the empty file is removed and keytool creates the
            // store itself.
            store.delete();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "nuki", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "changeit")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            assertEquals(0, keytool.waitFor());
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(store)) {
                ks.load(in, "changeit".toCharArray());
            }
            // The key now lives in memory, so the store file is no longer needed.
            store.delete();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The same store also serves as the trust store, so the server's own self-signed
            // certificate is trusted.
            tmf.init(ks);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            // JVM-wide: every HttpsURLConnection opened afterwards, including the plug-in's, uses
            // this context.
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            // Port 0 lets the system pick a free port, and url reads it back.
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                byte[] body = files.get(path);
                String range = exchange.getRequestHeaders().getFirst("Range");
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                int from = 0;
                if (range != null) {
                    ranges.add(range);
                    // Only the open-ended form bytes=N- is parsed. The header is recorded before
                    // it is parsed.
                    from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
                }
                // The status is 206 for a range and 200 otherwise. The length is what remains
                // after the start offset.
                exchange.sendResponseHeaders(range != null ? 206 : 200, body.length - from);
                try (OutputStream out = exchange.getResponseBody()) {
                    // Paths starting with /slow send their first 1024 bytes and flush so the
                    // client sees progress. They then wait up to 10 s for the gate before sending
                    // the rest.
                    int first = path.startsWith("/slow") ? 1024 : body.length - from;
                    out.write(body, from, first);
                    out.flush();
                    if (path.startsWith("/slow")) {
                        gate.await(10, TimeUnit.SECONDS);
                        out.write(body, from + first, body.length - from - first);
                    }
                } catch (Exception e) {
                    // the client went away
                }
            });
            server.start();
        }

        String url(String path) {
            return "https://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        @Override public void close() {
            // Opening the gate first lets a stalled handler finish instead of holding up stop.
            gate.countDown();
            server.stop(0);
        }
    }

    /** Downloads the model through the plug-in and loads it, waiting for ready. */
    static void loadModel(NukiHost host, Server server) throws Exception {
        byte[] model = model();
        server.files.put("/model.onnx", model);
        roomOnDevice(Device.app(), true);
        // The full checksum and size are given, so this path also passes verification.
        host.call("pron_download", server.url("/model.onnx"), "model.onnx", sha256(model), model.length, true);
        awaitState(host, "pron_download_status", "ready");
        host.call("pron_load", "model.onnx", sha256(model), model.length, ALL_IDS, 1);
        awaitState(host, "pron_engine_status", "ready");
    }

    /** The first signal of that name whose first argument is state, waited for. */
    static Object[] awaitState(NukiHost host, String name, String state) throws Exception {
        // Scans signals of that name from the first one ever sent, waiting up to 10 s for each one
        // not yet sent. An earlier matching signal is returned at once, so tests clear signals
        // before waiting for the same state a second time.
        for (int n = 1; ; n++) {
            Object[] args = host.await(name, n, 10_000);
            if (args[0].equals(state)) return args;
        }
    }
}
