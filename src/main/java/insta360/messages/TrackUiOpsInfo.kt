/*
 * Holds one track UI operation as two enum fields, a TrackOps `type` and a TrackOnoff `value_`,
 * and turns it to and from protobuf bytes through the companion ADAPTER. Instances are immutable.
 * Changes go through copy() or newBuilder() and Builder.build(), and both carry unknownFields
 * along so bytes the decoder did not recognize survive a re-encode. The adapter skips any field
 * still at its default constant, so encodedSize, both encode paths and decode must stay in step
 * whenever a field or default changes.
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

class TrackUiOpsInfo(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.TrackOps#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  val type: TrackOps = TrackOps.TRACK_OPS_TYPE_INIT,
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.TrackOnoff#ADAPTER",
    declaredName = "value",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1
  )
  @JvmField
  val value_: TrackOnoff = TrackOnoff.TRACK_INIT,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<TrackUiOpsInfo, TrackUiOpsInfo.Builder>(ADAPTER, unknownFields) {
  /**
   * Builder.value receives value_ because the proto field is declared as "value" (see
   * declaredName). The unknown bytes are appended so that build() restores them unchanged.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.type = type
    builder.value = value_
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is TrackUiOpsInfo) return false
    // Unknown bytes count toward equality, so two messages with the same enums but different
    // unrecognized fields are not equal.
    if (unknownFields != other.unknownFields) return false
    if (type != other.type) return false
    if (value_ != other.value_) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in the inherited hashCode field, where 0 means not yet computed. A
    // message whose hash really works out to 0 therefore recomputes it on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + type.hashCode()
      result = result * 37 + value_.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "type=$type"
    result += "value_=$value_"
    return result.joinToString(prefix = "TrackUiOpsInfo{", separator = ", ", postfix = "}")
  }

  fun copy(
    type: TrackOps = this.type,
    value_: TrackOnoff = this.value_,
    unknownFields: ByteString = this.unknownFields
  ): TrackUiOpsInfo = TrackUiOpsInfo(type, value_, unknownFields)

  class Builder : Message.Builder<TrackUiOpsInfo, Builder>() {
    @JvmField
    var type: TrackOps = TrackOps.TRACK_OPS_TYPE_INIT

    @JvmField
    var value: TrackOnoff = TrackOnoff.TRACK_INIT

    override fun build(): TrackUiOpsInfo {
      return TrackUiOpsInfo(
        type = type,
        value_ = value,
        unknownFields = buildUnknownFields()
      )
    }
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<TrackUiOpsInfo> = object : ProtoAdapter<TrackUiOpsInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      TrackUiOpsInfo::class, 
      "type.googleapis.com/insta360.messages.TrackUiOpsInfo", 
      Syntax.PROTO_3, 
      null, 
      "track_ui_ops.proto"
    ) {
      // Must equal the byte count that encode() writes, so default constants are skipped here
      // exactly as they are there. For example, a type whose enum number is below 128, with value_
      // left at its default, adds 2 bytes (one key byte for tag 1 and one varint byte) on top of
      // the unknown bytes.
      override fun encodedSize(`value`: TrackUiOpsInfo): Int {
        var size = value.unknownFields.size
        if (value.type != TrackOps.TRACK_OPS_TYPE_INIT) size += TrackOps.ADAPTER.encodedSizeWithTag(1, value.type)
        if (value.value_ != TrackOnoff.TRACK_INIT) size += TrackOnoff.ADAPTER.encodedSizeWithTag(2, value.value_)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: TrackUiOpsInfo) {
        if (value.type != TrackOps.TRACK_OPS_TYPE_INIT) TrackOps.ADAPTER.encodeWithTag(writer, 1, value.type)
        if (value.value_ != TrackOnoff.TRACK_INIT) TrackOnoff.ADAPTER.encodeWithTag(writer, 2, value.value_)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end. Writing the unknown bytes first, then
      // tag 2, then tag 1 yields the same byte order as the forward encode.
      override fun encode(writer: ReverseProtoWriter, `value`: TrackUiOpsInfo) {
        writer.writeBytes(value.unknownFields)
        if (value.value_ != TrackOnoff.TRACK_INIT) TrackOnoff.ADAPTER.encodeWithTag(writer, 2, value.value_)
        if (value.type != TrackOps.TRACK_OPS_TYPE_INIT) TrackOps.ADAPTER.encodeWithTag(writer, 1, value.type)
      }

      override fun decode(reader: ProtoReader): TrackUiOpsInfo {
        var type: TrackOps = TrackOps.TRACK_OPS_TYPE_INIT
        var value: TrackOnoff = TrackOnoff.TRACK_INIT
        // A repeated tag overwrites the earlier value, so the last occurrence wins. Tags other
        // than 1 and 2 end up in the returned unknownFields.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              type = TrackOps.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            2 -> try {
              value = TrackOnoff.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return TrackUiOpsInfo(
          type = type,
          value_ = value,
          unknownFields = unknownFields
        )
      }

      // Neither enum field is cleared; only the unknown bytes are dropped.
      override fun redact(`value`: TrackUiOpsInfo): TrackUiOpsInfo = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
