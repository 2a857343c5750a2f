/*
 * Carries a WifiMode and an Int error code as a proto3 message, and its companion ADAPTER does all
 * conversion to and from the protobuf wire format. encodedSize and both encode methods leave out a
 * field equal to its default (AP for the mode, zero for the code). decode starts from those
 * defaults, so an omitted field reads back as the default. Tags other than 1 and 2 are kept in
 * unknownFields and written after the known fields on re-encoding.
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
 * Both fields are mutable vars, and unknownFields holds bytes under tags this class does not
 * decode.
 */
class WifiModeResult(
  @field:WireField(adapter = "insta360.messages.WifiMode#ADAPTER", jsonName = "wifiMode", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1)
  @JvmField
  var wifi_mode: WifiMode = WifiMode.AP,
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#INT32", jsonName = "errCode", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2)
  @JvmField
  var err_code: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<WifiModeResult, WifiModeResult.WifiModeResultBuilder>(ADAPTER, unknownFields) {
  fun copy(
    wifi_mode: WifiMode = this.wifi_mode,
    err_code: Int = this.err_code,
    unknownFields: ByteString = this.unknownFields,
  ): WifiModeResult = WifiModeResult(wifi_mode, err_code, unknownFields)

  /**
   * Unknown bytes count toward equality along with wifi_mode and err_code.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is WifiModeResult) return false
    if (unknownFields != other.unknownFields) return false
    if (wifi_mode != other.wifi_mode) return false
    if (err_code != other.err_code) return false
    return true
  }

  /**
   * The fields are mutable, so the hash is recomputed on every call.
   */
  override fun hashCode(): Int {
    // The hash folds unknownFields, wifi_mode and err_code in that order with multiplier 37, and
    // it is also written to the inherited hashCode field.
    var result = 0
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + wifi_mode.hashCode()
      result = result * 37 + err_code.hashCode()
      hashCode = result
    }
    return result
  }

  override fun newBuilder() = WifiModeResultBuilder().apply {
    wifi_mode = this@WifiModeResult.wifi_mode
    err_code = this@WifiModeResult.err_code
    addUnknownFields(unknownFields)
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "wifi_mode=${this.wifi_mode}"
    result += "err_code=${this.err_code}"
    return result.joinToString(prefix = "WifiModeResult{", separator = ", ", postfix = "}")
  }

  /**
   * Its defaults match the message's, so an untouched builder builds a message equal to
   * WifiModeResult().
   */
  class WifiModeResultBuilder : Message.Builder<WifiModeResult, WifiModeResultBuilder>() {
    @JvmField
    var wifi_mode: WifiMode = WifiMode.AP

    @JvmField
    var err_code: Int = 0

    override fun build(): WifiModeResult = WifiModeResult(wifi_mode, err_code, buildUnknownFields())
  }

  companion object {
    /**
     * The adapter is shared by every instance through the Message base constructor.
     */
    @JvmField
    var ADAPTER: ProtoAdapter<WifiModeResult> = object : ProtoAdapter<WifiModeResult>(
      FieldEncoding.LENGTH_DELIMITED, 
      WifiModeResult::class, 
      "type.googleapis.com/insta360.messages.WifiModeResult", 
      Syntax.PROTO_3, 
      null,
      "wifi_mode.proto"
    ) {
      // This must leave out the same fields as encode. For example, err_code 5 adds 2 bytes, one
      // key byte for tag 2 and one varint byte. A negative err_code takes 10 varint bytes because
      // INT32 sign-extends.
      override fun encodedSize(value: WifiModeResult): Int {
        var size = value.unknownFields.size
        if (value.wifi_mode != WifiMode.AP) size += WifiMode.ADAPTER.encodedSizeWithTag(1, value.wifi_mode)
        if (value.err_code != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.err_code)
        return size
      }

      // Fields are written in ascending tag order, followed by the preserved unknown bytes.
      override fun encode(writer: ProtoWriter, value: WifiModeResult) {
        if (value.wifi_mode != WifiMode.AP) WifiMode.ADAPTER.encodeWithTag(writer, 1, value.wifi_mode)
        if (value.err_code != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.err_code)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills from the end, so fields go in descending tag order.
      override fun encode(writer: ReverseProtoWriter, value: WifiModeResult) {
        writer.writeBytes(value.unknownFields)
        if (value.err_code != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.err_code)
        if (value.wifi_mode != WifiMode.AP) WifiMode.ADAPTER.encodeWithTag(writer, 1, value.wifi_mode)
      }

      // Each local starts at its default, and a repeated tag overwrites the earlier value.
      override fun decode(reader: ProtoReader): WifiModeResult {
        var wifi_mode: WifiMode = WifiMode.AP
        var err_code: Int = 0
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            // A mode number with no matching WifiMode constant is kept as an unknown varint under
            // tag 1, and wifi_mode keeps its earlier value.
            1 -> try { wifi_mode = WifiMode.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
            2 -> err_code = ProtoAdapter.INT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return WifiModeResult(
          wifi_mode = wifi_mode,
          err_code = err_code,
          unknownFields = unknownFields
        )
      }

      // Redaction only clears unknownFields, and wifi_mode and err_code are copied unchanged.
      override fun redact(value: WifiModeResult): WifiModeResult = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
