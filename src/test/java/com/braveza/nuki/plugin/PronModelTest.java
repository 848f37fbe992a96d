/*
 * Checks the model file life cycle through the plug-in's calls. This covers download over the
 * fixtures' HTTPS server with status signals, checksum verification, resuming a partial file with
 * a Range request, and deletion. It also covers the refusals for missing space, metered use, bad
 * checksums, plain HTTP and cancellation. The engine test then loads the downloaded file, first
 * without enough memory and then with it, and unloads it. Each test makes its own server and host.
 */
package com.braveza.nuki.plugin;

import static com.braveza.nuki.plugin.PronFixtures.awaitState;
import static com.braveza.nuki.plugin.PronFixtures.model;
import static com.braveza.nuki.plugin.PronFixtures.sha256;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braveza.nuki.host.NukiHost;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pronunciation model's files and the engine that loads them. */
@RunWith(RobolectricTestRunner.class)
public class PronModelTest {

    private final byte[] model = model();

    private static String state(NukiHost host, String file, String sha, int size) throws Exception {
        // The status call answers synchronously with JSON, and only its state is read.
        return new JSONObject((String) host.call("pron_model_status", file, sha, size)).getString("state");
    }

    @Test public void modelDownloadsVerifiedResumesByRangeAndIsDeleted() throws Exception {
        try (PronFixtures.Server server = new PronFixtures.Server()) {
            server.files.put("/m.onnx", model);
            String sha = sha256(model);
            NukiHost host = NukiHost.start();
            assertEquals(true, host.call("pron_supported"));
            assertEquals("missing", state(host, "m.onnx", sha, model.length));
            // Disk space only; memory is not needed to download.
            PronFixtures.roomOnDevice(Device.app(), false);

            host.call("pron_download", server.url("/m.onnx"), "m.onnx", sha, model.length, true);
            int kib = model.length / 1024;
            // The ready status carries two KiB counts, each model.length / 1024 rounded down.
            assertArrayEquals(new Object[] {"ready", kib, kib}, awaitState(host, "pron_download_status", "ready"));
            assertEquals("downloading", host.signals("pron_download_status").get(0)[0]);
            // awaitState scans from the first signal, so this finds the verifying status that was
            // sent before ready.
            assertEquals("verifying", awaitState(host, "pron_download_status", "verifying")[0]);
            assertEquals("ready", state(host, "m.onnx", sha, model.length));

            host.call("pron_delete_model", "m.onnx");
            awaitState(host, "pron_download_status", "deleted");
            assertEquals("missing", state(host, "m.onnx", sha, model.length));

            // A 5000-byte leftover in the model folder, for which the status call reports partial.
            File part = new File(Device.app().getNoBackupFilesDir(), "nuki_pron/m.onnx.part");
            Files.write(part.toPath(), Arrays.copyOf(model, 5000));
            assertEquals("partial", state(host, "m.onnx", sha, model.length));
            // Without clearing, awaitState would return the earlier ready signal at once.
            host.signals.clear();
            host.call("pron_download", server.url("/m.onnx"), "m.onnx", sha, model.length, true);
            awaitState(host, "pron_download_status", "ready");
            // This is the only Range header the server ever saw. The first download asked for the
            // whole file, and the resume asked from byte 5000.
            assertEquals(List.of("bytes=5000-"), server.ranges);
            assertEquals("ready", state(host, "m.onnx", sha, model.length));
        }
    }

    @Test public void downloadRefusesBadChecksumsUrlsMeteredFullDisksAndStopsOnCancel() throws Exception {
        try (PronFixtures.Server server = new PronFixtures.Server()) {
            server.files.put("/m.onnx", model);
            server.files.put("/slow.bin", new byte[300_000]);
            NukiHost host = NukiHost.start();
            host.call("pron_download", server.url("/m.onnx"), "m.onnx", "", model.length, true);
            // No space has been registered for the model folder yet.
            awaitState(host, "pron_download_status", "error:no_space");
            PronFixtures.roomOnDevice(Device.app(), false);
            // Passing false as the last argument is refused with error:metered.
            host.call("pron_download", server.url("/m.onnx"), "m.onnx", "", model.length, false);
            awaitState(host, "pron_download_status", "error:metered");
            // A well-formed checksum that does not match the model's bytes.
            host.call("pron_download", server.url("/m.onnx"), "m.onnx", "0".repeat(64), model.length, true);
            awaitState(host, "pron_download_status", "error:checksum");
            // The same URL with http: is refused outright.
            host.call("pron_download", server.url("/m.onnx").replace("https:", "http:"), "m.onnx", "", 0, true);
            awaitState(host, "pron_download_status", "error:url");

            host.call("pron_download", server.url("/slow.bin"), "s.bin", "", 300_000, true);
            // The /slow path sends its first 1024 bytes and stalls, so the download is caught
            // part-way.
            awaitState(host, "pron_download_status", "downloading");
            host.call("pron_download_cancel");
            // Opening the gate lets the stalled handler finish; the status must still end as
            // cancelled.
            server.gate.countDown();
            awaitState(host, "pron_download_status", "cancelled");
        }
    }

    @Test public void engineLoadsOnlyADownloadedModelWithMemoryAndUnloads() throws Exception {
        try (PronFixtures.Server server = new PronFixtures.Server()) {
            server.files.put("/m.onnx", model);
            String sha = sha256(model);
            NukiHost host = NukiHost.start();
            host.call("pron_load", "m.onnx", sha, model.length, PronFixtures.ALL_IDS, 2);
            // Nothing has been downloaded yet.
            assertArrayEquals(new Object[] {"error", "no_model"}, awaitState(host, "pron_engine_status", "error"));

            PronFixtures.roomOnDevice(Device.app(), false);
            host.call("pron_download", server.url("/m.onnx"), "m.onnx", sha, model.length, true);
            awaitState(host, "pron_download_status", "ready");
            host.call("pron_load", "m.onnx", sha, model.length, PronFixtures.ALL_IDS, 2);
            // Only disk space is set, so the second engine status carries low_memory.
            assertEquals("low_memory", host.await("pron_engine_status", 2, 10_000)[1]);

            PronFixtures.roomOnDevice(Device.app(), true);
            host.call("pron_load", "m.onnx", sha, model.length, PronFixtures.ALL_IDS, 2);
            // With 2 GiB available, the third status is loading. It is followed by ready, carrying
            // the load time and the detector name.
            assertEquals("loading", host.await("pron_engine_status", 3, 10_000)[0]);
            Object[] ready = awaitState(host, "pron_engine_status", "ready");
            assertTrue(ready[1].toString().matches("load_ms=\\d+;vad=rms"));
            assertEquals("ready", host.call("pron_engine_state"));

            host.call("pron_unload");
            awaitState(host, "pron_engine_status", "unloaded");
            assertEquals("unloaded", host.call("pron_engine_state"));
        }
    }
}
