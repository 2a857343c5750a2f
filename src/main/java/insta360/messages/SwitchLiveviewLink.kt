/*
 * Defines an immutable proto3 message with a single enum field that selects the live-view link, BT
 * or USB, serialized through the companion ADAPTER. Because BT is the default and is omitted on
 * the wire, a BT message with no unknown fields encodes to zero bytes, and decoding empty input
 * gives back BT. Decoding keeps unrecognized tags and unrecognized enum numbers as unknown bytes,
 * and both encoders append those bytes, so they survive a decode–encode round trip.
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

class SwitchLiveviewLink(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.SwitchLiveviewLink${'$'}LiveviewLinkType#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  val LiveviewLink: LiveviewLinkType = LiveviewLinkType.BT,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<SwitchLiveviewLink, SwitchLiveviewLink.Builder>(ADAPTER, unknownFields) {
  /**
   * Carries the field and the unknown bytes into the builder, so build() without edits gives an
   * equal message.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.LiveviewLink = LiveviewLink
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SwitchLiveviewLink) return false
    if (unknownFields != other.unknownFields) return false
    if (LiveviewLink != other.LiveviewLink) return false
    return true
  }

  /**
   * A cached value of 0 counts as not yet computed, so a hash that really equals 0 is recomputed
   * on each call, always giving the same result.
   */
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + LiveviewLink.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "LiveviewLink=$LiveviewLink"
    return result.joinToString(prefix = "SwitchLiveviewLink{", separator = ", ", postfix = "}")
  }

  /**
   * Every argument defaults to the current value, so copy() with no arguments gives an equal
   * message.
   */
  fun copy(LiveviewLink: LiveviewLinkType = this.LiveviewLink, unknownFields: ByteString =
      this.unknownFields): SwitchLiveviewLink = SwitchLiveviewLink(LiveviewLink, unknownFields)

  class Builder : Message.Builder<SwitchLiveviewLink, Builder>() {
    @JvmField
    var LiveviewLink: LiveviewLinkType = LiveviewLinkType.BT

    fun LiveviewLink(LiveviewLink: LiveviewLinkType): Builder {
      this.LiveviewLink = LiveviewLink
      return this
    }

    override fun build(): SwitchLiveviewLink = SwitchLiveviewLink(
      LiveviewLink = LiveviewLink,
      unknownFields = buildUnknownFields()
    )
  }

  /**
   * Only 0 (BT) and 1 (USB) are known; BT is the identity value and is never written as field 1.
   */
  enum class LiveviewLinkType(
    override val `value`: Int
  ) : WireEnum {
    BT(0),
    USB(1);

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<LiveviewLinkType> = object : EnumAdapter<LiveviewLinkType>(
        LiveviewLinkType::class,
        Syntax.PROTO_3,
        BT
      ) {
        override fun fromValue(`value`: Int): LiveviewLinkType? =
            LiveviewLinkType.fromValue(value)
      }

      @JvmStatic
      fun fromValue(`value`: Int): LiveviewLinkType? = when (value) {
        0 -> BT
        1 -> USB
        else -> null
      }
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<SwitchLiveviewLink> = object :
        ProtoAdapter<SwitchLiveviewLink>(
      FieldEncoding.LENGTH_DELIMITED, 
      SwitchLiveviewLink::class, 
      "type.googleapis.com/insta360.messages.SwitchLiveviewLink", 
      Syntax.PROTO_3, 
      null, 
      "commands/switch_liveview_link.proto"
    ) {
      override fun encodedSize(`value`: SwitchLiveviewLink): Int {
        var size = value.unknownFields.size
        // This must match what encode writes; for example, USB adds 2 bytes, key byte 8 (field 1,
        // varint) plus value byte 1, and BT adds nothing.
        if (value.LiveviewLink != LiveviewLinkType.BT) size +=
            LiveviewLinkType.ADAPTER.encodedSizeWithTag(1, value.LiveviewLink)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: SwitchLiveviewLink) {
        if (value.LiveviewLink != LiveviewLinkType.BT)
            LiveviewLinkType.ADAPTER.encodeWithTag(writer, 1, value.LiveviewLink)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: SwitchLiveviewLink) {
        // The reverse writer fills from the end, so the unknown bytes are written first here to
        // land after field 1, as in the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.LiveviewLink != LiveviewLinkType.BT)
            LiveviewLinkType.ADAPTER.encodeWithTag(writer, 1, value.LiveviewLink)
      }

      override fun decode(reader: ProtoReader): SwitchLiveviewLink {
        var LiveviewLink: LiveviewLinkType = LiveviewLinkType.BT
        // If field 1 appears more than once, the last value read is kept.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              LiveviewLink = LiveviewLinkType.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              // For an unknown number such as 5, LiveviewLink keeps its earlier value (BT if none
              // was read) and the raw number is kept as a varint unknown field.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return SwitchLiveviewLink(
          LiveviewLink = LiveviewLink,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are dropped; LiveviewLink is kept unchanged.
      override fun redact(`value`: SwitchLiveviewLink): SwitchLiveviewLink = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Runs the block against a new Builder and builds it, for example build { LiveviewLink =
     * LiveviewLinkType.USB }.
     */
    inline fun build(body: Builder.() -> Unit): SwitchLiveviewLink = Builder().apply(body).build()
  }
}
