/*
 * Holds one optional nested Options.WifiInfo message under tag 1 and converts it to and from
 * protobuf wire bytes through the Wire library. ADAPTER.decode fills that field and gathers every
 * other tag into unknownFields. Encoding writes the field only when it is non-null and then
 * appends the unknown bytes, so data this code does not recognise survives a round trip.
 * newBuilder and build carry both parts across, and copy and redact return new instances instead
 * of changing this one.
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

class StaWifiInfo(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.Options\$WifiInfo#ADAPTER",
    schemaIndex = 0,
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "staWifiInfo"
  )
  @JvmField
  val sta_wifi_info: Options.WifiInfo? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<StaWifiInfo, StaWifiInfo.StaWifiInfoBuilder>(ADAPTER, unknownFields) {
  override fun newBuilder(): StaWifiInfoBuilder {
    val builder = StaWifiInfoBuilder()
    builder.staWifiInfo = sta_wifi_info
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StaWifiInfo) return false
    if (unknownFields != other.unknownFields) return false
    if (sta_wifi_info != other.sta_wifi_info) return false
    return true
  }

  override fun hashCode(): Int {
    // The cached value lives in the inherited hashCode field, where 0 means not yet computed, so a
    // message whose combined hash really is 0 is recomputed on every call. A null sta_wifi_info
    // contributes 0, because Kotlin's hashCode on a null reference returns 0.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + sta_wifi_info.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // A null field is left out, so an empty message prints as StaWifiInfo{}.
    if (sta_wifi_info != null) result += """sta_wifi_info=$sta_wifi_info"""
    return result.joinToString(prefix = "StaWifiInfo{", separator = ", ", postfix = "}")
  }

  fun copy(
    sta_wifi_info: Options.WifiInfo? = this.sta_wifi_info,
    unknownFields: ByteString = this.unknownFields
  ): StaWifiInfo = StaWifiInfo(sta_wifi_info, unknownFields)

  class StaWifiInfoBuilder : Message.Builder<StaWifiInfo, StaWifiInfoBuilder>() {
    @JvmField
    var staWifiInfo: Options.WifiInfo? = null

    override fun build(): StaWifiInfo {
      return StaWifiInfo(
        sta_wifi_info = staWifiInfo,
        unknownFields = buildUnknownFields()
      )
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<StaWifiInfo> = object : ProtoAdapter<StaWifiInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      StaWifiInfo::class, 
      "type.googleapis.com/insta360.messages.StaWifiInfo", 
      Syntax.PROTO_3, 
      null, 
      "commands/sta_wifi_info.proto"
    ) {
      // Must count exactly what encode writes: the tagged field only when it is non-null, plus the
      // raw unknown bytes. If the two disagree, a length prefix built from this size would be
      // wrong.
      override fun encodedSize(value: StaWifiInfo): Int {
        var size = value.unknownFields.size
        if (value.sta_wifi_info != null) size += Options.WifiInfo.ADAPTER.encodedSizeWithTag(1, value.sta_wifi_info)
        return size
      }

      override fun encode(writer: ProtoWriter, value: StaWifiInfo) {
        if (value.sta_wifi_info != null) Options.WifiInfo.ADAPTER.encodeWithTag(writer, 1, value.sta_wifi_info)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer takes the unknown fields first, then the fields from the last tag down.
      override fun encode(writer: ReverseProtoWriter, value: StaWifiInfo) {
        writer.writeBytes(value.unknownFields)
        if (value.sta_wifi_info != null) Options.WifiInfo.ADAPTER.encodeWithTag(writer, 1, value.sta_wifi_info)
      }

      override fun decode(reader: ProtoReader): StaWifiInfo {
        var sta_wifi_info: Options.WifiInfo? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // If tag 1 appears more than once, each decode replaces the earlier value, so the last
            // occurrence wins.
            1 -> sta_wifi_info = Options.WifiInfo.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return StaWifiInfo(
          sta_wifi_info = sta_wifi_info,
          unknownFields = unknownFields
        )
      }

      // Redaction recurses into the nested message through its own adapter and drops every unknown
      // field.
      override fun redact(value: StaWifiInfo): StaWifiInfo = value.copy(
        sta_wifi_info = value.sta_wifi_info?.let(Options.WifiInfo.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Fixing this at 0 keeps the Java serialization version from being computed out of the class's
     * shape.
     */
    private const val serialVersionUID: Long = 0L
  }
}
