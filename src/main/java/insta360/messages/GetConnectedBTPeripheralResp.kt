/*
 * Holds a reply listing zero or more BTPeripheral entries under repeated field 1, and converts it
 * to and from protobuf bytes through ADAPTER. The constructor stores an immutable copy of the list
 * it is given, so later edits to the caller's list do not reach the message. Decoding appends one
 * entry for each tag-1 record in wire order. Encoding writes each entry as its own tag-1 record,
 * alongside any unknown bytes kept from decoding. redact redacts each entry and drops the unknown
 * bytes.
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
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import okio.ByteString

class GetConnectedBTPeripheralResp(
  peripherals: List<BTPeripheral> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetConnectedBTPeripheralResp, GetConnectedBTPeripheralResp.Builder>(ADAPTER, unknownFields) {
  @field:WireField(
      adapter = "insta360.messages.BTPeripheral#ADAPTER",
      label = WireField.Label.REPEATED,
      schemaIndex = 0,
      tag = 1
  )
  /**
   * Built from the constructor argument, so the message owns its own list whether the caller
   * passed a mutable list, the decoder's list or the builder's list.
   */
  @JvmField
  val peripherals: List<BTPeripheral> = immutableCopyOf("peripherals", peripherals)

  override fun newBuilder(): Builder {
    val builder = Builder()
    // The builder receives this message's list itself, not a copy; to change the entries, assign a
    // new list.
    builder.peripherals = peripherals
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetConnectedBTPeripheralResp) return false
    if (unknownFields != other.unknownFields) return false
    // List equality compares elements pairwise in order, so the same peripherals in a different
    // order make unequal messages.
    if (peripherals != other.peripherals) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + peripherals.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // An empty list is left out, giving GetConnectedBTPeripheralResp{}.
    if (peripherals.isNotEmpty()) result += """peripherals=$peripherals"""
    return result.joinToString(prefix = "GetConnectedBTPeripheralResp{", separator = ", ", postfix =
        "}")
  }

  fun copy(peripherals: List<BTPeripheral> = this.peripherals,
      unknownFields: ByteString = this.unknownFields): GetConnectedBTPeripheralResp =
      GetConnectedBTPeripheralResp(peripherals, unknownFields)

  class Builder : Message.Builder<GetConnectedBTPeripheralResp, Builder>() {
    @JvmField
    var peripherals: List<BTPeripheral> = emptyList()

    // The constructor copies the list again, so changes made to the builder's list after build do
    // not reach the built message.
    override fun build(): GetConnectedBTPeripheralResp =
        GetConnectedBTPeripheralResp(peripherals, buildUnknownFields())
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<GetConnectedBTPeripheralResp> = object :
        ProtoAdapter<GetConnectedBTPeripheralResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetConnectedBTPeripheralResp::class, 
      "type.googleapis.com/insta360.messages.GetConnectedBTPeripheralResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/bt_central.proto"
    ) {
      override fun encodedSize(value: GetConnectedBTPeripheralResp): Int {
        var size = value.unknownFields.size
        // asRepeated sizes every element as its own tag-1 record and adds 0 for an empty list; for
        // example, two entries add two tags, two length prefixes and two bodies.
        size += BTPeripheral.ADAPTER.asRepeated().encodedSizeWithTag(1, value.peripherals)
        return size
      }

      override fun encode(writer: ProtoWriter, value: GetConnectedBTPeripheralResp) {
        BTPeripheral.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.peripherals)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: GetConnectedBTPeripheralResp) {
        // Written first because the reverse writer works backwards, so the unknown bytes land
        // after the peripheral records.
        writer.writeBytes(value.unknownFields)
        BTPeripheral.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.peripherals)
      }

      override fun decode(reader: ProtoReader): GetConnectedBTPeripheralResp {
        // A mutable list gathers the entries during the loop, and the constructor turns it into an
        // immutable copy.
        val peripherals = mutableListOf<BTPeripheral>()
        val unknownFields = reader.beginMessage()
        while (true) {
          when (val tag = reader.nextTag()) {
            -1 -> break
            // Every tag-1 record appends one entry, so the entries keep the order they had on the
            // wire, duplicates included.
            1 -> peripherals.add(BTPeripheral.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return GetConnectedBTPeripheralResp(
          peripherals = peripherals,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Each peripheral is redacted by its own adapter, and the unknown bytes are removed because
      // their contents cannot be checked.
      override fun redact(value: GetConnectedBTPeripheralResp): GetConnectedBTPeripheralResp = value.copy(
        peripherals = value.peripherals.redactElements(BTPeripheral.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
