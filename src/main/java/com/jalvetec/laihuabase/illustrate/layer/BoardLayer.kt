/*
 * Hands drawing to an outside callback, passing it the frame canvas whenever rendering is enabled;
 * the layer loads and holds nothing of its own.
 */
package com.jalvetec.laihuabase.illustrate.layer

import android.content.Context
import android.graphics.Canvas

import io.reactivex.Completable

class BoardLayer(context: Context) : BaseLayer(context) {
    var onUpdateCallback: ((Canvas) -> Unit)? = null
    override fun tryLoadContent(): Completable {
        return Completable.complete()
    }

    override fun render(canvas: Canvas) {
        if (mIsRender.get())
            onUpdateCallback?.invoke(canvas)
    }

    override fun release() {

    }
}
