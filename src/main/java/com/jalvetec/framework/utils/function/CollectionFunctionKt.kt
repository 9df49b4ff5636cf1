package com.jalvetec.framework.utils.function

/**
 * The element at index, or null when index is outside the list (or the list is null).
 */
fun <T> List<T>?.getSafeNull(index: Int): T? {
    if (this == null || index < 0 || index >= size) return null
    return this[index]
}

/**
 * The element at index, with index held inside the list: below 0 gives the first, past the
 * end the last. Throws IndexOutOfBoundsException only for an empty list.
 */
fun <T> List<T>.getSafe(index: Int): T {
    if (isEmpty()) throw IndexOutOfBoundsException("getSafe($index) on an empty list")
    return this[index.coerceIn(0, lastIndex)]
}

/**
 * Removes and returns the element at index; an index outside the list removes nothing.
 */
fun <T> MutableList<T>?.removeAtSafe(index: Int): T? {
    if (this == null || index < 0 || index >= size) return null
    return removeAt(index)
}

/**
 * Index of the first element matching predicate, -1 when none does.
 */
inline fun <T> List<T>.findIndex(predicate: (T) -> Boolean): Int {
    forEachIndexed { index, t -> if (predicate(t)) return index }
    return -1
}

/**
 * A collection holding at least one element.
 */
fun Collection<*>?.isValid(): Boolean = this != null && this.isNotEmpty()

val Collection<*>?.isValid: Boolean
    @JvmName("isValidCollection") get() = isValid()

/**
 * Text holding at least one non-blank character.
 */
fun CharSequence?.isValid(): Boolean = this != null && this.isNotBlank()
