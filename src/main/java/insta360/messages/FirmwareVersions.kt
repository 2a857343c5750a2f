/*
 * Wraps a list of FirmwareVersionInfo entries as a proto3 message, each entry carried as its own
 * tag-1 record. The constructor stores the list through immutableCopyOf, so later changes to a
 * list handed in by the Builder or by decode do not show in the message. ADAPTER delegates each
 * element to FirmwareVersionInfo.ADAPTER and keeps unrecognised tags in unknownFields.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax.PROTO_3
import okio.ByteString

class FirmwareVersions(
  versions: List<FirmwareVersionInfo> = listOf(),
  unknownFields: ByteString = ByteString.EMPTY
) : Message<FirmwareVersions, FirmwareVersions.Builder>(ADAPTER, unknownFields) {
  @WireField(
    tag = 1,
    adapter = "insta360.messages.FirmwareVersionInfo#ADAPTER",
    label = WireField.Label.REPEATED,
    schemaIndex = 0
  )
  @JvmField
  val versions: List<FirmwareVersionInfo> = immutableCopyOf("versions", versions)

  /**
   * Handing over the stored list is enough because build() passes whatever list the builder then
   * holds back through the copying constructor.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.versions = versions
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * List equality is element by element and in order, using FirmwareVersionInfo.equals, so the
   * same entries in a different order compare unequal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is FirmwareVersions) return false
    if (unknownFields != other.unknownFields) return false
    if (versions != other.versions) return false
    return true
  }

  /**
   * Uses the same caching as the other messages: 0 marks an uncomputed hash.
   */
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + versions.hashCode()
      super.hashCode = result
    }
    return result
  }

  /**
   * An empty list is left out entirely, giving FirmwareVersions{}.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    if (versions.isNotEmpty()) result += """versions=$versions"""
    return result.joinToString(prefix = "FirmwareVersions{", separator = ", ", postfix = "}")
  }

  fun copy(versions: List<FirmwareVersionInfo> = this.versions, unknownFields: ByteString =
      this.unknownFields): FirmwareVersions = FirmwareVersions(versions, unknownFields)

  class Builder : Message.Builder<FirmwareVersions, Builder>() {
    @JvmField
    var versions: List<FirmwareVersionInfo> = listOf()

    override fun build(): FirmwareVersions = FirmwareVersions(
      versions = versions,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<FirmwareVersions> = object : ProtoAdapter<FirmwareVersions>(
      FieldEncoding.LENGTH_DELIMITED,
      FirmwareVersions::class,
      "type.googleapis.com/insta360.messages.FirmwareVersions",
      PROTO_3,
      null,
      "commands/get_firmware_versions.proto"
    ) {
      // The repeated adapter sums one tagged, length-prefixed record per element. An empty list
      // adds 0, so an empty message with no unknown bytes has size 0.
      override fun encodedSize(`value`: FirmwareVersions): Int {
        var size = value.unknownFields.size
        size += FirmwareVersionInfo.ADAPTER.asRepeated().encodedSizeWithTag(1, value.versions)
        return size
      }

      // Each entry is written as a separate tag-1 record in list order, followed by the unknown
      // bytes.
      override fun encode(writer: ProtoWriter, `value`: FirmwareVersions) {
        FirmwareVersionInfo.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.versions)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer emits everything in the opposite order of the forward writer.
      override fun encode(writer: ReverseProtoWriter, `value`: FirmwareVersions) {
        // Unknown bytes go first here so that the back-to-front writer places them after the
        // entries, matching the forward encode.
        writer.writeBytes(value.unknownFields)
        FirmwareVersionInfo.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.versions)
      }

      // Every tag-1 record appends one decoded entry, so input order and duplicates are kept, and
      // input without tag 1 yields an empty list.
      override fun decode(reader: ProtoReader): FirmwareVersions {
        val versions = mutableListOf<FirmwareVersionInfo>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> versions.add(FirmwareVersionInfo.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return FirmwareVersions(
          versions = versions,
          unknownFields = unknownFields
        )
      }

      // redactElements runs FirmwareVersionInfo's redact on each entry, so the entries' own
      // unknown bytes are cleared along with this message's.
      override fun redact(`value`: FirmwareVersions): FirmwareVersions = value.copy(
        versions = value.versions.redactElements(FirmwareVersionInfo.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
