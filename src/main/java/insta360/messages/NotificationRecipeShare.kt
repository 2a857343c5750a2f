/*
 * Represents a recipe share notification holding a share id and a file path, with protobuf
 * encoding, decoding and redaction in the companion ADAPTER. share_id travels as tag 1, an
 * unsigned 32-bit varint held in a Kotlin Int, and file_path as tag 2, a string. Each is left out
 * of the output when it equals its constructor default. Unknown fields met while decoding are
 * carried in unknownFields and appended after the known fields on encode.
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

///食谱分享通知
class NotificationRecipeShare(
    @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        jsonName = "shareId",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1
    )
    @JvmField
    var share_id:Int = 0,
    @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        jsonName = "filePath",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
        tag = 2
    )
    @JvmField
    var file_path:String = "",
    unknownFields: ByteString = ByteString.EMPTY,
):Message<NotificationRecipeShare, NotificationRecipeShare.Builder>(ADAPTER,unknownFields){
    /**
     * Copies both fields and the unknown bytes into a new Builder, so build yields an equal
     * message.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.share_id = share_id
        builder.file_path = file_path
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Unknown-field bytes are compared first, so extra fields from decoding make otherwise
     * identical messages unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is NotificationRecipeShare) return false
        if (unknownFields != other.unknownFields) return false
        if (share_id != other.share_id) return false
        if (file_path != other.file_path) return false
        return true
    }

    /**
     * For example, with hashes 1 for unknownFields, 2 for share_id and 3 for file_path, the result
     * is (1*37+2)*37+3 = 1446, which is also stored in the base class.
     */
    override fun hashCode(): Int {
        // The fields are mutable, so the hash is recomputed on every call.
        var result = 0
        if (result == 0) {
            result = (unknownFields.hashCode() * 37 + share_id.hashCode()) * 37 + file_path.hashCode()
            super.hashCode = result
        }
        return result
    }

    /**
     * file_path goes through Wire's sanitize before it is joined, while share_id is printed as is.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "share_id=$share_id"
        result += "file_path=${sanitize(file_path)}"
        return result.joinToString(separator = ", ", prefix = "NotificationRecipeShare{", postfix = "}")
    }

    /**
     * Builds the replacement through the primary constructor with any unchanged fields taken from
     * this message.
     */
    fun copy(
        share_id: Int = this.share_id,
        file_path: String = this.file_path,
        unknownFields: ByteString = this.unknownFields,
    ): NotificationRecipeShare = NotificationRecipeShare(share_id, file_path, unknownFields)


    companion object{
        private const val serialVersionUID:Long=0

        // Codec for this message, passed by the primary constructor to the Message base.
        @JvmField var ADAPTER: ProtoAdapter<NotificationRecipeShare> = object : ProtoAdapter<NotificationRecipeShare>(
            FieldEncoding.LENGTH_DELIMITED,
            NotificationRecipeShare::class,
            "type.googleapis.com/insta360.messages.NotificationRecipeShare",
            Syntax.PROTO_3,
            null,
            "notifications/recipe_share.proto"
        ){
            /**
             * 解码回调
             *
             * @param reader Protobuf 读取器
             */
            override fun decode(reader: ProtoReader): NotificationRecipeShare {
                // Start values equal the constructor defaults, so a field missing from the input
                // decodes to the same value that encode leaves out.
                var shareId = 0
                var filePath = ""
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if(tag==-1){
                        break
                    }
                    when (tag) {
                        // UINT32 decodes into an Int keeping all 32 bits, so a value above
                        // Int.MAX_VALUE comes out negative. A repeated tag 1 keeps the last value.
                        1 -> shareId = ProtoAdapter.UINT32.decode(reader) //食谱分享Id
                        2 -> filePath = ProtoAdapter.STRING.decode(reader) //文件路径
                        else -> reader.readUnknownField(tag)
                    }
                }
                val unknownFields = reader.endMessageAndGetUnknownFields(token)
                return NotificationRecipeShare(shareId,filePath,unknownFields)
            }

            // The reverse writer fills from the back: unknown bytes, then tag 2, then tag 1
            // produce tag 1, tag 2, unknown bytes in the final output.
            override fun encode(writer: ReverseProtoWriter, value: NotificationRecipeShare) {
                writer.writeBytes(value.unknownFields)
                if(value.file_path!=""){
                    ProtoAdapter.STRING.encodeWithTag(writer,2,value.file_path)
                }
                if(value.share_id!=0){
                    ProtoAdapter.UINT32.encodeWithTag(writer,1,value.share_id)
                }
            }

            // For share_id 5 and file_path "ab", tag 1 costs 1 tag byte plus 1 varint byte, and
            // tag 2 costs 1 tag byte, 1 length byte and 2 data bytes, so the total is 6 plus the
            // unknown bytes.
            override fun encodedSize(value: NotificationRecipeShare): Int {
                var res=value.unknownFields.size
                if (value.share_id!=0){
                    res+=ProtoAdapter.UINT32.encodedSizeWithTag(1,value.share_id)
                }
                if (value.file_path!=""){
                    res+=ProtoAdapter.STRING.encodedSizeWithTag(2,value.file_path)
                }
                return res
            }

            // Writes the non-default fields in tag order, then appends the unknown bytes kept from
            // decoding.
            override fun encode(writer: ProtoWriter, value: NotificationRecipeShare) {
                if(value.share_id!=0){
                    ProtoAdapter.UINT32.encodeWithTag(writer,1,value.share_id)
                }
                if(value.file_path!=""){
                    ProtoAdapter.STRING.encodeWithTag(writer,2,value.file_path)
                }
                writer.writeBytes(value.unknownFields)
            }

            override fun redact(value: NotificationRecipeShare): NotificationRecipeShare =
                value.copy(unknownFields = ByteString.EMPTY)

        }
    }
    /**
     * Mutable counterpart with the same defaults as the constructor. build attaches any bytes
     * added through addUnknownFields.
     */
    class Builder:Message.Builder<NotificationRecipeShare, Builder>(){
        @JvmField var share_id:Int=0
        @JvmField var file_path:String=""
        override fun build(): NotificationRecipeShare = NotificationRecipeShare(share_id,file_path,buildUnknownFields())
    }
}
