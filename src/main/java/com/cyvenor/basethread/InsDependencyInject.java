/*
 * Holds a replaceable provider for pool settings and the handler-thread whitelist, starting from
 * the package default. Each getter asks whichever provider is set at the moment of the call, so a
 * replacement only reaches configs read after it is set.
 */
package com.cyvenor.basethread;

import java.util.List;

public final class InsDependencyInject {

    public static final InsDependencyInject INSTANCE = new InsDependencyInject();

    private static InsDependencyInjectImpl dependencyInjectImpl = InsDependencyInjectKt.getDefaultDependencyInjectImpl();

    private InsDependencyInject() {
    }

    public final InsThreadPoolConfig getCpuIntensiveConfig() {
        return dependencyInjectImpl.getCpuIntensiveConfig();
    }

    public final InsDependencyInjectImpl getDependencyInjectImpl() {
        return dependencyInjectImpl;
    }

    public final List<String> getHandlerThreadWhiteListBusiness() {
        return dependencyInjectImpl.getHandlerThreadWhiteListBusiness();
    }

    public final InsThreadPoolConfig getIoIntensiveConfig() {
        return dependencyInjectImpl.getIoIntensiveConfig();
    }

    public final void setDependencyInjectImpl(InsDependencyInjectImpl insDependencyInjectImpl) {
        // Throws NullPointerException on null, so the static field never holds null and the
        // getters never fail on a missing provider.
        insDependencyInjectImpl.getClass();
        dependencyInjectImpl = insDependencyInjectImpl;
    }
}
