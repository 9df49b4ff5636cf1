package com.jalvetec.laihuabase.creative.drawable.path

/** A path an element is revealed along; its length in the element's pixels. */
interface AbsPath {
    fun getLength(): Float
}
