/*
 * A proto3 enum of render model kinds for Wire, where each constant's explicit value, not its
 * position, is what gets encoded, and AUTO(0) is the default left off the wire.
 */
package insta360.cloud.message

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class RenderModelType(
  override val value: Int
) : WireEnum {
  AUTO(0),
  SPHERE_AUTO(1),
  SPHERE_STITCH(2),
  SPHERE_EQUIRECTANGULAR(3),
  SPHERE_FISHEYE_DEWARP(4),
  CUBE_TILE_PROJECTION(5),
  SPHERE_CUBEMAP(6),
  /**
   * Numbering jumps here and again before PLANE, so 7–9 and 16–19 are unassigned.
   */
  PLANE_AUTO(10),
  PLANE_STITCH(11),
  PLANE_EQUIRECTANGULAR(12),
  PLANE_FISHEYE_DEWARP(13),
  PLANE_STITCH_MERCATOR(14),
  PLANE_MERCATOR(15),
  PLANE(20),
  PLANE_REMAP_UV(21),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<RenderModelType> = object : EnumAdapter<RenderModelType>(
        RenderModelType::class, Syntax.PROTO_3,
        AUTO) {
      override fun fromValue(value: Int): RenderModelType? = RenderModelType.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): RenderModelType? = when (value) {
      0 -> AUTO
      1 -> SPHERE_AUTO
      2 -> SPHERE_STITCH
      3 -> SPHERE_EQUIRECTANGULAR
      4 -> SPHERE_FISHEYE_DEWARP
      5 -> CUBE_TILE_PROJECTION
      6 -> SPHERE_CUBEMAP
      10 -> PLANE_AUTO
      11 -> PLANE_STITCH
      12 -> PLANE_EQUIRECTANGULAR
      13 -> PLANE_FISHEYE_DEWARP
      14 -> PLANE_STITCH_MERCATOR
      15 -> PLANE_MERCATOR
      20 -> PLANE
      21 -> PLANE_REMAP_UV
      else -> null
    }
  }
}
