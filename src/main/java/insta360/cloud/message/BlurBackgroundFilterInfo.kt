/*
 * Defines an immutable protocol-buffer message holding four optional blur settings, with a Wire
 * adapter that converts it to and from proto3 bytes. Each setting is a nullable value carried in a
 * protobuf wrapper type, so null means the field was absent and is never written, while a present
 * value, zero included, is sent. The companion ADAPTER computes encoded size, writes forward or in
 * reverse, decodes, and redacts. Decoding keeps unrecognized tags as unknown-field bytes, and
 * encoding writes them back out. newBuilder and Builder.build copy the same four values and the
 * unknown fields in both directions, and copy does the same without a builder.
 */
package insta360.cloud.message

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
 * The four settings use wrapper adapters rather than plain INT32 or FLOAT, which is what lets null
 * stand apart from a stored 0 or 0.0.
 */
class BlurBackgroundFilterInfo(@field:WireField(
        schemaIndex = 0,
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#INT32_VALUE")
 @JvmField
 val blurLevel: Int? = null, @field:WireField(
        schemaIndex = 1,
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT_VALUE")
 @JvmField
 val blurSize: Float? = null, @field:WireField(
        schemaIndex = 2,
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT_VALUE")
 @JvmField
 val downSamplingFactor: Float? = null, @field:WireField(
        schemaIndex = 3,
        tag = 4,
        adapter = "com.squareup.wire.ProtoAdapter#INT32_VALUE")
 @JvmField
 val iterationCount: Int? = null, unknownFields: ByteString = ByteString.EMPTY) : Message<BlurBackgroundFilterInfo, BlurBackgroundFilterInfo.Builder>(ADAPTER, unknownFields) {
    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<BlurBackgroundFilterInfo> = object : ProtoAdapter<BlurBackgroundFilterInfo>(FieldEncoding.LENGTH_DELIMITED, BlurBackgroundFilterInfo::class, "type.googleapis.com/insta360.cloud.message.BlurBackgroundFilterInfo", Syntax.PROTO_3, null, "ins_cloud_export_filter.proto"){
            override fun encodedSize(value: BlurBackgroundFilterInfo): Int {
                // Size starts from the raw unknown-field bytes and adds one tagged wrapper per
                // non-null field; for example, blurLevel = 3 alone adds 1 key byte, 1 length byte
                // and a 2-byte inner message, giving 4.
                var size = value.unknownFields.size
                if (value.blurLevel != null) {
                    size += ProtoAdapter.INT32_VALUE.encodedSizeWithTag(1, value.blurLevel)
                }
                if (value.blurSize != null) {
                    size += ProtoAdapter.FLOAT_VALUE.encodedSizeWithTag(2, value.blurSize)
                }
                if (value.downSamplingFactor != null) {
                    size += ProtoAdapter.FLOAT_VALUE.encodedSizeWithTag(3, value.downSamplingFactor)
                }
                if (value.iterationCount != null) {
                    size += ProtoAdapter.INT32_VALUE.encodedSizeWithTag(4, value.iterationCount)
                }
                return size
            }

            // Must write exactly the fields encodedSize counted, or the length prefix of an
            // enclosing message would not match the bytes written.
            override fun encode(writer: ProtoWriter, value: BlurBackgroundFilterInfo) {
                if (value.blurLevel != null) {
                    ProtoAdapter.INT32_VALUE.encodeWithTag(writer, 1, value.blurLevel)
                }
                if (value.blurSize != null) {
                    ProtoAdapter.FLOAT_VALUE.encodeWithTag(writer, 2, value.blurSize)
                }
                if (value.downSamplingFactor != null) {
                    ProtoAdapter.FLOAT_VALUE.encodeWithTag(writer, 3, value.downSamplingFactor)
                }
                if (value.iterationCount != null) {
                    ProtoAdapter.INT32_VALUE.encodeWithTag(writer, 4, value.iterationCount)
                }
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes unknown fields first, then the fields in descending tag order.
            override fun encode(writer: ReverseProtoWriter, value: BlurBackgroundFilterInfo) {
                // The reverse writer prepends, so bytes written first end up last, giving the same
                // layout as the forward encode.
                writer.writeBytes(value.unknownFields)
                if (value.iterationCount != null) {
                    ProtoAdapter.INT32_VALUE.encodeWithTag(writer, 4, value.iterationCount)
                }
                if (value.downSamplingFactor != null) {
                    ProtoAdapter.FLOAT_VALUE.encodeWithTag(writer, 3, value.downSamplingFactor)
                }
                if (value.blurSize != null) {
                    ProtoAdapter.FLOAT_VALUE.encodeWithTag(writer, 2, value.blurSize)
                }
                if (value.blurLevel != null) {
                    ProtoAdapter.INT32_VALUE.encodeWithTag(writer, 1, value.blurLevel)
                }
            }

            override fun decode(reader: ProtoReader): BlurBackgroundFilterInfo {
                var blurLevel: Int? = null
                var blurSize: Float? = null
                var downSamplingFactor: Float? = null
                var iterationCount: Int? = null
                // The token returned here marks where this message started and is needed later to
                // collect its unknown fields.
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    // A tag of -1 means the end of this message's bytes was reached.
                    if (tag == -1) {
                        break
                    }
                    // A repeated tag overwrites the earlier value, so the last occurrence wins;
                    // any other tag is kept as unknown bytes instead of being dropped.
                    when (tag) {
                        1 -> blurLevel = ProtoAdapter.INT32_VALUE.decode(reader)
                        2 -> blurSize = ProtoAdapter.FLOAT_VALUE.decode(reader)
                        3 -> downSamplingFactor = ProtoAdapter.FLOAT_VALUE.decode(reader)
                        4 -> iterationCount = ProtoAdapter.INT32_VALUE.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Fields never seen in the input stay null rather than taking a default.
                return BlurBackgroundFilterInfo(
                        blurLevel = blurLevel,
                        blurSize = blurSize,
                        downSamplingFactor = downSamplingFactor,
                        iterationCount = iterationCount,
                        unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            // Each present value goes through its wrapper's redact, nulls stay null, and unknown
            // fields are always discarded.
            override fun redact(value: BlurBackgroundFilterInfo): BlurBackgroundFilterInfo = value.copy(
                    blurLevel = value.blurLevel?.let { ProtoAdapter.INT32_VALUE.redact(it) },
                    blurSize = value.blurSize?.let { ProtoAdapter.FLOAT_VALUE.redact(it) },
                    downSamplingFactor = value.downSamplingFactor?.let { ProtoAdapter.FLOAT_VALUE.redact(it) },
                    iterationCount = value.iterationCount?.let { ProtoAdapter.INT32_VALUE.redact(it) },
                    unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }

    /**
     * Each parameter defaults to the current value, so callers only name the fields they want to
     * change.
     */
    fun copy(
            blurLevel: Int? = this.blurLevel,
            blurSize: Float? = this.blurSize,
            downSamplingFactor: Float? = this.downSamplingFactor,
            iterationCount: Int? = this.iterationCount,
            unknownFields: ByteString = this.unknownFields
    ): BlurBackgroundFilterInfo {
        return BlurBackgroundFilterInfo(blurLevel, blurSize, downSamplingFactor, iterationCount, unknownFields)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is BlurBackgroundFilterInfo) return false
        val info = other
        // Unknown fields take part in equality, so two messages with the same four settings but
        // different unrecognized bytes are not equal.
        if (unknownFields != info.unknownFields) {
            return false
        }
        if (blurLevel != info.blurLevel) {
            return false
        }
        if (blurSize != info.blurSize) {
            return false
        }
        if (downSamplingFactor != info.downSamplingFactor) {
            return false
        }
        if (iterationCount != info.iterationCount) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        // The hash is cached in the inherited hashCode field; 0 marks it as not yet computed, so a
        // hash that really is 0 is recomputed on each call.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode() * 37
            result = (result + (blurLevel?.hashCode() ?: 0)) * 37
            result = (result + (blurSize?.hashCode() ?: 0)) * 37
            result = (result + (downSamplingFactor?.hashCode() ?: 0)) * 37
            result += iterationCount?.hashCode() ?: 0
            hashCode = result
        }
        return result
    }

    /**
     * Unknown fields are appended to the builder so a rebuilt message still carries them.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.blurLevel = blurLevel
        builder.blurSize = blurSize
        builder.downSamplingFactor = downSamplingFactor
        builder.iterationCount = iterationCount
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Null fields are left out, so an empty message prints as BlurBackgroundFilterInfo{}.
     */
    override fun toString(): String {
        val arrayList = ArrayList<String>()
        blurLevel?.let { arrayList.add("blurLevel=$it") }
        blurSize?.let { arrayList.add("blurSize=$it") }
        downSamplingFactor?.let { arrayList.add("downSamplingFactor=$it") }
        iterationCount?.let { arrayList.add("iterationCount=$it") }
        return arrayList.joinToString(", ", "BlurBackgroundFilterInfo{", "}")
    }

    class Builder : Message.Builder<BlurBackgroundFilterInfo, Builder>() {
        @JvmField
        var blurLevel: Int? = null

        @JvmField
        var blurSize: Float? = null

        @JvmField
        var downSamplingFactor: Float? = null

        @JvmField
        var iterationCount: Int? = null

        /**
         * Builder fields that were never set stay null and are left out when the message is
         * encoded.
         */
        override fun build(): BlurBackgroundFilterInfo {
            return BlurBackgroundFilterInfo(blurLevel, blurSize, downSamplingFactor, iterationCount, buildUnknownFields())
        }
    }

}
