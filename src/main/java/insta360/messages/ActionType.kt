package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Each constant's number is what goes on the wire, so changing a number changes what peers read.
 * Add new actions with new numbers.
 */
enum class ActionType(
    override val value: Int
) : WireEnum {
    // Switch camera mode
    ACTION_TYPE_SWITCH_MODE(0),
    // Set preset id.
    ACTION_TYPE_SWITCH_PRESET(1),
    // Take photo or start video-recording button with preset
    ACTION_TYPE_SHOOT_WITH_PRESET(2),
    // Start/stop prerecord button.
    ACTION_TYPE_START_STOP_PRE_RECORD(3),
    // Take photo while capturing movie
    ACTION_TYPE_CAPTURE_IN_RECORD(4),
    // Mark a bookmark while recording
    ACTION_TYPE_MARK_IN_RECORD(5),
    // Pause/resume video recording
    ACTION_TYPE_PAUSE_RESUME_RECORD(6),
    // Enter or exit playback
    ACTION_TYPE_ENTER_EXIT_PLAYBACK(7),
    // Open setting menu
    ACTION_TYPE_ENTER_SETTING(8);

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<ActionType> = object : EnumAdapter<ActionType>(
            ActionType::class, 
            Syntax.PROTO_3, 
            ACTION_TYPE_SWITCH_MODE
        ) {
            override fun fromValue(value: Int) = ActionType.fromValue(value)
        }

        @JvmStatic
        fun fromValue(value: Int): ActionType? = when(value) {
            0 -> ACTION_TYPE_SWITCH_MODE
            1 -> ACTION_TYPE_SWITCH_PRESET
            2 -> ACTION_TYPE_SHOOT_WITH_PRESET
            3 -> ACTION_TYPE_START_STOP_PRE_RECORD
            4 -> ACTION_TYPE_CAPTURE_IN_RECORD
            5 -> ACTION_TYPE_MARK_IN_RECORD
            6 -> ACTION_TYPE_PAUSE_RESUME_RECORD
            7 -> ACTION_TYPE_ENTER_EXIT_PLAYBACK
            8 -> ACTION_TYPE_ENTER_SETTING
            else -> null
        }
    }
}
