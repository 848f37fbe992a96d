// Stand-in for Firebase App Check (com.google.firebase.appcheck.FirebaseAppCheck) and its
// attestation server; Firebase is not served here. One instance per app: it keeps the installed
// provider and the last token, reuses that token while it is valid unless a refresh is forced,
// and hands each new token to the listeners on the main thread.
package com.google.firebase.appcheck;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirebaseAppCheck {

    public interface AppCheckListener {
        void onAppCheckTokenChanged(AppCheckToken token);
    }

    private static final Map<FirebaseApp, FirebaseAppCheck> INSTANCES = new WeakHashMap<>();

    private final FirebaseApp app;
    private final List<AppCheckListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private AppCheckProvider provider;
    private AppCheckToken cached;

    private FirebaseAppCheck(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseAppCheck getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static synchronized FirebaseAppCheck getInstance(FirebaseApp app) {
        return INSTANCES.computeIfAbsent(app, FirebaseAppCheck::new);
    }

    public synchronized void installAppCheckProviderFactory(
            AppCheckProviderFactory factory, boolean isTokenAutoRefreshEnabled) {
        // isTokenAutoRefreshEnabled is ignored: the library then refreshes the token in the
        // background before it expires, while this stub gets a new one only when getAppCheckToken
        // asks.
        provider = factory.create(app);
        cached = null;
    }

    public void addAppCheckListener(AppCheckListener listener) {
        listeners.add(listener);
    }

    public void removeAppCheckListener(AppCheckListener listener) {
        listeners.remove(listener);
    }

    public synchronized Task<AppCheckToken> getAppCheckToken(boolean forceRefresh) {
        if (provider == null) {
            return Tasks.forException(new IllegalStateException("No AppCheckProvider installed."));
        }
        if (!forceRefresh && cached != null && System.currentTimeMillis() < cached.getExpireTimeMillis()) {
            return Tasks.forResult(cached);
        }
        Task<AppCheckToken> task = provider.getToken();
        task.addOnSuccessListener(Runnable::run, token -> {
            synchronized (this) {
                cached = token;
            }
            for (AppCheckListener l : listeners) main.post(() -> l.onAppCheckTokenChanged(token));
        });
        return task;
    }
}
