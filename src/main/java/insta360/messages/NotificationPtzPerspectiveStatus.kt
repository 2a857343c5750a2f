/*
 * Carries one initial perspective value for a perspective status notification and converts it to
 * and from protobuf bytes through the companion ADAPTER. The only field, tag 1, is left out of the
 * output when it equals INITIAL_PERSPECTIVE_UNKNOWN, and decoding keeps that value when the tag is
 * absent. Unknown fields read during decode are kept and written back after the known field.
 * newBuilder, Builder.build and copy all build through the primary constructor.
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

///云台视角状态
class NotificationPtzPerspectiveStatus(
    @field:WireField(
        adapter = "insta360.messages.InitialPerspectiveType#ADAPTER",
        jsonName = "initialPerspective",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1
    )
    @JvmField
    var initial_perspective:InitialPerspectiveType = InitialPerspectiveType.INITIAL_PERSPECTIVE_UNKNOWN,
    unknownFields: ByteString = ByteString.EMPTY,
): Message<NotificationPtzPerspectiveStatus, NotificationPtzPerspectiveStatus.Builder>(ADAPTER, unknownFields){
    /**
     * Transfers the perspective and the unknown bytes into a new Builder, so build reproduces an
     * equal message.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.initial_perspective=initial_perspective
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Unknown-field bytes take part in the comparison, so two messages with the same perspective
     * but different extra fields are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is NotificationPtzPerspectiveStatus) return false
        if (unknownFields != other.unknownFields) return false
        return initial_perspective == other.initial_perspective
    }

    override fun hashCode(): Int {
        // The fields are mutable, so the hash is recomputed on every call.
        var result = 0
        if (result == 0) {
            // With an unknown-field hash of 2 and an enum hash of 5, the result is 2 * 37 + 5 =
            // 79.
            result = unknownFields.hashCode() * 37 + initial_perspective.hashCode()
            // The computed value is also stored in the base class's hashCode field before being
            // returned.
            super.hashCode = result
        }
        return result
    }

    /**
     * Always prints initial_perspective, even at its default, since it is the only entry.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "initial_perspective=$initial_perspective"
        return result.joinToString(separator = ", ", prefix = "NotificationPtzPerspectiveStatus{", postfix = "}")
    }

    fun copy(
        initial_perspective: InitialPerspectiveType = this.initial_perspective,
        unknownFields: ByteString = this.unknownFields,
    ): NotificationPtzPerspectiveStatus = NotificationPtzPerspectiveStatus(initial_perspective, unknownFields)

    /**
     * Mutable counterpart that starts at INITIAL_PERSPECTIVE_UNKNOWN, the same default as the
     * constructor.
     */
    class Builder: Message.Builder<NotificationPtzPerspectiveStatus, Builder>(){
        @JvmField var initial_perspective:InitialPerspectiveType=InitialPerspectiveType.INITIAL_PERSPECTIVE_UNKNOWN
        override fun build(): NotificationPtzPerspectiveStatus =
            NotificationPtzPerspectiveStatus(initial_perspective, buildUnknownFields())
    }
    companion object{
        private const val serialVersionUID:Long=0
        /**
         * Codec for this message, passed by the primary constructor to the Message base. It names
         * the type URL, proto3 syntax and source proto path.
         */
        @JvmField var ADAPTER: ProtoAdapter<NotificationPtzPerspectiveStatus> = object : ProtoAdapter<NotificationPtzPerspectiveStatus>(
            FieldEncoding.LENGTH_DELIMITED,
            NotificationPtzPerspectiveStatus::class,
            "type.googleapis.com/insta360.messages.NotificationPtzPerspectiveStatus",
            Syntax.PROTO_3,
            null,
            "notifications/ptz_perspective_status.proto"
        ){
            /**
             * 解码回调
             *
             * @param reader Protobuf 读取器
             */
            override fun decode(reader: ProtoReader): NotificationPtzPerspectiveStatus {
                // This value survives when tag 1 never appears in the input, matching the value
                // encode leaves out.
                var initial_perspective:InitialPerspectiveType=InitialPerspectiveType.INITIAL_PERSPECTIVE_UNKNOWN
                val token = reader.beginMessage()
                while (true) {
                    val tag: Int =reader.nextTag()
                    if (tag==-1) {
                        break
                    }
                    when(tag){
                        1 -> try {
                            initial_perspective=InitialPerspectiveType.ADAPTER.decode(reader)//云台视角状态类型
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // An enum number with no matching InitialPerspectiveType is stored as
                            // an unknown varint under tag 1 instead of failing the decode, and the
                            // perspective stays at its default.
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                val unknownFields = reader.endMessageAndGetUnknownFields(token)
                return NotificationPtzPerspectiveStatus(initial_perspective, unknownFields)
            }

            // The reverse writer fills from the back, so the unknown bytes go in first and end up
            // after tag 1, in the same order as the forward encode.
            override fun encode(writer: ReverseProtoWriter, value: NotificationPtzPerspectiveStatus) {
                writer.writeBytes(value.unknownFields)
                val perspective:InitialPerspectiveType=value.initial_perspective
                if(perspective!=InitialPerspectiveType.INITIAL_PERSPECTIVE_UNKNOWN){
                    InitialPerspectiveType.ADAPTER.encodeWithTag(writer,1,perspective)
                }
            }

            // Counts the unknown bytes always and tag 1 only when it is off its default, matching
            // exactly what both encode methods emit.
            override fun encodedSize(value: NotificationPtzPerspectiveStatus): Int {
                var res=value.unknownFields.size
                if (value.initial_perspective!= InitialPerspectiveType.INITIAL_PERSPECTIVE_UNKNOWN){
                    res+= InitialPerspectiveType.ADAPTER.encodedSizeWithTag(1,value.initial_perspective)
                }
                return res
            }

            // Writes tag 1 only when it is not the default, then appends the unknown bytes kept
            // from decoding.
            override fun encode(writer: ProtoWriter, value: NotificationPtzPerspectiveStatus) {
                val perspective:InitialPerspectiveType=value.initial_perspective
                if(perspective!=InitialPerspectiveType.INITIAL_PERSPECTIVE_UNKNOWN){
                    InitialPerspectiveType.ADAPTER.encodeWithTag(writer,1,perspective)
                }
                writer.writeBytes(value.unknownFields)
            }

            override fun redact(value: NotificationPtzPerspectiveStatus): NotificationPtzPerspectiveStatus =
                value.copy(unknownFields = ByteString.EMPTY)

        }
    }

}
