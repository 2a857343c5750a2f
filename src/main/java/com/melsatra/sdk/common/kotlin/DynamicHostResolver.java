/*
 * Keeps a process-wide map from host name to a function that produces the address to use for it.
 * The map is immutable and held in a MutableStateFlow. Register and unregister swap in a new copy,
 * and resolve reads whichever snapshot is current.
 */
package com.melsatra.sdk.common.kotlin;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class DynamicHostResolver {
    public static final DynamicHostResolver INSTANCE = new DynamicHostResolver();
    /**
     * Starts empty, so every host resolves to null until a function is registered.
     */
    private static final MutableStateFlow<Map<String, Function0<String>>> resolvers = StateFlowKt.MutableStateFlow(MapsKt.emptyMap());

    private DynamicHostResolver() {
    }

    public final String resolve(String str) {
        Function0<String> invoker = resolvers.getValue().get(str);
        if (invoker != null) {
            // The function runs on the caller's thread at each lookup, so its result can change
            // between lookups.
            return invoker.invoke();
        }
        return null;
    }

    public final void unregister(String str) {
        MutableStateFlow<Map<String, Function0<String>>> mutableStateFlow;
        Map<String, Function0<String>> map;
        // Retry until the map is replaced without a concurrent change in between
        do {
            mutableStateFlow = resolvers;
            map = mutableStateFlow.getValue();
        } while (!mutableStateFlow.compareAndSet(map, MapsKt.minus(map, str)));
    }

    public final void register(String str, Function0<String> invoker) {
        MutableStateFlow<Map<String, Function0<String>>> mutableStateFlow;
        Map<String, Function0<String>> map;
        // Retry until the map is replaced without a concurrent change in between
        do {
            mutableStateFlow = resolvers;
            map = mutableStateFlow.getValue();
        } while (!mutableStateFlow.compareAndSet(map, MapsKt.plus(map, TuplesKt.to(str, invoker))));
    }
}
