package com.melsatra.sdk.camera.core.model.option

/** The camera's Wi-Fi settings as one option value; no file reads a member of it. */
class WiFiData
