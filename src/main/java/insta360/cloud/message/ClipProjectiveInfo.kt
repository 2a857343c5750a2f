/*
 * Models a proto3 message that pairs an int32 index with an optional nested ProjectiveReqParam,
 * and holds the Wire adapter that encodes, decodes and redacts it. Sizing and both writers omit
 * clipindex when it is 0 and omit the nested message when it is null. Nested work is delegated to
 * ProjectiveReqParam.ADAPTER. Unknown tags found during decode are stored as raw bytes and written
 * back after the known fields. Builder, newBuilder and copy pass those bytes through, so edits
 * made through them keep tags this class does not model.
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
 * In the schema, field 2 is named param, as declaredName records. The Kotlin property is param_,
 * while the Builder field and the decode local are both param, and newBuilder and build map
 * between the two names.
 */
class ClipProjectiveInfo(
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#INT32", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1)
    @JvmField
    val clipindex: Int = 0,
    @field:WireField(adapter = "insta360.cloud.message.ProjectiveReqParam#ADAPTER", declaredName = "param", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2)
    @JvmField
    val param_: ProjectiveReqParam? = null,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<ClipProjectiveInfo, ClipProjectiveInfo.Builder>(
    ADAPTER, unknownFields
) {

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<ClipProjectiveInfo> = object : ProtoAdapter<ClipProjectiveInfo>(
            FieldEncoding.LENGTH_DELIMITED,
            ClipProjectiveInfo::class,
            "type.googleapis.com/insta360.cloud.message.ClipProjectiveInfo",
            Syntax.PROTO_3,
            null,
            "ins_cloud_export_data.proto"
        ) {
            override fun encodedSize(value: ClipProjectiveInfo): Int {
                var size = value.unknownFields.size
                // An index of 5 adds 2 bytes, one for the key and one for the varint, while any
                // negative index adds 11 because int32 negatives are sign-extended to ten varint
                // bytes.
                if (value.clipindex != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.clipindex)
                if (value.param_ != null) size += ProjectiveReqParam.ADAPTER.encodedSizeWithTag(
                    2, value.param_
                )
                return size
            }

            // Tag 1, then tag 2, then the unknown bytes. This must write exactly what encodedSize
            // counted.
            override fun encode(writer: ProtoWriter, value: ClipProjectiveInfo) {
                if (value.clipindex != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.clipindex)
                if (value.param_ != null) ProjectiveReqParam.ADAPTER.encodeWithTag(
                    writer, 2, value.param_
                )
                writer.writeBytes(value.unknownFields)
            }

            // Written back to front for ReverseProtoWriter, which fills from the end, so the
            // output bytes match the forward overload.
            override fun encode(writer: ReverseProtoWriter, value: ClipProjectiveInfo) {
                writer.writeBytes(value.unknownFields)
                if (value.param_ != null) ProjectiveReqParam.ADAPTER.encodeWithTag(writer, 2, value.param_)
                if (value.clipindex != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.clipindex)
            }

            // A missing tag leaves its default, 0 or null, and a repeated tag 2 replaces the
            // earlier nested message instead of merging into it.
            override fun decode(reader: ProtoReader): ClipProjectiveInfo {
                val token = reader.beginMessage()
                var clipindex = 0
                var param: ProjectiveReqParam? = null
                while (true) {
                    val tag = reader.nextTag()
                    when (tag) {
                        -1 -> break
                        1 -> clipindex = ProtoAdapter.INT32.decode(
                            reader
                        )
                        2 -> param = ProjectiveReqParam.ADAPTER.decode(
                            reader
                        )
                        else -> reader.readUnknownField(tag)
                    }
                }
                // The token from beginMessage must be passed back here, which closes the message
                // and collects the unknown-tag bytes.
                return ClipProjectiveInfo(clipindex, param, reader.endMessageAndGetUnknownFields(token))
            }

            // The nested message is redacted through its own adapter when present, the unknown
            // bytes are dropped, and clipindex is kept.
            override fun redact(value: ClipProjectiveInfo): ClipProjectiveInfo = value.copy(
                param_ = value.param_?.let(ProjectiveReqParam.ADAPTER::redact),
                unknownFields = ByteString.EMPTY
            )
        }
        private const val serialVersionUID: Long = 0L
    }
    /**
     * Copies param_ into the Builder's param field; the nested message is shared by reference.
     */
    override fun newBuilder() = Builder().apply {
        this.clipindex = this@ClipProjectiveInfo.clipindex
        this.param = this@ClipProjectiveInfo.param_
        this.addUnknownFields(this@ClipProjectiveInfo.unknownFields)
    }

    class Builder : Message.Builder<ClipProjectiveInfo, Builder>() {
        @JvmField
        var clipindex: Int = 0

        @JvmField
        var param: ProjectiveReqParam? = null

        /**
         * Maps the Builder's param back into the constructor's param_ position.
         */
        override fun build(): ClipProjectiveInfo = ClipProjectiveInfo(
            clipindex, param, this.buildUnknownFields()
        )
    }

    /**
     * Named arguments here use param_, not the schema name param.
     */
    fun copy(
        clipindex: Int = this.clipindex,
        param_: ProjectiveReqParam? = this.param_,
        unknownFields: ByteString = this.unknownFields
    ): ClipProjectiveInfo = ClipProjectiveInfo(clipindex, param_, unknownFields)

    /**
     * Compares the unknown bytes first, then clipindex, then the nested message through its own
     * equals.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ClipProjectiveInfo) return false
        if (this.unknownFields != other.unknownFields) return false
        if (clipindex != other.clipindex) return false
        if (param_ != other.param_) return false
        return true
    }

    /**
     * Combines unknown bytes, clipindex and the nested message with multiplier 37, where null
     * counts as 0. A result of 0 is never treated as cached, so it is recomputed each time.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + clipindex.hashCode()
            result = result * 37 + (param_?.hashCode() ?: 0)
            hashCode = result
        }
        return result
    }

    /**
     * The label printed is the Kotlin name param_, and the nested message is printed only when it
     * is non-null.
     */
    override fun toString(): String = ArrayList<String>().apply {
        add("clipindex=$clipindex")
        if (param_ != null) add("param_=${param_}")
    }.joinToString(", ", "ClipProjectiveInfo{", "}")
}
