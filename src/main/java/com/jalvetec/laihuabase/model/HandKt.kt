/*
 * Java callers reach deepCopy as a static method on HandKt, taking the Hand.
 */
@file:JvmName("HandKt")

package com.jalvetec.laihuabase.model

fun Hand.deepCopy(): Hand {
    // Copying is enough, since all fields are immutable floats and a string.
    return this.copy(this.anchorPointX, this.anchorPointY, this.url)
}
