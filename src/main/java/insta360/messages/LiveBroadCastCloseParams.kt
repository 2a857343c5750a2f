/*
 * Holds the HTTP method, URL and header and body parameter strings as a proto3 message, converted
 * to and from bytes by the Wire `ADAPTER` in the companion object. Encoding leaves out any field
 * still at its default. Decoding keeps fields it does not recognise as raw bytes, so they are
 * written back out unchanged. Instances are immutable: `copy` makes a changed instance in one
 * call, while `newBuilder` seeds a mutable `Builder` whose `build()` makes a new instance.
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

/**
 * Each field defaults to its proto3 identity value, and `OMIT_IDENTITY` means that value is never
 * written. A decoded message therefore cannot tell an explicitly empty URL from one that was never
 * sent.
 */
class LiveBroadCastCloseParams(
  @WireField(
    tag = 1,
    adapter = "insta360.messages.HttpMethodType#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "closeMethod",
    schemaIndex = 0,
  )
  @JvmField
  val close_method: HttpMethodType = HttpMethodType.HTTP_METHOD_UNKNOWN,
  @WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "closeUrl",
    schemaIndex = 1,
  )
  @JvmField
  val close_url: String = "",
  @WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "closeHeadersParams",
    schemaIndex = 2,
  )
  @JvmField
  val close_headers_params: String = "",
  @WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "closeBodysParams",
    schemaIndex = 3,
  )
  @JvmField
  val close_bodys_params: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<LiveBroadCastCloseParams, LiveBroadCastCloseParams.Builder>(ADAPTER, unknownFields) {

  /**
   * All four fields and the retained unknown bytes are carried over, so calling `build()` with no
   * edits yields a message equal to this one.
   */
  override fun newBuilder() = Builder().apply {
    closeMethod = close_method
    closeUrl = close_url
    closeHeadersParams = close_headers_params
    closeBodysParams = close_bodys_params
    addUnknownFields(unknownFields)
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is LiveBroadCastCloseParams) return false
    // Retained unknown bytes count toward equality, so two messages with identical known fields
    // but different unknown bytes are not equal.
    if (unknownFields != other.unknownFields) return false
    if (close_method != other.close_method) return false
    if (close_url != other.close_url) return false
    if (close_headers_params != other.close_headers_params) return false
    if (close_bodys_params != other.close_bodys_params) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in the inherited `hashCode` field, where 0 means not yet computed. A
    // message whose hash really works out to 0 is recomputed on every call, with the same result
    // each time.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Each field is folded in with a multiplier of 37, so the result depends on field order as
      // well as on the values.
      result = result * 37 + close_method.hashCode()
      result = result * 37 + close_url.hashCode()
      result = result * 37 + close_headers_params.hashCode()
      result = result * 37 + close_bodys_params.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """close_method=$close_method"""
    // The string fields pass through `sanitize` before printing, while the enum prints by name and
    // the unknown bytes are not shown at all.
    result += """close_url=${sanitize(close_url)}"""
    result += """close_headers_params=${sanitize(close_headers_params)}"""
    result += """close_bodys_params=${sanitize(close_bodys_params)}"""
    return result.joinToString(prefix = "LiveBroadCastCloseParams{", separator = ", ", postfix =
    "}")
  }

  /**
   * Any argument left out keeps the current value, including the unknown bytes.
   */
  fun copy(
    close_method: HttpMethodType = this.close_method,
    close_url: String = this.close_url,
    close_headers_params: String = this.close_headers_params,
    close_bodys_params: String = this.close_bodys_params,
    unknownFields: ByteString = this.unknownFields,
  ): LiveBroadCastCloseParams = LiveBroadCastCloseParams(close_method, close_url,
      close_headers_params, close_bodys_params, unknownFields)

  /**
   * The mutable fields start at the same defaults as the constructor, and `build()` attaches
   * whatever unknown bytes were added through `addUnknownFields`.
   */
  class Builder : Message.Builder<LiveBroadCastCloseParams, Builder>() {
    @JvmField
    var closeMethod: HttpMethodType = HttpMethodType.HTTP_METHOD_UNKNOWN

    @JvmField
    var closeUrl: String = ""

    @JvmField
    var closeHeadersParams: String = ""

    @JvmField
    var closeBodysParams: String = ""

    override fun build(): LiveBroadCastCloseParams = LiveBroadCastCloseParams(
      close_method = closeMethod,
      close_url = closeUrl,
      close_headers_params = closeHeadersParams,
      close_bodys_params = closeBodysParams,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<LiveBroadCastCloseParams> = object :
        ProtoAdapter<LiveBroadCastCloseParams>(
      FieldEncoding.LENGTH_DELIMITED, 
      LiveBroadCastCloseParams::class, 
      "type.googleapis.com/insta360.messages.LiveBroadCastCloseParams", 
      Syntax.PROTO_3, 
      null, 
      "live_broadcast_option.proto"
    ) {
      // Must apply the same skip-if-default tests as both `encode` methods, or the reported size
      // will not match the bytes written. Example: with only `close_url = "abc"`, the size is 1
      // key byte (tag 2, length-delimited) + 1 length byte + 3 bytes = 5, plus any unknown bytes.
      override fun encodedSize(value: LiveBroadCastCloseParams): Int {
        var size = value.unknownFields.size
        if (value.close_method != HttpMethodType.HTTP_METHOD_UNKNOWN) size +=
            HttpMethodType.ADAPTER.encodedSizeWithTag(1, value.close_method)
        if (value.close_url != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2,
            value.close_url)
        if (value.close_headers_params != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3,
            value.close_headers_params)
        if (value.close_bodys_params != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4,
            value.close_bodys_params)
        return size
      }

      // The reverse writer builds the output back to front, so fields go in last-to-first.
      override fun encode(writer: ReverseProtoWriter, value: LiveBroadCastCloseParams) {
        // Writing the unknown bytes first here places them after fields 1 to 4 in the final
        // output, the same layout the forward encoder produces.
        writer.writeBytes(value.unknownFields)
        if (value.close_bodys_params != "") ProtoAdapter.STRING.encodeWithTag(writer, 4,
            value.close_bodys_params)
        if (value.close_headers_params != "") ProtoAdapter.STRING.encodeWithTag(writer, 3,
            value.close_headers_params)
        if (value.close_url != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.close_url)
        if (value.close_method != HttpMethodType.HTTP_METHOD_UNKNOWN)
            HttpMethodType.ADAPTER.encodeWithTag(writer, 1, value.close_method)
      }

      // Fields are written in tag order 1 to 4, then the retained unknown bytes.
      override fun encode(writer: ProtoWriter, value: LiveBroadCastCloseParams) {
        if (value.close_method != HttpMethodType.HTTP_METHOD_UNKNOWN)
            HttpMethodType.ADAPTER.encodeWithTag(writer, 1, value.close_method)
        if (value.close_url != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.close_url)
        if (value.close_headers_params != "") ProtoAdapter.STRING.encodeWithTag(writer, 3,
            value.close_headers_params)
        if (value.close_bodys_params != "") ProtoAdapter.STRING.encodeWithTag(writer, 4,
            value.close_bodys_params)
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): LiveBroadCastCloseParams {
        // Locals start at the defaults, so any tag missing from the input decodes to its default.
        // If a tag appears more than once, the later value overwrites the earlier one.
        var close_method: HttpMethodType = HttpMethodType.HTTP_METHOD_UNKNOWN
        var close_url: String = ""
        var close_headers_params: String = ""
        var close_bodys_params: String = ""
        // `forEachTag` runs the block once per field read and returns the unknown fields collected
        // along the way.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // A number with no matching `HttpMethodType` constant leaves `close_method` at its
            // default. The raw number is kept as a VARINT unknown field under tag 1, so
            // re-encoding writes it back.
            1 -> try {
              close_method = HttpMethodType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            2 -> close_url = ProtoAdapter.STRING.decode(reader)
            3 -> close_headers_params = ProtoAdapter.STRING.decode(reader)
            4 -> close_bodys_params = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return LiveBroadCastCloseParams(
          close_method = close_method,
          close_url = close_url,
          close_headers_params = close_headers_params,
          close_bodys_params = close_bodys_params,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are dropped. The URL and both parameter strings are returned
      // unchanged.
      override fun redact(`value`: LiveBroadCastCloseParams): LiveBroadCastCloseParams =
          value.copy(unknownFields = ByteString.EMPTY)
    }

    private const val serialVersionUID: Long = 0L
  }
}
