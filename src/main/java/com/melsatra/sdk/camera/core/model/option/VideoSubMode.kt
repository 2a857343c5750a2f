package com.melsatra.sdk.camera.core.model.option

/** The camera's video sub-mode: the protocol's own enum, with its numbers. */
typealias VideoSubMode = insta360.messages.VideoSubMode
