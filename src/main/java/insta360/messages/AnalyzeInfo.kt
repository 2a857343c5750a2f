/*
 * Defines one proto3 entry handled by Wire: a ResultIndex enum, a boolean and a FinishState enum,
 * each under its own tag and each left off the wire while it holds its default. The companion
 * ADAPTER sizes, writes and reads the message. When decode meets an enum number that the local
 * enum class lacks, it records that number as an unknown field instead of failing, so the number
 * survives a later encode. AlgoAnalyzeSubFileInfo holds a list of these entries and redacts them
 * through this ADAPTER.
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

class AnalyzeInfo(
  @field:WireField(
      tag = 1, 
      adapter = "insta360.messages.ResultIndex#ADAPTER", 
      schemaIndex = 0, 
      jsonName = "algoType", 
      label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  val algo_type: ResultIndex = ResultIndex.RESULT_INDEX_UNSPECIFIED,
  @field:WireField(
      tag = 2, 
      adapter = "com.squareup.wire.ProtoAdapter#BOOL", 
      schemaIndex = 1, 
      jsonName = "isFinish", 
      label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  val is_finish: Boolean = false,
  @field:WireField(
      tag = 3, 
      adapter = "insta360.messages.FinishState#ADAPTER", 
      schemaIndex = 2, 
      jsonName = "finishStatus", 
      label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  val finish_status: FinishState = FinishState.FINISH_STATE_UNSPECIFIED,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<AnalyzeInfo, AnalyzeInfo.Builder>(ADAPTER, unknownFields) {
  /**
   * Arguments left out keep this instance's values, including any enum numbers held as unknown
   * bytes.
   */
  fun copy(
    algo_type: ResultIndex = this.algo_type,
    is_finish: Boolean = this.is_finish,
    finish_status: FinishState = this.finish_status,
    unknownFields: ByteString = this.unknownFields,
  ): AnalyzeInfo = AnalyzeInfo(
        algo_type = algo_type,
        is_finish = is_finish,
        finish_status = finish_status,
        unknownFields = unknownFields
    )

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is AnalyzeInfo) return false
    if (unknownFields != other.unknownFields) return false
    if (algo_type != other.algo_type) return false
    if (is_finish != other.is_finish) return false
    if (finish_status != other.finish_status) return false
    return true
  }

  /**
   * The result is cached in the inherited hashCode field, with 0 meaning "not yet computed". A
   * hash that truly comes out as 0 is recomputed on every call.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + algo_type.hashCode()
      result = result * 37 + is_finish.hashCode()
      result = result * 37 + finish_status.hashCode()
      hashCode = result
    }
    return result
  }

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.algo_type = algo_type
    builder.is_finish = is_finish
    builder.finish_status = finish_status
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * All three fields always print, including defaults. None of them is a string, so nothing goes
   * through sanitize.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """algo_type=$algo_type"""
    result += """is_finish=$is_finish"""
    result += """finish_status=$finish_status"""
    return result.joinToString(prefix = "AnalyzeInfo{", separator = ", ", postfix = "}")
  }

  /**
   * Starts at the same defaults as the constructor. newBuilder copies an instance's values and
   * unknown bytes into it.
   */
  class Builder : Message.Builder<AnalyzeInfo, Builder>() {
    @JvmField
    var algo_type: ResultIndex = ResultIndex.RESULT_INDEX_UNSPECIFIED

    @JvmField
    var is_finish: Boolean = false

    @JvmField
    var finish_status: FinishState = FinishState.FINISH_STATE_UNSPECIFIED

    override fun build(): AnalyzeInfo = AnalyzeInfo(
      algo_type = this.algo_type,
      is_finish = this.is_finish,
      finish_status = this.finish_status,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<AnalyzeInfo> = object : ProtoAdapter<AnalyzeInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      AnalyzeInfo::class, 
      "type.googleapis.com/insta360.messages.AnalyzeInfo", 
      Syntax.PROTO_3, 
      null, "commands/editinfo_list.proto"
    ) {
      // Each field is counted exactly when the encoders write it. For example, with only is_finish
      // true the size is 1 key byte + 1 value byte = 2. An enum costs a key byte plus the varint
      // of its number.
      override fun encodedSize(`value`: AnalyzeInfo): Int {
        var size = `value`.unknownFields.size
        if (`value`.algo_type != ResultIndex.RESULT_INDEX_UNSPECIFIED) size += ResultIndex.ADAPTER.encodedSizeWithTag(1, `value`.algo_type)
        if (`value`.is_finish != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(2, `value`.is_finish)
        if (`value`.finish_status != FinishState.FINISH_STATE_UNSPECIFIED) size += FinishState.ADAPTER.encodedSizeWithTag(3, `value`.finish_status)
        return size
      }

      // The unknown bytes go in first so that, once reversed, they follow tag 3, as in the forward
      // encoder.
      override fun encode(writer: ReverseProtoWriter, `value`: AnalyzeInfo) {
        writer.writeBytes(`value`.unknownFields)
        // The reverse writer takes fields from the last tag to the first.
        if (`value`.finish_status != FinishState.FINISH_STATE_UNSPECIFIED) FinishState.ADAPTER.encodeWithTag(writer, 3, `value`.finish_status)
        if (`value`.is_finish != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, `value`.is_finish)
        if (`value`.algo_type != ResultIndex.RESULT_INDEX_UNSPECIFIED) ResultIndex.ADAPTER.encodeWithTag(writer, 1, `value`.algo_type)
      }

      override fun encode(writer: ProtoWriter, `value`: AnalyzeInfo) {
        if (`value`.algo_type != ResultIndex.RESULT_INDEX_UNSPECIFIED) ResultIndex.ADAPTER.encodeWithTag(writer, 1, `value`.algo_type)
        if (`value`.is_finish != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, `value`.is_finish)
        if (`value`.finish_status != FinishState.FINISH_STATE_UNSPECIFIED) FinishState.ADAPTER.encodeWithTag(writer, 3, `value`.finish_status)
        writer.writeBytes(`value`.unknownFields)
      }

      // Fields start at the same defaults the constructor uses, so any tag that never appears
      // keeps its default. Unrecognized tags go to readUnknownField.
      override fun decode(reader: ProtoReader): AnalyzeInfo {
        var algo_type: ResultIndex = ResultIndex.RESULT_INDEX_UNSPECIFIED
        var is_finish: Boolean = false
        var finish_status: FinishState = FinishState.FINISH_STATE_UNSPECIFIED
        val unknownFields = reader.beginMessage()
        while (true) {
          val token = reader.nextTag()
          when (token) {
            -1 -> break
            // Example: if tag 1 carries 99 and ResultIndex has no constant 99, algo_type stays
            // RESULT_INDEX_UNSPECIFIED and a tag-1 varint 99 is added to the unknown fields.
            // Encoding writes it back from there.
            1 ->   try { algo_type = ResultIndex.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) { reader.addUnknownField(token, FieldEncoding.VARINT, e.value.toLong()) }
            2 -> is_finish = ProtoAdapter.BOOL.decode(reader)
            // Tag 3 uses the same fallback as tag 1, so an unknown finish number is kept as a
            // tag-3 varint while finish_status stays FINISH_STATE_UNSPECIFIED.
            3 ->   try { finish_status = FinishState.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) { reader.addUnknownField(token, FieldEncoding.VARINT, e.value.toLong()) }
            else -> reader.readUnknownField(token)
          }
        }
        return AnalyzeInfo(
          algo_type = algo_type,
          is_finish = is_finish,
          finish_status = finish_status,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Clearing the unknown bytes also discards any unrecognized enum numbers kept by decode. The
      // three declared fields are kept.
      override fun redact(`value`: AnalyzeInfo): AnalyzeInfo = `value`.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
