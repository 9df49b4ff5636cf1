// Stand-in for Glide's MultiTransformation: applies its transformations in order.
package com.bumptech.glide.load

import android.content.Context
import java.security.MessageDigest

class MultiTransformation<T>(transformations: Collection<Transformation<T>>) : Transformation<T> {

    private val transformations: List<Transformation<T>> = transformations.toList()

    constructor(vararg transformations: Transformation<T>) : this(transformations.toList())

    init {
        require(this.transformations.isNotEmpty()) { "MultiTransformation must contain at least one Transformation" }
    }

    override fun transform(context: Context, resource: T, outWidth: Int, outHeight: Int): T {
        var current = resource
        for (transformation in transformations) {
            // Intermediate results are not recycled here, while Glide recycles each one once the
            // next step has replaced it.
            current = transformation.transform(context, current, outWidth, outHeight)
        }
        return current
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        for (transformation in transformations) {
            transformation.updateDiskCacheKey(messageDigest)
        }
    }

    override fun equals(other: Any?): Boolean = other is MultiTransformation<*> && other.transformations == transformations

    override fun hashCode(): Int = transformations.hashCode()
}
