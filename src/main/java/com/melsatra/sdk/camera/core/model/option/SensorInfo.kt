package com.melsatra.sdk.camera.core.model.option

/** The camera's sensor information (SENSOR_INFO); no file reads a member of it. */
class SensorInfo
