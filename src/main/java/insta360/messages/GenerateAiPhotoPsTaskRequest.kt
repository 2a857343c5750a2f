/*
 * Carries five proto3 request fields, tags 1 to 5: an optional nested RequestSendDataInformation,
 * a single template id, an input type, a source task id and a packed list of template ids. The
 * companion ADAPTER sizes, encodes, decodes and redacts it. Encoding skips each field that sits at
 * its default, and decoding starts from those same defaults. Instances are immutable, with the
 * list frozen on construction. They are changed through copy, or through newBuilder, an edit and
 * build.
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
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.sanitize
import okio.ByteString

class GenerateAiPhotoPsTaskRequest(
  @WireField(
      adapter = "insta360.messages.RequestSendDataInformation#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 0,
      tag = 1
  )
  @JvmField
  public val datainfo: RequestSendDataInformation? = null,
  @WireField(
      adapter = "com.squareup.wire.ProtoAdapter#INT32",
      jsonName = "templateId",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 1,
      tag = 2
  )
  @JvmField
  public val template_id: Int = 0,
  @WireField(
      adapter = "insta360.messages.AiRetouchInputType#ADAPTER",
      jsonName = "inputType",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 2,
      tag = 3
  )
  @JvmField
  public val input_type: AiRetouchInputType = AiRetouchInputType.AI_RETOUCH_INPUT_IMAGE,
  @WireField(
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      jsonName = "sourceTaskId",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 3,
      tag = 4
  )
  @JvmField
  public val source_task_id: String = "",
  template_ids: List<Int> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GenerateAiPhotoPsTaskRequest, GenerateAiPhotoPsTaskRequest.Builder>(ADAPTER, unknownFields) {
  /**
   * The constructor parameter is copied into an immutable list here. Later changes to the list
   * passed in, such as a builder's list or the decoder's mutable one, therefore do not reach the
   * message.
   */
  @WireField(
      adapter = "com.squareup.wire.ProtoAdapter#INT32",
      jsonName = "templateIds",
      label = WireField.Label.PACKED,
      schemaIndex = 4,
      tag = 5
  )
  @JvmField
  public val template_ids: List<Int> = immutableCopyOf("template_ids", template_ids)

  /**
   * The builder gets the same immutable template_ids list, so assign a new list to change it.
   */
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.datainfo = datainfo
    builder.template_id = template_id
    builder.input_type = input_type
    builder.source_task_id = source_task_id
    builder.template_ids = template_ids
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GenerateAiPhotoPsTaskRequest) return false
    // Unknown bytes are compared first, datainfo through its own equals and the list element by
    // element.
    if (unknownFields != other.unknownFields) return false
    if (datainfo != other.datainfo) return false
    if (template_id != other.template_id) return false
    if (input_type != other.input_type) return false
    if (source_task_id != other.source_task_id) return false
    if (template_ids != other.template_ids) return false
    return true
  }

  public override fun hashCode(): Int {
    var result = hashCode
    // Cached in the inherited hashCode field, with 0 meaning not yet computed; a null datainfo
    // contributes 0 through Kotlin's nullable hashCode.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + datainfo.hashCode()
      result = result * 37 + template_id.hashCode()
      result = result * 37 + input_type.hashCode()
      result = result * 37 + source_task_id.hashCode()
      result = result * 37 + template_ids.hashCode()
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // Only the nullable message and the list are left out when absent or empty; the scalar fields
    // are always shown, even at their defaults.
    if (datainfo != null) result += """datainfo=$datainfo"""
    result += """template_id=$template_id"""
    result += """input_type=$input_type"""
    // source_task_id is passed through sanitize so its text cannot be confused with the separators
    // and braces of this output.
    result += """source_task_id=${sanitize(source_task_id)}"""
    if (template_ids.isNotEmpty()) result += """template_ids=$template_ids"""
    return result.joinToString(prefix = "GenerateAiPhotoPsTaskRequest{", separator = ", ", postfix =
        "}")
  }

  /**
   * A list passed here is copied again by the constructor, and each argument left out keeps this
   * instance's value.
   */
  public fun copy(
    datainfo: RequestSendDataInformation? = this.datainfo,
    template_id: Int = this.template_id,
    input_type: AiRetouchInputType = this.input_type,
    source_task_id: String = this.source_task_id,
    template_ids: List<Int> = this.template_ids,
    unknownFields: ByteString = this.unknownFields
  ): GenerateAiPhotoPsTaskRequest = GenerateAiPhotoPsTaskRequest(datainfo, template_id, input_type,
      source_task_id, template_ids, unknownFields)

  /**
   * Mutable holder with the same defaults as the constructor; build passes everything through the
   * constructor, so template_ids is frozen at that point.
   */
  public class Builder : Message.Builder<GenerateAiPhotoPsTaskRequest, Builder>() {
    @JvmField
    public var datainfo: RequestSendDataInformation? = null

    @JvmField
    public var template_id: Int = 0

    @JvmField
    public var input_type: AiRetouchInputType = AiRetouchInputType.AI_RETOUCH_INPUT_IMAGE

    @JvmField
    public var source_task_id: String = ""

    @JvmField
    public var template_ids: List<Int> = emptyList()

    public override fun build(): GenerateAiPhotoPsTaskRequest = GenerateAiPhotoPsTaskRequest(
      datainfo,
      template_id,
      input_type,
      source_task_id,
      template_ids,
      buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<GenerateAiPhotoPsTaskRequest> = object : ProtoAdapter<GenerateAiPhotoPsTaskRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      GenerateAiPhotoPsTaskRequest::class, 
      "type.googleapis.com/insta360.messages.GenerateAiPhotoPsTaskRequest", 
      Syntax.PROTO_3, 
      null, 
      "ai_retouch.proto"
    ) {
      // Each scalar is counted only when it differs from its default. Example: template_id 7
      // alone, with an empty list and no unknown bytes, is one tag byte plus one varint byte,
      // giving 2.
      public override fun encodedSize(value: GenerateAiPhotoPsTaskRequest): Int {
        var size = value.unknownFields.size
        if (value.datainfo != null) size +=
            RequestSendDataInformation.ADAPTER.encodedSizeWithTag(1, value.datainfo)
        if (value.template_id != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.template_id)
        if (value.input_type != AiRetouchInputType.AI_RETOUCH_INPUT_IMAGE) size +=
            AiRetouchInputType.ADAPTER.encodedSizeWithTag(3, value.input_type)
        if (value.source_task_id != "") size +=
            ProtoAdapter.STRING.encodedSizeWithTag(4, value.source_task_id)
        // Added unconditionally: the packed adapter writes all values in one length-delimited
        // field and adds nothing for an empty list.
        size += ProtoAdapter.INT32.asPacked().encodedSizeWithTag(5, value.template_ids)
        return size
      }

      public override fun encode(writer: ProtoWriter, value: GenerateAiPhotoPsTaskRequest) {
        if (value.datainfo != null) RequestSendDataInformation.ADAPTER.encodeWithTag(writer, 1,
            value.datainfo)
        // A negative template_id takes ten bytes as a varint, as int32 encoding requires.
        if (value.template_id != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.template_id)
        // The enum is skipped at AI_RETOUCH_INPUT_IMAGE, the same value the constructor and decode
        // use as default, so the three must stay in step.
        if (value.input_type != AiRetouchInputType.AI_RETOUCH_INPUT_IMAGE) AiRetouchInputType.ADAPTER.encodeWithTag(writer,
            3, value.input_type)
        if (value.source_task_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 4,
            value.source_task_id)
        ProtoAdapter.INT32.asPacked().encodeWithTag(writer, 5, value.template_ids)
        writer.writeBytes(value.unknownFields)
      }

      // Written in exact reverse of the forward encode, unknown bytes first and datainfo last,
      // because the reverse writer prepends; both paths must yield the same bytes.
      public override fun encode(writer: ReverseProtoWriter, value: GenerateAiPhotoPsTaskRequest) {
        writer.writeBytes(value.unknownFields)
        ProtoAdapter.INT32.asPacked().encodeWithTag(writer, 5, value.template_ids)
        if (value.source_task_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 4,
            value.source_task_id)
        if (value.input_type != AiRetouchInputType.AI_RETOUCH_INPUT_IMAGE) AiRetouchInputType.ADAPTER.encodeWithTag(writer,
            3, value.input_type)
        if (value.template_id != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.template_id)
        if (value.datainfo != null) RequestSendDataInformation.ADAPTER.encodeWithTag(writer, 1,
            value.datainfo)
      }

      public override fun decode(reader: ProtoReader): GenerateAiPhotoPsTaskRequest {
        var datainfo: RequestSendDataInformation? = null
        var template_id: Int = 0
        var input_type: AiRetouchInputType = AiRetouchInputType.AI_RETOUCH_INPUT_IMAGE
        var source_task_id: String = ""
        // The list is mutable only while decoding and is frozen by the constructor below.
        val template_ids = mutableListOf<Int>()
        val token = reader.beginMessage()
        while (true) {
          when (val tag = reader.nextTag()) {
            -1 -> break
            // A repeated tag 1 replaces the earlier nested message rather than merging with it.
            1 -> datainfo = RequestSendDataInformation.ADAPTER.decode(reader)
            2 -> template_id = ProtoAdapter.INT32.decode(reader)
            // An enum number the adapter does not know is kept as a varint unknown field, so it
            // survives re-encoding, and input_type keeps its earlier value.
            3 -> try {
              input_type = AiRetouchInputType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            4 -> source_task_id = ProtoAdapter.STRING.decode(reader)
            // Each call reads one value and appends it in arrival order; the reader steps through
            // a packed run one element at a time, so packed and unpacked input both accumulate
            // here.
            5 -> template_ids += ProtoAdapter.INT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return GenerateAiPhotoPsTaskRequest(
          datainfo = datainfo,
          template_id = template_id,
          input_type = input_type,
          source_task_id = source_task_id,
          template_ids = template_ids,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Redaction recurses into datainfo through its own adapter and drops unknown bytes; the
      // other fields carry no redaction mark and are kept.
      public override fun redact(value: GenerateAiPhotoPsTaskRequest): GenerateAiPhotoPsTaskRequest =
          value.copy(
        datainfo = value.datainfo?.let{ RequestSendDataInformation.ADAPTER.redact(it) },
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
