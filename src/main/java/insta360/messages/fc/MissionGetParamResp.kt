/*
 * Defines the proto3 reply to a mission parameter query: a status code, an optional single
 * MissionParam, an optional MissionAllParam, a parameter version and a MissionType. The companion
 * ADAPTER sizes, encodes, decodes and redacts the reply, and it passes the two nested messages and
 * the enum to their own adapters. A field at its default (0, null, 0L or MissionType.NONE) is left
 * off the wire, so after decoding, a scalar or enum field that was absent looks the same as one
 * sent at its default. Builder, newBuilder and copy carry every field plus unknownFields, and
 * equals, hashCode and toString read the same set.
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
import okio.ByteString

class MissionGetParamResp(
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
    tag = 1
  )
  @JvmField
  var status: Int = 0,
  @field:WireField(
    adapter = "insta360.messages.fc.MissionParam#ADAPTER",
    declaredName = "param",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
    tag = 2
  )
  @JvmField
  var param_: MissionParam? = null,
  @field:WireField(
    adapter = "insta360.messages.fc.MissionAllParam#ADAPTER",
    jsonName = "allParam",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2,
    tag = 3
  )
  @JvmField
  var all_param: MissionAllParam? = null,
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    jsonName = "paramVersion",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 3,
    tag = 4
  )
  @JvmField
  var param_version: Long = 0L,
  @field:WireField(
    adapter = "insta360.messages.fc.MissionType#ADAPTER",
    jsonName = "missionType",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 4,
    tag = 5
  )
  @JvmField
  var mission_type: MissionType = MissionType.NONE,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<MissionGetParamResp, MissionGetParamResp.Builder>(MissionGetParamResp.ADAPTER, unknownFields) {
  override fun newBuilder(): MissionGetParamResp.Builder {
    val builder = MissionGetParamResp.Builder()
    builder.status = this.status
    // The builder's field is param while the message's is param_. The declaredName annotation
    // keeps the schema name param for it.
    builder.param = this.param_
    builder.allParam = this.all_param
    builder.paramVersion = this.param_version
    builder.missionType = this.mission_type
    builder.addUnknownFields(this.unknownFields)
    return builder
  }

  /**
   * Nested messages are passed by reference, so the copy and the original share the same
   * MissionParam and MissionAllParam objects.
   */
  fun copy(
    status: Int = this.status,
    param_: MissionParam? = this.param_,
    all_param: MissionAllParam? = this.all_param,
    param_version: Long = this.param_version,
    mission_type: MissionType = this.mission_type,
    unknownFields: ByteString = this.unknownFields
  ): MissionGetParamResp {
    return MissionGetParamResp(status, param_, all_param, param_version, mission_type, unknownFields)
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) {
      return true
    } else if (other !is MissionGetParamResp) {
      return false
    } else {
      val resp = other as MissionGetParamResp
      // Nested messages are compared with their own equals, and two nulls count as equal.
      return this.unknownFields == resp.unknownFields && this.status == resp.status && this.param_ == resp.param_ && this.all_param == resp.all_param && this.param_version == resp.param_version && this.mission_type == resp.mission_type
    }
  }

  override fun hashCode(): Int {
    // The fields are mutable, so the hash is recomputed on every call.
    var result = 0
    // The field order here must stay in step with equals.
    if (result == 0) {
      result = this.unknownFields.hashCode()
      result = result * 37 + this.status.hashCode()
      // A null nested message adds 0 at its step, the same as any nested message whose own
      // hashCode is 0.
      result = result * 37 + (if (this.param_ != null) this.param_.hashCode() else 0)
      result = result * 37 + (if (this.all_param != null) this.all_param.hashCode() else 0)
      // A Long hash XORs its upper and lower 32 bits, so a version of 5L adds 5 at this step.
      result = result * 37 + this.param_version.hashCode()
      result = result * 37 + this.mission_type.hashCode()
      this.hashCode = result
    }

    return result
  }

  override fun toString(): String {
    val result = ArrayList<String>()
    result.add("status=" + this.status)
    // Null nested messages are left out of the text, but status, param_version and mission_type
    // are always listed.
    if (this.param_ != null) {
      result.add("param_=" + this.param_)
    }

    if (this.all_param != null) {
      result.add("all_param=" + this.all_param)
    }

    result.add("param_version=" + this.param_version)
    result.add("mission_type=" + this.mission_type)
    return result.joinToString(", ", "MissionGetParamResp{", "}")
  }

  class Builder : Message.Builder<MissionGetParamResp, MissionGetParamResp.Builder>() {
    @JvmField
    var status: Int = 0
    @JvmField
    var param: MissionParam? = null
    @JvmField
    var allParam: MissionAllParam? = null
    @JvmField
    var paramVersion: Long = 0L
    @JvmField
    var missionType: MissionType = MissionType.NONE
    override fun build(): MissionGetParamResp {
      // The builder's fields start at the same defaults as the constructor's, so building an
      // untouched Builder gives a reply equal to MissionGetParamResp().
      return MissionGetParamResp(status = this.status, param_ = this.param, all_param = this.allParam, param_version = this.paramVersion, mission_type = this.missionType, unknownFields = this.buildUnknownFields())
    }
  }

  companion object {
    private const val serialVersionUID: Long = 0L
    lateinit var ADAPTER: ProtoAdapter<MissionGetParamResp>

    init {
      ADAPTER = object : ProtoAdapter<MissionGetParamResp>(FieldEncoding.LENGTH_DELIMITED, MissionGetParamResp::class, "type.googleapis.com/insta360.messages.fc.MissionGetParamResp", Syntax.PROTO_3, null, "commands/flight_manager.proto") {
        // Each field is counted only when it differs from its default, under the same conditions
        // both encoders test. The size must match the bytes written, because an enclosing
        // message's length prefix is taken from it.
        override fun encodedSize(value: MissionGetParamResp): Int {
          var size = value.unknownFields.size
          if (value.status != 0) {
            // A status of 3 costs 2 bytes (key plus one varint byte). A negative int32 is
            // sign-extended to a 10-byte varint, so -1 costs 11.
            size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.status)
          }

          if (value.param_ != null) {
            // A message field costs its key byte, a length varint and the nested encodedSize. A
            // non-null but empty MissionParam still adds 2 bytes, which is how null and empty stay
            // distinct on the wire.
            size += MissionParam.ADAPTER.encodedSizeWithTag(2, value.param_)
          }

          if (value.all_param != null) {
            size += MissionAllParam.ADAPTER.encodedSizeWithTag(3, value.all_param)
          }

          if (value.param_version != 0L) {
            // UINT64 is held in a signed Long, so values at or above 2^63 show as negative here
            // but still encode as a 10-byte varint.
            size += ProtoAdapter.UINT64.encodedSizeWithTag(4, value.param_version)
          }

          if (value.mission_type != MissionType.NONE) {
            size += MissionType.ADAPTER.encodedSizeWithTag(5, value.mission_type)
          }

          return size
        }

        // The reverse writer takes the unknown fields first and the fields from last to first.
        override fun encode(writer: ReverseProtoWriter, value: MissionGetParamResp) {
          writer.writeBytes(value.unknownFields)
          if (value.mission_type != MissionType.NONE) {
            MissionType.ADAPTER.encodeWithTag(writer, 5, value.mission_type)
          }

          if (value.param_version != 0L) {
            ProtoAdapter.UINT64.encodeWithTag(writer, 4, value.param_version)
          }

          if (value.all_param != null) {
            MissionAllParam.ADAPTER.encodeWithTag(writer, 3, value.all_param)
          }

          if (value.param_ != null) {
            MissionParam.ADAPTER.encodeWithTag(writer, 2, value.param_)
          }

          if (value.status != 0) {
            ProtoAdapter.INT32.encodeWithTag(writer, 1, value.status)
          }
        }

        // Fields are written in ascending tag order, followed by the unknown bytes.
        override fun encode(writer: ProtoWriter, value: MissionGetParamResp) {
          if (value.status != 0) {
            ProtoAdapter.INT32.encodeWithTag(writer, 1, value.status)
          }

          if (value.param_ != null) {
            MissionParam.ADAPTER.encodeWithTag(writer, 2, value.param_)
          }

          if (value.all_param != null) {
            MissionAllParam.ADAPTER.encodeWithTag(writer, 3, value.all_param)
          }

          if (value.param_version != 0L) {
            ProtoAdapter.UINT64.encodeWithTag(writer, 4, value.param_version)
          }

          if (value.mission_type != MissionType.NONE) {
            MissionType.ADAPTER.encodeWithTag(writer, 5, value.mission_type)
          }

          writer.writeBytes(value.unknownFields)
        }

        override fun decode(reader: ProtoReader): MissionGetParamResp {
          // Each local starts at its proto3 default, so a tag missing from the input leaves that
          // default in the result.
          var missionType = MissionType.NONE
          val token = reader.beginMessage()
          var param: MissionParam? = null
          var paramVersion: Long = 0
          var status = 0
          var allParam: MissionAllParam? = null

          while (true) {
            val tag = reader.nextTag()
            if (tag == -1) {
              return MissionGetParamResp(status = status, param_ = param, all_param = allParam, param_version = paramVersion, mission_type = missionType, unknownFields = reader.endMessageAndGetUnknownFields(token))
            }

            when (tag) {
              1 -> status = ProtoAdapter.INT32.decode(reader)!!
              // A repeated tag 2 or 3 replaces the earlier nested message instead of merging into
              // it.
              2 -> param = MissionParam.ADAPTER.decode(reader)
              3 -> allParam = MissionAllParam.ADAPTER.decode(reader)
              4 -> paramVersion = ProtoAdapter.UINT64.decode(reader)!!
              // When the enum number is not recognized, missionType keeps the value from an
              // earlier tag 5, or NONE. The raw number is stored as a varint unknown field, so
              // re-encoding writes it back after the known fields.
              5 -> try {
                missionType = MissionType.ADAPTER.decode(reader)
              } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                // An unrecognized enum value is kept as an unknown field.
                reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
              }

              else -> reader.readUnknownField(tag)
            }
          }
        }

        override fun redact(value: MissionGetParamResp): MissionGetParamResp {
          // Nested messages are redacted by their own adapters. Status, version and mission type
          // pass through unchanged, and unknown bytes are dropped at this level.
          return MissionGetParamResp(status =  value.status, param_ = if (value.param_ != null) MissionParam.ADAPTER.redact(value.param_!!) else null, all_param = if (value.all_param != null) MissionAllParam.ADAPTER.redact(value.all_param!!) else null, param_version =  value.param_version, mission_type = value.mission_type, unknownFields = ByteString.EMPTY)
        }
      }
    }
  }
}
