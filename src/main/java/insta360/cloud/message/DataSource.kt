/*
 * Maps the four proto3 integer codes 0 to 3 onto enum constants and back, and gives Wire an
 * adapter that uses None as the identity value.
 */
package insta360.cloud.message

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmStatic

enum class DataSource(override val value: Int) : WireEnum {
    None(0),
    Android(1),
    IOS(2),
    PC(3),
    ;

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<DataSource> = object : EnumAdapter<DataSource>(DataSource::class, Syntax.PROTO_3, None) {
            override fun fromValue(value: Int): DataSource? = DataSource.fromValue(value)
        }

        @JvmStatic
        fun fromValue(value: Int): DataSource? = when (value) {
            0 -> None
            1 -> Android
            2 -> IOS
            3 -> PC
            else -> null
        }
    }
}
