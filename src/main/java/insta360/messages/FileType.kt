/*
 * Maps file kinds to protobuf numbers for the Wire runtime: ADAPTER encodes a constant by its
 * value and, on decode, passes the number it reads to fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class FileType(override val value: Int) : WireEnum {
    UNKNOWN_FILE(0),
    ETK_FILE(1),
    LOG_FILE(2),
    PARAMS_JSON_FILE(3),
    PARAMS_RIJSON_FILE(4),
    ;

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<FileType> = object : EnumAdapter<FileType>(
            FileType::class,
            Syntax.PROTO_3,
            UNKNOWN_FILE
        ) {
            // An unlisted number gives null here, which makes the adapter's decode throw rather
            // than return a constant.
            override fun fromValue(value: Int): FileType? = FileType.fromValue(value)
        }

        /**
         * Each branch mirrors a constructor value, so fromValue(3) gives PARAMS_JSON_FILE and
         * fromValue(5) gives null.
         */
        @JvmStatic
        fun fromValue(value: Int): FileType? = when (value) {
            0 -> UNKNOWN_FILE
            1 -> ETK_FILE
            2 -> LOG_FILE
            3 -> PARAMS_JSON_FILE
            4 -> PARAMS_RIJSON_FILE
            else -> null
        }
    }
}
