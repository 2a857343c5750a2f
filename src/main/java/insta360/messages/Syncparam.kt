/*
 * Models a proto3 settings message of thirty-one scalar fields, plus a nested two-field message,
 * with Wire adapters that convert both to protobuf bytes and back. Values are immutable. They
 * change only through copy(), or through newBuilder(), whose builder holds mutable camelCase
 * fields and creates a fresh instance in build(). Each companion ADAPTER writes a field only when
 * it differs from its constructor default, and encodedSize, the forward encode and the reverse
 * encode must test the same conditions so that the size matches the bytes written. Decoding seeds
 * every field with that default and keeps unmapped tags and enum numbers as unknown bytes, which
 * redact drops.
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
 * Immutable settings message. Each constructor parameter pairs a field with a wire tag and an
 * adapter. The tags run from 1 to 18 and then from 22 to 34, while schemaIndex runs from 0 to 30
 * without gaps, so schemaIndex follows declaration order rather than tag number. Tags 19, 20 and
 * 21 have no field, so a peer that sends them has those bytes kept in unknownFields. Every field
 * is OMIT_IDENTITY: a field equal to its constructor default is left off the wire. As a result
 * Syncparam() encodes to zero bytes, and decoding zero bytes gives back a value equal to
 * Syncparam().
 */
class Syncparam(
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.VideoResolution#ADAPTER",
        jsonName = "norVidRes",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    val nor_vid_res: VideoResolution = VideoResolution.RES_3840_1920P30,
    @field:WireField(
        tag = 2,
        adapter = "insta360.messages.VideoResolution#ADAPTER",
        jsonName = "proVidRes",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1
    )
    @JvmField
    val pro_vid_res: VideoResolution = VideoResolution.RES_3840_1920P30,
    @field:WireField(
        tag = 3,
        adapter = "insta360.messages.VideoResolution#ADAPTER",
        jsonName = "lapseVidRes",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2
    )
    @JvmField
    val lapse_vid_res: VideoResolution = VideoResolution.RES_3840_1920P30,
    @field:WireField(
        tag = 4,
        adapter = "insta360.messages.VideoResolution#ADAPTER",
        jsonName = "shiftVidRes",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 3
    )
    @JvmField
    val shift_vid_res: VideoResolution = VideoResolution.RES_3840_1920P30,
    @field:WireField(
        tag = 5,
        adapter = "insta360.messages.VideoResolution#ADAPTER",
        jsonName = "bullVidRes",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 4
    )
    @JvmField
    val bull_vid_res: VideoResolution = VideoResolution.RES_3840_1920P30,
    @field:WireField(
        tag = 6,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        jsonName = "norPhoSize",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 5
    )
    @JvmField
    val nor_pho_size: Int = 0,
    @field:WireField(
        tag = 7,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        jsonName = "hdrPhoSize",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 6
    )
    @JvmField
    val hdr_pho_size: Int = 0,
    @field:WireField(
        tag = 8,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        jsonName = "intPhoSize",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 7
    )
    @JvmField
    val int_pho_size: Int = 0,
    @field:WireField(
        tag = 9,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        jsonName = "starPhoSize",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 8
    )
    @JvmField
    val star_pho_size: Int = 0,
    @field:WireField(
        tag = 10,
        adapter = "insta360.messages.FovType#ADAPTER",
        jsonName = "norVidFov",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 9
    )
    @JvmField
    val nor_vid_fov: FovType = FovType.FOV_WIDE,
    @field:WireField(
        tag = 11,
        adapter = "insta360.messages.FovType#ADAPTER",
        jsonName = "proVidFov",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 10
    )
    @JvmField
    val pro_vid_fov: FovType = FovType.FOV_WIDE,
    @field:WireField(
        tag = 12,
        adapter = "insta360.messages.FovType#ADAPTER",
        jsonName = "lapseVidFov",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 11
    )
    @JvmField
    val lapse_vid_fov: FovType = FovType.FOV_WIDE,
    @field:WireField(
        tag = 13,
        adapter = "insta360.messages.FovType#ADAPTER",
        jsonName = "shiftVidFov",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 12
    )
    @JvmField
    val shift_vid_fov: FovType = FovType.FOV_WIDE,
    @field:WireField(
        tag = 14,
        adapter = "insta360.messages.FovType#ADAPTER",
        jsonName = "bullVidFov",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 13
    )
    @JvmField
    val bull_vid_fov: FovType = FovType.FOV_WIDE,
    @field:WireField(
        tag = 15,
        adapter = "insta360.messages.FovType#ADAPTER",
        jsonName = "norPhoFov",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 14
    )
    @JvmField
    val nor_pho_fov: FovType = FovType.FOV_WIDE,
    @field:WireField(
        tag = 16,
        adapter = "insta360.messages.FovType#ADAPTER",
        jsonName = "hdrPhoFov",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 15
    )
    @JvmField
    val hdr_pho_fov: FovType = FovType.FOV_WIDE,
    @field:WireField(
        tag = 17,
        adapter = "insta360.messages.FovType#ADAPTER",
        jsonName = "intPhoFov",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 16
    )
    @JvmField
    val int_pho_fov: FovType = FovType.FOV_WIDE,
    @field:WireField(
        tag = 18,
        adapter = "insta360.messages.FovType#ADAPTER",
        jsonName = "starPhoFov",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 17
    )
    @JvmField
    val star_pho_fov: FovType = FovType.FOV_WIDE,
    @field:WireField(
        tag = 22,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        jsonName = "lapseVidTime",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 18
    )
    @JvmField
    val lapse_vid_time: Int = 0,
    @field:WireField(
        tag = 23,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        jsonName = "shiftVidAcc",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 19
    )
    @JvmField
    val shift_vid_acc: Int = 0,
    @field:WireField(
        tag = 24,
        adapter = "insta360.messages.RawCaptureType#ADAPTER",
        jsonName = "norPhoRawtype",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 20
    )
    @JvmField
    val nor_pho_rawtype: RawCaptureType = RawCaptureType.RAW_CAPTURE_TYPE_OFF,
    @field:WireField(
        tag = 25,
        adapter = "insta360.messages.RawCaptureType#ADAPTER",
        jsonName = "hdrPhoRawtype",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 21
    )
    @JvmField
    val hdr_pho_rawtype: RawCaptureType = RawCaptureType.RAW_CAPTURE_TYPE_OFF,
    @field:WireField(
        tag = 26,
        adapter = "insta360.messages.RawCaptureType#ADAPTER",
        jsonName = "intPhoRawtype",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 22
    )
    @JvmField
    val int_pho_rawtype: RawCaptureType = RawCaptureType.RAW_CAPTURE_TYPE_OFF,
    @field:WireField(
        tag = 27,
        adapter = "insta360.messages.RawCaptureType#ADAPTER",
        jsonName = "starPhoRawtype",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 23
    )
    @JvmField
    val star_pho_rawtype: RawCaptureType = RawCaptureType.RAW_CAPTURE_TYPE_OFF,
    @field:WireField(
        tag = 28,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        jsonName = "norPhoSelftime",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 24
    )
    @JvmField
    val nor_pho_selftime: Int = 0,
    @field:WireField(
        tag = 29,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        jsonName = "hdrPhoSelftime",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 25
    )
    @JvmField
    val hdr_pho_selftime: Int = 0,
    @field:WireField(
        tag = 30,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        jsonName = "intPhoTime",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 26
    )
    @JvmField
    val int_pho_time: Int = 0,
    @field:WireField(
        tag = 31,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        jsonName = "starPhoTime",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 27
    )
    @JvmField
    val star_pho_time: Int = 0,
    @field:WireField(
        tag = 32,
        adapter = "insta360.messages.VideoResolution#ADAPTER",
        jsonName = "looprecordVidRes",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 28
    )
    @JvmField
    val looprecord_vid_res: VideoResolution = VideoResolution.RES_3840_1920P30,
    @field:WireField(
        tag = 33,
        adapter = "insta360.messages.FovType#ADAPTER",
        jsonName = "looprecordVidFov",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 29
    )
    @JvmField
    val looprecord_vid_fov: FovType = FovType.FOV_WIDE,
    @field:WireField(
        tag = 34,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        jsonName = "looprecordDuration",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 30
    )
    @JvmField
    val looprecord_duration: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<Syncparam, Syncparam.SyncparamBuilder>(ADAPTER, unknownFields) {
    // Copies every field into a new SyncparamBuilder under its camelCase name, then passes on the
    // unknown-field bytes, so calling build() on the result with no changes yields a value equal
    // to this one. A field added to the constructor has to be copied here as well, or
    // newBuilder().build() silently resets it to its default.
    override fun newBuilder(): SyncparamBuilder {
        val builder = SyncparamBuilder()
        // The pairing of snake_case field to camelCase builder property is written by hand, one
        // line per field. A mismatched pair would move a value into the wrong builder property
        // without any compile error when the two types match.
        builder.norVidRes = nor_vid_res
        builder.proVidRes = pro_vid_res
        builder.lapseVidRes = lapse_vid_res
        builder.shiftVidRes = shift_vid_res
        builder.bullVidRes = bull_vid_res
        builder.norPhoSize = nor_pho_size
        builder.hdrPhoSize = hdr_pho_size
        builder.intPhoSize = int_pho_size
        builder.starPhoSize = star_pho_size
        builder.norVidFov = nor_vid_fov
        builder.proVidFov = pro_vid_fov
        builder.lapseVidFov = lapse_vid_fov
        builder.shiftVidFov = shift_vid_fov
        builder.bullVidFov = bull_vid_fov
        builder.norPhoFov = nor_pho_fov
        builder.hdrPhoFov = hdr_pho_fov
        builder.intPhoFov = int_pho_fov
        builder.starPhoFov = star_pho_fov
        // From lapse_vid_time onward the fields carry tags 22 and above. The builder still
        // receives them in declaration order, like the fields before them.
        builder.lapseVidTime = lapse_vid_time
        builder.shiftVidAcc = shift_vid_acc
        builder.norPhoRawtype = nor_pho_rawtype
        builder.hdrPhoRawtype = hdr_pho_rawtype
        builder.intPhoRawtype = int_pho_rawtype
        builder.starPhoRawtype = star_pho_rawtype
        builder.norPhoSelftime = nor_pho_selftime
        builder.hdrPhoSelftime = hdr_pho_selftime
        builder.intPhoTime = int_pho_time
        builder.starPhoTime = star_pho_time
        builder.looprecordVidRes = looprecord_vid_res
        builder.looprecordVidFov = looprecord_vid_fov
        builder.looprecordDuration = looprecord_duration
        // Without this step the rebuilt message would lose tags that this class does not model,
        // such as 19 to 21. It would then no longer equal the original or re-encode to the same
        // bytes.
        builder.addUnknownFields(unknownFields)
        return builder
    }

    // Structural equality. An identical reference returns true at once and any object that is not
    // a Syncparam returns false. Otherwise the unknown-field bytes and then each of the thirty-one
    // fields are compared in declaration order, and the method returns false at the first
    // difference.
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is Syncparam) return false
        // Unknown bytes count toward equality. Two values with identical known fields are unequal
        // if one was decoded from bytes that carried, for example, a tag 20 that the other lacks.
        if (unknownFields != other.unknownFields) return false
        // Enum fields compare by constant and Int fields by value. All field types are non-null,
        // so no null case arises here.
        if (nor_vid_res != other.nor_vid_res) return false
        if (pro_vid_res != other.pro_vid_res) return false
        if (lapse_vid_res != other.lapse_vid_res) return false
        if (shift_vid_res != other.shift_vid_res) return false
        if (bull_vid_res != other.bull_vid_res) return false
        if (nor_pho_size != other.nor_pho_size) return false
        if (hdr_pho_size != other.hdr_pho_size) return false
        if (int_pho_size != other.int_pho_size) return false
        if (star_pho_size != other.star_pho_size) return false
        if (nor_vid_fov != other.nor_vid_fov) return false
        if (pro_vid_fov != other.pro_vid_fov) return false
        if (lapse_vid_fov != other.lapse_vid_fov) return false
        if (shift_vid_fov != other.shift_vid_fov) return false
        if (bull_vid_fov != other.bull_vid_fov) return false
        if (nor_pho_fov != other.nor_pho_fov) return false
        if (hdr_pho_fov != other.hdr_pho_fov) return false
        if (int_pho_fov != other.int_pho_fov) return false
        if (star_pho_fov != other.star_pho_fov) return false
        if (lapse_vid_time != other.lapse_vid_time) return false
        if (shift_vid_acc != other.shift_vid_acc) return false
        if (nor_pho_rawtype != other.nor_pho_rawtype) return false
        if (hdr_pho_rawtype != other.hdr_pho_rawtype) return false
        if (int_pho_rawtype != other.int_pho_rawtype) return false
        if (star_pho_rawtype != other.star_pho_rawtype) return false
        if (nor_pho_selftime != other.nor_pho_selftime) return false
        if (hdr_pho_selftime != other.hdr_pho_selftime) return false
        if (int_pho_time != other.int_pho_time) return false
        if (star_pho_time != other.star_pho_time) return false
        if (looprecord_vid_res != other.looprecord_vid_res) return false
        if (looprecord_vid_fov != other.looprecord_vid_fov) return false
        if (looprecord_duration != other.looprecord_duration) return false
        // Reached only when the unknown bytes and all thirty-one fields match.
        return true
    }

    // Lazily computes the hash and caches it in the hashCode field of the Message base class. Zero
    // means "not yet computed", so a value whose hash happens to be exactly 0 recomputes it on
    // every call and gets the same result each time. The fold is result = result * 37 + next, over
    // the same inputs that equals compares and in the same order, so equal values always hash
    // alike.
    override fun hashCode(): Int {
        // Reads the cached value. A 0 sends control into the computation below.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            // Enum hashCode comes from java.lang.Enum and is identity-based. The hash of a
            // Syncparam therefore differs between JVM runs and is only useful inside one process,
            // not for storing or sending to a peer. Int overflow in the fold simply wraps around.
            result = result * 37 + nor_vid_res.hashCode()
            result = result * 37 + pro_vid_res.hashCode()
            result = result * 37 + lapse_vid_res.hashCode()
            result = result * 37 + shift_vid_res.hashCode()
            result = result * 37 + bull_vid_res.hashCode()
            // Kotlin's Int.hashCode() returns the number itself, so these terms add the raw
            // setting values. For example, nor_pho_size = 3 adds 3 before the next multiply by 37.
            result = result * 37 + nor_pho_size.hashCode()
            result = result * 37 + hdr_pho_size.hashCode()
            result = result * 37 + int_pho_size.hashCode()
            result = result * 37 + star_pho_size.hashCode()
            result = result * 37 + nor_vid_fov.hashCode()
            result = result * 37 + pro_vid_fov.hashCode()
            result = result * 37 + lapse_vid_fov.hashCode()
            result = result * 37 + shift_vid_fov.hashCode()
            result = result * 37 + bull_vid_fov.hashCode()
            result = result * 37 + nor_pho_fov.hashCode()
            result = result * 37 + hdr_pho_fov.hashCode()
            result = result * 37 + int_pho_fov.hashCode()
            result = result * 37 + star_pho_fov.hashCode()
            result = result * 37 + lapse_vid_time.hashCode()
            result = result * 37 + shift_vid_acc.hashCode()
            result = result * 37 + nor_pho_rawtype.hashCode()
            result = result * 37 + hdr_pho_rawtype.hashCode()
            result = result * 37 + int_pho_rawtype.hashCode()
            result = result * 37 + star_pho_rawtype.hashCode()
            result = result * 37 + nor_pho_selftime.hashCode()
            result = result * 37 + hdr_pho_selftime.hashCode()
            result = result * 37 + int_pho_time.hashCode()
            result = result * 37 + star_pho_time.hashCode()
            result = result * 37 + looprecord_vid_res.hashCode()
            result = result * 37 + looprecord_vid_fov.hashCode()
            result = result * 37 + looprecord_duration.hashCode()
            // The cache is written once, after the whole fold, so it never holds a partial sum.
            hashCode = result
        }
        return result
    }

    // Builds one "name=value" entry for each of the thirty-one fields in declaration order,
    // including fields at their defaults. Enums print through their own toString, and the
    // unknown-field bytes are not listed. A value with nor_pho_size = 3 contributes the entry
    // nor_pho_size=3.
    override fun toString(): String {
        val result = ArrayList<String>()
        // The triple-quoted strings are ordinary string templates here and add no quote characters
        // to the output.
        result += """nor_vid_res=$nor_vid_res"""
        result += """pro_vid_res=$pro_vid_res"""
        result += """lapse_vid_res=$lapse_vid_res"""
        result += """shift_vid_res=$shift_vid_res"""
        result += """bull_vid_res=$bull_vid_res"""
        result += """nor_pho_size=$nor_pho_size"""
        result += """hdr_pho_size=$hdr_pho_size"""
        result += """int_pho_size=$int_pho_size"""
        result += """star_pho_size=$star_pho_size"""
        result += """nor_vid_fov=$nor_vid_fov"""
        result += """pro_vid_fov=$pro_vid_fov"""
        result += """lapse_vid_fov=$lapse_vid_fov"""
        result += """shift_vid_fov=$shift_vid_fov"""
        result += """bull_vid_fov=$bull_vid_fov"""
        result += """nor_pho_fov=$nor_pho_fov"""
        result += """hdr_pho_fov=$hdr_pho_fov"""
        result += """int_pho_fov=$int_pho_fov"""
        result += """star_pho_fov=$star_pho_fov"""
        result += """lapse_vid_time=$lapse_vid_time"""
        result += """shift_vid_acc=$shift_vid_acc"""
        result += """nor_pho_rawtype=$nor_pho_rawtype"""
        result += """hdr_pho_rawtype=$hdr_pho_rawtype"""
        result += """int_pho_rawtype=$int_pho_rawtype"""
        result += """star_pho_rawtype=$star_pho_rawtype"""
        result += """nor_pho_selftime=$nor_pho_selftime"""
        result += """hdr_pho_selftime=$hdr_pho_selftime"""
        result += """int_pho_time=$int_pho_time"""
        result += """star_pho_time=$star_pho_time"""
        result += """looprecord_vid_res=$looprecord_vid_res"""
        result += """looprecord_vid_fov=$looprecord_vid_fov"""
        result += """looprecord_duration=$looprecord_duration"""
        // Produces one line of the form Syncparam{nor_vid_res=..., pro_vid_res=..., ...,
        // looprecord_duration=0}, using the snake_case field names rather than the builder's
        // camelCase ones.
        return result.joinToString(prefix = "Syncparam{", separator = ", ", postfix = "}")
    }

    // Returns a new Syncparam with the named arguments replaced and everything else taken from
    // this instance. This includes unknownFields unless the caller passes a different ByteString,
    // and the receiver stays unchanged. For example, copy(nor_pho_size = 2) differs from the
    // original only in that field, and its encoding gains a tag 6 entry where the original had 0.
    // The constructor call is positional, so its argument order must match the constructor's
    // declaration order.
    fun copy(
        nor_vid_res: VideoResolution = this.nor_vid_res,
        pro_vid_res: VideoResolution = this.pro_vid_res,
        lapse_vid_res: VideoResolution = this.lapse_vid_res,
        shift_vid_res: VideoResolution = this.shift_vid_res,
        bull_vid_res: VideoResolution = this.bull_vid_res,
        nor_pho_size: Int = this.nor_pho_size,
        hdr_pho_size: Int = this.hdr_pho_size,
        int_pho_size: Int = this.int_pho_size,
        star_pho_size: Int = this.star_pho_size,
        nor_vid_fov: FovType = this.nor_vid_fov,
        pro_vid_fov: FovType = this.pro_vid_fov,
        lapse_vid_fov: FovType = this.lapse_vid_fov,
        shift_vid_fov: FovType = this.shift_vid_fov,
        bull_vid_fov: FovType = this.bull_vid_fov,
        nor_pho_fov: FovType = this.nor_pho_fov,
        hdr_pho_fov: FovType = this.hdr_pho_fov,
        int_pho_fov: FovType = this.int_pho_fov,
        star_pho_fov: FovType = this.star_pho_fov,
        lapse_vid_time: Int = this.lapse_vid_time,
        shift_vid_acc: Int = this.shift_vid_acc,
        nor_pho_rawtype: RawCaptureType = this.nor_pho_rawtype,
        hdr_pho_rawtype: RawCaptureType = this.hdr_pho_rawtype,
        int_pho_rawtype: RawCaptureType = this.int_pho_rawtype,
        star_pho_rawtype: RawCaptureType = this.star_pho_rawtype,
        nor_pho_selftime: Int = this.nor_pho_selftime,
        hdr_pho_selftime: Int = this.hdr_pho_selftime,
        int_pho_time: Int = this.int_pho_time,
        star_pho_time: Int = this.star_pho_time,
        looprecord_vid_res: VideoResolution = this.looprecord_vid_res,
        looprecord_vid_fov: FovType = this.looprecord_vid_fov,
        looprecord_duration: Int = this.looprecord_duration,
        unknownFields: ByteString = this.unknownFields
    ): Syncparam = Syncparam(nor_vid_res, pro_vid_res, lapse_vid_res, shift_vid_res, bull_vid_res, nor_pho_size,
            hdr_pho_size, int_pho_size, star_pho_size, nor_vid_fov, pro_vid_fov, lapse_vid_fov, shift_vid_fov,
            bull_vid_fov, nor_pho_fov, hdr_pho_fov, int_pho_fov, star_pho_fov, lapse_vid_time, shift_vid_acc,
            nor_pho_rawtype, hdr_pho_rawtype, int_pho_rawtype, star_pho_rawtype, nor_pho_selftime, hdr_pho_selftime,
            int_pho_time, star_pho_time, looprecord_vid_res, looprecord_vid_fov, looprecord_duration, unknownFields)

    // Nested two-field message with its own adapter and protobuf type name. No field of Syncparam
    // has this type, so Syncparam.ADAPTER never writes or reads it. Both fields follow the same
    // omit-when-default rule as Syncparam: video_res is skipped at RES_3840_1920P30 and limit_time
    // is skipped at 0.
    class ResRecLimit(
        @field:WireField(
            tag = 1,
            adapter = "insta360.messages.VideoResolution#ADAPTER",
            jsonName = "videoRes",
            label = WireField.Label.OMIT_IDENTITY,
            schemaIndex = 0
        )
        @JvmField
        val video_res: VideoResolution = VideoResolution.RES_3840_1920P30,
        @field:WireField(
            tag = 2,
            adapter = "com.squareup.wire.ProtoAdapter#UINT32",
            jsonName = "limitTime",
            label = WireField.Label.OMIT_IDENTITY,
            schemaIndex = 1
        )
        @JvmField
        val limit_time: Int = 0,
        unknownFields: ByteString = ByteString.EMPTY
    ) : Message<ResRecLimit, ResRecLimit.ResRecLimitBuilder>(ADAPTER, unknownFields) {
        // Works like Syncparam.newBuilder for the two fields and the unknown bytes, so
        // newBuilder().build() equals the receiver.
        override fun newBuilder(): ResRecLimitBuilder {
            val builder = ResRecLimitBuilder()
            builder.videoRes = video_res
            builder.limitTime = limit_time
            builder.addUnknownFields(unknownFields)
            return builder
        }

        // Uses the same comparison order as Syncparam.equals: identity, then type, then unknown
        // bytes, then video_res and limit_time.
        override fun equals(other: Any?): Boolean {
            if (other === this) return true
            if (other !is ResRecLimit) return false
            if (unknownFields != other.unknownFields) return false
            if (video_res != other.video_res) return false
            if (limit_time != other.limit_time) return false
            return true
        }

        // Caches the same way as Syncparam.hashCode. Unrolled, the result is u*37*37 + v*37 + t
        // with Int wraparound, where u is the unknown-bytes hash, v the enum hash and t the
        // limit_time value. With hypothetical u = 2, v = 1 and t = 5: 2*1369 + 37 + 5 = 2780.
        override fun hashCode(): Int {
            var result = hashCode
            if (result == 0) {
                result = unknownFields.hashCode()
                result = result * 37 + video_res.hashCode()
                result = result * 37 + limit_time.hashCode()
                hashCode = result
            }
            return result
        }

        // Prints both fields, defaults included, in the form ResRecLimit{video_res=...,
        // limit_time=...}. Unknown bytes are not shown, and limit_time = 30 appears as
        // limit_time=30.
        override fun toString(): String {
            val result = ArrayList<String>()
            result += """video_res=$video_res"""
            result += """limit_time=$limit_time"""
            return result.joinToString(prefix = "ResRecLimit{", separator = ", ", postfix = "}")
        }

        // Returns a new ResRecLimit with the named fields replaced. unknownFields carries over
        // unless the caller overrides it.
        fun copy(
            video_res: VideoResolution = this.video_res,
            limit_time: Int = this.limit_time,
            unknownFields: ByteString = this.unknownFields
        ): ResRecLimit = ResRecLimit(video_res, limit_time, unknownFields)

        // Mutable counterpart used by ResRecLimit.newBuilder. Its properties start at the same
        // defaults as the constructor, so ResRecLimitBuilder().build() equals ResRecLimit().
        class ResRecLimitBuilder : Message.Builder<ResRecLimit, ResRecLimitBuilder>() {
            // Starts at the same value that the adapter omits on encode, so leaving it unset keeps
            // tag 1 off the wire.
            @JvmField
            var videoRes: VideoResolution = VideoResolution.RES_3840_1920P30

            @JvmField
            var limitTime: Int = 0

            // Builds an immutable message from the current property values and the unknown bytes
            // gathered through addUnknownFields.
            override fun build(): ResRecLimit = ResRecLimit(
                video_res = videoRes,
                limit_time = limitTime,
                unknownFields = buildUnknownFields()
            )
        }

        companion object {
            /**
             * Fixes the Java serialization version id for this class at 0.
             */
            private const val serialVersionUID: Long = 0L

            /**
             * Single shared adapter for ResRecLimit, passed to the Message constructor above.
             * LENGTH_DELIMITED means that when this message is embedded in another, it is written
             * as a byte length followed by the body. The string names the protobuf type, PROTO_3
             * selects proto3 rules, null is the identity value for the message as a whole, and the
             * last argument records the .proto source path.
             */
            @JvmField
            var ADAPTER: ProtoAdapter<ResRecLimit> = object : ProtoAdapter<ResRecLimit>(
                FieldEncoding.LENGTH_DELIMITED,
                ResRecLimit::class,
                "type.googleapis.com/insta360.messages.Syncparam.ResRecLimit",
                Syntax.PROTO_3,
                null,
                "commands/syncparam_photography_options.proto"
            ) {
                // Must return exactly the number of bytes encode writes, because an enclosing
                // message's writer uses it for the length prefix. It therefore applies the same
                // skip conditions as encode. encodedSizeWithTag counts the key plus the value:
                // limit_time = 300 adds one key byte for tag 2 and two varint bytes for 300. A
                // message holding only that field and no unknown bytes therefore measures 3 bytes.
                override fun encodedSize(`value`: ResRecLimit): Int {
                    // Unknown bytes are re-emitted verbatim, so their raw length is the starting
                    // size.
                    var size = `value`.unknownFields.size
                    if (`value`.video_res != VideoResolution.RES_3840_1920P30) size += VideoResolution.ADAPTER.encodedSizeWithTag(1,
                            `value`.video_res)
                    if (`value`.limit_time != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2,
                            `value`.limit_time)
                    return size
                }

                // The forward encoder writes fields in ascending tag order and then appends the
                // preserved unknown bytes. Because defaults are skipped, ResRecLimit() writes
                // nothing at all.
                override fun encode(writer: ProtoWriter, `value`: ResRecLimit) {
                    if (`value`.video_res != VideoResolution.RES_3840_1920P30) VideoResolution.ADAPTER.encodeWithTag(writer,
                            1, `value`.video_res)
                    if (`value`.limit_time != 0) UINT32.encodeWithTag(writer, 2, `value`.limit_time)
                    // Placed after the known fields. The reverse encoder below reproduces this
                    // same position.
                    writer.writeBytes(`value`.unknownFields)
                }

                // The reverse writer takes the fields last to first.
                override fun encode(writer: ReverseProtoWriter, `value`: ResRecLimit) {
                    // Writing the unknown bytes first here puts them at the end of the finished
                    // output, so the result matches the forward encoder byte for byte.
                    writer.writeBytes(`value`.unknownFields)
                    if (`value`.limit_time != 0) UINT32.encodeWithTag(writer, 2, `value`.limit_time)
                    // Tag 1 is written last here, so it leads the finished bytes, as in the
                    // forward encoder.
                    if (`value`.video_res != VideoResolution.RES_3840_1920P30) VideoResolution.ADAPTER.encodeWithTag(writer,
                            1, `value`.video_res)
                }

                // Starts each field at its default, then reads tags until nextTag returns -1 at
                // the end of this message's bytes. If a tag appears twice, the last value read
                // wins. Any tag other than 1 and 2 is copied into the unknown-field buffer opened
                // by beginMessage.
                override fun decode(reader: ProtoReader): ResRecLimit {
                    var videoRes: VideoResolution = VideoResolution.RES_3840_1920P30
                    var limitTime: Int = 0
                    val unknownFields = reader.beginMessage()
                    while (true) {
                        val tag = reader.nextTag()
                        when (tag) {
                            -1 -> break
                            // An enum number with no VideoResolution constant raises
                            // EnumConstantNotFoundException. The number is then stored as an
                            // unknown varint under tag 1, so re-encoding reproduces it. videoRes
                            // keeps its previous value: the default, unless an earlier tag 1 in
                            // the same bytes decoded successfully.
                            1 -> try {
                                videoRes = VideoResolution.ADAPTER.decode(reader)
                            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                                // The raw number from the exception is widened to Long, which is
                                // the form addUnknownField takes for a varint.
                                reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                            }
                            // UINT32 decodes into a Kotlin Int, so wire values above Int.MAX_VALUE
                            // arrive as negatives. For example, 4294967295 decodes to -1.
                            2 -> limitTime = UINT32.decode(reader)
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    // endMessageAndGetUnknownFields needs the token from beginMessage. It returns
                    // the bytes gathered for unlisted tags and unmapped enum numbers, or empty
                    // bytes when there were none.
                    return ResRecLimit(
                        video_res = videoRes,
                        limit_time = limitTime,
                        unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
                    )
                }

                // Drops only the unknown bytes. No field here carries a redacted flag, so
                // video_res and limit_time pass through unchanged.
                override fun redact(`value`: ResRecLimit): ResRecLimit = `value`.copy(
                    unknownFields = ByteString.EMPTY
                )
            }
        }
    }

    // Mutable builder behind Syncparam.newBuilder. Its properties use camelCase names and start at
    // the constructor's defaults, so SyncparamBuilder().build() equals Syncparam(). Setting a
    // property back to its default means the built message omits that field on the wire.
    class SyncparamBuilder : Message.Builder<Syncparam, SyncparamBuilder>() {
        @JvmField
        var norVidRes: VideoResolution = VideoResolution.RES_3840_1920P30

        @JvmField
        var proVidRes: VideoResolution = VideoResolution.RES_3840_1920P30

        @JvmField
        var lapseVidRes: VideoResolution = VideoResolution.RES_3840_1920P30

        @JvmField
        var shiftVidRes: VideoResolution = VideoResolution.RES_3840_1920P30

        @JvmField
        var bullVidRes: VideoResolution = VideoResolution.RES_3840_1920P30

        /**
         * Int properties map to UINT32 fields. A negative Int set here is written as its unsigned
         * 32-bit pattern.
         */
        @JvmField
        var norPhoSize: Int = 0

        @JvmField
        var hdrPhoSize: Int = 0

        @JvmField
        var intPhoSize: Int = 0

        @JvmField
        var starPhoSize: Int = 0

        @JvmField
        var norVidFov: FovType = FovType.FOV_WIDE

        @JvmField
        var proVidFov: FovType = FovType.FOV_WIDE

        @JvmField
        var lapseVidFov: FovType = FovType.FOV_WIDE

        @JvmField
        var shiftVidFov: FovType = FovType.FOV_WIDE

        @JvmField
        var bullVidFov: FovType = FovType.FOV_WIDE

        @JvmField
        var norPhoFov: FovType = FovType.FOV_WIDE

        @JvmField
        var hdrPhoFov: FovType = FovType.FOV_WIDE

        @JvmField
        var intPhoFov: FovType = FovType.FOV_WIDE

        @JvmField
        var starPhoFov: FovType = FovType.FOV_WIDE

        /**
         * The properties follow the message's declaration order, not its tag order. lapseVidTime
         * corresponds to tag 22, which comes after the gap at tags 19 to 21.
         */
        @JvmField
        var lapseVidTime: Int = 0

        @JvmField
        var shiftVidAcc: Int = 0

        @JvmField
        var norPhoRawtype: RawCaptureType = RawCaptureType.RAW_CAPTURE_TYPE_OFF

        @JvmField
        var hdrPhoRawtype: RawCaptureType = RawCaptureType.RAW_CAPTURE_TYPE_OFF

        @JvmField
        var intPhoRawtype: RawCaptureType = RawCaptureType.RAW_CAPTURE_TYPE_OFF

        @JvmField
        var starPhoRawtype: RawCaptureType = RawCaptureType.RAW_CAPTURE_TYPE_OFF

        @JvmField
        var norPhoSelftime: Int = 0

        @JvmField
        var hdrPhoSelftime: Int = 0

        @JvmField
        var intPhoTime: Int = 0

        @JvmField
        var starPhoTime: Int = 0

        @JvmField
        var looprecordVidRes: VideoResolution = VideoResolution.RES_3840_1920P30

        @JvmField
        var looprecordVidFov: FovType = FovType.FOV_WIDE

        @JvmField
        var looprecordDuration: Int = 0

        /**
         * Maps each camelCase property to the matching snake_case constructor parameter by name,
         * so argument order does not matter here, unlike the positional call in copy.
         * buildUnknownFields supplies the bytes gathered through addUnknownFields.
         */
        override fun build(): Syncparam = Syncparam(
            nor_vid_res = norVidRes,
            pro_vid_res = proVidRes,
            lapse_vid_res = lapseVidRes,
            shift_vid_res = shiftVidRes,
            bull_vid_res = bullVidRes,
            nor_pho_size = norPhoSize,
            hdr_pho_size = hdrPhoSize,
            int_pho_size = intPhoSize,
            star_pho_size = starPhoSize,
            nor_vid_fov = norVidFov,
            pro_vid_fov = proVidFov,
            lapse_vid_fov = lapseVidFov,
            shift_vid_fov = shiftVidFov,
            bull_vid_fov = bullVidFov,
            nor_pho_fov = norPhoFov,
            hdr_pho_fov = hdrPhoFov,
            int_pho_fov = intPhoFov,
            star_pho_fov = starPhoFov,
            lapse_vid_time = lapseVidTime,
            shift_vid_acc = shiftVidAcc,
            nor_pho_rawtype = norPhoRawtype,
            hdr_pho_rawtype = hdrPhoRawtype,
            int_pho_rawtype = intPhoRawtype,
            star_pho_rawtype = starPhoRawtype,
            nor_pho_selftime = norPhoSelftime,
            hdr_pho_selftime = hdrPhoSelftime,
            int_pho_time = intPhoTime,
            star_pho_time = starPhoTime,
            looprecord_vid_res = looprecordVidRes,
            looprecord_vid_fov = looprecordVidFov,
            looprecord_duration = looprecordDuration,
            unknownFields = buildUnknownFields()
        )
    }

    companion object {
        /**
         * Fixes the Java serialization version id for Syncparam at 0.
         */
        private const val serialVersionUID: Long = 0L

        /**
         * Shared adapter used by the Syncparam constructor and by every encode and decode of this
         * type. Its arguments match ResRecLimit's adapter except for the class and the protobuf
         * type name; both adapters name the same .proto source path.
         */
        @JvmField
        var ADAPTER: ProtoAdapter<Syncparam> = object : ProtoAdapter<Syncparam>(
            FieldEncoding.LENGTH_DELIMITED,
            Syncparam::class,
            "type.googleapis.com/insta360.messages.Syncparam",
            Syntax.PROTO_3,
            null,
            "commands/syncparam_photography_options.proto"
        ) {
            // Sums key-plus-value sizes for exactly the fields that encode writes, starting from
            // the raw length of the unknown bytes. A mismatch would corrupt the length prefix an
            // enclosing message writes. The key is tag*8 plus the wire type, so tag 15 gives key
            // 120, which fits in one varint byte, while tag 16 gives 128, which needs two. Fields
            // with tags 16 and up therefore cost an extra byte.
            override fun encodedSize(`value`: Syncparam): Int {
                var size = `value`.unknownFields.size
                if (`value`.nor_vid_res != VideoResolution.RES_3840_1920P30) size += VideoResolution.ADAPTER.encodedSizeWithTag(1,
                        `value`.nor_vid_res)
                if (`value`.pro_vid_res != VideoResolution.RES_3840_1920P30) size += VideoResolution.ADAPTER.encodedSizeWithTag(2,
                        `value`.pro_vid_res)
                if (`value`.lapse_vid_res != VideoResolution.RES_3840_1920P30) size += VideoResolution.ADAPTER.encodedSizeWithTag(3,
                        `value`.lapse_vid_res)
                if (`value`.shift_vid_res != VideoResolution.RES_3840_1920P30) size += VideoResolution.ADAPTER.encodedSizeWithTag(4,
                        `value`.shift_vid_res)
                if (`value`.bull_vid_res != VideoResolution.RES_3840_1920P30) size += VideoResolution.ADAPTER.encodedSizeWithTag(5,
                        `value`.bull_vid_res)
                // UINT32 sizes treat a negative Int as its unsigned 32-bit pattern, which needs
                // five varint bytes. By contrast, nor_pho_size = 300 adds 1 key byte and 2 value
                // bytes.
                if (`value`.nor_pho_size != 0) size += UINT32.encodedSizeWithTag(6,
                        `value`.nor_pho_size)
                if (`value`.hdr_pho_size != 0) size += UINT32.encodedSizeWithTag(7,
                        `value`.hdr_pho_size)
                if (`value`.int_pho_size != 0) size += UINT32.encodedSizeWithTag(8,
                        `value`.int_pho_size)
                if (`value`.star_pho_size != 0) size += UINT32.encodedSizeWithTag(9,
                        `value`.star_pho_size)
                if (`value`.nor_vid_fov != FovType.FOV_WIDE) size += FovType.ADAPTER.encodedSizeWithTag(10,
                        `value`.nor_vid_fov)
                if (`value`.pro_vid_fov != FovType.FOV_WIDE) size += FovType.ADAPTER.encodedSizeWithTag(11,
                        `value`.pro_vid_fov)
                if (`value`.lapse_vid_fov != FovType.FOV_WIDE) size += FovType.ADAPTER.encodedSizeWithTag(12,
                        `value`.lapse_vid_fov)
                if (`value`.shift_vid_fov != FovType.FOV_WIDE) size += FovType.ADAPTER.encodedSizeWithTag(13,
                        `value`.shift_vid_fov)
                if (`value`.bull_vid_fov != FovType.FOV_WIDE) size += FovType.ADAPTER.encodedSizeWithTag(14,
                        `value`.bull_vid_fov)
                if (`value`.nor_pho_fov != FovType.FOV_WIDE) size += FovType.ADAPTER.encodedSizeWithTag(15,
                        `value`.nor_pho_fov)
                if (`value`.hdr_pho_fov != FovType.FOV_WIDE) size += FovType.ADAPTER.encodedSizeWithTag(16,
                        `value`.hdr_pho_fov)
                if (`value`.int_pho_fov != FovType.FOV_WIDE) size += FovType.ADAPTER.encodedSizeWithTag(17,
                        `value`.int_pho_fov)
                if (`value`.star_pho_fov != FovType.FOV_WIDE) size += FovType.ADAPTER.encodedSizeWithTag(18,
                        `value`.star_pho_fov)
                // Tags jump from 18 to 22 here, so this adapter never produces tags 19 to 21
                // itself. Those tags appear in the output only when they are carried in
                // unknownFields.
                if (`value`.lapse_vid_time != 0) size += UINT32.encodedSizeWithTag(22,
                        `value`.lapse_vid_time)
                if (`value`.shift_vid_acc != 0) size += UINT32.encodedSizeWithTag(23,
                        `value`.shift_vid_acc)
                if (`value`.nor_pho_rawtype != RawCaptureType.RAW_CAPTURE_TYPE_OFF) size += RawCaptureType.ADAPTER.encodedSizeWithTag(24,
                        `value`.nor_pho_rawtype)
                if (`value`.hdr_pho_rawtype != RawCaptureType.RAW_CAPTURE_TYPE_OFF) size += RawCaptureType.ADAPTER.encodedSizeWithTag(25,
                        `value`.hdr_pho_rawtype)
                if (`value`.int_pho_rawtype != RawCaptureType.RAW_CAPTURE_TYPE_OFF) size += RawCaptureType.ADAPTER.encodedSizeWithTag(26,
                        `value`.int_pho_rawtype)
                if (`value`.star_pho_rawtype != RawCaptureType.RAW_CAPTURE_TYPE_OFF) size += RawCaptureType.ADAPTER.encodedSizeWithTag(27,
                        `value`.star_pho_rawtype)
                if (`value`.nor_pho_selftime != 0) size += UINT32.encodedSizeWithTag(28,
                        `value`.nor_pho_selftime)
                if (`value`.hdr_pho_selftime != 0) size += UINT32.encodedSizeWithTag(29,
                        `value`.hdr_pho_selftime)
                if (`value`.int_pho_time != 0) size += UINT32.encodedSizeWithTag(30,
                        `value`.int_pho_time)
                if (`value`.star_pho_time != 0) size += UINT32.encodedSizeWithTag(31,
                        `value`.star_pho_time)
                if (`value`.looprecord_vid_res != VideoResolution.RES_3840_1920P30) size += VideoResolution.ADAPTER.encodedSizeWithTag(32,
                        `value`.looprecord_vid_res)
                if (`value`.looprecord_vid_fov != FovType.FOV_WIDE) size += FovType.ADAPTER.encodedSizeWithTag(33,
                        `value`.looprecord_vid_fov)
                // looprecord_duration = 1 adds 2 key bytes, because 34*8 = 272 needs two varint
                // bytes, plus 1 value byte. Syncparam(looprecord_duration = 1) therefore measures
                // 3 bytes in total.
                if (`value`.looprecord_duration != 0) size += UINT32.encodedSizeWithTag(34,
                        `value`.looprecord_duration)
                return size
            }

            // Writes each non-default field in ascending tag order, the same order encodedSize
            // counts, and appends the unknown bytes last. Because unknown bytes trail the known
            // fields, a decoded message that carried tag 20 re-encodes with tag 20 after tag 34
            // rather than in its original position.
            override fun encode(writer: ProtoWriter, `value`: Syncparam) {
                // Enum fields are written through their own adapters as varints. These skip
                // conditions must stay identical to those in encodedSize and in the reverse
                // encoder.
                if (`value`.nor_vid_res != VideoResolution.RES_3840_1920P30) VideoResolution.ADAPTER.encodeWithTag(writer, 1, `value`.nor_vid_res)
                if (`value`.pro_vid_res != VideoResolution.RES_3840_1920P30) VideoResolution.ADAPTER.encodeWithTag(writer, 2, `value`.pro_vid_res)
                if (`value`.lapse_vid_res != VideoResolution.RES_3840_1920P30) VideoResolution.ADAPTER.encodeWithTag(writer, 3, `value`.lapse_vid_res)
                if (`value`.shift_vid_res != VideoResolution.RES_3840_1920P30) VideoResolution.ADAPTER.encodeWithTag(writer, 4, `value`.shift_vid_res)
                if (`value`.bull_vid_res != VideoResolution.RES_3840_1920P30) VideoResolution.ADAPTER.encodeWithTag(writer, 5, `value`.bull_vid_res)
                if (`value`.nor_pho_size != 0) UINT32.encodeWithTag(writer, 6, `value`.nor_pho_size)
                if (`value`.hdr_pho_size != 0) UINT32.encodeWithTag(writer, 7, `value`.hdr_pho_size)
                if (`value`.int_pho_size != 0) UINT32.encodeWithTag(writer, 8, `value`.int_pho_size)
                if (`value`.star_pho_size != 0) UINT32.encodeWithTag(writer, 9, `value`.star_pho_size)
                if (`value`.nor_vid_fov != FovType.FOV_WIDE) FovType.ADAPTER.encodeWithTag(writer, 10, `value`.nor_vid_fov)
                if (`value`.pro_vid_fov != FovType.FOV_WIDE) FovType.ADAPTER.encodeWithTag(writer, 11, `value`.pro_vid_fov)
                if (`value`.lapse_vid_fov != FovType.FOV_WIDE) FovType.ADAPTER.encodeWithTag(writer, 12, `value`.lapse_vid_fov)
                if (`value`.shift_vid_fov != FovType.FOV_WIDE) FovType.ADAPTER.encodeWithTag(writer, 13, `value`.shift_vid_fov)
                if (`value`.bull_vid_fov != FovType.FOV_WIDE) FovType.ADAPTER.encodeWithTag(writer, 14, `value`.bull_vid_fov)
                if (`value`.nor_pho_fov != FovType.FOV_WIDE) FovType.ADAPTER.encodeWithTag(writer, 15, `value`.nor_pho_fov)
                if (`value`.hdr_pho_fov != FovType.FOV_WIDE) FovType.ADAPTER.encodeWithTag(writer, 16, `value`.hdr_pho_fov)
                if (`value`.int_pho_fov != FovType.FOV_WIDE) FovType.ADAPTER.encodeWithTag(writer, 17, `value`.int_pho_fov)
                if (`value`.star_pho_fov != FovType.FOV_WIDE) FovType.ADAPTER.encodeWithTag(writer, 18, `value`.star_pho_fov)
                if (`value`.lapse_vid_time != 0) UINT32.encodeWithTag(writer, 22, `value`.lapse_vid_time)
                if (`value`.shift_vid_acc != 0) UINT32.encodeWithTag(writer, 23, `value`.shift_vid_acc)
                if (`value`.nor_pho_rawtype != RawCaptureType.RAW_CAPTURE_TYPE_OFF) RawCaptureType.ADAPTER.encodeWithTag(writer, 24, `value`.nor_pho_rawtype)
                if (`value`.hdr_pho_rawtype != RawCaptureType.RAW_CAPTURE_TYPE_OFF) RawCaptureType.ADAPTER.encodeWithTag(writer, 25, `value`.hdr_pho_rawtype)
                if (`value`.int_pho_rawtype != RawCaptureType.RAW_CAPTURE_TYPE_OFF) RawCaptureType.ADAPTER.encodeWithTag(writer, 26, `value`.int_pho_rawtype)
                if (`value`.star_pho_rawtype != RawCaptureType.RAW_CAPTURE_TYPE_OFF) RawCaptureType.ADAPTER.encodeWithTag(writer, 27, `value`.star_pho_rawtype)
                if (`value`.nor_pho_selftime != 0) UINT32.encodeWithTag(writer, 28, `value`.nor_pho_selftime)
                if (`value`.hdr_pho_selftime != 0) UINT32.encodeWithTag(writer, 29, `value`.hdr_pho_selftime)
                if (`value`.int_pho_time != 0) UINT32.encodeWithTag(writer, 30, `value`.int_pho_time)
                if (`value`.star_pho_time != 0) UINT32.encodeWithTag(writer, 31, `value`.star_pho_time)
                if (`value`.looprecord_vid_res != VideoResolution.RES_3840_1920P30) VideoResolution.ADAPTER.encodeWithTag(writer, 32, `value`.looprecord_vid_res)
                if (`value`.looprecord_vid_fov != FovType.FOV_WIDE) FovType.ADAPTER.encodeWithTag(writer, 33, `value`.looprecord_vid_fov)
                if (`value`.looprecord_duration != 0) UINT32.encodeWithTag(writer, 34, `value`.looprecord_duration)
                // The preserved bytes are copied verbatim, including enum numbers that decode
                // could not map.
                writer.writeBytes(`value`.unknownFields)
            }

            // The reverse writer takes the fields last to first.
            override fun encode(writer: ReverseProtoWriter, `value`: Syncparam) {
                // Emits the unknown bytes first and then tags 34 down to 1. This produces the same
                // final order as the forward encoder: known fields ascending, then unknown bytes
                // at the end. A new field goes in here at the position that mirrors its place in
                // encode.
                writer.writeBytes(`value`.unknownFields)
                if (`value`.looprecord_duration != 0) UINT32.encodeWithTag(writer, 34, `value`.looprecord_duration)
                if (`value`.looprecord_vid_fov != FovType.FOV_WIDE) FovType.ADAPTER.encodeWithTag(writer, 33, `value`.looprecord_vid_fov)
                if (`value`.looprecord_vid_res != VideoResolution.RES_3840_1920P30) VideoResolution.ADAPTER.encodeWithTag(writer, 32, `value`.looprecord_vid_res)
                if (`value`.star_pho_time != 0) UINT32.encodeWithTag(writer, 31, `value`.star_pho_time)
                if (`value`.int_pho_time != 0) UINT32.encodeWithTag(writer, 30, `value`.int_pho_time)
                if (`value`.hdr_pho_selftime != 0) UINT32.encodeWithTag(writer, 29, `value`.hdr_pho_selftime)
                if (`value`.nor_pho_selftime != 0) UINT32.encodeWithTag(writer, 28, `value`.nor_pho_selftime)
                if (`value`.star_pho_rawtype != RawCaptureType.RAW_CAPTURE_TYPE_OFF) RawCaptureType.ADAPTER.encodeWithTag(writer, 27, `value`.star_pho_rawtype)
                if (`value`.int_pho_rawtype != RawCaptureType.RAW_CAPTURE_TYPE_OFF) RawCaptureType.ADAPTER.encodeWithTag(writer, 26, `value`.int_pho_rawtype)
                if (`value`.hdr_pho_rawtype != RawCaptureType.RAW_CAPTURE_TYPE_OFF) RawCaptureType.ADAPTER.encodeWithTag(writer, 25, `value`.hdr_pho_rawtype)
                if (`value`.nor_pho_rawtype != RawCaptureType.RAW_CAPTURE_TYPE_OFF) RawCaptureType.ADAPTER.encodeWithTag(writer, 24, `value`.nor_pho_rawtype)
                if (`value`.shift_vid_acc != 0) UINT32.encodeWithTag(writer, 23, `value`.shift_vid_acc)
                if (`value`.lapse_vid_time != 0) UINT32.encodeWithTag(writer, 22, `value`.lapse_vid_time)
                if (`value`.star_pho_fov != FovType.FOV_WIDE) FovType.ADAPTER.encodeWithTag(writer, 18, `value`.star_pho_fov)
                if (`value`.int_pho_fov != FovType.FOV_WIDE) FovType.ADAPTER.encodeWithTag(writer, 17, `value`.int_pho_fov)
                if (`value`.hdr_pho_fov != FovType.FOV_WIDE) FovType.ADAPTER.encodeWithTag(writer, 16, `value`.hdr_pho_fov)
                if (`value`.nor_pho_fov != FovType.FOV_WIDE) FovType.ADAPTER.encodeWithTag(writer, 15, `value`.nor_pho_fov)
                if (`value`.bull_vid_fov != FovType.FOV_WIDE) FovType.ADAPTER.encodeWithTag(writer, 14, `value`.bull_vid_fov)
                if (`value`.shift_vid_fov != FovType.FOV_WIDE) FovType.ADAPTER.encodeWithTag(writer, 13, `value`.shift_vid_fov)
                if (`value`.lapse_vid_fov != FovType.FOV_WIDE) FovType.ADAPTER.encodeWithTag(writer, 12, `value`.lapse_vid_fov)
                if (`value`.pro_vid_fov != FovType.FOV_WIDE) FovType.ADAPTER.encodeWithTag(writer, 11, `value`.pro_vid_fov)
                if (`value`.nor_vid_fov != FovType.FOV_WIDE) FovType.ADAPTER.encodeWithTag(writer, 10, `value`.nor_vid_fov)
                if (`value`.star_pho_size != 0) UINT32.encodeWithTag(writer, 9, `value`.star_pho_size)
                if (`value`.int_pho_size != 0) UINT32.encodeWithTag(writer, 8, `value`.int_pho_size)
                if (`value`.hdr_pho_size != 0) UINT32.encodeWithTag(writer, 7, `value`.hdr_pho_size)
                if (`value`.nor_pho_size != 0) UINT32.encodeWithTag(writer, 6, `value`.nor_pho_size)
                if (`value`.bull_vid_res != VideoResolution.RES_3840_1920P30) VideoResolution.ADAPTER.encodeWithTag(writer, 5, `value`.bull_vid_res)
                if (`value`.shift_vid_res != VideoResolution.RES_3840_1920P30) VideoResolution.ADAPTER.encodeWithTag(writer, 4, `value`.shift_vid_res)
                if (`value`.lapse_vid_res != VideoResolution.RES_3840_1920P30) VideoResolution.ADAPTER.encodeWithTag(writer, 3, `value`.lapse_vid_res)
                if (`value`.pro_vid_res != VideoResolution.RES_3840_1920P30) VideoResolution.ADAPTER.encodeWithTag(writer, 2, `value`.pro_vid_res)
                // Tag 1 is written last here and therefore ends up first in the finished bytes.
                if (`value`.nor_vid_res != VideoResolution.RES_3840_1920P30) VideoResolution.ADAPTER.encodeWithTag(writer, 1, `value`.nor_vid_res)
            }

            // Keeps one local per field, each seeded with the constructor default, so any tag
            // missing from the input leaves its field at the default. Fields may arrive in any
            // order. Each tag overwrites its local, so the last occurrence of a repeated tag wins.
            override fun decode(reader: ProtoReader): Syncparam {
                var norVidRes: VideoResolution = VideoResolution.RES_3840_1920P30
                var proVidRes: VideoResolution = VideoResolution.RES_3840_1920P30
                var lapseVidRes: VideoResolution = VideoResolution.RES_3840_1920P30
                var shiftVidRes: VideoResolution = VideoResolution.RES_3840_1920P30
                var bullVidRes: VideoResolution = VideoResolution.RES_3840_1920P30
                var norPhoSize: Int = 0
                var hdrPhoSize: Int = 0
                var intPhoSize: Int = 0
                var starPhoSize: Int = 0
                var norVidFov: FovType = FovType.FOV_WIDE
                var proVidFov: FovType = FovType.FOV_WIDE
                var lapseVidFov: FovType = FovType.FOV_WIDE
                var shiftVidFov: FovType = FovType.FOV_WIDE
                var bullVidFov: FovType = FovType.FOV_WIDE
                var norPhoFov: FovType = FovType.FOV_WIDE
                var hdrPhoFov: FovType = FovType.FOV_WIDE
                var intPhoFov: FovType = FovType.FOV_WIDE
                var starPhoFov: FovType = FovType.FOV_WIDE
                var lapseVidTime: Int = 0
                var shiftVidAcc: Int = 0
                var norPhoRawtype: RawCaptureType = RawCaptureType.RAW_CAPTURE_TYPE_OFF
                var hdrPhoRawtype: RawCaptureType = RawCaptureType.RAW_CAPTURE_TYPE_OFF
                var intPhoRawtype: RawCaptureType = RawCaptureType.RAW_CAPTURE_TYPE_OFF
                var starPhoRawtype: RawCaptureType = RawCaptureType.RAW_CAPTURE_TYPE_OFF
                var norPhoSelftime: Int = 0
                var hdrPhoSelftime: Int = 0
                var intPhoTime: Int = 0
                var starPhoTime: Int = 0
                var looprecordVidRes: VideoResolution = VideoResolution.RES_3840_1920P30
                var looprecordVidFov: FovType = FovType.FOV_WIDE
                var looprecordDuration: Int = 0
                // The token from beginMessage must be handed to endMessageAndGetUnknownFields
                // after the loop. Between the two calls, unknown tags and unmapped enum numbers
                // accumulate as this message's unknown bytes.
                val unknownFields = reader.beginMessage()
                while (true) {
                    // nextTag returns -1 once this message's bytes are used up, and the break
                    // below turns that into the loop exit.
                    val tag = reader.nextTag()
                    when (tag) {
                        -1 -> break
                        // If the varint has no VideoResolution constant, the exception carries the
                        // raw number, which is stored as an unknown varint under the same tag so a
                        // later encode reproduces it. norVidRes keeps its default, or an earlier
                        // value from a repeated tag 1. Every other enum branch below handles
                        // failure the same way.
                        1 -> try {
                            norVidRes = VideoResolution.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        2 -> try {
                            proVidRes = VideoResolution.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        3 -> try {
                            lapseVidRes = VideoResolution.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        4 -> try {
                            shiftVidRes = VideoResolution.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        5 -> try {
                            bullVidRes = VideoResolution.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        // UINT32 reads into a Kotlin Int, so wire values above Int.MAX_VALUE wrap
                        // to negatives. For example, 4294967295 decodes as -1 and encodes back to
                        // the same bytes.
                        6 -> norPhoSize = UINT32.decode(reader)
                        7 -> hdrPhoSize = UINT32.decode(reader)
                        8 -> intPhoSize = UINT32.decode(reader)
                        9 -> starPhoSize = UINT32.decode(reader)
                        10 -> try {
                            norVidFov = FovType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        11 -> try {
                            proVidFov = FovType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        12 -> try {
                            lapseVidFov = FovType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        13 -> try {
                            shiftVidFov = FovType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        14 -> try {
                            bullVidFov = FovType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        15 -> try {
                            norPhoFov = FovType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        16 -> try {
                            hdrPhoFov = FovType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        17 -> try {
                            intPhoFov = FovType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        18 -> try {
                            starPhoFov = FovType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        // Tags 19, 20 and 21 have no branch here, so they fall to the else case
                        // and are kept as unknown bytes.
                        22 -> lapseVidTime = UINT32.decode(reader)
                        23 -> shiftVidAcc = UINT32.decode(reader)
                        24 -> try {
                            norPhoRawtype = RawCaptureType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        25 -> try {
                            hdrPhoRawtype = RawCaptureType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        26 -> try {
                            intPhoRawtype = RawCaptureType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        27 -> try {
                            starPhoRawtype = RawCaptureType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        28 -> norPhoSelftime = UINT32.decode(reader)
                        29 -> hdrPhoSelftime = UINT32.decode(reader)
                        30 -> intPhoTime = UINT32.decode(reader)
                        31 -> starPhoTime = UINT32.decode(reader)
                        // An unmapped number for this tag 32 enum is kept as an unknown field, so
                        // its value survives a decode and re-encode.
                        32 -> try {
                            looprecordVidRes = VideoResolution.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        33 -> try {
                            looprecordVidFov = FovType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        // This is the last tag with a branch. Any higher tag, like any unlisted
                        // lower tag, goes to readUnknownField.
                        34 -> looprecordDuration = UINT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Built through the constructor with named arguments.
                // endMessageAndGetUnknownFields closes this message's scope in the reader and
                // returns the collected bytes, which are empty when every tag was known and every
                // enum mapped.
                return Syncparam(
                    nor_vid_res = norVidRes,
                    pro_vid_res = proVidRes,
                    lapse_vid_res = lapseVidRes,
                    shift_vid_res = shiftVidRes,
                    bull_vid_res = bullVidRes,
                    nor_pho_size = norPhoSize,
                    hdr_pho_size = hdrPhoSize,
                    int_pho_size = intPhoSize,
                    star_pho_size = starPhoSize,
                    nor_vid_fov = norVidFov,
                    pro_vid_fov = proVidFov,
                    lapse_vid_fov = lapseVidFov,
                    shift_vid_fov = shiftVidFov,
                    bull_vid_fov = bullVidFov,
                    nor_pho_fov = norPhoFov,
                    hdr_pho_fov = hdrPhoFov,
                    int_pho_fov = intPhoFov,
                    star_pho_fov = starPhoFov,
                    lapse_vid_time = lapseVidTime,
                    shift_vid_acc = shiftVidAcc,
                    nor_pho_rawtype = norPhoRawtype,
                    hdr_pho_rawtype = hdrPhoRawtype,
                    int_pho_rawtype = intPhoRawtype,
                    star_pho_rawtype = starPhoRawtype,
                    nor_pho_selftime = norPhoSelftime,
                    hdr_pho_selftime = hdrPhoSelftime,
                    int_pho_time = intPhoTime,
                    star_pho_time = starPhoTime,
                    looprecord_vid_res = looprecordVidRes,
                    looprecord_vid_fov = looprecordVidFov,
                    looprecord_duration = looprecordDuration,
                    unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
                )
            }

            // Returns a copy with unknownFields emptied and every known field kept, since no field
            // carries a redacted flag. A value decoded with a tag 20 loses that tag after
            // redaction and so encodes shorter.
            override fun redact(`value`: Syncparam): Syncparam = `value`.copy(
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
