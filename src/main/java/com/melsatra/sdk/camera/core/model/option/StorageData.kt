package com.melsatra.sdk.camera.core.model.option

import insta360.messages.CardLocation
import insta360.messages.CardState
import insta360.messages.StorageState

/** One of the camera's storages: where it is, its state and its free and total bytes. */
data class StorageData(val fileLocation: FileLocation, val state: State, val free: Long, val total: Long) {

    enum class FileLocation {
        INNER,
        SD
    }

    /** The states of the protocol's CardState, in its order. */
    enum class State(val proto: CardState) {
        NORMAL(CardState.STOR_CS_PASS),
        NO_CARD(CardState.STOR_CS_NOCARD),
        NO_SPACE(CardState.STOR_CS_NOSPACE),
        INVALID_FORMAT(CardState.STOR_CS_INVALID_FORMAT),
        WRITE_PROTECTED(CardState.STOR_CS_WPCARD),
        ERROR(CardState.STOR_CS_OTHER_ERROR),
        FORMATTING(CardState.STOR_CS_FORMATTING),
        MOUNTING(CardState.STOR_CS_MOUNTING)
    }

    companion object {
        /** The camera's inner memory is INNER; a card, in the camera or a reader, is SD. */
        @JvmStatic
        fun nativeOf(state: StorageState) = StorageData(
            if (state.location == CardLocation.STOR_CL_CAMERA_INNER) FileLocation.INNER else FileLocation.SD,
            State.entries.first { it.proto == state.card_state },
            state.free_space,
            state.total_space
        )
    }
}
