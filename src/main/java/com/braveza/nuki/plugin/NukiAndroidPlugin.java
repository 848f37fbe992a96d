/*
 * Bridges a Godot game to Android services: Firebase App Check tokens, Sign in with Google through
 * Credential Manager, coarse location with reverse geocoding, microphone permission, speech
 * recognition and language-model management, a text-to-speech voice probe, haptics, display
 * refresh rate, per-app locale, Play Billing and the on-device pronunciation engine in PronBridge.
 * Most script-facing methods post their work to the UI thread and return at once, and their
 * outcomes come back later as Godot signals. Callbacks from libraries and worker threads are
 * routed onto the main looper through the handler and mainExecutor. Stale asynchronous work is
 * filtered with counters (appCheckSeq, speechSession, speechAttempt) and instance checks
 * (ttsProbe, signInCancel), and posted callbacks are also removed. Speech recognition and
 * pronunciation capture share the microphone, so starting either one interrupts the other, and
 * pausing interrupts both.
 */
package com.braveza.nuki.plugin;

import android.Manifest;
import android.app.Activity;
import android.app.LocaleManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.VibrationEffect.Composition;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.speech.ModelDownloadListener;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognitionSupport;
import android.speech.RecognitionSupportCallback;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.appcheck.AppCheckToken;
import com.google.firebase.appcheck.FirebaseAppCheck;
import com.google.firebase.appcheck.debug.DebugAppCheckProviderFactory;
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONObject;

public class NukiAndroidPlugin extends GodotPlugin {

    private static final String TAG = "NukiAndroid";
    /**
     * Request codes passed to requestPermissions. onMainRequestPermissionsResult routes each
     * answer by this code, so the two values must stay distinct.
     */
    private static final int REQ_MIC = 7301;
    private static final int REQ_GEO = 7302;
    /**
     * Minimum spacing between speech_rms emissions. onRmsChanged drops any reading that arrives
     * sooner than this after the last emitted one.
     */
    private static final long RMS_INTERVAL_MS = 66; // ~15 Hz
    /**
     * Error codes defined by the plugin are negative, so they never collide with the platform's
     * positive SpeechRecognizer error constants. speechErrorLabel maps both kinds to text.
     */
    private static final int SPEECH_ERR_UNAVAILABLE = -1;
    private static final int SPEECH_ERR_CREATE = -2;
    private static final int SPEECH_ERR_START = -3;
    private static final int SPEECH_ERR_INTERRUPTED = -4;
    /**
     * Wait between cancelling the recognizer and calling startListening. pron_start reuses the
     * same wait before it opens a capture after interrupting STT.
     */
    private static final long SPEECH_START_DELAY_MS = 280;
    /**
     * Limits applied by cleanHints: at most 20 distinct hints, each cut to 100 characters.
     */
    private static final int MAX_BIASING = 20;
    private static final int MAX_BIASING_CHARS = 100;
    /**
     * If the TTS engine never reports init within this window, the timeout posted by probeTts ends
     * the probe with state error.
     */
    private static final long TTS_PROBE_TIMEOUT_MS = 8000;

    /**
     * Formatted with the Firebase app's persistence key to name the SharedPreferences file that
     * the debug provider reads. DEBUG_SECRET_KEY is the entry inside that file.
     */
    private static final String DEBUG_PREFS_TEMPLATE =
        "com.google.firebase.appcheck.debug.store.%s";
    private static final String DEBUG_SECRET_KEY =
        "com.google.firebase.appcheck.debug.DEBUG_SECRET";
    /**
     * Number of retries after the first failed token request, so one fetch makes at most four
     * requests.
     */
    private static final int APP_CHECK_MAX_RETRIES = 3;

    /**
     * The payload is a status string shaped as '<provider>:ok', '<provider>:pending',
     * '<provider>:error:<detail>' or 'config:error:<detail>', where provider is debug or
     * integrity.
     */
    private final SignalInfo sigAppCheckChanged = new SignalInfo(
        "app_check_changed", String.class);
    /**
     * The arguments are ID token, account id, display name and error code. On success the error is
     * empty; on failure the first three are empty and only the code is set.
     */
    private final SignalInfo sigSignIn = new SignalInfo(
        "google_sign_in_result",
        String.class, String.class, String.class, String.class);
    /**
     * Carries the JSON string that NukiPlayBilling hands to the callback given in billing().
     */
    private final SignalInfo sigPlayPurchase = new SignalInfo(
        "play_purchase", String.class);
    /**
     * True when RECORD_AUDIO is granted. False when it is denied or when no activity is available
     * to ask.
     */
    private final SignalInfo sigMicPermission = new SignalInfo(
        "mic_permission_result", Boolean.class);
    /**
     * The arguments are country code, admin area, display label and error. The error is empty only
     * on success, and success requires a two-letter country code.
     */
    private final SignalInfo sigGeo = new SignalInfo(
        "geo_region_result",
        String.class, String.class, String.class, String.class);
    /**
     * The arguments are the best hypothesis, every non-empty hypothesis in recognizer order, and
     * one confidence per hypothesis, with -1 where the recognizer gave no score.
     */
    private final SignalInfo sigSpeechResult = new SignalInfo(
        "speech_result", String.class, String[].class, float[].class);
    /**
     * First non-blank partial hypothesis, trimmed.
     */
    private final SignalInfo sigSpeechPartial = new SignalInfo(
        "speech_partial", String.class);
    /**
     * Raw rmsdB value from the recognizer, throttled to one value per RMS_INTERVAL_MS.
     */
    private final SignalInfo sigSpeechRms = new SignalInfo(
        "speech_rms", Float.class);
    /**
     * Numeric code (a platform constant or a negative plugin code) and the Spanish text produced
     * by speechErrorLabel.
     */
    private final SignalInfo sigSpeechError = new SignalInfo(
        "speech_error", Integer.class, String.class);
    /**
     * The arguments are language tag, status and a detail. Status is installed, pending,
     * downloadable, online_only, unsupported, unavailable, error or unknown. The detail is the
     * engine kind, an error code or text, or the SDK level.
     */
    private final SignalInfo sigSpeechSupport = new SignalInfo(
        "speech_support_result",
        String.class, String.class, String.class);
    /**
     * The arguments are language tag, status and an integer. Status is progress, success,
     * scheduled, requested, unsupported or error. The integer is a percentage or an error code,
     * depending on the status.
     */
    private final SignalInfo sigSpeechDownload = new SignalInfo(
        "speech_download_status",
        String.class, String.class, Integer.class);
    /**
     * Emitted by finishTtsProbe with the final probe state.
     */
    private final SignalInfo sigTtsStatus = new SignalInfo(
        "tts_status", String.class);
    /**
     * Names the install route that openTtsInstall managed to open: installer, store, web, settings
     * or none.
     */
    private final SignalInfo sigTtsInstall = new SignalInfo(
        "tts_install_result", String.class);
    /**
     * The five pron_* signals are emitted only through the PronBridge.Emitter built in the
     * constructor.
     */
    private final SignalInfo sigPronDownload = new SignalInfo(
        "pron_download_status",
        String.class, Integer.class, Integer.class);
    private final SignalInfo sigPronEngine = new SignalInfo(
        "pron_engine_status", String.class, String.class);
    private final SignalInfo sigPronCapture = new SignalInfo(
        "pron_capture_status", String.class);
    private final SignalInfo sigPronLevel = new SignalInfo(
        "pron_level", Float.class);
    private final SignalInfo sigPronResult = new SignalInfo(
        "pron_result", String.class, int[].class, float[].class);

    /**
     * Handler on the main looper. Delayed work is posted with speechToken or ttsToken, so each
     * group can be dropped with removeCallbacksAndMessages without touching the other.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Delivers Firebase, Credential Manager and speech-model callbacks on the main thread, where
     * the plain, non-volatile fields below are read and written.
     */
    private final Executor mainExecutor = main::post;
    /**
     * Single worker thread for location callbacks and the blocking pre-33 geocoder, which keeps
     * both off the UI thread. Results go back to main through emitGeo.
     */
    private final Executor geoExecutor = Executors.newSingleThreadExecutor();
    /**
     * Token that groups the delayed startListening calls, so stopSpeech and startSpeech can remove
     * a pending start.
     */
    private final Object speechToken = new Object();
    /**
     * Token for the TTS probe timeout, removed by finishTtsProbe.
     */
    private final Object ttsToken = new Object();
    /**
     * Pronunciation engine. It is created once in the constructor and released in onMainDestroy.
     */
    private final PronBridge pron;

    // ---- App Check / auth state (todo tocado desde main thread) ----
    private volatile String appCheckToken = "";
    /**
     * Expiry of appCheckToken in wall-clock epoch milliseconds. The value 0 means no token has
     * been received yet, so every expiry test treats it as expired.
     */
    private volatile long appCheckExpireMs = 0;
    /**
     * Last status emitted through app_check_changed. It is volatile because app_check_status reads
     * it from the Godot thread.
     */
    private volatile String appCheckStatus = "unconfigured";
    /**
     * Set to debug or integrity during configuration and used as the prefix of every later status.
     */
    private String appCheckProvider = "none";
    /**
     * Becomes true only after both the provider factory and the listener are installed. Later
     * configure calls then skip setup.
     */
    private boolean appCheckInstalled = false;
    /**
     * True from fetchAppCheck until its request sequence ends, so configure and
     * get_app_check_token do not start a second fetch meanwhile.
     */
    private boolean appCheckFetching = false;
    /**
     * Generation counter. Each fetch takes a new value, and callbacks or scheduled retries that
     * carry an older value return without effect.
     */
    private int appCheckSeq = 0;
    /**
     * Kept as a field so onMainDestroy removes the same listener instance that configure added.
     */
    private final FirebaseAppCheck.AppCheckListener appCheckListener = this::onAppCheckToken;

    /**
     * Default client id taken from configure. google_sign_in uses it when it is called with a
     * blank id.
     */
    private volatile String webClientId = "";
    /**
     * Non-null while a Credential Manager request is outstanding. A second sign-in made meanwhile
     * is answered with busy.
     */
    private CancellationSignal signInCancel = null;

    // ---- Speech state (todo tocado desde main thread) ----
    // Dos motores posibles: SpeechRecognizer normal o on-device. speechEngine
    // refleja cuál quedó ACTIVO de verdad tras un fallback, no solo el pedido.
    private SpeechRecognizer recognizer = null;
    /**
     * True only when the current recognizer was actually created as on-device. ensureRecognizer
     * compares it with the requested kind to decide whether to reuse the instance.
     */
    private boolean recognizerOnDevice = false;
    /**
     * Bumped by every start and every stop. Callbacks, errors and delayed starts tied to an older
     * session are ignored.
     */
    private int speechSession = 0;
    /**
     * Bumped by every launch, including the on-device fallback relaunch. The listener of the
     * replaced attempt then goes quiet while the session number stays the same.
     */
    private int speechAttempt = 0;
    /**
     * Cleared at the first terminal event of a session (a result or an error), so each session
     * reports at most one of them.
     */
    private boolean speechActive = false;
    /**
     * Uptime of the last emitted speech_rms. It is reset to 0 on start, so the first reading
     * always passes the throttle.
     */
    private long lastRmsMs = 0;
    /**
     * Read by speech_engine from the Godot thread, hence volatile.
     */
    private volatile String speechEngine = "none";

    // Reconocedor dedicado a consultar/descargar modelos de idioma, separado del
    // que se usa para escuchar. Creación perezosa.
    private SpeechRecognizer modelRecognizer = null;
    private int modelPending = 0; // se libera cuando no quedan consultas/descargas pendientes

    // TTS probe state (todo tocado desde main thread)
    private TextToSpeech ttsProbe = null;
    /**
     * One of unknown, probing, ready, no_english, no_engine or error. It stays unknown only until
     * the first probe.
     */
    private volatile String ttsState = "unknown";
    /**
     * Replaced as a whole after each probe. tts_voices_en hands out a clone, so callers cannot
     * change it.
     */
    private volatile String[] ttsVoicesEn = new String[0];
    /**
     * Set when an install screen was opened. onMainResume then runs one re-probe.
     */
    private boolean ttsRecheckOnResume = false;

    /**
     * Cached after the first successful lookup in vibrator().
     */
    private Vibrator vibrator = null;

    /**
     * PronBridge receives a supplier for the application context and an emitter that forwards each
     * of its callbacks to the matching pron_* signal. Ints and floats are boxed so Godot receives
     * objects.
     */
    public NukiAndroidPlugin(Godot godot) {
        super(godot);
        pron = new PronBridge(this::appContext, new PronBridge.Emitter() {
            @Override public void download(String s, int d, int t) {
                emitSignal(sigPronDownload, s, Integer.valueOf(d), Integer.valueOf(t));
            }
            @Override public void engine(String s, String m) {
                emitSignal(sigPronEngine, s, m);
            }
            @Override public void capture(String s) {
                emitSignal(sigPronCapture, s);
            }
            @Override public void level(float dbfs) {
                emitSignal(sigPronLevel, Float.valueOf(dbfs));
            }
            @Override public void result(String json, int[] ids, float[] lp) {
                emitSignal(sigPronResult, json, ids, lp);
            }
        });
    }

    /**
     * Name under which Godot exposes this plugin to scripts.
     */
    @Override public String getPluginName() {
        return "NukiAndroid";
    }

    /**
     * Godot registers the returned signals for this plugin. The set holds all 18 SignalInfo
     * fields, and every emitSignal call in this class uses one of them.
     */
    @Override public Set<SignalInfo> getPluginSignals() {
        return new HashSet<>(Arrays.asList(
            sigAppCheckChanged,
            sigSignIn,
            sigPlayPurchase,
            sigMicPermission,
            sigGeo,
            sigSpeechResult,
            sigSpeechPartial,
            sigSpeechRms,
            sigSpeechError,
            sigSpeechSupport,
            sigSpeechDownload,
            sigTtsStatus,
            sigTtsInstall,
            sigPronDownload,
            sigPronEngine,
            sigPronCapture,
            sigPronLevel,
            sigPronResult));
    }

    /**
     * Prefers the activity and falls back to the plugin context. It always returns the application
     * context, so the result is not tied to an activity's lifetime; null when neither context
     * exists.
     */
    private Context appContext() {
        Activity a = getActivity();
        Context c = a != null ? a : getContext();
        return c == null ? null : c.getApplicationContext();
    }

    /**
     * Reads FLAG_DEBUGGABLE from the application flags. Without a context it returns false, which
     * selects the Play Integrity provider.
     */
    private boolean isDebuggable() {
        Context c = appContext();
        return c != null && (c.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Makes free text fit for logs and signals. Tabs and line breaks become spaces, hex-and-dash
     * runs of 16 or more become [id], remaining runs of 32 or more token characters become
     * [redacted], and a fixed key-prefix pattern becomes [key]. The result is trimmed and cut to
     * 120 characters; null or empty input yields unknown.
     */
    static String sanitize(String raw) {
        if (raw == null) return "unknown";
        // Order matters. The key rule's character class is a subset of the 32-character rule's, so
        // any key-like run of 32 or more characters is already [redacted] and only shorter matches
        // reach the key rule. The brackets inserted by earlier rules also break later runs.
        String s = raw
            .replaceAll("[\\r\\n\\t]+", " ")
            .replaceAll("[0-9a-fA-F-]{16,}", "[id]")
            .replaceAll("[A-Za-z0-9_\\-.]{32,}", "[redacted]")
            .replaceAll("AIza[0-9A-Za-z_\\-]+", "[key]")
            .trim();
        // Input that was only whitespace ends up empty after trim and is reported as unknown, the
        // same as null.
        if (s.isEmpty()) return "unknown";
        return s.length() > 120 ? s.substring(0, 120) : s;
    }

    /**
     * Formats a throwable as 'SimpleName: message', or just the name when the message is null,
     * then runs it through sanitize so statuses and logs carry bounded text.
     */
    private static String errorText(Throwable t) {
        if (t == null) return "unknown";
        String msg = t.getMessage();
        return sanitize(t.getClass().getSimpleName() + (msg == null ? "" : ": " + msg));
    }

    // ---------------------------------------------------------------------
    // App Check (Firebase + Play Integrity en builds no debuggables; provider
    // Debug en builds debuggables, con secreto opcional sembrado).
    // ---------------------------------------------------------------------

    @UsedByGodot
    public void configure(String configJson) {
        // Configuration runs on the UI thread. Failures are never thrown to the caller; they
        // appear only as app_check_changed statuses.
        runOnUiThread(() -> doConfigure(configJson));
    }

    /**
     * Parses the JSON and records the sign-in client id. On the first successful run it creates or
     * reuses the default FirebaseApp, installs the provider factory and the token listener, and
     * starts the first token fetch. Each failure sets a config:error or provider:error status and
     * stops there.
     */
    private void doConfigure(String configJson) {
        Context ctx = appContext();
        if (ctx == null) {
            setAppCheckStatus("config:error:no_context");
            return;
        }

        JSONObject cfg;
        try {
            // Null becomes an empty string, which JSONObject rejects, so a missing config is
            // reported as bad_json.
            cfg = new JSONObject(configJson == null ? "" : configJson);
        } catch (Exception e) {
            setAppCheckStatus("config:error:bad_json");
            return;
        }

        String clientId = cfg.optString("web_client_id", "").trim();
        // The client id is taken even when App Check was installed earlier, so a later configure
        // call can still change it.
        if (!clientId.isEmpty()) webClientId = clientId;

        if (appCheckInstalled) {
            // Idempotente: ya instalado => solo refresca si no hay token,
            // no reinstala providers.
            if (appCheckToken.isEmpty() && !appCheckFetching) fetchAppCheck(false);
            return;
        }

        String projectId = cfg.optString("project_id", "").trim();
        String appId = cfg.optString("app_id", "").trim();
        String apiKey = cfg.optString("api_key", "").trim();
        String debugSecret = cfg.optString("app_check_debug_secret", "").trim();

        FirebaseApp app;
        try {
            // A FirebaseApp already present in the process is reused, and the three id fields are
            // then not required.
            if (FirebaseApp.getApps(ctx).isEmpty()) {
                if (projectId.isEmpty() || appId.isEmpty() || apiKey.isEmpty()) {
                    // Sin config completa: degradacion limpia, sin crear app.
                    setAppCheckStatus("config:error:missing_fields");
                    return;
                }
                FirebaseOptions options = new FirebaseOptions.Builder()
                    .setProjectId(projectId)
                    .setApplicationId(appId)
                    .setApiKey(apiKey)
                    .build();
                app = FirebaseApp.initializeApp(ctx, options);
            } else {
                app = FirebaseApp.getInstance();
            }
        } catch (Exception e) {
            setAppCheckStatus("config:error:" + errorText(e));
            return;
        }

        boolean debuggable = isDebuggable();
        // The provider depends only on the debuggable flag. It is recorded before the try so that
        // error statuses from the install already carry it.
        appCheckProvider = debuggable ? "debug" : "integrity";
        try {
            FirebaseAppCheck appCheck = FirebaseAppCheck.getInstance(app);
            if (debuggable) {
                // El secreto solo se siembra si llegó por configure().
                if (!debugSecret.isEmpty()) {
                    seedDebugSecret(ctx, app.getPersistenceKey(), debugSecret);
                }
                // The second argument turns on automatic token refresh. The refreshed tokens reach
                // onAppCheckToken through the listener added below.
                appCheck.installAppCheckProviderFactory(
                    DebugAppCheckProviderFactory.getInstance(), true);
            } else {
                appCheck.installAppCheckProviderFactory(
                    PlayIntegrityAppCheckProviderFactory.getInstance(), true);
            }
            // appCheckInstalled is set only after the factory and the listener were both added
            // without throwing. After a failure here, a later configure call runs setup again.
            appCheck.addAppCheckListener(appCheckListener);
            appCheckInstalled = true;
            // The log line shows only the provider name and whether a secret was seeded, never the
            // secret itself.
            Log.i(TAG, "App Check " + appCheckProvider + (debuggable && debugSecret.isEmpty()
                ? " (sin secreto sembrado)"
                : ""));
        } catch (Exception e) {
            setAppCheckStatus(appCheckProvider + ":error:" + errorText(e));
            return;
        }

        // The first fetch is not forced, so a token the SDK already holds is accepted.
        fetchAppCheck(false);
    }

    /**
     * Siembra el secreto de la consola Firebase en las prefs del provider debug
     * antes de que arranque su init, para que valide sin tipeo manual en logcat.
     * Solo corre en builds debuggables. El secreto nunca se loguea.
     */
    private static void seedDebugSecret(Context ctx, String persistenceKey, String secret) {
        // The file name includes this FirebaseApp's persistence key, so the secret lands in the
        // store that belongs to this app instance.
        SharedPreferences prefs = ctx.getSharedPreferences(
            String.format(DEBUG_PREFS_TEMPLATE, persistenceKey), Context.MODE_PRIVATE);
        // commit() sincronico: el secreto debe estar escrito antes de
        // installAppCheckProviderFactory.
        prefs.edit().putString(DEBUG_SECRET_KEY, secret).commit();
    }

    /**
     * Shared by the SDK listener and the fetch success path. Null or empty tokens are dropped, so
     * a bad delivery never clears a stored token or changes the status.
     */
    private void onAppCheckToken(AppCheckToken token) {
        // El SDK refresca/entrega el token via listener: el bridge no queda
        // obsoleto aunque haya rotado en background.
        String value = token != null && token.getToken() != null ? token.getToken() : "";
        if (value.isEmpty()) return;
        appCheckToken = value;
        // Expiry is updated together with the token, so get_app_check_token always compares a
        // token against its own expiry time.
        appCheckExpireMs = token.getExpireTimeMillis();
        setAppCheckStatus(appCheckProvider + ":ok");
    }

    /**
     * Starts a new request generation, which makes every retry or callback of an earlier fetch a
     * no-op through the counter. The status shows pending only when no token is held yet, and the
     * first attempt runs at once.
     */
    private void fetchAppCheck(boolean force) {
        if (!appCheckInstalled) return;
        int seq = ++appCheckSeq;
        appCheckFetching = true;
        if (appCheckToken.isEmpty()) setAppCheckStatus(appCheckProvider + ":pending");
        requestAppCheck(seq, force, 0);
    }

    // App Check fetch fallado => reintentos limitados: 3 max con backoff
    // (1s/2s/4s).
    private void requestAppCheck(int seq, boolean force, int attempt) {
        // A failure at attempt 3 ends the sequence. Each earlier failure schedules the next
        // attempt with the shifted delay below.
        if (seq != appCheckSeq) return; // una configuracion/refresh nueva gano
        FirebaseAppCheck appCheck;
        try {
            // Uses the default FirebaseApp's instance. If it cannot be obtained, the fetch ends
            // immediately with an error status and the fetching flag cleared.
            appCheck = FirebaseAppCheck.getInstance();
        } catch (Exception e) {
            appCheckFetching = false;
            setAppCheckStatus(appCheckProvider + ":error:" + errorText(e));
            return;
        }
        // Both listeners run on the main thread through mainExecutor, and each first checks that
        // no newer fetch has started.
        appCheck.getAppCheckToken(force).addOnSuccessListener(mainExecutor, token -> {
            if (seq != appCheckSeq) return;
            appCheckFetching = false;
            onAppCheckToken(token);
        }).addOnFailureListener(mainExecutor, error -> {
            if (seq != appCheckSeq) return;
            String detail = errorText(error);
            Log.w(TAG, "App Check intento " + attempt + ": " + detail);
            if (attempt < APP_CHECK_MAX_RETRIES) {
                // The delay doubles per attempt: attempt 0 waits 1000 ms, attempt 1 waits 2000 ms,
                // attempt 2 waits 1000 << 2 = 4000 ms.
                main.postDelayed(() -> requestAppCheck(seq, force, attempt + 1),
                    1000L << attempt);
            } else {
                appCheckFetching = false;
                // Conserva el ultimo token mientras siga vigente; vencido = sin token.
                if (System.currentTimeMillis() >= appCheckExpireMs) appCheckToken = "";
                setAppCheckStatus(appCheckProvider + ":error:" + detail);
            }
        });
    }

    /**
     * Emits only on a change, so repeated pending or ok statuses from refreshes do not fire the
     * signal again.
     */
    private void setAppCheckStatus(String status) {
        if (status.equals(appCheckStatus)) return;
        appCheckStatus = status;
        emitSignal(sigAppCheckChanged, status);
    }

    @UsedByGodot
    public String get_app_check_token() {
        // El token vigente se lee de memoria. Si esta por vencer (30 s), se pide
        // un refresco de fondo (lo entrega onAppCheckToken); vencido devuelve vacio.
        String token = appCheckToken;
        // With nothing stored there is nothing to refresh, so it returns empty without scheduling
        // a fetch.
        if (token.isEmpty()) return "";
        // Example: with expiry at 100000 ms and now at 75000 ms, the 30 s window has started, so a
        // refresh is scheduled and the still-valid token is returned. At 100000 ms or later, empty
        // is returned.
        if (System.currentTimeMillis() >= appCheckExpireMs - 30_000L) {
            runOnUiThread(() -> {
                // The fetching flag is checked on the UI thread, where it is written. Several
                // calls from Godot in a row therefore queue at most one fetch.
                if (!appCheckFetching) fetchAppCheck(false);
            });
            if (System.currentTimeMillis() >= appCheckExpireMs) return "";
        }
        return token;
    }

    @UsedByGodot
    public void refresh_app_check() {
        // Force-refresh explicito: renueva siempre, sin mirar la vigencia local.
        runOnUiThread(() -> fetchAppCheck(true));
    }

    @UsedByGodot
    public String app_check_status() {
        // Reads the volatile status directly, without a thread hop.
        return appCheckStatus;
    }

    // ---------------------------------------------------------------------
    // Google Sign-In (Credential Manager)
    // ---------------------------------------------------------------------

    @UsedByGodot
    public void google_sign_in(String clientId) {
        // An empty nonce tells startGoogleSignIn to generate a random one.
        runOnUiThread(() -> startGoogleSignIn(clientId, ""));
    }

    @UsedByGodot
    public void google_sign_in_with_nonce(String clientId, String nonce) {
        runOnUiThread(() -> startGoogleSignIn(clientId, nonce));
    }

    /**
     * Every sign-in outcome goes through this single four-argument signal.
     */
    private void emitSignIn(String idToken, String email, String name, String error) {
        emitSignal(sigSignIn, idToken, email, name, error);
    }

    /**
     * Resolves the client id (the argument, else the configured default), requires an activity and
     * no request in flight, then asks Credential Manager for a Sign in with Google credential. The
     * response or error is delivered on the main thread, and each callback clears signInCancel
     * only if it still points to this request.
     */
    private void startGoogleSignIn(String clientId, String nonce) {
        String id = clientId == null ? "" : clientId.trim();
        if (id.isEmpty()) id = webClientId;
        if (id.isEmpty()) {
            emitSignIn("", "", "", "missing_client_id");
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            emitSignIn("", "", "", "no_activity");
            return;
        }
        if (signInCancel != null) {
            emitSignIn("", "", "", "busy");
            return;
        }

        // Option for the Sign in with Google flow, keyed by the resolved client id.
        GetSignInWithGoogleOption.Builder option =
            new GetSignInWithGoogleOption.Builder(id);
        // Sin nonce del caller se genera uno aleatorio.
        option.setNonce(nonce == null || nonce.isEmpty() ? randomNonce() : nonce);

        GetCredentialRequest request = new GetCredentialRequest.Builder()
            .addCredentialOption(option.build())
            .build();

        // The signal is stored before the call, so a sign-in started meanwhile sees busy and
        // onMainDestroy can cancel this request.
        CancellationSignal cancel = new CancellationSignal();
        signInCancel = cancel;
        try {
            CredentialManager.create(activity).getCredentialAsync(
                activity,
                request,
                cancel,
                mainExecutor,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override public void onResult(GetCredentialResponse response) {
                        // The identity check keeps a late callback of an older request from
                        // clearing the marker of a newer one.
                        if (signInCancel == cancel) signInCancel = null;
                        handleCredential(response.getCredential());
                    }

                    @Override public void onError(GetCredentialException e) {
                        if (signInCancel == cancel) signInCancel = null;
                        String code;
                        // Cancellation and the no-credential case map to fixed codes. Any other
                        // failure becomes its sanitized exception text.
                        if (e instanceof GetCredentialCancellationException) {
                            code = "cancelled";
                        } else if (e instanceof NoCredentialException) {
                            code = "no_credentials";
                        } else {
                            code = errorText(e);
                        }
                        Log.w(TAG, "google_sign_in: " + code);
                        emitSignIn("", "", "", code);
                    }
                });
        } catch (Exception e) {
            // A synchronous failure clears the busy marker, so the next call is not refused.
            signInCancel = null;
            emitSignIn("", "", "", errorText(e));
        }
    }

    /**
     * Only a custom credential of the Google ID token type is accepted. Its id (getId) is sent as
     * the email argument, and a null display name becomes empty.
     */
    private void handleCredential(Credential credential) {
        if (credential instanceof CustomCredential
            && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                .equals(credential.getType())) {
            try {
                GoogleIdTokenCredential google =
                    GoogleIdTokenCredential.createFrom(credential.getData());
                String name = google.getDisplayName() == null ? "" : google.getDisplayName();
                emitSignIn(google.getIdToken(), google.getId(), name, "");
            } catch (Exception e) {
                emitSignIn("", "", "", "invalid_token_response");
            }
        } else {
            emitSignIn("", "", "", "unexpected_credential");
        }
    }

    /**
     * 32 random bytes encoded as URL-safe Base64, without padding or line wraps, give a
     * 43-character nonce.
     */
    private static String randomNonce() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes,
            Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    @UsedByGodot
    public void google_sign_out() {
        // Clears Credential Manager state, using the activity when there is one. Without any
        // context it does nothing, and the outcome is only logged, with no signal.
        runOnUiThread(() -> {
            Context ctx = getActivity() != null ? getActivity() : appContext();
            if (ctx == null) return;
            CredentialManager.create(ctx).clearCredentialStateAsync(
                new ClearCredentialStateRequest(),
                new CancellationSignal(),
                mainExecutor,
                new CredentialManagerCallback<Void, ClearCredentialException>() {
                    @Override public void onResult(Void unused) {
                        Log.i(TAG, "google_sign_out ok");
                    }

                    @Override public void onError(ClearCredentialException e) {
                        Log.w(TAG, "google_sign_out: " + errorText(e));
                    }
                });
        });
    }

    // ---------------------------------------------------------------------
    // Geografia aproximada: coarse location + geocoder nativo. Sin permiso
    // concedido, request_coarse_region termina con error "denied".
    // ---------------------------------------------------------------------

    @UsedByGodot
    public boolean has_coarse_location() {
        // Checks ACCESS_COARSE_LOCATION only. Without a context the answer is false.
        Context c = appContext();
        return c != null && c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    }

    @UsedByGodot
    public void request_coarse_region() {
        // With the permission already granted, the lookup starts at once. Otherwise the answer
        // comes back through onMainRequestPermissionsResult under REQ_GEO.
        runOnUiThread(() -> {
            if (has_coarse_location()) {
                fetchCoarseRegion();
                return;
            }
            Activity activity = getActivity();
            if (activity == null) {
                emitGeo("", "", "", "unavailable");
                return;
            }
            activity.requestPermissions(
                new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, REQ_GEO);
        });
    }

    /**
     * Asks for one current location from the network provider when it is enabled, else from the
     * passive provider. The callback runs on geoExecutor and continues in resolveRegion.
     */
    private void fetchCoarseRegion() {
        Context ctx = appContext();
        if (ctx == null) {
            emitGeo("", "", "", "unavailable");
            return;
        }
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            emitGeo("", "", "", "unavailable");
            return;
        }
        String provider = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            ? LocationManager.NETWORK_PROVIDER
            : LocationManager.PASSIVE_PROVIDER;
        try {
            // Proveedor de red o pasivo: no enciende GPS.
            lm.getCurrentLocation(provider, null, geoExecutor,
                loc -> resolveRegion(ctx, lm, provider, loc));
        } catch (SecurityException e) {
            // A revoked permission shows up here as SecurityException and is reported as denied
            // rather than unavailable.
            emitGeo("", "", "", "denied");
        } catch (Exception e) {
            emitGeo("", "", "", "unavailable");
        }
    }

    /**
     * Runs on geoExecutor. A null current fix falls back to the provider's last known location,
     * and with neither the result is no_fix. The first geocoder address then goes to emitAddress.
     */
    private void resolveRegion(Context ctx, LocationManager lm, String provider, Location loc) {
        Location fix = loc;
        if (fix == null) {
            try {
                fix = lm.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                emitGeo("", "", "", "denied");
                return;
            }
        }
        if (fix == null) {
            emitGeo("", "", "", "no_fix");
            return;
        }
        double lat = fix.getLatitude();
        double lon = fix.getLongitude();
        // Geocoder text follows the device's default locale. That affects the admin-area name but
        // not the two-letter country code.
        Geocoder geo = new Geocoder(ctx, Locale.getDefault());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 geocoding is asynchronous with a listener. Either way, only one result
            // is requested.
            geo.getFromLocation(lat, lon, 1, new Geocoder.GeocodeListener() {
                @Override public void onGeocode(List<Address> addresses) {
                    emitAddress(addresses);
                }

                @Override public void onError(String errorMessage) {
                    emitGeo("", "", "", "unavailable");
                }
            });
            return;
        }
        // API < 33: el geocoder es bloqueante; por eso corre en el worker y rebota
        // a main. Solo en dispositivos viejos (Android 12 e inferiores).
        geoExecutor.execute(() -> {
            try {
                @SuppressWarnings("deprecation")
                List<Address> list = geo.getFromLocation(lat, lon, 1);
                emitAddress(list);
            } catch (Exception e) {
                emitGeo("", "", "", "unavailable");
            }
        });
    }

    /**
     * Uses the first address only when its country code, trimmed and upper-cased, has two letters.
     * The label is the admin area, or the country code when the admin area is empty, and both text
     * fields are cut to 40 characters. Example: code 'mx' with an empty admin area yields MX,
     * empty, MX.
     */
    private void emitAddress(List<Address> addresses) {
        if (addresses == null || addresses.isEmpty()) {
            emitGeo("", "", "", "unavailable");
            return;
        }
        Address a = addresses.get(0);
        String country = a.getCountryCode() == null ? "" : a.getCountryCode().trim().toUpperCase(Locale.US);
        String admin = a.getAdminArea() == null ? "" : a.getAdminArea().trim();
        if (country.length() != 2) {
            emitGeo("", "", "", "unavailable");
            return;
        }
        String shown = admin.isEmpty() ? country : admin;
        emitGeo(country, clip(admin, 40), clip(shown, 40), "");
    }

    /**
     * Removes every @ before trimming and cutting, so a returned value never contains that
     * character. Null becomes empty.
     */
    private static String clip(String value, int max) {
        if (value == null) return "";
        String clean = value.replace("@", "").trim();
        return clean.length() <= max ? clean : clean.substring(0, max);
    }

    // Emite SIEMPRE en main thread.
    private void emitGeo(String country, String admin, String label, String error) {
        // Nulls become empty strings, so Godot always receives four strings.
        String c = country == null ? "" : country;
        String a = admin == null ? "" : admin;
        String l = label == null ? "" : label;
        String e = error == null ? "" : error;
        // Results may arrive on geoExecutor or on the geocoder's listener thread. Those are posted
        // to main, while callers already on main emit directly.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> emitSignal(sigGeo, c, a, l, e));
        } else {
            emitSignal(sigGeo, c, a, l, e);
        }
    }

    // ---------------------------------------------------------------------
    // Microfono: gate explicito antes de cualquier escucha STT.
    // ---------------------------------------------------------------------

    @UsedByGodot
    public boolean has_mic_permission() {
        // Checks RECORD_AUDIO only. Without a context the answer is false.
        Context c = appContext();
        return c != null && c.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED;
    }

    @UsedByGodot
    public void request_mic_permission() {
        // An existing grant answers true at once, and a missing activity answers false. Otherwise
        // the system dialog's answer arrives through onMainRequestPermissionsResult.
        runOnUiThread(() -> {
            if (has_mic_permission()) {
                emitSignal(sigMicPermission, Boolean.TRUE);
                return;
            }
            Activity activity = getActivity();
            if (activity == null) {
                emitSignal(sigMicPermission, Boolean.FALSE);
                return;
            }
            // El resultado llega por onMainRequestPermissionsResult.
            activity.requestPermissions(
                new String[] { Manifest.permission.RECORD_AUDIO }, REQ_MIC);
        });
    }

    /**
     * Only the first grant result is read, since each request asks for a single permission. An
     * empty array, as for a cancelled request, counts as denied.
     */
    @Override
    public void onMainRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = grantResults != null
            && grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == REQ_MIC) {
            emitSignal(sigMicPermission, Boolean.valueOf(granted));
        } else if (requestCode == REQ_GEO) {
            // A grant under REQ_GEO continues straight into the location lookup that
            // request_coarse_region was waiting for.
            if (granted) fetchCoarseRegion();
            else emitGeo("", "", "", "denied");
        }
    }

    // ---------------------------------------------------------------------
    // STT async con SpeechRecognizer + RecognitionListener (sin UI de
    // RecognizerIntent). Motor on-device si el caller lo pide y el dispositivo
    // lo reporta disponible; si no, el reconocedor de Google o el del sistema.
    // ---------------------------------------------------------------------

    @UsedByGodot
    public boolean speech_is_available() {
        // True if any of three routes works: the system recognition service seen from the
        // application context, the same check from the activity, or one of the fixed recognition
        // service components found by googleRecognizer.
        Context c = appContext();
        if (c == null) return false;
        Activity a = getActivity();
        return SpeechRecognizer.isRecognitionAvailable(c)
            || (a != null && SpeechRecognizer.isRecognitionAvailable(a))
            || googleRecognizer(c) != null;
    }

    @UsedByGodot
    public void speech_start(String langTag, boolean preferOffline, int maxResults) {
        // Plain start, with no on-device requirement and no biasing hints.
        runOnUiThread(() -> startSpeech(langTag, preferOffline, maxResults, false, null));
    }

    @UsedByGodot
    public void speech_start_ex(
            String langTag, boolean preferOffline, int maxResults,
            boolean onDeviceOnly, String[] hints) {
        // Hints are cleaned on the calling thread, before the hop to the UI thread.
        ArrayList<String> bias = cleanHints(hints);
        runOnUiThread(() -> startSpeech(
            langTag, preferOffline, maxResults, onDeviceOnly, bias));
    }

    @UsedByGodot
    public boolean speech_on_device_available() {
        Context c = appContext();
        if (c == null) return false;
        // Exceptions from the platform check are treated as not available.
        try {
            return SpeechRecognizer.isOnDeviceRecognitionAvailable(c);
        } catch (Exception e) {
            return false;
        }
    }

    // Motor que quedó ACTIVO en el último arranque ("on_device", "offline_fallback",
    // "default" o "none"). Tras un fallback refleja el motor real, no el argumento
    // onDeviceOnly que haya mandado el caller.
    @UsedByGodot
    public String speech_engine() {
        return speechEngine;
    }

    @UsedByGodot
    public void speech_stop() {
        // Stopping bumps the session, so any result or error still on its way is dropped and no
        // signal is emitted.
        runOnUiThread(this::stopSpeech);
    }

    /**
     * Blank or null becomes en-US, and underscores become hyphens, so es_AR turns into es-AR.
     */
    static String normLang(String langTag) {
        return langTag == null || langTag.trim().isEmpty() ? "en-US" : langTag.trim().replace('_', '-');
    }

    /**
     * Collapses and trims whitespace in each hint, skips nulls and blanks, cuts each hint to 100
     * characters, removes duplicates while keeping first-seen order, and stops once 20 distinct
     * hints are held. A null array gives an empty list.
     */
    static ArrayList<String> cleanHints(String[] hints) {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        if (hints == null) return new ArrayList<>();
        for (String h : hints) {
            if (h == null) continue;
            String s = h.replaceAll("\\s+", " ").trim();
            if (s.isEmpty()) continue;
            // Truncation happens before the duplicate check, so two long hints that share their
            // first 100 characters count as one.
            set.add(s.length() > MAX_BIASING_CHARS ? s.substring(0, MAX_BIASING_CHARS) : s);
            if (set.size() >= MAX_BIASING) break;
        }
        return new ArrayList<>(set);
    }

    /**
     * Always opens a new session first: a new session number, the live flag set, and any pending
     * delayed start removed. Even an early-exit error therefore belongs to the new session and is
     * emitted.
     */
    private void startSpeech(String langTag, boolean preferOffline, int maxResults,
                             boolean onDeviceOnly, ArrayList<String> hints) {
        pron.cancel("interrupted");
        // Si la captura de pronunciación estaba activa, se corta para liberar el mic.
        int session = ++speechSession;
        speechActive = true;
        main.removeCallbacksAndMessages(speechToken);
        lastRmsMs = 0;
        Activity activity = getActivity();
        if (!has_mic_permission()) {
            // Permission is checked after the session is opened, so a missing permission is
            // reported through speech_error.
            emitSpeechError(session, SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
            return;
        }
        // On-device is used only when it is both requested and reported available. Otherwise the
        // availability of the normal recognizer decides.
        boolean onDevice = onDeviceOnly && speech_on_device_available();
        if (activity == null || (!onDevice && !speech_is_available())) {
            emitSpeechError(session, SPEECH_ERR_UNAVAILABLE);
            return;
        }
        String lang = normLang(langTag);
        // maxResults of 0 or less means 5, and larger requests are capped at 10, so 15 becomes 10.
        int max = maxResults <= 0 ? 5 : Math.min(maxResults, 10);
        // preferOffline is forced on when the caller asked for on-device only. This also covers
        // the case where the on-device engine turned out to be unavailable.
        launchSpeech(session, activity, onDevice, onDeviceOnly, lang, max,
            preferOffline || onDeviceOnly, hints);
    }

    // También es el camino del fallback: un on-device sin el idioma (error 12/13)
    // relanza con el reconocedor normal y EXTRA_PREFER_OFFLINE.
    private void launchSpeech(int session, Activity activity, boolean onDevice,
                              boolean onDeviceOnly, String lang, int max,
                              boolean preferOffline, ArrayList<String> hints) {
        // If the on-device recognizer cannot be created, usingOnDevice stays false and a normal
        // recognizer is created instead, so that launch gets no language fallback.
        SpeechRecognizer created = ensureRecognizer(activity, onDevice);
        boolean usingOnDevice = onDevice && created != null;
        if (created == null && onDevice) {
            // El on-device no pudo crearse: se usa el reconocedor normal.
            created = ensureRecognizer(activity, false);
        }
        SpeechRecognizer rec = created;
        if (rec == null) {
            speechEngine = "none";
            emitSpeechError(session, SPEECH_ERR_CREATE);
            return;
        }
        // Fallback solo si el on-device quedó activo y luego falla con
        // ERROR_LANGUAGE_*.
        speechEngine = usingOnDevice ? "on_device"
            : onDeviceOnly ? "offline_fallback" : "default";
        // Example: with onDeviceOnly true and a successful creation, the engine is on_device. A
        // later language error relaunches with onDevice false, onDeviceOnly true and preferOffline
        // true, which gives offline_fallback and a null fallback, so at most one relaunch happens.
        Runnable fallback = usingOnDevice
            ? () -> {
                if (!speechLive(session)) return;
                Log.i(TAG, "on-device sin " + lang + ": reconocedor normal con EXTRA_PREFER_OFFLINE");
                launchSpeech(session, activity, false, true, lang, max, true, hints);
            }
            : null;
        // A fresh attempt number makes the listener of any earlier launch inert, even within the
        // same session.
        int attempt = ++speechAttempt;
        rec.setRecognitionListener(listener(session, attempt, fallback));
        // Free-form dictation in the normalized language, with partial results on and the clamped
        // result count.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, max);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.getPackageName());
        intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, preferOffline);
        // Silence thresholds in milliseconds: 1.8 s of silence completes the input, 1.4 s may
        // complete it, and 0.4 s is the minimum input length.
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1800L);
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1400L);
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 400L);
        // Biasing: el extra es API 33+; en versiones previas no se manda y el
        // dictado sigue igual.
        if (hints != null && !hints.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.putStringArrayListExtra(
                RecognizerIntent.EXTRA_BIASING_STRINGS, new ArrayList<>(hints));
        }
        // Cancels whatever the reused recognizer was doing before the delayed start. Errors from
        // that cancel are ignored.
        try {
            rec.cancel();
        } catch (Exception ignored) {
        }
        // postAtTime con token: un stop/release bumpea speechSession y remueve los
        // callbacks del token, así el start pendiente no se ejecuta.
        main.postAtTime(() -> {
            // The delayed start runs only if no stop, restart, fallback or recognizer replacement
            // happened during the wait. Otherwise it is dropped without a signal.
            if (session != speechSession || attempt != speechAttempt || rec != recognizer) return;
            try {
                rec.startListening(intent);
            } catch (Exception e) {
                Log.w(TAG, "startListening falló: " + errorText(e));
                // A throwing startListening is reported as plugin code -3.
                emitSpeechError(session, SPEECH_ERR_START);
            }
        }, speechToken, SystemClock.uptimeMillis() + SPEECH_START_DELAY_MS);
    }

    // Si cambia el tipo de motor pedido (on-device o normal), el reconocedor
    // anterior se destruye y se crea uno nuevo.
    private SpeechRecognizer ensureRecognizer(Activity activity, boolean onDevice) {
        // Reuses the current instance only when it matches the requested kind. A change of kind
        // cancels and destroys the old instance first.
        if (recognizer != null && recognizerOnDevice == onDevice) return recognizer;
        if (recognizer != null) {
            try { recognizer.cancel(); } catch (Exception ignored) {}
            try { recognizer.destroy(); } catch (Exception ignored) {}
            recognizer = null;
        }
        if (onDevice) {
            try {
                recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(activity);
            } catch (Exception e) {
                Log.w(TAG, "createOnDeviceSpeechRecognizer: " + errorText(e));
                recognizer = null;
            }
        } else {
            recognizer = createRecognizer(activity);
        }
        // Stays false when an on-device request failed and left recognizer null.
        recognizerOnDevice = onDevice && recognizer != null;
        return recognizer;
    }

    /**
     * Ends the session without emitting anything. The session bump and the cleared flag silence
     * every listener callback, and the pending delayed start is removed before the recognizer is
     * stopped and cancelled. The recognizer itself is kept for reuse.
     */
    private void stopSpeech() {
        speechSession++;
        speechActive = false;
        main.removeCallbacksAndMessages(speechToken);
        if (recognizer == null) return;
        try {
            recognizer.stopListening();
        } catch (Exception ignored) {
        }
        try {
            recognizer.cancel();
        } catch (Exception ignored) {
        }
    }

    /**
     * Full teardown used on destroy: stop, then destroy the recognizer and drop the reference.
     */
    private void releaseSpeech() {
        stopSpeech();
        if (recognizer != null) {
            try {
                recognizer.destroy();
            } catch (Exception ignored) {
            }
            recognizer = null;
        }
    }

    /**
     * A session is live only while it is the current one and has not yet delivered a result or an
     * error.
     */
    private boolean speechLive(int session) {
        return session == speechSession && speechActive;
    }

    /**
     * Errors for a stale or already finished session are dropped. Otherwise the session is closed
     * before emitting, so at most one terminal signal goes out.
     */
    private void emitSpeechError(int session, int code) {
        if (!speechLive(session)) return;
        speechActive = false;
        emitSignal(sigSpeechError, Integer.valueOf(code), speechErrorLabel(code));
    }

    /**
     * Each listener is bound to one session and one attempt. Callbacks from a recognizer that has
     * since been relaunched, stopped or restarted are ignored through live().
     */
    private RecognitionListener listener(int session, int attempt, Runnable fallback) {
        return new RecognitionListener() {
            private boolean live() {
                return attempt == speechAttempt && speechLive(session);
            }

            @Override public void onReadyForSpeech(Bundle params) {
            }

            @Override public void onBeginningOfSpeech() {
            }

            // Throttle example: readings at 0, 40 and 70 ms emit at 0 and 70, because 40 ms is
            // under the 66 ms gap.
            @Override public void onRmsChanged(float rmsdB) {
                if (!live()) return;
                long now = SystemClock.uptimeMillis();
                if (now - lastRmsMs < RMS_INTERVAL_MS) return;
                lastRmsMs = now;
                emitSignal(sigSpeechRms, Float.valueOf(rmsdB));
            }

            @Override public void onBufferReceived(byte[] buffer) {
            }

            @Override public void onEndOfSpeech() {
            }

            @Override public void onPartialResults(Bundle partialResults) {
                // Emits only the first non-blank hypothesis, trimmed. Partial results do not close
                // the session.
                if (!live() || partialResults == null) return;
                List<String> list = partialResults.getStringArrayList(
                    SpeechRecognizer.RESULTS_RECOGNITION);
                if (list == null) return;
                for (String s : list) {
                    if (s != null && !s.trim().isEmpty()) {
                        emitSignal(sigSpeechPartial, s.trim());
                        break;
                    }
                }
            }

            @Override public void onEvent(int eventType, Bundle params) {
            }

            // Language errors from an on-device launch go to the fallback and keep the session
            // open. Every other error cleans up the recognizer as below and then closes the
            // session.
            @Override public void onError(int error) {
                if (!live()) return;
                Log.w(TAG, "onError: " + speechErrorLabel(error) + " (" + error + ")");
                // Solo los errores de idioma del on-device se reintentan por el
                // fallback (fallback != null solo cuando el motor era on-device).
                // NO_MATCH y SPEECH_TIMEOUT siguen al reporte normal de abajo.
                if (fallback != null
                    && (error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
                        || error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE)) {
                    fallback.run();
                    return;
                }
                // ERROR_CLIENT: el reconocedor se descarta y se recrea en el próximo
                // arranque. RECOGNIZER_BUSY: se cancela. Luego se reporta el error.
                if (error == SpeechRecognizer.ERROR_CLIENT) {
                    try {
                        if (recognizer != null) recognizer.destroy();
                    } catch (Exception ignored) {
                    }
                    recognizer = null;
                } else {
                    try {
                        if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY && recognizer != null) {
                            recognizer.cancel();
                        }
                    } catch (Exception ignored) {
                    }
                }
                emitSpeechError(session, error);
            }

            // Keeps confidence aligned with each surviving text. Example: texts ["", "hola",
            // "ola"] with scores [0.1, 0.8, 0.5] give ["hola", "ola"] and [0.8, 0.5]; when the
            // score array is missing or shorter, the missing entries become -1.
            @Override public void onResults(Bundle results) {
                if (!live()) return;
                List<String> raw = results == null ? null
                    : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                float[] rawScores = results == null ? null
                    : results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
                List<String> texts = new ArrayList<>();
                List<Float> scores = new ArrayList<>();
                if (raw != null) {
                    for (int i = 0; i < raw.size(); i++) {
                        String s = raw.get(i) == null ? "" : raw.get(i).trim();
                        if (s.isEmpty()) continue;
                        texts.add(s);
                        scores.add(Float.valueOf(
                            rawScores != null && i < rawScores.length ? rawScores[i] : -1f));
                    }
                }
                if (texts.isEmpty()) {
                    // Resultado sin hipótesis: se reporta como NO_MATCH para no dejar
                    // la escucha abierta.
                    emitSpeechError(session, SpeechRecognizer.ERROR_NO_MATCH);
                    return;
                }
                float[] conf = new float[scores.size()];
                for (int i = 0; i < conf.length; i++) conf[i] = scores.get(i).floatValue();
                // The session is closed before emitting, so later callbacks for it are ignored.
                speechActive = false;
                emitSignal(sigSpeechResult, texts.get(0), texts.toArray(new String[0]), conf);
            }
        };
    }

    private SpeechRecognizer createRecognizer(Activity host) {
        // Prefiere el servicio de Google si está instalado; si no, el reconocedor
        // por defecto y, como último recurso, el on-device.
        ComponentName google = googleRecognizer(host);
        if (google != null) {
            try {
                return SpeechRecognizer.createSpeechRecognizer(host, google);
            } catch (Exception ignored) {
            }
        }
        // If every step of the chain fails, the result is null. launchSpeech reports that as -2,
        // and checkSupport and downloadModel report it as no recognizer.
        try {
            return SpeechRecognizer.createSpeechRecognizer(host);
        } catch (Exception e) {
            try {
                return SpeechRecognizer.createOnDeviceSpeechRecognizer(host);
            } catch (Exception ignored) {
                return null;
            }
        }
    }

    /**
     * Returns the first of two fixed recognition service components that the package manager
     * resolves for the RecognitionService interface, or null when neither is installed. The array
     * order sets the preference.
     */
    private static ComponentName googleRecognizer(Context c) {
        ComponentName[] candidates = new ComponentName[] {
            new ComponentName(
                "com.google.android.googlequicksearchbox",
                "com.google.android.voicesearch.serviceapi.GoogleRecognitionService"),
            new ComponentName(
                "com.google.android.tts",
                "com.google.android.apps.speech.tts.googletts.service."
                    + "GoogleTtsRecognitionService")
        };
        PackageManager pm = c.getPackageManager();
        for (ComponentName name : candidates) {
            Intent q = new Intent(RecognitionService.SERVICE_INTERFACE).setComponent(name);
            if (!pm.queryIntentServices(q, 0).isEmpty()) return name;
        }
        return null;
    }

    /**
     * Spanish user-facing text for both the negative plugin codes and the platform codes. Any
     * other value gets generic text with the number, for example 99 gives 'Error de reconocimiento
     * (99).'.
     */
    static String speechErrorLabel(int code) {
        switch (code) {
            case SPEECH_ERR_UNAVAILABLE:
                return "STT no disponible. Instalá Google app o activá reconocimiento de voz.";
            case SPEECH_ERR_CREATE:
                return "No se pudo crear el reconocedor de voz.";
            case SPEECH_ERR_START:
                return "No se pudo iniciar la escucha.";
            case SPEECH_ERR_INTERRUPTED:
                return "Escucha interrumpida.";
            case SpeechRecognizer.ERROR_AUDIO:
                return "Error de audio del micrófono.";
            case SpeechRecognizer.ERROR_CLIENT:
                return "Error del cliente de voz.";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "Permiso de micrófono denegado.";
            case SpeechRecognizer.ERROR_NETWORK:
                return "Sin conexión (el STT de Google necesita red).";
            case SpeechRecognizer.ERROR_SERVER:
                return "Error del servidor de voz.";
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return "Tiempo de red agotado.";
            case SpeechRecognizer.ERROR_NO_MATCH:
                return "No se entendió lo dicho.";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "El reconocedor está ocupado. Esperá un momento.";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "No se detectó voz.";
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
                return "El reconocedor no tiene este idioma.";
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
                return "Falta descargar el idioma del reconocedor.";
            default:
                return "Error de reconocimiento (" + code + ").";
        }
    }

    // ---------------------------------------------------------------------
    // Modelos de idioma: consultar soporte (instalado / pendiente / descargable /
    // solo online) y disparar la descarga. API 33+.
    // ---------------------------------------------------------------------

    @UsedByGodot
    public void speech_support(String langTag) {
        // The language is normalized before the hop. Below API 33 the answer is status unknown
        // with detail api_<level>, for example api_31.
        String lang = normLang(langTag);
        runOnUiThread(() -> {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                emitSignal(sigSpeechSupport, lang, "unknown", "api_" + Build.VERSION.SDK_INT);
                return;
            }
            checkSupport(lang);
        });
    }

    @UsedByGodot
    public void speech_download(String langTag) {
        // Below API 33 the download is reported as unsupported without touching any recognizer.
        String lang = normLang(langTag);
        runOnUiThread(() -> {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                emitSignal(sigSpeechDownload, lang, "unsupported", Integer.valueOf(0));
                return;
            }
            downloadModel(lang);
        });
    }

    /**
     * checkRecognitionSupport and triggerModelDownload both receive this minimal intent, carrying
     * only the free-form model and the language.
     */
    private Intent modelIntent(String lang) {
        // Intent mínimo: modelo free_form + idioma.
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
        return i;
    }

    // Reconocedor dedicado a gestionar modelos (perezoso). Prefiere el on-device;
    // si no está disponible o no puede crearse, cae a createRecognizer.
    private SpeechRecognizer modelRecognizer() {
        // Created on first use and shared by concurrent queries and downloads. modelDone destroys
        // it once the last of them finishes.
        if (modelRecognizer != null) return modelRecognizer;
        Activity a = getActivity();
        if (a == null) return null;
        boolean onDevice = speech_on_device_available();
        if (onDevice) {
            try {
                modelRecognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(a);
            } catch (Exception ignored) {
                modelRecognizer = null;
            }
        }
        if (modelRecognizer == null) modelRecognizer = createRecognizer(a);
        return modelRecognizer;
    }

    /**
     * Reported alongside support results, derived from the on-device availability check at query
     * time.
     */
    private String modelKind() {
        return speech_on_device_available() ? "on_device" : "default";
    }

    /**
     * Decrements the pending count without going below zero, and destroys the shared recognizer
     * once nothing is pending. Each query or download must call it exactly once when it ends.
     */
    private void modelDone() {
        modelPending = Math.max(0, modelPending - 1);
        if (modelPending <= 0 && modelRecognizer != null) {
            try {
                modelRecognizer.destroy();
            } catch (Exception ignored) {
            }
            modelRecognizer = null;
        }
    }

    // Compara etiquetas completas (es_ES == es-ES), no substrings; un pedido
    // regional también acepta el idioma base de la lista.
    private static boolean hasLang(List<String> list, String lang) {
        // Example: a request for es-AR matches list entries es-AR, es_AR or es, but not es-ES. A
        // request for es matches only es.
        if (list == null) return false;
        String want = lang.toLowerCase(Locale.ROOT);
        String base = want.contains("-") ? want.substring(0, want.indexOf('-')) : want;
        for (String s : list) {
            if (s == null) continue;
            String got = s.trim().replace('_', '-').toLowerCase(Locale.ROOT);
            if (got.equals(want) || got.equals(base)) return true;
        }
        return false;
    }

    /**
     * Status precedence is installed, then pending download, then downloadable on device, then
     * online only, else unsupported. The first list that contains the language decides.
     */
    private void checkSupport(String lang) {
        SpeechRecognizer rec = modelRecognizer();
        if (rec == null) {
            emitSignal(sigSpeechSupport, lang, "unavailable", "no_recognizer");
            return;
        }
        final String kind = modelKind();
        // Counted before the call, so the catch block and both callbacks can balance it through
        // modelDone.
        modelPending++;
        try {
            rec.checkRecognitionSupport(modelIntent(lang), mainExecutor, new RecognitionSupportCallback() {
                @Override public void onSupportResult(RecognitionSupport s) {
                    String status;
                    if (hasLang(s.getInstalledOnDeviceLanguages(), lang)) {
                        status = "installed";
                    } else if (hasLang(s.getPendingOnDeviceLanguages(), lang)) {
                        status = "pending";
                    } else if (hasLang(s.getSupportedOnDeviceLanguages(), lang)) {
                        status = "downloadable";
                    } else if (hasLang(s.getOnlineLanguages(), lang)) {
                        status = "online_only";
                    } else {
                        status = "unsupported";
                    }
                    modelDone();
                    emitSignal(sigSpeechSupport, lang, status, kind);
                }

                @Override public void onError(int error) {
                    modelDone();
                    emitSignal(sigSpeechSupport, lang, "error", "code_" + error);
                }
            });
        } catch (Exception e) {
            modelDone();
            emitSignal(sigSpeechSupport, lang, "error", errorText(e));
        }
    }

    // Con API 34+ hay callback de progreso; antes solo se despacha el pedido y se
    // informa "requested" sin más detalle.
    private void downloadModel(String lang) {
        // On API 34 and above, the listener below balances modelPending when the download ends. On
        // API 33 the request is fire-and-forget, so the count is released at once and the status
        // is only requested.
        SpeechRecognizer rec = modelRecognizer();
        if (rec == null) {
            emitSignal(sigSpeechDownload, lang, "error", Integer.valueOf(SPEECH_ERR_CREATE));
            return;
        }
        modelPending++;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                rec.triggerModelDownload(modelIntent(lang), mainExecutor, downloadListener(lang));
            } else {
                rec.triggerModelDownload(modelIntent(lang));
                modelDone();
                emitSignal(sigSpeechDownload, lang, "requested", Integer.valueOf(0));
            }
        } catch (Exception e) {
            Log.w(TAG, "triggerModelDownload: " + errorText(e));
            modelDone();
            emitSignal(sigSpeechDownload, lang, "error", Integer.valueOf(SPEECH_ERR_START));
        }
    }

    private ModelDownloadListener downloadListener(String lang) {
        return new ModelDownloadListener() {
            // Progress is clamped to 0..100 and does not release the pending count. Only success,
            // scheduled or error end the download.
            @Override public void onProgress(int completedPercent) {
                emitSignal(sigSpeechDownload, lang, "progress",
                    Integer.valueOf(Math.max(0, Math.min(100, completedPercent))));
            }

            @Override public void onSuccess() {
                modelDone();
                emitSignal(sigSpeechDownload, lang, "success", Integer.valueOf(100));
            }

            @Override public void onScheduled() {
                modelDone();
                emitSignal(sigSpeechDownload, lang, "scheduled", Integer.valueOf(0));
            }

            @Override public void onError(int error) {
                modelDone();
                emitSignal(sigSpeechDownload, lang, "error", Integer.valueOf(error));
            }
        };
    }

    // ---------------------------------------------------------------------
    // TTS: sondeo real de las voces en inglés instaladas (no asumir).
    // ---------------------------------------------------------------------

    @UsedByGodot
    public boolean tts_available() {
        // An engine exists when some service answers the TTS service intent. Exceptions count as
        // no engine.
        Context c = appContext();
        if (c == null) return false;
        try {
            Intent q = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
            return !c.getPackageManager().queryIntentServices(q, 0).isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    @UsedByGodot
    public String[] tts_voices_en() {
        // A call while the state is unknown starts a probe but returns the current, still empty,
        // list. The real list is ready once tts_status fires.
        if ("unknown".equals(ttsState)) runOnUiThread(this::probeTts);
        return ttsVoicesEn.clone();
    }

    @UsedByGodot
    public String tts_state() {
        return ttsState;
    }

    @UsedByGodot
    public void tts_refresh() {
        runOnUiThread(this::probeTts);
    }

    @UsedByGodot
    public void open_tts_install() {
        runOnUiThread(this::openTtsInstall);
    }

    /**
     * Creates a temporary TextToSpeech only to list installed English voices, then shuts it down.
     * Only one probe runs at a time, and it ends through finishTtsProbe on init, timeout or
     * failure.
     */
    private void probeTts() {
        if (ttsProbe != null) return; // ya sondeando
        Context c = appContext();
        if (c == null || !tts_available()) {
            ttsVoicesEn = new String[0];
            finishTtsProbe(null, c == null ? "error" : "no_engine");
            return;
        }
        ttsState = "probing";
        // The one-element array lets the init callback reach the instance while it is still being
        // constructed. The callback is reposted to main, so onTtsInit runs after ttsProbe has been
        // set.
        TextToSpeech[] holder = new TextToSpeech[1];
        try {
            holder[0] = new TextToSpeech(c, status ->
                main.post(() -> onTtsInit(holder[0], status)));
        } catch (Exception e) {
            Log.w(TAG, "TextToSpeech: " + errorText(e));
            finishTtsProbe(null, "error");
            return;
        }
        ttsProbe = holder[0];
        // Timeout del probe (servicios de TTS problemáticos no devuelven INIT nunca).
        main.postAtTime(
            () -> {
                // The timeout acts only if this probe is still the current one.
                if (ttsProbe == holder[0]) finishTtsProbe(holder[0], "error");
            },
            ttsToken,
            SystemClock.uptimeMillis() + TTS_PROBE_TIMEOUT_MS);
    }

    /**
     * Keeps English voices that are installed, skipping those flagged as not installed. Each entry
     * is the language tag, '|', the voice name, plus '|net' when the voice needs a network, for
     * example en-US|<name>|net. The list is sorted.
     */
    private void onTtsInit(TextToSpeech tts, int status) {
        if (tts == null || tts != ttsProbe) return; // timeout o re-probe ya resueltos
        List<String> out = new ArrayList<>();
        if (status == TextToSpeech.SUCCESS) {
            try {
                Set<Voice> voices = tts.getVoices();
                if (voices != null) {
                    for (Voice v : voices) {
                        Locale l = v.getLocale();
                        if (l == null || !"en".equals(l.getLanguage())) continue;
                        Set<String> f = v.getFeatures();
                        if (f != null && f.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) {
                            continue; // disponible para descargar != instalada
                        }
                        out.add(l.toLanguageTag() + "|" + v.getName()
                            + (v.isNetworkConnectionRequired() ? "|net" : ""));
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "getVoices: " + errorText(e));
            }
            // Some engines return no usable voice list. Then en-US being available at
            // LANG_AVAILABLE or better yields the single entry en-US|default.
            if (out.isEmpty()) {
                try {
                    if (tts.isLanguageAvailable(Locale.US) >= TextToSpeech.LANG_AVAILABLE) {
                        out.add("en-US|default");
                    }
                } catch (Exception ignored) {
                }
            }
        }
        Collections.sort(out);
        ttsVoicesEn = out.toArray(new String[0]);
        // The state is error when init failed, no_english when nothing was found, and ready
        // otherwise.
        finishTtsProbe(tts, status != TextToSpeech.SUCCESS
            ? "error" : out.isEmpty() ? "no_english" : "ready");
    }

    /**
     * Removes the timeout, shuts the instance down, and clears ttsProbe when it refers to this
     * instance or when none was created. Then it publishes the state.
     */
    private void finishTtsProbe(TextToSpeech tts, String state) {
        main.removeCallbacksAndMessages(ttsToken);
        if (tts != null) {
            try {
                tts.shutdown();
            } catch (Exception ignored) {
            }
        }
        if (tts == null || tts == ttsProbe) ttsProbe = null;
        ttsState = state;
        emitSignal(sigTtsStatus, state);
    }

    /**
     * Tries install routes in order and stops at the first one that starts an activity: the
     * engine's install-data screen (only if an engine exists), a store app link, a store web page,
     * then the TTS settings screen.
     */
    private void openTtsInstall() {
        Activity a = getActivity();
        if (a == null) {
            ttsRecheckOnResume = false;
            emitSignal(sigTtsInstall, "none");
            return;
        }
        String target = "none";
        if (tts_available()
            && tryStart(a, new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA))) {
            target = "installer";
        } else if (tryStart(a, new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.google.android.tts")))) {
            target = "store";
        } else if (tryStart(a, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts")))) {
            target = "web";
        } else if (tryStart(a, new Intent("com.android.settings.TTS_SETTINGS"))) {
            target = "settings";
        }
        // Any route that opened arms a single re-probe for when the app resumes.
        ttsRecheckOnResume = !"none".equals(target);
        emitSignal(sigTtsInstall, target);
    }

    /**
     * A missing handler or a permission failure quietly yields false. Other failures are also
     * false but are logged.
     */
    private static boolean tryStart(Activity a, Intent i) {
        try {
            a.startActivity(i);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        } catch (Exception e) {
            Log.w(TAG, "startActivity: " + errorText(e));
            return false;
        }
    }

    // ---------------------------------------------------------------------
    // Haptica y tasa de refresco.
    // ---------------------------------------------------------------------

    private Vibrator vibrator() {
        // VibratorManager is tried first, and the plain Vibrator service is the fallback. A
        // missing context leaves the cache empty, so a later call tries again.
        if (vibrator == null) {
            Context c = appContext();
            if (c == null) return null;
            VibratorManager vm = c.getSystemService(VibratorManager.class);
            vibrator = vm != null ? vm.getDefaultVibrator() : c.getSystemService(Vibrator.class);
        }
        return vibrator;
    }

    @UsedByGodot
    public void vibrate(int ms, int amplitude) {
        runOnUiThread(() -> {
            Vibrator v = vibrator();
            if (v == null || !v.hasVibrator()) return; // sin motor: silencio
            // Example: ms of 0 becomes 1 and 9000 becomes 5000. Amplitude -1 means the device
            // default, 0 becomes 1 and 300 becomes 255.
            int duration = Math.max(1, Math.min(ms, 5000));
            int amp = amplitude < 0 ? VibrationEffect.DEFAULT_AMPLITUDE
                : Math.max(1, Math.min(amplitude, 255));
            try {
                v.vibrate(VibrationEffect.createOneShot(duration, amp));
            } catch (Exception e) {
                Log.w(TAG, "vibrate: " + errorText(e));
            }
        });
    }

    @UsedByGodot
    public float set_refresh_rate(float hz) {
        // Display modes are read on the calling thread, and the window change is posted to the UI
        // thread. The returned rate is the one chosen here, even before the window is updated.
        Activity a = getActivity();
        Display d = a != null ? a.getDisplay() : null;
        if (d == null) {
            Log.w(TAG, "set_refresh_rate: sin activity/display");
            return 0f;
        }
        int modeId = 0;
        float chosen = 0f;
        StringBuilder seen = new StringBuilder();
        // The first mode within 1 Hz of the request wins: a request of 90 picks a 90.0 Hz mode but
        // not an 88 Hz one. A request of 0 or less skips the search and leaves id and rate at 0,
        // which clears the window preference.
        if (hz > 0f) {
            for (Display.Mode m : d.getSupportedModes()) {
                seen.append(m.getModeId()).append('@').append(m.getRefreshRate()).append(' ');
                if (Math.abs(m.getRefreshRate() - hz) < 1f) {
                    modeId = m.getModeId();
                    chosen = m.getRefreshRate();
                    break;
                }
            }
            // Without a matching mode, the last alternative rate of the current mode within 1 Hz
            // of the request is used as preferredRefreshRate, and the mode id stays 0.
            if (modeId == 0) {
                // Sin modo exacto: buscar la tasa entre las alternativas del modo
                // actual; se aplica por preferredRefreshRate.
                for (float r : d.getMode().getAlternativeRefreshRates()) {
                    if (Math.abs(r - hz) < 1f) chosen = r;
                }
            }
        }
        final int id = modeId;
        final float rate = chosen;
        runOnUiThread(() -> {
            Window window = a.getWindow();
            if (window == null) return;
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.preferredDisplayModeId = id; // 0 = sin preferencia (suelta la tasa)
            lp.preferredRefreshRate = rate; // 0 = sin preferencia
            window.setAttributes(lp);
            // Surfaces also get the requested rate, with a non-positive request sent as 0.
            setSurfaceFrameRate(window.getDecorView(), hz);
        });
        // seen lists only the modes visited before the match stopped the loop.
        Log.i(TAG, "set_refresh_rate: " + chosen + " Hz modo=" + modeId
            + " (" + seen + ")");
        return chosen;
    }

    // Recorre la jerarquía y fija la tasa en cada SurfaceView válido.
    private void setSurfaceFrameRate(View v, float hz) {
        // Walks the view tree depth-first. Only SurfaceViews with a valid surface are changed, and
        // a setFrameRate failure is logged per surface without stopping the walk.
        if (v instanceof SurfaceView) {
            Surface s = ((SurfaceView) v).getHolder().getSurface();
            if (s != null && s.isValid()) {
                try {
                    s.setFrameRate(Math.max(0f, hz), Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE,
                        Surface.CHANGE_FRAME_RATE_ALWAYS);
                    Log.i(TAG, "set_refresh_rate: SurfaceView a " + hz + " Hz");
                } catch (Exception e) {
                    Log.w(TAG, "setFrameRate: " + errorText(e));
                }
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) setSurfaceFrameRate(g.getChildAt(i), hz);
        }
    }

    @UsedByGodot
    public void haptic(String kind) {
        // The kind is trimmed and lower-cased with the default locale. Null becomes empty, which
        // falls into the unknown case.
        runOnUiThread(() -> playHaptic(kind == null ? "" : kind.trim().toLowerCase()));
    }

    private void playHaptic(String kind) {
        // Composición de primitivas si el vibrador las soporta; si no, waveform
        // de respaldo.
        switch (kind) {
            // Each case passes primitives with their delays for the composed effect, plus timings
            // and amplitudes for the waveform fallback. In the waveform, entries pair up by index
            // and amplitude 0 means silence.
            case "tap": case "select": case "tick":
                compose(new int[] { Composition.PRIMITIVE_TICK }, new int[] { 0 },
                    new long[] { 0, 10 }, new int[] { 90, 90 });
                break;
            case "map_move": case "move":
                compose(new int[] { Composition.PRIMITIVE_LOW_TICK }, new int[] { 0 },
                    new long[] { 0, 8 }, new int[] { 60, 60 });
                break;
            case "land": case "thud":
                compose(new int[] { Composition.PRIMITIVE_THUD }, new int[] { 0 },
                    new long[] { 0, 18 }, new int[] { 140, 140 });
                break;
            // Fallback example: timings {0, 18, 42, 28} with amplitudes {0, 180, 0, 140} play 18
            // ms at 180, then 42 ms off, then 28 ms at 140.
            case "correct": case "correct_0": case "success": case "confirm":
                compose(new int[] { Composition.PRIMITIVE_CLICK, Composition.PRIMITIVE_TICK },
                    new int[] { 0, 40 }, new long[] { 0, 18, 42, 28 }, new int[] { 0, 180, 0, 140 });
                break;
            case "correct_1":
                compose(new int[] { Composition.PRIMITIVE_CLICK, Composition.PRIMITIVE_CLICK },
                    new int[] { 0, 55 }, new long[] { 0, 14, 48, 22 }, new int[] { 0, 170, 0, 170 });
                break;
            case "correct_2":
                compose(new int[] { Composition.PRIMITIVE_QUICK_RISE, Composition.PRIMITIVE_CLICK },
                    new int[] { 0, 30 }, new long[] { 0, 12, 30, 36 }, new int[] { 0, 120, 0, 200 });
                break;
            case "wrong": case "wrong_0": case "error": case "reject":
                compose(new int[] { Composition.PRIMITIVE_THUD }, new int[] { 0 },
                    new long[] { 0, 42, 55, 18 }, new int[] { 0, 160, 0, 80 });
                break;
            case "wrong_1":
                compose(new int[] { Composition.PRIMITIVE_TICK, Composition.PRIMITIVE_TICK },
                    new int[] { 0, 70 }, new long[] { 0, 16, 60, 16 }, new int[] { 0, 120, 0, 120 });
                break;
            case "wrong_2":
                compose(new int[] { Composition.PRIMITIVE_THUD }, new int[] { 0 },
                    new long[] { 0, 28 }, new int[] { 0, 150 });
                break;
            case "enter_world": case "enter":
                compose(new int[] { Composition.PRIMITIVE_THUD, Composition.PRIMITIVE_CLICK },
                    new int[] { 0, 50 }, new long[] { 0, 22, 36, 48 }, new int[] { 0, 160, 0, 220 });
                break;
            default:
                // Unknown kinds are logged through sanitize and produce no vibration.
                Log.w(TAG, "haptic desconocido: " + sanitize(kind));
                break;
        }
    }

    // Composición de primitivas con validación previa y fallback a waveform.
    private void compose(int[] primitives, int[] delays, long[] timings, int[] amps) {
        // The composition is used only when the vibrator supports every primitive. The first
        // primitive starts at once, and each later one waits its delay in milliseconds at full
        // scale. If composition is unsupported or throws, the waveform plays once (repeat index
        // -1).
        Vibrator v = vibrator();
        if (v == null || !v.hasVibrator()) return;
        boolean composed = false;
        if (v.areAllPrimitivesSupported(primitives)) {
            try {
                VibrationEffect.Composition c = VibrationEffect.startComposition();
                for (int i = 0; i < primitives.length; i++) {
                    if (i == 0) c.addPrimitive(primitives[i]);
                    else c.addPrimitive(primitives[i], 1.0f, i < delays.length ? delays[i] : 0);
                }
                v.vibrate(c.compose());
                composed = true;
            } catch (Exception ignored) {
            }
        }
        if (!composed) {
            try {
                v.vibrate(VibrationEffect.createWaveform(timings, amps, -1));
            } catch (Exception ignored) {
            }
        }
    }

    @UsedByGodot
    public String get_debug_info() {
        // Snapshot of environment and plugin state as JSON. If a step throws, the keys written
        // before it are still returned.
        JSONObject o = new JSONObject();
        try {
            Context c = appContext();
            o.put("sdk_int", Build.VERSION.SDK_INT);
            o.put("debuggable", isDebuggable());
            o.put("app_check_provider", appCheckProvider);
            o.put("app_check_status", appCheckStatus);
            long vc = 0;
            String vn = "";
            if (c != null) {
                PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
                vc = pi.getLongVersionCode();
                vn = pi.versionName == null ? "" : pi.versionName;
            }
            o.put("version_code", vc);
            o.put("version_name", vn);
            o.put("speech_available", speech_is_available());
            o.put("speech_on_device", speech_on_device_available());
            o.put("speech_engine", speechEngine);
            o.put("mic_permission", has_mic_permission());
            o.put("tts_engine", tts_available());
            o.put("tts_state", ttsState);
            o.put("font_scale", font_scale());
            o.put("app_locale", app_locale());
            // adpf_ready is always written as false.
            o.put("adpf_ready", false);
        } catch (Exception e) {
            Log.w(TAG, "get_debug_info: " + errorText(e));
        }
        return o.toString();
    }

    // ---------------------------------------------------------------------
    // Font scale + locale nativo de la app.
    // ---------------------------------------------------------------------

    // Escala de fuente del sistema (Ajustes > Accesibilidad).
    @UsedByGodot
    public float font_scale() {
        // Returns 1.0 without an activity.
        Activity a = getActivity();
        if (a == null) return 1.0f;
        return a.getResources().getConfiguration().fontScale;
    }

    // BCP-47 del locale efectivo de la app; "es" si no hay ninguno.
    @UsedByGodot
    public String app_locale() {
        // From API 33 it uses the per-app locale list and keeps the default locale when that list
        // is empty. Older versions take the first configuration locale.
        Activity a = getActivity();
        Locale locale = Locale.getDefault();
        if (a != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                LocaleManager manager = a.getSystemService(LocaleManager.class);
                if (manager != null) {
                    LocaleList list = manager.getApplicationLocales();
                    if (list != null && !list.isEmpty()) locale = list.get(0);
                }
            } else {
                LocaleList list = a.getResources().getConfiguration().getLocales();
                locale = list.get(0);
            }
        }
        return locale != null ? locale.toLanguageTag() : "es";
    }

    // API 33+. Solo acepta es/en (o vacío para volver al locale del sistema).
    // Devuelve true si pidió el cambio al sistema.
    @UsedByGodot
    public boolean set_app_locale(String tag) {
        // Accepts only es or en, either bare or with a subtag after a hyphen: en-GB passes, es_ES
        // and fr fail. An empty tag clears the per-app locale.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false;
        Activity a = getActivity();
        if (a == null) return false;
        LocaleManager manager = a.getSystemService(LocaleManager.class);
        if (manager == null) return false;
        String clean = tag == null ? "" : tag.trim();
        if (clean.isEmpty()) {
            manager.setApplicationLocales(LocaleList.getEmptyLocaleList());
            return true;
        }
        if (!(clean.equals("es") || clean.equals("en")
            || clean.startsWith("es-") || clean.startsWith("en-"))) return false;
        manager.setApplicationLocales(LocaleList.forLanguageTags(clean));
        return true;
    }

    // ---------------------------------------------------------------------
    // Pronunciación on-device (PronBridge).
    // ---------------------------------------------------------------------

    @UsedByGodot
    public boolean pron_supported() {
        // Delegates to PronBridge's static support check.
        return PronBridge.supported();
    }

    @UsedByGodot
    public String pron_model_status(String file, String sha256, int sizeBytes) {
        // Runs on the calling thread without a UI hop.
        return pron.modelStatus(file, sha256, sizeBytes);
    }

    @UsedByGodot
    public void pron_download(String url, String file, String sha256, int sizeBytes, boolean allowMetered) {
        // Download, cancel, delete and load are forwarded on the calling thread. Unload, start,
        // stop, cancel and WAV scoring hop to the UI thread first.
        pron.download(url, file, sha256, sizeBytes, allowMetered);
    }

    @UsedByGodot
    public void pron_download_cancel() {
        pron.cancelDownload();
    }

    @UsedByGodot
    public void pron_delete_model(String file) {
        pron.deleteModel(file);
    }

    @UsedByGodot
    public void pron_load(String file, String sha256, int sizeBytes, int[] allowedIds, int threads) {
        pron.load(file, sha256, sizeBytes, allowedIds, threads);
    }

    @UsedByGodot
    public void pron_unload() {
        runOnUiThread(pron::unload);
    }

    @UsedByGodot
    public String pron_engine_state() {
        return pron.engineState();
    }

    @UsedByGodot
    public void pron_start(int maxMs, int endSilenceMs, int noSpeechMs) {
        // Without microphone permission, any capture is cancelled and a failure JSON goes out on
        // pron_result with empty arrays.
        runOnUiThread(() -> {
            if (!has_mic_permission()) {
                pron.cancel("permission");
                emitSignal(sigPronResult,
                    "{\"ok\":false,\"error\":\"permission\"}",
                    new int[0], new float[0]);
                return;
            }
            // Si había una escucha STT viva, se corta con error de interrupción y
            // se espera un poco antes de abrir la captura.
            boolean hadSpeech = speechActive || speechLive(speechSession);
            if (hadSpeech) {
                emitSpeechError(speechSession, SPEECH_ERR_INTERRUPTED);
                stopSpeech();
                // The capture opens after the same wait as a delayed speech start.
                main.postDelayed(() -> pron.start(maxMs, endSilenceMs, noSpeechMs), SPEECH_START_DELAY_MS);
            } else {
                pron.start(maxMs, endSilenceMs, noSpeechMs);
            }
        });
    }

    @UsedByGodot
    public void pron_stop() {
        runOnUiThread(pron::stop);
    }

    @UsedByGodot
    public void pron_cancel() {
        runOnUiThread(() -> pron.cancel("cancelled"));
    }

    // Puntúa un WAV de disco.
    @UsedByGodot
    public void pron_score_wav(String path) {
        // Scores an existing WAV file through PronBridge on the UI thread.
        runOnUiThread(() -> pron.scoreWav(path));
    }

    // ---------------------------------------------------------------------
    // Play Billing: resultados por la señal play_purchase.
    // ---------------------------------------------------------------------

    private NukiPlayBilling playBilling;

    /**
     * Created on first use. Its callback forwards each JSON string as play_purchase.
     */
    private NukiPlayBilling billing() {
        if (playBilling == null) {
            playBilling = new NukiPlayBilling(json -> emitSignal(sigPlayPurchase, json));
        }
        return playBilling;
    }

    @UsedByGodot
    public void billing_connect() {
        // Both billing calls run on the UI thread and pass the activity current at that moment.
        runOnUiThread(() -> billing().connect(getActivity()));
    }

    @UsedByGodot
    public void billing_buy(String basePlanId) {
        runOnUiThread(() -> billing().buy(
            getActivity(), basePlanId == null ? "" : basePlanId));
    }

    // Al pausar se corta la captura de pronunciación y la escucha STT viva, con
    // error de interrupción.
    @Override public void onMainPause() {
        // Closing with -4 before stopSpeech matters, because after the session bump the error
        // would no longer count as live and would be dropped.
        runOnUiThread(() -> {
            pron.cancel("interrupted");
            if (speechLive(speechSession)) {
                emitSpeechError(speechSession, SPEECH_ERR_INTERRUPTED);
                stopSpeech();
            }
        });
    }

    @Override public void onMainResume() {
        runOnUiThread(() -> {
            // Re-probes only after an install screen was opened, and only once per opening.
            if (!ttsRecheckOnResume) return;
            ttsRecheckOnResume = false;
            probeTts(); // instalar se hace fuera de la app: recargar al volver
        });
    }

    /**
     * Teardown order is billing, sign-in, App Check listener, pron, listening recognizer, model
     * recognizer, TTS probe. Removing all main callbacks last drops pending speech starts, App Check
     * retries and the TTS timeout.
     */
    @Override public void onMainDestroy() {
        if (playBilling != null) playBilling.end();
        if (signInCancel != null) signInCancel.cancel();
        signInCancel = null;
        // The listener was added only when appCheckInstalled became true, so removal is skipped
        // otherwise.
        if (appCheckInstalled) FirebaseAppCheck.getInstance().removeAppCheckListener(appCheckListener);
        pron.release();
        releaseSpeech();
        if (modelRecognizer != null) {
            try {
                modelRecognizer.destroy();
            } catch (Exception ignored) {
            }
            modelRecognizer = null;
        }
        if (ttsProbe != null) {
            try {
                ttsProbe.shutdown();
            } catch (Exception ignored) {
            }
            ttsProbe = null;
        }
        main.removeCallbacksAndMessages(null);
    }

    // Datos de entorno: identificador de hardware y estado térmico (-1 sin activity).

    @UsedByGodot
    public String gpu_renderer() {
        // Returns Build.HARDWARE, the board hardware name, or empty when it is null.
        return Build.HARDWARE == null ? "" : Build.HARDWARE;
    }

    @UsedByGodot
    public int thermal_status() {
        // Returns PowerManager's current thermal status constant, or -1 when there is no activity
        // or no power service.
        Activity activity = getActivity();
        if (activity == null) {
            return -1;
        }
        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (power == null) {
            return -1;
        }
        return power.getCurrentThermalStatus();
    }
}
