/*
 * Provider that reads an Android Context from the wrapped provider on each get call and turns it
 * into a string through the context module. A null from that module is rejected with the given
 * message instead of being returned.
 */
package unnamed;

import android.content.Context;

public final class ContextFactory implements ContextSupplier {
    public final ValueProvider contextProvider;

    public ContextFactory(ValueProvider contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static ContextFactory create(ValueProvider contextProvider) {
        return new ContextFactory(contextProvider);
    }

    @Override
    public String get() {
        return provideContext((Context) this.contextProvider.get());
    }

    public static String provideContext(Context context) {
        return (String) NullChecks.checkNotNull(ContextModule.provideString(context), "Cannot return null from a non-@Nullable @Provides method");
    }
}
