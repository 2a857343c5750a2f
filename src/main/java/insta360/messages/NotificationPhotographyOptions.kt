/*
 * Holds a notification that photography options changed: the list of changed option types, the new
 * options and the function mode. The companion ADAPTER converts it to and from protobuf bytes. The
 * primary constructor hands ADAPTER to the Message base, and newBuilder, Builder.build and copy
 * all rebuild through that constructor. Encoding writes tag 1, then tag 2, then tag 3, then the
 * unknown-field bytes kept from decoding. encodedSize and both encode methods skip the same
 * default values, so the computed size matches the bytes written.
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
import okio.ByteString

/** 拍照选项改变选项
 *  @param change_types 本次拍摄选项的变更类型
 *  @param function_mode 功能模式
 */
class NotificationPhotographyOptions(
    change_types: List<PhotographyOptionType> = emptyList(),
    @field:WireField(
        adapter = "insta360.messages.PhotographyOptions#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
        tag = 2
    )
    @JvmField
    var options: PhotographyOptions? = null,
    @field:WireField(
        adapter = "insta360.messages.FunctionMode#ADAPTER",
        jsonName = "functionMode",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2,
        tag = 3
    )
    @JvmField
    var function_mode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<NotificationPhotographyOptions, NotificationPhotographyOptions.Builder>(ADAPTER, unknownFields) {
    /**
     * Field 1 is declared in the body instead of the constructor, so the annotation sits on a real
     * property whose value has been passed through immutableCopyOf. The adapter uses asRepeated,
     * which writes each list entry under its own tag 1.
     */
    @field:WireField(
        adapter = "insta360.messages.PhotographyOptionType#ADAPTER",
        jsonName = "changeTypes",
        label = WireField.Label.REPEATED,
        schemaIndex = 0,
        tag = 1
    )
    @JvmField
    var change_types: List<PhotographyOptionType> = immutableCopyOf("change_types", change_types)

    /**
     * Copies the current field values and the unknown bytes into a fresh Builder. The builder gets
     * the same list reference; build later sends it back through the constructor.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.change_types = change_types
        builder.options = options
        builder.function_mode = function_mode
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Unknown-field bytes count toward equality. Two messages with equal known fields still differ
     * if one was decoded with extra fields.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is NotificationPhotographyOptions) return false
        if (unknownFields != other.unknownFields) return false
        if (change_types != other.change_types) return false
        if (options != other.options) return false
        return function_mode == other.function_mode
    }

    /**
     * Combines the parts with multiplier 37 in field order. For example, unknown hash 1, list hash
     * 2, null options (0) and mode hash 3 give ((1*37+2)*37+0)*37+3 = 53394, which is also stored
     * in the base class's hashCode field.
     */
    override fun hashCode(): Int {
        // The fields are mutable, so the hash is recomputed on every call.
        var result = 0
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + change_types.hashCode()
            result = result * 37 + (options?.hashCode() ?: 0)
            result = result * 37 + function_mode.hashCode()
            super.hashCode = result
        }
        return result
    }

    /**
     * Leaves out an empty change list and a null options, but always shows function_mode, so even
     * a default message prints one entry.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        if (change_types.isNotEmpty()) result += "change_types=$change_types"
        if (options != null) result += "options=$options"
        result += "function_mode=$function_mode"
        return result.joinToString(separator = ", ", prefix = "NotificationPhotographyOptions{", postfix = "}")
    }

    /**
     * Builds the new message through the primary constructor, so a replaced change_types list goes
     * through the same immutableCopyOf step.
     */
    fun copy(
        change_types: List<PhotographyOptionType> = this.change_types,
        options: PhotographyOptions? = this.options,
        function_mode: FunctionMode = this.function_mode,
        unknownFields: ByteString = this.unknownFields,
    ): NotificationPhotographyOptions = NotificationPhotographyOptions(change_types, options, function_mode, unknownFields)

    companion object {
        private const val serialVersionUID: Long = 0L

        // The one codec for this message. It carries the type URL, proto3 syntax and source proto
        // path, and the primary constructor passes it to the Message base.
        @JvmField
        var ADAPTER: ProtoAdapter<NotificationPhotographyOptions> = object : ProtoAdapter<NotificationPhotographyOptions>(
            FieldEncoding.LENGTH_DELIMITED,
            NotificationPhotographyOptions::class,
            "type.googleapis.com/insta360.messages.NotificationPhotographyOptions",
            Syntax.PROTO_3,
            null,
            "notifications/photography_options_change.proto"
        ) {
            ///重写编码长度函数
            override fun encodedSize(value: NotificationPhotographyOptions): Int {
                // Starts from the raw unknown bytes, because both encode methods write them back
                // unchanged.
                var res=value.unknownFields.size
                //拍摄选项类型长度
                res+=PhotographyOptionType.ADAPTER.asRepeated().encodedSizeWithTag(1,value.change_types)
                //拍摄选项长度
                val options:PhotographyOptions?=value.options
                // A null options adds 0, matching encode, which writes nothing for it.
                res+=options?.run { PhotographyOptions.ADAPTER.encodedSizeWithTag(2,this) }?:0
                //功能模式长度
                val functionMode:FunctionMode=value.function_mode
                // FUNCTION_MODE_NORMAL is the default and is skipped by both encode methods, so it
                // is left out of the size as well; counting it would overstate the length.
                if(functionMode!=FunctionMode.FUNCTION_MODE_NORMAL){
                    res+=FunctionMode.ADAPTER.encodedSizeWithTag(3,functionMode)
                }
                return res
            }
            ///重写解码函数
            override fun decode(reader: ProtoReader): NotificationPhotographyOptions {
                // The locals start at the constructor's defaults, so any field absent from the
                // input keeps its default value.
                val changeTypes= mutableListOf<PhotographyOptionType>()
                var options: PhotographyOptions? = null
                var functionMode = FunctionMode.FUNCTION_MODE_NORMAL
                // 开始读取消息
                val token=reader.beginMessage()
                while (true) {
                    val tag=reader.nextTag()
                    // nextTag returns -1 once the message's bytes are used up, which ends the
                    // loop.
                    if(tag==-1){break}
                    when (tag) {
                        1->try {
                            PhotographyOptionType.ADAPTER.tryDecode(reader,changeTypes)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // A tag-1 value that matches no known PhotographyOptionType is not
                            // lost. It is recorded as an unknown varint under tag 1, so
                            // re-encoding writes it back.
                            reader.addUnknownField(tag,FieldEncoding.VARINT,e.value.toLong())
                        }
                        // If tag 2 appears more than once, the last decoded value replaces the
                        // earlier one.
                        2->options = PhotographyOptions.ADAPTER.decode(reader)
                        3->try {
                            functionMode = FunctionMode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // An unrecognised function mode number is likewise kept as an unknown
                            // tag-3 varint, and functionMode stays at its prior value.
                            reader.addUnknownField(tag,FieldEncoding.VARINT,e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Collects the bytes recorded by readUnknownField and addUnknownField since
                // beginMessage, closing the message.
                val unknownFields:ByteString=reader.endMessageAndGetUnknownFields(token)
                return NotificationPhotographyOptions(changeTypes,options,functionMode,unknownFields)
            }
            ///重写编码函数
            override fun encode(writer: ProtoWriter, value: NotificationPhotographyOptions) {
                //编码拍摄选项类型
                PhotographyOptionType.ADAPTER.asRepeated().encodeWithTag(writer,1,value.change_types)
                //编码拍摄选项
                val options:PhotographyOptions?=value.options
                options?.run { PhotographyOptions.ADAPTER.encodeWithTag(writer,2,this) }
                //编码功能模式
                val functionMode:FunctionMode=value.function_mode
                if(functionMode!=FunctionMode.FUNCTION_MODE_NORMAL){
                    FunctionMode.ADAPTER.encodeWithTag(writer,3,functionMode)
                }
                //编码未知字段
                writer.writeBytes(value.unknownFields)
            }
            ///重写编码函数
            override fun encode(writer: ReverseProtoWriter, value: NotificationPhotographyOptions) {
                // ReverseProtoWriter fills its buffer from the back. Writing the unknown bytes
                // first and tag 1 last therefore yields the same byte order as the forward encode.
                writer.writeBytes(value.unknownFields)
                val functionMode:FunctionMode=value.function_mode
                if(functionMode!=FunctionMode.FUNCTION_MODE_NORMAL){
                    FunctionMode.ADAPTER.encodeWithTag(writer,3,functionMode)
                }
                val options:PhotographyOptions?=value.options
                options?.run { PhotographyOptions.ADAPTER.encodeWithTag(writer,2,this) }
                //编码拍摄选项类型
                PhotographyOptionType.ADAPTER.asRepeated().encodeWithTag(writer,1,value.change_types)
            }
            ///重写脱敏函数
            override fun redact(value: NotificationPhotographyOptions): NotificationPhotographyOptions =
                value.copy(
                    options=value.options?.run {PhotographyOptions.ADAPTER.redact(this) },
                    unknownFields = ByteString.EMPTY
                )
        }
    }

    /**
     * Mutable counterpart whose fields start at the constructor defaults. build attaches any bytes
     * added through addUnknownFields.
     */
    class Builder: Message.Builder<NotificationPhotographyOptions, Builder>(){
        @JvmField var change_types: List<PhotographyOptionType> = emptyList()
        @JvmField var options:PhotographyOptions?=null
        @JvmField var function_mode:FunctionMode=FunctionMode.FUNCTION_MODE_NORMAL
        override fun build(): NotificationPhotographyOptions =
            NotificationPhotographyOptions(change_types,options,function_mode,buildUnknownFields())
    }
}
