/*
 * Supplies the default provider. Both pool sizes scale with the processor count reported at call
 * time, and no business names are whitelisted.
 */
package com.cyvenor.basethread;

import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.collections.CollectionsKt;

public final class InsDependencyInjectKt {

    private static final InsDependencyInjectImpl defaultDependencyInjectImpl = new InsDependencyInjectImpl() {
        @Override // com.cyvenor.basethread.InsDependencyInjectImpl
        public InsThreadPoolConfig getCpuIntensiveConfig() {
            int processorCount = Runtime.getRuntime().availableProcessors();
            // With 8 processors this passes sizes 8 and 16, a 30-second time, the Ins_CPU prefix,
            // true and 64.
            return new InsThreadPoolConfig(processorCount, processorCount * 2, 30L, TimeUnit.SECONDS, "Ins_CPU", true, 64);
        }

        @Override // com.cyvenor.basethread.InsDependencyInjectImpl
        public List<String> getHandlerThreadWhiteListBusiness() {
            // Returns an empty list rather than null, so callers can iterate it without a check.
            return CollectionsKt.emptyList();
        }

        @Override // com.cyvenor.basethread.InsDependencyInjectImpl
        public InsThreadPoolConfig getIoIntensiveConfig() {
            int processorCount = Runtime.getRuntime().availableProcessors();
            // Doubles both CPU counts: with 8 processors, sizes 16 and 32, with a shorter
            // 15-second time and the Ins_IO prefix.
            return new InsThreadPoolConfig(processorCount * 2, processorCount * 4, 15L, TimeUnit.SECONDS, "Ins_IO", true, 64);
        }
    };

    public static final InsDependencyInjectImpl getDefaultDependencyInjectImpl() {
        return defaultDependencyInjectImpl;
    }
}
