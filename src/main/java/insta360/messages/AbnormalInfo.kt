/*
 * Holds a message with up to two nested notifications: a capture-stopped one under tag 1 and a
 * shutdown one under tag 2. The ADAPTER in the companion object converts it to and from protobuf
 * wire bytes. Instances are immutable, so changes go through copy, or through newBuilder followed
 * by Builder.build. Decoding fills local variables from the tags and then calls the constructor.
 * Encoding and encodedSize skip exactly the same null fields, and unrecognized tags are carried in
 * unknownFields and written back on encode.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * Abnormal State notification
 */
class AbnormalInfo(
    /** Information (state) from the capture stopped notification. */
    @WireField(
        tag = 1,
        adapter = "insta360.messages.NotificationCaptureStopped#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "stopCause",
        schemaIndex = 0,
    )
    @JvmField
    val stop_cause: NotificationCaptureStopped? = null,
    /** State information of shutdown notification. */
    @WireField(
        tag = 2,
        adapter = "insta360.messages.NotificationShutdown#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "shutdownCause",
        schemaIndex = 1,
    )
    @JvmField
    val shutdown_cause: NotificationShutdown? = null,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<AbnormalInfo, AbnormalInfo.Builder>(ADAPTER, unknownFields) {
    /**
     * Copies both nested fields and the retained unknown bytes, so calling build() on an untouched
     * builder returns an instance equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.stopCause = stop_cause
        builder.shutdownCause = shutdown_cause
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Unknown fields count toward equality, so two messages with the same known fields but
     * different unrecognized tags compare unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is AbnormalInfo) return false
        if (unknownFields != other.unknownFields) return false
        if (stop_cause != other.stop_cause) return false
        if (shutdown_cause != other.shutdown_cause) return false
        return true
    }

    override fun hashCode(): Int {
        // super.hashCode starts at 0 and caches the result once computed. A computed value that
        // happens to be 0 is never cached and is recomputed on each call. With both fields null
        // the result is unknownFields.hashCode() * 37 * 37, with Int overflow wrapping.
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + (stop_cause?.hashCode() ?: 0)
            result = result * 37 + (shutdown_cause?.hashCode() ?: 0)
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // Null fields are left out, so a message with neither field set prints as AbnormalInfo{}.
        if (stop_cause != null) result += """stop_cause=${stop_cause}"""
        if (shutdown_cause != null) result += """shutdown_cause=${shutdown_cause}"""
        return result.joinToString(prefix = "AbnormalInfo{", separator = ", ", postfix = "}")
    }

    /**
     * Each argument defaults to the current value, so copy(stop_cause = null) keeps shutdown_cause
     * and the unknown bytes unchanged.
     */
    fun copy(
        stop_cause: NotificationCaptureStopped? = this.stop_cause,
        shutdown_cause: NotificationShutdown? = this.shutdown_cause,
        unknownFields: ByteString = this.unknownFields,
    ): AbnormalInfo = AbnormalInfo(stop_cause, shutdown_cause, unknownFields)

    /**
     * Mutable counterpart of the message whose fields are assigned directly. build() also includes
     * any bytes that were passed to addUnknownFields.
     */
    class Builder : Message.Builder<AbnormalInfo, Builder>() {
        @JvmField
        var stopCause: NotificationCaptureStopped? = null

        @JvmField
        var shutdownCause: NotificationShutdown? = null

        override fun build(): AbnormalInfo =
            AbnormalInfo(stopCause, shutdownCause, buildUnknownFields())
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        /**
         * LENGTH_DELIMITED means a containing message writes this one as a length-prefixed byte
         * run, and the type URL names it when it is packed into a google.protobuf.Any.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<AbnormalInfo> = object : ProtoAdapter<AbnormalInfo>(
            FieldEncoding.LENGTH_DELIMITED,
            AbnormalInfo::class,
            "type.googleapis.com/insta360.messages.AbnormalInfo",
            Syntax.PROTO_3,
            null,
            "options.proto"
        ) {
            // Has to count exactly what the encode methods write, with a null field adding
            // nothing, because this size describes the message's encoded length wherever it is
            // needed.
            override fun encodedSize(value: AbnormalInfo): Int {
                var size = value.unknownFields.size
                if (value.stop_cause != null) size += NotificationCaptureStopped.ADAPTER.encodedSizeWithTag(1, value.stop_cause)
                if (value.shutdown_cause != null) size += NotificationShutdown.ADAPTER.encodedSizeWithTag(2, value.shutdown_cause)
                return size
            }

            override fun encode(writer: ReverseProtoWriter, value: AbnormalInfo) {
                // A ReverseProtoWriter fills its buffer from the end backward. Writing unknown
                // fields first and tag 1 last therefore yields tag 1, tag 2, then unknown bytes,
                // the same order as the forward encode below.
                writer.writeBytes(value.unknownFields)
                if (value.shutdown_cause != null) NotificationShutdown.ADAPTER.encodeWithTag(writer, 2, value.shutdown_cause)
                if (value.stop_cause != null) NotificationCaptureStopped.ADAPTER.encodeWithTag(writer, 1, value.stop_cause)
            }

            // A field seen twice is replaced by its last occurrence rather than merged. Tags other
            // than 1 and 2 go to reader.readUnknownField and set neither field, and a field absent from the input
            // stays null.
            override fun decode(reader: ProtoReader): AbnormalInfo {
                val unknownFields = reader.beginMessage()
                var stopCause: NotificationCaptureStopped? = null
                var shutdownCause: NotificationShutdown? = null
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        1 -> stopCause = NotificationCaptureStopped.ADAPTER.decode(reader)
                        2 -> shutdownCause = NotificationShutdown.ADAPTER.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return AbnormalInfo(stopCause, shutdownCause, reader.endMessageAndGetUnknownFields(unknownFields))
            }

            // Redaction recurses into each present nested message through that message's own
            // adapter and drops all unknown bytes; null fields stay null.
            override fun redact(value: AbnormalInfo): AbnormalInfo = value.copy(
                stop_cause = value.stop_cause?.let(NotificationCaptureStopped.ADAPTER::redact),
                shutdown_cause = value.shutdown_cause?.let(NotificationShutdown.ADAPTER::redact),
                unknownFields = ByteString.EMPTY,
            )

            // Writes tags in ascending order with unknown bytes last. A null field writes nothing
            // and decodes back as null.
            override fun encode(writer: ProtoWriter, value: AbnormalInfo) {
                if (value.stop_cause != null) NotificationCaptureStopped.ADAPTER.encodeWithTag(writer, 1, value.stop_cause)
                if (value.shutdown_cause != null) NotificationShutdown.ADAPTER.encodeWithTag(writer, 2, value.shutdown_cause)
                writer.writeBytes(value.unknownFields)
            }
        }
    }
}
