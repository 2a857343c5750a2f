/*
 * Carries one tracking sample, made of three scalar fields and two lists of TrackRect messages,
 * and converts it to and from proto3 bytes through the Wire library. Instances are immutable: the
 * constructor stores read-only copies of both lists, and copy and Builder create new instances
 * rather than changing one. ADAPTER does all sizing, encoding, decoding and redaction. Scalars
 * equal to their defaults are omitted, while each list element is written as its own tagged,
 * length-delimited TrackRect. Unrecognised tags and unmapped PtzTrackState numbers are kept in
 * unknownFields and written back unchanged.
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

/**
 * track_result is a uint32 held in an Int, so a wire value above Int.MAX_VALUE appears here as a
 * negative number but encodes back to the same bytes. The two list parameters are plain
 * constructor arguments and become properties only after being copied below.
 */
@kotlin.Suppress("DEPRECATION")
class StreamTrackData(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  val timestamp: Long = 0L,
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.PtzTrackState#ADAPTER",
    jsonName = "trackState",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1
  )
  @JvmField
  val track_state: PtzTrackState = PtzTrackState.TRACK_UNKNOWN,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "trackResult",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2
  )
  @JvmField
  val track_result: Int = 0,
  track_rect: List<TrackRect> = emptyList(),
  candidate_rect: List<TrackRect> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY
) : Message<StreamTrackData, StreamTrackData.Builder>(ADAPTER, unknownFields) {
  /**
   * REPEATED allows zero or more occurrences of tag 4, each decoded as one element in wire order.
   * An empty list writes nothing.
   */
  @field:WireField(
    tag = 4,
    adapter = "insta360.messages.TrackRect#ADAPTER",
    jsonName = "trackRect",
    label = WireField.Label.REPEATED,
    schemaIndex = 3
  )
  /**
   * immutableCopyOf stores a read-only copy, so later changes to the caller's list, such as one
   * held by a Builder, do not alter this message.
   */
  @JvmField
  val track_rect: List<TrackRect> = immutableCopyOf("track_rect", track_rect)

  @field:WireField(
    tag = 5,
    adapter = "insta360.messages.TrackRect#ADAPTER",
    jsonName = "candidateRect",
    label = WireField.Label.REPEATED,
    schemaIndex = 4
  )
  /**
   * Same copying rule as track_rect, for tag 5.
   */
  @JvmField
  val candidate_rect: List<TrackRect> = immutableCopyOf("candidate_rect", candidate_rect)

  /**
   * The builder's list fields are typed as read-only List, so callers change them by assigning a
   * new list rather than appending.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.timestamp = timestamp
    builder.track_state = track_state
    builder.track_result = track_result
    builder.track_rect = track_rect
    builder.candidate_rect = candidate_rect
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StreamTrackData) return false
    // Lists are compared element by element in order, and unknown bytes count as well, so the same
    // rectangles in a different order make the messages unequal.
    if (unknownFields != other.unknownFields) return false
    if (timestamp != other.timestamp) return false
    if (track_state != other.track_state) return false
    if (track_result != other.track_result) return false
    if (track_rect != other.track_rect) return false
    if (candidate_rect != other.candidate_rect) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    // Cached in the base class field with 0 meaning "not computed". The list hashes depend on
    // element order, like equals.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + timestamp.hashCode()
      result = result * 37 + track_state.hashCode()
      result = result * 37 + track_result.hashCode()
      result = result * 37 + track_rect.hashCode()
      result = result * 37 + candidate_rect.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """timestamp=$timestamp"""
    result += """track_state=$track_state"""
    result += """track_result=$track_result"""
    // Empty lists are left out of the text, whereas the scalars are printed even at their
    // defaults.
    if (track_rect.isNotEmpty()) result += """track_rect=$track_rect"""
    if (candidate_rect.isNotEmpty()) result += """candidate_rect=$candidate_rect"""
    return result.joinToString(prefix = "StreamTrackData{", separator = ", ", postfix = "}")
  }

  /**
   * Omitted arguments keep their current values, and any list passed in goes through the
   * constructor's copy step again.
   */
  fun copy(
    timestamp: Long = this.timestamp,
    track_state: PtzTrackState = this.track_state,
    track_result: Int = this.track_result,
    track_rect: List<TrackRect> = this.track_rect,
    candidate_rect: List<TrackRect> = this.candidate_rect,
    unknownFields: ByteString = this.unknownFields
  ): StreamTrackData = StreamTrackData(timestamp, track_state, track_result, track_rect,
      candidate_rect, unknownFields)

  /**
   * Starts from the same defaults as the constructor, with both lists empty.
   */
  class Builder : Message.Builder<StreamTrackData, Builder>() {
    @JvmField
    var timestamp: Long = 0L

    @JvmField
    var track_state: PtzTrackState = PtzTrackState.TRACK_UNKNOWN

    @JvmField
    var track_result: Int = 0

    @JvmField
    var track_rect: List<TrackRect> = emptyList()

    @JvmField
    var candidate_rect: List<TrackRect> = emptyList()

    // The lists held here are copied by the constructor, so reassigning them on this Builder
    // afterwards does not change the built message.
    override fun build(): StreamTrackData = StreamTrackData(
      timestamp = timestamp,
      track_state = track_state,
      track_result = track_result,
      track_rect = track_rect,
      candidate_rect = candidate_rect,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    /**
     * Proto3 codec for this type, registered under the type URL and source file name given here.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<StreamTrackData> = object : ProtoAdapter<StreamTrackData>(
      FieldEncoding.LENGTH_DELIMITED, 
      StreamTrackData::class, 
      "type.googleapis.com/insta360.messages.StreamTrackData", 
      Syntax.PROTO_3, 
      null, 
      "stream_track_data.proto"
    ) {
      override fun encodedSize(value: StreamTrackData): Int {
        var size = value.unknownFields.size
        if (value.timestamp != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1, value.timestamp)
        if (value.track_state != PtzTrackState.TRACK_UNKNOWN) size += PtzTrackState.ADAPTER.encodedSizeWithTag(2, value.track_state)
        if (value.track_result != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(3, value.track_result)
        // asRepeated sizes each element with its own tag and length prefix and adds nothing for an
        // empty list. For example, two rectangles whose bodies encode to 10 bytes each add 2 × (1
        // tag byte + 1 length byte + 10) = 24 bytes.
        size += TrackRect.ADAPTER.asRepeated().encodedSizeWithTag(4, value.track_rect)
        size += TrackRect.ADAPTER.asRepeated().encodedSizeWithTag(5, value.candidate_rect)
        return size
      }

      override fun encode(writer: ProtoWriter, value: StreamTrackData) {
        if (value.timestamp != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp)
        if (value.track_state != PtzTrackState.TRACK_UNKNOWN) PtzTrackState.ADAPTER.encodeWithTag(writer, 2, value.track_state)
        if (value.track_result != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.track_result)
        // Lists are written without a guard because an empty list emits no bytes. All tag 4
        // elements are written before any tag 5 element.
        TrackRect.ADAPTER.asRepeated().encodeWithTag(writer, 4, value.track_rect)
        TrackRect.ADAPTER.asRepeated().encodeWithTag(writer, 5, value.candidate_rect)
        writer.writeBytes(value.unknownFields)
      }

      // Runs the forward encoder's steps in reverse because ReverseProtoWriter fills its buffer
      // from the end backwards. This gives the same byte order as the ProtoWriter path.
      override fun encode(writer: ReverseProtoWriter, value: StreamTrackData) {
        writer.writeBytes(value.unknownFields)
        TrackRect.ADAPTER.asRepeated().encodeWithTag(writer, 5, value.candidate_rect)
        TrackRect.ADAPTER.asRepeated().encodeWithTag(writer, 4, value.track_rect)
        if (value.track_result != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.track_result)
        if (value.track_state != PtzTrackState.TRACK_UNKNOWN) PtzTrackState.ADAPTER.encodeWithTag(writer, 2, value.track_state)
        if (value.timestamp != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp)
      }

      override fun decode(reader: ProtoReader): StreamTrackData {
        var timestamp: Long = 0L
        var track_state: PtzTrackState = PtzTrackState.TRACK_UNKNOWN
        var track_result: Int = 0
        // The lists start empty and gain one element per occurrence, so tag 4 and tag 5 entries
        // may be interleaved on the wire and still land in their own list in arrival order.
        val track_rect = mutableListOf<TrackRect>()
        val candidate_rect = mutableListOf<TrackRect>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> timestamp = ProtoAdapter.UINT64.decode(reader)
            // An unmapped PtzTrackState number is kept as a varint unknown field instead of
            // failing the decode, and track_state stays TRACK_UNKNOWN.
            2 -> try {
              track_state = PtzTrackState.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // Reads the unsigned 32-bit value into an Int, with the sign wraparound described at
            // the constructor.
            3 -> track_result = ProtoAdapter.UINT32.decode(reader)
            4 -> track_rect.add(TrackRect.ADAPTER.decode(reader))
            5 -> candidate_rect.add(TrackRect.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return StreamTrackData(
          timestamp = timestamp,
          track_state = track_state,
          track_result = track_result,
          track_rect = track_rect,
          candidate_rect = candidate_rect,
          unknownFields = unknownFields
        )
      }

      // Each rectangle passes through TrackRect's own redaction, so redacted fields inside it are
      // cleared. The three scalars are kept, and the unknown bytes are dropped.
      override fun redact(value: StreamTrackData): StreamTrackData = value.copy(
        track_rect = value.track_rect.redactElements(TrackRect.ADAPTER),
        candidate_rect = value.candidate_rect.redactElements(TrackRect.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Fixed identifier for Java serialization of this Serializable message type.
     */
    private const val serialVersionUID: Long = 0L
  }
}
