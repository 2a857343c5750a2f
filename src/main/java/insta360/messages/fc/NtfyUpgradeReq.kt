/*
 * Carries a single signed 32-bit field, source, as an immutable Wire message whose proto3 encoding
 * is defined in the companion ADAPTER. Values enter through the constructor, copy, Builder or
 * decode. newBuilder and copy keep unknown fields, so they are written out again on encode.
 * encodedSize, both encode methods and decode all treat source = 0 as absent, so all four must
 * stay in step when the field changes.
 */
package insta360.messages.fc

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
 * source is OMIT_IDENTITY, so 0 is never written. Decoding bytes without tag 1 yields 0.
 */
class NtfyUpgradeReq(
  @field:WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#INT32",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 0
  )
  @JvmField
  val source: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<NtfyUpgradeReq, NtfyUpgradeReq.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.source = source
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Returns a new instance. Called with no arguments, it equals this one, unknown fields included.
   */
  fun copy(source: Int = this.source, unknownFields: ByteString = this.unknownFields):
      NtfyUpgradeReq = NtfyUpgradeReq(source, unknownFields)

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is NtfyUpgradeReq) return false
    if (unknownFields != other.unknownFields) return false
    if (source != other.source) return false
    return true
  }

  /**
   * Lazily caches the result in the base Message's hashCode field. A result of exactly 0 is
   * recomputed each time.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + source.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "source=$source"
    return result.joinToString(prefix = "NtfyUpgradeReq{", separator = ", ", postfix = "}")
  }

  class Builder : Message.Builder<NtfyUpgradeReq, Builder>() {
    @JvmField
    var source: Int = 0

    override fun build(): NtfyUpgradeReq = NtfyUpgradeReq(
        source,
        buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<NtfyUpgradeReq> = object : ProtoAdapter<NtfyUpgradeReq>(
        FieldEncoding.LENGTH_DELIMITED, 
        NtfyUpgradeReq::class, 
        "type.googleapis.com/insta360.messages.fc.NtfyUpgradeReq", 
        Syntax.PROTO_3, 
        null, 
        "ota.proto"
    ) {
      override fun encodedSize(value: NtfyUpgradeReq): Int {
        var size = value.unknownFields.size
        // For example, source = 300 needs a 2-byte varint plus 1 tag byte, adding 3. A negative
        // source is sign-extended to a 10-byte varint, adding 11.
        if (value.source != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.source)
        return size
      }

      // The reverse writer fills its buffer backwards, so unknown fields go in first.
      override fun encode(writer: ReverseProtoWriter, value: NtfyUpgradeReq) {
        writer.writeBytes(value.unknownFields)
        if (value.source != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.source)
      }

      override fun encode(writer: ProtoWriter, value: NtfyUpgradeReq) {
        if (value.source != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.source)
        writer.writeBytes(value.unknownFields)
      }

      // A repeated tag 1 keeps the last value. Other tags are kept as unknown fields instead of
      // raising an error.
      override fun decode(reader: ProtoReader): NtfyUpgradeReq {
        var source: Int = 0
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          when (tag) {
            1 -> source = ProtoAdapter.INT32.decode(reader)
            -1 -> break
            else -> reader.readUnknownField(tag)
          }
        }
        return NtfyUpgradeReq(
            source = source,
            unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Drops only the unknown bytes. source is kept because it is not marked redacted.
      override fun redact(value: NtfyUpgradeReq): NtfyUpgradeReq = value.copy(
          unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
