package com.melsatra.sdk.camera.core.model.option

/** The camera's photo sub-mode: the protocol's own enum, with its numbers. */
typealias PhotoSubMode = insta360.messages.PhotoSubMode
