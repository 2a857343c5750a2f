/*
 * Parses proto lookup JSON into one CameraProtoMap per top-level key and answers lookups against
 * those maps. The companion's fromJson converts each top-level entry's inner object into a
 * string-keyed value map and returns either the catalog or a JsonParseException through
 * KotlinExtKt. nameFor and intFor first call mapFor and then query the map it found, so a missing
 * key comes back as mapFor's failure.
 */
package com.melsatra.sdk.camera.service.capture.json;

import com.melsatra.sdk.common.exception.JsonParseException;
import com.melsatra.sdk.common.exception.ProtoLookupException;
import com.melsatra.sdk.common.kotlin.KotlinExtKt;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.j72;
import unnamed.jx;
import unnamed.ob1;
import unnamed.qk1;
import unnamed.qq0;
import unnamed.sp0;
import unnamed.uo;
import unnamed.up0;
import unnamed.w01;
import unnamed.yn1;
import unnamed.zn1;

/**
 * Proto lookup maps parsed from JSON, keyed by proto name.
 */
public final class CameraProtoCatalog {
    public static final Companion Companion = new Companion(null);
    private final Map<String, CameraProtoMap> protoMap;

    /**
     * Used by fromJson; the jx argument is ignored and the map is stored as given.
     */
    public CameraProtoCatalog(Map map, jx marker) {
        this(map);
    }

    private CameraProtoCatalog(Map<String, CameraProtoMap> protoMap) {
        this.protoMap = protoMap;
    }

    /**
     * Returns the map as a success, or a failure with a ProtoLookupException naming the key when
     * no map is stored under it; a null key throws.
     */
    public final Object mapFor_IoAF18A(String key) {
        key.getClass();
        CameraProtoMap map = this.protoMap.get(key);
        if (map != null) {
            return KotlinExtKt.success(map);
        }
        return KotlinExtKt.failure(new ProtoLookupException(key, null, 2, null));
    }

    public final Object nameFor_gIAlu_s(String key, int value) {
        key.getClass();
        // If no map exists, rawMap is already a failure and passes through the ternary below
        // unchanged, so its error is rewrapped with KotlinExtKt.failure.
        Object rawMap = this.mapFor_IoAF18A(key);
        // The lookup result is nested inside the map result; unwrap it on success
        Object nested = yn1.c(yn1.i(rawMap) ? yn1.b(((CameraProtoMap) rawMap).nameOf_IoAF18A(value)) : rawMap);
        Throwable error = yn1.f(nested);
        if (error == null) {
            // n() unwraps the inner outcome, so the caller gets one level of wrapping, not two.
            return ((yn1) nested).n();
        }
        return KotlinExtKt.failure(error);
    }

    public final Object intFor_gIAlu_s(String key, String name) {
        key.getClass();
        name.getClass();
        Object rawMap = this.mapFor_IoAF18A(key);
        // The lookup result is nested inside the map result; unwrap it on success
        Object nested = yn1.c(yn1.i(rawMap) ? yn1.b(((CameraProtoMap) rawMap).intValue_IoAF18A(name)) : rawMap);
        Throwable error = yn1.f(nested);
        if (error == null) {
            return ((yn1) nested).n();
        }
        return KotlinExtKt.failure(error);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(jx marker) {
            this();
        }

        public final Object fromJson_IoAF18A(String jsonText) {
            jsonText.getClass();
            Object rawObj;
            try {
                // Any throwable from parsing or from the up0.h conversion is caught and becomes a
                // failed outcome.
                rawObj = yn1.c(up0.h(CameraAttrModelsKt.getCameraJsonParser().f(jsonText)));
            } catch (Throwable e) {
                rawObj = yn1.c(zn1.a(e));
            }
            Object parsedMap;
            if (yn1.i(rawObj)) {
                try {
                    Iterable entries = ((qq0) rawObj).entrySet();
                    int capacity = qk1.b(w01.d(uo.u(entries, 10)), 16);
                    // LinkedHashMap keeps the top-level keys in the order they are iterated.
                    Map destination = new LinkedHashMap<>(capacity);
                    for (Map.Entry entry : (Iterable<Map.Entry>) entries) {
                        String key = (String) entry.getKey();
                        sp0 element = (sp0) entry.getValue();
                        Map values = w01.c();
                        Iterator iterator = up0.h(element).entrySet().iterator();

                        while (iterator.hasNext()) {
                            Map.Entry valueEntry = (Map.Entry) iterator.next();
                            // A value that throws during conversion fails the whole parse through
                            // the catch below, not only this entry.
                            values.put((String) valueEntry.getKey(), up0.i((sp0) valueEntry.getValue()).a());
                        }
                        Map builtValues = w01.b(values);
                        ob1 pair = j72.a(key, new CameraProtoMap(key, builtValues));
                        destination.put(pair.d(), pair.e());
                    }
                    parsedMap = yn1.c(destination);
                } catch (Throwable e) {
                    parsedMap = yn1.c(zn1.a(e));
                }
            } else {
                parsedMap = yn1.c(rawObj);
            }

            Throwable error = yn1.f(parsedMap);
            Object result;
            if (error == null) {
                result = KotlinExtKt.success(new CameraProtoCatalog((Map) parsedMap, null));
            } else {
                // Only the message of the original throwable is kept; the throwable is not
                // attached to the new exception.
                result = KotlinExtKt.failure(new JsonParseException("Proto JSON parse failed: " + error.getMessage()));
            }

            return result;
        }
    }
}
