/*
 * Draws a TemplateModel's scenes onto an Android Canvas along one timeline, picking for any time
 * the SceneRenderer that owns it and, near a scene boundary, a neighbour to blend with through a
 * transition effect. The duration initializer builds the per-scene start times that
 * calculateRenderInfo searches, and when initIndex is set it also fixes startTime, an offset every
 * public entry point adds to the caller's time. render, preLoad, preLoadFilter, getFrame,
 * decodeFrame and startDecode each resolve the time this way and then call the matching
 * SceneRenderer method on one or two renderers. Transitions are looked up by effect type in
 * transformTypeMap and draw both scenes through renderEnter and renderExit, which share
 * enterMatrix and exitMatrix; subtitles are drawn last.
 */
package com.jalvetec.laihuabase.creative.renderer

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.util.Size

import android.util.ArrayMap

import com.jalvetec.framework.utils.parseColor
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.constants.ValueOf.TransformType
import com.jalvetec.laihuabase.model.isEnterEffect
import com.jalvetec.laihuabase.model.sizeEffectType
import com.jalvetec.laihuabase.model.translateEnterEffectType
import com.jalvetec.laihuabase.model.Scene
import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.xlog.JalvetecLogger

import io.reactivex.Completable

/**
 * initIndex -1 means the whole template; any other value narrows the timeline toward the scene at
 * that index of model.scenes, as traced in duration.
 */
class GlobalRenderer(private val model: TemplateModel, private val initIndex: Int = -1) {

    /**
     * When true internalRender leaves the canvas contents in place instead of filling it white
     * first.
     */
    var isFromIllustrate: Boolean = false
    private var renderInfo: RenderInfo? = null
    /**
     * Offset added to every incoming time; it stays 0 unless the duration initializer finds the
     * initIndex scene, where it becomes that scene's start on the full timeline.
     */
    var startTime = 0
    private val resolution = model.resolution

    private val subtitleRender = SubtitleRender(
        model.resolution.width.toInt(),
        model.resolution.height.toInt(),
        model.subtitle
    )

    /**
     * Keeps scenes whose duration is at least 1 and, with initIndex set, only those whose index in
     * model.scenes is not past it; positions in this list, not model indices, are what
     * startTimeList and loadedIndex use. Example: durations 0.5, 2000, 3000 with initIndex 2 keep
     * the last two, at positions 0 and 1.
     */
    private val sceneRendererList by lazy {
        mutableListOf<SceneRenderer>().also { list ->
            model.scenes.filterIndexed { index, scene ->
                println("PreviewWidget initIndex = $initIndex index = $index")
                scene.duration >= 1f && (initIndex == -1 || initIndex >= index)
            }.forEach {
                list.add(SceneRenderer(it))
            }
            println("PreviewWidget size = ${list.size}")
        }
    }

    var isEnableSubtitle = true
    /**
     * Start of each renderer on the timeline, parallel to sceneRendererList. Only the duration
     * initializer fills it, so calculateRenderInfo finds nothing and returns null until duration
     * has been read.
     */
    private val startTimeList = mutableListOf<Int>()

    /**
     * Length of each renderer in list order, also filled only when duration is first read.
     */
    val mSceneTimeList = ArrayList<Int>()

    /**
     * Walks the renderers once, recording start times and summing lengths. With initIndex -1 the
     * result is the total. Otherwise initPosition is the list position of the initIndex scene:
     * earlier lengths accumulate into startTime and the result is that scene's length alone.
     * Example: lengths 3000, 2000, 4000 with initIndex 1 keep two renderers, starts 0 and 3000, so
     * startTime is 3000 and duration 2000. If that scene was filtered out, no position matches and
     * the full sum is returned with startTime left 0.
     */
    val duration by lazy {
        var duration = 0
        startTimeList.clear()
        val initPosition = if (initIndex == -1) -1 else model.scenes.filterIndexed { index, scene ->
            index < initIndex && scene.duration >= 1f
        }.size
        sceneRendererList.forEachIndexed { index, renderer ->
            startTimeList.add(duration)
            mSceneTimeList.add(renderer.sceneDuration)
            if (initPosition == -1 || initPosition > index) {
                duration += renderer.sceneDuration
            } else if (initPosition == index) {
                startTime = duration
                duration = renderer.sceneDuration
            }
        }
        duration
    }

    /**
     * Scratch matrices reset and rebuilt by renderEnter and renderExit on every call through the
     * handleMatrix callback, so their contents are valid only during that one render.
     */
    private val enterMatrix = Matrix()
    private val exitMatrix = Matrix()

    private val size by lazy {
        Size(resolution.width.toInt(), resolution.height.toInt())
    }

    /**
     * Result of resolving a time: the renderer owning it, the neighbour taking part in a
     * transition (null for Stay), the time relative to currentRenderer's start, and the phase.
     */
    private data class RenderInfo(
        val currentRenderer: SceneRenderer,
        val otherRenderer: SceneRenderer?,
        val sceneTime: Int,
        val renderType: SceneRenderType
    )

    /**
     * Enter is the first half of a transition from the previous scene, Exit the last half before a
     * next scene that has an enter effect, Stay everything else.
     */
    private enum class SceneRenderType {
        Enter, Exit, Stay
    }

    /**
     * List positions marked as near the playhead: the current one, the next one once within 700 of
     * the current scene's end, both sides of an active transition; the previous one is dropped
     * once more than 500 into the next scene.
     */
    private val loadedIndex = HashSet<Int>()

    /**
     * Maps each effect type string to the function that draws the blend; every handler takes
     * progress, type, entering renderer, leaving renderer, sceneTime, canvas and outer matrix. A
     * type missing here makes renderTransform draw neither scene for the whole transition, leaving
     * only background and subtitles.
     */
    private val transformTypeMap by lazy {
        ArrayMap<String, (Float, String, SceneRenderer, SceneRenderer, Int, Canvas, Matrix?) -> Unit>()
            .also {
                translateEnterEffectType.forEach { key ->
                    it[key] = ::translateTransform
                }

                sizeEffectType.forEach { key ->
                    it[key] = ::sizeTransform
                }

                it[TransformType.fadeIn] = ::alphaTransform
                it[TransformType.poof] = ::poofLottieTransform
                it[TransformType.whiteColorSmear] = ::commonLottieTransform
                it[TransformType.swipe] = ::swipeTransform
                it[TransformType.spiralz] = ::commonLottieTransform
                it[TransformType.roller] = ::commonLottieTransform
                it[TransformType.hands] = ::handsLottieTransform
                it[TransformType.clipboard] = ::commonLottieTransform
                it[TransformType.pullDown] = ::downLottieTransform
            }
    }
    
    fun getModel(): TemplateModel = model

    /**
     * With initIndex set, callers pass time relative to the chosen scene; startTime converts it to
     * the full timeline.
     */
    fun render(time: Int, canvas: Canvas, matrix: Matrix? = null) {
        internalRender(time + startTime, canvas, matrix)
    }

    private fun internalRender(time: Int, canvas: Canvas, matrix: Matrix? = null) {
        if (!isFromIllustrate) {
            canvas.drawColor(Color.WHITE)
        }
        // A null result, meaning a time outside every scene, leaves only the background and
        // subtitles on the canvas.
        val info = calculateRenderInfo(time)

       info?.let {
           when(info.renderType) {
               SceneRenderType.Enter -> {
                   // Enter covers sceneTime 0 to 500, so progress runs from 0.5 to 1.0; sceneTime
                   // 200 gives 0.7. The previous scene is the one leaving.
                   val progress = info.sceneTime * 1f / SCENE_TRANSFORM_DURATION + 0.5f
                   renderTransform(
                       progress, info.currentRenderer.scene.enterEffect.type,
                       info.currentRenderer, info.otherRenderer!!, info.sceneTime, canvas, matrix
                   )
               }
               SceneRenderType.Exit -> {
                   // Exit covers the last 500 of the scene, so progress runs from 0 toward 0.5;
                   // with sceneDuration 3000 and sceneTime 2700 it is (2700 - 2500) / 1000 = 0.2.
                   // The effect comes from the next scene's enter type, so Exit and Enter together
                   // form one 0 to 1 ramp across the boundary.
                   val progress = (info.sceneTime - (info.currentRenderer.sceneDuration - HALF_SCENE_TRANSFORM_DURATION)) * 1f / SCENE_TRANSFORM_DURATION
                   renderTransform(
                       progress, info.otherRenderer!!.scene.enterEffect.type,
                       info.otherRenderer, info.currentRenderer, info.sceneTime, canvas, matrix
                   )
               }
               SceneRenderType.Stay -> {
                   info.currentRenderer.render(info.sceneTime, canvas, matrix)
               }
           }
       }


        if (isEnableSubtitle) {
            // Subtitles get the shifted time, so they follow the full template timeline rather
            // than the caller's time.
            subtitleRender.render(time.toLong(), canvas, matrix)
        }
    }

    /**
     * Linear scan for the range [start, start + sceneDuration) containing time, so a boundary time
     * belongs to the later scene; null before the first start or at or after the last end. It also
     * updates loadedIndex as a side effect.
     */
    private fun calculateRenderInfo(time: Int): RenderInfo? {
        startTimeList.forEachIndexed { index, startTime ->
            val preSceneRender = if (index == 0) null else sceneRendererList[index - 1]
            val sceneRenderer = sceneRendererList[index]
            val nextSceneRender = if (index == sceneRendererList.lastIndex) null else sceneRendererList[index + 1]
            val endTime = startTime + sceneRenderer.sceneDuration
            if (startTime <= time && endTime > time) {
                val sceneTime = time - startTime
                println(
                    "calculateRenderInfo index = $index time = $time sceneTime = $sceneTime startTime = $startTime "
                )
                // Once within 700 of the end the next position is marked, ahead of the transition
                // that can begin at 500.
                if (nextSceneRender != null && !loadedIndex.contains(index + 1)) {
                    if (sceneRenderer.sceneDuration - sceneTime <= 700) {
                        loadedIndex.forEach {
                            if (it != index) {
                                val preIndex = index - 1
                            }
                        }
                        loadedIndex.add(index + 1)
                    }
                }
                if (preSceneRender != null) {
                    // Past the entering half of a transition the previous scene is no longer
                    // drawn, so its mark is dropped.
                    if (sceneTime > HALF_SCENE_TRANSFORM_DURATION && loadedIndex.contains(index - 1)) {
                        loadedIndex.remove(index - 1)

                    }
                }
                loadedIndex.add(index)

                val inEnterEffect = inEnterEffect(sceneRenderer.scene, sceneTime)
                // Order matters: in a scene shorter than 1000 a time can pass both the Enter and
                // Exit tests, and Enter wins.
                return when {
                    inEnterEffect && preSceneRender != null -> {
                        loadedIndex.add(index - 1)
                        RenderInfo(sceneRenderer, preSceneRender, sceneTime, SceneRenderType.Enter)
                    }
                    // Exit needs a next scene whose enter effect counts; without one the current
                    // scene stays whole until its end, and the first scene never enters because it
                    // has no predecessor.
                    sceneRenderer.sceneDuration - sceneTime <= HALF_SCENE_TRANSFORM_DURATION && nextSceneRender != null && isEnterEffect(nextSceneRender.scene.enterEffect) -> {
                        loadedIndex.add(index + 1)
                        RenderInfo(sceneRenderer, nextSceneRender, sceneTime, SceneRenderType.Exit)
                    }
                    else -> {
                        RenderInfo(sceneRenderer, null, sceneTime, SceneRenderType.Stay)
                    }
                }
            }
        }
        return null
    }

    fun preLoad(time: Int, staticMode: Boolean = false, isFromSeek: Boolean = false): Completable {
        return internalPreLoad(time + startTime, staticMode, isFromSeek)
    }

    fun preLoadFilter(time: Int, staticMode: Boolean = false, isFromSeek: Boolean = false): Completable {
        return internalPreLoadFilter(time + startTime, staticMode, isFromSeek)
    }


    /**
     * Picks frames like internalPreLoad: the previous scene at its sceneDuration on Enter, the
     * next scene at 0 on Exit, with isFromSeek passed only to the current renderer.
     */
    private fun internalPreLoadFilter(time: Int, staticMode: Boolean = false, isFromSeek: Boolean = false): Completable {
        val info = calculateRenderInfo(time)
        renderInfo = info
        return info?.let {
            println("internalPreLoad sceneTime = ${info.sceneTime}")
            when (info.renderType) {
                SceneRenderType.Enter -> {
                    info.currentRenderer.preLoadFilter(info.sceneTime, staticMode, isFromSeek)
                    info.otherRenderer!!.preLoadFilter(info.otherRenderer.sceneDuration, staticMode)
                }
                SceneRenderType.Exit -> {
                    info.currentRenderer.preLoadFilter(info.sceneTime, staticMode, isFromSeek)
                    info.otherRenderer!!.preLoadFilter(0, staticMode)
                }
                SceneRenderType.Stay -> {
                    info.currentRenderer.preLoadFilter(info.sceneTime, staticMode, isFromSeek)
                }
            }
        } ?: Completable.complete()
    }


    /**
     * Returns nothing; it resolves the time and asks one or two renderers for frames at the same
     * positions the preload methods use.
     */
    fun getFrame(time: Int, staticMode: Boolean = false, isFromSeek: Boolean = false) {
        val info = calculateRenderInfo(time + startTime)
        if (info != null) {
            when (info.renderType) {
                SceneRenderType.Enter -> {
                    info.currentRenderer.getFrame(info.sceneTime, staticMode, isFromSeek)
                    info.otherRenderer?.getFrame(info.otherRenderer.sceneDuration, staticMode, isFromSeek)
                }
                SceneRenderType.Exit -> {
                    info.currentRenderer.getFrame(info.sceneTime, staticMode, isFromSeek)
                    info.otherRenderer?.getFrame(0, staticMode, isFromSeek)
                }
                SceneRenderType.Stay -> {
                    info.currentRenderer.getFrame(info.sceneTime, staticMode, isFromSeek)
                }
            }
        } else {
            Completable.complete()
        }
    }

    fun decodeFrame(time: Int, staticMode: Boolean = false, isFromSeek: Boolean = false) {
        val info = calculateRenderInfo(time + startTime)
        if (info != null) {
            when (info.renderType) {
                SceneRenderType.Enter -> {
                    info.currentRenderer.decodeFrame(info.sceneTime, staticMode, isFromSeek)
                    info.otherRenderer?.decodeFrame(info.otherRenderer.sceneDuration, staticMode)
                }
                SceneRenderType.Exit -> {
                    info.currentRenderer.decodeFrame(info.sceneTime, staticMode, isFromSeek)
                    info.otherRenderer?.decodeFrame(0, staticMode)
                }
                SceneRenderType.Stay -> {
                    info.currentRenderer.decodeFrame(info.sceneTime, staticMode, isFromSeek)
                }
            }
        }
    }

    /**
     * indexOf yields -1 in the log when there is no neighbour.
     */
    fun startDecode(time: Int, staticMode: Boolean = false, isFromSeek: Boolean = false) {
        val info = calculateRenderInfo(time + startTime)
        info?.let {
            JalvetecLogger.i(
                "",
                "======currentRender=${sceneRendererList.indexOf(info.currentRenderer)}__other=${sceneRendererList.indexOf(
                    info.otherRenderer
                )}"
            )
            println("internalPreLoad sceneTime = ${info.sceneTime}")
            when (info.renderType) {
                SceneRenderType.Enter -> {
                    info.currentRenderer?.startDecode(info.sceneTime, staticMode, isFromSeek)
                    info.otherRenderer?.startDecode(info.otherRenderer.sceneDuration, staticMode)
                }
                SceneRenderType.Exit -> {
                    info.currentRenderer?.startDecode(info.sceneTime, staticMode, isFromSeek)
                    info.otherRenderer?.startDecode(0, staticMode)
                }
                SceneRenderType.Stay -> {
                    info.currentRenderer?.startDecode(info.sceneTime, staticMode, isFromSeek)
                }
            }
        }
    }

    /**
     * Beside the current scene at sceneTime, Enter loads the previous scene at its sceneDuration
     * and Exit loads the next at 0. mergeWith completes only when both Completables complete and
     * errors if either errors.
     */
    private fun internalPreLoad(time: Int, staticMode: Boolean = false, isFromSeek: Boolean = false): Completable {
        val info = calculateRenderInfo(time)
        renderInfo = info
        return info?.let {
            println("internalPreLoad sceneTime = ${info.sceneTime}")
            when (info.renderType) {
                SceneRenderType.Enter -> {
                    info.currentRenderer.preLoad(info.sceneTime, staticMode, isFromSeek)
                        .mergeWith(preLoadLastFrame(info.otherRenderer!!, staticMode))
                }
                SceneRenderType.Exit -> {
                    info.currentRenderer.preLoad(info.sceneTime, staticMode, isFromSeek)
                        .mergeWith(info.otherRenderer!!.preLoad(0, staticMode))
                }
                SceneRenderType.Stay -> {
                    info.currentRenderer.preLoad(info.sceneTime, staticMode, isFromSeek)
                }
            }
        } ?: Completable.complete()
    }

    private fun renderTransform(
        progress: Float, enterType: String,
        enterSceneRenderer: SceneRenderer, exitSceneRenderer: SceneRenderer, sceneTime: Int, canvas: Canvas, matrix: Matrix?
    ) {
        transformTypeMap[enterType]?.invoke(progress, enterType, enterSceneRenderer, exitSceneRenderer, sceneTime, canvas, matrix)
    }

    /**
     * Both scenes move by matrices built from the same progress and type; the entering scene is
     * drawn first and the leaving one on top of it.
     */
    internal fun translateTransform(
        progress: Float, enterType: String,
        enterSceneRenderer: SceneRenderer, exitSceneRenderer: SceneRenderer, sceneTime: Int, canvas: Canvas, matrix: Matrix?
    ) {

        this.renderEnter(canvas, progress, enterType, enterSceneRenderer, sceneTime, handleMatrix = { m, c ->
            c.concat(matrix)
            transformEnterMatrix(progress, size.width, size.height, enterType, enterMatrix)
        })

        this.renderExit(canvas, progress, exitSceneRenderer, sceneTime, handleMatrix = { m, c ->
            c.concat(matrix)
            transformExitMatrix(progress, size.width, size.height, enterType, exitMatrix)
        })
    }


    /**
     * Scales about the canvas centre. zoomIn: leaving scene 1 + 0.5p, entering p, so at 0.8 they
     * are 1.4 and 0.8, entering on top. Otherwise entering 1.5 - 0.5p and leaving 1 - p, so at 0.2
     * they are 1.4 and 0.8, leaving on top.
     */
    internal fun sizeTransform(
        progress: Float, enterType: String,
        enterSceneRenderer: SceneRenderer, exitSceneRenderer: SceneRenderer, sceneTime: Int, canvas: Canvas, matrix: Matrix?
    ) {
        if (enterType == TransformType.zoomIn) {
            this.renderExit(canvas, progress, exitSceneRenderer, sceneTime, handleMatrix = { m, c ->
                c.concat(matrix)
                val scaleX = 1f + 0.5f * progress
                val scaleY = 1f + 0.5f * progress
                m.postScale(scaleX, scaleY, size.width * 0.5f, size.height * 0.5f)
            })
            this.renderEnter(canvas, progress, enterType, enterSceneRenderer, sceneTime, handleMatrix = { m, c ->
                c.concat(matrix)
                val scaleX =  progress
                val scaleY =  progress
                m.postScale(scaleX, scaleY, size.width * 0.5f, size.height * 0.5f)
            })
        } else {
            this.renderEnter(canvas, progress, enterType, enterSceneRenderer, sceneTime, handleMatrix = { m, c ->
                c.concat(matrix)
                val scaleX = 0.5f + 1f - progress * 0.5f
                val scaleY = 0.5f + 1f - progress * 0.5f
                m.postScale(scaleX, scaleY, size.width * 0.5f, size.height * 0.5f)
            })
            this.renderExit(canvas, progress, exitSceneRenderer, sceneTime, handleMatrix = { m, c ->
                c.concat(matrix)
                val scaleX = 1f - progress
                val scaleY = 1f - progress
                m.postScale(scaleX, scaleY, size.width * 0.5f, size.height * 0.5f)
            })
        }
    }

    /**
     * At progress 0.75 the entering scene gets alpha 0.75 and the leaving one 0.25.
     */
    internal fun alphaTransform(
        progress: Float, enterType: String,
        enterSceneRenderer: SceneRenderer, exitSceneRenderer: SceneRenderer, sceneTime: Int, canvas: Canvas, matrix: Matrix?
    ) {
        // Entering scene fades in, exiting scene fades out
        fun alphaRatio(progress: Float, isExit: Boolean = false): Float {
            return if (isExit) 1f - progress else progress
        }

        this.renderEnter(canvas, progress, enterType, enterSceneRenderer, sceneTime, alphaRatio(progress), { m, c ->
            c.concat(matrix)
        })

        this.renderExit(canvas, progress, exitSceneRenderer, sceneTime, alphaRatio(progress, true), { m, c ->
            c.concat(matrix)
        })

    }

    /**
     * Below 0.5, which is the Exit phase, only the leaving scene is drawn, otherwise only the
     * entering one; the entering renderer's lottieDrawable then goes on top at the same progress,
     * with the outer matrix applied only when it is non-null.
     */
    internal fun commonLottieTransform(
        progress: Float, enterType: String,
        enterSceneRenderer: SceneRenderer, exitSceneRenderer: SceneRenderer, sceneTime: Int, canvas: Canvas, matrix: Matrix?
    ) {
       if (progress < 0.5) {
           renderExit(canvas, progress, exitSceneRenderer, sceneTime, handleMatrix = { m, c ->
               c.concat(matrix)
           })
       } else {
           renderEnter(canvas, progress, enterType, enterSceneRenderer, sceneTime, handleMatrix = { m, c ->
               c.concat(matrix)
           })
       }
        val lottieDrawable = enterSceneRenderer.lottieDrawable
        lottieDrawable.progress = progress
        canvas.save()
        handleCanvasMatrix(canvas, matrix)
        lottieDrawable.draw(canvas)
        canvas.restore()
    }

    private fun handleCanvasMatrix(canvas: Canvas, matrix: Matrix?) {
        if (matrix != null) {
            canvas.concat(matrix)
        }
    }

    /**
     * Same as commonLottieTransform except the switch to the entering scene comes at progress
     * 0.27, already inside the Exit phase.
     */
    internal fun poofLottieTransform(
        progress: Float, enterType: String,
        enterSceneRenderer: SceneRenderer, exitSceneRenderer: SceneRenderer, sceneTime: Int, canvas: Canvas, matrix: Matrix?
    ) {
        if (progress < 0.27) {
            renderExit(canvas, progress, exitSceneRenderer, sceneTime, handleMatrix = { m, c ->
                c.concat(matrix)
            })
        } else {
            renderEnter(canvas, progress, enterType, enterSceneRenderer, sceneTime, handleMatrix = { m, c ->
                c.concat(matrix)
            })
        }

        val lottieDrawable = enterSceneRenderer.lottieDrawable
        lottieDrawable.progress = progress
        canvas.save()
        handleCanvasMatrix(canvas, matrix)
        lottieDrawable.draw(canvas)
        canvas.restore()
    }

    /**
     * Below 0.7 only the leaving scene shows. From 0.7 the entering scene is drawn and the leaving
     * one drawn over it, moved by transformExitMatrix with progress remapped to (p - 0.7) / 0.3,
     * so 0.85 becomes 0.5.
     */
    internal fun handsLottieTransform(
        progress: Float, enterType: String,
        enterSceneRenderer: SceneRenderer, exitSceneRenderer: SceneRenderer, sceneTime: Int, canvas: Canvas, matrix: Matrix?
    ) {
        if (progress < 0.7f) {
            renderExit(canvas, progress, exitSceneRenderer, sceneTime, handleMatrix = { m, c ->
                c.concat(matrix)
            })
        } else {
            renderEnter(canvas, progress, enterType, enterSceneRenderer, sceneTime, handleMatrix = { m, c ->
                c.concat(matrix)
            })
            renderExit(
                canvas, progress, exitSceneRenderer, sceneTime, handleMatrix = { m, c ->
                    c.concat(matrix)
                    transformExitMatrix(
                        (progress - 0.7f) / 0.3f,
                        size.width,
                        size.height,
                        ValueOf.ElementsAniType.upIn,
                        exitMatrix
                    )
                })
        }
        val lottieDrawable = enterSceneRenderer.lottieDrawable
        // The animation holds at 0.7 and then slides down instead: at progress 0.85 the drawable
        // moves by half the canvas height, a full height at 1.
        lottieDrawable.progress = if (progress > 0.7f) 0.7f else progress
        canvas.save()
        handleCanvasMatrix(canvas, matrix)
        if (progress > 0.7f) {
            canvas.translate(0f, (progress - 0.7f) * size.height / 0.3f)
        }
        lottieDrawable.draw(canvas)
        canvas.restore()
    }


    /**
     * The leaving scene is always drawn; past 0.7 the entering scene goes over it, moved by
     * transformEnterMatrix with progress remapped to (p - 0.7) / 0.3, while the drawable holds and
     * slides down as in handsLottieTransform.
     */
    internal fun downLottieTransform(
        progress: Float, enterType: String,
        enterSceneRenderer: SceneRenderer, exitSceneRenderer: SceneRenderer, sceneTime: Int, canvas: Canvas, matrix: Matrix?
    ) {
        renderExit(canvas, progress, exitSceneRenderer, sceneTime, handleMatrix = { m, c ->
            c.concat(matrix)
        })

        if (progress > 0.7f) {
            renderEnter(canvas, progress, enterType, enterSceneRenderer, sceneTime, handleMatrix = { m, c ->
                c.concat(matrix)
                transformEnterMatrix( (progress - 0.7f) / 0.3f, size.width,
                    size.height, ValueOf.ElementsAniType.upIn, enterMatrix)
            })
        }

        val lottieDrawable = enterSceneRenderer.lottieDrawable
        lottieDrawable.progress = if (progress > 0.7f) 0.7f else progress
        canvas.save()
        handleCanvasMatrix(canvas, matrix)
        if (progress > 0.7f) {
            canvas.translate(0f, (progress - 0.7f) * size.height / 0.3f)
        }
        lottieDrawable.draw(canvas)
        canvas.restore()
    }

    /**
     * The leaving scene is always drawn first. Past 0.5 the entering scene is clipped to a left
     * strip growing to full width and the rest gets an overlay colour: at 0.75 the entering scene
     * fills the left half. Below 0.5 three overlay bands sweep in from the right.
     */
    internal fun swipeTransform(
        progress: Float, enterType: String,
        enterSceneRenderer: SceneRenderer, exitSceneRenderer: SceneRenderer, sceneTime: Int, canvas: Canvas, matrix: Matrix?
    ) {
        renderExit(canvas, progress, exitSceneRenderer, sceneTime, handleMatrix = { m, c ->
            c.concat(matrix)
        })

        if (progress > 0.5) {
            renderEnter(canvas, progress, enterType, enterSceneRenderer, sceneTime, handleMatrix = { m, c ->
                c.concat(matrix)
                canvas.clipRect(0f, 0f, canvas.width * (progress - 0.5f) / 0.5f, canvas.height.toFloat())
            })

            //画半透明矩形
            canvas.save()
            val rectProgress = (progress - 0.5f)/0.5f
            val left = canvas.width * rectProgress
            val top = 0f
            val right = canvas.width.toFloat()
            val bottom = canvas.height.toFloat()
            val color = "#E6FFFFFF".parseColor()
            canvas.clipRect(left, top, right, bottom)
            canvas.drawColor(color)
            canvas.restore()
        } else {
            val color = "#4DFFFFFF".parseColor()
            for (index in 0..2) {
                canvas.save()
                // Band i starts at progress i/6 and its left edge moves from the right edge to 0
                // over the next 1/6. At progress 0.25, band 0 has left = -0.5w and covers
                // everything, band 1 starts at 0.5w, band 2 at 1.5w is empty; overlapping bands
                // stack their colour.
                val left = canvas.width * (1 - (progress - index * 0.5f/3) / (0.5f/3))
                val top = 0f
                val right = canvas.width.toFloat()
                val bottom = canvas.height.toFloat()

                canvas.clipRect(left, top, right, bottom)
                canvas.drawColor(color)
                canvas.restore()
            }
        }
    }

    /**
     * Draws the leaving scene in its own save/restore, so the outer matrix and clips set by
     * handleMatrix do not leak into the next draw.
     */
    private fun renderExit(
        canvas: Canvas,
        progress: Float,
        exitSceneRenderer: SceneRenderer,
        sceneTime: Int,
        alphaRatio: Float = 1f,
        handleMatrix: ((Matrix, Canvas) -> Unit)? = null
    ) {
        // Reset is needed because handlers postScale onto this matrix; without it the previous
        // frame's scale would compound.
        exitMatrix.reset()
        canvas.save()
        handleMatrix?.invoke(exitMatrix, canvas)
        // Up to 0.5 the current time belongs to the leaving scene, so it renders at sceneTime;
        // after that sceneTime is the entering scene's and the leaving one gets the fixed Float
        // argument instead.
        if (progress <= 0.5f) {
            exitSceneRenderer.render(sceneTime, canvas, exitMatrix, alphaRatio)
        } else {
            exitSceneRenderer.render(1f, canvas, exitMatrix, alphaRatio)
        }
        canvas.restore()
    }

    /**
     * Mirror of renderExit for the entering scene, using enterMatrix.
     */
    private fun renderEnter(
        canvas: Canvas,
        progress: Float,
        enterType: String,
        enterSceneRenderer: SceneRenderer,
        sceneTime: Int,
        alphaRatio: Float = 1f,
        handleMatrix: ((Matrix, Canvas) -> Unit)? = null
    ) {
        enterMatrix.reset()
        canvas.save()

        handleMatrix?.invoke(enterMatrix, canvas)

        // Past 0.5 sceneTime belongs to the entering scene; before that it is the leaving scene's
        // clock, so the entering one renders with the fixed Float argument.
        if (progress > 0.5f) {
            enterSceneRenderer.render(sceneTime, canvas, enterMatrix, alphaRatio)
        } else {
            enterSceneRenderer.render(0f, canvas, enterMatrix, alphaRatio)
        }
        canvas.restore()
    }

    /**
     * True during the first 500 of a scene whose enter effect is accepted by isEnterEffect.
     */
    private fun inEnterEffect(scene: Scene, sceneTime: Int): Boolean {
        return isEnterEffect(scene.enterEffect) && sceneTime <= HALF_SCENE_TRANSFORM_DURATION
    }

    /**
     * 预加载场景最后一帧
     */
    private fun preLoadLastFrame(sceneRenderer: SceneRenderer, staticMode: Boolean = false): Completable {
        return sceneRenderer.preLoad(sceneRenderer.sceneDuration, staticMode)
    }


    /**
     * 解码场景最后一帧
     */
    private fun startLastFrame(sceneRenderer: SceneRenderer, staticMode: Boolean = false) {
        sceneRenderer.startDecode(sceneRenderer.sceneDuration, staticMode)
    }

    /**
     * Reading sceneRendererList here builds the renderers if nothing has touched them yet, then
     * releases each.
     */
    fun release() {
        sceneRendererList.forEach {
            it.release()
        }
    }

    companion object {
        /**
         * A transition spans 1000 centred on the boundary, taking 500 from each scene.
         */
        const val SCENE_TRANSFORM_DURATION = 1000
        const val HALF_SCENE_TRANSFORM_DURATION = 500
    }

}
