package com.jalvetec.laihuabase.poolmanager

import android.graphics.Matrix
import android.graphics.RectF

/**
 * A pool of reusable objects for drawing code that would otherwise allocate one per frame:
 * acquire takes one (reset), release gives it back, destroy empties the pool.
 */
open class ObjectPool<T>(private val maxSize: Int, private val create: () -> T, private val reset: (T) -> Unit) {
    private val free = ArrayList<T>()

    @Synchronized
    fun acquire(): T {
        val item = if (free.isEmpty()) create() else free.removeAt(free.size - 1)
        reset(item)
        return item
    }

    @Synchronized
    fun release(item: T) {
        if (free.size < maxSize && !free.contains(item)) free.add(item)
    }

    @Synchronized
    fun size() = free.size

    @Synchronized
    open fun destroy() {
        free.clear()
    }
}

/** The shared pool of Matrix objects. */
class MatrixManagerPool private constructor() : ObjectPool<Matrix>(32, { Matrix() }, { it.reset() }) {
    companion object {
        @Volatile
        private var instance: MatrixManagerPool? = null

        fun newInstance(): MatrixManagerPool? {
            return instance ?: synchronized(this) {
                instance ?: MatrixManagerPool().also { instance = it }
            }
        }
    }
}

/** The shared pool of RectF objects. */
class RectManagerPool private constructor() : ObjectPool<RectF>(32, { RectF() }, { it.setEmpty() }) {
    companion object {
        @Volatile
        private var instance: RectManagerPool? = null

        fun newInstance(): RectManagerPool? {
            return instance ?: synchronized(this) {
                instance ?: RectManagerPool().also { instance = it }
            }
        }
    }
}
