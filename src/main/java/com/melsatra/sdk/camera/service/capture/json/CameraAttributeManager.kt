/*
 * Declares a contract for reading and writing named camera attributes, their enum options,
 * function modes and lens types. Most queries return Result<Any>, so callers check success and
 * cast the payload themselves.
 */
package com.melsatra.sdk.camera.service.capture.json

import com.melsatra.sdk.common.kotlin.Fraction

interface CameraAttributeManager {
    fun getAttrValue(name: String): Result<Any>
    fun setAttrValue(name: String, value: Int)
    fun setAttrValue(name: String, value: String)
    fun setAttrValue(name: String, value: Fraction)
    fun getAttrValueInt(name: String): Result<Any>
    fun getAttrValueDouble(name: String): Result<Any>
    fun getAttrValueFraction(name: String): Result<Any>
    fun setAttrValue(name: String, value: Double, scale: Double)
    /**
     * A call with only a name and a value, such as setAttrValue(name, 2.5), resolves to this
     * overload with scale 1, because the Double-scale variant requires its third argument.
     */
    fun setAttrValue(name: String, value: Double, scale: Int = 1)
    fun attributeType(name: String): Result<Any>
    fun supportedAttributes(): Result<Any>
    fun getEnumValue(name: String): Result<Any>
    fun setEnumValue(name: String, value: String)
    fun getEnumValueInt(name: String): Result<Any>
    fun setEnumValue(name: String, value: Int): Result<Any>
    fun attributeOptions(name: String): Result<Any>
    fun currentFunctionModeInt(): Result<Any>
    fun currentFunctionMode(): Result<Any>
    fun functionModeIds(): Result<Any>
    fun functionModes(): Result<Any>
    fun setFunctionMode(mode: Int): Result<Any>
    fun setFunctionMode(name: String): Result<Any>
    fun currentLensType(): Result<Any>
    fun lensTypes(): List<String>
    fun setLensType(name: String): Result<Any>
    fun currentAttributeValues(): Result<Any>
    fun allAttributeTypes(): Result<Any>

    /**
     * The empty companion lets extension members be attached to CameraAttributeManager.Companion.
     */
    companion object
}
