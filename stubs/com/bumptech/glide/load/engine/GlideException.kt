// Stand-in for Glide's GlideException: why a load failed, with its causes.
package com.bumptech.glide.load.engine

class GlideException constructor(message: String, causes: List<Throwable> = emptyList()) : Exception(message) {

    constructor(message: String, cause: Throwable?) : this(message, listOfNotNull(cause))

    init {
        if (causes.isNotEmpty()) initCause(causes[0])
    }
}
