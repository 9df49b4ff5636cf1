package com.jalvetec.laihuabase.creative

import com.jalvetec.framework.utils.MatrixUtils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.model.Background
import com.jalvetec.laihuabase.model.Scene
import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.laihuabase.model.TextSprite
import com.jalvetec.laihuabase.model.TransformEffect
import com.jalvetec.laihuabase.model.isEnterEffect
import com.jalvetec.laihuabase.model.isExitEffect
import com.jalvetec.xlog.JalvetecLogger
import java.util.UUID

// scene 相关公共方法

val TemplateModel.spritesCount: Int
    get() {
        var count = 0
        scenes.forEach { scene ->
            count += scene.sprites.size
        }
        return count
    }

val TemplateModel.childCount: Int
    get() {
        var count = 0
        scenes.forEach { scene ->
            count += scene.sprites.size
        }
        return count
    }

/**
 * Equals the current scene count, so a scene built with it is numbered one past the last, e.g. 3
 * scenes give index 3.
 */
val sceneIndex: Int
    get() = SceneEntitySetMgr.mTemplateModel.scenes.size

fun Scene.selectedIndex(): Int {
    sprites.forEachIndexed { index, item ->
        if (item.localData.isSelect) return index
    }
    return -1
}

fun newScene(index: Int = -1): Scene {
    // -1 means append: the index becomes the current scene count.
    val nextIndex = if (index == -1) sceneIndex else index
    val background = Background(
        UUID.randomUUID().toString(),
        "",
        1f,
        1,
        ValueOf.TemplateDefault.backgroundColor,
        ViewUtils.getScreenWidth(),
        ViewUtils.getScreenHeight()
    )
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
    // position may equal scenes.size, which appends. Outside 0..size the list is untouched and
    // false is returned. newScene() gets no position, so the scene's index is the count before
    // insertion.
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
            // Outward size is viewbox times scale, and x/y is the top-left of that box centred on
            // the matrix-mapped centre. E.g. viewbox 100×50, scale 2, centre (300,200) gives
            // 200×100 at (200,150).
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
    // Index and zIndex are rewritten from list order so adapterTemplateFromiOS can restore the
    // order by sorting on them.
    templateModel.scenes.forEachIndexed { index, scene ->
        scene.index = index
        if (scene.enterEffect.type != ValueOf.ElementsAniType.none) {
            // Any scene enter effect other than none is forced to 1 second.
            scene.enterEffect.duration = 1f
        }
        scene.sprites.forEachIndexed{ zIndex, sprite ->
            sprite.zIndex = zIndex
            //文字入场特效时长取文字绘制时长
            if (sprite is TextSprite) {
                sprite.enterEffect?.let {
                    if (it.type != ValueOf.ElementsAniType.none) {
                        // Text enter duration becomes textDrawTime, or 0.5 when that is null.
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
                if (isEnterEffect(it)) {
                    if (sprite is TextSprite) {
                        // This runs after the text duration update above, so the new value is
                        // subtracted. E.g. stay 5, text enter 1.2, exit 0.8 gives 3.0; a non-text
                        // sprite with both effects gives 4.0.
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
    if (templateModel.scenes.size > 1) {
        // Restores the order written as index and zIndex on export.
        templateModel.scenes.sortBy { it.index }
    }
    templateModel.scenes.forEach { scene ->
        scene.background?.let { background->
            if (background.fileType == ValueOf.ElementFileType.BACKGROUND_VIDEO.type) {
                // A video background takes the template resolution as its size.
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
                if (isEnterEffect(it)) {
                    if (sprite is TextSprite) {
                        // Adds back the same amounts the export subtracts: the real duration for
                        // text and 0.5 per effect otherwise.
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
