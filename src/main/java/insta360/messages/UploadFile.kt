/*
 * Holds a byte payload (fileData), two uint64 numbers (fileLength and filePos) and a path string,
 * and converts them to and from protobuf bytes through the companion ADAPTER. Empty bytes, zero
 * and the empty string are the unset values: the adapter never writes them, and decode falls back
 * to them when a tag is absent. Messages are immutable and are changed through copy() or Builder,
 * both of which carry unknownFields. Nothing here relates filePos or the size of fileData to
 * fileLength; the numbers are stored and encoded exactly as given.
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
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * fileLength and filePos are uint64 on the wire but Long here. A value above Long.MAX_VALUE
 * therefore shows up as a negative Long, and a negative Long goes out as its 64-bit pattern.
 */
class UploadFile(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#BYTES",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  val fileData: ByteString = ByteString.EMPTY,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1
  )
  @JvmField
  val fileLength: Long = 0L,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2
  )
  @JvmField
  val filePos: Long = 0L,
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 3
  )
  @JvmField
  val filePath: String = "",
  unknownFields: ByteString = ByteString.EMPTY
) : Message<UploadFile, UploadFile.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.fileData = fileData
    builder.fileLength = fileLength
    builder.filePos = filePos
    builder.filePath = filePath
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is UploadFile) return false
    if (unknownFields != other.unknownFields) return false
    if (fileData != other.fileData) return false
    // fileData is compared by byte content, and unknown bytes also take part, so equal payloads
    // with different unrecognized fields are unequal.
    if (fileLength != other.fileLength) return false
    if (filePos != other.filePos) return false
    if (filePath != other.filePath) return false
    return true
  }

  override fun hashCode(): Int {
    // Cached after the first call, with 0 meaning not yet computed. fileData's hash covers its
    // bytes, so a large payload is hashed in full only once per instance.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + fileData.hashCode()
      result = result * 37 + fileLength.hashCode()
      result = result * 37 + filePos.hashCode()
      result = result * 37 + filePath.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "fileData=$fileData"
    result += "fileLength=$fileLength"
    result += "filePos=$filePos"
    // filePath passes through Wire's sanitize before printing, while fileData is printed through
    // ByteString's own toString.
    result += "filePath=${sanitize(filePath)}"
    return result.joinToString(prefix = "UploadFile{", separator = ", ", postfix = "}")
  }

  fun copy(
    fileData: ByteString = this.fileData,
    fileLength: Long = this.fileLength,
    filePos: Long = this.filePos,
    filePath: String = this.filePath,
    unknownFields: ByteString = this.unknownFields
  ): UploadFile = UploadFile(fileData, fileLength, filePos, filePath, unknownFields)

  /**
   * Builder fields start at the same unset values as the constructor, so build() on a fresh
   * Builder equals UploadFile().
   */
  class Builder : Message.Builder<UploadFile, Builder>() {
    @JvmField
    var fileData: ByteString = ByteString.EMPTY

    @JvmField
    var fileLength: Long = 0L

    @JvmField
    var filePos: Long = 0L

    @JvmField
    var filePath: String = ""

    override fun build(): UploadFile {
      return UploadFile(
        fileData = fileData,
        fileLength = fileLength,
        filePos = filePos,
        filePath = filePath,
        unknownFields = buildUnknownFields()
      )
    }
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<UploadFile> = object : ProtoAdapter<UploadFile>(
      FieldEncoding.LENGTH_DELIMITED, 
      UploadFile::class, 
      "type.googleapis.com/insta360.messages.UploadFile", 
      Syntax.PROTO_3, 
      null, 
      "commands/upload_file.proto"
    ) {
      // Must mirror the checks in encode(). For 5 bytes of fileData, fileLength 300 and filePath
      // "a/b": tag 1 costs 1+1+5 = 7, tag 2 costs 1+2 = 3 (300 needs two varint bytes), filePos 0
      // adds nothing, and tag 4 costs 1+1+3 = 5. The total is 15 plus the unknown bytes.
      override fun encodedSize(`value`: UploadFile): Int {
        var size = value.unknownFields.size
        if (value.fileData != ByteString.EMPTY) size += ProtoAdapter.BYTES.encodedSizeWithTag(1, value.fileData)
        if (value.fileLength != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(2, value.fileLength)
        if (value.filePos != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(3, value.filePos)
        if (value.filePath != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.filePath)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: UploadFile) {
        if (value.fileData != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 1, value.fileData)
        if (value.fileLength != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2, value.fileLength)
        if (value.filePos != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 3, value.filePos)
        if (value.filePath != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.filePath)
        writer.writeBytes(value.unknownFields)
      }

      // Tags are written 4 down to 1 after the unknown bytes because the reverse writer prepends,
      // giving the same final order as the forward encode.
      override fun encode(writer: ReverseProtoWriter, `value`: UploadFile) {
        writer.writeBytes(value.unknownFields)
        if (value.filePath != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.filePath)
        if (value.filePos != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 3, value.filePos)
        if (value.fileLength != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2, value.fileLength)
        if (value.fileData != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 1, value.fileData)
      }

      override fun decode(reader: ProtoReader): UploadFile {
        var fileData: ByteString = ByteString.EMPTY
        var fileLength: Long = 0L
        var filePos: Long = 0L
        var filePath: String = ""
        // Only the four known tags are parsed, and any other tag is kept in unknownFields. A
        // repeated tag overwrites the earlier value, so only its last occurrence survives.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // These scalar adapters have no unknown-constant case, so unlike enum fields there is
            // no try/catch. Errors from the adapter propagate out of decode.
            1 -> fileData = ProtoAdapter.BYTES.decode(reader)
            2 -> fileLength = ProtoAdapter.UINT64.decode(reader)
            3 -> filePos = ProtoAdapter.UINT64.decode(reader)
            4 -> filePath = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return UploadFile(
          fileData = fileData,
          fileLength = fileLength,
          filePos = filePos,
          filePath = filePath,
          unknownFields = unknownFields
        )
      }

      // fileData and filePath are kept as they are; redact only drops the unknown bytes.
      override fun redact(`value`: UploadFile): UploadFile = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
