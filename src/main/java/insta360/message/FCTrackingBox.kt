/*
 * Holds a proto3 message made of a tracking status and an optional box rectangle, plus the Wire
 * adapter that sizes, encodes, decodes and redacts it. Instances are immutable and are changed
 * through newBuilder or copy. The adapter skips a Success status and a null box, so a default
 * instance encodes to just its unknown fields. Decode restores those defaults when the tags are
 * absent.
 */
package insta360.message

import com.squareup.wire.EnumAdapter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import com.squareup.wire.WireField
import okio.ByteString

/**
 * unknownFields keeps the bytes of tags this class does not read, so they survive a decode and
 * re-encode.
 */
class FCTrackingBox(
  @field:WireField(
    tag = 1,
    adapter = "insta360.message.FCTrackingBox${'$'}TrackingStatus#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "trackingStatus",
    schemaIndex = 0,
  )
  @JvmField
  val tracking_status: TrackingStatus = TrackingStatus.Success,
  @field:WireField(
    tag = 2,
    adapter = "insta360.message.FCBoxRect#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "trackingBox",
    schemaIndex = 1,
  )
  @JvmField
  val tracking_box: FCBoxRect? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<FCTrackingBox, FCTrackingBox.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.tracking_status = tracking_status
    builder.tracking_box = tracking_box
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is FCTrackingBox) return false
    // Unknown fields count toward equality, so two messages with the same status and box but
    // different unread bytes are not equal.
    if (unknownFields != other.unknownFields) return false
    if (tracking_status != other.tracking_status) return false
    if (tracking_box != other.tracking_box) return false
    return true
  }

  override fun hashCode(): Int {
    // hashCode is a cached field from Message where 0 means not yet computed, so a hash that
    // really is 0 is recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + tracking_status.hashCode()
      result = result * 37 + (tracking_box?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """tracking_status=$tracking_status"""
    if (tracking_box != null) result += """tracking_box=$tracking_box"""
    return result.joinToString(prefix = "FCTrackingBox{", separator = ", ", postfix = "}")
  }

  fun copy(
    tracking_status: TrackingStatus = this.tracking_status,
    tracking_box: FCBoxRect? = this.tracking_box,
    unknownFields: ByteString = this.unknownFields,
  ): FCTrackingBox = FCTrackingBox(tracking_status, tracking_box, unknownFields)

  class Builder : Message.Builder<FCTrackingBox, Builder>() {
    @JvmField
    var tracking_status: TrackingStatus = TrackingStatus.Success

    @JvmField
    var tracking_box: FCBoxRect? = null

    fun tracking_status(tracking_status: TrackingStatus): Builder {
      this.tracking_status = tracking_status
      return this
    }

    fun tracking_box(tracking_box: FCBoxRect?): Builder {
      this.tracking_box = tracking_box
      return this
    }

    public override fun build(): FCTrackingBox = FCTrackingBox(
      tracking_status = tracking_status,
      tracking_box = tracking_box,
      unknownFields = buildUnknownFields()
    )
  }

  enum class TrackingStatus(
    override val value: Int,
  ) : WireEnum {
    Success(0),
    Failed(1),
    Finish(2),
    Recovering(3);

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<TrackingStatus> = object : EnumAdapter<TrackingStatus>(
        TrackingStatus::class,
        Syntax.PROTO_3,
        Success
      ) {
        override fun fromValue(value: Int): TrackingStatus? = TrackingStatus.fromValue(value)
      }

      @JvmStatic
      fun fromValue(value: Int): TrackingStatus? = when (value) {
        0 -> Success
        1 -> Failed
        2 -> Finish
        3 -> Recovering
        else -> null
      }
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<FCTrackingBox> = object : ProtoAdapter<FCTrackingBox>(
      FieldEncoding.LENGTH_DELIMITED,
      FCTrackingBox::class,
      "type.googleapis.com/insta360.message.FCTrackingBox",
      Syntax.PROTO_3,
      null,
      "camera_frame_metadata.proto"
    ) {
      override fun encodedSize(value: FCTrackingBox): Int {
        var size = value.unknownFields.size
        // The size counts the tag and value of each present field plus the raw unknown bytes; a
        // Success status adds nothing because encode skips it too.
        if (value.tracking_status != TrackingStatus.Success) size +=
            TrackingStatus.ADAPTER.encodedSizeWithTag(1, value.tracking_status)
        if (value.tracking_box != null) size += FCBoxRect.ADAPTER.encodedSizeWithTag(2,
            value.tracking_box)
        return size
      }

      override fun encode(writer: ProtoWriter, value: FCTrackingBox) {
        if (value.tracking_status != TrackingStatus.Success) TrackingStatus.ADAPTER.encodeWithTag(
            writer, 1, value.tracking_status)
        if (value.tracking_box != null) FCBoxRect.ADAPTER.encodeWithTag(writer, 2,
            value.tracking_box)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so fields go in reverse tag order with
      // the unknown bytes first, giving the same byte layout as the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: FCTrackingBox) {
        writer.writeBytes(value.unknownFields)
        if (value.tracking_box != null) FCBoxRect.ADAPTER.encodeWithTag(writer, 2,
            value.tracking_box)
        if (value.tracking_status != TrackingStatus.Success) TrackingStatus.ADAPTER.encodeWithTag(
            writer, 1, value.tracking_status)
      }

      override fun decode(reader: ProtoReader): FCTrackingBox {
        var tracking_status: TrackingStatus = TrackingStatus.Success
        var tracking_box: FCBoxRect? = null
        // forEachTag returns the unknown fields gathered while reading; if a tag appears twice,
        // the later value replaces the earlier one.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              tracking_status = TrackingStatus.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // An unrecognized status number, for example 7, is kept as an unknown varint field
              // with tag 1 while the status stays Success, so re-encoding still writes the 7.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            2 -> tracking_box = FCBoxRect.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return FCTrackingBox(
          tracking_status = tracking_status,
          tracking_box = tracking_box,
          unknownFields = unknownFields
        )
      }

      override fun redact(value: FCTrackingBox): FCTrackingBox = value.copy(
        tracking_box = value.tracking_box?.let(FCBoxRect.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L

    @JvmSynthetic
    inline fun build(body: Builder.() -> Unit): FCTrackingBox = Builder().apply(body).build()
  }
}
