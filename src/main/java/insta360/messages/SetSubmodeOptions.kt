/*
 * Defines a proto3 request message with three parts: a list of submode option types, an optional
 * SubmodeOptions value and a function mode. The companion ADAPTER turns instances into bytes and
 * back. newBuilder, Builder.build and copy produce changed instances and leave the original
 * untouched. Fields left at their defaults (empty list, null value, FUNCTION_MODE_NORMAL) are not
 * written, and decoding restores those same defaults, so a default instance round-trips through
 * zero body bytes. Unknown tags and unknown enum numbers are kept in unknownFields and written
 * back on encode.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * option_types is copied into the property declared in the body, while value_ and function_mode
 * are stored directly from the constructor.
 */
class SetSubmodeOptions(
  option_types: List<SubmodeOptionType> = emptyList(),
  /**
   * Values
   */
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.SubmodeOptions#ADAPTER",
    declaredName = "value",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1
  )
  @JvmField
  val value_: SubmodeOptions? = null,
  /**
   * Function mode
   */
  @field:WireField(
    tag = 3,
    adapter = "insta360.messages.FunctionMode#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "functionMode",
    schemaIndex = 2
  )
  @JvmField
  val function_mode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<SetSubmodeOptions, SetSubmodeOptions.Builder>(ADAPTER, unknownFields) {
  /**
   * Tag 1 is REPEATED, so an empty list means nothing is written for this field, and decoding a
   * message without tag 1 gives an empty list again.
   */
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.SubmodeOptionType#ADAPTER",
    label = WireField.Label.REPEATED,
    jsonName = "optionTypes",
    schemaIndex = 0
  )
  @JvmField
  val option_types: List<SubmodeOptionType> = immutableCopyOf("option_types", option_types)

  /**
   * Copies every field and the unknown bytes into a fresh Builder, so calling build() on it
   * unchanged yields an instance equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.option_types = option_types
    builder.value_ = value_
    builder.function_mode = function_mode
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown fields take part in equality, so two messages with the same three fields but different
   * unread bytes are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetSubmodeOptions) return false
    if (unknownFields != other.unknownFields) return false
    if (option_types != other.option_types) return false
    if (value_ != other.value_) return false
    if (function_mode != other.function_mode) return false
    return true
  }

  /**
   * Caches the hash in the hashCode field inherited from Message, with 0 meaning not yet computed,
   * so a hash that really works out to 0 is recomputed on every call. Each step multiplies by 37
   * and adds the next field, and a null value_ counts as 0.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + option_types.hashCode()
      result = result * 37 + (value_?.hashCode() ?: 0)
      result = result * 37 + function_mode.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Empty option_types and null value_ are left out of the text, while function_mode always
   * appears, so an all-default instance prints
   * SetSubmodeOptions{function_mode=FUNCTION_MODE_NORMAL}.
   */
  override fun toString() = mutableListOf<String>().apply {
    if (option_types.isNotEmpty()) add("option_types=$option_types")
    if (value_ != null) add("value_=$value_")
    add("function_mode=$function_mode")
  }.joinToString(
      separator = ", ",
      prefix = "SetSubmodeOptions{",
      postfix = "}"
    )

  /**
   * Each argument defaults to the current value, so copy(function_mode = x) changes only that
   * field and keeps the unknown bytes.
   */
  fun copy(
    option_types: List<SubmodeOptionType> = this.option_types,
    value_: SubmodeOptions? = this.value_,
    function_mode: FunctionMode = this.function_mode,
    unknownFields: ByteString = this.unknownFields
  ): SetSubmodeOptions = SetSubmodeOptions(option_types, value_, function_mode, unknownFields)

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<SetSubmodeOptions> = object : ProtoAdapter<SetSubmodeOptions>(
      FieldEncoding.LENGTH_DELIMITED, 
      SetSubmodeOptions::class, 
      "type.googleapis.com/insta360.messages.SetSubmodeOptions", 
      Syntax.PROTO_3, 
      null, 
      "commands/set_submode_options.proto"
    ) {
      // Must agree with what encode writes: each field is counted under the same condition encode
      // uses to write it, so a default function_mode or a null value_ adds nothing.
      override fun encodedSize(value: SetSubmodeOptions): Int {
        var size = value.unknownFields.size
        size += SubmodeOptionType.ADAPTER.asRepeated().encodedSizeWithTag(1, value.option_types)
        if (value.value_ != null) size += SubmodeOptions.ADAPTER.encodedSizeWithTag(2, value.value_)
        if (value.function_mode != FunctionMode.FUNCTION_MODE_NORMAL) size += FunctionMode.ADAPTER.encodedSizeWithTag(3, value.function_mode)
        return size
      }

      // Writes back to front: unknown fields first, then fields in descending tag order.
      override fun encode(writer: ReverseProtoWriter, value: SetSubmodeOptions) {
        writer.writeBytes(value.unknownFields)
        if (value.function_mode != FunctionMode.FUNCTION_MODE_NORMAL) FunctionMode.ADAPTER.encodeWithTag(writer, 3, value.function_mode)
        if (value.value_ != null) SubmodeOptions.ADAPTER.encodeWithTag(writer, 2, value.value_)
        SubmodeOptionType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
      }

      // Forward writer: fields go in ascending tag order and the retained unknown bytes go last,
      // the mirror of the back-to-front version above.
      override fun encode(writer: ProtoWriter, value: SetSubmodeOptions) {
        SubmodeOptionType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
        if (value.value_ != null) SubmodeOptions.ADAPTER.encodeWithTag(writer, 2, value.value_)
        if (value.function_mode != FunctionMode.FUNCTION_MODE_NORMAL) FunctionMode.ADAPTER.encodeWithTag(writer, 3, value.function_mode)
        writer.writeBytes(value.unknownFields)
      }

      // Reads tag by tag until nextTag returns -1 at the message end; a later tag 2 or 3
      // overwrites an earlier one, while tag 1 values accumulate in optionTypes.
      override fun decode(reader: ProtoReader): SetSubmodeOptions {
        val optionTypes = mutableListOf<SubmodeOptionType>()
        var valueField: SubmodeOptions? = null
        var function_mode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            1 -> try {
              SubmodeOptionType.ADAPTER.tryDecode(reader, optionTypes)
            } catch (ex: ProtoAdapter.EnumConstantNotFoundException) {
              // An enum number with no SubmodeOptionType constant is stored as an unknown varint
              // under the same tag instead of failing, so re-encoding writes it back.
              reader.addUnknownField(tag, FieldEncoding.VARINT, ex.value.toLong())
            }
            2 -> valueField = SubmodeOptions.ADAPTER.decode(reader)
            3 -> try {
              function_mode = FunctionMode.ADAPTER.decode(reader)
            } catch (ex: ProtoAdapter.EnumConstantNotFoundException) {
              // Same fallback for function_mode, which then stays at its previous value,
              // FUNCTION_MODE_NORMAL unless an earlier tag 3 held a known one.
              reader.addUnknownField(tag, FieldEncoding.VARINT, ex.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        // endMessageAndGetUnknownFields runs after the loop because it returns the unknown fields
        // gathered under this token.
        return SetSubmodeOptions(
          option_types = optionTypes,
          value_ = valueField,
          function_mode = function_mode,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Drops all unknown bytes and passes value_ through its own adapter's redact; option_types
      // and function_mode are kept as they are.
      override fun redact(value: SetSubmodeOptions): SetSubmodeOptions = value.copy(
        value_ = value.value_?.let { SubmodeOptions.ADAPTER.redact(it) },
        unknownFields = ByteString.EMPTY
      )
    }
  }

  /**
   * Mutable counterpart: build() goes through the constructor, so option_types is copied there and
   * unknown fields are those added to this builder.
   */
  class Builder : Message.Builder<SetSubmodeOptions, Builder>() {
    @JvmField
    var option_types: List<SubmodeOptionType> = emptyList()

    @JvmField
    var value_: SubmodeOptions? = null

    @JvmField
    var function_mode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL

    override fun build() = SetSubmodeOptions(
      option_types = option_types,
      value_ = value_,
      function_mode = function_mode,
      unknownFields = buildUnknownFields()
    )
  }
}
