/*
 * Converts obstacle avoidance modes, 0 to 2, between enum constants and wire integers for proto3
 * Wire messages, and ADAPTER decodes through fromValue.
 */
package insta360.messages.fc

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class ObstacleAvoidMode(
  override val value: Int
) : WireEnum {
  CLOSE(0),
  STOP(1),
  AVOID(2);

  companion object {
    /**
     * CLOSE, value 0, is the identity, so an unset field decodes as CLOSE.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<ObstacleAvoidMode> = object : EnumAdapter<ObstacleAvoidMode>(
      ObstacleAvoidMode::class,
      Syntax.PROTO_3,
      CLOSE
    ) {
      override fun fromValue(value: Int) = ObstacleAvoidMode.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): ObstacleAvoidMode? = when (value) {
      0 -> CLOSE
      1 -> STOP
      2 -> AVOID
      else -> null
    }
  }
}
