/*
 * Carries a record of three INT32 fields and two string fields as a proto3 message, and converts
 * it to and from protobuf bytes through the Wire library. Messages are immutable: copy makes a
 * changed instance, and newBuilder hands out a mutable Builder whose build creates a new one.
 * ADAPTER handles sizing, encoding, decoding and redaction. Every path leaves out a field equal to
 * 0 or the empty string, and decoding restores those values when the field is absent. Bytes under
 * unrecognised tags survive a decode and re-encode in unknownFields.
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

/**
 * Numbers default to 0 and strings to the empty string, the same values decode uses for an absent
 * tag, so a field set to its default is indistinguishable from a missing one after a round trip.
 */
class TemplateInfo(
  @field:WireField(
    tag = 1,
    schemaIndex = 0,
    label = WireField.Label.OMIT_IDENTITY,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    jsonName = "templateId"
  )
  @JvmField
  val template_id: Int = 0,
  @field:WireField(
    tag = 2,
    schemaIndex = 1,
    label = WireField.Label.OMIT_IDENTITY,
    adapter = "com.squareup.wire.ProtoAdapter#STRING"
  )
  @JvmField
  val name: String = "",
  @field:WireField(
    tag = 3,
    schemaIndex = 2,
    label = WireField.Label.OMIT_IDENTITY,
    adapter = "com.squareup.wire.ProtoAdapter#STRING"
  )
  @JvmField
  val cameraThumbnailUrl: String = "",
  @field:WireField(
    tag = 4,
    schemaIndex = 3,
    label = WireField.Label.OMIT_IDENTITY,
    adapter = "com.squareup.wire.ProtoAdapter#INT32"
  )
  @JvmField
  val price: Int = 0,
  @field:WireField(
    tag = 5,
    schemaIndex = 4,
    label = WireField.Label.OMIT_IDENTITY,
    adapter = "com.squareup.wire.ProtoAdapter#INT32"
  )
  @JvmField
  val freeTimes: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<TemplateInfo, TemplateInfo.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies all five fields and the unknown bytes, so newBuilder().build() is equal to this
   * message.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.templateId = template_id
    builder.name = name
    builder.cameraThumbnailUrl = cameraThumbnailUrl
    builder.price = price
    builder.freeTimes = freeTimes
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown bytes are compared first, so messages with identical fields but different unrecognised
   * data are unequal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is TemplateInfo) return false
    if (unknownFields != other.unknownFields) return false
    if (template_id != other.template_id) return false
    if (name != other.name) return false
    if (cameraThumbnailUrl != other.cameraThumbnailUrl) return false
    if (price != other.price) return false
    if (freeTimes != other.freeTimes) return false
    return true
  }

  /**
   * Folds unknownFields and then the five fields in declaration order, multiplying by 37 at each
   * step. The result is cached in the inherited hashCode field, where 0 means not yet computed, so
   * a result of 0 is recomputed on each call.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + template_id.hashCode()
      result = result * 37 + name.hashCode()
      result = result * 37 + cameraThumbnailUrl.hashCode()
      result = result * 37 + price.hashCode()
      result = result * 37 + freeTimes.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Only the two strings go through sanitize; integers are printed as they are. Labels use the
   * property names, so template_id keeps its underscore here.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """template_id=$template_id"""
    result += """name=${sanitize(name)}"""
    result += """cameraThumbnailUrl=${sanitize(cameraThumbnailUrl)}"""
    result += """price=$price"""
    result += """freeTimes=$freeTimes"""
    return result.joinToString(prefix = "TemplateInfo{", separator = ", ", postfix = "}")
  }

  /**
   * The parameter templateId maps onto template_id, and unknownFields is carried over unless
   * replaced.
   */
  fun copy(
    templateId: Int = this.template_id,
    name: String = this.name,
    cameraThumbnailUrl: String = this.cameraThumbnailUrl,
    price: Int = this.price,
    freeTimes: Int = this.freeTimes,
    unknownFields: ByteString = this.unknownFields
  ): TemplateInfo = TemplateInfo(templateId, name, cameraThumbnailUrl, price, freeTimes,
      unknownFields)

  /**
   * Mutable counterpart with the same defaults as the constructor. Its fields can be set in any
   * order before build.
   */
  class Builder : Message.Builder<TemplateInfo, Builder>() {
    @JvmField
    var templateId: Int = 0

    @JvmField
    var name: String = ""

    @JvmField
    var cameraThumbnailUrl: String = ""

    @JvmField
    var price: Int = 0

    @JvmField
    var freeTimes: Int = 0

    override fun build(): TemplateInfo = TemplateInfo(
      template_id = templateId,
      name = name,
      cameraThumbnailUrl = cameraThumbnailUrl,
      price = price,
      freeTimes = freeTimes,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<TemplateInfo> = object : ProtoAdapter<TemplateInfo>(
      FieldEncoding.LENGTH_DELIMITED,
      TemplateInfo::class,
      "type.googleapis.com/insta360.messages.TemplateInfo",
      Syntax.PROTO_3,
      null,
      "ai_retouch.proto"
    ) {
      // Must equal what encode writes, since it serves as the length prefix when this message is
      // nested. Example: name = "ab" adds 4 bytes: one for the key of tag 2, one for the length
      // and two for the characters. price = 300 adds 3 bytes: one key byte and a two-byte varint.
      override fun encodedSize(`value`: TemplateInfo): Int {
        var size = value.unknownFields.size
        if (value.template_id != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.template_id)
        if (value.name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.name)
        if (value.cameraThumbnailUrl != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.cameraThumbnailUrl)
        if (value.price != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(4, value.price)
        if (value.freeTimes != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(5, value.freeTimes)
        return size
      }

      // Writes exactly the fields that encodedSize counted, under the same conditions, so the two
      // methods must change together.
      override fun encode(writer: ProtoWriter, `value`: TemplateInfo) {
        if (value.template_id != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.template_id)
        if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.name)
        if (value.cameraThumbnailUrl != "") ProtoAdapter.STRING.encodeWithTag(writer, 3,
            value.cameraThumbnailUrl)
        if (value.price != 0) ProtoAdapter.INT32.encodeWithTag(writer, 4, value.price)
        if (value.freeTimes != 0) ProtoAdapter.INT32.encodeWithTag(writer, 5, value.freeTimes)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer takes unknown fields first, then the fields from last tag to first.
      override fun encode(writer: ReverseProtoWriter, `value`: TemplateInfo) {
        writer.writeBytes(value.unknownFields)
        if (value.freeTimes != 0) ProtoAdapter.INT32.encodeWithTag(writer, 5, value.freeTimes)
        if (value.price != 0) ProtoAdapter.INT32.encodeWithTag(writer, 4, value.price)
        if (value.cameraThumbnailUrl != "") ProtoAdapter.STRING.encodeWithTag(writer, 3,
            value.cameraThumbnailUrl)
        if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.name)
        if (value.template_id != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.template_id)
      }

      // Locals start at the defaults; a tag seen twice keeps its last value.
      override fun decode(reader: ProtoReader): TemplateInfo {
        var templateId: Int = 0
        var name: String = ""
        var cameraThumbnailUrl: String = ""
        var price: Int = 0
        var freeTimes: Int = 0
        // The token from beginMessage must be passed to endMessageAndGetUnknownFields after the
        // loop. That call also returns the bytes that readUnknownField collected.
        val unknownFields = reader.beginMessage()
        while (true) {
          // A tag of -1 ends the loop. Every other tag outside 1–5 is passed to reader.readUnknownField and sets
          // no field.
          when (val tag = reader.nextTag()) {
            -1 -> break
            1 -> templateId = ProtoAdapter.INT32.decode(reader)
            2 -> name = ProtoAdapter.STRING.decode(reader)
            3 -> cameraThumbnailUrl = ProtoAdapter.STRING.decode(reader)
            4 -> price = ProtoAdapter.INT32.decode(reader)
            5 -> freeTimes = ProtoAdapter.INT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return TemplateInfo(
          template_id = templateId,
          name = name,
          cameraThumbnailUrl = cameraThumbnailUrl,
          price = price,
          freeTimes = freeTimes,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Only unknownFields is cleared; all five declared fields stay, because none of their
      // annotations marks it as redacted.
      override fun redact(`value`: TemplateInfo): TemplateInfo = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
