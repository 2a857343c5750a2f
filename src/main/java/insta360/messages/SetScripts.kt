/*
 * Pairs an unsigned 32-bit index (tag 1) with a byte payload (tag 2) in a proto3 Wire message.
 * Both fields follow proto3 identity rules: an index of 0 or an empty payload is not written, and
 * decoding a message without them gives the same defaults. As a result, a zero value and a missing
 * one cannot be told apart. ADAPTER holds the wire logic, and Builder and copy produce new
 * instances of the immutable message.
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
 * index is a Kotlin Int read and written as uint32, so wire values above Int.MAX_VALUE appear here
 * as negative numbers.
 */
public class SetScripts(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  val index: Int = 0,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#BYTES",
    label = WireField.Label.OMIT_IDENTITY,
    declaredName = "data",
    schemaIndex = 1,
  )
  @JvmField
  val data_: ByteString = ByteString.EMPTY,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<SetScripts, SetScripts.Builder>(ADAPTER, unknownFields) {
  public override fun newBuilder(): Builder = Builder().also { builder ->
    builder.index = index
    // The builder field is named data, while the message field is data_; build() maps one onto the
    // other.
    builder.data = data_
    builder.addUnknownFields(unknownFields)
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetScripts) return false
    // Unknown fields, index and payload must all match; payloads are compared by content through
    // ByteString equality.
    if (unknownFields != other.unknownFields) return false
    if (index != other.index) return false
    if (data_ != other.data_) return false
    return true
  }

  public override fun hashCode(): Int {
    // Same cached scheme as the other messages: computed only while the base cache holds 0,
    // folding unknown fields, index and data_ with factor 37.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + index.hashCode()
      result = result * 37 + data_.hashCode()
      super.hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // Both fields are always printed, defaults included; the payload appears in okio ByteString's
    // own text form.
    result += """index=$index"""
    result += """data_=$data_"""
    return result.joinToString(prefix = "SetScripts{", separator = ", ", postfix = "}")
  }

  public fun copy(
    index: Int = this.index,
    data_: ByteString = this.data_,
    unknownFields: ByteString = this.unknownFields,
  ): SetScripts = SetScripts(index, data_, unknownFields)

  public class Builder : Message.Builder<SetScripts, Builder>() {
    @JvmField
    public var index: Int = 0

    @JvmField
    public var data: ByteString = ByteString.EMPTY

    public override fun build(): SetScripts = SetScripts(
      index = index,
      data_ = data,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    public val ADAPTER: ProtoAdapter<SetScripts> = object : ProtoAdapter<SetScripts>(
      FieldEncoding.LENGTH_DELIMITED,
      SetScripts::class,
      "type.googleapis.com/insta360.messages.SetScripts",
      Syntax.PROTO_3,
      null,
      "commands/set_scripts.proto"
    ) {
      public override fun encodedSize(value: SetScripts): Int {
        // Example: index 5 and a 3-byte payload give 2 bytes for tag 1 (tag byte 0x08 plus one
        // varint byte) and 5 for tag 2 (tag byte, length byte, 3 data bytes). That is 7 bytes plus
        // the unknown fields. A negative index is sized as a 5-byte unsigned varint.
        val size = value.unknownFields.size +
            (if (value.index != 0) UINT32.encodedSizeWithTag(1, value.index) else 0) +
            (if (value.data_ != ByteString.EMPTY) BYTES.encodedSizeWithTag(2, value.data_) else 0)
        return size
      }

      public override fun encode(writer: ProtoWriter, value: SetScripts): Unit {
        // The != 0 and != EMPTY checks must stay in step with encodedSize, or the reported size
        // will not match the bytes written.
        if (value.index != 0) UINT32.encodeWithTag(writer, 1, value.index)
        if (value.data_ != ByteString.EMPTY) BYTES.encodeWithTag(writer, 2, value.data_)
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, value: SetScripts): Unit {
        // Reverse order of the forward encoder, because ReverseProtoWriter fills from the end; the
        // resulting bytes are identical.
        writer.writeBytes(value.unknownFields)
        if (value.data_ != ByteString.EMPTY) BYTES.encodeWithTag(writer, 2, value.data_)
        if (value.index != 0) UINT32.encodeWithTag(writer, 1, value.index)
      }

      public override fun decode(reader: ProtoReader): SetScripts {
        var index: Int = 0
        var data: ByteString = ByteString.EMPTY
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // A repeated tag overwrites the earlier value, so the last occurrence wins.
            1 -> index = UINT32.decode(reader)
            2 -> data = BYTES.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return SetScripts(
          index = index,
          data_ = data,
          unknownFields = unknownFields
        )
      }

      // Index and payload are kept as they are; only the unknown fields are cleared.
      public override fun redact(value: SetScripts): SetScripts = value.copy(
        unknownFields = ByteString.EMPTY)
    }
  }
}
