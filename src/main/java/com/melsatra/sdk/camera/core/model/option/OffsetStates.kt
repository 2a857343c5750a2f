package com.melsatra.sdk.camera.core.model.option

/** The camera's lens-offset states (OFFSET_STATES); no file reads a member of it. */
class OffsetStates
