/*
 * Groups a list of EditFileInfo records with device serial and model strings and a list of
 * HighlightCard entries into one immutable proto3 message. The companion ADAPTER encodes and
 * decodes it, handing every tag-1 entry to EditFileInfo.ADAPTER and every tag-4 entry to
 * HighlightCard.ADAPTER. A whole list therefore goes to and from bytes in one call. Builder, copy,
 * equality, hashing and redaction follow the same pattern as the element messages, including
 * retention of unrecognised tags in unknownFields.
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
import com.squareup.wire.internal.redactElements
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * The two list parameters carry no annotations themselves. The annotated properties declared in
 * the body hold immutable copies of them.
 */
public class EditFileInfoList(
  edit_file_info_list: List<EditFileInfo> = emptyList(),
  /**
   * 设备 SN
   */
  @WireField(
      tag = 2,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY,
      jsonName = "deviceSn",
      schemaIndex = 1
  )
  @JvmField
  public val device_sn: String = "",
  /**
   * 设备型号名称
   */
  @WireField(
      tag = 3,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY,
      jsonName = "deviceModelName",
      schemaIndex = 2
  )
  @JvmField
  public val device_model_name: String = "",
  cards: List<HighlightCard> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY
) : Message<EditFileInfoList, EditFileInfoList.EditFileInfoListBuilder>(ADAPTER, unknownFields) {
  /**
   * 文件信息列表
   */
  @WireField(
      tag = 1,
      adapter = "insta360.messages.EditFileInfo#ADAPTER",
      label = WireField.Label.REPEATED,
      jsonName = "editFileInfoList",
      schemaIndex = 0
  )
  /**
   * Copied with immutableCopyOf, so later changes to the list passed in do not alter this message.
   */
  @JvmField
  public val edit_file_info_list: List<EditFileInfo> =
      immutableCopyOf("edit_file_info_list", edit_file_info_list)

  /**
   * Repeated message field with no jsonName given. Each card is written as its own tagged,
   * length-delimited entry under tag 4.
   */
  @WireField(
      tag = 4,
      adapter = "insta360.messages.HighlightCard#ADAPTER",
      label = WireField.Label.REPEATED,
      schemaIndex = 3
  )
  @JvmField
  public val cards: List<HighlightCard> = immutableCopyOf("cards", cards)

  /**
   * Hands both immutable lists and the retained unknown bytes to the builder, so building without
   * edits gives an equal message.
   */
  override fun newBuilder(): EditFileInfoListBuilder {
    val builder = EditFileInfoListBuilder()
    builder.editFileInfoList = edit_file_info_list
    builder.deviceSn = device_sn
    builder.deviceModelName = device_model_name
    builder.cards = cards
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Lists compare element by element in order, so the same records in a different order make the
   * messages unequal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is EditFileInfoList) return false
    if (unknownFields != other.unknownFields) return false
    if (edit_file_info_list != other.edit_file_info_list) return false
    if (device_sn != other.device_sn) return false
    if (device_model_name != other.device_model_name) return false
    if (cards != other.cards) return false
    return true
  }

  /**
   * Cached in the inherited hashCode field with 0 as the not-computed marker. Each field is folded
   * in order as result*37 plus its hash.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + edit_file_info_list.hashCode()
      result = result * 37 + device_sn.hashCode()
      result = result * 37 + device_model_name.hashCode()
      result = result * 37 + cards.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Always prints both device strings through sanitize, and prints each list only when it is
   * non-empty.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    if (edit_file_info_list.isNotEmpty()) result += """edit_file_info_list=$edit_file_info_list"""
    result += """device_sn=${sanitize(device_sn)}"""
    result += """device_model_name=${sanitize(device_model_name)}"""
    if (cards.isNotEmpty()) result += """cards=$cards"""
    return result.joinToString(prefix = "EditFileInfoList{", separator = ", ", postfix = "}")
  }

  /**
   * Omitted arguments keep the current values, and the constructor copies the lists again.
   */
  public fun copy(
    edit_file_info_list: List<EditFileInfo> = this.edit_file_info_list,
    device_sn: String = this.device_sn,
    device_model_name: String = this.device_model_name,
    cards: List<HighlightCard> = this.cards,
    unknownFields: ByteString = this.unknownFields
  ): EditFileInfoList = EditFileInfoList(edit_file_info_list, device_sn, device_model_name, cards, unknownFields)

  /**
   * Defaults match the constructor's defaults, so an untouched fresh builder builds an empty
   * message.
   */
  public class EditFileInfoListBuilder : Message.Builder<EditFileInfoList, EditFileInfoListBuilder>() {
    @JvmField
    public var editFileInfoList: List<EditFileInfo> = emptyList()

    @JvmField
    public var deviceSn: String = ""

    @JvmField
    public var deviceModelName: String = ""

    @JvmField
    public var cards: List<HighlightCard> = emptyList()

    // Unknown bytes added through newBuilder are passed on by buildUnknownFields.
    override fun build(): EditFileInfoList = EditFileInfoList(editFileInfoList, deviceSn, deviceModelName, cards,
        buildUnknownFields())
  }

  public companion object {
    /**
     * Proto3 adapter sharing its source proto path with EditFileInfo. Its tags 1 to 4 must match
     * the annotations above.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<EditFileInfoList> = object : ProtoAdapter<EditFileInfoList>(
      FieldEncoding.LENGTH_DELIMITED, 
      EditFileInfoList::class, 
      "type.googleapis.com/insta360.messages.EditFileInfoList", 
      Syntax.PROTO_3, 
      null, 
      "commands/editinfo_list.proto"
    ) {
      // Each list contributes the sum of its tagged entries, or 0 when empty. The strings count
      // only when non-empty, mirroring the checks in both encode methods.
      override fun encodedSize(value: EditFileInfoList): Int {
        var size = value.unknownFields.size
        size += EditFileInfo.ADAPTER.asRepeated().encodedSizeWithTag(1, value.edit_file_info_list)
        if (value.device_sn != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.device_sn)
        if (value.device_model_name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.device_model_name)
        size += HighlightCard.ADAPTER.asRepeated().encodedSizeWithTag(4, value.cards)
        return size
      }

      // The reverse writer takes the fields from the last tag to the first.
      override fun encode(writer: ReverseProtoWriter, value: EditFileInfoList) {
        // Written first here so that they end up after tag 1 in the output, the same position the
        // forward encode gives them.
        writer.writeBytes(value.unknownFields)
        HighlightCard.ADAPTER.asRepeated().encodeWithTag(writer, 4, value.cards)
        if (value.device_model_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.device_model_name)
        if (value.device_sn != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.device_sn)
        EditFileInfo.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.edit_file_info_list)
      }

      // Writes ascending tags and then the unknown bytes. Empty strings and empty lists produce no
      // output.
      override fun encode(writer: ProtoWriter, value: EditFileInfoList) {
        EditFileInfo.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.edit_file_info_list)
        if (value.device_sn != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.device_sn)
        if (value.device_model_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.device_model_name)
        HighlightCard.ADAPTER.asRepeated().encodeWithTag(writer, 4, value.cards)
        writer.writeBytes(value.unknownFields)
      }

      // Loops until nextTag returns -1. Tags 1 and 4 append one element per occurrence, tags 2 and
      // 3 keep the last value read, and any other tag is kept as an unknown field.
      override fun decode(reader: ProtoReader): EditFileInfoList {
        val edit_file_info_list = mutableListOf<EditFileInfo>()
        var device_sn: String = ""
        var device_model_name: String = ""
        val cards = mutableListOf<HighlightCard>()
        val unknownFields = reader.beginMessage()
        while (true) {
          val token = reader.nextTag()
          if (token == -1) break
          when (token) {
            // Each occurrence of tag 1 decodes one complete EditFileInfo through that message's
            // adapter, including its own unknown fields.
            1 -> edit_file_info_list.add(EditFileInfo.ADAPTER.decode(reader))
            2 -> device_sn = ProtoAdapter.STRING.decode(reader)
            3 -> device_model_name = ProtoAdapter.STRING.decode(reader)
            4 -> cards.add(HighlightCard.ADAPTER.decode(reader))
            else -> reader.readUnknownField(token)
          }
        }
        // The constructor copies both mutable lists, and endMessageAndGetUnknownFields returns the
        // unrecognised bytes gathered since beginMessage.
        return EditFileInfoList(
          edit_file_info_list = edit_file_info_list,
          device_sn = device_sn,
          device_model_name = device_model_name,
          cards = cards,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Keeps both device strings unchanged, redacts every record and card through its own
      // adapter, and drops the unknown bytes.
      override fun redact(value: EditFileInfoList): EditFileInfoList = value.copy(
        edit_file_info_list = value.edit_file_info_list.redactElements(EditFileInfo.ADAPTER),
        cards = value.cards.redactElements(HighlightCard.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Fixed serialization version identifier for this class, kept private in the companion.
     */
    private const val serialVersionUID: Long = 0L
  }
}
