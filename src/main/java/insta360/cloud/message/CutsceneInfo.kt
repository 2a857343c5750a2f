/*
 * Carries two doubles, a CutsceneType value and a string as an immutable proto3 Wire message,
 * converted to and from bytes by the companion ADAPTER. The size and encode paths omit any field
 * still at its default (0.0, CUTSCENE_NONE or the empty string) and then append the preserved
 * unknown bytes. Decode starts from those same defaults and fills in whichever tags arrive. An
 * unrecognized enum number therefore round-trips through unknownFields rather than through
 * cutsceneType. newBuilder, Builder.build and copy derive changed instances.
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
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * cutsceneType is encoded through CutsceneType.ADAPTER rather than a built-in scalar adapter; the
 * other three fields use Wire's DOUBLE and STRING adapters.
 */
class CutsceneInfo(
    @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1
    )
    @JvmField
    val startTimeMs: Double = 0.0,
    @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
        tag = 2
    )
    @JvmField
    val durationMs: Double = 0.0,
    @field:WireField(
        adapter = "insta360.cloud.message.CutsceneType#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2,
        tag = 3
    )
    @JvmField
    val cutsceneType: CutsceneType = CutsceneType.CUTSCENE_NONE,
    @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 3,
        tag = 4
    )
    @JvmField
    val uuid: String = "",
    unknownFields: ByteString = ByteString.EMPTY
) : Message<CutsceneInfo, CutsceneInfo.Builder>(ADAPTER, unknownFields) {
    /**
     * Copies all four fields and the unknown bytes into a new Builder, so an unrecognized enum
     * number kept by decode survives a rebuild.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.startTimeMs = startTimeMs
        builder.durationMs = durationMs
        builder.cutsceneType = cutsceneType
        builder.uuid = uuid
        return builder.apply { addUnknownFields(unknownFields) }
    }

    /**
     * startTimeMs and durationMs compare with Double ==, so 0.0 equals -0.0 here even though the
     * adapter writes only -0.0; unknown bytes must match too.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is CutsceneInfo) return false
        return (unknownFields == other.unknownFields
                && startTimeMs == other.startTimeMs
                && durationMs == other.durationMs
                && cutsceneType == other.cutsceneType
                && uuid == other.uuid
                )
    }

    /**
     * Lazily cached in the base class's hashCode slot, with 0 meaning not computed; it combines
     * the unknown bytes and then each field in declaration order, multiplying by 37 between steps.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = (result * 37 + startTimeMs.hashCode())
            result = (result * 37 + durationMs.hashCode())
            result = (result * 37 + cutsceneType.hashCode())
            result = (result * 37 + uuid.hashCode())
            super.hashCode = result
        }
        return result
    }

    /**
     * uuid passes through Wire's sanitize before printing, while the other fields use their own
     * toString; unknown bytes are left out.
     */
    override fun toString(): String {
        val result = ArrayList<String>()
        result.add("startTimeMs=$startTimeMs")
        result.add("durationMs=$durationMs")
        result.add("cutsceneType=$cutsceneType")
        result.add("uuid=${sanitize(uuid)}")
        return result.joinToString(", ", "CutsceneInfo{", "}")
    }

    /**
     * Unspecified arguments keep the current values, unknownFields included; redact overrides just
     * that one.
     */
    fun copy(
        startTimeMs: Double = this.startTimeMs,
        durationMs: Double = this.durationMs,
        cutsceneType: CutsceneType = this.cutsceneType,
        uuid: String = this.uuid,
        unknownFields: ByteString = this.unknownFields
    ): CutsceneInfo = CutsceneInfo(startTimeMs, durationMs, cutsceneType, uuid, unknownFields)

    /**
     * The defaults match those used by decode, so build() on a new Builder has the same content as
     * decoding an empty message.
     */
    class Builder : Message.Builder<CutsceneInfo, Builder>() {
        @JvmField
        var startTimeMs: Double = 0.0

        @JvmField
        var durationMs: Double = 0.0

        @JvmField
        var cutsceneType: CutsceneType = CutsceneType.CUTSCENE_NONE

        @JvmField
        var uuid: String = ""
        override fun build(): CutsceneInfo {
            return CutsceneInfo(
                startTimeMs,
                durationMs,
                cutsceneType,
                uuid,
                buildUnknownFields()
            )
        }
    }

    companion object {
        /**
         * Fixed version number for Java serialization of the message.
         */
        private const val serialVersionUID: Long = 0L

        /**
         * LENGTH_DELIMITED framing applies when CutsceneInfo is nested in another message; the
         * type URL, PROTO_3 syntax and file name describe its schema.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<CutsceneInfo> = object : ProtoAdapter<CutsceneInfo>(
            FieldEncoding.LENGTH_DELIMITED,
            CutsceneInfo::class,
            "type.googleapis.com/insta360.cloud.message.CutsceneInfo",
            Syntax.PROTO_3,
            null,
            "ins_cloud_export_data.proto"
        ) {
            // Mirrors encode's skip tests exactly, because the sum becomes the length prefix when
            // this message is embedded. For example, startTimeMs 1500.0 with everything else at
            // default costs one tag byte plus eight fixed bytes, 9 in all; -0.0 is not equal to
            // 0.0 under equals, so it is counted and written.
            override fun encodedSize(value: CutsceneInfo): Int {
                var size = value.unknownFields.size
                if (!value.startTimeMs.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(1, value.startTimeMs)
                if (!value.durationMs.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(2, value.durationMs)
                if (value.cutsceneType != CutsceneType.CUTSCENE_NONE) size += CutsceneType.ADAPTER.encodedSizeWithTag(
                    3,
                    value.cutsceneType
                )
                // An empty uuid is never written, so decode cannot tell an absent uuid from an
                // empty one.
                if (value.uuid != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.uuid)
                return size
            }

            // Writes tags in ascending order 1 to 4, then the unknown bytes. An unrecognized enum
            // number kept from decode therefore follows uuid on the wire instead of sitting in tag
            // 3's position.
            override fun encode(writer: ProtoWriter, value: CutsceneInfo) {
                if (!value.startTimeMs.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(
                    writer,
                    1,
                    value.startTimeMs
                )
                if (!value.durationMs.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(
                    writer,
                    2,
                    value.durationMs
                )
                if (value.cutsceneType != CutsceneType.CUTSCENE_NONE) CutsceneType.ADAPTER.encodeWithTag(
                    writer,
                    3,
                    value.cutsceneType
                )
                if (value.uuid != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.uuid)
                writer.writeBytes(value.unknownFields)
            }

            // Gives the same output as the forward overload, built back to front because
            // ReverseProtoWriter prepends each write: unknown bytes first, then tags 4, 3, 2, 1.
            override fun encode(writer: ReverseProtoWriter, value: CutsceneInfo) {
                writer.writeBytes(value.unknownFields)
                if (value.uuid != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.uuid)
                if (value.cutsceneType != CutsceneType.CUTSCENE_NONE) CutsceneType.ADAPTER.encodeWithTag(
                    writer,
                    3,
                    value.cutsceneType
                )
                if (!value.durationMs.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(
                    writer,
                    2,
                    value.durationMs
                )
                if (!value.startTimeMs.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(
                    writer,
                    1,
                    value.startTimeMs
                )
            }

            // Absent tags keep their defaults, and a repeated tag overwrites the earlier value.
            // For example, bytes holding tag 1 = 10.0 and tag 4 = "a" decode to startTimeMs 10.0,
            // durationMs 0.0, CUTSCENE_NONE, uuid "a" and empty unknownFields. A tag outside 1 to
            // 4 is collected by readUnknownField and returned by endMessageAndGetUnknownFields.
            override fun decode(reader: ProtoReader): CutsceneInfo {
                var startTimeMs = 0.0
                var durationMs = 0.0
                var cutsceneType = CutsceneType.CUTSCENE_NONE
                var uuid = ""
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    when (tag) {
                        1 -> startTimeMs = ProtoAdapter.DOUBLE.decode(reader)
                        2 -> durationMs = ProtoAdapter.DOUBLE.decode(reader)
                        // An enum number this build does not know does not abort the decode.
                        // cutsceneType keeps its previous value (CUTSCENE_NONE unless an earlier
                        // tag 3 set it), and the raw number goes to reader.addUnknownField with its tag as a
                        // varint.
                        3 -> try {
                            cutsceneType = CutsceneType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }

                        4 -> uuid = ProtoAdapter.STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return CutsceneInfo(
                    startTimeMs,
                    durationMs,
                    cutsceneType,
                    uuid,
                    reader.endMessageAndGetUnknownFields(token)
                )
            }

            // Clearing unknownFields also discards any unrecognized cutsceneType number kept
            // there; the four declared fields, uuid included, stay as they are.
            override fun redact(value: CutsceneInfo): CutsceneInfo {
                return value.copy(unknownFields = ByteString.EMPTY)
            }
        }
    }
}
