/*
 * Mutable builder for FavoriteInfo with defaults false and 0. build() copies the current flag,
 * timestamp and any added unknown fields into a new immutable message.
 */
package insta360.messages

import com.squareup.wire.Message

@Suppress("Unused")
public class FavoriteInfoBuilder : Message.Builder<FavoriteInfo, FavoriteInfoBuilder>() {
  @JvmField
  public var playback_is_favorite: Boolean = false

  @JvmField
  public var modify_timestamp: Long = 0L

  override fun build(): FavoriteInfo = FavoriteInfo(
    playback_is_favorite = playback_is_favorite,
    modify_timestamp = modify_timestamp,
    unknownFields = buildUnknownFields()
  )
}
