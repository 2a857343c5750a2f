/*
 * Tracks one service binding and passes its callbacks on to the client connections registered
 * under it. bindService resolves an intent and binds through the connection tracker. On success it
 * posts a timeout message (what 1, keyed by the bind config) on the owner's handler.
 * onServiceConnected and onServiceDisconnected take the owner's lock, remove that message, store
 * the binder and component, forward the event to every registered connection and set the state.
 * State goes from 2 to 3 while binding, to 1 once connected, and back to 2 on failed bind, unbind
 * or disconnect.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;

public final class ServiceConnectionState
        implements ServiceConnection, BindingRecord {
    public final ServiceConnectionManager owner;
    public final Map connections;
    public final BindConfig bindKey;
    public int state;
    public boolean bound;
    public IBinder binder;
    public ComponentName componentName;

    public ServiceConnectionState(ServiceConnectionManager owner, BindConfig key) {
        this.owner = Objects.requireNonNull(owner);
        this.bindKey = key;
        // Keyed by client connection; adding the same key again replaces its stored connection.
        this.connections = new HashMap();
        this.state = 2;
    }

    public final void addConnection(ServiceConnection key, ServiceConnection connection, String key2) {
        this.connections.put(key, connection);
    }

    public final void removeConnection(ServiceConnection key, String key2) {
        this.connections.remove(key);
    }

    public final boolean isBound() {
        return this.bound;
    }

    public final int getState() {
        return this.state;
    }

    public final boolean hasConnection(ServiceConnection key) {
        return this.connections.containsKey(key);
    }

    public final boolean hasNoConnections() {
        return this.connections.isEmpty();
    }

    public final IBinder getBinder() {
        return this.binder;
    }

    public final ComponentName getComponentName() {
        return this.componentName;
    }

    public final BindResult bindService(String key, Executor executor) {
        Intent intent;
        try {
            // A resolve failure returns the exception's own result, with no state change and no
            // bind attempt.
            intent = IntentResolver.resolveIntent(this.owner.getContext(), this.bindKey);
        } catch (BindFailureException bindFailure) {
            return bindFailure.result;
        }
        this.state = 3;
        // The relaxed StrictMode policy is restored in the finally block whatever the bind
        // outcome.
        StrictMode.VmPolicy vmPolicy = StrictModeUtils.relax();
        try {
            ServiceConnectionManager owner2 = this.owner;
            Context context = owner2.getContext();
            ConnectionTracker tracker = owner2.getConnectionTracker();
            BindConfig key3 = this.bindKey;
            // The tracker's answer is stored in bound before branching, so a failed bind leaves
            // bound false.
            if (this.bound = tracker.bindService(context, key, intent, this, 4225, executor)) {
                // Posts a timeout message that is cleared once the service connects.
                Message message = owner2.getHandler().obtainMessage(1, key3);
                owner2.getHandler().sendMessageDelayed(message, owner2.getBindTimeoutMillis());
                return BindResult.SUCCESS;
            }
            // On failure the state goes back to 2 and an unbind is still tried; an
            // IllegalArgumentException from it is ignored, and the caller gets a result built with
            // 16.
            this.state = 2;
            try {
                ServiceConnectionManager current = this.owner;
                current.getConnectionTracker().unbindService(current.getContext(), this);
            } catch (IllegalArgumentException ignored) {
            }
            BindResult result = new BindResult(16);
            return result;
        } finally {
            StrictMode.setVmPolicy(vmPolicy);
        }
    }

    /**
     * Clears the pending timeout before unbinding; no lock is taken here.
     */
    public final void unbind(String string) {
        BindConfig key = this.bindKey;
        ServiceConnectionManager owner2 = this.owner;
        owner2.getHandler().removeMessages(1, key);
        owner2.getConnectionTracker().unbindService(owner2.getContext(), this);
        this.bound = false;
        this.state = 2;
    }

    @Override
    public final void onBindingDied(ComponentName componentName) {
        // A dead binding is handled exactly like a disconnect.
        this.onServiceDisconnected(componentName);
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder object) {
        ServiceConnectionManager owner2 = this.owner;
        synchronized (owner2.getLock()) {
            owner2.getHandler().removeMessages(1, this.bindKey);
            this.binder = object;
            this.componentName = componentName;
            // Clients are notified while the owner's lock is held, so each of their callbacks runs
            // under it.
            for (ServiceConnection connection : (Collection<ServiceConnection>) this.connections.values()) {
                connection.onServiceConnected(componentName, object);
            }
            this.state = 1;
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        ServiceConnectionManager owner2 = this.owner;
        synchronized (owner2.getLock()) {
            owner2.getHandler().removeMessages(1, this.bindKey);
            this.binder = null;
            this.componentName = componentName;
            for (ServiceConnection connection : (Collection<ServiceConnection>) this.connections.values()) {
                connection.onServiceDisconnected(componentName);
            }
            this.state = 2;
        }
    }

}
