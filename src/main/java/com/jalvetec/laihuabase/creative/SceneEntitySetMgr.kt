/*
 * Keeps one process-wide editing state: the template model being edited, the index of the current
 * scene and the Scene object at that index, plus metadata about where the work came from.
 * createNewModel or setTemplateData must run first, because both initialise the lateinit
 * mTemplateModel and then call setCurrentScene(0) to set mScene. Scene-list methods edit
 * mTemplateModel.scenes, while sprite methods act only on mScene. None of the list edits touch
 * mCurrSceneIndex or mScene; those change only through setCurrentScene. Change detection
 * serialises the model and compares it with the last stored string. The top-level functions count
 * sprites, build blank scenes, derive outward boxes from each sprite's matrix, and shift stay
 * durations to and from the iOS layout.
 */
package com.jalvetec.laihuabase.creative

import com.google.gson.GsonBuilder
import com.jalvetec.framework.utils.MatrixUtils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.function.getSafeNull
import com.jalvetec.framework.utils.function.removeAtSafe
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.model.Background
import com.jalvetec.laihuabase.model.ChartSprite
import com.jalvetec.laihuabase.model.GifSprite
import com.jalvetec.laihuabase.model.ImageSprite
import com.jalvetec.laihuabase.model.LottieSprite
import com.jalvetec.laihuabase.model.PhotoFrameSprite
import com.jalvetec.laihuabase.model.Resolution
import com.jalvetec.laihuabase.model.Scene
import com.jalvetec.laihuabase.model.Sound
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.Subtitle
import com.jalvetec.laihuabase.model.SvgSprite
import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.laihuabase.model.TextSprite
import com.jalvetec.laihuabase.model.TransformEffect
import com.jalvetec.laihuabase.model.VideoSprite
import com.jalvetec.laihuabase.model.deepCopy
import com.jalvetec.laihuabase.model.hasSubtitle
import com.jalvetec.laihuabase.model.isEnterEffect
import com.jalvetec.laihuabase.model.isExitEffect
import com.jalvetec.laihuabase.model.isVideo
import com.jalvetec.laihuabase.utils.SubtitleStyleMgr
import com.jalvetec.laihuabase.utils.isFileExists
import com.jalvetec.xlog.JalvetecLogger
import java.io.File
import java.util.Collections
import java.util.UUID

/**
 * A Kotlin object, so every caller in the process reads and writes the same model, scene and
 * metadata.
 */
object SceneEntitySetMgr {

    private val TAG = SceneEntitySetMgr::class.java.simpleName

    /**
     * Reading this before createNewModel or setTemplateData throws
     * UninitializedPropertyAccessException, and isInitlization guards against that. The getter is
     * renamed on the JVM so it does not clash with the explicit getMTemplateModel() below.
     */
    @get:JvmName("templateModelValue")
    lateinit var mTemplateModel: TemplateModel
    /**
     * Position in mTemplateModel.scenes. setCurrentScene updates it together with mScene.
     */
    var mCurrSceneIndex: Int = 0
    /**
     * serializeSpecialFloatingPointValues lets NaN and Infinity floats be written. Without it,
     * Gson throws IllegalArgumentException on them and getTemplateModelJson would return an empty
     * string.
     */
    val mGson = GsonBuilder().serializeSpecialFloatingPointValues().create()
    val mLocalMusicPathCache = arrayListOf<File>()
    /**
     * This is the same object as the list element at mCurrSceneIndex, not a copy, so sprite edits
     * made through it change the model directly.
     */
    lateinit var mScene: Scene

    /**
     * The setter is renamed on the JVM so it does not clash with the explicit
     * setUseNewVideoDecoder(Boolean).
     */
    @set:JvmName("assignUseNewVideoDecoder")
    var useNewVideoDecoder = false //是否使用新的解码器

    ///////////////////////////////////////////////////////
    //区分模板自己保存和使用模板保存的作品
    @get:JvmName("styleIdValue")
    var styleId = 0
    var isFromTemplate = false
    /**
     * The setter is renamed so it can coexist with the explicit setSource(String) function.
     */
    @set:JvmName("assignSource")
    var source = ""
    var collectTime = 0L
    var authorId :String? = null
    var authorName :String? = null
    var priceType :String? = null
    var price :String? = null
    var from = 0
    ///////////////////////////////////////////////////////

    private var mLastTemplateJson = ""

    /**
     * Checks the lateinit backing field without reading it, so it never throws.
     */
    fun isInitlization() = this::mTemplateModel.isInitialized

    /**
     * Exists alongside the property because the property's own JVM getter is renamed styleIdValue.
     */
    fun getStyleId() = styleId

    fun setSource(value: String) {
        source = value
    }

    fun setUseNewVideoDecoder(use: Boolean) {
        useNewVideoDecoder = use
    }

    fun getMTemplateModel() = mTemplateModel

    /** Index of the scene being edited. */
    fun getSceneIndex() = mCurrSceneIndex

    /**
     * The resolution default is evaluated from optimized at call time, so passing only "Vertical"
     * gives 720x1280. The new model gets a random UUID id and the default title.
     */
    fun createNewModel(style:Int, isFromTemp: Boolean, optimized: String, resolution: Resolution = getResolution(optimized)) {
        styleId = style
        isFromTemplate = isFromTemp
        mTemplateModel = TemplateModel(
            UUID.randomUUID().toString(),
            ValueOf.title,
            optimized = optimized,
            resolution = resolution
        )
        // Appends one blank scene whose index field equals the scene count at that moment.
        mTemplateModel.addScene()
        // Must come after addScene: setCurrentScene rejects index 0 on an empty list, which would
        // leave mScene uninitialised.
        setCurrentScene(0)
    }

    fun setTemplateData(templateModel: TemplateModel, styleIds: Int = -1, isFromTemp: Boolean, templateId: String?,cTime : Long, fromType:Int){
        styleId = styleIds
        // A style of 0 becomes 84. The default -1 and any other value are kept as given.
        if (styleId==0){
            styleId = 84
        }
        isFromTemplate = isFromTemp
        mTemplateModel = templateModel
        collectTime = cTime
        from = fromType
        // The incoming templateId is written only for works opened from a template; otherwise the
        // model keeps its own value.
        if(isFromTemp){
            mTemplateModel.templateId = templateId
        }
        // Stores the baseline in toString form (isUseGson = false). A later
        // isTemplateJsonChanged(false) therefore compares strings of the same format.
        mLastTemplateJson = getTemplateModelJson(mTemplateModel,false)
        setCurrentScene(0)
    }

    /**
     * The match is exact and case-sensitive. Only "Vertical" gives portrait 720x1280; any other
     * string, including an empty one, gives 1280x720.
     */
    fun getResolution(optimized: String): Resolution {
        return when(optimized) {
            "Vertical" -> Resolution(720f, 1280f)
            else -> Resolution(1280f, 720f)
        }
    }

    /**
     * 获取模板中的文字
     */
    fun getTemplateTextString(): String {
        // Order of output: title, then each subtitle line, then text sprites scene by scene in
        // sprite order. Every piece is followed by "#*#". Example: title "A", no subtitle, one
        // text sprite "B" gives "A#*#B#*#". The title is appended even when it is empty.
        return StringBuffer().apply {
            append(mTemplateModel.title)
            append("#*#")
            if (mTemplateModel.subtitle.hasSubtitle()) {
                mTemplateModel.subtitle!!.contents.forEach { data ->
                    append(data.text)
                    append("#*#")
                }
            }
            mTemplateModel.scenes.forEach { scene ->
                scene.sprites.forEach { sprite ->
                    if (sprite.type == ValueOf.ElementsType.text) {
                        // The cast trusts the type tag. A sprite tagged text that is not a
                        // TextSprite throws ClassCastException.
                        append((sprite as TextSprite).text)
                        append("#*#")
                    }
                }
            }
        }.toString()
    }

    fun getSubtitleData() = mTemplateModel.subtitle

    fun hasSubtitle() = mTemplateModel.subtitle.hasSubtitle()

    //判断当前时间是否在字幕区间内
    fun isTimeInSubtitleRange(timeMs: Long): Boolean {
        // A null subtitle, or one with no content, is never in range.
        val subtitle = mTemplateModel.subtitle ?: return false
        if (!subtitle.hasSubtitle()) {
            return false
        }
        // Only the first line's start and the last line's end are used, so a time in a gap between
        // subtitle lines still counts as in range. The `in` range includes both ends.
        val startTime = subtitle.contents.first().getStartTime()
        val endTime = subtitle.contents.last().getEndTime()
        val inRange = timeMs in startTime..endTime
        JalvetecLogger.d("开始字幕时间$startTime 结束时间 $endTime 当前时间 $timeMs 是否在字幕区间内 $inRange")
        return inRange
    }

    /**
     * Clearing the subtitle with null also resets the subtitle font to its default and applies the
     * change. Setting a non-null subtitle leaves the style untouched.
     */
    fun setSubtitleData(data: Subtitle?) {
        mTemplateModel.subtitle = data
        if (data == null) {
            SubtitleStyleMgr.instance.resetFontToDefault()
            SubtitleStyleMgr.instance.applyChange()
        }
    }

    /**
     * Sum of all scene durations; an empty scene list gives 0.
     */
    fun getTotalTime(): Float {
        var time = 0f
        mTemplateModel.scenes.forEach { scene ->
            time += scene.duration
        }
        return time
    }

    fun getSceneTimeRange(): Pair<Float, Float> {
        return getSceneTimeRange(mCurrSceneIndex)
    }

    /**
     * Durations accumulate along the list. Example: scene durations [10, 5, 8] and index 2 give
     * (15, 23). An index past the end, or a negative one, never matches and returns the last
     * scene's range. An empty list returns (0, 0).
     */
    fun getSceneTimeRange(index: Int): Pair<Float, Float> {
        val sceneCount = mTemplateModel.scenes.size
        var startTime = 0f
        var endTime = 0f
        for (i in 0 until sceneCount) {
            // For index 0 the first iteration already returns (0, duration), so the accumulated
            // endTime is only used for later indices.
            startTime = if (index == 0) 0f else endTime
            val scene = mTemplateModel.scenes[i]
            endTime = startTime + scene.duration
            if (i == index) {
                return Pair(startTime, endTime)
            }
        }
        return Pair(startTime, endTime)
    }

    /**
     * Returns the longest enter + stay + exit span among the current scene's sprites, not
     * scene.duration. Example: enter 0.5, stay 3 and exit 0.5 give 4. A scene with no sprites
     * gives 0.
     */
    fun getCurrentSceneTime(): Float {
        var maxTime = 0f
        mScene.sprites.forEach { sprite ->
            val enterRate = sprite.enterEffect?.duration ?: 0f
            val durationRate = sprite.stayEffect.duration
            val exitRate = sprite.exitEffect?.duration ?: 0f
            val spriteTime = enterRate + durationRate + exitRate
            if (spriteTime > maxTime) {
                maxTime = spriteTime
            }
        }
        JalvetecLogger.t(TAG)
        JalvetecLogger.d("当前场景共有${mScene.sprites.size}个元素")
        return maxTime
    }

    /**
     * 设置/切换当前场景
     */
    fun setCurrentScene(position: Int) {
        val size = mTemplateModel.scenes.size
        // An out-of-range position only logs; the previous index and mScene stay in place.
        if (position < 0 || size <= position) {
            JalvetecLogger.e("setCurrentScene out of bound $position -> ${mTemplateModel.scenes.size}")
            return
        }
        mCurrSceneIndex = position
        mScene = mTemplateModel.scenes[position]
        JalvetecLogger.d("setCurrentScene $mCurrSceneIndex")
    }

    /**
     * 调整当前场景的顺序
     */
    fun swapScene(fromPosition: Int, toPosition: Int): Boolean {
        // Both list slots and the two scenes' index fields are swapped, so if index fields matched
        // positions before, they still do. Only the two endpoints move; scenes between them are
        // not shifted.
        if (fromPosition < 0 || toPosition < 0 || fromPosition >= mTemplateModel.scenes.size || toPosition >= mTemplateModel.scenes.size) return false
        val fromScene = mTemplateModel.scenes[fromPosition]
        val toScene = mTemplateModel.scenes[toPosition]
        var temp = toScene.index
        toScene.index = fromScene.index
        fromScene.index = temp
        Collections.swap(mTemplateModel.scenes, fromPosition, toPosition)
        return true
    }

    /**
     * 删除场景
     */
    fun removeScene(position: Int) {
        // The index fields of later scenes are not renumbered after removal.
        mTemplateModel.scenes.removeAtSafe(position)
    }

    /**
     * 添加场景
     */
    fun addScene(scene: Scene, position: Int): Boolean {
        // position may equal the list size, which appends. Existing scenes keep their index
        // fields.
        if ((position < 0) || (position > mTemplateModel.scenes.size)) return false
        mTemplateModel.scenes.add(position, scene)
        return true
    }

    fun resetScene(position: Int) {
        if (position < 0 || position >= mTemplateModel.scenes.size) return
        // The blank scene always gets index field 0, whatever slot it fills.
        mTemplateModel.scenes[position] = newScene(0)
    }

    /**
     * 复制当前场景
     */
    fun copyScene(position: Int): Boolean {
        // Returns false for a bad position or any exception during copying. On success the copy
        // sits at position + 1.
        if (position < 0 || position >= mTemplateModel.scenes.size) return false
        var ret = true
        try {
            val scene = mTemplateModel.scenes[position]
            val elements = arrayListOf<Sprite>()
            // Each known sprite type is copied with the data-class copy, and its outward, effects
            // and localData are deep-copied so the copy can be edited independently. Any other
            // sprite type falls to else and is left out of the copy.
            scene.sprites.forEach forEach@{ sprite ->
                val copySprite: Sprite? = when (sprite) {
                    is TextSprite -> {
                        sprite.copy(
                            outward = deepCopy(sprite.outward),
                            enterEffect = sprite.enterEffect?.run { deepCopy(this) },
                            stayEffect = deepCopy(sprite.stayEffect),
                            exitEffect = sprite.exitEffect?.run { deepCopy(this) },
                            localData = deepCopy(sprite.localData)
                        )
                    }
                    is ImageSprite -> {
                        sprite.copy(
                            outward = deepCopy(sprite.outward),
                            enterEffect = sprite.enterEffect?.run { deepCopy(this) },
                            stayEffect = deepCopy(sprite.stayEffect),
                            exitEffect = sprite.exitEffect?.run { deepCopy(this) },
                            localData = deepCopy(sprite.localData)
                        )
                    }
                    is SvgSprite -> {
                        sprite.copy(
                            outward = deepCopy(sprite.outward),
                            enterEffect = sprite.enterEffect?.run { deepCopy(this) },
                            stayEffect = deepCopy(sprite.stayEffect),
                            exitEffect = sprite.exitEffect?.run { deepCopy(this) },
                            localData = deepCopy(sprite.localData)
                        )
                    }
                    is LottieSprite -> {
                        sprite.copy(
                            outward = deepCopy(sprite.outward),
                            enterEffect = sprite.enterEffect?.run { deepCopy(this) },
                            stayEffect = deepCopy(sprite.stayEffect),
                            exitEffect = sprite.exitEffect?.run { deepCopy(this) },
                            localData = deepCopy(sprite.localData)
                        )
                    }
                    is ChartSprite -> {
                        sprite.copy(
                            outward = deepCopy(sprite.outward),
                            enterEffect = sprite.enterEffect?.run { deepCopy(this) },
                            stayEffect = deepCopy(sprite.stayEffect),
                            exitEffect = sprite.exitEffect?.run { deepCopy(this) },
                            localData = deepCopy(sprite.localData)
                        )
                    }
                    is VideoSprite -> {
                        sprite.copy(
                            outward = deepCopy(sprite.outward),
                            enterEffect = sprite.enterEffect?.run { deepCopy(this) },
                            stayEffect = deepCopy(sprite.stayEffect),
                            exitEffect = sprite.exitEffect?.run { deepCopy(this) },
                            localData = deepCopy(sprite.localData)
                        )
                    }
                    is PhotoFrameSprite -> {
                        sprite.copy(
                            outward = deepCopy(sprite.outward),
                            enterEffect = sprite.enterEffect?.run { deepCopy(this) },
                            stayEffect = deepCopy(sprite.stayEffect),
                            exitEffect = sprite.exitEffect?.run { deepCopy(this) },
                            localData = deepCopy(sprite.localData)
                        )
                    }
                    is GifSprite -> {
                        sprite.copy(
                            outward = deepCopy(sprite.outward),
                            enterEffect = sprite.enterEffect?.run { deepCopy(this) },
                            stayEffect = deepCopy(sprite.stayEffect),
                            exitEffect = sprite.exitEffect?.run { deepCopy(this) },
                            localData = deepCopy(sprite.localData)
                        )
                    }
                    else -> {
                        null
                    }
                }
                copySprite?.let { elements.add(it) }
            }
            // A fresh id keeps the copied scene distinct from its source.
            val newId = UUID.randomUUID().toString()
            scene.run {
                // Fields not listed here, such as background, are carried over by the shallow
                // data-class copy and shared with the source scene.
                val newScene = copy(
                    id = newId,
                    index = position + 1,
                    sprites = elements,
                    version = ValueOf.TemplateDefault.version
                )
                // Scenes after the insertion point keep their old index fields.
                ret = addScene(newScene, position + 1)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ret = false
        }
        return ret
    }

    /**
     * Uses the first selected sprite of the current scene, or null when none is selected.
     */
    fun getCurMaterialElements(): Sprite? {
        val curIndex = mScene.selectedIndex()
        if (curIndex == -1) return null
        return mScene.sprites[curIndex]
    }

    /**
     * True once the count reaches the maximum, so it already blocks adding at exactly the limit.
     */
    fun checkScenesCountLimit() = mTemplateModel.scenes.size >= ValueOf.TemplateDefault.maxScenesCount

    fun getScenesCount() = mTemplateModel.scenes.size

    fun getScenes(index: Int) = mTemplateModel.scenes.getSafeNull(index)

    // find sound
    fun hasRecord(): Boolean {
        // The `return` inside forEach leaves hasRecord itself, because forEach is inline. A null
        // sound list means no record.
        mTemplateModel.sound?.forEach { sound ->
            if (sound.type == ValueOf.SoundType.common) {
                return true
            }
        }
        return false
    }

    fun hasMusic(): Boolean {
        mTemplateModel.sound?.forEach { sound ->
            if (sound.type == ValueOf.SoundType.background) {
                return true
            }
        }
        return false
    }

    /**
     * Returns only the first background sound if several exist.
     */
    fun getMusicSound(): Sound? {
        mTemplateModel.sound?.forEach { sound ->
            if (sound.type == ValueOf.SoundType.background) {
                return sound
            }
        }
        return null
    }

    fun getRecordSound(): Sound? {
        mTemplateModel.sound?.forEach { sound ->
            if (sound.type == ValueOf.SoundType.common) {
                return sound
            }
        }
        return null
    }

    /**
     * Removes every background sound through the iterator. Removing from the list inside a
     * for-each loop would throw ConcurrentModificationException.
     */
    fun removeMusic() {
        val iterator = mTemplateModel.sound?.iterator()
        iterator?.apply {//不可一边遍历 一边删除
            while (hasNext()) {
                val audio = next()
                if (audio.type == ValueOf.SoundType.background) {
                    remove()
                }
            }
        }
    }

    /**
     * Removes every common-type sound in the same way as removeMusic.
     */
    fun removeRecord(): Sound? {
        val iterator = mTemplateModel.sound?.iterator()
        iterator?.apply {
            while (hasNext()) {
                val audio = next()
                if (audio.type == ValueOf.SoundType.common) {
                    remove()
                }
            }
        }
        return null
    }

    // find sound

    // sprite convert
    fun getDefaultTransformEffect(type: String): TransformEffect {
        // An effect of type none gets duration 0; every other type gets the default enter
        // animation time.
        return TransformEffect(
            type,
            when (type) {
                ValueOf.ElementsAniType.none -> 0f
                else -> ValueOf.TemplateDefault.enterAnimationTime
            }
        )
    }
    // sprite convert

    // json convert
    fun getTemplateModelJson(model: TemplateModel, isUseGson: Boolean): String {
        // Gson JSON when isUseGson is true, otherwise the model's toString(). A serialisation
        // exception is printed and an empty string is returned.
        var json = ""
        try {
            json = if (isUseGson) {
                mGson.toJson(model, TemplateModel::class.java)
            } else {
                model.toString()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return json
    }

    /**
     * Each call replaces the baseline, so two calls in a row with no edits in between return true
     * at most once. After resetTemplateJsonChanged the empty baseline makes the next call return
     * false and only record the new string. After resetLastTemplateJsonStatus the "reset" baseline
     * differs from any real serialisation, so the next call returns true.
     */
    fun isTemplateJsonChanged(isUseGson: Boolean): Boolean {
        val json = getTemplateModelJson(mTemplateModel, isUseGson)
        val isChanged = mLastTemplateJson.isNotEmpty() && json != mLastTemplateJson
        mLastTemplateJson = json
        return isChanged
    }

    fun resetLastTemplateJsonStatus() {
        // Forces the next isTemplateJsonChanged to report a change.
        mLastTemplateJson = "reset"
    }



    // json convert

    fun indexOfSprite(sprite: Sprite) =
        if (mScene.sprites.isNotEmpty()) mScene.sprites.indexOf(sprite) else -1

    fun resetTemplateJsonChanged() {
        // Makes the next isTemplateJsonChanged report no change while it records a fresh baseline.
        mLastTemplateJson = ""
    }

    /**
     * Treats the layout as vertical when no model is loaded yet.
     */
    fun isVertical(): Boolean {
        return if (this::mTemplateModel.isInitialized) {
            "Vertical" == mTemplateModel.optimized
        } else true
    }

    /**
     * Any index outside 0 until size, including the default -1 and size itself, appends the sprite
     * to the end of the current scene.
     */
    fun addSprite(sprite: Sprite, index: Int = -1) {
        mScene?.let {
            val sprites = it.sprites
            if (index in 0 until sprites.size) {
                sprites.add(index, sprite)
            } else {
                it.sprites.add(sprite)
            }
        }
    }

    fun removeSpriteAt(index: Int): Sprite? {
        mScene?.let {
            // removeAt throws IndexOutOfBoundsException for an index outside the current scene's
            // sprite list.
            return it.sprites.removeAt(index)
        }
        return null
    }

    /**
     * When several sprites are marked selected, the first in list order is returned.
     */
    fun getCurrentSprite(): Sprite? {
        for (sprite in mScene.sprites) {
            val localData = sprite.localData
            if (localData?.isSelect == true) {
                return sprite
            }
        }
        return null
    }

    fun isSelected(): Boolean {
        for (sprite in mScene.sprites) {
            if (sprite.localData.isSelect) {
                return true
            }
        }
        return false
    }

    fun clearSelectedSprite() {
        mScene.sprites.forEach {
            it.localData.isSelect = false
        }
    }

    // 访问各元素的必需字段，数据缺失时在此处抛出异常
    fun checkVaildate() {
        // Only the first animation graph of each sprite has its bounds read.
        mTemplateModel.scenes.forEach {scene ->
            scene.sprites.forEach { sprite ->
                sprite.localData.viewbox.width()
                sprite.localData.svgViewPort.width()
                val animationFrame = sprite.stayEffect.animationGraphs?.get(0)
                if(animationFrame!=null){
                    animationFrame.fromBounds.width
                    animationFrame.toBounds.width
                }
            }
        }
    }
//根据视频时长重新计算场景时长
    fun calculateSceneDurationByVideoDuration(sprite: Sprite, durationSecond: Long, scene: Scene) {
        // Adjusts the scene to fit a new video length. durationSecond is compared with the video
        // sprite's current stay duration; when they are equal, nothing changes.
        val spriteStayEffectDuration = sprite.stayEffect.duration
        when {
            // Growing case: every sprite in the scene, including the video, gets the extra time
            // added to its stay duration and end time. Example: stay 5 and video 8 add 3 to each
            // sprite and make a 10-second scene 13.
            durationSecond > spriteStayEffectDuration -> {
                val addDuration = durationSecond - spriteStayEffectDuration
                scene.sprites?.let {
                    it.forEach { otherSprite ->
                        otherSprite.stayEffect.duration += addDuration
                        otherSprite.localData.endTime += addDuration
                    }
                }
                scene?.duration = scene.duration + addDuration
            }
            // When the video is shorter, the scene shrinks. Only the part of the cut that reaches
            // past a sprite's end is taken from that sprite: a sprite ending timeToSceneEnd seconds before
            // the scene end loses reduceDuration - timeToSceneEnd.
            durationSecond < spriteStayEffectDuration -> {
                val sceneDuration = scene.duration
                //(sceneDuration -   其他视频的endTime)为需要减去的时长
                val reduceDuration = spriteStayEffectDuration - durationSecond
                // reduceSum starts as the full cut and is lowered whenever the cut would leave
                // some sprite with less than 1 second of stay.
                var reduceSum = reduceDuration
                val iterator = scene.sprites.iterator()
                while (iterator.hasNext()) {
                    val otherSp = iterator.next()
                    val timeToSceneEnd = sceneDuration - otherSp.localData.endTime
                    if (timeToSceneEnd < reduceDuration) {
                        // Example: scene 10, video stay 10, new video 6, so the cut is 4. Another
                        // sprite starts at 8 and ends at 10 with stay 2; 2 - 4 < 1, so reduceSum =
                        // min(4, 10 - 9) = 1. That keeps 1 second for that sprite.
                        if (otherSp.stayEffect.duration - (reduceDuration - timeToSceneEnd) < 1) {
                            reduceSum = minOf(reduceSum, sceneDuration - (otherSp.startTime + 1))
                        }
                    }
                }
                scene.sprites.let {//reduceSum 为真正需要减去的时间
                    it.forEach { otherSprite ->
                        val timeToSceneEnd = sceneDuration - otherSprite.localData.endTime
                        // This uses the clamped reduceSum. In the example above the video and the
                        // other sprite each lose 1, and their end times are recomputed from
                        // startTime + stay.
                        if (timeToSceneEnd < reduceSum) {
                            otherSprite.stayEffect.duration = otherSprite.stayEffect.duration - (reduceSum - timeToSceneEnd)
                            otherSprite.localData.endTime = otherSprite.startTime + otherSprite.stayEffect.duration
                        }
                    }
                }
                // The scene shrinks by the clamped amount, not by the full cut.
                scene?.duration = scene.duration - reduceSum
            }
        }

    }

    //计算场景中有多少个需要替换的视频
    fun calculateReplaceVideoCount(): Int {
        // Because && binds tighter than ||, every VideoSprite counts even when canReplace is
        // false. A PhotoFrameSprite counts only when it is replaceable and its fill content is a
        // video.
        var count = 0
        mTemplateModel.scenes.forEach {
            count += it.sprites.count { sprite ->
                (sprite.canReplace && sprite is PhotoFrameSprite && sprite.fillContent.isVideo()) ||
                        sprite is VideoSprite
            }
        }
        return count
    }

    //计算场景中有多少个需要替换的图片
    fun calculateReplaceImageCount(): Int {
        var count = 0
        mTemplateModel.scenes.forEach {
            // As with videos, every ImageSprite counts. A PhotoFrameSprite counts only when it is
            // replaceable and has a non-video fill content.
            count += it.sprites.count { sprite ->
                ((sprite.canReplace && sprite is PhotoFrameSprite && sprite.fillContent != null && !sprite.fillContent.isVideo())) ||
                        sprite is ImageSprite
            }
        }
        return count
    }

    //本地文件不存在的元素的资源id
    fun getSpriteId(): List<String> {
        // Collects the resource ids of sprites whose url is not an existing local file. Sprites
        // without a resourceId are skipped.
        val ids = mutableListOf<String>()
        mTemplateModel.scenes.forEach { scene ->
            scene.sprites.forEach { sprite ->
                if (!sprite.url.isFileExists()) {
                    sprite.resourceId?.let {
                        ids.add(it)
                    }
                }
            }
        }
        return ids
    }

    /**
     * Returns true as soon as any sprite in any scene points at an existing local file.
     */
    fun getUsePersonalMaterial(): Boolean {
        for (scene in mTemplateModel.scenes) {
            for (sprite in scene.sprites) {
                if (sprite.url.isFileExists()) {
                    return true
                }
            }
        }
        return false
    }

    fun getUseBackgroundMusic():Boolean{
        // This calls hasMusic on the model, not this object's own sound-list scan.
        if(!mTemplateModel.hasMusic()){
            return false
        }

        return true
    }

}

// scene 相关公共方法

val TemplateModel.spritesCount: Int
    get() {
        // Total number of sprites across all scenes.
        var count = 0
        scenes.forEach { scene ->
            count += scene.sprites.size
        }
        return count
    }

/**
 * Computes the same total as spritesCount.
 */
val TemplateModel.childCount: Int
    get() {
        var count = 0
        scenes.forEach { scene ->
            count += scene.sprites.size
        }
        return count
    }

/**
 * The current scene count, which is the index an appended scene would take. It reads the shared
 * object, so it throws before a model is loaded.
 */
val sceneIndex: Int
    get() = SceneEntitySetMgr.mTemplateModel.scenes.size

/**
 * Index of the first selected sprite, or -1 when none is selected or the scene is empty.
 */
fun Scene.selectedIndex(): Int {
    sprites.forEachIndexed { index, item ->
        if (item.localData.isSelect) return index
    }
    return -1
}

fun newScene(index: Int = -1): Scene {
    // -1 means "use the current scene count".
    val nextIndex = if (index == -1) sceneIndex else index
    // The background is sized to the device screen, not to the template resolution.
    val background = Background(
        UUID.randomUUID().toString(),
        "",
        1f,
        1,
        ValueOf.TemplateDefault.backgroundColor,
        ViewUtils.getScreenWidth(),
        ViewUtils.getScreenHeight()
    )
    // A blank scene runs 10 time units with no sprites, and its enter and exit effects are of type
    // none with duration 0.5.
    return Scene(
        index = nextIndex,
        id = UUID.randomUUID().toString(),
        background = background,
        sprites = arrayListOf(),
        duration = 10f,
        enterEffect = TransformEffect(type = ValueOf.ElementsAniType.none, duration = 0.5f),
        exitEffect = TransformEffect(type = ValueOf.ElementsAniType.none, duration = 0.5f)
    )
}

/**
 * 添加场景到指定位置
 */
fun TemplateModel.addScene(position: Int): Boolean {
    // The range 0..size includes size, which appends. newScene() receives the count before
    // insertion as its index, even when inserted at the front.
    return if (position in 0..scenes.size) {
        scenes.add(position, newScene())
        true
    } else {
        false
    }
}

fun TemplateModel.addScene() {
    scenes.add(newScene())
}

/**
 * Rebuilds each sprite's outward box from its matrix. The viewbox centre is mapped through the
 * matrix, and a box of viewbox size times scale is centred on that point. Example: viewbox 100x50,
 * scale 2 and a mapped centre of (300, 200) give width 200, height 100, x 200, y 150. Rotation is
 * copied from localData.
 */
fun calculateOutward(templateModel: TemplateModel) {
    templateModel.scenes.forEach { scene ->
        scene.sprites.forEach {
            val localData = it.localData
            val values = FloatArray(9)
            localData.matrix.getValues(values)
            val center = MatrixUtils.getPointByMatrix(
                localData.matrix,
                localData.viewbox.width() / 2f,
                localData.viewbox.height() / 2f
            )
            val scaleX = it.localData.scaleX
            val scaleY = it.localData.scaleY
            val outWidth = localData.viewbox.width() * scaleX
            val outHeight = localData.viewbox.height() * scaleY
            val outRotation = localData.rotate
            val outX = center.x - localData.viewbox.width() * scaleX / 2f
            val outY = center.y - localData.viewbox.height() * scaleY / 2f
            it.outward.width = outWidth
            it.outward.height = outHeight
            it.outward.x = outX
            it.outward.y = outY
            it.outward.rotation = outRotation
        }
    }
}

/**
 * 适配ios的模板数据
 * 静止时长减去入场动画和退场动画的时长
 * 文字元素按实际特效时长计算，其他元素每个特效按0.5计算
 */
fun adapterTemplateToiOS(templateModel: TemplateModel) {
    // Scene index and sprite zIndex are renumbered from list order, so adapterTemplateFromiOS can
    // restore that order by sorting. Any scene enter effect that is not none is set to 1.
    templateModel.scenes.forEachIndexed { index, scene ->
        scene.index = index
        if (scene.enterEffect.type != ValueOf.ElementsAniType.none) {
            scene.enterEffect.duration = 1f
        }
        scene.sprites.forEachIndexed{ zIndex, sprite ->
            sprite.zIndex = zIndex
            //文字入场特效时长取文字绘制时长
            if (sprite is TextSprite) {
                sprite.enterEffect?.let {
                    if (it.type != ValueOf.ElementsAniType.none) {
                        // A text sprite's enter duration is replaced before the subtraction below,
                        // so the new value is the one subtracted. Example: textDrawTime 2 and stay
                        // 6 leave stay 4.
                        sprite.enterEffect?.duration = sprite.textDrawTime ?: 0.5f
                    }
                }
                //入场为 write 或 type 时停留特效置为 none
                if (sprite.enterEffect?.type == ValueOf.ElementsAniType.write) {
                    sprite.stayEffect.type = ValueOf.ElementsAniType.none
                } else if (sprite.enterEffect?.type == ValueOf.ElementsAniType.type) {
                    sprite.stayEffect.type = ValueOf.ElementsAniType.none
                }
            }
            //元素停留时间
            val stayEffect = sprite.stayEffect
            //入场
            sprite.enterEffect?.let {
                // Non-text sprites lose a fixed 0.5 per enter or exit effect. Example: an image
                // with stay 5 and both effects ends with 4. The check goes through isEnterEffect,
                // not the type field directly.
                if (isEnterEffect(it)) {
                    if (sprite is TextSprite) {
                        stayEffect.duration -= it.duration
                    } else {
                        stayEffect.duration -= 0.5f
                    }
                }
            }
            //退场
            sprite.exitEffect?.let {
                if (isExitEffect(it)) {
                    if (sprite is TextSprite) {
                        stayEffect.duration -= it.duration
                    } else {
                        stayEffect.duration -= 0.5f
                    }
                }
            }
            JalvetecLogger.d("适配iOS：${stayEffect.duration}")
        }
    }
}

/**
 * 还原ios的模板数据
 * 静止时长加上入场动画和退场动画的时长
 * 文字元素按实际特效时长计算，其他元素每个特效按0.5计算
 */
fun adapterTemplateFromiOS(templateModel: TemplateModel) {
    // Sorting by index, and by zIndex below, restores the order that adapterTemplateToiOS wrote.
    if (templateModel.scenes.size > 1) {
        templateModel.scenes.sortBy { it.index }
    }
    templateModel.scenes.forEach { scene ->
        scene.background?.let { background->
            if (background.fileType == ValueOf.ElementFileType.BACKGROUND_VIDEO.type) {
                // A video background is stretched to the template resolution, replacing its stored
                // size.
                background.width = templateModel.resolution.width.toInt()
                background.height = templateModel.resolution.height.toInt()
            }
        }
        if (scene.sprites.size > 1) {
            scene.sprites.sortBy { it.zIndex }
        }
        scene.sprites.forEach { sprite ->
            JalvetecLogger.d("适配iOS模板${sprite.stayEffect.duration} - ${sprite.enterEffect?.duration}")
            val stayEffect = sprite.stayEffect
            //入场
            sprite.enterEffect?.let {
                // Reverses adapterTemplateToiOS. Text sprites get their current effect durations
                // back, and other sprites get 0.5 per counted effect. A non-text sprite therefore
                // returns to its original stay, for example 4 back to 5.
                if (isEnterEffect(it)) {
                    if (sprite is TextSprite) {
                        stayEffect.duration += it.duration
                    } else {
                        stayEffect.duration += 0.5f
                    }
                }
            }
            //退场
            sprite.exitEffect?.let {
                if (isExitEffect(it)) {
                    if (sprite is TextSprite) {
                        stayEffect.duration += it.duration
                    } else {
                        stayEffect.duration += 0.5f
                    }
                }
            }
        }
    }
}
