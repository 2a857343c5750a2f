/*
 * Defines a proto3 message that carries one link-kind enum, along with the Wire adapter that
 * sizes, encodes, decodes and redacts it. Values are built through the constructor, the Builder,
 * copy or the inline build helper, and each of these ends in the same constructor. The adapter
 * leaves the field out when it holds DevLink_NULL, so the default never reaches the wire. Bytes
 * the adapter cannot interpret are kept in unknownFields, so a decode followed by an encode
 * preserves them.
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

class DevLinkTestTag(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.DevLinkTestTag\$DevLinkTag#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  val tag: DevLinkTag = DevLinkTag.DevLink_NULL,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<DevLinkTestTag, DevLinkTestTag.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.tag = tag
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is DevLinkTestTag) return false
    // Unknown fields count toward equality, so two messages with the same tag but different
    // preserved bytes are not equal.
    if (unknownFields != other.unknownFields) return false
    return tag == other.tag
  }

  override fun hashCode(): Int {
    // The base class caches the hash in hashCode, and zero means it has not been computed yet, so
    // a hash that really is zero is recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + tag.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """tag=$tag"""
    return result.joinToString(prefix = "DevLinkTestTag{", separator = ", ", postfix = "}")
  }

  fun copy(tag: DevLinkTag = this.tag, unknownFields: ByteString = this.unknownFields):
      DevLinkTestTag = DevLinkTestTag(tag, unknownFields)

  class Builder : Message.Builder<DevLinkTestTag, Builder>() {
    @JvmField
    var tag: DevLinkTag = DevLinkTag.DevLink_NULL

    fun tag(tag: DevLinkTag): Builder {
      this.tag = tag
      return this
    }

    // Unknown fields added to this builder, such as those copied in by newBuilder, are carried
    // into the built message.
    override fun build(): DevLinkTestTag = DevLinkTestTag(tag, buildUnknownFields())
  }

  enum class DevLinkTag(
    override val `value`: Int,
  ) : WireEnum {
    DevLink_NULL(0),
    DevLink_Wifi(1),
    DevLink_BT(2),
    DevLink_Audio(3),
    ;

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<DevLinkTag> = object : EnumAdapter<DevLinkTag>(DevLinkTag::class,
          Syntax.PROTO_3, DevLink_NULL) {
        override fun fromValue(`value`: Int): DevLinkTag? = DevLinkTag.fromValue(value)
      }

      @JvmStatic
      fun fromValue(`value`: Int): DevLinkTag? = when (value) {
        0 -> DevLink_NULL
        1 -> DevLink_Wifi
        2 -> DevLink_BT
        3 -> DevLink_Audio
        else -> null
      }
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<DevLinkTestTag> = object : ProtoAdapter<DevLinkTestTag>(
      FieldEncoding.LENGTH_DELIMITED, 
      DevLinkTestTag::class, 
      "type.googleapis.com/insta360.messages.DevLinkTestTag", 
      Syntax.PROTO_3, 
      null, 
      "commands/get_devlink_test_status.proto"
    ) {
      override fun encodedSize(`value`: DevLinkTestTag): Int {
        var size = value.unknownFields.size
        // With tag DevLink_BT the field adds two bytes: one for the key of field 1 and one for the
        // varint 2. DevLink_NULL adds nothing, which matches what encode writes.
        if (value.tag != DevLinkTag.DevLink_NULL) size +=
            DevLinkTag.ADAPTER.encodedSizeWithTag(1, value.tag)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: DevLinkTestTag) {
        if (value.tag != DevLinkTag.DevLink_NULL) DevLinkTag.ADAPTER.encodeWithTag(writer, 1,
            value.tag)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: DevLinkTestTag) {
        // The reverse writer fills its buffer from back to front, so unknown fields are written
        // first here to land after field 1, giving the same byte order as the forward encoder.
        writer.writeBytes(value.unknownFields)
        if (value.tag != DevLinkTag.DevLink_NULL) DevLinkTag.ADAPTER.encodeWithTag(writer, 1,
            value.tag)
      }

      override fun decode(reader: ProtoReader): DevLinkTestTag {
        var tag: DevLinkTag = DevLinkTag.DevLink_NULL
        val unknownFields = reader.forEachTag { tag__ ->
          when (tag__) {
            1 -> try {
              tag = DevLinkTag.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // An enum number this code does not know is kept as an unknown varint field rather
              // than dropped, and tag stays DevLink_NULL.
              reader.addUnknownField(tag__, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag__)
          }
        }
        return DevLinkTestTag(
          tag = tag,
          unknownFields = unknownFields
        )
      }

      // Redaction only clears the unknown fields and keeps the enum value.
      override fun redact(`value`: DevLinkTestTag): DevLinkTestTag = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    inline fun build(body: Builder.() -> Unit): DevLinkTestTag = Builder().apply(body).build()
  }
}
