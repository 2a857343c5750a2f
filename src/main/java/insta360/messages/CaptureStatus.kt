/*
 * Holds one capture status snapshot as an immutable protobuf message and converts it to and from
 * bytes through the Wire library. Instances come from the constructor, from Builder.build(), from
 * copy() or from ADAPTER.decode, and newBuilder() hands back a mutable Builder seeded from an
 * existing instance. The size, forward-encode, reverse-encode and decode paths in ADAPTER share
 * one rule. A field equal to its default (zero, empty string, the enum's null-named constant, or a
 * null nested message) is skipped on write and comes back as that default on read. Tags the
 * decoder does not handle are kept in unknownFields and written back out, and equals and hashCode
 * include them.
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

class CaptureStatus(
  @field:WireField(
    adapter = "insta360.messages.CameraCaptureState#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
    tag = 1
  )
  @JvmField
  val state: CameraCaptureState = CameraCaptureState.NOT_CAPTURE,
  capture_time: Int = 0,
  keyTimePointDetail: String = "",
  interval_time: Int = 0,
  exposure_mode: Int = 0,
  max_record_time: Int = 0,
  capture_submode: insta360.messages.CaptureStateSubmode = insta360.messages.CaptureStateSubmode.get_capture_state_submod_null,
  trigger_source: insta360.messages.CameraCaptureTriggerSource = insta360.messages.CameraCaptureTriggerSource.SOURCE_NULL,
  interval_recInfo: insta360.messages.IntervalRecInfo? = null,
  duration: Int = 0,
  record_angle: Int = 0,
  record_inbox: Int = 0,
  pre_record_time: Int = 0,
  pre_record_max_time: Int = 0,
  total_exposure_time: Int = 0,
  current_exposure_time: Int = 0,
  total_photo_gimbal_pano: Int = 0,
  current_photo_gimbal_pano: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<CaptureStatus, CaptureStatus.Builder>(ADAPTER, unknownFields) {
  /**
   * The UINT32 adapter stores the wire value in a signed Int. Values above Int.MAX_VALUE therefore
   * read as negative: wire 4294967295 decodes to -1 and encodes back to the same bytes. Any
   * negative Int counts as non-zero, so it is always written.
   */
  @WireField(
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "captureTime",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
    tag = 2
  )
  @JvmField
  val capture_time: Int = capture_time

  /**
   * The empty string is the default, and encode never writes it. A peer sending an explicit empty
   * string is therefore indistinguishable from one that sent nothing.
   */
  @WireField(
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2,
    tag = 3
  )
  @JvmField
  val keyTimePointDetail: String = keyTimePointDetail

  @WireField(
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "intervalTime",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 3,
    tag = 4
  )
  @JvmField
  val interval_time: Int = interval_time

  @WireField(
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "exposureMode",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 4,
    tag = 5
  )
  @JvmField
  val exposure_mode: Int = exposure_mode

  /**
   * Unlike the surrounding counters, this field uses the signed INT32 adapter. Under protobuf
   * int32 rules a negative value such as -1 is sign-extended and takes a 10-byte varint, while 0
   * is not written at all.
   */
  @WireField(
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    jsonName = "maxRecordTime",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 5,
    tag = 6
  )
  @JvmField
  val max_record_time: Int = max_record_time

  /**
   * When decode meets an enum number that CaptureStateSubmode does not know, this field keeps its
   * default. The raw number goes into unknownFields instead (see decode), so it survives
   * re-encoding.
   */
  @WireField(
    adapter = "insta360.messages.CaptureStateSubmode#ADAPTER",
    jsonName = "captureSubmode",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 6,
    tag = 7
  )
  @JvmField
  val capture_submode: CaptureStateSubmode = capture_submode

  /**
   * Falls back to SOURCE_NULL both when the tag is absent and when the received number is unknown
   * to CameraCaptureTriggerSource. In the unknown case the number is preserved in unknownFields.
   */
  @WireField(
    adapter = "insta360.messages.CameraCaptureTriggerSource#ADAPTER",
    jsonName = "triggerSource",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 7,
    tag = 8
  )
  @JvmField
  val trigger_source: CameraCaptureTriggerSource = trigger_source

  /**
   * The only nullable field. Null means the sub-message is absent and tag 9 is not written. A
   * non-null value is sent even if all its own fields are defaults, so null and an empty
   * IntervalRecInfo stay distinguishable on the wire.
   */
  @WireField(
    adapter = "insta360.messages.IntervalRecInfo#ADAPTER",
    jsonName = "intervalRecInfo",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 8,
    tag = 9
  )
  @JvmField
  val interval_recInfo: IntervalRecInfo? = interval_recInfo

  /**
   * Shares the UINT32-into-Int mapping described for capture_time: large wire values read as
   * negative Ints.
   */
  @WireField(
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 9,
    tag = 10
  )
  @JvmField
  val duration: Int = duration

  @WireField(
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "recordAngle",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 10,
    tag = 11
  )
  @JvmField
  val record_angle: Int = record_angle

  @WireField(
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "recordInbox",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 11,
    tag = 12
  )
  @JvmField
  val record_inbox: Int = record_inbox

  @WireField(
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "preRecordTime",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 12,
    tag = 13
  )
  @JvmField
  val pre_record_time: Int = pre_record_time

  @WireField(
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "preRecordMaxTime",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 13,
    tag = 14
  )
  @JvmField
  val pre_record_max_time: Int = pre_record_max_time

  @WireField(
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "totalExposureTime",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 14,
    tag = 15
  )
  @JvmField
  val total_exposure_time: Int = total_exposure_time

  @WireField(
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "currentExposureTime",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 15,
    tag = 16
  )
  @JvmField
  val current_exposure_time: Int = current_exposure_time

  @WireField(
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "totalPhotoGimbalPano",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 16,
    tag = 17
  )
  @JvmField
  val total_photo_gimbal_pano: Int = total_photo_gimbal_pano

  @WireField(
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "currentPhotoGimbalPano",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 17,
    tag = 18
  )
  @JvmField
  val current_photo_gimbal_pano: Int = current_photo_gimbal_pano

  /**
   * Maps each snake_case message field onto the camelCase Builder field of the same meaning, and
   * carries the unknown bytes over. The Builder gets its own references, and the message's vals
   * are read-only, so editing the Builder never alters this instance. Adding a field means
   * updating this method, Builder, build(), copy(), equals, hashCode, toString and every ADAPTER
   * method together.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.state = state
    builder.captureTime = capture_time
    builder.keyTimePointDetail = keyTimePointDetail
    builder.intervalTime = interval_time
    builder.exposureMode = exposure_mode
    builder.maxRecordTime = max_record_time
    builder.captureSubmode = capture_submode
    builder.triggerSource = trigger_source
    builder.intervalRecInfo = interval_recInfo
    builder.duration = duration
    builder.recordAngle = record_angle
    builder.recordInbox = record_inbox
    builder.preRecordTime = pre_record_time
    builder.preRecordMaxTime = pre_record_max_time
    builder.totalExposureTime = total_exposure_time
    builder.currentExposureTime = current_exposure_time
    builder.totalPhotoGimbalPano = total_photo_gimbal_pano
    builder.currentPhotoGimbalPano = current_photo_gimbal_pano
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Compares unknownFields before any known field. Two messages with identical known values but
   * different preserved unknown bytes are therefore unequal. Enum fields compare by identity, and
   * interval_recInfo relies on its own equals, with two nulls counting as equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) {
      return true
    }
    if (other !is CaptureStatus) {
      return false
    }
    if (unknownFields != other.unknownFields) {
      return false
    }
    if (state != other.state) {
      return false
    }
    if (capture_time != other.capture_time) {
      return false
    }
    if (keyTimePointDetail != other.keyTimePointDetail) {
      return false
    }
    if (interval_time != other.interval_time) {
      return false
    }
    if (exposure_mode != other.exposure_mode) {
      return false
    }
    if (max_record_time != other.max_record_time) {
      return false
    }
    if (capture_submode != other.capture_submode) {
      return false
    }
    if (trigger_source != other.trigger_source) {
      return false
    }
    if (interval_recInfo != other.interval_recInfo) {
      return false
    }
    if (duration != other.duration) {
      return false
    }
    if (record_angle != other.record_angle) {
      return false
    }
    if (record_inbox != other.record_inbox) {
      return false
    }
    if (pre_record_time != other.pre_record_time) {
      return false
    }
    if (pre_record_max_time != other.pre_record_max_time) {
      return false
    }
    if (total_exposure_time != other.total_exposure_time) {
      return false
    }
    if (current_exposure_time != other.current_exposure_time) {
      return false
    }
    if (total_photo_gimbal_pano != other.total_photo_gimbal_pano) {
      return false
    }
    if (current_photo_gimbal_pano != other.current_photo_gimbal_pano) {
      return false
    }
    return true
  }

  /**
   * Caches the result in the hashCode field inherited from Message, where 0 means not yet
   * computed. A message whose hash genuinely works out to 0 is recomputed on each call, with the
   * same answer.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      // Starts from the unknown bytes and folds in each field in declaration order as result*37+h.
      // For two fields a and b starting from u, the result is (u*37+a)*37+b. Int overflow wraps
      // silently, which only affects distribution, not correctness.
      result = unknownFields.hashCode()
      result = result * 37 + state.hashCode()
      result = result * 37 + capture_time.hashCode()
      result = result * 37 + keyTimePointDetail.hashCode()
      result = result * 37 + interval_time.hashCode()
      result = result * 37 + exposure_mode.hashCode()
      result = result * 37 + max_record_time.hashCode()
      result = result * 37 + capture_submode.hashCode()
      result = result * 37 + trigger_source.hashCode()
      // A null nested message contributes 0, which keeps the hash consistent with equals treating
      // two nulls as equal.
      result = result * 37 + (interval_recInfo?.hashCode() ?: 0)
      result = result * 37 + duration.hashCode()
      result = result * 37 + record_angle.hashCode()
      result = result * 37 + record_inbox.hashCode()
      result = result * 37 + pre_record_time.hashCode()
      result = result * 37 + pre_record_max_time.hashCode()
      result = result * 37 + total_exposure_time.hashCode()
      result = result * 37 + current_exposure_time.hashCode()
      result = result * 37 + total_photo_gimbal_pano.hashCode()
      result = result * 37 + current_photo_gimbal_pano.hashCode()
      // Safe to store without locking because the message is immutable; concurrent callers can
      // only ever write the same value.
      hashCode = result
    }
    return result
  }

  /**
   * Lists every field, including default-valued ones, except interval_recInfo, which appears only
   * when non-null. unknownFields is never printed.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "state=$state"
    result += "capture_time=$capture_time"
    // The string goes through Wire's sanitize before being embedded, so its characters cannot be
    // mistaken for the separators of this output.
    result += "keyTimePointDetail=${sanitize(keyTimePointDetail)}"
    result += "interval_time=$interval_time"
    result += "exposure_mode=$exposure_mode"
    result += "max_record_time=$max_record_time"
    result += "capture_submode=$capture_submode"
    result += "trigger_source=$trigger_source"
    if (interval_recInfo != null) {
      result += "interval_recInfo=$interval_recInfo"
    }
    result += "duration=$duration"
    result += "record_angle=$record_angle"
    result += "record_inbox=$record_inbox"
    result += "pre_record_time=$pre_record_time"
    result += "pre_record_max_time=$pre_record_max_time"
    result += "total_exposure_time=$total_exposure_time"
    result += "current_exposure_time=$current_exposure_time"
    result += "total_photo_gimbal_pano=$total_photo_gimbal_pano"
    result += "current_photo_gimbal_pano=$current_photo_gimbal_pano"
    return result.joinToString(prefix = "CaptureStatus{", separator = ", ", postfix = "}")
  }

  /**
   * Returns a new message with any named arguments replaced and the rest taken from this instance,
   * unknownFields included. Pass ByteString.EMPTY explicitly to drop the preserved unknown bytes,
   * as redact does.
   */
  fun copy(
    state: CameraCaptureState = this.state,
    capture_time: Int = this.capture_time,
    keyTimePointDetail: String = this.keyTimePointDetail,
    interval_time: Int = this.interval_time,
    exposure_mode: Int = this.exposure_mode,
    max_record_time: Int = this.max_record_time,
    capture_submode: CaptureStateSubmode = this.capture_submode,
    trigger_source: CameraCaptureTriggerSource = this.trigger_source,
    interval_recInfo: IntervalRecInfo? = this.interval_recInfo,
    duration: Int = this.duration,
    record_angle: Int = this.record_angle,
    record_inbox: Int = this.record_inbox,
    pre_record_time: Int = this.pre_record_time,
    pre_record_max_time: Int = this.pre_record_max_time,
    total_exposure_time: Int = this.total_exposure_time,
    current_exposure_time: Int = this.current_exposure_time,
    total_photo_gimbal_pano: Int = this.total_photo_gimbal_pano,
    current_photo_gimbal_pano: Int = this.current_photo_gimbal_pano,
    unknownFields: ByteString = this.unknownFields
  ) = CaptureStatus(state, capture_time, keyTimePointDetail, interval_time, exposure_mode,
      max_record_time, capture_submode, trigger_source, interval_recInfo, duration, record_angle,
      record_inbox, pre_record_time, pre_record_max_time, total_exposure_time,
      current_exposure_time, total_photo_gimbal_pano, current_photo_gimbal_pano, unknownFields)

  /**
   * Mutable counterpart of the message. Its defaults match the constructor's and decode's starting
   * values, so build() on a fresh Builder yields a message equal to CaptureStatus().
   */
  class Builder : Message.Builder<CaptureStatus, Builder>() {
    @JvmField
    var state: CameraCaptureState = CameraCaptureState.NOT_CAPTURE

    @JvmField
    var captureTime: Int = 0

    @JvmField
    var keyTimePointDetail: String = ""

    @JvmField
    var intervalTime: Int = 0

    @JvmField
    var exposureMode: Int = 0

    @JvmField
    var maxRecordTime: Int = 0

    @JvmField
    var captureSubmode: CaptureStateSubmode = CaptureStateSubmode.get_capture_state_submod_null

    @JvmField
    var triggerSource: CameraCaptureTriggerSource = CameraCaptureTriggerSource.SOURCE_NULL

    // Left null unless set, in which case tag 9 is omitted when the built message is encoded.
    @JvmField
    var intervalRecInfo: IntervalRecInfo? = null

    @JvmField
    var duration: Int = 0

    @JvmField
    var recordAngle: Int = 0

    @JvmField
    var recordInbox: Int = 0

    @JvmField
    var preRecordTime: Int = 0

    @JvmField
    var preRecordMaxTime: Int = 0

    @JvmField
    var totalExposureTime: Int = 0

    @JvmField
    var currentExposureTime: Int = 0

    @JvmField
    var totalPhotoGimbalPano: Int = 0

    @JvmField
    var currentPhotoGimbalPano: Int = 0

    // buildUnknownFields returns whatever bytes were added via addUnknownFields, for example those
    // copied in by newBuilder(). With none added, unknownFields becomes empty.
    override fun build(): CaptureStatus = CaptureStatus(
      state = state,
      capture_time = captureTime,
      keyTimePointDetail = keyTimePointDetail,
      interval_time = intervalTime,
      exposure_mode = exposureMode,
      max_record_time = maxRecordTime,
      capture_submode = captureSubmode,
      trigger_source = triggerSource,
      interval_recInfo = intervalRecInfo,
      duration = duration,
      record_angle = recordAngle,
      record_inbox = recordInbox,
      pre_record_time = preRecordTime,
      pre_record_max_time = preRecordMaxTime,
      total_exposure_time = totalExposureTime,
      current_exposure_time = currentExposureTime,
      total_photo_gimbal_pano = totalPhotoGimbalPano,
      current_photo_gimbal_pano = currentPhotoGimbalPano,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    /**
     * LENGTH_DELIMITED is the encoding protobuf uses when this message is embedded in another. The
     * type URL is the name used when the message is packed into an Any. PROTO_3 matches the
     * skip-the-default logic in every method below.
     */
    @JvmField
    val ADAPTER: com.squareup.wire.ProtoAdapter<CaptureStatus> = object :
        com.squareup.wire.ProtoAdapter<CaptureStatus>(
      FieldEncoding.LENGTH_DELIMITED, 
      CaptureStatus::class, 
      "type.googleapis.com/insta360.messages.CaptureStatus", 
      Syntax.PROTO_3, 
      null, 
      "notifications/current_capture_status.proto"
    ) {
      // Must return exactly the number of bytes encode writes, because writers use it for the
      // length prefix when this message is nested. Example: capture_time = 300 alone costs 3
      // bytes, one byte for the key of tag 2 and two for varint 300. Tags 16 to 18 need two-byte
      // keys, so current_photo_gimbal_pano = 1 costs 3 bytes.
      override fun encodedSize(`value`: CaptureStatus): Int {
        var size = value.unknownFields.size
        // NOT_CAPTURE is the default, so a message in that state contributes nothing here. This
        // matches encode skipping it.
        if (value.state != CameraCaptureState.NOT_CAPTURE) 
            size += CameraCaptureState.ADAPTER.encodedSizeWithTag(1, value.state)
        if (value.capture_time != 0) 
            size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.capture_time)
        if (value.keyTimePointDetail != "") 
            size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.keyTimePointDetail)
        if (value.interval_time != 0) 
            size += ProtoAdapter.UINT32.encodedSizeWithTag(4, value.interval_time)
        if (value.exposure_mode != 0) 
            size += ProtoAdapter.UINT32.encodedSizeWithTag(5, value.exposure_mode)
        if (value.max_record_time != 0) 
            size += ProtoAdapter.INT32.encodedSizeWithTag(6, value.max_record_time)
        // Each default test here must mirror the one in both encode methods; a mismatch would
        // produce a length prefix that disagrees with the bytes written.
        if (value.capture_submode !=
            insta360.messages.CaptureStateSubmode.get_capture_state_submod_null) {
          size += insta360.messages.CaptureStateSubmode.ADAPTER.encodedSizeWithTag(7,
              value.capture_submode)
        }
        if (value.trigger_source !=
            insta360.messages.CameraCaptureTriggerSource.SOURCE_NULL) {
          size += insta360.messages.CameraCaptureTriggerSource.ADAPTER.encodedSizeWithTag(8,
              value.trigger_source)
        }
        // Delegates to the nested adapter, whose result already includes the key and the length
        // prefix for tag 9.
        if (value.interval_recInfo != null) 
            size += IntervalRecInfo.ADAPTER.encodedSizeWithTag(9, value.interval_recInfo)
        if (value.duration != 0) 
            size += ProtoAdapter.UINT32.encodedSizeWithTag(10, value.duration)
        if (value.record_angle != 0) 
            size += ProtoAdapter.UINT32.encodedSizeWithTag(11, value.record_angle)
        if (value.record_inbox != 0) 
            size += ProtoAdapter.UINT32.encodedSizeWithTag(12, value.record_inbox)
        if (value.pre_record_time != 0) 
            size += ProtoAdapter.UINT32.encodedSizeWithTag(13, value.pre_record_time)
        if (value.pre_record_max_time != 0) 
            size += ProtoAdapter.UINT32.encodedSizeWithTag(14, value.pre_record_max_time)
        if (value.total_exposure_time != 0) 
            size += ProtoAdapter.UINT32.encodedSizeWithTag(15, value.total_exposure_time)
        if (value.current_exposure_time != 0) 
            size += ProtoAdapter.UINT32.encodedSizeWithTag(16, value.current_exposure_time)
        if (value.total_photo_gimbal_pano != 0) 
            size += ProtoAdapter.UINT32.encodedSizeWithTag(17, value.total_photo_gimbal_pano)
        if (value.current_photo_gimbal_pano != 0) 
            size += ProtoAdapter.UINT32.encodedSizeWithTag(18, value.current_photo_gimbal_pano)
        
        return size
      }

      // Writes fields in ascending tag order, skipping defaults with the same tests encodedSize
      // uses.
      override fun encode(writer: ProtoWriter, `value`: CaptureStatus) {
        if (value.state != CameraCaptureState.NOT_CAPTURE) 
            CameraCaptureState.ADAPTER.encodeWithTag(writer, 1, value.state)
        if (value.capture_time != 0) 
            ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.capture_time)
        if (value.keyTimePointDetail != "") 
            ProtoAdapter.STRING.encodeWithTag(writer, 3, value.keyTimePointDetail)
        if (value.interval_time != 0) 
            ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.interval_time)
        if (value.exposure_mode != 0) 
            ProtoAdapter.UINT32.encodeWithTag(writer, 5, value.exposure_mode)
        if (value.max_record_time != 0) 
            ProtoAdapter.INT32.encodeWithTag(writer, 6, value.max_record_time)
        if (value.capture_submode !=
            insta360.messages.CaptureStateSubmode.get_capture_state_submod_null) {
          insta360.messages.CaptureStateSubmode.ADAPTER.encodeWithTag(writer, 7,
              value.capture_submode)
        }
        if (value.trigger_source !=
            insta360.messages.CameraCaptureTriggerSource.SOURCE_NULL) {
          insta360.messages.CameraCaptureTriggerSource.ADAPTER.encodeWithTag(writer, 8,
              value.trigger_source)
        }
        if (value.interval_recInfo != null) 
            IntervalRecInfo.ADAPTER.encodeWithTag(writer, 9, value.interval_recInfo)
        if (value.duration != 0) 
            ProtoAdapter.UINT32.encodeWithTag(writer, 10, value.duration)
        if (value.record_angle != 0) 
            ProtoAdapter.UINT32.encodeWithTag(writer, 11, value.record_angle)
        if (value.record_inbox != 0) 
            ProtoAdapter.UINT32.encodeWithTag(writer, 12, value.record_inbox)
        if (value.pre_record_time != 0) 
            ProtoAdapter.UINT32.encodeWithTag(writer, 13, value.pre_record_time)
        if (value.pre_record_max_time != 0) 
            ProtoAdapter.UINT32.encodeWithTag(writer, 14, value.pre_record_max_time)
        if (value.total_exposure_time != 0) 
            ProtoAdapter.UINT32.encodeWithTag(writer, 15, value.total_exposure_time)
        if (value.current_exposure_time != 0) 
            ProtoAdapter.UINT32.encodeWithTag(writer, 16, value.current_exposure_time)
        if (value.total_photo_gimbal_pano != 0) 
            ProtoAdapter.UINT32.encodeWithTag(writer, 17, value.total_photo_gimbal_pano)
        if (value.current_photo_gimbal_pano != 0) 
            ProtoAdapter.UINT32.encodeWithTag(writer, 18, value.current_photo_gimbal_pano)
        
        // Unknown bytes go last, after all known fields, so a decoder reading the output meets
        // known tags first.
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end toward the front. Writing unknownFields
      // first and the fields from tag 18 down to tag 1 therefore produces the same byte order as
      // the forward encode. Reordering these calls changes the output order.
      override fun encode(writer: ReverseProtoWriter, `value`: CaptureStatus) {
        writer.writeBytes(value.unknownFields)
        if (value.current_photo_gimbal_pano != 0) 
            ProtoAdapter.UINT32.encodeWithTag(writer, 18, value.current_photo_gimbal_pano)
        if (value.total_photo_gimbal_pano != 0) 
            ProtoAdapter.UINT32.encodeWithTag(writer, 17, value.total_photo_gimbal_pano)
        if (value.current_exposure_time != 0) 
            ProtoAdapter.UINT32.encodeWithTag(writer, 16, value.current_exposure_time)
        if (value.total_exposure_time != 0) 
            ProtoAdapter.UINT32.encodeWithTag(writer, 15, value.total_exposure_time)
        if (value.pre_record_max_time != 0) 
            ProtoAdapter.UINT32.encodeWithTag(writer, 14, value.pre_record_max_time)
        if (value.pre_record_time != 0) 
            ProtoAdapter.UINT32.encodeWithTag(writer, 13, value.pre_record_time)
        if (value.record_inbox != 0) 
            ProtoAdapter.UINT32.encodeWithTag(writer, 12, value.record_inbox)
        if (value.record_angle != 0) 
            ProtoAdapter.UINT32.encodeWithTag(writer, 11, value.record_angle)
        if (value.duration != 0) 
            ProtoAdapter.UINT32.encodeWithTag(writer, 10, value.duration)
        if (value.interval_recInfo != null) 
            IntervalRecInfo.ADAPTER.encodeWithTag(writer, 9, value.interval_recInfo)
        if (value.trigger_source !=
            insta360.messages.CameraCaptureTriggerSource.SOURCE_NULL) {
          insta360.messages.CameraCaptureTriggerSource.ADAPTER.encodeWithTag(writer, 8,
              value.trigger_source)
        }
        if (value.capture_submode !=
            insta360.messages.CaptureStateSubmode.get_capture_state_submod_null) {
          insta360.messages.CaptureStateSubmode.ADAPTER.encodeWithTag(writer, 7,
              value.capture_submode)
        }
        if (value.max_record_time != 0) 
            ProtoAdapter.INT32.encodeWithTag(writer, 6, value.max_record_time)
        if (value.exposure_mode != 0) 
            ProtoAdapter.UINT32.encodeWithTag(writer, 5, value.exposure_mode)
        if (value.interval_time != 0) 
            ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.interval_time)
        if (value.keyTimePointDetail != "") 
            ProtoAdapter.STRING.encodeWithTag(writer, 3, value.keyTimePointDetail)
        if (value.capture_time != 0) 
            ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.capture_time)
        if (value.state != CameraCaptureState.NOT_CAPTURE) 
            CameraCaptureState.ADAPTER.encodeWithTag(writer, 1, value.state)
      }

      // Starts each local at the field's default, then overwrites it for every tag it meets. A tag
      // that repeats in the input leaves its last value, including for interval_recInfo, which is
      // replaced rather than merged. Tags outside 1 to 18 fall to readUnknownField, which records
      // them for endMessageAndGetUnknownFields.
      override fun decode(reader: ProtoReader): CaptureStatus {
        var state: insta360.messages.CameraCaptureState = 
            insta360.messages.CameraCaptureState.NOT_CAPTURE
        var capture_time: Int = 0
        var keyTimePointDetail: String = ""
        var interval_time: Int = 0
        var exposure_mode: Int = 0
        var max_record_time: Int = 0
        var capture_submode: insta360.messages.CaptureStateSubmode = 
            insta360.messages.CaptureStateSubmode.get_capture_state_submod_null
        var trigger_source: insta360.messages.CameraCaptureTriggerSource = 
            insta360.messages.CameraCaptureTriggerSource.SOURCE_NULL
        var interval_recInfo: insta360.messages.IntervalRecInfo? = null
        var duration: Int = 0
        var record_angle: Int = 0
        var record_inbox: Int = 0
        var pre_record_time: Int = 0
        var pre_record_max_time: Int = 0
        var total_exposure_time: Int = 0
        var current_exposure_time: Int = 0
        var total_photo_gimbal_pano: Int = 0
        var current_photo_gimbal_pano: Int = 0
        // The token from beginMessage must be passed to endMessageAndGetUnknownFields once the
        // loop finishes; it marks where this message's bytes end.
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          // nextTag returns -1 at the end of this message's bytes, which is the only exit from the
          // loop.
          if (tag == -1) break
          when (tag) {
            // An enum number CameraCaptureState does not define throws
            // EnumConstantNotFoundException. The handler stores that number as a VARINT unknown
            // field, so re-encoding writes it back, and state keeps its earlier value.
            1 -> try {
              state = insta360.messages.CameraCaptureState.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // UINT32 yields the raw 32 bits as an Int, so no range check happens here;
            // out-of-range values surface as negatives.
            2 -> capture_time = ProtoAdapter.UINT32.decode(reader)
            3 -> keyTimePointDetail = ProtoAdapter.STRING.decode(reader)
            4 -> interval_time = ProtoAdapter.UINT32.decode(reader)
            5 -> exposure_mode = ProtoAdapter.UINT32.decode(reader)
            // Decoded with the signed INT32 adapter, matching the adapter that writes tag 6.
            6 -> max_record_time = ProtoAdapter.INT32.decode(reader)
            7 -> try {
              // Same fallback as tag 1: an unknown submode number is kept as an unknown field and
              // capture_submode stays at its prior value.
              capture_submode = insta360.messages.CaptureStateSubmode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            8 -> try {
              // Same fallback as tags 1 and 7 for an unknown trigger source number.
              trigger_source =
                  insta360.messages.CameraCaptureTriggerSource.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // The nested adapter reads the length-delimited body itself. A failure inside it
            // propagates out of this decode with no partial result.
            9 -> interval_recInfo = IntervalRecInfo.ADAPTER.decode(reader)
            10 -> duration = ProtoAdapter.UINT32.decode(reader)
            11 -> record_angle = ProtoAdapter.UINT32.decode(reader)
            12 -> record_inbox = ProtoAdapter.UINT32.decode(reader)
            13 -> pre_record_time = ProtoAdapter.UINT32.decode(reader)
            14 -> pre_record_max_time = ProtoAdapter.UINT32.decode(reader)
            15 -> total_exposure_time = ProtoAdapter.UINT32.decode(reader)
            16 -> current_exposure_time = ProtoAdapter.UINT32.decode(reader)
            17 -> total_photo_gimbal_pano = ProtoAdapter.UINT32.decode(reader)
            18 -> current_photo_gimbal_pano = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // Collects both the skipped tags and the unknown enum numbers captured above into the
        // ByteString stored on the new message.
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return CaptureStatus(
          state = state,
          capture_time = capture_time,
          keyTimePointDetail = keyTimePointDetail,
          interval_time = interval_time,
          exposure_mode = exposure_mode,
          max_record_time = max_record_time,
          capture_submode = capture_submode,
          trigger_source = trigger_source,
          interval_recInfo = interval_recInfo,
          duration = duration,
          record_angle = record_angle,
          record_inbox = record_inbox,
          pre_record_time = pre_record_time,
          pre_record_max_time = pre_record_max_time,
          total_exposure_time = total_exposure_time,
          current_exposure_time = current_exposure_time,
          total_photo_gimbal_pano = total_photo_gimbal_pano,
          current_photo_gimbal_pano = current_photo_gimbal_pano,
          unknownFields = unknownFields
        )
      }

      // Redaction replaces the nested IntervalRecInfo with its own adapter's redacted form and
      // drops all unknown bytes. Every scalar, string and enum field of this message passes
      // through unchanged.
      override fun redact(`value`: CaptureStatus): CaptureStatus = value.copy(
        interval_recInfo = value.interval_recInfo?.let(IntervalRecInfo.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Fixed version number for Java serialization of this message class.
     */
    private const val serialVersionUID: Long = 0L
  }
}
