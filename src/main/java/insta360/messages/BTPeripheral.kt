/*
 * Carries a name string and a raw byte field mac_addr as an immutable proto3 Wire message. A
 * companion ADAPTER converts it to and from protobuf bytes. The empty string and empty bytes are
 * the defaults and are never written, so an all-default message encodes to just its unknown
 * fields. Decode reads tag 1 as a string and tag 2 as bytes, and keeps every other tag in
 * unknownFields so it is written back out on re-encode.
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
import com.squareup.wire.internal.sanitize
import okio.ByteString

class BTPeripheral(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  val name: String = "",
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#BYTES",
    jsonName = "macAddr",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  @JvmField
  val mac_addr: ByteString = ByteString.EMPTY,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<BTPeripheral, BTPeripheral.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.name = name
    builder.macAddr = mac_addr
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * mac_addr is compared by ByteString content, not identity, and unknown fields count toward
   * equality too.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is BTPeripheral) return false
    if (unknownFields != other.unknownFields) return false
    if (name != other.name) return false
    if (mac_addr != other.mac_addr) return false
    return true
  }

  /**
   * The hash is computed once and cached while the stored value is 0. The result combines
   * unknownFields, name and mac_addr in that order.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + name.hashCode()
      result = result * 37 + mac_addr.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * The name is sanitized, while mac_addr is printed through ByteString's own toString rather than
   * decoded as text.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """name=${sanitize(name)}"""
    result += """mac_addr=$mac_addr"""
    return result.joinToString(prefix = "BTPeripheral{", separator = ", ", postfix = "}")
  }

  fun copy(
    name: String = this.name,
    mac_addr: ByteString = this.mac_addr,
    unknownFields: ByteString = this.unknownFields,
  ): BTPeripheral = BTPeripheral(name, mac_addr, unknownFields)

  class Builder : Message.Builder<BTPeripheral, Builder>() {
    @JvmField
    var name: String = ""

    @JvmField
    var macAddr: ByteString = ByteString.EMPTY

    override fun build(): BTPeripheral {
      return BTPeripheral(
        name,
        macAddr,
        buildUnknownFields()
      )
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<BTPeripheral> = object : ProtoAdapter<BTPeripheral>(
      FieldEncoding.LENGTH_DELIMITED,
      BTPeripheral::class,
      "type.googleapis.com/insta360.messages.BTPeripheral",
      Syntax.PROTO_3,
      null,
      "bluetooth.proto"
    ) {
      // A 6-byte mac_addr adds 8: one tag byte, one length byte and six data bytes. Empty values
      // add nothing.
      override fun encodedSize(value: BTPeripheral): Int {
        var size = value.unknownFields.size
        if (value.name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.name)
        if (value.mac_addr != ByteString.EMPTY) size += ProtoAdapter.BYTES.encodedSizeWithTag(2, value.mac_addr)
        return size
      }

      override fun encode(writer: ProtoWriter, value: BTPeripheral) {
        if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.name)
        if (value.mac_addr != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 2, value.mac_addr)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer prepends, so tag 2 is written before tag 1 here and ends up after it in
      // the output.
      override fun encode(writer: ReverseProtoWriter, value: BTPeripheral) {
        writer.writeBytes(value.unknownFields)
        if (value.mac_addr != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 2, value.mac_addr)
        if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.name)
      }

      override fun decode(reader: ProtoReader): BTPeripheral {
        var name: String = ""
        var macAddr: ByteString = ByteString.EMPTY
        // A repeated tag overwrites the earlier value, so the last occurrence wins. Unrecognised
        // tags are collected and returned as the unknown bytes.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> name = ProtoAdapter.STRING.decode(reader)
            2 -> macAddr = ProtoAdapter.BYTES.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return BTPeripheral(
          name = name,
          mac_addr = macAddr,
          unknownFields = unknownFields
        )
      }

      // Keeps name and mac_addr, and removes only the unknown bytes.
      override fun redact(value: BTPeripheral): BTPeripheral = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
