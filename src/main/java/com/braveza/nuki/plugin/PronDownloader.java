/*
 * Keeps a pronunciation model file in the app's no-backup files directory, filled either from a
 * bundled asset or from an HTTPS download, and accepts a file only after its length and SHA-256
 * checks pass. Each model uses three sibling files: the final file, a ".part" file that receives
 * bytes, and a ".ok" file holding the verified hex digest. The static helpers status,
 * ensureFromBundle and delete work directly on those files. An instance runs on a worker thread:
 * run checks the URL, network and free space, fetch follows redirects and hands the body to copy,
 * then sha256Of verifies it before the .part is renamed into place and .ok is written. Progress
 * reaches the Listener as status strings, and cancel sets a volatile flag that the copy and
 * hashing loops poll.
 */
package com.braveza.nuki.plugin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Resumable, size + SHA-256 verified model cache. Stores under noBackupFiles.
 * Bundled seed models live in assets/nuki_pron/. The downloader performs HTTPS
 * downloads and answers status queries.
 */
final class PronDownloader implements Runnable {
    /**
     * Redirect cap for fetch: hop runs from 0 to 6, so there are at most 7 requests before fetch
     * gives "error:http".
     */
    private static final int MAX_REDIRECTS = 6;
    /**
     * 64 MiB kept free beyond the bytes still to write; both the bundle copy and the download
     * refuse to start without it.
     */
    private static final long SPACE_MARGIN = 64L * 1024L * 1024L;
    /**
     * Asset prefix that assetPath joins with the sanitised name, e.g. "nuki_pron/" plus
     * "g2p.onnx".
     */
    static final String ASSET_DIR = "nuki_pron/";

    /**
     * Used only by instances; it is called from whichever thread executes run.
     */
    interface Listener {
        /** status: downloading|verifying|ready|cancelled|error:* ; done/total in bytes. */
        void onStatus(String status, long done, long total);
    }

    /**
     * Creates the directory lazily on every call; the mkdirs result is not checked, so a failure
     * shows up later as an exception when a file inside is opened.
     */
    static File dir(Context ctx) {
        File d = new File(ctx.getNoBackupFilesDir(), "nuki_pron");
        if (!d.exists())
            d.mkdirs();
        return d;
    }

    /**
     * Every name passes through safeName, so a caller-supplied name cannot hold a path separator
     * and leave dir.
     */
    static File target(Context ctx, String fileName) {
        return new File(dir(ctx), safeName(fileName));
    }

    /**
     * Each character outside letters, digits, dot, underscore and hyphen becomes "_", so "../a
     * b.onnx" becomes ".._a_b.onnx"; that starts with "." and falls back to "model.onnx", as do
     * null and empty names.
     */
    static String safeName(String fileName) {
        String n = fileName == null ? "" : fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        return n.isEmpty() || n.startsWith(".") ? "model.onnx" : n;
    }

    static String assetPath(String fileName) {
        return ASSET_DIR + safeName(fileName);
    }

    /**
     * Builds JSON with bundled, state, bytes, path, total and free. Precedence is a verified
     * cached file, then a bundled asset, then a non-empty .part, else missing. If anything throws,
     * the fields put so far are still returned.
     */
    static String status(Context ctx, String fileName, String sha, long total) {
        JSONObject j = new JSONObject();
        try {
            File f = target(ctx, fileName);
            File ok = new File(f.getPath() + ".ok");
            File part = new File(f.getPath() + ".part");
            // Normalised like ensureFromBundle and the constructor, so an upper-case digest still
            // matches the lowercase hex stored in .ok.
            String want = sha == null ? "" : sha.trim().toLowerCase(Locale.ROOT);
            // total <= 0 turns off the size test and an empty digest turns off the digest test,
            // but .ok must still exist.
            boolean cached = f.isFile() && ok.isFile() && (total <= 0 || f.length() == total)
                    && (want.isEmpty() || want.equals(readSmall(ok)));
            boolean bundled = hasBundled(ctx, fileName);
            j.put("bundled", bundled);
            if (cached) {
                j.put("state", "ready").put("bytes", f.length()).put("path", f.getAbsolutePath());
            } else if (bundled) {
                // A bundled asset not yet expanded is reported ready with the expected total, or 0
                // when unknown, and the path where ensureFromBundle will place it.
                j.put("state", "ready").put("bytes", total > 0 ? total : 0L).put("path", f.getAbsolutePath());
            } else if (part.isFile() && part.length() > 0) {
                j.put("state", "partial").put("bytes", part.length()).put("path", "");
            } else {
                j.put("state", "missing").put("bytes", 0).put("path", "");
            }
            j.put("total", total);
            j.put("free", new StatFs(dir(ctx).getPath()).getAvailableBytes());
        } catch (Exception ignored) {
        }
        return j.toString();
    }

    /** Whether a bundled seed exists under assets/nuki_pron/. */
    static boolean hasBundled(Context ctx, String fileName) {
        // Opening the asset is the existence test; any exception, including a missing asset,
        // yields false.
        if (ctx == null)
            return false;
        try {
            InputStream in = ctx.getAssets().open(assetPath(fileName));
            boolean ok = in != null;
            if (in != null)
                in.close();
            return ok;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * If a seed that matches fileName is bundled in assets/nuki_pron, expand it to the
     * cache with a size check and, when a digest is given, a SHA-256 check against it.
     * An asset whose bytes do not match is deleted and never installed.
     * Returns true if the cache is ready.
     */
    static boolean ensureFromBundle(Context ctx, String fileName, String sha, long total) {
        if (ctx == null)
            return false;
        String safe = safeName(fileName);
        String want = sha == null ? "" : sha.trim().toLowerCase(Locale.ROOT);
        File f = target(ctx, safe);
        File ok = new File(f.getPath() + ".ok");
        // Same cache test as status, so an already verified file returns without touching the
        // assets.
        if (f.isFile() && ok.isFile() && (total <= 0 || f.length() == total)
                && (want.isEmpty() || want.equals(readSmall(ok))))
            return true;
        if (!hasBundled(ctx, safe))
            return false;

        File part = new File(f.getPath() + ".part");
        try {
            // Checked only when the size is known; e.g. total 100 MiB needs at least 164 MiB free.
            long free = new StatFs(dir(ctx).getPath()).getAvailableBytes();
            if (total > 0 && free < total + SPACE_MARGIN) {
                Log.w("NukiPron", "ensureFromBundle: no_space free=" + free);
                return false;
            }
            // The old .ok goes before the old model, so an interrupted copy never leaves .ok
            // beside a missing or partial file.
            if (ok.exists())
                ok.delete();
            if (f.exists())
                f.delete();
            // Bytes go to .part, never to the final name, so a half-written copy is not seen as
            // the model.
            try (InputStream in = ctx.getAssets().open(assetPath(safe));
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[256 * 1024];
                int n;
                long done = 0;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    // Stops as soon as the asset grows past the expected size instead of copying
                    // all of it.
                    if (total > 0 && done > total) {
                        part.delete();
                        return false;
                    }
                }
            }
            // Catches an asset shorter than expected as well.
            if (total > 0 && part.length() != total) {
                part.delete();
                Log.w("NukiPron", "ensureFromBundle: size " + part.length() + " != " + total);
                return false;
            }
            // Check the bundled asset against the expected digest before installing it.
            String got = sha256OfFile(part);
            if (!want.isEmpty() && !want.equals(got)) {
                part.delete();
                Log.w("NukiPron", "ensureFromBundle: checksum mismatch");
                return false;
            }
            if (!part.renameTo(f)) {
                part.delete();
                return false;
            }
            try (OutputStream out = new FileOutputStream(ok)) {
                // Without an expected digest, record the one actually measured.
                out.write((want.isEmpty() ? got : want).getBytes(StandardCharsets.US_ASCII));
            }
            Log.i("NukiPron", "bundled model ready path=" + f.getAbsolutePath() + " bytes=" + f.length());
            return true;
        } catch (Exception e) {
            // Any failure removes .part, so the next call copies from the start.
            Log.w("NukiPron", "ensureFromBundle: " + NukiAndroidPlugin.sanitize(e.toString()));
            if (part.exists())
                part.delete();
            return false;
        }
    }

    /** SHA-256 of a file (used by ensureFromBundle). */
    private static String sha256OfFile(File f) throws Exception {
        // Produces 64 lowercase hex characters, two per byte, the same form as the normalised
        // expected digests; unlike sha256Of it reports no progress and ignores cancellation.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[1024 * 1024];
        try (InputStream in = new FileInputStream(f)) {
            int n;
            while ((n = in.read(buf)) > 0)
                md.update(buf, 0, n);
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest())
            sb.append(String.format(Locale.ROOT, "%02x", b));
        return sb.toString();
    }

    /** Remove the model, its .ok metadata and any partial download. */
    static void delete(Context ctx, String fileName) {
        File f = target(ctx, fileName);
        // The empty suffix is the model itself; absent files are skipped and delete results are
        // ignored.
        for (String suf : new String[]{"", ".ok", ".part"}) {
            File x = new File(f.getPath() + suf);
            if (x.exists())
                x.delete();
        }
    }

    /**
     * A single read of up to 128 bytes covers a 64-character digest; trimmed text is returned, or
     * "" when the file is empty or unreadable, which never equals a non-empty expected digest.
     */
    private static String readSmall(File f) {
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = new byte[128];
            int n = in.read(b);
            return n > 0 ? new String(b, 0, n, StandardCharsets.US_ASCII).trim() : "";
        } catch (Exception e) {
            return "";
        }
    }

    private final Context ctx;
    private final String url;
    private final String name;
    private final String sha256;
    /**
     * Expected byte count; a value <= 0 means unknown and turns off the size checks and the space
     * check.
     */
    private final long size;
    private final boolean allowMetered;
    private final Listener listener;
    /**
     * Volatile so a cancel from another thread is seen by the loops in copy and sha256Of.
     */
    private volatile boolean cancelled = false;

    /**
     * The name is sanitised and the digest normalised once here, so run, fetch and copy use the
     * same forms as the static helpers.
     */
    PronDownloader(Context ctx, String url, String fileName, String sha, long size, boolean meteredOk,
                   Listener l) {
        this.ctx = ctx;
        this.url = url;
        this.name = safeName(fileName);
        this.sha256 = sha == null ? "" : sha.trim().toLowerCase(Locale.ROOT);
        this.size = size;
        this.allowMetered = meteredOk;
        this.listener = l;
    }

    /**
     * Only sets the flag; the running thread notices it at its next buffer or check and reports
     * "cancelled", leaving .part in place for a later resume.
     */
    void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        File f = target(ctx, name);
        File part = new File(f.getPath() + ".part");
        File ok = new File(f.getPath() + ".ok");
        try {
            // Only https is accepted here, and fetch checks again after each redirect.
            if (!url.startsWith("https://")) {
                listener.onStatus("error:url", 0, size);
                return;
            }
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null || cm.getActiveNetwork() == null) {
                listener.onStatus("error:offline", part.length(), size);
                return;
            }
            if (!allowMetered && cm.isActiveNetworkMetered()) {
                listener.onStatus("error:metered", part.length(), size);
                return;
            }
            // Clear trust metadata first: a re-download must never inherit the old .ok.
            if (ok.exists())
                ok.delete();
            // The existing .part length is the resume offset; a .part longer than the expected
            // size cannot be a prefix, so it is dropped.
            long have = part.isFile() ? part.length() : 0;
            if (size > 0 && have > size) {
                part.delete();
                have = 0;
            }
            long free = new StatFs(dir(ctx).getPath()).getAvailableBytes();
            // Space is needed only for the remaining bytes; e.g. size 200 MiB with 150 MiB in
            // .part needs 50 + 64 = 114 MiB free.
            if (size > 0 && free < (size - have) + SPACE_MARGIN) {
                listener.onStatus("error:no_space", have, size);
                return;
            }
            // With an unknown size the fetch always runs, resuming from have; when have equals
            // size the network is skipped and verification starts directly.
            if (size <= 0 || have < size) {
                String err = fetch(part, have);
                if (err != null) {
                    listener.onStatus(err, part.length(), size);
                    return;
                }
            }
            if (cancelled) {
                listener.onStatus("cancelled", part.length(), size);
                return;
            }
            // Exact size first, then SHA-256.
            if (size > 0 && part.length() != size) {
                listener.onStatus("error:size", part.length(), size);
                return;
            }
            listener.onStatus("verifying", part.length(), size);
            String got = sha256Of(part);
            // sha256Of returns "" when cancelled, so this check must come before the digest
            // comparison, or a cancel would look like a mismatch and delete the .part.
            if (cancelled) {
                listener.onStatus("cancelled", part.length(), size);
                return;
            }
            // A mismatching file is deleted rather than kept, since resuming from it would keep
            // the same wrong bytes.
            if (!sha256.isEmpty() && !sha256.equals(got)) {
                part.delete();
                listener.onStatus("error:checksum", 0, size);
                return;
            }
            if (f.exists())
                f.delete();
            if (!part.renameTo(f)) {
                listener.onStatus("error:io", 0, size);
                return;
            }
            // .ok is written last, holding the measured digest; only once it exists do status and
            // ensureFromBundle treat the file as cached.
            try (OutputStream out = new FileOutputStream(ok)) {
                out.write(got.getBytes(StandardCharsets.US_ASCII));
            }
            listener.onStatus("ready", f.length(), size);
        } catch (Exception e) {
            // Any other exception reports error:io with the current .part length, leaving .part
            // for a later resume.
            listener.onStatus("error:io", part.length(), size);
        }
    }

    private String fetch(File part, long have) {
        String current = url;
        HttpURLConnection conn = null;
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            try {
                conn = (HttpURLConnection) new URL(current).openConnection();
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setRequestProperty("User-Agent", "Nuki-Android/1 (pronunciation model)");
                // Identity encoding keeps the Range offset and the counted bytes equal to file
                // bytes.
                conn.setRequestProperty("Accept-Encoding", "identity");
                if (have > 0)
                    conn.setRequestProperty("Range", "bytes=" + have + "-");
                int code = conn.getResponseCode();
                if (code >= 300 && code < 400) {
                    String loc = conn.getHeaderField("Location");
                    conn.disconnect();
                    conn = null;
                    if (loc == null)
                        return "error:http";
                    current = new URL(new URL(current), loc).toString();
                    if (!current.startsWith("https://"))
                        return "error:url";
                    continue;
                }
                // 416 means the range start lies past the end; it counts as complete only when the
                // part already equals the expected size.
                if (code == 416 && size > 0 && have == size)
                    return null; // already fully downloaded
                boolean append;
                // 206 appends at have; 200 carries the whole body, so the file is rewritten from
                // zero; a 206 without a requested range falls through to an error.
                if (code == 206 && have > 0)
                    append = true;
                else if (code == 200) {
                    append = false;
                    have = 0; // server ignored Range: restart cleanly
                } else
                    return code == 404 ? "error:not_found" : "error:http";
                return copy(conn.getInputStream(), part, append, have);
            } catch (Exception e) {
                // Exceptions from copy land here too; the cancelled flag tells a deliberate stop
                // from a network failure.
                return cancelled ? "cancelled" : "error:network";
            } finally {
                if (conn != null)
                    conn.disconnect();
            }
        }
        return "error:http";
    }

    /**
     * done starts at have, so progress and the size cap count bytes already on disk; resuming at
     * 40 MiB of 100 MiB, the first report is above 40 MiB. Reports are throttled to one per 250
     * ms, plus a final one.
     */
    private String copy(InputStream in, File part, boolean append, long have) throws Exception {
        byte[] buf = new byte[256 * 1024];
        long done = have, last = 0;
        try (InputStream src = in; OutputStream out = new FileOutputStream(part, append)) {
            int n;
            while ((n = src.read(buf)) > 0) {
                // Checked after the read and before the write, so the buffer just read is dropped.
                if (cancelled)
                    return "cancelled";
                out.write(buf, 0, n);
                done += n;
                // Bytes already written stay in .part; the next run discards that .part because it
                // is longer than size.
                if (size > 0 && done > size)
                    return "error:size";
                long now = SystemClock.elapsedRealtime();
                if (now - last >= 250) {
                    last = now;
                    listener.onStatus("downloading", done, size);
                }
            }
        }
        listener.onStatus("downloading", done, size);
        return null;
    }

    /**
     * Same digest as sha256OfFile, but reports verifying progress every 500 ms against the file
     * length and returns "" when cancelled.
     */
    private String sha256Of(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[1024 * 1024];
        long done = 0, last = 0;
        try (InputStream in = new FileInputStream(f)) {
            int n;
            while ((n = in.read(buf)) > 0) {
                if (cancelled)
                    return "";
                md.update(buf, 0, n);
                done += n;
                long now = SystemClock.elapsedRealtime();
                if (now - last >= 500) {
                    last = now;
                    listener.onStatus("verifying", done, f.length());
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest())
            sb.append(String.format(Locale.ROOT, "%02x", b));
        return sb.toString();
    }
}
