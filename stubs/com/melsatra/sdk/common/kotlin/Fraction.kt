// Stand-in for the camera SDK's missing fraction helpers in com.melsatra.sdk.common.kotlin (outside code no registry
// serves): a shutter speed as numerator/denominator, its text form "1/100" (or "2" for a whole number) and the parse
// back from a cached attribute value.
@file:JvmName("FractionKt")

package com.melsatra.sdk.common.kotlin

data class Fraction(val numerator: Long, val denominator: Long) {
    fun toDouble(): Double = numerator.toDouble() / denominator
}

fun Fraction.fractionToString(): String = if (denominator == 1L) "$numerator" else "$numerator/$denominator"

/** A Fraction, a number or text such as "1/100" or "0.5" as a Fraction; null when it doesn't read as one. */
fun Any.toFraction(): Fraction? {
    if (this is Fraction) return this
    val text = toString().trim()
    val slash = text.indexOf('/')
    if (slash >= 0) {
        val numerator = text.substring(0, slash).trim().toLongOrNull() ?: return null
        val denominator = text.substring(slash + 1).trim().toLongOrNull() ?: return null
        return if (denominator == 0L) null else Fraction(numerator, denominator)
    }
    text.toLongOrNull()?.let { return Fraction(it, 1) }
    val value = text.toDoubleOrNull() ?: return null
    if (value.isNaN() || value.isInfinite()) return null
    var denominator = 1L
    while (value * denominator != Math.rint(value * denominator) && denominator < 1_000_000L) denominator *= 10
    return Fraction(Math.round(value * denominator), denominator)
}
