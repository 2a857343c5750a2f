/*
 * Defines a proto3 request message with seven scalar fields (four strings, one unsigned 64-bit and
 * three 32-bit ints) plus any unknown field bytes, and converts it to and from the protobuf wire
 * format with Wire. Instances are immutable: changes go through copy(), or through newBuilder()
 * followed by Builder.build(). The companion ADAPTER does all encoding, decoding, size calculation
 * and redaction, and it skips any field that holds its default value. equals, hashCode and
 * toString all work from the same seven fields plus unknownFields.
 */
package insta360.messages.fc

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
 * Every field is OMIT_IDENTITY, so an empty string or zero is never written. On decode, a missing
 * field comes back as that same default, so a receiver cannot tell "absent" from "set to default".
 */
class BeaconEnterUpgradeModeReq(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  public val md5: String = "",
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    jsonName = "totalSize",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  @JvmField
  public val total_size: Long = 0L,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2,
  )
  @JvmField
  public val name: String = "",
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 3,
  )
  @JvmField
  public val version: String = "",
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    jsonName = "pageSize",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 4,
  )
  @JvmField
  public val page_size: Int = 0,
  @field:WireField(
    tag = 6,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    jsonName = "needResume",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 5,
  )
  @JvmField
  public val need_resume: Int = 0,
  @field:WireField(
    tag = 7,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    jsonName = "resumeSeq",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 6,
  )
  @JvmField
  public val resume_seq: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<BeaconEnterUpgradeModeReq, BeaconEnterUpgradeModeReq.Builder>(ADAPTER, unknownFields)
    {
  // Copies all seven fields and the retained unknown bytes, so build() on an untouched builder
  // returns a message equal to this one.
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.md5 = md5
    builder.total_size = total_size
    builder.name = name
    builder.version = version
    builder.page_size = page_size
    builder.need_resume = need_resume
    builder.resume_seq = resume_seq
    builder.addUnknownFields(unknownFields)
    return builder
  }

  // Unknown bytes are part of equality. Two messages with identical known fields but different
  // retained unknown fields are not equal.
  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is BeaconEnterUpgradeModeReq) return false
    if (unknownFields != other.unknownFields) return false
    if (md5 != other.md5) return false
    if (total_size != other.total_size) return false
    if (name != other.name) return false
    if (version != other.version) return false
    if (page_size != other.page_size) return false
    if (need_resume != other.need_resume) return false
    if (resume_seq != other.resume_seq) return false
    return true
  }

  // The result is cached in the inherited hashCode field, with 0 meaning "not yet computed". A
  // message whose hash really is 0 therefore recomputes it on every call.
  public override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + md5.hashCode()
      result = result * 37 + total_size.hashCode()
      result = result * 37 + name.hashCode()
      result = result * 37 + version.hashCode()
      result = result * 37 + page_size.hashCode()
      result = result * 37 + need_resume.hashCode()
      result = result * 37 + resume_seq.hashCode()
      hashCode = result
    }
    return result
  }

  // Strings go through sanitize while numbers print raw. Unknown fields are left out, so two
  // unequal messages can print the same.
  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """md5=${sanitize(md5)}"""
    result += """total_size=$total_size"""
    result += """name=${sanitize(name)}"""
    result += """version=${sanitize(version)}"""
    result += """page_size=$page_size"""
    result += """need_resume=$need_resume"""
    result += """resume_seq=$resume_seq"""
    return result.joinToString(prefix = "BeaconEnterUpgradeModeReq{", separator = ", ", postfix =
        "}")
  }

  // Arguments are passed to the constructor by position. The parameter order must match the
  // constructor exactly, because name/version and the three Int fields share types, and a swap
  // would still compile.
  public fun copy(
    md5: String = this.md5,
    totalSize: Long = this.total_size,
    name: String = this.name,
    version: String = this.version,
    pageSize: Int = this.page_size,
    needResume: Int = this.need_resume,
    resumeSeq: Int = this.resume_seq,
    unknownFields: ByteString = this.unknownFields,
  ): BeaconEnterUpgradeModeReq = BeaconEnterUpgradeModeReq(md5, totalSize, name, version, pageSize,
      needResume, resumeSeq, unknownFields)

  // Mutable counterpart of the message, with the same defaults as the constructor. Fields are
  // public and can be set in any order before build().
  public class Builder : Message.Builder<BeaconEnterUpgradeModeReq, Builder>() {
    @JvmField
    public var md5: String = ""

    @JvmField
    public var total_size: Long = 0L

    @JvmField
    public var name: String = ""

    @JvmField
    public var version: String = ""

    @JvmField
    public var page_size: Int = 0

    @JvmField
    public var need_resume: Int = 0

    @JvmField
    public var resume_seq: Int = 0

    // buildUnknownFields() attaches whatever bytes were added with addUnknownFields, such as those
    // copied in by newBuilder().
    public override fun build(): BeaconEnterUpgradeModeReq = BeaconEnterUpgradeModeReq(
      md5 = md5,
      total_size = total_size,
      name = name,
      version = version,
      page_size = page_size,
      need_resume = need_resume,
      resume_seq = resume_seq,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    /**
     * Length-delimited proto3 adapter, registered under its type URL and the source name
     * "ota.proto". Every encoding and decoding path for this message goes through this object.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<BeaconEnterUpgradeModeReq> =
        object : ProtoAdapter<BeaconEnterUpgradeModeReq>(
      FieldEncoding.LENGTH_DELIMITED, 
      BeaconEnterUpgradeModeReq::class, 
      "type.googleapis.com/insta360.messages.fc.BeaconEnterUpgradeModeReq", 
      Syntax.PROTO_3, 
      null, 
      "ota.proto"
    ) {
      // The skip conditions must match encode() exactly, or the declared length will disagree with
      // the bytes written. Example: page_size = 4096 costs 1 tag byte plus 2 varint bytes, which
      // is 3. A negative INT32 is sign-extended, so it costs 10 varint bytes plus the tag.
      public override fun encodedSize(`value`: BeaconEnterUpgradeModeReq): Int {
        var size = value.unknownFields.size
        if (value.md5 != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.md5)
        if (value.total_size != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(2,
            value.total_size)
        if (value.name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.name)
        if (value.version != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.version)
        if (value.page_size != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(5, value.page_size)
        if (value.need_resume != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(6,
            value.need_resume)
        if (value.resume_seq != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(7,
            value.resume_seq)
        return size
      }

      // Writes known fields in ascending tag order and appends the retained unknown bytes last.
      public override fun encode(writer: ProtoWriter, `value`: BeaconEnterUpgradeModeReq) {
        if (value.md5 != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.md5)
        if (value.total_size != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2, value.total_size)
        if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.name)
        if (value.version != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.version)
        if (value.page_size != 0) ProtoAdapter.INT32.encodeWithTag(writer, 5, value.page_size)
        if (value.need_resume != 0) ProtoAdapter.INT32.encodeWithTag(writer, 6, value.need_resume)
        if (value.resume_seq != 0) ProtoAdapter.INT32.encodeWithTag(writer, 7, value.resume_seq)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer builds output from the end backwards. Writing unknown bytes first and
      // the tags from 7 down to 1 produces the same byte order as the forward encode().
      public override fun encode(writer: ReverseProtoWriter, `value`: BeaconEnterUpgradeModeReq) {
        writer.writeBytes(value.unknownFields)
        if (value.resume_seq != 0) ProtoAdapter.INT32.encodeWithTag(writer, 7, value.resume_seq)
        if (value.need_resume != 0) ProtoAdapter.INT32.encodeWithTag(writer, 6, value.need_resume)
        if (value.page_size != 0) ProtoAdapter.INT32.encodeWithTag(writer, 5, value.page_size)
        if (value.version != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.version)
        if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.name)
        if (value.total_size != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2, value.total_size)
        if (value.md5 != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.md5)
      }

      // Starts every field at its default so that absent tags decode as defaults. If a tag appears
      // more than once, the last value read wins.
      public override fun decode(reader: ProtoReader): BeaconEnterUpgradeModeReq {
        val token = reader.beginMessage()
        var md5 = ""
        var totalSize = 0L
        var name = ""
        var version = ""
        var pageSize = 0
        var needResume = 0
        var resumeSeq = 0
        while (true) {
          val tag = reader.nextTag()
          // nextTag() returns -1 at the end of this message's bounds, which ends the loop.
          if (tag == -1) break
          when (tag) {
            1 -> md5 = ProtoAdapter.STRING.decode(reader)
            2 -> totalSize = ProtoAdapter.UINT64.decode(reader)
            3 -> name = ProtoAdapter.STRING.decode(reader)
            4 -> version = ProtoAdapter.STRING.decode(reader)
            5 -> pageSize = ProtoAdapter.INT32.decode(reader)
            6 -> needResume = ProtoAdapter.INT32.decode(reader)
            7 -> resumeSeq = ProtoAdapter.INT32.decode(reader)
            else -> 
                reader.readUnknownField(tag)
          }
        }
        // Must be paired with the token from beginMessage(). It returns the bytes of every tag the
        // when-branch did not recognise, so they survive a re-encode.
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return BeaconEnterUpgradeModeReq(
          md5 = md5,
          total_size = totalSize,
          name = name,
          version = version,
          page_size = pageSize,
          need_resume = needResume,
          resume_seq = resumeSeq,
          unknownFields = unknownFields
        )
      }

      // No field is marked as redacted, so every known value is kept and only the unknown bytes
      // are dropped.
      public override fun redact(`value`: BeaconEnterUpgradeModeReq): BeaconEnterUpgradeModeReq =
          value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
