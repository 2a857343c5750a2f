/*
 * Carries a proto3 message with an unsigned 32-bit place_holder and two signed 64-bit intervals
 * under tags 1 to 3, and converts it to and from bytes with Wire. The message, its Builder and the
 * companion ADAPTER share these three values. newBuilder and build copy them across, with the
 * Builder using camelCase names. Zero values are left off the wire and come back as defaults on
 * decode. Tags that are not read travel along as unknown bytes and are written back after the
 * known fields.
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
 * place_holder is an Int sent as uint32, so a negative Int takes 5 bytes on the wire and decodes
 * back to the same Int. The two intervals are plain int64 values, and no unit is applied anywhere
 * in this code.
 */
class SetPromptInterval(
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT32",
            jsonName = "placeHolder",
            label = WireField.Label.OMIT_IDENTITY,
            schemaIndex = 0,
            tag = 1)
    @JvmField
    var place_holder: Int = 0,
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#INT64",
            jsonName = "promptInterval",
            label = WireField.Label.OMIT_IDENTITY,
            schemaIndex = 1,
            tag = 2)
    @JvmField
    var prompt_interval: Long = 0,
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#INT64",
            jsonName = "chargingPromptInterval",
            label = WireField.Label.OMIT_IDENTITY,
            schemaIndex = 2,
            tag = 3)
    @JvmField
    var charging_prompt_interval: Long = 0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<SetPromptInterval, SetPromptInterval.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.placeHolder = place_holder
    builder.promptInterval = prompt_interval
    builder.chargingPromptInterval = charging_prompt_interval
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetPromptInterval) return false
    // A zero interval and an absent one compare equal, because decode turns both into 0.
    return unknownFields == other.unknownFields
        && place_holder == other.place_holder
        && prompt_interval == other.prompt_interval
        && charging_prompt_interval == other.charging_prompt_interval
  }

  /**
   * The fields are mutable, so the hash is recomputed on every call.
   */
  override fun hashCode(): Int {
    var result = 0
    if (result == 0) {
      result = unknownFields.hashCode()
      // The running value is multiplied by 37 before each field's hash is added. Long.hashCode
      // folds the high and low 32-bit halves together, so each interval adds a single Int to the
      // sum.
      result = result * 37 + place_holder.hashCode()
      result = result * 37 + prompt_interval.hashCode()
      result = result * 37 + charging_prompt_interval.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "place_holder=$place_holder"
    result += "prompt_interval=$prompt_interval"
    result += "charging_prompt_interval=$charging_prompt_interval"
    // Example: a message with only prompt_interval set to 300 prints
    // SetPromptInterval{place_holder=0, prompt_interval=300, charging_prompt_interval=0}, and
    // unknown bytes are never shown.
    return result.joinToString(", ", prefix = "SetPromptInterval{", postfix = "}")
  }

  /**
   * Any argument left out keeps the current value, including the unknown bytes that redact
   * replaces.
   */
  fun copy(
    place_holder: Int = this.place_holder,
    prompt_interval: Long = this.prompt_interval,
    charging_prompt_interval: Long = this.charging_prompt_interval,
    unknownFields: ByteString = this.unknownFields
  ): SetPromptInterval = SetPromptInterval(place_holder, prompt_interval, charging_prompt_interval, unknownFields)

  /**
   * Starts from the same zero defaults as the message, and each build() call makes a new instance
   * from the current values.
   */
  class Builder : Message.Builder<SetPromptInterval, Builder>() {
    @JvmField
    var placeHolder: Int = 0

    @JvmField
    var promptInterval: Long = 0

    @JvmField
    var chargingPromptInterval: Long = 0

    override fun build(): SetPromptInterval {
      return SetPromptInterval(
          placeHolder,
          promptInterval,
          chargingPromptInterval,
          buildUnknownFields()
      )
    }
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    /**
     * The single codec for this type, passed to the Message base by every instance and registered
     * under its type URL and its source proto path.
     */
    @JvmField
    var ADAPTER: ProtoAdapter<SetPromptInterval> = object :
        ProtoAdapter<SetPromptInterval>(
            FieldEncoding.LENGTH_DELIMITED, 
            SetPromptInterval::class, 
            "type.googleapis.com/insta360.messages.SetPromptInterval",
            Syntax.PROTO_3, 
            null, 
            "commands/set_cloud_prompt_interval.proto"
        ) {
      // Example: prompt_interval 300 needs a 1-byte key and a 2-byte varint, because 300 is above
      // 127, so it costs 3 bytes. A negative interval always takes a 10-byte varint, so -1 costs
      // 11 bytes.
      override fun encodedSize(value: SetPromptInterval): Int {
        var size = value.unknownFields.size
        if (value.place_holder != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.place_holder)
        if (value.prompt_interval != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(2, value.prompt_interval)
        if (value.charging_prompt_interval != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(3, value.charging_prompt_interval)
        return size
      }

      override fun encode(writer: ProtoWriter, value: SetPromptInterval) {
        // Uses the same skip conditions as encodedSize, in tag order, with unknown bytes last. The
        // two must agree, or an enclosing length prefix would be wrong.
        if (value.place_holder != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.place_holder)
        if (value.prompt_interval != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 2, value.prompt_interval)
        if (value.charging_prompt_interval != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 3, value.charging_prompt_interval)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer takes the fields back to front.
      override fun encode(writer: ReverseProtoWriter, value: SetPromptInterval) {
        // Unknown bytes go in first so they land after tags 1 to 3 in the finished output.
        writer.writeBytes(value.unknownFields)
        if (value.charging_prompt_interval != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 3, value.charging_prompt_interval)
        if (value.prompt_interval != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 2, value.prompt_interval)
        if (value.place_holder != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.place_holder)
      }

      override fun decode(reader: ProtoReader): SetPromptInterval {
        // The token from beginMessage is needed again by endMessageAndGetUnknownFields, and the
        // locals hold the defaults for any tag that is missing.
        val unknownFields = reader.beginMessage()
        var placeHolder: Int = 0
        var promptInterval: Long = 0
        var chargingPromptInterval: Long = 0
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            // A later duplicate tag overwrites an earlier one. Anything other than tags 1 to 3 is
            // saved as unknown bytes by readUnknownField.
            1 -> placeHolder = ProtoAdapter.UINT32.decode(reader)
            2 -> promptInterval = ProtoAdapter.INT64.decode(reader)
            3 -> chargingPromptInterval = ProtoAdapter.INT64.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return SetPromptInterval(
            place_holder = placeHolder,
            prompt_interval = promptInterval,
            charging_prompt_interval = chargingPromptInterval,
            unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Drops only the unknown bytes and keeps all three known values.
      override fun redact(value: SetPromptInterval): SetPromptInterval = value.copy(unknownFields = ByteString.EMPTY)
    }
  }
}
