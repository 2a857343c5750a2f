/*
 * Models a proto3 notification that carries a single NeedDownloadFileScene value as an immutable
 * Wire message. The scene is set through the constructor, copy() or a Builder, and the companion
 * ADAPTER converts between instances and protobuf bytes. A scene equal to
 * NEED_DOWNLOAD_FILE_SCENE_UNSPECIFIED is not written at all, and decoding starts from that same
 * value, so an empty payload decodes to it. Unrecognised tags and unknown enum numbers travel
 * along in unknownFields, so they survive a decode and re-encode.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax.PROTO_3
import okio.ByteString

@SuppressWarnings("RedundantVisibilityModifier")
public class NotificationNeedDownloadFile(
    @WireField(
        tag = 1,
        adapter = "insta360.messages.NeedDownloadFileScene#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    @JvmField public val scene: NeedDownloadFileScene = NeedDownloadFileScene.NEED_DOWNLOAD_FILE_SCENE_UNSPECIFIED,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<NotificationNeedDownloadFile, NotificationNeedDownloadFile.Builder>(ADAPTER,
    unknownFields) {
  /**
   * Carries over the unknown bytes as well as scene, so a rebuilt message still re-emits fields
   * this build does not understand.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.scene = scene
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * The unknown bytes are compared before scene, so equal scenes with different retained bytes are
   * unequal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is NotificationNeedDownloadFile) return false
    if (unknownFields != other.unknownFields) return false
    return scene == other.scene
  }

  /**
   * The cached value 0 doubles as "not computed", so a hash that is genuinely 0 is recalculated on
   * each call.
   */
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + scene.hashCode()
      super.hashCode = result
    }
    return result
  }

  /**
   * Only scene is printed; retained unknown fields never appear in the text.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """scene=$scene"""
    return result.joinToString(prefix = "NotificationNeedDownloadFile{", separator = ", ",
        postfix = "}")
  }

  public fun copy(
    scene: NeedDownloadFileScene = this.scene,
    unknownFields: ByteString = this.unknownFields,
  ): NotificationNeedDownloadFile = NotificationNeedDownloadFile(scene, unknownFields)

  public class Builder : Message.Builder<NotificationNeedDownloadFile, Builder>() {
    @JvmField
    public var scene: NeedDownloadFileScene =
        NeedDownloadFileScene.NEED_DOWNLOAD_FILE_SCENE_UNSPECIFIED

    override fun build(): NotificationNeedDownloadFile = NotificationNeedDownloadFile(
          scene = scene,
          unknownFields = buildUnknownFields()
     )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<NotificationNeedDownloadFile> = object :
        ProtoAdapter<NotificationNeedDownloadFile>(
      FieldEncoding.LENGTH_DELIMITED, 
      NotificationNeedDownloadFile::class, 
      "type.googleapis.com/insta360.messages.NotificationNeedDownloadFile",
      PROTO_3, 
      null, 
      "notifications/notification_need_download_file.proto"
    ) {
      // An unspecified scene adds nothing, so a message with no unknown fields has size 0 and
      // encodes to zero bytes.
      override fun encodedSize(`value`: NotificationNeedDownloadFile): Int {
        var size = value.unknownFields.size
        if (value.scene !=
                NeedDownloadFileScene.NEED_DOWNLOAD_FILE_SCENE_UNSPECIFIED) 
            size += NeedDownloadFileScene.ADAPTER.encodedSizeWithTag(1, value.scene)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: NotificationNeedDownloadFile) {
        if (value.scene !=
                NeedDownloadFileScene.NEED_DOWNLOAD_FILE_SCENE_UNSPECIFIED) 
            NeedDownloadFileScene.ADAPTER.encodeWithTag(writer, 1, value.scene)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer prepends, so writing the unknown bytes first places them after the
      // scene in the final output. This matches the forward encode.
      override fun encode(writer: ReverseProtoWriter, `value`: NotificationNeedDownloadFile) {
        writer.writeBytes(value.unknownFields)
        if (value.scene !=
                NeedDownloadFileScene.NEED_DOWNLOAD_FILE_SCENE_UNSPECIFIED) 
            NeedDownloadFileScene.ADAPTER.encodeWithTag(writer, 1, value.scene)
      }

      override fun decode(reader: ProtoReader): NotificationNeedDownloadFile {
        var scene: NeedDownloadFileScene =
            NeedDownloadFileScene.NEED_DOWNLOAD_FILE_SCENE_UNSPECIFIED
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              scene = NeedDownloadFileScene.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // A scene number missing from the enum is stored as a VARINT unknown field rather
              // than failing the decode, and scene stays unspecified.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return NotificationNeedDownloadFile(
          scene = scene,
          unknownFields = unknownFields
        )
      }

      // Keeps scene and discards only the unknown bytes.
      override fun redact(`value`: NotificationNeedDownloadFile): NotificationNeedDownloadFile =
          value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
