/*
 * OkHttp DNS that first asks DynamicHostResolver for a replacement address for the host, and uses
 * the system resolver when no non-blank answer comes back.
 */
package com.melsatra.sdk.common.kotlin;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import okhttp3.Dns;

final class DynamicCapableDns implements Dns {
    public static final DynamicCapableDns INSTANCE = new DynamicCapableDns();

    private DynamicCapableDns() {
    }

    @Override // okhttp3.Dns
    public List<InetAddress> lookup(String str) throws UnknownHostException {
        String resolve = DynamicHostResolver.INSTANCE.resolve(str);
        if (resolve == null || StringsKt.isBlank(resolve)) {
            return Dns.SYSTEM.lookup(str);
        }
        // The replacement may be an IP literal or another host name; either way exactly one
        // address is returned.
        InetAddress byName = InetAddress.getByName(resolve);
        return CollectionsKt.listOf(byName);
    }
}
