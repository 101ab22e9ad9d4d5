/*
 * Data class wrapping one keypad key's number as a string; equality compares that string.
 */
package su.synorix.els.lk

data class PinDigitKey(
    val number: String,
)
