/*
 * Pairs a string version with an int32 devType in one response message and converts it to and from
 * protobuf bytes through the companion ADAPTER. Decoding accepts the two tags in any order and
 * keeps any other tag as unknown bytes. Encoding writes version, then devType, then the unknown
 * bytes, and leaves out each field that holds its default ("" or 0). Builder mirrors both fields
 * for mutable construction, and newBuilder and copy carry the unknown bytes across.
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

class BeaconGetVersionRsp(
  @WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  val version: String = "",
  @WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1
  )
  @JvmField
  val devType: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<BeaconGetVersionRsp, BeaconGetVersionRsp.Builder>(ADAPTER, unknownFields) {
  /**
   * Both fields and the unknown bytes go into the new Builder, so build() on it without changes
   * returns an equal message.
   */
  override fun newBuilder(): Builder = Builder().apply {
    version = this@BeaconGetVersionRsp.version
    devType = this@BeaconGetVersionRsp.devType
    addUnknownFields(unknownFields)
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is BeaconGetVersionRsp) return false
    // All three parts must match: same unknown bytes, same version text and same devType.
    if (unknownFields != other.unknownFields) return false
    if (version != other.version) return false
    if (devType != other.devType) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Fields are folded in a fixed order: unknown bytes, then version, then devType. With h for
      // the unknown bytes, v for version's hash and devType 2, the result is (h * 37 + v) * 37 +
      // 2.
      result =	result * 37 + version.hashCode()
      result =	result * 37 + devType.hashCode()
      // The cache is reused only while it is non-zero, so a computed 0 is recomputed next time.
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // version is passed through sanitize, while devType is printed as a plain number.
    result += """version=${sanitize(version)}"""
    result += """devType=$devType"""
    return result.joinToString(prefix = "BeaconGetVersionRsp{", separator = ", ", postfix = "}")
  }

  fun copy(
    version: String = this.version,
    devType: Int = this.devType,
    unknownFields: ByteString = this.unknownFields
  ): BeaconGetVersionRsp = BeaconGetVersionRsp(version, devType, unknownFields)

  class Builder : Message.Builder<BeaconGetVersionRsp, Builder>() {
    @JvmField
    var version: String = ""

    @JvmField
    var devType: Int = 0

    override fun build(): BeaconGetVersionRsp = BeaconGetVersionRsp(
      version,
      devType,
      buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<BeaconGetVersionRsp> = object :
        ProtoAdapter<BeaconGetVersionRsp>(
      FieldEncoding.LENGTH_DELIMITED, 
      BeaconGetVersionRsp::class,
      "type.googleapis.com/insta360.messages.fc.BeaconGetVersionRsp",
      Syntax.PROTO_3,
      null,
      "ota.proto"
    ) {
      override fun encodedSize(value: BeaconGetVersionRsp): Int {
        var size = value.unknownFields.size
        if (value.version != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.version)
        // Tag 2 uses a one-byte key, so devType 2 adds 1 + 1 = 2 bytes, while any negative devType
        // adds 1 + 10 = 11 bytes.
        if (value.devType != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.devType)
        return size
      }

      override fun encode(writer: ProtoWriter, value: BeaconGetVersionRsp) {
        if (value.version != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.version)
        if (value.devType != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.devType)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills from the end, so fields are written last to first. The resulting
      // bytes read version, devType, then the unknown bytes, the same as the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: BeaconGetVersionRsp) {
        writer.writeBytes(value.unknownFields)
        if (value.devType != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.devType)
        if (value.version != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.version)
      }

      override fun decode(reader: ProtoReader): BeaconGetVersionRsp {
        var version: String = ""
        var devType: Int = 0
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          // Each tag is matched on its own, so input with tag 2 before tag 1 decodes the same. A
          // repeated tag keeps its last value.
          when (tag) {
            1 -> version = ProtoAdapter.STRING.decode(reader)
            2 -> devType = ProtoAdapter.INT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // Collects every tag other than 1 and 2 that was kept by readUnknownField during the loop.
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return BeaconGetVersionRsp(
          version = version,
          devType = devType,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are removed; version and devType are kept.
      override fun redact(value: BeaconGetVersionRsp): BeaconGetVersionRsp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
    
    private const val serialVersionUID: Long = 0L
  }
}
