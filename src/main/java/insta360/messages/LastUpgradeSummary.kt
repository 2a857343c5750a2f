/*
 * Models a proto3 message summarising an upgrade result as three fields: an enum at tag 1, an
 * int32 code at tag 2 and a boolean at tag 3. It moves this message to and from protobuf bytes
 * through the companion's ADAPTER. Any field equal to its default (LAST_UPGRADE_RESULT_UNKNOWN, 0
 * or false) is left out by encodedSize and by both encode methods, so these three checks must stay
 * in step. Decoding starts from those same defaults, overwrites them tag by tag, and gathers any
 * tags it does not know into unknownFields, which the encoders append again. Builder offers the
 * same three values under camelCase names for step-by-step construction.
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

class LastUpgradeSummary(
  @field:WireField(
    adapter = "insta360.messages.LastUpgradeResultType#ADAPTER",
    jsonName = "upgradeResult",
    schemaIndex = 0,
    tag = 1,
    label = WireField.Label.OMIT_IDENTITY
  )
  var upgrade_result: LastUpgradeResultType = LastUpgradeResultType.LAST_UPGRADE_RESULT_UNKNOWN,
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    jsonName = "primaryErrorCode",
    schemaIndex = 1,
    tag = 2,
    label = WireField.Label.OMIT_IDENTITY
  )
  var primary_error_code: Int = 0,
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "hasDifferentialModule",
    schemaIndex = 2,
    tag = 3,
    label = WireField.Label.OMIT_IDENTITY
  )
  var has_differential_module: Boolean = false,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<LastUpgradeSummary, LastUpgradeSummary.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    // The Builder's camelCase fields map one-to-one onto the snake_case properties, and build()
    // passes them back in the same order.
    builder.upgradeResult = upgrade_result
    builder.primaryErrorCode = primary_error_code
    builder.hasDifferentialModule = has_differential_module
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is LastUpgradeSummary) return false
    // Unknown bytes are compared before the three fields, and a difference in either makes the
    // messages unequal.
    if (unknownFields != other.unknownFields) return false
    if (upgrade_result != other.upgrade_result) return false
    if (primary_error_code != other.primary_error_code) return false
    if (has_differential_module != other.has_differential_module) return false
    return true
  }

  override fun hashCode(): Int {
    // The fields are mutable, so the hash is recomputed on every call.
    var result = 0
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + upgrade_result.hashCode()
      result = result * 37 + primary_error_code.hashCode()
      result = result * 37 + has_differential_module.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // All three fields are printed, defaults included, for example
    // LastUpgradeSummary{upgrade_result=LAST_UPGRADE_RESULT_UNKNOWN, primary_error_code=0,
    // has_differential_module=false}; unknown fields are not shown.
    result += """upgrade_result=$upgrade_result"""
    result += """primary_error_code=$primary_error_code"""
    result += """has_differential_module=$has_differential_module"""
    return result.joinToString(prefix = "LastUpgradeSummary{", separator = ", ", postfix = "}")
  }

  fun copy(
    upgrade_result: LastUpgradeResultType = this.upgrade_result,
    primary_error_code: Int = this.primary_error_code,
    has_differential_module: Boolean = this.has_differential_module,
    unknownFields: ByteString = this.unknownFields
  ): LastUpgradeSummary = LastUpgradeSummary(upgrade_result, primary_error_code,
      has_differential_module, unknownFields)

  class Builder : Message.Builder<LastUpgradeSummary, Builder>() {
    @JvmField
    var upgradeResult: LastUpgradeResultType = LastUpgradeResultType.LAST_UPGRADE_RESULT_UNKNOWN

    @JvmField
    var primaryErrorCode: Int = 0

    @JvmField
    var hasDifferentialModule: Boolean = false

    // The arguments are positional, so they must follow the constructor order: result, error code,
    // differential flag, then unknown fields.
    override fun build(): LastUpgradeSummary = LastUpgradeSummary(
      upgradeResult,
      primaryErrorCode,
      hasDifferentialModule,
      buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<LastUpgradeSummary> = object : ProtoAdapter<LastUpgradeSummary>(
      FieldEncoding.LENGTH_DELIMITED, 
      LastUpgradeSummary::class, 
      "type.googleapis.com/insta360.messages.LastUpgradeSummary", 
      Syntax.PROTO_3, 
      null, 
      "options.proto"
    ) {
      override fun encodedSize(value: LastUpgradeSummary): Int {
        var size = value.unknownFields.size
        if (value.upgrade_result != LastUpgradeResultType.LAST_UPGRADE_RESULT_UNKNOWN) size +=
            LastUpgradeResultType.ADAPTER.encodedSizeWithTag(1, value.upgrade_result)
        // An int32 costs one key byte plus its varint: 5 takes 2 bytes, while any negative code is
        // sign-extended to a 10-byte varint and takes 11.
        if (value.primary_error_code != 0) size +=
            ProtoAdapter.INT32.encodedSizeWithTag(2, value.primary_error_code)
        // A true flag adds 2 bytes, one for the key and one for the value, while false adds
        // nothing.
        if (value.has_differential_module) size +=
            ProtoAdapter.BOOL.encodedSizeWithTag(3, value.has_differential_module)
        return size
      }

      // The reverse writer takes unknown fields first, then the fields from last tag to first.
      override fun encode(writer: ReverseProtoWriter, value: LastUpgradeSummary) {
        writer.writeBytes(value.unknownFields)
        if (value.has_differential_module) ProtoAdapter.BOOL.encodeWithTag(writer, 3,
            value.has_differential_module)
        if (value.primary_error_code != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2,
            value.primary_error_code)
        if (value.upgrade_result != LastUpgradeResultType.LAST_UPGRADE_RESULT_UNKNOWN)
            LastUpgradeResultType.ADAPTER.encodeWithTag(writer, 1, value.upgrade_result)
      }

      override fun encode(writer: ProtoWriter, value: LastUpgradeSummary) {
        if (value.upgrade_result != LastUpgradeResultType.LAST_UPGRADE_RESULT_UNKNOWN)
            LastUpgradeResultType.ADAPTER.encodeWithTag(writer, 1, value.upgrade_result)
        if (value.primary_error_code != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2,
            value.primary_error_code)
        if (value.has_differential_module) ProtoAdapter.BOOL.encodeWithTag(writer, 3,
            value.has_differential_module)
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): LastUpgradeSummary {
        var upgrade_result: LastUpgradeResultType =
            LastUpgradeResultType.LAST_UPGRADE_RESULT_UNKNOWN
        var primary_error_code: Int = 0
        var has_differential_module: Boolean = false
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            1 -> try {
              // Only tag 1 is wrapped in try, because it is the only enum field: an out-of-range
              // number keeps upgrade_result at LAST_UPGRADE_RESULT_UNKNOWN and is saved as a
              // varint unknown field for re-encoding.
              upgrade_result = LastUpgradeResultType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // A repeated tag overwrites the earlier value, so if tag 2 appears twice, the last
            // value read wins.
            2 -> primary_error_code = ProtoAdapter.INT32.decode(reader)
            3 -> has_differential_module = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return LastUpgradeSummary(
          upgrade_result = upgrade_result,
          primary_error_code = primary_error_code,
          has_differential_module = has_differential_module,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Keeps all three fields and replaces only the unknown fields with ByteString.EMPTY.
      override fun redact(value: LastUpgradeSummary): LastUpgradeSummary = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
