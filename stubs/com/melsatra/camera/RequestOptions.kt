// Stand-in for the camera SDK's missing com.melsatra.camera.RequestOptions (outside code no registry serves): the
// per-request options that GetCaptureStatus and GetMultiVideoCmd hand to OneDriver unchanged. No caller reads or
// sets a member of it, so it has none.
package com.melsatra.camera

class RequestOptions
