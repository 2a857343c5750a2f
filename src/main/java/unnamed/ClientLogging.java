/*
 * Logs an HTTP request's headers by handing each name and value to a caller-supplied sink.
 * logHeaders merges the base headers with the request data's own headers and runs each merged
 * entry through a filtering logger that skips Content-Type and Content-Length. It then adds a
 * default User-Agent line when no source has one, and ends by logging Content-Type and
 * Content-Length picked by priority. The reserved set decides which headers are logged one value
 * at a time instead of joined.
 */
package unnamed;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class ClientLogging {
    public static final String ktorClientName = "Ktor client";

    public static final Set reservedHeaders = Sets.setOf(new String[]{HeaderNames.INSTANCE.getDate(), HeaderNames.INSTANCE.getExpires(), HeaderNames.INSTANCE.getLastModified(), HeaderNames.INSTANCE.getIfModifiedSince(), HeaderNames.INSTANCE.getIfUnmodifiedSince()});

    /**
     * Only used below, to drop the default User-Agent line on platforms that ProcessInfo reports
     * as restricted.
     */
    public static final boolean getShouldLogHeaders() {
        return !ProcessInfo.INSTANCE.isRestrictedPlatform();
    }


    public static final Object getCoroutineName(Continuation continuation) {
        ExecutionContext.Element element = continuation.getContext().get(CoroutineName.KEY);

        return ((CoroutineName) element).getName();
    }

    public static final void logHeaders(final Headers headers, final RequestData requestData, final HeaderSink headerLogMessage) {
        // Each getClass call throws NullPointerException on a null argument, so all three
        // parameters must be non-null.
        headers.getClass();
        requestData.getClass();
        headerLogMessage.getClass();

        final class HeaderLogger extends Lambda implements HeaderSink {
            public HeaderLogger() {
                super(2);
            }

            public final void log(String key, List value) {
                key.getClass();
                value.getClass();
                // These two headers are skipped here because they are logged once at the end,
                // after their value has been chosen by priority.
                if (!Intrinsics.areEqual(HeaderNames.INSTANCE.getContentLength(), key) && !Intrinsics.areEqual(HeaderNames.INSTANCE.getContentType(), key)) {
                    if (!getReservedHeaders().contains(key)) {
                        // Cookie values are joined with "; " and all others with ","; for example,
                        // Cookie values a and b are logged as "a; b".
                        String separator = Intrinsics.areEqual(HeaderNames.INSTANCE.getCookie(), key) ? "; " : ",";

                        headerLogMessage.invoke(key, CollectionsKt.joinToString(value, separator, null, null, 0, null, null, 62, null));

                    } else {
                        // Reserved headers send each value in its own sink call, so two Expires
                        // values give two entries with the same key.
                        final HeaderSink sink = headerLogMessage;
                        Iterator iterator = value.iterator();

                        while (iterator.hasNext()) {
                            String v = (String) iterator.next();
                            sink.invoke(key, v);
                        }
                    }
                }
            }

            @Override
            public Object invoke(Object p1, Object p2) {
                log((String) p1, (List) p2);
                return Unit.INSTANCE;
            }
        }

        final class HeaderWriter extends Lambda implements UnaryFunction {
            public HeaderWriter() {
                super(1);
            }

            public final void writeHeaders(HeadersBuilder headersBuilder) {
                headersBuilder.getClass();
                headersBuilder.appendAll(headers);
                headersBuilder.appendAll(requestData.getHeaders());
            }

            @Override
            public Object invoke(Object p1) {
                writeHeaders((HeadersBuilder) p1);
                return Unit.INSTANCE;
            }
        }

        // HeaderWriter fills the builder with the base headers first and the request data headers
        // second, and HeaderLogger then visits every resulting entry.
        HookRegistry.build(new HeaderWriter()).forEach(new HeaderLogger());

        // The default name is logged only when neither header source has a User-Agent and this
        // platform allows header logging.
        if (headers.get(HeaderNames.INSTANCE.getUserAgent()) == null && requestData.getHeaders().get(HeaderNames.INSTANCE.getUserAgent()) == null && ClientLogging.getShouldLogHeaders()) {
            headerLogMessage.invoke(HeaderNames.INSTANCE.getUserAgent(), ClientLogging.ktorClientName);
        }

        // Priority is the request data's ContentType object, then its Content-Type header, then
        // the base headers.
        ContentType contentType = requestData.getContentType();
        String contentTypeOverwriteHeader = null;

        if (contentType != null) {
            contentTypeOverwriteHeader = contentType.toString();
        }

        if (contentTypeOverwriteHeader == null) {
            contentTypeOverwriteHeader = requestData.getHeaders().get(HeaderNames.INSTANCE.getContentType());

            if (contentTypeOverwriteHeader == null) {
                contentTypeOverwriteHeader = headers.get(HeaderNames.INSTANCE.getContentType());
            }
        }

        // Content-Length uses the same priority; if no source has a value, nothing is logged for
        // it.
        Long contentLength = requestData.getContentLength();
        String contentLengthOverwriteHeader;

        if (contentLength != null) {
            contentLengthOverwriteHeader = contentLength.toString();
        } else {
            contentLengthOverwriteHeader = requestData.getHeaders().get(HeaderNames.INSTANCE.getContentLength());

            if (contentLengthOverwriteHeader == null) {
                contentLengthOverwriteHeader = headers.get(HeaderNames.INSTANCE.getContentLength());
            }
        }

        if (contentTypeOverwriteHeader != null) {
            headerLogMessage.invoke(HeaderNames.INSTANCE.getContentType(), contentTypeOverwriteHeader);
        }
        if (contentLengthOverwriteHeader != null) {
            headerLogMessage.invoke(HeaderNames.INSTANCE.getContentLength(), contentLengthOverwriteHeader);
        }
    }

    public static final Set getReservedHeaders() {
        return ClientLogging.reservedHeaders;
    }
}
