/*
 * Holds one camera capture-status record as an immutable Wire protobuf message and converts it to
 * and from the proto3 binary form. Values come in through the constructor, the Builder or
 * ADAPTER.decode, and go out through ADAPTER's encodedSize and two encode methods; newBuilder and
 * copy carry every field, plus any unknown fields, across. A field is left out of the wire form
 * whenever it holds its default (zero, empty text, the enum constant the constructor uses, or null
 * for interval_recInfo). encodedSize, both encoders and decode must therefore agree on those
 * defaults. Tags the decoder does not know, and enum numbers it cannot map, are kept in
 * unknownFields and written back on encode.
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
 * Current capture status reported by the camera, defined in `commands/get_current_capture_status.proto`.
 */
class CameraCaptureStatus(
  @field:WireField(
      adapter = "insta360.messages.CameraCaptureState#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 0,
      tag = 1
  ) @JvmField val state: CameraCaptureState = CameraCaptureState.NOT_CAPTURE,
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT32", jsonName = "captureTime", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2) @JvmField val capture_time: Int = 0,
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT32", jsonName = "captureNums", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 2, tag = 3) @JvmField val capture_nums: Int = 0,
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#STRING", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 3, tag = 4) @JvmField val keyTimePointDetail: String = "",
  @field:WireField(adapter = "insta360.messages.CameraCaptureTriggerSource#ADAPTER", jsonName = "triggerSource", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 4, tag = 5) @JvmField val trigger_source: CameraCaptureTriggerSource = CameraCaptureTriggerSource.SOURCE_NULL,
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT32", jsonName = "intervalTime", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 5, tag = 6) @JvmField val interval_time: Int = 0,
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT32", jsonName = "exposureMode", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 6, tag = 7) @JvmField val exposure_mode: Int = 0,
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#INT32", jsonName = "maxRecordTime", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 7, tag = 8) @JvmField val max_record_time: Int = 0,
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT32", jsonName = "maxPreRecTime", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 8, tag = 9) @JvmField val max_pre_rec_time: Int = 0,
  @field:WireField(adapter = "insta360.messages.CaptureStateSubmode#ADAPTER", jsonName = "captureSubmode", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 9, tag = 10) @JvmField val capture_submode: CaptureStateSubmode = CaptureStateSubmode.get_capture_state_submod_null,
  @field:WireField(adapter = "insta360.messages.IntervalRecInfo#ADAPTER", jsonName = "intervalRecInfo", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 10, tag = 11) @JvmField val interval_recInfo: IntervalRecInfo? = null,
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT32", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 11, tag = 12) @JvmField val duration: Int = 0,
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT32", jsonName = "recordAngle", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 12, tag = 13) @JvmField val record_angle: Int = 0,
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT32", jsonName = "recordInbox", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 13, tag = 14) @JvmField val record_inbox: Int = 0,
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT32", jsonName = "preRecordTime", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 14, tag = 15) @JvmField val pre_record_time: Int = 0,
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT32", jsonName = "preRecordMaxTime", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 15, tag = 16) @JvmField val pre_record_max_time: Int = 0,
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT32", jsonName = "totalExposureTime", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 16, tag = 17) @JvmField val total_exposure_time: Int = 0,
  @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT32", jsonName = "currentExposureTime", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 17, tag = 18) @JvmField val current_exposure_time: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<CameraCaptureStatus, CameraCaptureStatus.Builder>(ADAPTER, unknownFields) {
  // Copies each property into a fresh Builder. The Builder spells several fields in camelCase
  // (captureTime for capture_time, currentExposureTime for current_exposure_time) while others
  // keep the snake_case name, so a new field needs its matching Builder name both here and in
  // build().
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.state = state
    builder.captureTime = capture_time
    builder.captureNums = capture_nums
    builder.keyTimePointDetail = keyTimePointDetail
    builder.triggerSource = trigger_source
    builder.intervalTime = interval_time
    builder.exposureMode = exposure_mode
    builder.maxRecordTime = max_record_time
    builder.maxPreRecTime = max_pre_rec_time
    builder.captureSubmode = capture_submode
    builder.interval_recInfo = interval_recInfo
    builder.duration = duration
    builder.record_angle = record_angle
    builder.record_inbox = record_inbox
    builder.pre_record_time = pre_record_time
    builder.pre_record_max_time = pre_record_max_time
    builder.currentExposureTime = current_exposure_time
    builder.total_exposure_time = total_exposure_time

    // Carries the preserved unknown bytes over, so calling build() on an unchanged builder yields
    // a message equal to this one.
    builder.addUnknownFields(unknownFields)
    return builder
  }

  // Checks unknownFields first, so two statuses with identical known fields still differ when one
  // carries extra undecoded bytes. interval_recInfo is compared through the nested message's own
  // equals, and null equals only null.
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is CameraCaptureStatus) return false
    if (unknownFields != other.unknownFields) return false
    if (state != other.state) return false
    if (capture_time != other.capture_time) return false
    if (capture_nums != other.capture_nums) return false
    if (keyTimePointDetail != other.keyTimePointDetail) return false
    if (trigger_source != other.trigger_source) return false
    if (interval_time != other.interval_time) return false
    if (exposure_mode != other.exposure_mode) return false
    if (max_record_time != other.max_record_time) return false
    if (max_pre_rec_time != other.max_pre_rec_time) return false
    if (capture_submode != other.capture_submode) return false
    if (interval_recInfo != other.interval_recInfo) return false
    if (duration != other.duration) return false
    if (record_angle != other.record_angle) return false
    if (record_inbox != other.record_inbox) return false
    if (pre_record_time != other.pre_record_time) return false
    if (pre_record_max_time != other.pre_record_max_time) return false
    if (total_exposure_time != other.total_exposure_time) return false
    if (current_exposure_time != other.current_exposure_time) return false
    return true
  }

  // Caches the hash in the base class's hashCode slot, with 0 meaning not yet computed. A message
  // whose hash happens to come out as 0 is simply recomputed on each call and gives the same
  // answer. The fold starts from unknownFields and multiplies by 37 before adding each field in
  // declaration order, so messages that are equal under equals get equal hashes.
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + state.hashCode()
      result = result * 37 + capture_time.hashCode()
      result = result * 37 + capture_nums.hashCode()
      result = result * 37 + keyTimePointDetail.hashCode()
      result = result * 37 + trigger_source.hashCode()
      result = result * 37 + interval_time.hashCode()
      result = result * 37 + exposure_mode.hashCode()
      result = result * 37 + max_record_time.hashCode()
      result = result * 37 + max_pre_rec_time.hashCode()
      result = result * 37 + capture_submode.hashCode()
      // A null interval_recInfo adds 0 to the fold.
      result = result * 37 + (interval_recInfo?.hashCode() ?: 0)
      result = result * 37 + duration.hashCode()
      result = result * 37 + record_angle.hashCode()
      result = result * 37 + record_inbox.hashCode()
      result = result * 37 + pre_record_time.hashCode()
      result = result * 37 + pre_record_max_time.hashCode()
      result = result * 37 + total_exposure_time.hashCode()
      result = result * 37 + current_exposure_time.hashCode()
      // Stored without locking; two threads may both compute it, but both derive it from the same
      // vals and so store the same number.
      super.hashCode = result
    }
    return result
  }

  // Lists every field in schema order except interval_recInfo, which appears only when set;
  // unknownFields are never shown.
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "state=$state"
    result += "capture_time=$capture_time"
    result += "capture_nums=$capture_nums"
    // The text goes through sanitize so that its characters cannot be mistaken for the separators
    // and braces of this output.
    result += "keyTimePointDetail=${sanitize(keyTimePointDetail)}"
    result += "trigger_source=$trigger_source"
    result += "interval_time=$interval_time"
    result += "exposure_mode=$exposure_mode"
    result += "max_record_time=$max_record_time"
    result += "max_pre_rec_time=$max_pre_rec_time"
    result += "capture_submode=$capture_submode"
    if (interval_recInfo != null) result += "interval_recInfo=$interval_recInfo"
    result += "duration=$duration"
    result += "record_angle=$record_angle"
    result += "record_inbox=$record_inbox"
    result += "pre_record_time=$pre_record_time"
    result += "pre_record_max_time=$pre_record_max_time"
    result += "total_exposure_time=$total_exposure_time"
    result += "current_exposure_time=$current_exposure_time"
    return result.joinToString(prefix = "CameraCaptureStatus{", separator = ", ", postfix = "}")
  }

  // Returns a new message with the named arguments replaced and everything else, unknownFields
  // included, taken from this one; redact relies on it to swap just two values. The arguments
  // reach the constructor by position, so this list must stay in the constructor's parameter
  // order.
  fun copy(
    state: CameraCaptureState = this.state,
    capture_time: Int = this.capture_time,
    capture_nums: Int = this.capture_nums,
    keyTimePointDetail: String = this.keyTimePointDetail,
    trigger_source: CameraCaptureTriggerSource = this.trigger_source,
    interval_time: Int = this.interval_time,
    exposure_mode: Int = this.exposure_mode,
    max_record_time: Int = this.max_record_time,
    max_pre_rec_time: Int = this.max_pre_rec_time,
    capture_submode: CaptureStateSubmode = this.capture_submode,
    interval_recInfo: IntervalRecInfo? = this.interval_recInfo,
    duration: Int = this.duration,
    record_angle: Int = this.record_angle,
    record_inbox: Int = this.record_inbox,
    pre_record_time: Int = this.pre_record_time,
    pre_record_max_time: Int = this.pre_record_max_time,
    total_exposure_time: Int = this.total_exposure_time,
    current_exposure_time: Int = this.current_exposure_time,
    unknownFields: ByteString = this.unknownFields
  ): CameraCaptureStatus = CameraCaptureStatus(
      state, capture_time, capture_nums, keyTimePointDetail, trigger_source,
      interval_time, exposure_mode, max_record_time, max_pre_rec_time, capture_submode, interval_recInfo, duration, record_angle,
      record_inbox, pre_record_time, pre_record_max_time, total_exposure_time, current_exposure_time, unknownFields
  )

  // Mutable counterpart filled by newBuilder or by callers. Its fields start at the same defaults
  // as the constructor, and each build() call makes a new message from the values current at that
  // moment.
  class Builder : Message.Builder<CameraCaptureStatus, Builder>() {
    @JvmField
    var state: CameraCaptureState = CameraCaptureState.NOT_CAPTURE

    @JvmField
    var captureTime: Int = 0

    @JvmField
    var captureNums: Int = 0

    @JvmField
    var keyTimePointDetail: String = ""

    @JvmField
    var triggerSource: CameraCaptureTriggerSource = CameraCaptureTriggerSource.SOURCE_NULL

    @JvmField
    var intervalTime: Int = 0

    @JvmField
    var exposureMode: Int = 0

    @JvmField
    var maxRecordTime: Int = 0

    @JvmField
    var maxPreRecTime: Int = 0

    @JvmField
    var captureSubmode: CaptureStateSubmode = CaptureStateSubmode.get_capture_state_submod_null

    // The only nullable builder field; leaving it null means tag 11 is omitted when the built
    // message is encoded.
    @JvmField
    var interval_recInfo: IntervalRecInfo? = null

    @JvmField
    var duration: Int = 0

    @JvmField
    var record_angle: Int = 0

    @JvmField
    var record_inbox: Int = 0

    @JvmField
    var pre_record_time: Int = 0

    @JvmField
    var pre_record_max_time: Int = 0

    @JvmField
    var total_exposure_time: Int = 0

    // Feeds current_exposure_time and is passed after total_exposure_time in build(), matching the
    // constructor order.
    @JvmField
    var currentExposureTime: Int = 0

    // Passes builder values by position in constructor order, ending with whatever unknown fields
    // were added through addUnknownFields.
    override fun build(): CameraCaptureStatus = CameraCaptureStatus(
        state, captureTime, captureNums, keyTimePointDetail, triggerSource,
        intervalTime, exposureMode, maxRecordTime, maxPreRecTime, captureSubmode, interval_recInfo, duration, record_angle,
        record_inbox, pre_record_time, pre_record_max_time, total_exposure_time, currentExposureTime, buildUnknownFields()
    )
  }

  companion object {
    /**
     * Single adapter shared by the Message base class, which receives it in the constructor, and
     * by codecs of enclosing messages. LENGTH_DELIMITED is how this message is framed when it is a
     * field of another message. The type URL names it when packed into an Any, and PROTO_3 matches
     * the identity-omission rule the methods below apply.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<CameraCaptureStatus> = object : ProtoAdapter<CameraCaptureStatus>(
        FieldEncoding.LENGTH_DELIMITED,
        CameraCaptureStatus::class,
        "type.googleapis.com/insta360.messages.CameraCaptureStatus",
        Syntax.PROTO_3,
        null,
        "commands/get_current_capture_status.proto"
    ) {
      // Must predict exactly the byte count encode writes, because writers use it to size the
      // length prefix of an enclosing message; it therefore tests the same default conditions.
      // Example: capture_time = 300 adds one key byte for tag 2 plus two varint bytes, 3 in all.
      // Tags 16 to 18 need a two-byte key, so pre_record_max_time = 1 adds 3 bytes.
      override fun encodedSize(value: CameraCaptureStatus): Int {
        // Starts from the raw length of the preserved unknown bytes, which both encoders append
        // unchanged.
        var size = value.unknownFields.size
        if (value.state != CameraCaptureState.NOT_CAPTURE) {
          size += CameraCaptureState.ADAPTER.encodedSizeWithTag(
              1, value.state
          )
        }
        if (value.capture_time != 0) {
          size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.capture_time)
        }
        if (value.capture_nums != 0) {
          size += ProtoAdapter.UINT32.encodedSizeWithTag(3, value.capture_nums)
        }
        if (value.keyTimePointDetail != "") {
          size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.keyTimePointDetail)
        }
        if (value.trigger_source != CameraCaptureTriggerSource.SOURCE_NULL) {
          size += CameraCaptureTriggerSource.ADAPTER.encodedSizeWithTag(
              5, value.trigger_source
          )
        }
        if (value.interval_time != 0) {
          size += ProtoAdapter.UINT32.encodedSizeWithTag(6, value.interval_time)
        }
        if (value.exposure_mode != 0) {
          size += ProtoAdapter.UINT32.encodedSizeWithTag(7, value.exposure_mode)
        }
        // The only field sized with INT32: a negative value is sign-extended to ten varint bytes,
        // so -1 costs one key byte plus 10.
        if (value.max_record_time != 0) {
          size += ProtoAdapter.INT32.encodedSizeWithTag(8, value.max_record_time)
        }

        if (value.max_pre_rec_time != 0) {
          size += ProtoAdapter.UINT32.encodedSizeWithTag(9, value.max_pre_rec_time)
        }

        if (value.capture_submode != CaptureStateSubmode.get_capture_state_submod_null) {
          size += CaptureStateSubmode.ADAPTER.encodedSizeWithTag(
              10, value.capture_submode
          )
        }

        // Null, not an empty message, marks absence here; a present but empty IntervalRecInfo
        // still costs a key byte and a zero length byte, 2 in all.
        if (value.interval_recInfo != null) {
          size += IntervalRecInfo.ADAPTER.encodedSizeWithTag(11, value.interval_recInfo)
        }

        if (value.duration != 0) {
          size += ProtoAdapter.UINT32.encodedSizeWithTag(12, value.duration)
        }

        if (value.record_angle != 0) {
          size += ProtoAdapter.UINT32.encodedSizeWithTag(13, value.record_angle)
        }

        if (value.record_inbox != 0) {
          size += ProtoAdapter.UINT32.encodedSizeWithTag(14, value.record_inbox)
        }

        if (value.pre_record_time != 0) {
          size += ProtoAdapter.UINT32.encodedSizeWithTag(15, value.pre_record_time)
        }

        if (value.pre_record_max_time != 0) {
          size += ProtoAdapter.UINT32.encodedSizeWithTag(16, value.pre_record_max_time)
        }

        if (value.total_exposure_time != 0) {
          size += ProtoAdapter.UINT32.encodedSizeWithTag(17, value.total_exposure_time)
        }

        if (value.current_exposure_time != 0) {
          size += ProtoAdapter.UINT32.encodedSizeWithTag(18, value.current_exposure_time)
        }

        return size
      }

      // Writes present fields in ascending tag order and the unknown bytes last. Decoders accept
      // any order, but this order keeps the output stable and identical to what the reverse
      // encoder produces.
      override fun encode(
          writer: ProtoWriter,
          value: CameraCaptureStatus
      ) {
        // Enum fields are skipped when they equal the same constant that the constructor and
        // decode use as the default.
        if (value.state != CameraCaptureState.NOT_CAPTURE) {
          CameraCaptureState.ADAPTER.encodeWithTag(writer, 1, value.state)
        }
        if (value.capture_time != 0) {
          ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.capture_time)
        }
        if (value.capture_nums != 0) {
          ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.capture_nums)
        }
        if (value.keyTimePointDetail != "") {
          ProtoAdapter.STRING.encodeWithTag(writer, 4, value.keyTimePointDetail)
        }
        if (value.trigger_source != CameraCaptureTriggerSource.SOURCE_NULL) {
          CameraCaptureTriggerSource.ADAPTER.encodeWithTag(
              writer, 5, value.trigger_source
          )
        }
        if (value.interval_time != 0) {
          ProtoAdapter.UINT32.encodeWithTag(writer, 6, value.interval_time)
        }
        if (value.exposure_mode != 0) {
          ProtoAdapter.UINT32.encodeWithTag(writer, 7, value.exposure_mode)
        }
        // Uses INT32, matching encodedSize; using UINT32 here would change the byte count the size
        // pass predicted.
        if (value.max_record_time != 0) {
          ProtoAdapter.INT32.encodeWithTag(writer, 8, value.max_record_time)
        }
        if (value.max_pre_rec_time != 0) {
          ProtoAdapter.UINT32.encodeWithTag(writer, 9, value.max_pre_rec_time)
        }
        if (value.capture_submode != CaptureStateSubmode.get_capture_state_submod_null) {
          CaptureStateSubmode.ADAPTER.encodeWithTag(
              writer, 10, value.capture_submode
          )
        }

        if (value.interval_recInfo != null) {
          IntervalRecInfo.ADAPTER.encodeWithTag(writer, 11, value.interval_recInfo)
        }

        if (value.duration != 0) {
          ProtoAdapter.UINT32.encodeWithTag(writer, 12, value.duration)
        }

        if (value.record_angle != 0) {
          ProtoAdapter.UINT32.encodeWithTag(writer, 13, value.record_angle)
        }

        if (value.record_inbox != 0) {
          ProtoAdapter.UINT32.encodeWithTag(writer, 14, value.record_inbox)
        }

        if (value.pre_record_time != 0) {
          ProtoAdapter.UINT32.encodeWithTag(writer, 15, value.pre_record_time)
        }

        if (value.pre_record_max_time != 0) {
          ProtoAdapter.UINT32.encodeWithTag(writer, 16, value.pre_record_max_time)
        }

        if (value.total_exposure_time != 0) {
          ProtoAdapter.UINT32.encodeWithTag(writer, 17, value.total_exposure_time)
        }

        if (value.current_exposure_time != 0) {
          ProtoAdapter.UINT32.encodeWithTag(writer, 18, value.current_exposure_time)
        }
        // Appending unknown fields after the known ones passes on data that this schema could not
        // read.
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer takes unknown fields first and the fields in descending tag order.
      override fun encode(
          writer: ReverseProtoWriter,
          value: CameraCaptureStatus
      ) {
        // A reverse writer fills its buffer from the end, so writing unknown bytes first and tag
        // 18 down to tag 1 yields the same final byte order as the forward encoder.
        writer.writeBytes(value.unknownFields)
        if (value.current_exposure_time != 0) {
          ProtoAdapter.UINT32.encodeWithTag(writer, 18, value.current_exposure_time)
        }

        if (value.total_exposure_time != 0) {
          ProtoAdapter.UINT32.encodeWithTag(writer, 17, value.total_exposure_time)
        }

        if (value.pre_record_max_time != 0) {
          ProtoAdapter.UINT32.encodeWithTag(writer, 16, value.pre_record_max_time)
        }

        if (value.pre_record_time != 0) {
          ProtoAdapter.UINT32.encodeWithTag(writer, 15, value.pre_record_time)
        }

        if (value.record_inbox != 0) {
          ProtoAdapter.UINT32.encodeWithTag(writer, 14, value.record_inbox)
        }

        if (value.record_angle != 0) {
          ProtoAdapter.UINT32.encodeWithTag(writer, 13, value.record_angle)
        }

        if (value.duration != 0) {
          ProtoAdapter.UINT32.encodeWithTag(writer, 12, value.duration)
        }

        // Written in reverse as well, so the nested message's length is known once its bytes are
        // in place and no separate size pass is needed for it.
        if (value.interval_recInfo != null) {
          IntervalRecInfo.ADAPTER.encodeWithTag(writer, 11, value.interval_recInfo)
        }

        if (value.capture_submode != CaptureStateSubmode.get_capture_state_submod_null) {
          CaptureStateSubmode.ADAPTER.encodeWithTag(
              writer, 10, value.capture_submode
          )
        }
        if (value.max_pre_rec_time != 0) {
          ProtoAdapter.UINT32.encodeWithTag(writer, 9, value.max_pre_rec_time)
        }
        if (value.max_record_time != 0) {
          ProtoAdapter.INT32.encodeWithTag(writer, 8, value.max_record_time)
        }
        if (value.exposure_mode != 0) {
          ProtoAdapter.UINT32.encodeWithTag(writer, 7, value.exposure_mode)
        }
        if (value.interval_time != 0) {
          ProtoAdapter.UINT32.encodeWithTag(writer, 6, value.interval_time)
        }
        if (value.trigger_source != CameraCaptureTriggerSource.SOURCE_NULL) {
          CameraCaptureTriggerSource.ADAPTER.encodeWithTag(
              writer, 5, value.trigger_source
          )
        }
        if (value.keyTimePointDetail != "") {
          ProtoAdapter.STRING.encodeWithTag(writer, 4, value.keyTimePointDetail)
        }
        if (value.capture_nums != 0) {
          ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.capture_nums)
        }
        if (value.capture_time != 0) {
          ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.capture_time)
        }
        if (value.state != CameraCaptureState.NOT_CAPTURE) {
          CameraCaptureState.ADAPTER.encodeWithTag(writer, 1, value.state)
        }
      }

      // Starts every local at its default, so a tag missing from the input leaves the default in
      // place, matching what the encoders omit. When a tag repeats, the later occurrence
      // overwrites the earlier one; this includes interval_recInfo, which is replaced, not merged.
      override fun decode(reader: ProtoReader): CameraCaptureStatus {
        var state = CameraCaptureState.NOT_CAPTURE
        var capture_time = 0
        var capture_nums = 0
        var keyTimePointDetail = ""
        var trigger_source = CameraCaptureTriggerSource.SOURCE_NULL
        var interval_time = 0
        var exposure_mode = 0
        var max_record_time = 0
        var max_pre_rec_time = 0
        var capture_submode = CaptureStateSubmode.get_capture_state_submod_null
        var interval_recInfo: IntervalRecInfo? = null
        var duration = 0
        var record_angle = 0
        var record_inbox = 0
        var pre_record_time = 0
        var pre_record_max_time = 0
        var total_exposure_time = 0
        var current_exposure_time = 0

        // The token marks where this message's bytes end when it is read as a nested field, and it
        // must be handed back to endMessageAndGetUnknownFields after the loop.
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          // -1 signals that this message's bytes are used up, not an error.
          if (tag == -1) break
          when (tag) {
            // An enum number with no matching constant leaves state at its previous value and
            // stores the raw number as a varint unknown field under tag 1, so re-encoding sends it
            // back, placed after the known fields.
            1 -> try {
              state = CameraCaptureState.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(
                      tag,
                      FieldEncoding.VARINT,
                      e.value.toLong()
                  )
            }
            // UINT32 values above Int.MAX_VALUE arrive as negative Ints, because the Kotlin
            // property is a signed Int; for example, 3000000000 reads back as -1294967296.
            2 -> capture_time = ProtoAdapter.UINT32.decode(reader)
            3 -> capture_nums = ProtoAdapter.UINT32.decode(reader)
            4 -> keyTimePointDetail = ProtoAdapter.STRING.decode(reader)
            // Same fallback as tag 1: an unmapped trigger source number is kept as an unknown
            // varint under tag 5.
            5 -> try {
              trigger_source = CameraCaptureTriggerSource.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(
                      tag,
                      FieldEncoding.VARINT,
                      e.value.toLong()
                  )
            }
            6 -> interval_time = ProtoAdapter.UINT32.decode(reader)
            7 -> exposure_mode = ProtoAdapter.UINT32.decode(reader)
            // Read as INT32 to mirror the encoders, so a ten-byte negative varint comes back as
            // the same negative Int.
            8 -> max_record_time = ProtoAdapter.INT32.decode(reader)
            9 -> max_pre_rec_time = ProtoAdapter.UINT32.decode(reader)
            // Same fallback as tag 1: an unmapped submode number is kept as an unknown varint
            // under tag 10.
            10 -> try {
              capture_submode = CaptureStateSubmode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(
                      tag,
                      FieldEncoding.VARINT,
                      e.value.toLong()
                  )
            }
            // Decodes the nested message through its own adapter, which consumes the length prefix
            // and then the nested fields.
            11 -> interval_recInfo = IntervalRecInfo.ADAPTER.decode(reader)
            12 -> duration = ProtoAdapter.UINT32.decode(reader)
            13 -> record_angle = ProtoAdapter.UINT32.decode(reader)
            14 -> record_inbox = ProtoAdapter.UINT32.decode(reader)
            15 -> pre_record_time = ProtoAdapter.UINT32.decode(reader)
            16 -> pre_record_max_time = ProtoAdapter.UINT32.decode(reader)
            17 -> total_exposure_time = ProtoAdapter.UINT32.decode(reader)
            18 -> current_exposure_time = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // Unknown fields gathered by addUnknownField and readUnknownField during the loop are
        // returned by endMessageAndGetUnknownFields and stored with the message.
        return CameraCaptureStatus(
            state, capture_time, capture_nums, keyTimePointDetail, trigger_source,
            interval_time, exposure_mode, max_record_time, max_pre_rec_time, capture_submode, interval_recInfo, duration, record_angle, record_inbox, pre_record_time,
            pre_record_max_time, total_exposure_time, current_exposure_time, reader.endMessageAndGetUnknownFields(token)
        )
      }

      // No field here is marked as redacted, so scalars, text and enums stay as they are. Only the
      // nested message is passed through its own redact, and the unknown bytes are replaced with
      // an empty ByteString.
      override fun redact(value: CameraCaptureStatus): CameraCaptureStatus =
          value.copy(
        interval_recInfo = value.interval_recInfo?.let { IntervalRecInfo.ADAPTER.redact(it) },
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Fixed serial version used for Java serialization of the message.
     */
    private const val serialVersionUID: Long = 0L
  }
}
