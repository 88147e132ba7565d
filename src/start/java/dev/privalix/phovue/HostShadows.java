package dev.privalix.phovue;

import android.app.LocaleManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.LocaleList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLocaleManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowService;

/**
 * The host's part that needs shadows (see AppHost.kt): the inference process's death, started
 * services actually running (Robolectric only records them), a network callback hearing of the
 * current network when it registers, and per-app languages taking effect.
 */
public final class HostShadows {
    private HostShadows() {}

    /**
     * Process.killProcess ends the inference process, the only one this app kills; code of
     * InferenceService, which runs in that process, sees that process's pid.
     */
    @Implements(android.os.Process.class)
    public static class Process extends ShadowProcess {
        @Implementation
        protected static void killProcess(int pid) {
            InferenceProcess.kill();
        }

        @Implementation
        protected static int myPid() {
            boolean inference = StackWalker.getInstance().walk(frames -> frames.anyMatch(frame -> frame.getClassName().startsWith(InferenceService.class.getName())));
            return inference ? InferenceProcess.pid() : ShadowProcess.myPid();
        }
    }

    /** startService and stopService reach the app's own services, as Android runs them. */
    @Implements(className = "android.app.ContextImpl")
    public static class Context extends ShadowContextImpl {
        @Implementation
        protected ComponentName startService(Intent intent) {
            ComponentName name = super.startService(intent);
            Services.start(intent);
            return name;
        }

        @Implementation
        protected ComponentName startForegroundService(Intent intent) {
            ComponentName name = super.startForegroundService(intent);
            Services.start(intent);
            return name;
        }

        @Implementation
        protected boolean stopService(Intent intent) {
            boolean stopped = super.stopService(intent);
            Services.stop(intent.getComponent());
            return stopped;
        }
    }

    /** stopSelf ends the service. */
    @Implements(Service.class)
    public static class SelfStopping extends ShadowService {
        @RealObject private Service service;

        @Implementation
        protected void stopSelf() {
            super.stopSelf();
            Services.stopped(service);
        }
    }

    /** A registered network callback hears of the current network at once, as on a device. */
    @Implements(ConnectivityManager.class)
    public static class DeviceNetwork extends ShadowConnectivityManager {
        @Implementation
        protected void registerNetworkCallback(NetworkRequest request, ConnectivityManager.NetworkCallback callback) {
            super.registerNetworkCallback(request, callback);
            announce(request, callback);
        }

        @Implementation
        protected void registerDefaultNetworkCallback(ConnectivityManager.NetworkCallback callback) {
            super.registerDefaultNetworkCallback(callback);
            announce(null, callback);
        }

        private void announce(NetworkRequest request, ConnectivityManager.NetworkCallback callback) {
            Network network = getActiveNetwork();
            NetworkCapabilities capabilities = network == null ? null : getNetworkCapabilities(network);
            if (capabilities == null || (request != null && !request.canBeSatisfiedBy(capabilities))) return;
            callback.onAvailable(network);
            callback.onCapabilitiesChanged(network, capabilities);
        }
    }

    /** Per-app languages are applied to the app, as the system does when they change. */
    @Implements(value = LocaleManager.class, minSdk = 33)
    public static class Locales extends ShadowLocaleManager {
        @Implementation
        protected void setApplicationLocales(String packageName, LocaleList locales) {
            super.setApplicationLocales(packageName, locales);
            AppLocales.apply(locales);
        }
    }
}
