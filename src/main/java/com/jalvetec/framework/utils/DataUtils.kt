package com.jalvetec.framework.utils

object DataUtils {

    /**
     * Appends more to the end of list; a null on either side adds nothing.
     */
    @JvmStatic
    fun <T> addAll(list: MutableList<T>?, more: Collection<T>?) {
        if (list == null || more == null || more.isEmpty()) return
        list.addAll(more)
    }
}
