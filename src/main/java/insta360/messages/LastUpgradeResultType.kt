/*
 * Maps the integer codes of an upgrade-result field to enum constants and back. It does this
 * through a Wire ProtoAdapter that decodes by way of the companion's fromValue lookup.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class LastUpgradeResultType(
  override val value: Int
) : WireEnum {
  LAST_UPGRADE_RESULT_UNKNOWN(0),

  LAST_UPGRADE_RESULT_SUCCESS(1),

  LAST_UPGRADE_RESULT_FAILURE(2),

  LAST_UPGRADE_RESULT_PARTIAL_SUCCESS(3),

  LAST_UPGRADE_RESULT_INTERRUPTED(4),
  ;

  companion object {
    /**
     * The adapter is built for proto3, with LAST_UPGRADE_RESULT_UNKNOWN (value 0) as its identity
     * value.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<LastUpgradeResultType> = object : EnumAdapter<LastUpgradeResultType>(
        LastUpgradeResultType::class,
        Syntax.PROTO_3,
        LAST_UPGRADE_RESULT_UNKNOWN
      ) {
      override fun fromValue(value: Int): LastUpgradeResultType? = LastUpgradeResultType.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): LastUpgradeResultType? = when (value) {
      0 -> LAST_UPGRADE_RESULT_UNKNOWN
      1 -> LAST_UPGRADE_RESULT_SUCCESS
      2 -> LAST_UPGRADE_RESULT_FAILURE
      3 -> LAST_UPGRADE_RESULT_PARTIAL_SUCCESS
      4 -> LAST_UPGRADE_RESULT_INTERRUPTED
      else -> null
    }
  }
}
