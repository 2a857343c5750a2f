/*
 * Numbers four constants 0 through 3 for proto3 transfer through ADAPTER, with
 * NEED_DOWNLOAD_FILE_SCENE_UNSPECIFIED (0) as the identity value. fromValue maps each number back
 * to its constant and returns null otherwise. The adapter uses that null to reject unknown numbers
 * during decode.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

public enum class NeedDownloadFileScene(
  override val `value`: Int,
) : WireEnum {
  NEED_DOWNLOAD_FILE_SCENE_UNSPECIFIED(0),
  NEED_DOWNLOAD_FILE_SCENE_QUICKTRANSFER(1),
  NEED_DOWNLOAD_FILE_SCENE_RECIPE(2),
  NEED_DOWNLOAD_FILE_SCENE_APEI_EXPORT(3),
  ;

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<NeedDownloadFileScene> = object : EnumAdapter<NeedDownloadFileScene>(
      NeedDownloadFileScene::class,
      Syntax.PROTO_3,
      NEED_DOWNLOAD_FILE_SCENE_UNSPECIFIED
    ) {
      public override fun fromValue(`value`: Int): NeedDownloadFileScene? =
          NeedDownloadFileScene.fromValue(value)
    }

    @JvmStatic
    public fun fromValue(`value`: Int): NeedDownloadFileScene? = when (value) {
      0 -> NEED_DOWNLOAD_FILE_SCENE_UNSPECIFIED
      1 -> NEED_DOWNLOAD_FILE_SCENE_QUICKTRANSFER
      2 -> NEED_DOWNLOAD_FILE_SCENE_RECIPE
      3 -> NEED_DOWNLOAD_FILE_SCENE_APEI_EXPORT
      else -> null
    }
  }
}
