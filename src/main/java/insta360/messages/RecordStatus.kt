/*
 * Defines an immutable proto3 message that carries a recording state, two further enum states and
 * six unsigned 32-bit counters, together with the Wire adapter that turns it into protobuf bytes
 * and back. Values come in through the constructor, copy or the Builder, and go out through
 * ADAPTER. encodedSize and both encode overloads skip any field that equals its default, so a
 * message left entirely at defaults encodes to nothing but its unknown bytes. Decoding rebuilds
 * the message tag by tag and keeps unrecognised tags and enum numbers in unknownFields, which
 * equals, hashCode and both encoders carry along.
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
 * Each property maps to the tag in its WireField annotation. The OMIT_IDENTITY label gives proto3
 * implicit presence, so a property holding its default cannot be told apart from one that was
 * never set. The six Int properties use the UINT32 adapter, so a wire value above Int.MAX_VALUE
 * comes back as a negative Int: 3000000000 reads back as -1294967296.
 */
class RecordStatus(
  @WireField(
    tag = 1,
    adapter = "insta360.messages.CameraRecordState#ADAPTER",
    schemaIndex = 0,
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  val state: CameraRecordState = CameraRecordState.RECORD_IDLE,
  @WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    schemaIndex = 1,
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  val time: Int = 0,
  @WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "timeStamp",
    schemaIndex = 2,
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  val time_stamp: Int = 0,
  @WireField(
    tag = 4,
    adapter = "insta360.messages.CameraCaptureState#ADAPTER",
    jsonName = "captureMode",
    schemaIndex = 3,
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  val capture_mode: CameraCaptureState = CameraCaptureState.NOT_CAPTURE,
  @WireField(
    tag = 5,
    adapter = "insta360.messages.RecordControlSrc#ADAPTER",
    jsonName = "controlSrc",
    schemaIndex = 4,
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  val control_src: RecordControlSrc = RecordControlSrc.RECORD_CONTROL_SRC_UNKNOW,
  @WireField(
    tag = 6,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "recordAngle",
    schemaIndex = 5,
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  val record_angle: Int = 0,
  @WireField(
    tag = 7,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "recordInbox",
    schemaIndex = 6,
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  val record_inbox: Int = 0,
  @WireField(
    tag = 8,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    schemaIndex = 7,
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  val duration: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<RecordStatus, RecordStatus.Builder>(ADAPTER, unknownFields) {
  // Copies every property and the unknown bytes into a fresh Builder, so calling build() on an
  // unchanged builder gives a message equal to this one.
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.state = state
    builder.time = time
    builder.time_stamp = time_stamp
    builder.capture_mode = capture_mode
    builder.control_src = control_src
    builder.record_angle = record_angle
    builder.record_inbox = record_inbox
    builder.duration = duration
    builder.addUnknownFields(unknownFields)
    return builder
  }

  // Two messages are equal only if their unknown bytes also match, so the result of redact differs
  // from an original that carried unknown fields.
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is RecordStatus) return false
    if (unknownFields != other.unknownFields) return false
    if (state != other.state) return false
    if (time != other.time) return false
    if (time_stamp != other.time_stamp) return false
    if (capture_mode != other.capture_mode) return false
    if (control_src != other.control_src) return false
    if (record_angle != other.record_angle) return false
    if (record_inbox != other.record_inbox) return false
    if (duration != other.duration) return false
    return true
  }

  // Reuses the value cached in the inherited hashCode field, where 0 means not yet computed; a
  // message whose real hash is 0 is therefore recomputed on every call. Each step multiplies by 37
  // before adding, so the result depends on field order, and Int overflow simply wraps.
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + state.hashCode()
      result = result * 37 + time.hashCode()
      result = result * 37 + time_stamp.hashCode()
      result = result * 37 + capture_mode.hashCode()
      result = result * 37 + control_src.hashCode()
      result = result * 37 + record_angle.hashCode()
      result = result * 37 + record_inbox.hashCode()
      result = result * 37 + duration.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    // Lists every declared property, defaults included, but leaves out the unknown bytes; a
    // default message starts with RecordStatus{state=RECORD_IDLE, time=0.
    val result = mutableListOf<String>()
    result += """state=$state"""
    result += """time=$time"""
    result += """time_stamp=$time_stamp"""
    result += """capture_mode=$capture_mode"""
    result += """control_src=$control_src"""
    result += """record_angle=$record_angle"""
    result += """record_inbox=$record_inbox"""
    result += """duration=$duration"""
    return result.joinToString(prefix = "RecordStatus{", separator = ", ", postfix = "}")
  }

  // Each parameter defaults to the current value, so copy(time = 5) changes only time and keeps
  // the unknown bytes unchanged.
  fun copy(
    state: CameraRecordState = this.state,
    time: Int = this.time,
    time_stamp: Int = this.time_stamp,
    capture_mode: CameraCaptureState = this.capture_mode,
    control_src: RecordControlSrc = this.control_src,
    record_angle: Int = this.record_angle,
    record_inbox: Int = this.record_inbox,
    duration: Int = this.duration,
    unknownFields: ByteString = this.unknownFields
  ): RecordStatus = RecordStatus(state, time, time_stamp, capture_mode, control_src, record_angle,
      record_inbox, duration, unknownFields)

  companion object {
    // Length-delimited is the protobuf wire type for a nested message, so a RecordStatus embedded
    // in another message is written with a byte-length prefix.
    @JvmField
    val ADAPTER: ProtoAdapter<RecordStatus> = object : ProtoAdapter<RecordStatus>(
      FieldEncoding.LENGTH_DELIMITED,
      RecordStatus::class,
      "type.googleapis.com/insta360.messages.RecordStatus",
      Syntax.PROTO_3,
      null,
      "notifications/current_record_status.proto"
    ) {
      // Must agree byte for byte with both encode overloads. It counts the unknown bytes, then the
      // key and value size of each field that is not at its default: time = 5 adds 2 bytes (one
      // key byte for tag 2 and one varint byte), and time = 300 adds 3.
      override fun encodedSize(`value`: RecordStatus): Int {
        var size = value.unknownFields.size
        if (value.state != CameraRecordState.RECORD_IDLE) size +=
            CameraRecordState.ADAPTER.encodedSizeWithTag(1, value.state)
        if (value.time != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.time)
        if (value.time_stamp != 0) size +=
            ProtoAdapter.UINT32.encodedSizeWithTag(3, value.time_stamp)
        if (value.capture_mode != CameraCaptureState.NOT_CAPTURE) size +=
            CameraCaptureState.ADAPTER.encodedSizeWithTag(4, value.capture_mode)
        if (value.control_src != RecordControlSrc.RECORD_CONTROL_SRC_UNKNOW) size +=
            RecordControlSrc.ADAPTER.encodedSizeWithTag(5, value.control_src)
        if (value.record_angle != 0) size +=
            ProtoAdapter.UINT32.encodedSizeWithTag(6, value.record_angle)
        if (value.record_inbox != 0) size +=
            ProtoAdapter.UINT32.encodedSizeWithTag(7, value.record_inbox)
        if (value.duration != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(8, value.duration)
        return size
      }

      // The reverse writer takes the unknown fields first, then the fields from last to first.
      override fun encode(writer: ReverseProtoWriter, `value`: RecordStatus) {
        // The reverse writer fills its buffer from the end, so this mirrored order yields exactly
        // the bytes of the forward encode below, with the unknown bytes last.
        writer.writeBytes(value.unknownFields)
        if (value.duration != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 8, value.duration)
        if (value.record_inbox != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 7, value.record_inbox)
        if (value.record_angle != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 6, value.record_angle)
        if (value.control_src != RecordControlSrc.RECORD_CONTROL_SRC_UNKNOW)
            RecordControlSrc.ADAPTER.encodeWithTag(writer, 5, value.control_src)
        if (value.capture_mode != CameraCaptureState.NOT_CAPTURE)
            CameraCaptureState.ADAPTER.encodeWithTag(writer, 4, value.capture_mode)
        if (value.time_stamp != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.time_stamp)
        if (value.time != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.time)
        if (value.state != CameraRecordState.RECORD_IDLE) CameraRecordState.ADAPTER.encodeWithTag(writer,
            1, value.state)
      }

      // Writes the known fields in ascending tag order and then appends the preserved unknown
      // bytes. A message that is decoded and then encoded again keeps the fields this class does
      // not declare, but they move to the end.
      override fun encode(writer: ProtoWriter, `value`: RecordStatus) {
        if (value.state != CameraRecordState.RECORD_IDLE)
            CameraRecordState.ADAPTER.encodeWithTag(writer, 1, value.state)
        if (value.time != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.time)
        if (value.time_stamp != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3,
            value.time_stamp)
        if (value.capture_mode != CameraCaptureState.NOT_CAPTURE)
            CameraCaptureState.ADAPTER.encodeWithTag(writer, 4, value.capture_mode)
        if (value.control_src != RecordControlSrc.RECORD_CONTROL_SRC_UNKNOW)
            RecordControlSrc.ADAPTER.encodeWithTag(writer, 5, value.control_src)
        if (value.record_angle != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 6, value.record_angle)
        if (value.record_inbox != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 7, value.record_inbox)
        if (value.duration != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 8, value.duration)
        writer.writeBytes(value.unknownFields)
      }

      // Every local starts at its field default, so a tag missing from the input leaves that
      // default in place; if a tag repeats, the later value overwrites the earlier one.
      override fun decode(reader: ProtoReader): RecordStatus {
        var state: CameraRecordState = CameraRecordState.RECORD_IDLE
        var time: Int = 0
        var time_stamp: Int = 0
        var capture_mode: CameraCaptureState = CameraCaptureState.NOT_CAPTURE
        var control_src: RecordControlSrc = RecordControlSrc.RECORD_CONTROL_SRC_UNKNOW
        var record_angle: Int = 0
        var record_inbox: Int = 0
        var duration: Int = 0
        // The token from beginMessage must be passed back to endMessageAndGetUnknownFields after
        // the loop, which returns the bytes collected by readUnknownField and the enum fallback.
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          // nextTag returns -1 once this message's bytes are used up.
          if (tag == -1) break
          try {
            when (tag) {
              1 -> state = CameraRecordState.ADAPTER.decode(reader)
              2 -> time = ProtoAdapter.UINT32.decode(reader)
              3 -> time_stamp = ProtoAdapter.UINT32.decode(reader)
              4 -> capture_mode = CameraCaptureState.ADAPTER.decode(reader)
              5 -> control_src = RecordControlSrc.ADAPTER.decode(reader)
              6 -> record_angle = ProtoAdapter.UINT32.decode(reader)
              7 -> record_inbox = ProtoAdapter.UINT32.decode(reader)
              8 -> duration = ProtoAdapter.UINT32.decode(reader)
              else -> reader.readUnknownField(tag)
            }
          } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
            // An unknown enum value is kept as an unknown field.
            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
          }
        }
        return RecordStatus(
          state = state,
          time = time,
          time_stamp = time_stamp,
          capture_mode = capture_mode,
          control_src = control_src,
          record_angle = record_angle,
          record_inbox = record_inbox,
          duration = duration,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // No property is marked as redacted, so redaction keeps every value and drops only the
      // unknown bytes.
      override fun redact(`value`: RecordStatus): RecordStatus = value.copy(
        unknownFields = ByteString.EMPTY)
    }

    // Fixed serial version used when the message goes through Java serialization.
    private const val serialVersionUID: Long = 0L
  }

  // Mutable counterpart filled by newBuilder. Its fields start at the same defaults as the
  // constructor and can be set in any order before build.
  class Builder : Message.Builder<
      RecordStatus, Builder>() {
    @JvmField
    var state: CameraRecordState = CameraRecordState.RECORD_IDLE

    @JvmField
    var time: Int = 0

    @JvmField
    var time_stamp: Int = 0

    @JvmField
    var capture_mode: CameraCaptureState = CameraCaptureState.NOT_CAPTURE

    @JvmField
    var control_src: RecordControlSrc = RecordControlSrc.RECORD_CONTROL_SRC_UNKNOW

    @JvmField
    var record_angle: Int = 0

    @JvmField
    var record_inbox: Int = 0

    @JvmField
    var duration: Int = 0

    /**
     * Builds from the current field values plus whatever unknown bytes were added through
     * addUnknownFields.
     */
    override fun build(): RecordStatus = RecordStatus(
      state = state,
      time = time,
      time_stamp = time_stamp,
      capture_mode = capture_mode,
      control_src = control_src,
      record_angle = record_angle,
      record_inbox = record_inbox,
      duration = duration,
      unknownFields = buildUnknownFields()
    )
  }
}
