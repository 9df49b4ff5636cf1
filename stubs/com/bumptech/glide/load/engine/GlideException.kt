// Stand-in for Glide's GlideException: why a load failed, with its causes.
package com.bumptech.glide.load.engine

class GlideException @JvmOverloads constructor(message: String, causes: List<Throwable> = emptyList()) : Exception(message) {

    constructor(message: String, cause: Throwable?) : this(message, listOfNotNull(cause))

    private val causeList: List<Throwable> = causes

    init {
        if (causes.isNotEmpty()) initCause(causes[0])
    }

    fun getCauses(): List<Throwable> = causeList

    fun getRootCauses(): List<Throwable> = causeList.map { root ->
        var t: Throwable = root
        while (t.cause != null && t.cause !== t) t = t.cause!!
        t
    }

    fun logRootCauses(tag: String) {
        getRootCauses().forEachIndexed { i, t ->
            android.util.Log.i(tag, "Root cause (${i + 1} of ${causeList.size})", t)
        }
    }
}
