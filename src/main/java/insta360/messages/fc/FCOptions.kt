/*
 * Carries a proto3 options message and converts it to and from protobuf bytes with the companion
 * ADAPTER. The message mixes an obstacle-mode enum, two optional nested configs, three boolean
 * switches and two strings. encodedSize, the forward encode and the reverse encode follow one
 * rule: a field is written only when it differs from its default (CLOSE, null, false or empty), so
 * all three must change together. decode starts every field at that same default, so an absent
 * field and a default field read back the same. Nested configs go through their own adapters for
 * encoding, decoding and redact.
 */
package insta360.messages.fc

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
 * No field uses tag 3, so any tag 3 in the input lands in unknownFields and is written back out
 * unchanged.
 */
class FCOptions(
  @field:WireField(
    adapter = "insta360.messages.fc.ObstacleAvoidMode#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
    tag = 1
  )
  val obstacleAvoidMode: ObstacleAvoidMode = ObstacleAvoidMode.CLOSE,
  @field:WireField(
    adapter = "insta360.messages.fc.AutoReturnConfig#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
    tag = 2
  )
  val autoReturnConfig: AutoReturnConfig? = null,
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "staticReturnEnable",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2,
    tag = 4
  )
  val static_return_enable: Boolean = false,
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "autoEditorEnable",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 3,
    tag = 5
  )
  val auto_editor_enable: Boolean = false,
  @field:WireField(
    adapter = "insta360.messages.fc.HandReturnConfig#ADAPTER",
    jsonName = "handReturnConfig",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 4,
    tag = 6
  )
  val hand_return_config: HandReturnConfig? = null,
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "gestureControlEnable",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 5,
    tag = 7
  )
  val gesture_control_enable: Boolean = false,
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "snNumber",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 6,
    tag = 8
  )
  val sn_number: String = "",
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "uasId",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 7,
    tag = 9
  )
  val uas_id: String = "",
  unknownFields: ByteString = ByteString.EMPTY
) : Message<FCOptions, FCOptions.Builder>(ADAPTER, unknownFields) {
  // Copies every field, including the unknown bytes, so build on an untouched builder gives a
  // message equal to this one.
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.obstacleAvoidMode = this.obstacleAvoidMode
    builder.autoReturnConfig = this.autoReturnConfig
    builder.static_return_enable = this.static_return_enable
    builder.auto_editor_enable = this.auto_editor_enable
    builder.hand_return_config = this.hand_return_config
    builder.gesture_control_enable = this.gesture_control_enable
    builder.sn_number = this.sn_number
    builder.uas_id = this.uas_id
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is FCOptions) return false
    // Nested configs compare through their own equals. Unknown bytes count too, so otherwise
    // matching options with different retained unknown fields are not equal.
    if (unknownFields != other.unknownFields) return false
    if (obstacleAvoidMode != other.obstacleAvoidMode) return false
    if (autoReturnConfig != other.autoReturnConfig) return false
    if (static_return_enable != other.static_return_enable) return false
    if (auto_editor_enable != other.auto_editor_enable) return false
    if (hand_return_config != other.hand_return_config) return false
    if (gesture_control_enable != other.gesture_control_enable) return false
    if (sn_number != other.sn_number) return false
    if (uas_id != other.uas_id) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    // A cached value of 0 means the hash is not yet computed. A null config adds 0, the same
    // amount as a config whose own hash is 0.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + obstacleAvoidMode.hashCode()
      result = result * 37 + (autoReturnConfig?.hashCode() ?: 0)
      result = result * 37 + static_return_enable.hashCode()
      result = result * 37 + auto_editor_enable.hashCode()
      result = result * 37 + (hand_return_config?.hashCode() ?: 0)
      result = result * 37 + gesture_control_enable.hashCode()
      result = result * 37 + sn_number.hashCode()
      result = result * 37 + uas_id.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """obstacleAvoidMode=$obstacleAvoidMode"""
    // Null configs are left out of the text, while the booleans and strings are always listed,
    // even when they hold defaults.
    if (autoReturnConfig != null) result += """autoReturnConfig=$autoReturnConfig"""
    result += """static_return_enable=$static_return_enable"""
    result += """auto_editor_enable=$auto_editor_enable"""
    if (hand_return_config != null) result += """hand_return_config=$hand_return_config"""
    result += """gesture_control_enable=$gesture_control_enable"""
    result += """sn_number=${sanitize(sn_number)}"""
    result += """uas_id=${sanitize(uas_id)}"""
    return result.joinToString(prefix = "FCOptions{", separator = ", ", postfix = "}")
  }

  fun copy(obstacleAvoidMode: ObstacleAvoidMode = this.obstacleAvoidMode,
      autoReturnConfig: AutoReturnConfig? = this.autoReturnConfig,
      static_return_enable: Boolean = this.static_return_enable,
      auto_editor_enable: Boolean = this.auto_editor_enable,
      hand_return_config: HandReturnConfig? = this.hand_return_config,
      gesture_control_enable: Boolean = this.gesture_control_enable, sn_number: String =
      this.sn_number, uas_id: String = this.uas_id, unknownFields: ByteString =
      this.unknownFields) = FCOptions(obstacleAvoidMode, autoReturnConfig, static_return_enable,
      auto_editor_enable, hand_return_config, gesture_control_enable, sn_number, uas_id,
      unknownFields)

  class Builder : Message.Builder<FCOptions, Builder>() {
    @JvmField
    var obstacleAvoidMode: ObstacleAvoidMode = ObstacleAvoidMode.CLOSE

    @JvmField
    var autoReturnConfig: AutoReturnConfig? = null

    @JvmField
    var static_return_enable: Boolean = false

    @JvmField
    var auto_editor_enable: Boolean = false

    @JvmField
    var hand_return_config: HandReturnConfig? = null

    @JvmField
    var gesture_control_enable: Boolean = false

    @JvmField
    var sn_number: String = ""

    @JvmField
    var uas_id: String = ""

    // Builder defaults match the constructor and decode defaults, so a builder with nothing set or
    // added builds a message that encodes to zero bytes.
    override fun build() = FCOptions(obstacleAvoidMode, autoReturnConfig, static_return_enable,
        auto_editor_enable, hand_return_config, gesture_control_enable, sn_number, uas_id,
        buildUnknownFields())
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    /**
     * Length-delimited encoding is how this message is framed when nested inside another. The
     * adapter names commands/flight_manager.proto as its schema source.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<FCOptions> = object : ProtoAdapter<FCOptions>(
        FieldEncoding.LENGTH_DELIMITED,
        FCOptions::class, "type.googleapis.com/insta360.messages.fc.FCOptions", Syntax.PROTO_3,
        null, "commands/flight_manager.proto"
    ) {
      override fun encodedSize(value: FCOptions): Int {
        var size = value.unknownFields.size
        // CLOSE is the default, so only other modes cost bytes. For comparison,
        // gesture_control_enable set to true alone adds 2 bytes: one key byte for tag 7 and one
        // value byte.
        if (value.obstacleAvoidMode != ObstacleAvoidMode.CLOSE)
          size += ObstacleAvoidMode.ADAPTER.encodedSizeWithTag(1, value.obstacleAvoidMode)
        // A present config adds its key, its length prefix and its own encoded size, even when
        // that inner size is 0. Only null skips the field, so an empty config still costs 2 bytes.
        if (value.autoReturnConfig != null) size += AutoReturnConfig.ADAPTER.encodedSizeWithTag(2,
            value.autoReturnConfig)
        if (value.static_return_enable)
          size += ProtoAdapter.BOOL.encodedSizeWithTag(4, value.static_return_enable)
        if (value.auto_editor_enable)
          size += ProtoAdapter.BOOL.encodedSizeWithTag(5, value.auto_editor_enable)
        if (value.hand_return_config != null)
          size += HandReturnConfig.ADAPTER.encodedSizeWithTag(6, value.hand_return_config)
        if (value.gesture_control_enable)
          size += ProtoAdapter.BOOL.encodedSizeWithTag(7, value.gesture_control_enable)
        // A non-empty string costs one key byte, a length varint and its UTF-8 bytes, so a
        // 10-character ASCII sn_number adds 12 bytes.
        if (value.sn_number != "")
          size += ProtoAdapter.STRING.encodedSizeWithTag(8, value.sn_number)
        if (value.uas_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(9, value.uas_id)
        return size
      }

      override fun encode(writer: ProtoWriter, value: FCOptions) {
        if (value.obstacleAvoidMode != ObstacleAvoidMode.CLOSE)
          ObstacleAvoidMode.ADAPTER.encodeWithTag(writer, 1, value.obstacleAvoidMode)
        if (value.autoReturnConfig != null)
          AutoReturnConfig.ADAPTER.encodeWithTag(writer, 2, value.autoReturnConfig)
        if (value.static_return_enable)
          ProtoAdapter.BOOL.encodeWithTag(writer, 4, value.static_return_enable)
        if (value.auto_editor_enable)
          ProtoAdapter.BOOL.encodeWithTag(writer, 5, value.auto_editor_enable)
        if (value.hand_return_config != null)
          HandReturnConfig.ADAPTER.encodeWithTag(writer, 6, value.hand_return_config)
        if (value.gesture_control_enable)
          ProtoAdapter.BOOL.encodeWithTag(writer, 7, value.gesture_control_enable)
        if (value.sn_number != "")
          ProtoAdapter.STRING.encodeWithTag(writer, 8, value.sn_number)
        if (value.uas_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 9, value.uas_id)
        // Unknown bytes follow the known fields, so the total written matches encodedSize.
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer takes the fields last to first.
      override fun encode(writer: ReverseProtoWriter, value: FCOptions) {
        // Writing the unknown bytes first here still places them after every known field in the
        // finished output, matching the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.uas_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 9, value.uas_id)
        if (value.sn_number != "")
          ProtoAdapter.STRING.encodeWithTag(writer, 8, value.sn_number)
        if (value.gesture_control_enable)
          ProtoAdapter.BOOL.encodeWithTag(writer, 7, value.gesture_control_enable)
        if (value.hand_return_config != null)
          HandReturnConfig.ADAPTER.encodeWithTag(writer, 6, value.hand_return_config)
        if (value.auto_editor_enable)
          ProtoAdapter.BOOL.encodeWithTag(writer, 5, value.auto_editor_enable)
        if (value.static_return_enable)
          ProtoAdapter.BOOL.encodeWithTag(writer, 4, value.static_return_enable)
        if (value.autoReturnConfig != null)
          AutoReturnConfig.ADAPTER.encodeWithTag(writer, 2, value.autoReturnConfig)
        if (value.obstacleAvoidMode != ObstacleAvoidMode.CLOSE)
          ObstacleAvoidMode.ADAPTER.encodeWithTag(writer, 1, value.obstacleAvoidMode)
      }

      override fun decode(reader: ProtoReader): FCOptions {
        var obstacleAvoidMode: ObstacleAvoidMode = ObstacleAvoidMode.CLOSE
        var autoReturnConfig: AutoReturnConfig? = null
        var static_return_enable: Boolean = false
        var auto_editor_enable: Boolean = false
        var hand_return_config: HandReturnConfig? = null
        var gesture_control_enable: Boolean = false
        var sn_number: String = ""
        var uas_id: String = ""
        // forEachTag consumes the message to its end and returns the bytes kept by
        // readUnknownField or addUnknownField.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // The enum adapter throws EnumConstantNotFoundException for a number it does not map.
            // The raw number is then kept as a varint unknown field, and obstacleAvoidMode keeps
            // its previous value, which is CLOSE unless an earlier tag 1 set it.
            1 -> try {
              obstacleAvoidMode = ObstacleAvoidMode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // A repeated tag 2 or 6 replaces the earlier config with the last one decoded instead
            // of merging them, and the same last-wins rule holds for the scalar tags.
            2 -> autoReturnConfig = AutoReturnConfig.ADAPTER.decode(reader)
            4 -> static_return_enable = ProtoAdapter.BOOL.decode(reader)
            5 -> auto_editor_enable = ProtoAdapter.BOOL.decode(reader)
            6 -> hand_return_config = HandReturnConfig.ADAPTER.decode(reader)
            7 -> gesture_control_enable = ProtoAdapter.BOOL.decode(reader)
            8 -> sn_number = ProtoAdapter.STRING.decode(reader)
            9 -> uas_id = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return FCOptions(
            obstacleAvoidMode = obstacleAvoidMode,
            autoReturnConfig = autoReturnConfig,
            static_return_enable = static_return_enable,
            auto_editor_enable = auto_editor_enable,
            hand_return_config = hand_return_config,
            gesture_control_enable = gesture_control_enable,
            sn_number = sn_number,
            uas_id = uas_id,
            unknownFields = unknownFields
        )
      }

      // Redaction recurses into any present config through its adapter and drops the unknown
      // bytes. obstacleAvoidMode, the booleans, sn_number and uas_id are returned unchanged.
      override fun redact(value: FCOptions): FCOptions = value.copy(
          autoReturnConfig = value.autoReturnConfig?.let(AutoReturnConfig.ADAPTER::redact),
          hand_return_config = value.hand_return_config?.let(HandReturnConfig.ADAPTER::redact),
          unknownFields = ByteString.EMPTY
      )
    }
  }
}
