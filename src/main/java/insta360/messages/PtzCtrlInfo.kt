/*
 * Defines a proto3 message and its four nested message types for the Wire runtime. Each is an
 * immutable value with a mutable Builder and a companion ProtoAdapter that sizes, encodes, decodes
 * and redacts it. The top-level adapter hands tags 1, 3, 7 and 8 to the nested adapters, so bytes
 * pass from the reader through those nested decode loops into constructor calls, and back out
 * through the nested encoders. Scalar fields equal to their proto3 default stay off the wire,
 * while nested messages are written whenever they are non-null. Unknown tags, and enum numbers
 * that an enum adapter rejects, are kept in unknownFields and written back after the known fields.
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

/**
 * Top-level message: each constructor parameter maps through its WireField annotation to a tag
 * from 1 to 10, and jsonName gives the camelCase name used in JSON. OMIT_IDENTITY makes the
 * adapter skip a field that holds its default (0, false, "", NOT_INSTALLED or RC_KEY_RESET).
 * Absent fields decode to those same defaults, so a field set to its default cannot be told apart
 * from one that was never sent. The four nested-message fields default to null instead, so whether
 * they are present survives a round trip.
 */
class PtzCtrlInfo(
   @field:WireField(label = WireField.Label.OMIT_IDENTITY, tag = 1, adapter = "insta360.messages.PtzCtrlInfo\$PTZLINK_INFO#ADAPTER", jsonName = "ptzLinkInfo", schemaIndex = 0)
    val ptz_link_info: PTZLINK_INFO? = null,
   @field:WireField(label = WireField.Label.OMIT_IDENTITY, tag = 2, adapter = "com.squareup.wire.ProtoAdapter#UINT32", jsonName = "touchIcState", schemaIndex = 1)
    val touch_ic_state: Int = 0,
   @field:WireField(label = WireField.Label.OMIT_IDENTITY, tag = 3, adapter = "insta360.messages.PtzCtrlInfo\$PTZAF_CORRECT#ADAPTER", jsonName = "ptzAfCorrect", schemaIndex = 2)
    val ptz_af_correct: PTZAF_CORRECT? = null,
   @field:WireField(label = WireField.Label.OMIT_IDENTITY, tag = 4, adapter = "insta360.messages.PTZLensType#ADAPTER", jsonName = "hallSwitchState", schemaIndex = 3)
    val hall_switch_state: PTZLensType = PTZLensType.NOT_INSTALLED,
   @field:WireField(label = WireField.Label.OMIT_IDENTITY, tag = 5, adapter = "insta360.messages.PTZRCKeyType#ADAPTER", jsonName = "ptzRcKey", schemaIndex = 4)
    val ptz_rc_key: PTZRCKeyType = PTZRCKeyType.RC_KEY_RESET,
   @field:WireField(label = WireField.Label.OMIT_IDENTITY, tag = 6, adapter = "com.squareup.wire.ProtoAdapter#STRING", jsonName = "ptzSerial", schemaIndex = 5)
    val ptz_serial: String = "",
   @field:WireField(label = WireField.Label.OMIT_IDENTITY, tag = 7, adapter = "insta360.messages.PtzCtrlInfo\$PTZ_GIMBAL_MC#ADAPTER", jsonName = "ptzGimbalMidpointCali", schemaIndex = 6)
    val ptz_gimbal_midpoint_cali: PTZ_GIMBAL_MC? = null,
   @field:WireField(label = WireField.Label.OMIT_IDENTITY, tag = 8, adapter = "insta360.messages.PtzCtrlInfo\$PTZINTERDECETINFO#ADAPTER", jsonName = "ptzInterDetect", schemaIndex = 7)
    val ptz_inter_detect: PTZINTERDECETINFO? = null,
   @field:WireField(label = WireField.Label.OMIT_IDENTITY, tag = 9, adapter = "com.squareup.wire.ProtoAdapter#BOOL", jsonName = "ptzMcSelfTest", schemaIndex = 8)
    val ptz_mc_self_test: Boolean = false,
   @field:WireField(label = WireField.Label.OMIT_IDENTITY, tag = 10, adapter = "com.squareup.wire.ProtoAdapter#UINT32", jsonName = "ptzCaliMode", schemaIndex = 9)
    val ptz_cali_mode: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<PtzCtrlInfo, PtzCtrlInfo.Builder>(ADAPTER, unknownFields) {
    // Builds a new instance and takes each omitted argument from this object. For example,
    // copy(ptz_cali_mode = 2) changes one field and keeps the rest, including the preserved
    // unknownFields bytes. The new instance starts with no cached hash.
    fun copy(
        ptz_link_info: PTZLINK_INFO? = this.ptz_link_info,
        touch_ic_state: Int = this.touch_ic_state,
        ptz_af_correct: PTZAF_CORRECT? = this.ptz_af_correct,
        hall_switch_state: PTZLensType = this.hall_switch_state,
        ptz_rc_key: PTZRCKeyType = this.ptz_rc_key,
        ptz_serial: String = this.ptz_serial,
        ptz_gimbal_midpoint_cali: PTZ_GIMBAL_MC? = this.ptz_gimbal_midpoint_cali,
        ptz_inter_detect: PTZINTERDECETINFO? = this.ptz_inter_detect,
        ptz_mc_self_test: Boolean = this.ptz_mc_self_test,
        ptz_cali_mode: Int = this.ptz_cali_mode,
        unknownFields: ByteString = this.unknownFields
    ): PtzCtrlInfo = PtzCtrlInfo(ptz_link_info, touch_ic_state, ptz_af_correct, hall_switch_state, ptz_rc_key, ptz_serial, ptz_gimbal_midpoint_cali, ptz_inter_detect, ptz_mc_self_test, ptz_cali_mode, unknownFields)

    // Moves every property into a fresh Builder under its camelCase builder name. Later edits to
    // the builder never reach this immutable message, and build() on an unedited builder gives a
    // message equal to this one.
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.ptzLinkInfo = ptz_link_info
        builder.touchIcState = touch_ic_state
        builder.ptzAfCorrect = ptz_af_correct
        builder.hallSwitchState = hall_switch_state
        builder.ptzRcKey = ptz_rc_key
        builder.ptzSerial = ptz_serial
        builder.ptzGimbalMidpointCali = ptz_gimbal_midpoint_cali
        builder.ptzInterDetect = ptz_inter_detect
        builder.ptzMcSelfTest = ptz_mc_self_test
        builder.ptzCaliMode = ptz_cali_mode
        // Without this step, preserved unknown bytes would be lost when the builder is built
        // again.
        builder.addUnknownFields(unknownFields)
        return builder
    }

    // Compares unknownFields first, so two messages with the same known fields but different
    // preserved unknown bytes are unequal. Nested messages compare through their own equals, and a
    // null nested field equals only another null.
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is PtzCtrlInfo) return false
        return unknownFields == other.unknownFields &&
            ptz_link_info == other.ptz_link_info &&
            touch_ic_state == other.touch_ic_state &&
            ptz_af_correct == other.ptz_af_correct &&
            hall_switch_state == other.hall_switch_state &&
            ptz_rc_key == other.ptz_rc_key &&
            ptz_serial == other.ptz_serial &&
            ptz_gimbal_midpoint_cali == other.ptz_gimbal_midpoint_cali &&
            ptz_inter_detect == other.ptz_inter_detect &&
            ptz_mc_self_test == other.ptz_mc_self_test &&
            ptz_cali_mode == other.ptz_cali_mode
    }

    // Computes the hash once and stores it in the hashCode field inherited from Message. Because 0
    // means not yet computed, a message whose hash works out to 0 is recomputed on every call.
    // Each step multiplies the running total by 37 and adds the next field's hash, and a null
    // nested message adds 0.
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + (ptz_link_info?.hashCode() ?: 0)
            result = result * 37 + touch_ic_state.hashCode()
            result = result * 37 + (ptz_af_correct?.hashCode() ?: 0)
            result = result * 37 + hall_switch_state.hashCode()
            result = result * 37 + ptz_rc_key.hashCode()
            result = result * 37 + ptz_serial.hashCode()
            result = result * 37 + (ptz_gimbal_midpoint_cali?.hashCode() ?: 0)
            result = result * 37 + (ptz_inter_detect?.hashCode() ?: 0)
            result = result * 37 + ptz_mc_self_test.hashCode()
            result = result * 37 + ptz_cali_mode.hashCode()
            // Caching is valid only because every property here is a val, so the fields the hash
            // reads cannot change afterwards.
            hashCode = result
        }
        return result
    }

    // Joins name=value pairs inside braces. Null nested messages are left out, but scalars always
    // appear, even at their default. For example, a default instance prints touch_ic_state=0 and
    // ptz_cali_mode=0 but has no ptz_link_info entry.
    override fun toString(): String {
        val result = mutableListOf<String>()
        if (ptz_link_info != null) result += "ptz_link_info=$ptz_link_info"
        result += "touch_ic_state=$touch_ic_state"
        if (ptz_af_correct != null) result += "ptz_af_correct=$ptz_af_correct"
        result += "hall_switch_state=$hall_switch_state"
        result += "ptz_rc_key=$ptz_rc_key"
        // sanitize escapes characters such as commas and braces in the string, so the serial
        // cannot break the comma-and-brace layout of this output.
        result += "ptz_serial=${sanitize(ptz_serial)}"
        if (ptz_gimbal_midpoint_cali != null) result += "ptz_gimbal_midpoint_cali=$ptz_gimbal_midpoint_cali"
        if (ptz_inter_detect != null) result += "ptz_inter_detect=$ptz_inter_detect"
        result += "ptz_mc_self_test=$ptz_mc_self_test"
        result += "ptz_cali_mode=$ptz_cali_mode"
        return result.joinToString(prefix = "PtzCtrlInfo{", separator = ", ", postfix = "}")
    }

    // Mutable counterpart returned by newBuilder. The fields are @JvmField so Java code reads and
    // writes them directly. They start at the constructor defaults, so an untouched builder builds
    // a message equal to PtzCtrlInfo().
    class Builder : Message.Builder<PtzCtrlInfo, Builder>() {
        @JvmField
        var ptzLinkInfo: PTZLINK_INFO? = null

        @JvmField
        var touchIcState: Int = 0

        @JvmField
        var ptzAfCorrect: PTZAF_CORRECT? = null

        @JvmField
        var ptzGimbalMidpointCali: PTZ_GIMBAL_MC? = null

        @JvmField
        var ptzInterDetect: PTZINTERDECETINFO? = null

        @JvmField
        var ptzMcSelfTest: Boolean = false

        @JvmField
        var ptzCaliMode: Int = 0

        /**
         * The two enum fields start at the constants that the adapter treats as absent, so a
         * builder that never sets them produces no bytes for tags 4 and 5.
         */
        @JvmField
        var hallSwitchState: PTZLensType = PTZLensType.NOT_INSTALLED

        @JvmField
        var ptzRcKey: PTZRCKeyType = PTZRCKeyType.RC_KEY_RESET

        @JvmField
        var ptzSerial: String = ""

        /**
         * Passes the fields in constructor order, which differs from the declaration order above,
         * and attaches any unknown bytes gathered through addUnknownFields. Each call creates a
         * new message.
         */
        override fun build(): PtzCtrlInfo = PtzCtrlInfo(this.ptzLinkInfo, this.touchIcState, this.ptzAfCorrect, this.hallSwitchState, this.ptzRcKey, this.ptzSerial, this.ptzGimbalMidpointCali, this.ptzInterDetect, this.ptzMcSelfTest, this.ptzCaliMode, this.buildUnknownFields())
    }

    // Nested message with two uint32 values: param1 at tag 1 and param2 at tag 2, each left off
    // the wire when it is 0. uint32 is held in a signed Int, so wire values of 2^31 and above read
    // back as negative numbers; for example, 4294967295 becomes -1.
    class PTZAF_CORRECT(@field:WireField(label = WireField.Label.OMIT_IDENTITY, tag = 1, adapter = "com.squareup.wire.ProtoAdapter#UINT32", schemaIndex = 0)
        val param1: Int = 0, @field:WireField(label = WireField.Label.OMIT_IDENTITY, tag = 2, adapter = "com.squareup.wire.ProtoAdapter#UINT32", schemaIndex = 1)
        val param2: Int = 0, unknownFields: ByteString = ByteString.EMPTY
    ) : Message<PTZAF_CORRECT, PTZAF_CORRECT.Builder>(ADAPTER, unknownFields) {
        /**
         * Same copy pattern as the outer message: omitted arguments keep this object's values and
         * unknown bytes.
         */
        fun copy(param1: Int = this.param1, param2: Int = this.param2, unknownFields: ByteString = this.unknownFields): PTZAF_CORRECT = PTZAF_CORRECT(param1, param2, unknownFields)

        /**
         * Unknown bytes are part of equality, so two instances with equal params but different
         * preserved extra fields are unequal.
         */
        override fun equals(other: Any?): Boolean {
            if (other === this) return true
            if (other !is PTZAF_CORRECT) return false
            return unknownFields == other.unknownFields &&
                param1 == other.param1 &&
                param2 == other.param2
        }

        /**
         * Worked example: with u as the unknownFields hash, param1 = 2 and param2 = 5, the result
         * is (u * 37 + 2) * 37 + 5 = u * 1369 + 79. That value is cached unless it is 0.
         */
        override fun hashCode(): Int {
            var result = hashCode
            if (result == 0) {
                result = unknownFields.hashCode()
                result = result * 37 + param1.hashCode()
                result = result * 37 + param2.hashCode()
                hashCode = result
            }
            return result
        }

        /**
         * Both params are always printed, even when they are 0 and therefore absent on the wire.
         */
        override fun toString(): String {
            val result = mutableListOf<String>()
            result += "param1=$param1"
            result += "param2=$param2"
            return result.joinToString(prefix = "PTZAF_CORRECT{", separator = ", ", postfix = "}")
        }

        /**
         * Copies both params and the unknown bytes into a fresh Builder, so a rebuilt message
         * keeps fields this code does not know about.
         */
        override fun newBuilder(): Builder {
            val builder = Builder()
            builder.param1 = param1
            builder.param2 = param2
            builder.addUnknownFields(unknownFields)
            return builder
        }

        /**
         * Mutable form with the same zero defaults as the constructor. build() reads these fields
         * at call time, so later assignments do not affect messages that were already built.
         */
        class Builder : Message.Builder<PTZAF_CORRECT, Builder>() {
            @JvmField
            var param1: Int = 0

            @JvmField
            var param2: Int = 0

            /**
             * buildUnknownFields returns the bytes added through addUnknownFields, so they carry
             * over from newBuilder.
             */
            override fun build(): PTZAF_CORRECT = PTZAF_CORRECT(this.param1, this.param2, this.buildUnknownFields())
        }

        /**
         * A single shared adapter, also passed to the Message superclass constructor. Its
         * arguments give length-delimited encoding, the type URL used when the message is packed
         * into Any, proto3 syntax, a null identity value for a message type, and the source file
         * ptz.proto.
         */
        companion object {
            @field:JvmField
            val ADAPTER: ProtoAdapter<PTZAF_CORRECT> = object : ProtoAdapter<PTZAF_CORRECT>(
                FieldEncoding.LENGTH_DELIMITED,
                PTZAF_CORRECT::class,
                "type.googleapis.com/insta360.messages.PtzCtrlInfo.PTZAF_CORRECT",
                Syntax.PROTO_3,
                null,
                "ptz.proto"
            ) {
                // Must match exactly what encode writes, because a ProtoWriter caller writes this
                // size as the length prefix of the enclosing field. Example: param1 = 300 and
                // param2 = 0 gives 1 key byte plus 2 varint bytes = 3, plus the size of the
                // unknown bytes.
                override fun encodedSize(value: PTZAF_CORRECT): Int {
                    return value.unknownFields.size + (if (value.param1 == 0) 0 else ProtoAdapter.UINT32.encodedSizeWithTag(1, value.param1)) + (if (value.param2 == 0) 0 else ProtoAdapter.UINT32.encodedSizeWithTag(2, value.param2))
                }

                // Writes the known tags in ascending order, then the unknown bytes. Unknown fields
                // therefore always follow the known ones in the output, whatever their position
                // was in the input.
                override fun encode(writer: ProtoWriter, value: PTZAF_CORRECT) {
                    if (value.param1 != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.param1)
                    if (value.param2 != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.param2)
                    writer.writeBytes(value.unknownFields)
                }

                // ReverseProtoWriter fills its buffer from the end, so the steps run in mirror
                // order: unknown bytes first, then tag 2, then tag 1. The final bytes match the
                // forward encoder without any size being computed up front.
                override fun encode(writer: ReverseProtoWriter, value: PTZAF_CORRECT) {
                    writer.writeBytes(value.unknownFields)
                    if (value.param2 != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.param2)
                    if (value.param1 != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.param1)
                }

                // Starts from the proto3 defaults and reads tags until nextTag returns -1 at the
                // end of this message. A repeated tag overwrites the earlier value.
                // readUnknownField buffers any other tag, and endMessageAndGetUnknownFields
                // returns those bytes. It must receive the token from the matching beginMessage.
                override fun decode(reader: ProtoReader): PTZAF_CORRECT {
                    var param1 = 0
                    var param2 = 0
                    val token = reader.beginMessage()
                    while (true) {
                        val tag = reader.nextTag()
                        if (tag == -1) break
                        when (tag) {
                            // UINT32 already decodes to an Int, so toInt() leaves the value
                            // unchanged, including the negative form of large values.
                            1 -> param1 = ProtoAdapter.UINT32.decode(reader).toInt()
                            2 -> param2 = ProtoAdapter.UINT32.decode(reader).toInt()
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    return PTZAF_CORRECT(param1, param2, reader.endMessageAndGetUnknownFields(token))
                }

                // No field here is marked redacted, so redaction keeps param1 and param2 and only
                // drops the unknown bytes.
                override fun redact(value: PTZAF_CORRECT): PTZAF_CORRECT {
                    return value.copy(unknownFields = ByteString.EMPTY)
                }
            }
            /**
             * Fixed version number for Java serialization of this message type.
             */
            private const val serialVersionUID: Long = 0L
        }
    }

    // Nested message with two enum fields, mode at tag 1 and progress at tag 2, plus
    // ptz_inter_detect_cali_res at tag 3. The enums stay off the wire when they equal
    // PTZ_MODE_NULL and PTZ_PRO_IDLE. The third field is written whenever it is non-null and
    // omitted when it is null.
    class PTZINTERDECETINFO(@field:WireField(label = WireField.Label.OMIT_IDENTITY, tag = 1, adapter = "insta360.messages.PTZInterDetectType#ADAPTER", jsonName = "ptzInterDetectMode", schemaIndex = 0)
        val ptz_inter_detect_mode: PTZInterDetectType = PTZInterDetectType.PTZ_MODE_NULL, @field:WireField(label = WireField.Label.OMIT_IDENTITY, tag = 2, adapter = "insta360.messages.PTZInterDetectprogress#ADAPTER", jsonName = "ptzInterDetectProgress", schemaIndex = 1)
        val ptz_inter_detect_progress: PTZInterDetectprogress = PTZInterDetectprogress.PTZ_PRO_IDLE, @field:WireField(label = WireField.Label.OMIT_IDENTITY, tag = 3, adapter = "insta360.messages.PTZInterDetectCaliResult#ADAPTER", jsonName = "ptzInterDetectCaliRes", schemaIndex = 2)
        val ptz_inter_detect_cali_res: PTZInterDetectCaliResult? = null, unknownFields: ByteString = ByteString.EMPTY
    ) : Message<PTZINTERDECETINFO, PTZINTERDECETINFO.Builder>(ADAPTER, unknownFields) {
        /**
         * Returns a new instance that keeps every argument not given, including the unknown bytes.
         */
        fun copy(ptz_inter_detect_mode: PTZInterDetectType = this.ptz_inter_detect_mode, ptz_inter_detect_progress: PTZInterDetectprogress = this.ptz_inter_detect_progress, ptz_inter_detect_cali_res: PTZInterDetectCaliResult? = this.ptz_inter_detect_cali_res, unknownFields: ByteString = this.unknownFields): PTZINTERDECETINFO = PTZINTERDECETINFO(ptz_inter_detect_mode, ptz_inter_detect_progress, ptz_inter_detect_cali_res, unknownFields)

        /**
         * A null ptz_inter_detect_cali_res equals only another null. A non-null one compares
         * through its own equals.
         */
        override fun equals(other: Any?): Boolean {
            if (other === this) return true
            if (other !is PTZINTERDECETINFO) return false
            return unknownFields == other.unknownFields &&
                ptz_inter_detect_mode == other.ptz_inter_detect_mode &&
                ptz_inter_detect_progress == other.ptz_inter_detect_progress &&
                ptz_inter_detect_cali_res == other.ptz_inter_detect_cali_res
        }

        /**
         * Same 37-multiplier scheme as the outer message, with a null ptz_inter_detect_cali_res
         * adding 0. The cached result is recomputed only while it is 0.
         */
        override fun hashCode(): Int {
            var result = hashCode
            if (result == 0) {
                result = unknownFields.hashCode()
                result = result * 37 + ptz_inter_detect_mode.hashCode()
                result = result * 37 + ptz_inter_detect_progress.hashCode()
                result = result * 37 + (ptz_inter_detect_cali_res?.hashCode() ?: 0)
                hashCode = result
            }
            return result
        }

        /**
         * Both enums are always printed. ptz_inter_detect_cali_res is printed only when it is
         * non-null.
         */
        override fun toString(): String {
            val result = mutableListOf<String>()
            result += "ptz_inter_detect_mode=$ptz_inter_detect_mode"
            result += "ptz_inter_detect_progress=$ptz_inter_detect_progress"
            if (ptz_inter_detect_cali_res != null) result += "ptz_inter_detect_cali_res=$ptz_inter_detect_cali_res"
            return result.joinToString(prefix = "PTZINTERDECETINFO{", separator = ", ", postfix = "}")
        }

        /**
         * Copies the three fields and the unknown bytes into a fresh Builder.
         */
        override fun newBuilder(): Builder {
            val builder = Builder()
            builder.ptzInterDetectMode = ptz_inter_detect_mode
            builder.ptzInterDetectProgress = ptz_inter_detect_progress
            builder.ptzInterDetectCaliRes = ptz_inter_detect_cali_res
            builder.addUnknownFields(unknownFields)
            return builder
        }

        /**
         * The builder declares its fields in a different order from the constructor. build()
         * passes them by position, so that call must follow the constructor order.
         */
        class Builder : Message.Builder<PTZINTERDECETINFO, Builder>() {
            @JvmField
            var ptzInterDetectCaliRes: PTZInterDetectCaliResult? = null

            @JvmField
            var ptzInterDetectMode: PTZInterDetectType = PTZInterDetectType.PTZ_MODE_NULL

            @JvmField
            var ptzInterDetectProgress: PTZInterDetectprogress = PTZInterDetectprogress.PTZ_PRO_IDLE

            /**
             * Argument order here is mode, progress, then the calibration result, which matches
             * the constructor.
             */
            override fun build(): PTZINTERDECETINFO = PTZINTERDECETINFO(this.ptzInterDetectMode, this.ptzInterDetectProgress, this.ptzInterDetectCaliRes, this.buildUnknownFields())
        }

        /**
         * Shared adapter for this nested type. It is used both by the Message base class and by
         * the outer adapter for tag 8.
         */
        companion object {
            @field:JvmField
            val ADAPTER: ProtoAdapter<PTZINTERDECETINFO> = object : ProtoAdapter<PTZINTERDECETINFO>(
                FieldEncoding.LENGTH_DELIMITED,
                PTZINTERDECETINFO::class,
                "type.googleapis.com/insta360.messages.PtzCtrlInfo.PTZINTERDECETINFO",
                Syntax.PROTO_3,
                null,
                "ptz.proto"
            ) {
                // encodedSizeWithTag on the PTZInterDetectCaliResult adapter counts 0 for a null
                // value, so only the two enums need an explicit default check.
                override fun encodedSize(value: PTZINTERDECETINFO): Int {
                    return value.unknownFields.size + (if (value.ptz_inter_detect_mode == PTZInterDetectType.PTZ_MODE_NULL) 0 else PTZInterDetectType.ADAPTER.encodedSizeWithTag(1, value.ptz_inter_detect_mode)) + (if (value.ptz_inter_detect_progress == PTZInterDetectprogress.PTZ_PRO_IDLE) 0 else PTZInterDetectprogress.ADAPTER.encodedSizeWithTag(2, value.ptz_inter_detect_progress)) + PTZInterDetectCaliResult.ADAPTER.encodedSizeWithTag(3, value.ptz_inter_detect_cali_res)
                }

                // Writes tags 1 to 3 in ascending order, then the unknown bytes. Size and content
                // must stay in step with encodedSize above.
                override fun encode(writer: ProtoWriter, value: PTZINTERDECETINFO) {
                    if (value.ptz_inter_detect_mode != PTZInterDetectType.PTZ_MODE_NULL) PTZInterDetectType.ADAPTER.encodeWithTag(writer, 1, value.ptz_inter_detect_mode)
                    if (value.ptz_inter_detect_progress != PTZInterDetectprogress.PTZ_PRO_IDLE) PTZInterDetectprogress.ADAPTER.encodeWithTag(writer, 2, value.ptz_inter_detect_progress)
                    // encodeWithTag writes nothing for null, so no null check is needed here. A
                    // non-null value is written even when all its contents are defaults.
                    PTZInterDetectCaliResult.ADAPTER.encodeWithTag(writer, 3, value.ptz_inter_detect_cali_res)
                    writer.writeBytes(value.unknownFields)
                }

                // Mirror order for the back-to-front writer: unknown bytes, then tag 3, then tag
                // 2, then tag 1. This produces the same bytes as the forward encoder.
                override fun encode(writer: ReverseProtoWriter, value: PTZINTERDECETINFO) {
                    writer.writeBytes(value.unknownFields)
                    PTZInterDetectCaliResult.ADAPTER.encodeWithTag(writer, 3, value.ptz_inter_detect_cali_res)
                    if (value.ptz_inter_detect_progress != PTZInterDetectprogress.PTZ_PRO_IDLE) PTZInterDetectprogress.ADAPTER.encodeWithTag(writer, 2, value.ptz_inter_detect_progress)
                    if (value.ptz_inter_detect_mode != PTZInterDetectType.PTZ_MODE_NULL) PTZInterDetectType.ADAPTER.encodeWithTag(writer, 1, value.ptz_inter_detect_mode)
                }

                // The enum locals start at the values the encoder omits, so a missing tag and an
                // explicit default decode to the same message.
                override fun decode(reader: ProtoReader): PTZINTERDECETINFO {
                    var ptz_inter_detect_mode = PTZInterDetectType.PTZ_MODE_NULL
                    var ptz_inter_detect_progress = PTZInterDetectprogress.PTZ_PRO_IDLE
                    val token = reader.beginMessage()
                    var ptz_inter_detect_cali_res: PTZInterDetectCaliResult? = null
                    while (true) {
                        val tag = reader.nextTag()
                        if (tag == -1) break
                        when (tag) {
                            // If the enum adapter has no constant for the wire number, it throws
                            // EnumConstantNotFoundException. The catch stores the raw number as a
                            // varint unknown field under the same tag. For example, a mode number
                            // of 57 leaves ptz_inter_detect_mode at PTZ_MODE_NULL and keeps tag 1
                            // with value 57 in unknownFields, where encode writes it back.
                            1 -> try {
                                ptz_inter_detect_mode = PTZInterDetectType.ADAPTER.decode(reader)
                            } catch (e: com.squareup.wire.ProtoAdapter.EnumConstantNotFoundException) {
                                reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                            }
                            // Same handling for progress: an unrecognised number leaves
                            // PTZ_PRO_IDLE in place and keeps the number in the unknown bytes.
                            2 -> try {
                                ptz_inter_detect_progress = PTZInterDetectprogress.ADAPTER.decode(reader)
                            } catch (e: com.squareup.wire.ProtoAdapter.EnumConstantNotFoundException) {
                                reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                            }
                            // A second tag 3 replaces the first decoded value instead of being
                            // merged with it.
                            3 -> ptz_inter_detect_cali_res = PTZInterDetectCaliResult.ADAPTER.decode(reader)
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    return PTZINTERDECETINFO(ptz_inter_detect_mode, ptz_inter_detect_progress, ptz_inter_detect_cali_res, reader.endMessageAndGetUnknownFields(token))
                }

                // Recurses into a non-null calibration result through its own adapter and drops
                // this message's unknown bytes. Both enum fields are kept.
                override fun redact(value: PTZINTERDECETINFO): PTZINTERDECETINFO {
                    return value.copy(ptz_inter_detect_cali_res = if (value.ptz_inter_detect_cali_res != null) PTZInterDetectCaliResult.ADAPTER.redact(value.ptz_inter_detect_cali_res) else null, unknownFields = ByteString.EMPTY)
                }
            }
            private const val serialVersionUID: Long = 0L
        }
    }

    // Nested message with four strings (tags 1, 2, 3 and 6) and two booleans (tags 4 and 5), each
    // omitted on the wire when it is empty or false. No jsonName is given for these fields. The
    // Kotlin properties use upper-case names, while the builder uses camelCase, and PTZIMUINVAILD
    // pairs with the builder field ptzImuInvalid.
    class PTZLINK_INFO(@field:WireField(label = WireField.Label.OMIT_IDENTITY, tag = 1, adapter = "com.squareup.wire.ProtoAdapter#STRING", schemaIndex = 0)
        val PTZSFVERSION: String = "", @field:WireField(label = WireField.Label.OMIT_IDENTITY, tag = 2, adapter = "com.squareup.wire.ProtoAdapter#STRING", schemaIndex = 1)
        val PTZUUID: String = "", @field:WireField(label = WireField.Label.OMIT_IDENTITY, tag = 3, adapter = "com.squareup.wire.ProtoAdapter#STRING", schemaIndex = 2)
        val PTZSERIAL: String = "", @field:WireField(label = WireField.Label.OMIT_IDENTITY, tag = 4, adapter = "com.squareup.wire.ProtoAdapter#BOOL", schemaIndex = 3)
        val PTZIMUINVAILD: Boolean = false, @field:WireField(label = WireField.Label.OMIT_IDENTITY, tag = 5, adapter = "com.squareup.wire.ProtoAdapter#BOOL", schemaIndex = 4)
        val PTZTOUCHIC: Boolean = false, @field:WireField(label = WireField.Label.OMIT_IDENTITY, tag = 6, adapter = "com.squareup.wire.ProtoAdapter#STRING", schemaIndex = 5)
        val PTZHWVERSION: String = "", unknownFields: ByteString = ByteString.EMPTY
    ) : Message<PTZLINK_INFO, PTZLINK_INFO.Builder>(ADAPTER, unknownFields) {
        /**
         * Returns a new instance that keeps every property not passed, plus the unknown bytes.
         */
        fun copy(PTZSFVERSION: String = this.PTZSFVERSION, PTZUUID: String = this.PTZUUID, PTZSERIAL: String = this.PTZSERIAL, PTZIMUINVAILD: Boolean = this.PTZIMUINVAILD, PTZTOUCHIC: Boolean = this.PTZTOUCHIC, PTZHWVERSION: String = this.PTZHWVERSION, unknownFields: ByteString = this.unknownFields): PTZLINK_INFO = PTZLINK_INFO(PTZSFVERSION, PTZUUID, PTZSERIAL, PTZIMUINVAILD, PTZTOUCHIC, PTZHWVERSION, unknownFields)

        /**
         * Strings compare by content, so equal text in separate String objects still counts as
         * equal.
         */
        override fun equals(other: Any?): Boolean {
            if (other === this) return true
            if (other !is PTZLINK_INFO) return false
            return unknownFields == other.unknownFields &&
                PTZSFVERSION == other.PTZSFVERSION &&
                PTZUUID == other.PTZUUID &&
                PTZSERIAL == other.PTZSERIAL &&
                PTZIMUINVAILD == other.PTZIMUINVAILD &&
                PTZTOUCHIC == other.PTZTOUCHIC &&
                PTZHWVERSION == other.PTZHWVERSION
        }

        /**
         * Adds all six field hashes in constructor order over the unknownFields hash. The result
         * is cached unless it is 0.
         */
        override fun hashCode(): Int {
            var result = hashCode
            if (result == 0) {
                result = unknownFields.hashCode()
                result = result * 37 + PTZSFVERSION.hashCode()
                result = result * 37 + PTZUUID.hashCode()
                result = result * 37 + PTZSERIAL.hashCode()
                result = result * 37 + PTZIMUINVAILD.hashCode()
                result = result * 37 + PTZTOUCHIC.hashCode()
                result = result * 37 + PTZHWVERSION.hashCode()
                hashCode = result
            }
            return result
        }

        /**
         * Every field is printed, even when it is empty or false, and every string goes through
         * sanitize so commas or braces inside it are escaped.
         */
        override fun toString(): String {
            val result = mutableListOf<String>()
            result += "PTZSFVERSION=${sanitize(PTZSFVERSION)}"
            result += "PTZUUID=${sanitize(PTZUUID)}"
            result += "PTZSERIAL=${sanitize(PTZSERIAL)}"
            result += "PTZIMUINVAILD=$PTZIMUINVAILD"
            result += "PTZTOUCHIC=$PTZTOUCHIC"
            result += "PTZHWVERSION=${sanitize(PTZHWVERSION)}"
            return result.joinToString(prefix = "PTZLINK_INFO{", separator = ", ", postfix = "}")
        }

        /**
         * Maps each upper-case property to its camelCase builder field. Several of these share the
         * String type, so a wrong pairing would compile and silently swap values on rebuild.
         */
        override fun newBuilder(): Builder {
            val builder = Builder()
            builder.ptzSfVersion = PTZSFVERSION
            builder.ptzUuid = PTZUUID
            builder.ptzSerial = PTZSERIAL
            builder.ptzImuInvalid = PTZIMUINVAILD
            builder.ptzTouchIc = PTZTOUCHIC
            builder.ptzHwVersion = PTZHWVERSION
            builder.addUnknownFields(unknownFields)
            return builder
        }

        /**
         * The builder fields are declared alphabetically, not in tag order. Their defaults ("" and
         * false) match the constructor, so an untouched builder builds PTZLINK_INFO().
         */
        class Builder : Message.Builder<PTZLINK_INFO, Builder>() {
            @JvmField
            var ptzHwVersion: String = ""

            @JvmField
            var ptzImuInvalid: Boolean = false

            @JvmField
            var ptzSerial: String = ""

            @JvmField
            var ptzSfVersion: String = ""

            @JvmField
            var ptzTouchIc: Boolean = false

            @JvmField
            var ptzUuid: String = ""

            /**
             * Argument order must follow the constructor (software version, uuid, serial, the two
             * booleans, then hardware version), not the field order above. The four String slots
             * would accept a swapped value without a compile error.
             */
            override fun build(): PTZLINK_INFO = PTZLINK_INFO(this.ptzSfVersion, this.ptzUuid, this.ptzSerial, this.ptzImuInvalid, this.ptzTouchIc, this.ptzHwVersion, this.buildUnknownFields())
        }

        /**
         * Shared adapter used by the outer adapter for tag 1 and by the Message base class for
         * this type.
         */
        companion object {
            @field:JvmField
            val ADAPTER: ProtoAdapter<PTZLINK_INFO> = object : ProtoAdapter<PTZLINK_INFO>(
                FieldEncoding.LENGTH_DELIMITED,
                PTZLINK_INFO::class,
                "type.googleapis.com/insta360.messages.PtzCtrlInfo.PTZLINK_INFO",
                Syntax.PROTO_3,
                null,
                "ptz.proto"
            ) {
                // Each non-default string costs 1 key byte, a varint length and its UTF-8 bytes,
                // and each true boolean costs 2 bytes. For example, PTZSERIAL = "AB12" with every
                // other field at its default gives 1 + 1 + 4 = 6, plus the size of the unknown
                // bytes.
                override fun encodedSize(value: PTZLINK_INFO): Int {
                    return value.unknownFields.size + (if (value.PTZSFVERSION == "") 0 else ProtoAdapter.STRING.encodedSizeWithTag(1, value.PTZSFVERSION)) + (if (value.PTZUUID == "") 0 else ProtoAdapter.STRING.encodedSizeWithTag(2, value.PTZUUID)) + (if (value.PTZSERIAL == "") 0 else ProtoAdapter.STRING.encodedSizeWithTag(3, value.PTZSERIAL)) + (if (value.PTZIMUINVAILD == false) 0 else ProtoAdapter.BOOL.encodedSizeWithTag(4, value.PTZIMUINVAILD)) + (if (value.PTZTOUCHIC == false) 0 else ProtoAdapter.BOOL.encodedSizeWithTag(5, value.PTZTOUCHIC)) + (if (value.PTZHWVERSION == "") 0 else ProtoAdapter.STRING.encodedSizeWithTag(6, value.PTZHWVERSION))
                }

                // Writes the tags in ascending order, skipping empty strings and false booleans,
                // then the unknown bytes.
                override fun encode(writer: ProtoWriter, value: PTZLINK_INFO) {
                    if (value.PTZSFVERSION != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.PTZSFVERSION)
                    if (value.PTZUUID != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.PTZUUID)
                    if (value.PTZSERIAL != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.PTZSERIAL)
                    if (value.PTZIMUINVAILD) ProtoAdapter.BOOL.encodeWithTag(writer, 4, value.PTZIMUINVAILD)
                    if (value.PTZTOUCHIC) ProtoAdapter.BOOL.encodeWithTag(writer, 5, value.PTZTOUCHIC)
                    if (value.PTZHWVERSION != "") ProtoAdapter.STRING.encodeWithTag(writer, 6, value.PTZHWVERSION)
                    writer.writeBytes(value.unknownFields)
                }

                // Mirror order for the back-to-front writer, starting with the unknown bytes and
                // ending with tag 1.
                override fun encode(writer: ReverseProtoWriter, value: PTZLINK_INFO) {
                    writer.writeBytes(value.unknownFields)
                    if (value.PTZHWVERSION != "") ProtoAdapter.STRING.encodeWithTag(writer, 6, value.PTZHWVERSION)
                    if (value.PTZTOUCHIC) ProtoAdapter.BOOL.encodeWithTag(writer, 5, value.PTZTOUCHIC)
                    if (value.PTZIMUINVAILD) ProtoAdapter.BOOL.encodeWithTag(writer, 4, value.PTZIMUINVAILD)
                    if (value.PTZSERIAL != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.PTZSERIAL)
                    if (value.PTZUUID != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.PTZUUID)
                    if (value.PTZSFVERSION != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.PTZSFVERSION)
                }

                // All six locals start at the omitted-on-the-wire defaults. A tag that appears
                // twice keeps its last value, and other tags go to the unknown bytes.
                override fun decode(reader: ProtoReader): PTZLINK_INFO {
                    var PTZSFVERSION = ""
                    var PTZUUID = ""
                    var PTZSERIAL = ""
                    var PTZIMUINVAILD = false
                    var PTZTOUCHIC = false
                    var PTZHWVERSION = ""
                    val token = reader.beginMessage()
                    while (true) {
                        val tag = reader.nextTag()
                        if (tag == -1) break
                        when (tag) {
                            1 -> PTZSFVERSION = ProtoAdapter.STRING.decode(reader)
                            2 -> PTZUUID = ProtoAdapter.STRING.decode(reader)
                            3 -> PTZSERIAL = ProtoAdapter.STRING.decode(reader)
                            4 -> PTZIMUINVAILD = ProtoAdapter.BOOL.decode(reader)
                            5 -> PTZTOUCHIC = ProtoAdapter.BOOL.decode(reader)
                            6 -> PTZHWVERSION = ProtoAdapter.STRING.decode(reader)
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    return PTZLINK_INFO(PTZSFVERSION, PTZUUID, PTZSERIAL, PTZIMUINVAILD, PTZTOUCHIC, PTZHWVERSION, reader.endMessageAndGetUnknownFields(token))
                }

                // Strings such as PTZSERIAL and PTZUUID stay as they are, because no field is
                // marked redacted. Only the unknown bytes are dropped.
                override fun redact(value: PTZLINK_INFO): PTZLINK_INFO {
                    return value.copy(unknownFields = ByteString.EMPTY)
                }
            }
            private const val serialVersionUID: Long = 0L
        }
    }

    // Nested message with one repeated double field at tag 3, written packed as a single
    // length-delimited run of 8-byte values. Any other tag, including 1 and 2, lands in
    // unknownFields. The constructor parameter is named list, while the property and copy use
    // ptz_gimbal_midpoint_list.
    class PTZ_GIMBAL_MC(list: List<Double> = listOf(), unknownFields: ByteString = ByteString.EMPTY) : Message<PTZ_GIMBAL_MC, PTZ_GIMBAL_MC.Builder>(ADAPTER, unknownFields) {
        /**
         * immutableCopyOf gives the message its own read-only list, so later changes to a mutable
         * list that was passed in do not reach the message.
         */
        @field:WireField(label = WireField.Label.PACKED, tag = 3, adapter = "com.squareup.wire.ProtoAdapter#DOUBLE", jsonName = "ptzGimbalMidpointList", schemaIndex = 0)
        val ptz_gimbal_midpoint_list: List<Double> = immutableCopyOf("ptz_gimbal_midpoint_list", list)

        /**
         * Passes the list back through the constructor, so it is wrapped again by immutableCopyOf.
         */
        fun copy(ptz_gimbal_midpoint_list: List<Double> = this.ptz_gimbal_midpoint_list, unknownFields: ByteString = this.unknownFields): PTZ_GIMBAL_MC = PTZ_GIMBAL_MC(ptz_gimbal_midpoint_list, unknownFields)

        /**
         * List equality compares the elements as boxed Double values. Under that rule NaN equals
         * NaN, while 0.0 and -0.0 are unequal.
         */
        override fun equals(other: Any?): Boolean {
            if (other === this) return true
            if (other !is PTZ_GIMBAL_MC) return false
            return unknownFields == other.unknownFields && ptz_gimbal_midpoint_list == other.ptz_gimbal_midpoint_list
        }

        /**
         * The list hash folds in each element's hash, so the element order changes the result.
         */
        override fun hashCode(): Int {
            var result = hashCode
            if (result == 0) {
                result = unknownFields.hashCode()
                result = result * 37 + ptz_gimbal_midpoint_list.hashCode()
                hashCode = result
            }
            return result
        }

        /**
         * An empty list prints as PTZ_GIMBAL_MC{}, matching the way nothing is written on the wire
         * for it.
         */
        override fun toString(): String {
            val result = mutableListOf<String>()
            if (ptz_gimbal_midpoint_list.isNotEmpty()) result += "ptz_gimbal_midpoint_list=$ptz_gimbal_midpoint_list"
            return result.joinToString(prefix = "PTZ_GIMBAL_MC{", separator = ", ", postfix = "}")
        }

        /**
         * The builder receives the message's read-only list. To change the values, assign a new
         * list rather than casting and mutating this one.
         */
        override fun newBuilder(): Builder {
            val builder = Builder()
            builder.ptzGimbalMidpointList = ptz_gimbal_midpoint_list
            builder.addUnknownFields(unknownFields)
            return builder
        }

        /**
         * Holds a List<Double>. build() passes it through the constructor, which takes its own
         * copy.
         */
        class Builder : Message.Builder<PTZ_GIMBAL_MC, Builder>() {
            @JvmField
            var ptzGimbalMidpointList: List<Double> = emptyList()

            /**
             * Each build wraps the current builder list and attaches any added unknown bytes.
             */
            override fun build(): PTZ_GIMBAL_MC = PTZ_GIMBAL_MC(this.ptzGimbalMidpointList, this.buildUnknownFields())
        }

        /**
         * Shared adapter used by the outer adapter for tag 7 and by the Message base class for
         * this type.
         */
        companion object {
            @field:JvmField
            val ADAPTER: ProtoAdapter<PTZ_GIMBAL_MC> = object : ProtoAdapter<PTZ_GIMBAL_MC>(
                FieldEncoding.LENGTH_DELIMITED,
                PTZ_GIMBAL_MC::class,
                "type.googleapis.com/insta360.messages.PtzCtrlInfo.PTZ_GIMBAL_MC",
                Syntax.PROTO_3,
                null,
                "ptz.proto"
            ) {
                // asPacked sizes the whole list as one field. For three doubles that is 1 key
                // byte, 1 length byte for the 24 data bytes, and the 24 bytes themselves, 26 in
                // all. An empty list adds 0.
                override fun encodedSize(value: PTZ_GIMBAL_MC): Int {
                    return value.unknownFields.size + ProtoAdapter.DOUBLE.asPacked().encodedSizeWithTag(3, value.ptz_gimbal_midpoint_list)
                }

                // Writes the packed run first and the unknown bytes after it.
                override fun encode(writer: ProtoWriter, value: PTZ_GIMBAL_MC) {
                    ProtoAdapter.DOUBLE.asPacked().encodeWithTag(writer, 3, value.ptz_gimbal_midpoint_list)
                    writer.writeBytes(value.unknownFields)
                }

                // Unknown bytes go first only because this writer works from the end, so the final
                // order matches the forward encoder.
                override fun encode(writer: ReverseProtoWriter, value: PTZ_GIMBAL_MC) {
                    writer.writeBytes(value.unknownFields)
                    ProtoAdapter.DOUBLE.asPacked().encodeWithTag(writer, 3, value.ptz_gimbal_midpoint_list)
                }

                // Accepts the packed form, where the reader reports tag 3 again for each double in
                // the run, and also separate unpacked tag 3 entries. All values are appended in
                // wire order, even across several runs.
                override fun decode(reader: ProtoReader): PTZ_GIMBAL_MC {
                    var ptz_gimbal_midpoint_list: MutableList<Double>? = null
                    val token = reader.beginMessage()
                    while (true) {
                        val tag = reader.nextTag()
                        if (tag == -1) break
                        if (3 == tag) {
                            if (ptz_gimbal_midpoint_list == null) {
                                // Presize from the remaining field length, 8 bytes per double
                                val initialCapacity = (reader.nextFieldMinLengthInBytes() / 8L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                                // Example: a 40-byte packed run gives 40 / 8 = 5 initial slots.
                                // The list is created only when tag 3 first appears, so an absent
                                // field allocates nothing.
                                ptz_gimbal_midpoint_list = ArrayList(initialCapacity)
                            }
                            ptz_gimbal_midpoint_list.add(ProtoAdapter.DOUBLE.decode(reader))
                        } else reader.readUnknownField(tag)
                    }
                    // If tag 3 never appears, the list stays null and becomes emptyList(), the
                    // same result as an empty packed field.
                    return PTZ_GIMBAL_MC(ptz_gimbal_midpoint_list ?: emptyList(), reader.endMessageAndGetUnknownFields(token))
                }

                // Keeps every double and only drops the unknown bytes.
                override fun redact(value: PTZ_GIMBAL_MC): PTZ_GIMBAL_MC {
                    return value.copy(unknownFields = ByteString.EMPTY)
                }
            }
            private const val serialVersionUID: Long = 0L
        }
    }

    companion object {
        /**
         * Adapter for the top-level message, passed to the superclass constructor. It declares
         * length-delimited encoding, the type URL for Any packing, proto3 syntax, a null identity
         * value and the source file ptz.proto.
         */
        @field:JvmField
        val ADAPTER: ProtoAdapter<PtzCtrlInfo> = object : ProtoAdapter<PtzCtrlInfo>(
            FieldEncoding.LENGTH_DELIMITED,
            PtzCtrlInfo::class,
            "type.googleapis.com/insta360.messages.PtzCtrlInfo",
            Syntax.PROTO_3,
            null,
            "ptz.proto"
        ) {
            // Must equal the bytes encode writes, because a caller writes it as the length prefix.
            // Example: touch_ic_state = 1 and ptz_mc_self_test = true, with everything else at its
            // default, gives 2 + 2 = 4 bytes. A non-null but empty ptz_af_correct adds 2 more: one
            // key byte and a zero length.
            override fun encodedSize(value: PtzCtrlInfo): Int {
                return value.unknownFields.size + PTZLINK_INFO.ADAPTER.encodedSizeWithTag(1, value.ptz_link_info) + (if (value.touch_ic_state == 0) 0 else ProtoAdapter.UINT32.encodedSizeWithTag(2, value.touch_ic_state)) + PTZAF_CORRECT.ADAPTER.encodedSizeWithTag(3, value.ptz_af_correct) + (if (value.hall_switch_state == PTZLensType.NOT_INSTALLED) 0 else PTZLensType.ADAPTER.encodedSizeWithTag(4, value.hall_switch_state)) + (if (value.ptz_rc_key == PTZRCKeyType.RC_KEY_RESET) 0 else PTZRCKeyType.ADAPTER.encodedSizeWithTag(5, value.ptz_rc_key)) + (if (value.ptz_serial == "") 0 else ProtoAdapter.STRING.encodedSizeWithTag(6, value.ptz_serial)) + PTZ_GIMBAL_MC.ADAPTER.encodedSizeWithTag(7, value.ptz_gimbal_midpoint_cali) + PTZINTERDECETINFO.ADAPTER.encodedSizeWithTag(8, value.ptz_inter_detect) + (if (value.ptz_mc_self_test == false) 0 else ProtoAdapter.BOOL.encodedSizeWithTag(9, value.ptz_mc_self_test)) + (if (value.ptz_cali_mode == 0) 0 else ProtoAdapter.UINT32.encodedSizeWithTag(10, value.ptz_cali_mode))
            }

            // Writes tags 1 to 10 in ascending order, then the unknown bytes. Fields kept from the
            // input therefore always appear after the known ones in the output.
            override fun encode(writer: ProtoWriter, value: PtzCtrlInfo) {
                // The nested adapters' encodeWithTag writes nothing for null, which is how absent
                // nested messages stay off the wire without explicit checks.
                PTZLINK_INFO.ADAPTER.encodeWithTag(writer, 1, value.ptz_link_info)
                if (value.touch_ic_state != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.touch_ic_state)
                PTZAF_CORRECT.ADAPTER.encodeWithTag(writer, 3, value.ptz_af_correct)
                if (value.hall_switch_state != PTZLensType.NOT_INSTALLED) PTZLensType.ADAPTER.encodeWithTag(writer, 4, value.hall_switch_state)
                if (value.ptz_rc_key != PTZRCKeyType.RC_KEY_RESET) PTZRCKeyType.ADAPTER.encodeWithTag(writer, 5, value.ptz_rc_key)
                if (value.ptz_serial != "") ProtoAdapter.STRING.encodeWithTag(writer, 6, value.ptz_serial)
                PTZ_GIMBAL_MC.ADAPTER.encodeWithTag(writer, 7, value.ptz_gimbal_midpoint_cali)
                PTZINTERDECETINFO.ADAPTER.encodeWithTag(writer, 8, value.ptz_inter_detect)
                if (value.ptz_mc_self_test != false) ProtoAdapter.BOOL.encodeWithTag(writer, 9, value.ptz_mc_self_test)
                if (value.ptz_cali_mode != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 10, value.ptz_cali_mode)
                writer.writeBytes(value.unknownFields)
            }

            // Mirror of the forward encoder for the back-to-front writer: unknown bytes first,
            // then tag 10 down to tag 1, giving the same final byte order.
            override fun encode(writer: ReverseProtoWriter, value: PtzCtrlInfo) {
                writer.writeBytes(value.unknownFields)
                if (value.ptz_cali_mode != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 10, value.ptz_cali_mode)
                if (value.ptz_mc_self_test != false) ProtoAdapter.BOOL.encodeWithTag(writer, 9, value.ptz_mc_self_test)
                PTZINTERDECETINFO.ADAPTER.encodeWithTag(writer, 8, value.ptz_inter_detect)
                PTZ_GIMBAL_MC.ADAPTER.encodeWithTag(writer, 7, value.ptz_gimbal_midpoint_cali)
                if (value.ptz_serial != "") ProtoAdapter.STRING.encodeWithTag(writer, 6, value.ptz_serial)
                if (value.ptz_rc_key != PTZRCKeyType.RC_KEY_RESET) PTZRCKeyType.ADAPTER.encodeWithTag(writer, 5, value.ptz_rc_key)
                if (value.hall_switch_state != PTZLensType.NOT_INSTALLED) PTZLensType.ADAPTER.encodeWithTag(writer, 4, value.hall_switch_state)
                PTZAF_CORRECT.ADAPTER.encodeWithTag(writer, 3, value.ptz_af_correct)
                if (value.touch_ic_state != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.touch_ic_state)
                PTZLINK_INFO.ADAPTER.encodeWithTag(writer, 1, value.ptz_link_info)
            }

            // Each local starts at the value the encoder treats as absent, so a missing tag builds
            // the same message as an explicit default. The nested adapters read exactly the
            // length-delimited bytes of their own field.
            override fun decode(reader: ProtoReader): PtzCtrlInfo {
                var ptz_link_info: PTZLINK_INFO? = null
                var touch_ic_state = 0
                var ptz_af_correct: PTZAF_CORRECT? = null
                var hall_switch_state = PTZLensType.NOT_INSTALLED
                var ptz_rc_key = PTZRCKeyType.RC_KEY_RESET
                var ptz_serial = ""
                var ptz_gimbal_midpoint_cali: PTZ_GIMBAL_MC? = null
                var ptz_inter_detect: PTZINTERDECETINFO? = null
                var ptz_mc_self_test = false
                var ptz_cali_mode = 0
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    when (tag) {
                        // A repeated tag 1 replaces the earlier PTZLINK_INFO; the two are not
                        // merged field by field.
                        1 -> ptz_link_info = PTZLINK_INFO.ADAPTER.decode(reader)
                        // UINT32 already yields an Int, so toInt() changes nothing. Values of 2^31
                        // and above are held as negative numbers.
                        2 -> touch_ic_state = ProtoAdapter.UINT32.decode(reader).toInt()
                        3 -> ptz_af_correct = PTZAF_CORRECT.ADAPTER.decode(reader)
                        // If the enum adapter has no constant for the number, it throws. The catch
                        // records the raw number under tag 4 as a varint unknown field. For
                        // example, tag 4 carrying 99 leaves hall_switch_state at NOT_INSTALLED and
                        // keeps 99, which encode writes back after the known fields.
                        4 -> try {
                            hall_switch_state = PTZLensType.ADAPTER.decode(reader)
                        } catch (e: com.squareup.wire.ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        // Same handling for ptz_rc_key, which then stays at RC_KEY_RESET while its
                        // raw number is kept in the unknown bytes.
                        5 -> try {
                            ptz_rc_key = PTZRCKeyType.ADAPTER.decode(reader)
                        } catch (e: com.squareup.wire.ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        6 -> ptz_serial = ProtoAdapter.STRING.decode(reader)
                        7 -> ptz_gimbal_midpoint_cali = PTZ_GIMBAL_MC.ADAPTER.decode(reader)
                        8 -> ptz_inter_detect = PTZINTERDECETINFO.ADAPTER.decode(reader)
                        9 -> ptz_mc_self_test = ProtoAdapter.BOOL.decode(reader)
                        10 -> ptz_cali_mode = ProtoAdapter.UINT32.decode(reader).toInt()
                        else -> reader.readUnknownField(tag)
                    }
                }
                // endMessageAndGetUnknownFields must receive the token from beginMessage. It
                // returns the bytes collected by readUnknownField and addUnknownField during the
                // loop.
                return PtzCtrlInfo(ptz_link_info, touch_ic_state, ptz_af_correct, hall_switch_state, ptz_rc_key, ptz_serial, ptz_gimbal_midpoint_cali, ptz_inter_detect, ptz_mc_self_test, ptz_cali_mode, reader.endMessageAndGetUnknownFields(token))
            }

            // Recurses into each non-null nested message and drops the unknown bytes at every
            // level it reaches. Scalar fields, the ptz_serial string among them, are kept because
            // none is marked redacted.
            override fun redact(value: PtzCtrlInfo): PtzCtrlInfo {
                return value.copy(
                    ptz_link_info = if (value.ptz_link_info != null) PTZLINK_INFO.ADAPTER.redact(value.ptz_link_info) else null,
                    ptz_af_correct = if (value.ptz_af_correct != null) PTZAF_CORRECT.ADAPTER.redact(value.ptz_af_correct) else null,
                    ptz_gimbal_midpoint_cali = if (value.ptz_gimbal_midpoint_cali != null) PTZ_GIMBAL_MC.ADAPTER.redact(value.ptz_gimbal_midpoint_cali) else null,
                    ptz_inter_detect = if (value.ptz_inter_detect != null) PTZINTERDECETINFO.ADAPTER.redact(value.ptz_inter_detect) else null,
                    unknownFields = ByteString.EMPTY
                )
            }
        }
        /**
         * Fixed version number for Java serialization of the top-level message.
         */
        private const val serialVersionUID: Long = 0L
    }
}
