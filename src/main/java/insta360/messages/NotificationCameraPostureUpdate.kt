/*
 * Wraps a single camera orientation value in a proto3 message and reads and writes its binary form
 * through the companion ADAPTER. Callers construct it directly or through Builder, copy or build.
 * The adapter's decode loop fills the field and collects any unrecognised data into unknownFields,
 * and both encode paths write that data back. The default CAMERA_POSTURE_ROTATE_0 is never written
 * to the wire, so an empty payload and one holding only tag 1 set to 0 decode to the same value.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax.PROTO_3
import com.squareup.wire.WireEnum
import com.squareup.wire.WireField
import okio.ByteString

public class NotificationCameraPostureUpdate(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.NotificationCameraPostureUpdate${'$'}CameraPostureType#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "cameraPosture",
    schemaIndex = 0,
  )
  @JvmField
  public val camera_posture: CameraPostureType = CameraPostureType.CAMERA_POSTURE_ROTATE_0,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<NotificationCameraPostureUpdate,
    NotificationCameraPostureUpdate.Builder>(ADAPTER, unknownFields) {
  /**
   * Carries over the unknown bytes as well as camera_posture, so a message rebuilt from this
   * Builder keeps any unrecognised fields.
   */
  public override fun newBuilder(): Builder = Builder().also {
      it.camera_posture = camera_posture
      it.addUnknownFields(unknownFields)
    }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is NotificationCameraPostureUpdate) return false
    // Compares the raw unknown bytes before the posture, so equal postures with different
    // unrecognised data are still unequal.
    if (unknownFields != other.unknownFields) return false
    return camera_posture == other.camera_posture
  }

  public override fun hashCode(): Int {
    // Caches the result in the inherited hashCode field; 0 is the not-yet-computed marker, so a
    // hash of exactly 0 is recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + camera_posture.hashCode()
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """camera_posture=$camera_posture"""
    return result.joinToString(prefix = "NotificationCameraPostureUpdate{", separator = ", ",
        postfix = "}")
  }

  public fun copy(camera_posture: CameraPostureType = this.camera_posture, unknownFields: ByteString
      = this.unknownFields): NotificationCameraPostureUpdate =
      NotificationCameraPostureUpdate(camera_posture, unknownFields)

  public class Builder : Message.Builder<NotificationCameraPostureUpdate,
      Builder>() {
    @JvmField
    public var camera_posture: CameraPostureType = CameraPostureType.CAMERA_POSTURE_ROTATE_0

    public fun camera_posture(camera_posture: CameraPostureType): Builder = apply {
      this.camera_posture = camera_posture
    }

    public override fun build(): NotificationCameraPostureUpdate =
        NotificationCameraPostureUpdate(camera_posture, buildUnknownFields())
  }

  /**
   * Six wire codes, 0 to 5; code 0 (CAMERA_POSTURE_ROTATE_0) doubles as the proto3 default that
   * encode omits.
   */
  public enum class CameraPostureType(
    override val `value`: Int,
  ) : WireEnum {
    CAMERA_POSTURE_ROTATE_0(0),
    CAMERA_POSTURE_ROTATE_90(1),
    CAMERA_POSTURE_ROTATE_180(2),
    CAMERA_POSTURE_ROTATE_270(3),
    CAMERA_POSTURE_UP(4),
    CAMERA_POSTURE_DOWN(5),
    ;

    public companion object {
      @JvmField
      public val ADAPTER: ProtoAdapter<CameraPostureType> = object : EnumAdapter<CameraPostureType>(
          CameraPostureType::class, PROTO_3, CameraPostureType.CAMERA_POSTURE_ROTATE_0) {
        override fun fromValue(`value`: Int): CameraPostureType? =
            CameraPostureType.fromValue(value)
      }

      @JvmStatic
      public fun fromValue(`value`: Int): CameraPostureType? = when (value) {
        0 -> CAMERA_POSTURE_ROTATE_0
        1 -> CAMERA_POSTURE_ROTATE_90
        2 -> CAMERA_POSTURE_ROTATE_180
        3 -> CAMERA_POSTURE_ROTATE_270
        4 -> CAMERA_POSTURE_UP
        5 -> CAMERA_POSTURE_DOWN
        else -> null
      }
    }
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<NotificationCameraPostureUpdate> = object :
        ProtoAdapter<NotificationCameraPostureUpdate>(
      FieldEncoding.LENGTH_DELIMITED, 
      NotificationCameraPostureUpdate::class, 
      "type.googleapis.com/insta360.messages.NotificationCameraPostureUpdate", 
      PROTO_3, 
      null, 
      "notifications/camera_posture.proto"
    ) {
      // Must agree with what encode writes. CAMERA_POSTURE_DOWN (5) costs one key byte and one
      // value byte, 2 in total; the default costs nothing, so the size is then only
      // unknownFields.size.
      public override fun encodedSize(`value`: NotificationCameraPostureUpdate): Int {
        var size = value.unknownFields.size
        if (value.camera_posture != CameraPostureType.CAMERA_POSTURE_ROTATE_0) size +=
            CameraPostureType.ADAPTER.encodedSizeWithTag(1, value.camera_posture)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: NotificationCameraPostureUpdate) {
        // Same default check as in encodedSize, so a ROTATE_0 message encodes to just its unknown
        // bytes, possibly none.
        if (value.camera_posture != CameraPostureType.CAMERA_POSTURE_ROTATE_0)
            CameraPostureType.ADAPTER.encodeWithTag(writer, 1, value.camera_posture)
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: NotificationCameraPostureUpdate) {
        // Unknown bytes go in first because this writer emits back to front; the final output then
        // lists field 1 before them, as the forward encode does.
        writer.writeBytes(value.unknownFields)
        if (value.camera_posture != CameraPostureType.CAMERA_POSTURE_ROTATE_0)
            CameraPostureType.ADAPTER.encodeWithTag(writer, 1, value.camera_posture)
      }

      public override fun decode(reader: ProtoReader): NotificationCameraPostureUpdate {
        // Holds the default until tag 1 is read; each later occurrence of tag 1 with a known code
        // overwrites it.
        var camera_posture: CameraPostureType = CameraPostureType.CAMERA_POSTURE_ROTATE_0
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              camera_posture = CameraPostureType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // Keeps an unknown code, e.g. 9, as a varint unknown field under tag 1 instead of
              // failing, leaving camera_posture as it was, so the code is written back unchanged
              // on re-encode.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return NotificationCameraPostureUpdate(
          camera_posture = camera_posture,
          unknownFields = unknownFields
        )
      }

      // Only the unrecognised bytes are removed; the posture value stays.
      public override fun redact(`value`: NotificationCameraPostureUpdate):
          NotificationCameraPostureUpdate = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L

    /**
     * Applies the lambda to a new Builder and builds it; anything the lambda does not set stays at
     * CAMERA_POSTURE_ROTATE_0 and empty unknown fields.
     */
    public fun build(body: Builder.() -> Unit): NotificationCameraPostureUpdate =
        Builder().apply(body).build()
  }
}
