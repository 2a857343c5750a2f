/*
 * Models a proto3 message with one uint32 field, blurLevel at tag 1, as an immutable Wire message
 * with a builder, copy, equality, a cached hash and a ProtoAdapter. The value lives in a Kotlin
 * Int while the wire treats its 32 bits as unsigned. Values above Int.MAX_VALUE therefore show up
 * in Kotlin as negative numbers. Zero is the default and is never written: encoding skips it and
 * decode starts from 0. Unknown tags are kept in unknownFields and re-emitted after the known
 * field.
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
 * Instances never change; a different blurLevel comes from copy or from newBuilder followed by
 * build.
 */
class TiltShiftBlurFilterInfo(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    @JvmField
    val blurLevel: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<TiltShiftBlurFilterInfo, TiltShiftBlurFilterInfo.Builder>(ADAPTER, unknownFields) {
    @Deprecated(
        message = "Shouldn't be used in Kotlin",
        level = DeprecationLevel.HIDDEN,
    )
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.blurLevel = blurLevel
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is TiltShiftBlurFilterInfo) return false
        if (unknownFields != other.unknownFields) return false
        // Equal only when blurLevel and the preserved unknown bytes both match.
        if (blurLevel != other.blurLevel) return false
        return true
    }

    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            // Combines the unknown-bytes hash with blurLevel using the multiplier 37, then caches
            // the result in the hashCode field inherited from Message.
            result = result * 37 + blurLevel.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // Always printed, even when 0, so a default message shows
        // "TiltShiftBlurFilterInfo{blurLevel=0}".
        result += """blurLevel=$blurLevel"""
        return result.joinToString(
            prefix = "TiltShiftBlurFilterInfo{",
            separator = ", ",
            postfix = "}",
        )
    }

    fun copy(
        blurLevel: Int = this.blurLevel,
        unknownFields: ByteString = this.unknownFields,
    ): TiltShiftBlurFilterInfo = TiltShiftBlurFilterInfo(blurLevel, unknownFields)

    class Builder : Message.Builder<TiltShiftBlurFilterInfo, Builder>() {
        @JvmField
        var blurLevel: Int = 0

        override fun build(): TiltShiftBlurFilterInfo =
            TiltShiftBlurFilterInfo(
                blurLevel = blurLevel,
                unknownFields = buildUnknownFields(),
            )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<TiltShiftBlurFilterInfo> =
            object : ProtoAdapter<TiltShiftBlurFilterInfo>(
                FieldEncoding.LENGTH_DELIMITED,
                TiltShiftBlurFilterInfo::class,
                "type.googleapis.com/insta360.cloud.message.TiltShiftBlurFilterInfo",
                Syntax.PROTO_3,
                null,
                "ins_cloud_export_filter.proto",
            ) {
                override fun encodedSize(value: TiltShiftBlurFilterInfo): Int {
                    var size = value.unknownFields.size
                    // As uint32, the Int's bits are read unsigned: blurLevel 5 gives 1 + 1 = 2
                    // bytes, while -1 (4294967295 unsigned) takes a five-byte varint, 1 + 5 = 6.
                    if (value.blurLevel != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.blurLevel)
                    return size
                }

                override fun encode(
                    writer: ReverseProtoWriter,
                    value: TiltShiftBlurFilterInfo,
                ) {
                    // Reverse writer: unknown bytes are written first so that in the finished
                    // output they follow tag 1, the same order the ProtoWriter overload gives.
                    writer.writeBytes(value.unknownFields)
                    if (value.blurLevel != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.blurLevel)
                }

                override fun encode(
                    writer: ProtoWriter,
                    value: TiltShiftBlurFilterInfo,
                ) {
                    if (value.blurLevel != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.blurLevel)
                    writer.writeBytes(value.unknownFields)
                }

                override fun decode(reader: ProtoReader): TiltShiftBlurFilterInfo {
                    var blurLevel = 0
                    val token = reader.beginMessage()
                    while (true) {
                        val tag = reader.nextTag()
                        if (tag == -1) break
                        when (tag) {
                            // A repeated tag 1 overwrites the earlier value, so the last
                            // occurrence wins.
                            1 -> blurLevel = ProtoAdapter.UINT32.decode(reader)
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    return TiltShiftBlurFilterInfo(
                        blurLevel = blurLevel,
                        unknownFields = reader.endMessageAndGetUnknownFields(token),
                    )
                }

                // Redaction removes only the unknown bytes; blurLevel is kept as is.
                override fun redact(value: TiltShiftBlurFilterInfo): TiltShiftBlurFilterInfo =
                    value.copy(
                        unknownFields = ByteString.EMPTY,
                    )
            }

        private const val serialVersionUID: Long = 0L
    }
}
