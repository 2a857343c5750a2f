// Stand-in for the camera SDK's missing com.melsatra.sdk.common.log.LogLevel (outside code no registry serves):
// the levels of Logger, lowest first.
package com.melsatra.sdk.common.log

enum class LogLevel { VERBOSE, DEBUG, INFO, WARN, ERROR }
