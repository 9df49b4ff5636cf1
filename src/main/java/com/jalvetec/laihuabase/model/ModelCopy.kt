package com.jalvetec.laihuabase.model

import android.graphics.Matrix
import android.graphics.RectF

// Deep copies used when a scene or template is duplicated.

fun deepCopy(outward: Outward): Outward = outward.copy()

fun deepCopy(effect: TransformEffect): TransformEffect = effect.deepCopy()

/**
 * Copies the editor state of a sprite under a new localUUID; loaded content (svg, lottie,
 * bitmap) is shared since it is never changed in place.
 */
fun deepCopy(localData: SpriteLocalData): SpriteLocalData {
    val copy = SpriteLocalData(RectF(localData.viewbox), Matrix(localData.matrix))
    copy.rotate = localData.rotate
    copy.scaleX = localData.scaleX
    copy.scaleY = localData.scaleY
    copy.ratio = localData.ratio
    copy.endTime = localData.endTime
    copy.isSelect = false
    copy.isDelete = localData.isDelete
    copy.firstAdd = localData.firstAdd
    copy.showReplaceBtn = localData.showReplaceBtn
    copy.lottieComposition = localData.lottieComposition
    copy.paths = localData.paths
    copy.svgViewPort = RectF(localData.svgViewPort)
    copy.svg = localData.svg
    copy.svgBitmap = localData.svgBitmap
    return copy
}

/** A copy of the sprite whose outward, effects and local data are its own. */
fun deepCopy(sprite: Sprite): Sprite {
    val outward = deepCopy(sprite.outward)
    val enter = sprite.enterEffect?.deepCopy()
    val stay = sprite.stayEffect.deepCopy()
    val exit = sprite.exitEffect?.deepCopy()
    val local = deepCopy(sprite.localData)
    val copy = when (sprite) {
        is TextSprite -> sprite.copy(outward = outward, enterEffect = enter, stayEffect = stay, exitEffect = exit, localData = local, font = sprite.font.copy())
        is ImageSprite -> sprite.copy(outward = outward, enterEffect = enter, stayEffect = stay, exitEffect = exit, localData = local)
        is SvgSprite -> sprite.copy(outward = outward, enterEffect = enter, stayEffect = stay, exitEffect = exit, localData = local)
        is LottieSprite -> sprite.copy(outward = outward, enterEffect = enter, stayEffect = stay, exitEffect = exit, localData = local)
        is ChartSprite -> sprite.copy(outward = outward, enterEffect = enter, stayEffect = stay, exitEffect = exit, localData = local)
        is VideoSprite -> sprite.copy(outward = outward, enterEffect = enter, stayEffect = stay, exitEffect = exit, localData = local)
        is PhotoFrameSprite -> sprite.copy(outward = outward, enterEffect = enter, stayEffect = stay, exitEffect = exit, localData = local, fillContent = sprite.fillContent?.copy())
        is GifSprite -> sprite.copy(outward = outward, enterEffect = enter, stayEffect = stay, exitEffect = exit, localData = local)
        else -> sprite.clone()
    }
    // type and canReplace live outside the primary constructors, copy() leaves them at defaults.
    copy.type = sprite.type
    copy.canReplace = sprite.canReplace
    return copy
}
