/*
 * Holds a single enum setting as a proto3 message and converts it to and from protobuf bytes
 * through ADAPTER, with Builder and copy producing modified instances of this immutable class.
 * AgeingTest_FUNCTION_NONE is the field's default: it is never written, and a decoded message
 * holds it when tag 2 is absent or carries a number the enum lacks. Bytes under any other tag are
 * kept in unknownFields and written back on encode, so they survive a decode and re-encode.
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

class SetAgeingTestFunction (
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.AgeingTestFunction#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "ageingtestFunction",
    schemaIndex = 0
  )
  @JvmField
  val ageingtest_function: AgeingTestFunction = AgeingTestFunction.AgeingTest_FUNCTION_NONE,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<SetAgeingTestFunction, SetAgeingTestFunction.Builder>(ADAPTER, unknownFields) {
  /**
   * Copying unknownFields into the builder lets a rebuilt message re-encode the same bytes it was
   * decoded from.
   */
  override fun newBuilder(): Builder = Builder().also {
    it.ageingtestFunction = ageingtest_function
    it.addUnknownFields(unknownFields)
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetAgeingTestFunction) return false
    if (unknownFields != other.unknownFields) return false
    if (ageingtest_function != other.ageingtest_function) return false
    return true
  }

  override fun hashCode(): Int {
    // The inherited hashCode field caches the result, and 0 means not yet computed, so a message
    // whose hash really is 0 recomputes it on every call; with unknownFields hashing to h and the
    // enum to e, the result is h * 37 + e.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + ageingtest_function.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """ageingtest_function=$ageingtest_function"""
    return result.joinToString(prefix = "SetAgeingTestFunction{", separator = ", ", postfix = "}")
  }

  fun copy(
    ageingtest_function: AgeingTestFunction = this.ageingtest_function,
    unknownFields: ByteString = this.unknownFields
  ): SetAgeingTestFunction = SetAgeingTestFunction(ageingtest_function, unknownFields)

  class Builder : Message.Builder<SetAgeingTestFunction, Builder>() {
    @JvmField
    var ageingtestFunction: AgeingTestFunction = AgeingTestFunction.AgeingTest_FUNCTION_NONE

    override fun build(): SetAgeingTestFunction = SetAgeingTestFunction(
      ageingtest_function = ageingtestFunction,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<SetAgeingTestFunction> = object : ProtoAdapter<SetAgeingTestFunction>(
      FieldEncoding.LENGTH_DELIMITED, 
      SetAgeingTestFunction::class, 
      "type.googleapis.com/insta360.messages.SetAgeingTestFunction", 
      Syntax.PROTO_3, 
      null, 
      "commands/set_ageingtest.proto"
    ) {
      override fun encodedSize(value: SetAgeingTestFunction): Int {
        var size = value.unknownFields.size
        // Must agree with both encode methods: NONE adds nothing, any other value adds the tag key
        // and its varint, and unknown bytes count at their raw length.
        if (value.ageingtest_function != AgeingTestFunction.AgeingTest_FUNCTION_NONE) size += AgeingTestFunction.ADAPTER.encodedSizeWithTag(2, value.ageingtest_function)
        return size
      }

      override fun encode(writer: ProtoWriter, value: SetAgeingTestFunction) {
        if (value.ageingtest_function != AgeingTestFunction.AgeingTest_FUNCTION_NONE) AgeingTestFunction.ADAPTER.encodeWithTag(writer, 2, value.ageingtest_function)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end, so the steps run in reverse: writing
      // unknown bytes first still places them after field 2, the same order as the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: SetAgeingTestFunction) {
        writer.writeBytes(value.unknownFields)
        if (value.ageingtest_function != AgeingTestFunction.AgeingTest_FUNCTION_NONE) AgeingTestFunction.ADAPTER.encodeWithTag(writer, 2, value.ageingtest_function)
      }

      override fun decode(reader: ProtoReader): SetAgeingTestFunction {
        var ageingtest_function: AgeingTestFunction = AgeingTestFunction.AgeingTest_FUNCTION_NONE
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // A number with no enum constant is not dropped; it is stored as an unknown varint
            // under tag 2 so it re-encodes unchanged while the field stays NONE, and if tag 2
            // repeats the last value read wins.
            2 -> try { ageingtest_function = AgeingTestFunction.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
            else -> reader.readUnknownField(tag)
          }
        }
        return SetAgeingTestFunction(
          ageingtest_function = ageingtest_function,
          unknownFields = unknownFields
        )
      }

      // Only unknownFields are cleared; the enum value is kept as it is.
      override fun redact(value: SetAgeingTestFunction): SetAgeingTestFunction = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
