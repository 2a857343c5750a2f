/*
 * Base client that takes the account and requested scopes from ClientOptions and exposes them
 * through the Client interface. The two shorter constructors delegate to the full one: the first
 * supplies the ClientSettings and ApiRegistry singletons and rejects null callbacks, and the
 * second casts listener types to callback types. The full constructor wraps callbacks in adapters
 * before passing them up, then stores the options, the account and the validated scopes.
 */
package unnamed;

import android.accounts.Account;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executor;

public abstract class GmsClient extends GmsBaseClient implements ApiSpec.Client {
 
    public final Account account;
    public final ClientOptions options;
    public final Set scopes;

    public GmsClient(Context context, Looper looper, int i, ClientOptions clientOptions, ConnectionCallbacks connectionCallbacks, ConnectionFailedListener connectionFailedListener) {
        this(context, looper, ClientSettings.getInstance(context), ApiRegistry.getInstance(), i, clientOptions, (ConnectionCallbacks) Preconditions.checkNotNull(connectionCallbacks), (ConnectionFailedListener) Preconditions.checkNotNull(connectionFailedListener));
    }

    public GmsClient(Context context, Looper looper, int i, ClientOptions clientOptions, ApiClient.ConnectionListener connectionListener, ApiClient.FailureListener failureListener) {
        this(context, looper, i, clientOptions, (ConnectionCallbacks) connectionListener, (ConnectionFailedListener) failureListener);
    }

    public GmsClient(Context context, Looper looper, ClientSettings clientSettings, ApiRegistry apiRegistry, int i, ClientOptions clientOptions, ConnectionCallbacks connectionCallbacks, ConnectionFailedListener connectionFailedListener) {
        // A null callback or listener is passed up as null rather than wrapped.
        super(context, looper, clientSettings, apiRegistry, i, connectionCallbacks == null ? null : new ConnectionCallbacksAdapter(connectionCallbacks), connectionFailedListener != null ? new ConnectionFailedAdapter(connectionFailedListener) : null, clientOptions.getClientPackageName());
        this.options = clientOptions;
        this.account = clientOptions.getSelectedAccount();
        this.scopes = validateScopes(clientOptions.getRequestedScopes());
    }

    /**
     * Subclasses may override this to return the scopes implied by the requested set; the default
     * returns the set unchanged.
     */
    public Set impliedScopes(Set set) {
        return set;
    }

    public final Set validateScopes(Set set) {
        Set expanded = impliedScopes(set);
        Iterator it = expanded.iterator();
        while (it.hasNext()) {
            // Any expanded scope missing from the requested set is reported and makes the result
            // null; for example, requesting {A} and expanding to {A, B} fails.
            if (!set.contains((Scope) it.next())) {
                Failures.report("Expanding scopes is not permitted, use implied scopes instead");
                return null;
            }
        }
        return expanded;
    }

    @Override
    public Set getRequiredScopes() {
        // Returns an empty set when requiresScopes is false, even if scopes were requested.
        return requiresScopes() ? this.scopes : Collections.EMPTY_SET;
    }

    @Override
    public final Account getAccount() {
        return this.account;
    }

    @Override
    public Executor getBindingExecutor() {
        return null;
    }

    @Override
    public final Set getScopes() {
        return this.scopes;
    }
}
