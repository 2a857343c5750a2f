/*
 * Immutable proto3 record for one AI feature: its type, an on/off switch, its running state, an
 * error code and a raw byte address, plus a Wire ProtoAdapter that sizes, writes and reads it.
 * Instances come from the constructor, from copy, or from the mutable Builder, whose build() takes
 * the builder fields and any collected unknown fields. The companion ADAPTER is handed to the
 * Message superclass, so encoding and decoding any instance go through it. A field holding its
 * default is never written, and decoding a missing field yields that same default.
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
 * Each constructor default is the value ADAPTER skips on encode and fills in on decode, so change
 * both together or a value would be dropped or misread. unknownFields holds bytes for tags or enum
 * numbers this schema does not know, so they survive a decode and re-encode.
 */
public class AiFeatureStatusItem(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.AiFeatureType#ADAPTER",
    schemaIndex = 0,
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "featureType",
  )
  public val feature_type: AiFeatureType = AiFeatureType.AI_FEATURE_TYPE_NONE,
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.AiFeatureSwtich#ADAPTER",
    schemaIndex = 1,
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "swtichState",
  )
  public val swtich_state: AiFeatureSwtich = AiFeatureSwtich.AI_FEATURE_UNKOWN,
  @field:WireField(
    tag = 3,
    adapter = "insta360.messages.AiFeatureState#ADAPTER",
    schemaIndex = 2,
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "featureState",
  )
  public val feature_state: AiFeatureState = AiFeatureState.AI_FEATURE_STATE_IDLE,
  @field:WireField(
    tag = 4,
    adapter = "insta360.messages.AiFeatureErrorCode#ADAPTER",
    schemaIndex = 3,
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "errorCode",
  )
  public val error_code: AiFeatureErrorCode = AiFeatureErrorCode.AI_FEATURE_ERROR_NONE,
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#BYTES",
    schemaIndex = 4,
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "macAddress",
  )
  public val mac_address: ByteString = ByteString.EMPTY,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<AiFeatureStatusItem, AiFeatureStatusItem.Builder>(ADAPTER, unknownFields) {
  /**
   * Builder property names differ from the constructor's (switchState versus swtich_state), so
   * each field is copied by hand; unknown fields are carried over so build() yields an equal
   * message.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.featureType = feature_type
    builder.switchState = swtich_state
    builder.featureState = feature_state
    builder.errorCode = error_code
    builder.macAddress = mac_address
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Equal only when all five fields and the kept unknown-field bytes match; an item decoded with
   * an unknown enum number differs from one built with the default.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) {
      return true
    }
    if (other !is AiFeatureStatusItem) {
      return false
    }
    if (unknownFields != other.unknownFields) {
      return false
    }
    if (feature_type != other.feature_type) {
      return false
    }
    if (swtich_state != other.swtich_state) {
      return false
    }
    if (feature_state != other.feature_state) {
      return false
    }
    if (error_code != other.error_code) {
      return false
    }
    if (mac_address != other.mac_address) {
      return false
    }
    return true
  }

  /**
   * Cached in the superclass hashCode field, where 0 means not yet computed, so a result that
   * happens to be 0 is recomputed on each call. Each field is folded in as result * 37 + its hash,
   * in declaration order.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + feature_type.hashCode()
      result = result * 37 + swtich_state.hashCode()
      result = result * 37 + feature_state.hashCode()
      result = result * 37 + error_code.hashCode()
      result = result * 37 + mac_address.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """feature_type=$feature_type"""
    result += """swtich_state=$swtich_state"""
    result += """feature_state=$feature_state"""
    result += """error_code=$error_code"""
    result += """mac_address=$mac_address"""
    return result.joinToString(prefix = "AiFeatureStatusItem{", separator = ", ", postfix = "}")
  }

  /**
   * Arguments left out keep this instance's values; redact relies on this to clear only
   * unknownFields.
   */
  public fun copy(
    feature_type: AiFeatureType = this.feature_type,
    swtich_state: AiFeatureSwtich = this.swtich_state,
    feature_state: AiFeatureState = this.feature_state,
    error_code: AiFeatureErrorCode = this.error_code,
    mac_address: ByteString = this.mac_address,
    unknownFields: ByteString = this.unknownFields,
  ): AiFeatureStatusItem = AiFeatureStatusItem(feature_type, swtich_state, feature_state, error_code, mac_address, unknownFields)

  /**
   * Its fields start at the same defaults as the constructor, so an untouched Builder builds a
   * default item.
   */
  public class Builder : Message.Builder<AiFeatureStatusItem, Builder>() {
    @JvmField
    public var featureType: AiFeatureType = AiFeatureType.AI_FEATURE_TYPE_NONE

    @JvmField
    public var switchState: AiFeatureSwtich = AiFeatureSwtich.AI_FEATURE_UNKOWN

    @JvmField
    public var featureState: AiFeatureState = AiFeatureState.AI_FEATURE_STATE_IDLE

    @JvmField
    public var errorCode: AiFeatureErrorCode = AiFeatureErrorCode.AI_FEATURE_ERROR_NONE

    @JvmField
    public var macAddress: ByteString = ByteString.EMPTY

    override fun build(): AiFeatureStatusItem = AiFeatureStatusItem(
      feature_type = featureType,
      swtich_state = switchState,
      feature_state = featureState,
      error_code = errorCode,
      mac_address = macAddress,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    /**
     * The type URL and proto file name passed here name the message type and the schema file it
     * comes from.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<AiFeatureStatusItem> = object :
        ProtoAdapter<AiFeatureStatusItem>(
      FieldEncoding.LENGTH_DELIMITED, 
      AiFeatureStatusItem::class, 
      "type.googleapis.com/insta360.messages.AiFeatureStatusItem", 
      Syntax.PROTO_3, 
      null, 
      "ai_feature.proto"
    ) {
      // Must count exactly the bytes encode writes: the unknown bytes plus each non-default field
      // with its tag. Example: if only mac_address is set, to 6 bytes, that is 1 tag byte, 1
      // length byte and 6 data bytes, so 8.
      override fun encodedSize(`value`: AiFeatureStatusItem): Int {
        var size = value.unknownFields.size
        if (value.feature_type != AiFeatureType.AI_FEATURE_TYPE_NONE) size +=
            AiFeatureType.ADAPTER.encodedSizeWithTag(1, value.feature_type)
        if (value.swtich_state != AiFeatureSwtich.AI_FEATURE_UNKOWN) size +=
            AiFeatureSwtich.ADAPTER.encodedSizeWithTag(2, value.swtich_state)
        if (value.feature_state != AiFeatureState.AI_FEATURE_STATE_IDLE) size +=
            AiFeatureState.ADAPTER.encodedSizeWithTag(3, value.feature_state)
        if (value.error_code != AiFeatureErrorCode.AI_FEATURE_ERROR_NONE) size +=
            AiFeatureErrorCode.ADAPTER.encodedSizeWithTag(4, value.error_code)
        if (value.mac_address != ByteString.EMPTY) size +=
            ProtoAdapter.BYTES.encodedSizeWithTag(5, value.mac_address)
        return size
      }

      // Writes fields in ascending tag order, then appends the unknown bytes; each default check
      // matches the one in encodedSize.
      override fun encode(writer: ProtoWriter, `value`: AiFeatureStatusItem) {
        if (value.feature_type != AiFeatureType.AI_FEATURE_TYPE_NONE) AiFeatureType.ADAPTER.encodeWithTag(writer, 1, value.feature_type)
        if (value.swtich_state != AiFeatureSwtich.AI_FEATURE_UNKOWN) AiFeatureSwtich.ADAPTER.encodeWithTag(writer, 2, value.swtich_state)
        if (value.feature_state != AiFeatureState.AI_FEATURE_STATE_IDLE) AiFeatureState.ADAPTER.encodeWithTag(writer, 3, value.feature_state)
        if (value.error_code != AiFeatureErrorCode.AI_FEATURE_ERROR_NONE) AiFeatureErrorCode.ADAPTER.encodeWithTag(writer, 4, value.error_code)
        if (value.mac_address != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 5, value.mac_address)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end backward, so the steps run in reverse:
      // unknown bytes first and tag 1 last. This gives the same byte layout as the forward encode.
      override fun encode(writer: ReverseProtoWriter, `value`: AiFeatureStatusItem) {
        writer.writeBytes(value.unknownFields)
        if (value.mac_address != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 5, value.mac_address)
        if (value.error_code != AiFeatureErrorCode.AI_FEATURE_ERROR_NONE) AiFeatureErrorCode.ADAPTER.encodeWithTag(writer, 4, value.error_code)
        if (value.feature_state != AiFeatureState.AI_FEATURE_STATE_IDLE) AiFeatureState.ADAPTER.encodeWithTag(writer, 3, value.feature_state)
        if (value.swtich_state != AiFeatureSwtich.AI_FEATURE_UNKOWN) AiFeatureSwtich.ADAPTER.encodeWithTag(writer, 2, value.swtich_state)
        if (value.feature_type != AiFeatureType.AI_FEATURE_TYPE_NONE) AiFeatureType.ADAPTER.encodeWithTag(writer, 1, value.feature_type)
      }

      // Locals start at the proto3 defaults, so a tag missing from the input leaves its default.
      // If a tag repeats, the later value overwrites the earlier one.
      override fun decode(reader: ProtoReader): AiFeatureStatusItem {
        var featureType: AiFeatureType = AiFeatureType.AI_FEATURE_TYPE_NONE
        var switchState: AiFeatureSwtich = AiFeatureSwtich.AI_FEATURE_UNKOWN
        var featureState: AiFeatureState = AiFeatureState.AI_FEATURE_STATE_IDLE
        var errorCode: AiFeatureErrorCode = AiFeatureErrorCode.AI_FEATURE_ERROR_NONE
        var macAddress: ByteString = ByteString.EMPTY
        // forEachTag reads until the message ends and returns the bytes gathered through
        // readUnknownField and addUnknownField.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // An enum number this code does not know raises EnumConstantNotFoundException. The raw
            // number is then kept as a VARINT unknown field, the property stays at its default,
            // and re-encoding writes the number back. Tags 2 to 4 work the same way.
            1 -> try {
                featureType = AiFeatureType.ADAPTER.decode(reader)
              } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
              }
            2 -> try {
                switchState = AiFeatureSwtich.ADAPTER.decode(reader)
              } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
              }
            3 -> try {
                featureState = AiFeatureState.ADAPTER.decode(reader)
              } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
              }
            4 -> try {
                errorCode = AiFeatureErrorCode.ADAPTER.decode(reader)
              } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
              }
            // Bytes get no value check, so any length, empty included, is taken as is.
            5 -> macAddress = ProtoAdapter.BYTES.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return AiFeatureStatusItem(
          feature_type = featureType,
          swtich_state = switchState,
          feature_state = featureState,
          error_code = errorCode,
          mac_address = macAddress,
          unknownFields = unknownFields
        )
      }

      // No field is marked for redaction, so only the unknown-field bytes are removed and all five
      // values stay.
      override fun redact(`value`: AiFeatureStatusItem): AiFeatureStatusItem = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
