/*
 * Carries a single ssid string as a proto3 message and converts it through the companion ADAPTER,
 * keeping any undeclared tags as unknown bytes that are written back after the ssid. An empty ssid
 * counts as the default and is never written, so encoding DeleteWifiConnectList() with no unknown
 * fields gives zero bytes, and decoding empty input gives back that same default.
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
import com.squareup.wire.internal.sanitize
import com.squareup.wire.`internal`.sanitize

class DeleteWifiConnectList(
  @WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  val ssid: String = "",
  unknownFields: ByteString = ByteString.EMPTY
) : Message<DeleteWifiConnectList, DeleteWifiConnectList.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.ssid = ssid
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is DeleteWifiConnectList) return false
    if (unknownFields != other.unknownFields) return false
    if (ssid != other.ssid) return false
    return true
  }

  /**
   * Cached in the inherited hashCode field, where 0 means not yet computed; ssid and unknown bytes
   * both feed it, matching what equals compares.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + ssid.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // The ssid is always printed through sanitize, even when empty, unlike the list field in
    // DeleteFiles.
    result += """ssid=${sanitize(ssid)}"""
    return result.joinToString(prefix = "DeleteWifiConnectList{", separator = ", ", postfix = "}")
  }

  fun copy(ssid: String = this.ssid, unknownFields: ByteString = this.unknownFields):
      DeleteWifiConnectList = DeleteWifiConnectList(ssid, unknownFields)

  class Builder : Message.Builder<DeleteWifiConnectList, Builder>() {
    @JvmField
    var ssid: String = ""

    // With nothing set, the builder yields a message whose encoding holds no declared field.
    override fun build(): DeleteWifiConnectList = DeleteWifiConnectList(
      ssid = ssid,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<DeleteWifiConnectList> = object : ProtoAdapter<DeleteWifiConnectList>(
      FieldEncoding.LENGTH_DELIMITED, 
      DeleteWifiConnectList::class, 
      "type.googleapis.com/insta360.messages.DeleteWifiConnectList", 
      Syntax.PROTO_3, 
      null, 
      "commands/set_wifi_connect_list.proto"
    ) {
      override fun encodedSize(value: DeleteWifiConnectList): Int {
        var size = value.unknownFields.size
        // For ssid "home" this adds 1 tag byte, 1 length byte and 4 data bytes, 6 in all; the same
        // check guards both encode methods, which keeps the size and the output in step.
        if (value.ssid != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.ssid)
        return size
      }

      override fun encode(writer: ProtoWriter, value: DeleteWifiConnectList) {
        if (value.ssid != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.ssid)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer takes the unknown fields first.
      override fun encode(writer: ReverseProtoWriter, value: DeleteWifiConnectList) {
        writer.writeBytes(value.unknownFields)
        if (value.ssid != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.ssid)
      }

      override fun decode(reader: ProtoReader): DeleteWifiConnectList {
        var ssid: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // If tag 1 appears more than once, the last string read wins.
            1 -> ssid = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return DeleteWifiConnectList(
          ssid = ssid,
          unknownFields = unknownFields
        )
      }

      // Redaction keeps the ssid and clears only the unknown bytes.
      override fun redact(value: DeleteWifiConnectList): DeleteWifiConnectList = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
