package com.jalvetec.laihuabase.render

/**
 * Progress of rendering a work into a video: progress 0..100, type from
 * ValueOf.RenderProgressType; failureId from ValueOf.RENDER_EXCEPTION_ID.
 */
interface IRenderListener {
    fun onRenderStart()
    fun onRenderingUpdate(workId: String, progress: Int, type: Int)
    fun onRenderingCancel()
    fun onRenderEnd()
    fun onRenderFailure(failureId: Int)
}

/** Log tag of any object: its class's simple name. */
fun Any.getTAG(): String = javaClass.simpleName
