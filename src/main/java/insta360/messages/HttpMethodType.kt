/*
 * Maps HTTP method names to fixed integer codes for protobuf messages. ADAPTER handles the wire
 * encoding, and fromValue turns a decoded number back into a constant.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class HttpMethodType(
    override val value: Int
) : WireEnum {
    /**
     * Zero is the proto3 default, so an absent field reads back as this constant; the adapter is
     * also given it as its identity value.
     */
    HTTP_METHOD_UNKNOWN(0),
    HTTP_METHOD_GET(1),
    HTTP_METHOD_POST(2),
    HTTP_METHOD_PUT(3),
    HTTP_METHOD_DELETE(4),
    HTTP_METHOD_PATCH(5);

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<HttpMethodType> = object : EnumAdapter<HttpMethodType>(
            HttpMethodType::class,
            Syntax.PROTO_3,
            HTTP_METHOD_UNKNOWN
        ) {
            override fun fromValue(`value`: Int): HttpMethodType? = HttpMethodType.fromValue(value)
        }

        @JvmStatic
        fun fromValue(`value`: Int): HttpMethodType? = when (value) {
            0 -> HTTP_METHOD_UNKNOWN
            1 -> HTTP_METHOD_GET
            2 -> HTTP_METHOD_POST
            3 -> HTTP_METHOD_PUT
            4 -> HTTP_METHOD_DELETE
            5 -> HTTP_METHOD_PATCH
            else -> null
        }
    }
}
