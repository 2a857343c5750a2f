/*
 * Gives the four function codes 0 to 3 as a proto3 Wire enum. Encoding writes each constant's
 * value, and decoding goes through fromValue. AgeingTest_FUNCTION_NONE is the identity value
 * assumed when the field is absent.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class AgeingTestFunction(
    override val value: Int
) : WireEnum {
    AgeingTest_FUNCTION_NONE(0),
    AgeingTest_FUNCTION_VIDEOINTERVAL(1),
    AgeingTest_FUNCTION_PHOTOSTATIC(2),
    AgeingTest_FUNCTION_VIDEOBULLETTIME(3);

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<AgeingTestFunction> = object : EnumAdapter<AgeingTestFunction>(
            AgeingTestFunction::class, 
            Syntax.PROTO_3, 
            AgeingTest_FUNCTION_NONE
        ) {
            override fun fromValue(value: Int) = AgeingTestFunction.fromValue(value)
        }

        @JvmStatic
        fun fromValue(value: Int): AgeingTestFunction? = when(value) {
            0 -> AgeingTest_FUNCTION_NONE
            1 -> AgeingTest_FUNCTION_VIDEOINTERVAL
            2 -> AgeingTest_FUNCTION_PHOTOSTATIC
            3 -> AgeingTest_FUNCTION_VIDEOBULLETTIME
            else -> null
        }
    }
}
