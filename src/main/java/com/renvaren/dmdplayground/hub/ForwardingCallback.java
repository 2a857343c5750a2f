/*
 * Adapts a ChatCallback to a GpxUploadCallback and adds the fixed index given at construction to
 * each success, so a caller running several uploads can match results to requests. Errors pass on
 * without the index.
 */
package com.renvaren.dmdplayground.hub;

/** Forwards a successful result, together with an index, to a GpxUploadCallback. */
public class ForwardingCallback implements HubApiService.ChatCallback {
        private final HubApiService.GpxUploadCallback callback;
        private final int index;
        private final HubApiService api;
        public ForwardingCallback(HubApiService api, HubApiService.GpxUploadCallback callback, int index) {
            this.callback = callback; this.index = index; this.api = api;
        }
        @Override
        public void onSuccess(String trackId, String reply, RouteInfo route) {
            // The same index is sent on every success from this instance.
            callback.onResult(trackId, reply, route, index);
        }
        @Override public void onError(String message) { callback.onError(message); }
    }
