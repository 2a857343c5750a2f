/*
 * Defines an immutable proto3 message, handled by the Wire runtime, that holds one tracking
 * sample: a timestamp, three enum states, an optional nested composition parameter, and a set of
 * float and boolean target values. The companion ADAPTER does all binary work: encodedSize and
 * both encode methods skip every field still at its default, and decode rebuilds an instance from
 * a ProtoReader while keeping unrecognised tags and unknown enum numbers as unknown fields.
 * Builder and newBuilder convert between the message and a mutable form, and copy changes single
 * fields. equals and hashCode cover every field plus the retained unknown bytes, and the hash is
 * cached after first use.
 */
package insta360.messages.fc.extra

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
 * Each constructor property has a WireField annotation with OMIT_IDENTITY, so a field equal to its
 * default (0, 0f, false, the listed enum constant, or null) is absent on the wire and reads back
 * as that default. The tag numbers 1 to 13 in these annotations must stay in step with the literal
 * tags used in the adapter below. unknownFields holds the bytes of tags this class does not know,
 * so they survive a decode followed by a re-encode.
 */
class TrackInfo(
    @field:WireField(schemaIndex = 0, tag = 1, label = WireField.Label.OMIT_IDENTITY, adapter = "com.squareup.wire.ProtoAdapter#UINT64")
    @JvmField
    val timestamp: Long = 0L,

    @field:WireField(schemaIndex = 1, tag = 2, label = WireField.Label.OMIT_IDENTITY, jsonName = "trackingState", adapter = "insta360.messages.fc.extra.TrackingState#ADAPTER")
    @JvmField
    val tracking_state: TrackingState = TrackingState.SUCCESS,

    @field:WireField(schemaIndex = 2, tag = 3, label = WireField.Label.OMIT_IDENTITY, jsonName = "compositionParam", adapter = "insta360.messages.fc.extra.FollowCompositionParam#ADAPTER")
    @JvmField
    val composition_param: FollowCompositionParam? = null,

    @field:WireField(schemaIndex = 3, tag = 4, label = WireField.Label.OMIT_IDENTITY, jsonName = "camMoverType", adapter = "insta360.messages.fc.extra.FollowCamMoverType#ADAPTER")
    @JvmField
    val cam_mover_type: FollowCamMoverType = FollowCamMoverType.NO_MOVE,

    @field:WireField(schemaIndex = 4, tag = 5, label = WireField.Label.OMIT_IDENTITY, jsonName = "targetCategory", adapter = "insta360.messages.fc.extra.TrackingTargetCategory#ADAPTER")
    @JvmField
    val target_category: TrackingTargetCategory = TrackingTargetCategory.UNKNOWN,

    @field:WireField(schemaIndex = 5, tag = 6, label = WireField.Label.OMIT_IDENTITY, jsonName = "targetDepth", adapter = "com.squareup.wire.ProtoAdapter#FLOAT")
    @JvmField
    val target_depth: Float = 0f,

    @field:WireField(schemaIndex = 6, tag = 7, label = WireField.Label.OMIT_IDENTITY, jsonName = "targetVx", adapter = "com.squareup.wire.ProtoAdapter#FLOAT")
    @JvmField
    val target_vx: Float = 0f,

    @field:WireField(schemaIndex = 7, tag = 8, label = WireField.Label.OMIT_IDENTITY, jsonName = "targetVy", adapter = "com.squareup.wire.ProtoAdapter#FLOAT")
    @JvmField
    val target_vy: Float = 0f,

    @field:WireField(schemaIndex = 8, tag = 9, label = WireField.Label.OMIT_IDENTITY, jsonName = "targetVz", adapter = "com.squareup.wire.ProtoAdapter#FLOAT")
    @JvmField
    val target_vz: Float = 0f,

    @field:WireField(schemaIndex = 9, tag = 10, label = WireField.Label.OMIT_IDENTITY, jsonName = "targetVelValid", adapter = "com.squareup.wire.ProtoAdapter#BOOL")
    @JvmField
    val target_vel_valid: Boolean = false,

    @field:WireField(schemaIndex = 10, tag = 11, label = WireField.Label.OMIT_IDENTITY, jsonName = "nedX", adapter = "com.squareup.wire.ProtoAdapter#FLOAT")
    @JvmField
    val ned_x: Float = 0f,

    @field:WireField(schemaIndex = 11, tag = 12, label = WireField.Label.OMIT_IDENTITY, jsonName = "nedY", adapter = "com.squareup.wire.ProtoAdapter#FLOAT")
    @JvmField
    val ned_y: Float = 0f,

    @field:WireField(schemaIndex = 12, tag = 13, label = WireField.Label.OMIT_IDENTITY, jsonName = "nedZ", adapter = "com.squareup.wire.ProtoAdapter#FLOAT")
    @JvmField
    val ned_z: Float = 0f,

    unknownFields: ByteString = ByteString.EMPTY,
) : Message<TrackInfo, TrackInfo.Builder>(ADAPTER, unknownFields) {
    // Works like a data class copy: every argument defaults to this instance's value, so
    // copy(target_vx = 1.5f) returns a new message that differs only in that field and keeps the
    // same unknownFields. The receiver itself is never changed.
    fun copy(
        timestamp: Long = this.timestamp,
        tracking_state: TrackingState = this.tracking_state,
        composition_param: FollowCompositionParam? = this.composition_param,
        cam_mover_type: FollowCamMoverType = this.cam_mover_type,
        target_category: TrackingTargetCategory = this.target_category,
        target_depth: Float = this.target_depth,
        target_vx: Float = this.target_vx,
        target_vy: Float = this.target_vy,
        target_vz: Float = this.target_vz,
        target_vel_valid: Boolean = this.target_vel_valid,
        ned_x: Float = this.ned_x,
        ned_y: Float = this.ned_y,
        ned_z: Float = this.ned_z,
        unknownFields: ByteString = this.unknownFields,
    ): TrackInfo = TrackInfo(
        timestamp, tracking_state, composition_param, cam_mover_type, target_category, target_depth,
        target_vx, target_vy, target_vz, target_vel_valid, ned_x, ned_y, ned_z, unknownFields
    )

    // Compares unknownFields before any declared field, so two messages with identical known
    // values but different retained unknown bytes are unequal. composition_param is compared with
    // its own equals, and null matches only null.
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is TrackInfo) return false
        if (unknownFields != other.unknownFields) return false
        if (timestamp != other.timestamp) return false
        if (tracking_state != other.tracking_state) return false
        if (composition_param != other.composition_param) return false
        if (cam_mover_type != other.cam_mover_type) return false
        if (target_category != other.target_category) return false
        if (target_depth != other.target_depth) return false
        if (target_vx != other.target_vx) return false
        if (target_vy != other.target_vy) return false
        if (target_vz != other.target_vz) return false
        if (target_vel_valid != other.target_vel_valid) return false
        if (ned_x != other.ned_x) return false
        if (ned_y != other.ned_y) return false
        if (ned_z != other.ned_z) return false
        return true
    }

    // Uses the cached hashCode field from the Message base class, where 0 means the hash has not
    // been computed yet. The first call folds each field into result by multiplying by 37 and
    // adding that field's hash, with a null composition_param adding 0, and then stores the
    // result. Because every field is read-only, the cached value stays valid. If the folded value
    // happens to be 0, it is recomputed on each call and gives the same answer.
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + timestamp.hashCode()
            result = result * 37 + tracking_state.hashCode()
            result = result * 37 + (composition_param?.hashCode() ?: 0)
            result = result * 37 + cam_mover_type.hashCode()
            result = result * 37 + target_category.hashCode()
            result = result * 37 + target_depth.hashCode()
            result = result * 37 + target_vx.hashCode()
            result = result * 37 + target_vy.hashCode()
            result = result * 37 + target_vz.hashCode()
            result = result * 37 + target_vel_valid.hashCode()
            result = result * 37 + ned_x.hashCode()
            result = result * 37 + ned_y.hashCode()
            result = result * 37 + ned_z.hashCode()
            hashCode = result
        }
        return result
    }

    // Copies each field into a fresh Builder under its camelCase name and appends the retained
    // unknown bytes, so newBuilder().build() yields a message equal to this one. Later changes to
    // the builder do not touch this instance.
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.timestamp = timestamp
        builder.trackingState = tracking_state
        builder.compositionParam = composition_param
        builder.camMoverType = cam_mover_type
        builder.targetCategory = target_category
        builder.targetDepth = target_depth
        builder.targetVx = target_vx
        builder.targetVy = target_vy
        builder.targetVz = target_vz
        builder.targetVelValid = target_vel_valid
        builder.nedX = ned_x
        builder.nedY = ned_y
        builder.nedZ = ned_z
        builder.addUnknownFields(unknownFields)
        return builder
    }

    // Lists every field in declaration order and leaves out composition_param only when it is
    // null; fields at their default values are still printed, and unknown fields never appear. For
    // a default instance, the output begins "TrackInfo{timestamp=0, tracking_state=SUCCESS,
    // cam_mover_type=NO_MOVE" and ends with "ned_z=0.0}".
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "timestamp=$timestamp"
        result += "tracking_state=$tracking_state"
        if (composition_param != null) result += "composition_param=$composition_param"
        result += "cam_mover_type=$cam_mover_type"
        result += "target_category=$target_category"
        result += "target_depth=$target_depth"
        result += "target_vx=$target_vx"
        result += "target_vy=$target_vy"
        result += "target_vz=$target_vz"
        result += "target_vel_valid=$target_vel_valid"
        result += "ned_x=$ned_x"
        result += "ned_y=$ned_y"
        result += "ned_z=$ned_z"
        return result.joinToString(prefix = "TrackInfo{", separator = ", ", postfix = "}")
    }

    // Mutable counterpart with camelCase field names and the same defaults as the constructor, so
    // Builder().build() equals TrackInfo(). Unknown bytes are gathered through the base Builder
    // and read back by buildUnknownFields in build.
    class Builder : Message.Builder<TrackInfo, Builder>() {
        @JvmField
        var timestamp: Long = 0L

        /**
         * SUCCESS is the default here and in the constructor, and it is the value the adapter
         * treats as absent for tag 2.
         */
        @JvmField
        var trackingState: TrackingState = TrackingState.SUCCESS

        /**
         * Null means no composition parameter; build passes it through unchanged, and the adapter
         * then writes no tag 3.
         */
        @JvmField
        var compositionParam: FollowCompositionParam? = null

        @JvmField
        var camMoverType: FollowCamMoverType = FollowCamMoverType.NO_MOVE

        @JvmField
        var targetCategory: TrackingTargetCategory = TrackingTargetCategory.UNKNOWN

        @JvmField
        var targetDepth: Float = 0f

        @JvmField
        var targetVx: Float = 0f

        @JvmField
        var targetVy: Float = 0f

        @JvmField
        var targetVz: Float = 0f

        @JvmField
        var targetVelValid: Boolean = false

        /**
         * nedX, nedY and nedZ map to ned_x, ned_y and ned_z in build and newBuilder; no range
         * check is applied to them.
         */
        @JvmField
        var nedX: Float = 0f

        @JvmField
        var nedY: Float = 0f

        @JvmField
        var nedZ: Float = 0f

        /**
         * Each call creates a new TrackInfo from the builder's current field values, so one
         * builder can produce several messages.
         */
        override fun build(): TrackInfo = TrackInfo(
            timestamp = timestamp,
            tracking_state = trackingState,
            composition_param = compositionParam,
            cam_mover_type = camMoverType,
            target_category = targetCategory,
            target_depth = targetDepth,
            target_vx = targetVx,
            target_vy = targetVy,
            target_vz = targetVz,
            target_vel_valid = targetVelValid,
            ned_x = nedX,
            ned_y = nedY,
            ned_z = nedZ,
            unknownFields = buildUnknownFields(),
        )
    }

    companion object {
        /**
         * A single shared adapter serves this type everywhere. LENGTH_DELIMITED is how the message
         * is framed when it sits inside another message. The type URL, PROTO_3 syntax and source
         * file name are descriptive metadata, and the null argument means the message has no
         * identity value.
         */
        @JvmField
        val ADAPTER: com.squareup.wire.ProtoAdapter<TrackInfo> = object : com.squareup.wire.ProtoAdapter<TrackInfo>(
            FieldEncoding.LENGTH_DELIMITED,
            TrackInfo::class,
            "type.googleapis.com/insta360.messages.fc.extra.TrackInfo",
            Syntax.PROTO_3,
            null,
            "flight_extra.proto"
        ) {
            // Must match exactly the bytes the encode methods write, because a forward writer uses
            // this count as the length prefix when the message is nested, so it applies the same
            // default checks. Worked example: with timestamp = 300 and everything else default,
            // the result is one key byte plus a two-byte varint, 3 bytes in all. Each non-zero
            // float adds 5 (one key byte plus four fixed bytes), and target_vel_valid = true adds
            // 2. A negative timestamp is treated as a large unsigned value and takes a ten-byte
            // varint. The float checks use equals(0f), which tells -0f apart from 0f, so -0f
            // counts as set.
            override fun encodedSize(info: TrackInfo): Int {
                var size = info.unknownFields.size
                if (info.timestamp != 0L) size += com.squareup.wire.ProtoAdapter.UINT64.encodedSizeWithTag(1, info.timestamp)
                if (info.tracking_state != TrackingState.SUCCESS) size += TrackingState.ADAPTER.encodedSizeWithTag(2, info.tracking_state)
                if (info.composition_param != null) size += FollowCompositionParam.ADAPTER.encodedSizeWithTag(3, info.composition_param)
                if (info.cam_mover_type != FollowCamMoverType.NO_MOVE) size += FollowCamMoverType.ADAPTER.encodedSizeWithTag(4, info.cam_mover_type)
                if (info.target_category != TrackingTargetCategory.UNKNOWN) size += TrackingTargetCategory.ADAPTER.encodedSizeWithTag(5, info.target_category)
                if (!info.target_depth.equals(0f)) size += com.squareup.wire.ProtoAdapter.FLOAT.encodedSizeWithTag(6, info.target_depth)
                if (!info.target_vx.equals(0f)) size += com.squareup.wire.ProtoAdapter.FLOAT.encodedSizeWithTag(7, info.target_vx)
                if (!info.target_vy.equals(0f)) size += com.squareup.wire.ProtoAdapter.FLOAT.encodedSizeWithTag(8, info.target_vy)
                if (!info.target_vz.equals(0f)) size += com.squareup.wire.ProtoAdapter.FLOAT.encodedSizeWithTag(9, info.target_vz)
                if (info.target_vel_valid) size += com.squareup.wire.ProtoAdapter.BOOL.encodedSizeWithTag(10, info.target_vel_valid)
                if (!info.ned_x.equals(0f)) size += com.squareup.wire.ProtoAdapter.FLOAT.encodedSizeWithTag(11, info.ned_x)
                if (!info.ned_y.equals(0f)) size += com.squareup.wire.ProtoAdapter.FLOAT.encodedSizeWithTag(12, info.ned_y)
                if (!info.ned_z.equals(0f)) size += com.squareup.wire.ProtoAdapter.FLOAT.encodedSizeWithTag(13, info.ned_z)
                return size
            }

            // The reverse writer gets unknown fields first, then the fields from the highest tag down.
            override fun encode(writer: ReverseProtoWriter, info: TrackInfo) {
                // Writing the unknown bytes first places them at the very end of the output, so
                // this encoder produces the same byte sequence as the forward one: known fields in
                // ascending tag order, then the unknown fields.
                writer.writeBytes(info.unknownFields)
                if (!info.ned_z.equals(0f)) com.squareup.wire.ProtoAdapter.FLOAT.encodeWithTag(writer, 13, info.ned_z)
                if (!info.ned_y.equals(0f)) com.squareup.wire.ProtoAdapter.FLOAT.encodeWithTag(writer, 12, info.ned_y)
                if (!info.ned_x.equals(0f)) com.squareup.wire.ProtoAdapter.FLOAT.encodeWithTag(writer, 11, info.ned_x)
                if (info.target_vel_valid) com.squareup.wire.ProtoAdapter.BOOL.encodeWithTag(writer, 10, info.target_vel_valid)
                if (!info.target_vz.equals(0f)) com.squareup.wire.ProtoAdapter.FLOAT.encodeWithTag(writer, 9, info.target_vz)
                if (!info.target_vy.equals(0f)) com.squareup.wire.ProtoAdapter.FLOAT.encodeWithTag(writer, 8, info.target_vy)
                if (!info.target_vx.equals(0f)) com.squareup.wire.ProtoAdapter.FLOAT.encodeWithTag(writer, 7, info.target_vx)
                if (!info.target_depth.equals(0f)) com.squareup.wire.ProtoAdapter.FLOAT.encodeWithTag(writer, 6, info.target_depth)
                if (info.target_category != TrackingTargetCategory.UNKNOWN) TrackingTargetCategory.ADAPTER.encodeWithTag(writer, 5, info.target_category)
                if (info.cam_mover_type != FollowCamMoverType.NO_MOVE) FollowCamMoverType.ADAPTER.encodeWithTag(writer, 4, info.cam_mover_type)
                if (info.composition_param != null) FollowCompositionParam.ADAPTER.encodeWithTag(writer, 3, info.composition_param)
                if (info.tracking_state != TrackingState.SUCCESS) TrackingState.ADAPTER.encodeWithTag(writer, 2, info.tracking_state)
                if (info.timestamp != 0L) com.squareup.wire.ProtoAdapter.UINT64.encodeWithTag(writer, 1, info.timestamp)
            }

            // The forward encoder writes the set fields in ascending tag order and the retained
            // unknown bytes last, skipping each field at its default exactly as encodedSize does.
            override fun encode(writer: ProtoWriter, info: TrackInfo) {
                if (info.timestamp != 0L) com.squareup.wire.ProtoAdapter.UINT64.encodeWithTag(writer, 1, info.timestamp)
                if (info.tracking_state != TrackingState.SUCCESS) TrackingState.ADAPTER.encodeWithTag(writer, 2, info.tracking_state)
                if (info.composition_param != null) FollowCompositionParam.ADAPTER.encodeWithTag(writer, 3, info.composition_param)
                if (info.cam_mover_type != FollowCamMoverType.NO_MOVE) FollowCamMoverType.ADAPTER.encodeWithTag(writer, 4, info.cam_mover_type)
                if (info.target_category != TrackingTargetCategory.UNKNOWN) TrackingTargetCategory.ADAPTER.encodeWithTag(writer, 5, info.target_category)
                if (!info.target_depth.equals(0f)) com.squareup.wire.ProtoAdapter.FLOAT.encodeWithTag(writer, 6, info.target_depth)
                if (!info.target_vx.equals(0f)) com.squareup.wire.ProtoAdapter.FLOAT.encodeWithTag(writer, 7, info.target_vx)
                if (!info.target_vy.equals(0f)) com.squareup.wire.ProtoAdapter.FLOAT.encodeWithTag(writer, 8, info.target_vy)
                if (!info.target_vz.equals(0f)) com.squareup.wire.ProtoAdapter.FLOAT.encodeWithTag(writer, 9, info.target_vz)
                if (info.target_vel_valid) com.squareup.wire.ProtoAdapter.BOOL.encodeWithTag(writer, 10, info.target_vel_valid)
                if (!info.ned_x.equals(0f)) com.squareup.wire.ProtoAdapter.FLOAT.encodeWithTag(writer, 11, info.ned_x)
                if (!info.ned_y.equals(0f)) com.squareup.wire.ProtoAdapter.FLOAT.encodeWithTag(writer, 12, info.ned_y)
                if (!info.ned_z.equals(0f)) com.squareup.wire.ProtoAdapter.FLOAT.encodeWithTag(writer, 13, info.ned_z)
                writer.writeBytes(info.unknownFields)
            }

            // The locals start at the proto3 defaults, so a field whose tag never appears keeps
            // its default. The three enum locals are typed Any and cast back when the message is
            // built. Only a default or an adapter result is ever stored in them, so the casts
            // hold.
            override fun decode(reader: ProtoReader): TrackInfo {
                var timestamp = 0L
                var trackingState: Any = TrackingState.SUCCESS
                var compositionParam: FollowCompositionParam? = null
                var camMoverType: Any = FollowCamMoverType.NO_MOVE
                var targetCategory: Any = TrackingTargetCategory.UNKNOWN
                var targetDepth = 0f
                var targetVx = 0f
                var targetVy = 0f
                var targetVz = 0f
                var targetVelValid = false
                var nedX = 0f
                var nedY = 0f
                var nedZ = 0f

                // beginMessage returns a token that is later passed to
                // endMessageAndGetUnknownFields, and nextTag returns -1 once this message's bytes
                // are exhausted. When a tag repeats, the later value overwrites the earlier one,
                // including tag 3, whose nested message is replaced rather than merged.
                val token = reader.beginMessage()
                while (true) {
                    // Tags outside 1 to 13 go to readUnknownField, which keeps their bytes for
                    // unknownFields instead of failing the decode.
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        // UINT64 values above Long.MAX_VALUE arrive here as negative Longs; no
                        // range check is made.
                        1 -> timestamp = com.squareup.wire.ProtoAdapter.UINT64.decode(reader)
                        2 -> {
                            try {
                                trackingState = TrackingState.ADAPTER.decode(reader)
                            } catch (e: com.squareup.wire.ProtoAdapter.EnumConstantNotFoundException) {
                                // An enum number with no matching constant is not treated as an
                                // error: the field keeps its default, and the raw number is stored
                                // as a varint unknown field under this tag, so a later encode
                                // writes it back out. Tags 4 and 5 below follow the same pattern.
                                reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                            }
                        }
                        3 -> compositionParam = FollowCompositionParam.ADAPTER.decode(reader)
                        4 -> {
                            try {
                                camMoverType = FollowCamMoverType.ADAPTER.decode(reader)
                            } catch (e: com.squareup.wire.ProtoAdapter.EnumConstantNotFoundException) {
                                reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                            }
                        }
                        5 -> {
                            try {
                                targetCategory = TrackingTargetCategory.ADAPTER.decode(reader)
                            } catch (e: com.squareup.wire.ProtoAdapter.EnumConstantNotFoundException) {
                                reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                            }
                        }
                        6 -> targetDepth = com.squareup.wire.ProtoAdapter.FLOAT.decode(reader)
                        7 -> targetVx = com.squareup.wire.ProtoAdapter.FLOAT.decode(reader)
                        8 -> targetVy = com.squareup.wire.ProtoAdapter.FLOAT.decode(reader)
                        9 -> targetVz = com.squareup.wire.ProtoAdapter.FLOAT.decode(reader)
                        10 -> targetVelValid = com.squareup.wire.ProtoAdapter.BOOL.decode(reader)
                        11 -> nedX = com.squareup.wire.ProtoAdapter.FLOAT.decode(reader)
                        12 -> nedY = com.squareup.wire.ProtoAdapter.FLOAT.decode(reader)
                        13 -> nedZ = com.squareup.wire.ProtoAdapter.FLOAT.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // The unknown fields returned here include both the skipped tags and the enum
                // numbers added in the catch blocks above.
                return TrackInfo(
                    timestamp = timestamp,
                    tracking_state = trackingState as TrackingState,
                    composition_param = compositionParam,
                    cam_mover_type = camMoverType as FollowCamMoverType,
                    target_category = targetCategory as TrackingTargetCategory,
                    target_depth = targetDepth,
                    target_vx = targetVx,
                    target_vy = targetVy,
                    target_vz = targetVz,
                    target_vel_valid = targetVelValid,
                    ned_x = nedX,
                    ned_y = nedY,
                    ned_z = nedZ,
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            // Keeps every scalar and enum field, since none of them is marked redacted in its
            // annotation. The nested composition parameter is redacted through its own adapter
            // when present, and all unknown bytes are dropped.
            override fun redact(info: TrackInfo): TrackInfo = info.copy(
                composition_param = info.composition_param?.let { FollowCompositionParam.ADAPTER.redact(it) },
                unknownFields = ByteString.EMPTY
            )
        }
        /**
         * Fixed version identifier that Java serialization uses for this class.
         */
        private const val serialVersionUID: Long = 0L
    }
}
