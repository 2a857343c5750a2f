/*
 * Binds four enum constants to wire integers 0 to 3. It also provides a proto3 Wire adapter and an
 * integer lookup that the adapter relies on when decoding.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class PTZLensType(
  override val value: Int
) : WireEnum {
  NOT_INSTALLED(0),

  INSTALLED_ANGLE_DILATOR(1),

  INSTALLED_ND_MIRROR(2),

  UNKNOWN(3);

  companion object {
    /**
     * The adapter is built with NOT_INSTALLED, value 0, as its identity constant, which is the
     * proto3 default for this enum.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<PTZLensType> = object : EnumAdapter<PTZLensType>(
      PTZLensType::class,
      Syntax.PROTO_3,
      NOT_INSTALLED
    ) {
      override fun fromValue(value: Int): PTZLensType? = PTZLensType.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): PTZLensType? = when (value) {
      0 -> NOT_INSTALLED
      1 -> INSTALLED_ANGLE_DILATOR
      2 -> INSTALLED_ND_MIRROR
      3 -> UNKNOWN
      else -> null
    }
  }
}
