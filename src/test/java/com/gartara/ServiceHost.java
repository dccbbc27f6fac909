/*
 * A Robolectric shadow of the context implementation that plays the host for LocationService only;
 * intents for any other component go straight to the default ShadowContextImpl behaviour. All
 * state is static and shared by every context. running holds the one live controller, held records
 * whether any binding asked for auto-create, and bindings lists the connections to notify. clear
 * must run between tests so this state does not carry over. Connect and disconnect callbacks are
 * posted to the main looper, so a test sees them only after it runs that looper.
 */
package com.gartara;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.gartara.services.LocationService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part for LocationService, which Robolectric records but never runs: a start creates the
 * service if it is not running and hands it the command; a stop destroys it unless a binding made with
 * BIND_AUTO_CREATE holds it; a binding is connected while the service runs and dies with it.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ServiceHost extends ShadowContextImpl {
    /**
     * Controller of the live service, or null when it is not running; it is package-private so
     * tests can reach the service instance.
     */
    static ServiceController<LocationService> running;
    /**
     * Becomes true once any binding uses BIND_AUTO_CREATE and is reset only by clear, so after
     * such a bind stopService never destroys the service.
     */
    private static boolean held;
    /**
     * Connections to tell when the service connects or dies. Duplicates are kept, so binding the
     * same connection twice notifies it twice.
     */
    private static final List<ServiceConnection> bindings = new ArrayList<>();

    static void clear() {
        running = null;
        held = false;
        bindings.clear();
    }

    /**
     * Matches on the explicit component's class name, so an implicit intent with no component
     * never counts.
     */
    private static boolean isLocation(Intent intent) {
        ComponentName name = intent.getComponent();
        return name != null && name.getClassName().equals(LocationService.class.getName());
    }

    @Implementation
    protected ComponentName startService(Intent intent) {
        // Each start creates the service if needed, then delivers the intent with flags 0 and
        // start id 1, so every command carries the same start id.
        if (isLocation(intent)) {
            create(intent);
            running.withIntent(intent).startCommand(0, 1);
        }
        // Still calls the default, so Robolectric records the start as it does for any other
        // service.
        return super.startService(intent);
    }

    @Implementation
    protected boolean stopService(Intent intent) {
        // If a BIND_AUTO_CREATE binding holds the service, or nothing runs, the stop only passes
        // through to the default.
        if (isLocation(intent) && running != null && !held) {
            running.destroy();
            running = null;
            for (ServiceConnection connection : bindings) {
                // Each disconnect is posted, and the lambda captures its connection before the
                // list is cleared below.
                post(() -> connection.onServiceDisconnected(intent.getComponent()));
            }
            // Dropped bindings are gone for good: a later start finds the list empty and connects
            // no one.
            bindings.clear();
        }
        return super.stopService(intent);
    }

    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        if (!isLocation(intent)) {
            return super.bindService(intent, connection, flags);
        }
        // The |= keeps held true once any binding asked for auto-create, so a later binding
        // without the flag does not release it.
        held |= (flags & Context.BIND_AUTO_CREATE) != 0;
        // If the service already runs, the new binding connects at once, and create below then
        // does nothing because running is set.
        if (running != null) {
            connect(connection);
        }
        // Added before create, so that when this bind starts the service, create's loop connects
        // it together with any earlier waiting bindings.
        bindings.add(connection);
        // Without BIND_AUTO_CREATE, a binding only waits until a later start creates the service.
        if (held) {
            create(intent);
        }
        return true;
    }

    private static void create(Intent intent) {
        // Creates the service at most once; later starts and binds reuse the running controller.
        if (running == null) {
            running = Robolectric.buildService(LocationService.class, intent).create();
            // Connects every binding that was waiting for the service to exist.
            bindings.forEach(ServiceHost::connect);
        }
    }

    private static void connect(ServiceConnection connection) {
        // onBind gets null, so the service's onBind must not read its intent.
        IBinder binder = running.get().onBind(null);
        ComponentName name = new ComponentName(running.get(), LocationService.class);
        // The name and binder are taken now, while running is set, so the posted callback never
        // reads running after a stop has cleared it.
        post(() -> connection.onServiceConnected(name, binder));
    }

    private static void post(Runnable runnable) {
        // Callbacks run only when a test idles the main looper, not during the call that posted
        // them.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
