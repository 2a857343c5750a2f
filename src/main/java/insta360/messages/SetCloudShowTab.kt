/*
 * Models a proto3 command message with one enum field, show_tab, and turns it into protobuf bytes
 * and back through the companion ADAPTER. copy() and newBuilder() with Builder.build() make
 * altered instances while keeping the unknownFields bytes, so data this code cannot interpret
 * passes through a decode and re-encode. When show_tab is NONE nothing is written for it, and
 * input without tag 1 decodes to NONE. A message holding NONE therefore encodes to just its
 * unknown bytes.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import com.squareup.wire.WireField
import okio.ByteString
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * jsonName gives the camel-case key used in JSON, while the Kotlin property keeps the snake-case
 * name.
 */
class SetCloudShowTab(
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.SetCloudShowTab${'$'}ShowTab#ADAPTER",
        jsonName = "showTab",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    val show_tab: ShowTab = ShowTab.NONE,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<SetCloudShowTab, SetCloudShowTab.Builder>(ADAPTER, unknownFields) {
    /**
     * Carries over show_tab and the retained unknown bytes, so building straight away gives an
     * equal message.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.show_tab = show_tab
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SetCloudShowTab) return false
        // Retained unknown bytes count toward equality, not just show_tab.
        if (unknownFields != other.unknownFields) return false
        return show_tab == other.show_tab
    }

    /**
     * Cached in the inherited hashCode field, where 0 marks "not computed", so a zero result is
     * recomputed on each call.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + show_tab.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * Unknown bytes are omitted from the printed form.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """show_tab=$show_tab"""
        return result.joinToString(prefix = "SetCloudShowTab{", separator = ", ", postfix = "}")
    }

    fun copy(show_tab: ShowTab = this.show_tab, unknownFields: ByteString = this.unknownFields):
            SetCloudShowTab = SetCloudShowTab(show_tab, unknownFields)

    class Builder : Message.Builder<SetCloudShowTab, Builder>() {
        @JvmField
        var show_tab: ShowTab = ShowTab.NONE
        fun show_tab(show_tab: ShowTab): Builder {
            this.show_tab = show_tab
            return this
        }

        override fun build(): SetCloudShowTab {
            return SetCloudShowTab(
                show_tab = show_tab,
                unknownFields = buildUnknownFields()
            )
        }
    }

    /**
     * The numbers are the wire encoding and must stay fixed; NONE (0) is the proto3 default and is
     * skipped on encode.
     */
    enum class ShowTab(
        override val `value`: Int
    ) : WireEnum {
        NONE(0),
        SHOW(1),
        HIDE(2);

        companion object {
            @JvmField
            val ADAPTER: ProtoAdapter<ShowTab> = object : EnumAdapter<ShowTab>(
                ShowTab::class,
                Syntax.PROTO_3,
                NONE
            ) {
                override fun fromValue(`value`: Int): ShowTab? = ShowTab.fromValue(value)
            }

            /**
             * Any number other than 0, 1 or 2 returns null, which the adapter reports as
             * EnumConstantNotFoundException inside decode.
             */
            @JvmStatic
            fun fromValue(`value`: Int): ShowTab? = when (value) {
                0 -> NONE
                1 -> SHOW
                2 -> HIDE
                else -> null
            }
        }
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<SetCloudShowTab> = object : ProtoAdapter<SetCloudShowTab>(
            FieldEncoding.LENGTH_DELIMITED,
            SetCloudShowTab::class,
            "type.googleapis.com/insta360.messages.SetCloudShowTab",
            Syntax.PROTO_3,
            null,
            "commands/set_cloud_show_tab.proto"
        ) {
            // Mirrors encode(): SHOW or HIDE adds two bytes, a key byte 0x08 and a one-byte varint
            // value, while NONE adds nothing beyond the unknown bytes.
            override fun encodedSize(`value`: SetCloudShowTab): Int {
                var size = value.unknownFields.size
                if (value.show_tab != SetCloudShowTab.ShowTab.NONE) {
                    size += SetCloudShowTab.ShowTab.ADAPTER.encodedSizeWithTag(1,
                            value.show_tab)
                }
                return size
            }

            override fun encode(writer: ProtoWriter, `value`: SetCloudShowTab) {
                if (value.show_tab != SetCloudShowTab.ShowTab.NONE) {
                    SetCloudShowTab.ShowTab.ADAPTER.encodeWithTag(writer, 1, value.show_tab)
                }
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer fills from the end, so the unknown bytes go first here to land
            // last in the output, matching the forward encode.
            override fun encode(writer: ReverseProtoWriter, `value`: SetCloudShowTab) {
                writer.writeBytes(value.unknownFields)
                if (value.show_tab != SetCloudShowTab.ShowTab.NONE) {
                    SetCloudShowTab.ShowTab.ADAPTER.encodeWithTag(writer, 1, value.show_tab)
                }
            }

            // With no tag 1 in the input, show_tab stays NONE; a repeated tag 1 keeps the last
            // readable value.
            override fun decode(reader: ProtoReader): SetCloudShowTab {
                var show_tab: SetCloudShowTab.ShowTab = SetCloudShowTab.ShowTab.NONE
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // An unrecognized number such as 7 leaves show_tab at its previous value
                        // and is stored as a varint unknown field under tag 1, so a re-encode
                        // writes it back.
                        1 -> try {
                            show_tab = SetCloudShowTab.ShowTab.ADAPTER.decode(reader)
                        } catch (e: EnumConstantNotFoundException) {
                            // Unrecognized enum values are kept as unknown fields
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                return SetCloudShowTab(
                    show_tab = show_tab,
                    unknownFields = unknownFields
                )
            }

            // Only the unknown bytes are cleared; show_tab is kept.
            override fun redact(`value`: SetCloudShowTab): SetCloudShowTab {
                return value.copy(unknownFields = ByteString.EMPTY)
            }
        }

        /**
         * Applies body to a fresh Builder and builds once.
         */
        fun build(body: Builder.() -> Unit): SetCloudShowTab {
            val builder = Builder()
            builder.body()
            return builder.build()
        }
    }
}
