/*
 * Carries one string, fw_name, as a request message and converts it to and from protobuf bytes
 * through the companion ADAPTER. The message property is fw_name, the Builder property is fwName,
 * and the annotation gives fwName as the JSON name. newBuilder and build() map one to the other.
 * Tag 1 becomes fw_name and any other tag is kept as unknown bytes, which are written back after
 * the field on encode. An empty fw_name is omitted from the output.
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
import com.squareup.wire.internal.sanitize
import okio.ByteString

class BeaconInstallResultReq(
  @WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "fwName",
    schemaIndex = 0
  )
  @JvmField
  val fw_name: String = "",
  unknownFields: ByteString = ByteString.EMPTY
) : Message<BeaconInstallResultReq, BeaconInstallResultReq.Builder>(ADAPTER, unknownFields) {
  /**
   * fw_name is copied into the Builder's fwName. Code that adds a field must map it the same way
   * here and in build().
   */
  override fun newBuilder(): Builder = Builder().apply {
    fwName = fw_name
    addUnknownFields(unknownFields)
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is BeaconInstallResultReq) return false
    // Unknown bytes and fw_name must both match for two messages to be equal.
    if (unknownFields != other.unknownFields) return false
    if (fw_name != other.fw_name) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Example: with h for the unknown bytes and n for fw_name's hash, the result is h * 37 + n.
      // It is cached only if non-zero.
      result =	result * 37 + fw_name.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // The label uses the property name fw_name, not the JSON name, and the value passes through
    // sanitize.
    result += """fw_name=${sanitize(fw_name)}"""
    return result.joinToString(prefix = "BeaconInstallResultReq{", separator = ", ", postfix = "}")
  }

  fun copy(fw_name: String = this.fw_name, unknownFields: ByteString = this.unknownFields): BeaconInstallResultReq =
      BeaconInstallResultReq(fw_name, unknownFields)

  class Builder : Message.Builder<BeaconInstallResultReq, Builder>() {
    @JvmField
    var fwName: String = ""

    // The Builder's fwName becomes the message's fw_name, and unknown bytes added through
    // addUnknownFields are gathered by buildUnknownFields.
    override fun build(): BeaconInstallResultReq = BeaconInstallResultReq(
      fwName,
      buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<BeaconInstallResultReq> = object :
        ProtoAdapter<BeaconInstallResultReq>(
      FieldEncoding.LENGTH_DELIMITED, 
      BeaconInstallResultReq::class,
      "type.googleapis.com/insta360.messages.fc.BeaconInstallResultReq",
      Syntax.PROTO_3,
      null,
      "ota.proto"
    ) {
      override fun encodedSize(value: BeaconInstallResultReq): Int {
        var size = value.unknownFields.size
        // "" is the default and is not counted. A 10-character ASCII name takes 1 key byte, 1
        // length byte and 10 data bytes, 12 in all.
        if (value.fw_name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.fw_name)
        return size
      }

      override fun encode(writer: ProtoWriter, value: BeaconInstallResultReq) {
        if (value.fw_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.fw_name)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer prepends, so the unknown bytes written here end up after field 1,
      // matching the forward encode's order.
      override fun encode(writer: ReverseProtoWriter, value: BeaconInstallResultReq) {
        writer.writeBytes(value.unknownFields)
        if (value.fw_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.fw_name)
      }

      override fun decode(reader: ProtoReader): BeaconInstallResultReq {
        var fw_name: String = ""
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          // -1 signals the end of this message; an empty input leaves fw_name as "".
          if (tag == -1) break
          when (tag) {
            // When tag 1 repeats, the last string read replaces the earlier ones.
            1 -> fw_name = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return BeaconInstallResultReq(
          fw_name = fw_name,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are cleared by redaction; fw_name is kept.
      override fun redact(value: BeaconInstallResultReq): BeaconInstallResultReq = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
    
    /**
     * Declared for Java serialization of the message.
     */
    private const val serialVersionUID: Long = 0L
  }
}
