/*
 * Holds one proto3 enum field, a factory mode, and converts it to and from protobuf bytes through
 * the Wire runtime. The companion ADAPTER does the byte work. Its decode reads tag 1 into a
 * FactoryMode and keeps every other tag as unknown fields. Both encode paths skip the field when
 * it equals FACTORY_MODE_TYPE_NULL. The message is immutable, so Builder and copy produce changed
 * instances, and FactoryMode's own adapter maps wire integers to constants.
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
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import okio.ByteString

public class FactoryModeInfo(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.FactoryModeInfo${'$'}FactoryMode#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  public val mode: FactoryMode = FactoryMode.FACTORY_MODE_TYPE_NULL,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<FactoryModeInfo, FactoryModeInfo.Builder>(ADAPTER, unknownFields) {
  /**
   * Unknown fields are carried over too, so a message rebuilt from this builder still re-encodes
   * tags that this class does not model.
   */
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.mode = mode
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is FactoryModeInfo) return false
    // Unknown fields count toward equality, so two messages with the same mode but different
    // unrecognised bytes are not equal.
    if (unknownFields != other.unknownFields) return false
    if (mode != other.mode) return false
    return true
  }

  public override fun hashCode(): Int {
    // The hash is cached in the base class field, where 0 means not yet computed; a hash that
    // really works out to 0 is therefore recomputed on every call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + mode.hashCode()
      super.hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """mode=$mode"""
    return result.joinToString(prefix = "FactoryModeInfo{", separator = ", ", postfix = "}")
  }

  public fun copy(mode: FactoryMode = this.mode, unknownFields: ByteString = this.unknownFields):
      FactoryModeInfo = FactoryModeInfo(mode, unknownFields)

  public class Builder : Message.Builder<FactoryModeInfo, Builder>() {
    @JvmField
    public var mode: FactoryMode = FactoryMode.FACTORY_MODE_TYPE_NULL

    public fun mode(mode: FactoryMode): Builder {
      this.mode = mode
      return this
    }

    public override fun build(): FactoryModeInfo = FactoryModeInfo(
      mode = mode,
      unknownFields = buildUnknownFields()
    )
  }

  public enum class FactoryMode(
    override val `value`: Int
  ) : WireEnum {
    FACTORY_MODE_TYPE_NULL(0),
    FACTORY_MODE_TYPE_NORMAL(1),
    FACTORY_MODE_TYPE_FACTEST(2);

    public companion object {
      @JvmField
      public val ADAPTER: ProtoAdapter<FactoryMode> = object : EnumAdapter<FactoryMode>(
        FactoryMode::class,
        Syntax.PROTO_3,
        FactoryMode.FACTORY_MODE_TYPE_NULL
      ) {
        // A null result here makes the adapter throw EnumConstantNotFoundException, which decode
        // in the message adapter catches.
        protected override fun fromValue(`value`: Int): FactoryMode? = FactoryMode.fromValue(value)
      }

      @JvmStatic
      public fun fromValue(`value`: Int): FactoryMode? = when (value) {
        0 -> FACTORY_MODE_TYPE_NULL
        1 -> FACTORY_MODE_TYPE_NORMAL
        2 -> FACTORY_MODE_TYPE_FACTEST
        else -> null
      }
    }
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<FactoryModeInfo> = object : ProtoAdapter<FactoryModeInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      FactoryModeInfo::class, 
      "type.googleapis.com/insta360.messages.FactoryModeInfo", 
      Syntax.PROTO_3, 
      null, 
      "commands/factory_mode.proto"
    ) {
      public override fun encodedSize(`value`: FactoryModeInfo): Int {
        var size = value.unknownFields.size
        // A NULL mode is the proto3 identity value and writes nothing, so such a message sizes to
        // its unknown fields alone; FACTORY_MODE_TYPE_FACTEST adds 2 bytes, one for the tag 1 key
        // and one for the varint 2.
        if (value.mode != FactoryMode.FACTORY_MODE_TYPE_NULL) size +=
            FactoryMode.ADAPTER.encodedSizeWithTag(1, value.mode)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: FactoryModeInfo) {
        if (value.mode != FactoryMode.FACTORY_MODE_TYPE_NULL) FactoryMode.ADAPTER.encodeWithTag(
            writer, 1, value.mode)
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: FactoryModeInfo) {
        // The reverse writer fills from the end, so writing unknown bytes first places them after
        // field 1, the same order as the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.mode != FactoryMode.FACTORY_MODE_TYPE_NULL) FactoryMode.ADAPTER.encodeWithTag(
            writer, 1, value.mode)
      }

      public override fun decode(reader: ProtoReader): FactoryModeInfo {
        var mode: FactoryMode = FactoryMode.FACTORY_MODE_TYPE_NULL
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // A value outside 0..2, such as 5, leaves mode at NULL and stores 5 as a varint under
            // tag 1, so a later encode emits it again unchanged.
            1 -> try {
              mode = FactoryMode.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              // Unrecognised enum values are kept as unknown fields
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return FactoryModeInfo(
          mode = mode,
          unknownFields = unknownFields
        )
      }

      // Only the unknown fields are dropped; mode passes through as it is.
      public override fun redact(`value`: FactoryModeInfo): FactoryModeInfo = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L

    /**
     * Lets callers set builder fields in a lambda, for example build { mode =
     * FactoryMode.FACTORY_MODE_TYPE_NORMAL }, and returns the finished message.
     */
    public inline fun build(body: Builder.() -> Unit): FactoryModeInfo {
      return Builder().apply(body).build()
    }
  }
}
