package com.renvaren.fetch.fetch2;

import android.content.Context;

/** Stand-in for the Fetch download library's configuration (not served by a registry). */
public class FetchConfiguration {
    final int concurrentLimit;
    final int autoRetryMaxAttempts;

    private FetchConfiguration(Builder builder) {
        concurrentLimit = builder.concurrentLimit;
        autoRetryMaxAttempts = builder.autoRetryMaxAttempts;
    }

    public static class Builder {
        private int concurrentLimit = 1;
        private int autoRetryMaxAttempts;

        public Builder(Context context) {
        }

        public Builder setDownloadConcurrentLimit(int limit) {
            concurrentLimit = Math.max(1, limit);
            return this;
        }

        /** The stand-in is told of no network changes: a request that fails is retried at once instead. */
        public Builder enableRetryOnNetworkGain(boolean enabled) {
            return this;
        }

        /** Fetch keeps each namespace's downloads apart; the stand-in keeps them per Fetch instance. */
        public Builder setNamespace(String namespace) {
            return this;
        }

        public Builder setAutoRetryMaxAttempts(int attempts) {
            autoRetryMaxAttempts = attempts;
            return this;
        }

        public FetchConfiguration build() {
            return new FetchConfiguration(this);
        }
    }
}
