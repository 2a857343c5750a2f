/*
 * A proto3 enum of projection kinds for Wire, where the numeric value goes on the wire and OMNI(0)
 * is the default.
 */
package insta360.cloud.message

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class ProjectionType(
  override val value: Int
) : WireEnum {
  OMNI(0),
  PANINI(1),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ProjectionType> = object : EnumAdapter<ProjectionType>(
        ProjectionType::class, Syntax.PROTO_3,
        OMNI) {
      override fun fromValue(value: Int): ProjectionType? = ProjectionType.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): ProjectionType? = when (value) {
      0 -> OMNI
      1 -> PANINI
      else -> null
    }
  }
}
