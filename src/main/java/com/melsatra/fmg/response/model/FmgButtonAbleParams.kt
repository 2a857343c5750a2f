package com.melsatra.fmg.response.model

/** The gimbal's buttons to enable or disable, each as the gimbal numbers it (one byte each in the request). */
class FmgButtonAbleParams(val buttons: IntArray) {
    override fun toString() = "FmgButtonAbleParams(buttons=${buttons.contentToString()})"
}
