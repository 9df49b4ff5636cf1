/*
 * Holds a sprite's timing in integer milliseconds and works out its enter, stay and exit animation
 * durations once, at construction. The playback fraction of a drawable's own looping timeline is
 * then computed on demand from a scene time, counted from the end of the enter animation.
 * Inconsistent timings are only logged and are never corrected.
 */
package com.jalvetec.laihuabase.creative.renderer

import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.creative.drawable.BaseDrawable
import com.jalvetec.laihuabase.creative.drawable.CreativeLottieDrawable
import com.jalvetec.laihuabase.creative.drawable.GifDrawable
import com.jalvetec.laihuabase.creative.drawable.SvgPhotoFrameDrawable
import com.jalvetec.laihuabase.creative.drawable.TextDrawable
import com.jalvetec.laihuabase.creative.drawable.VideoDrawable
import com.jalvetec.laihuabase.model.GifSprite
import com.jalvetec.laihuabase.model.LottieSprite
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.TextSprite
import com.jalvetec.laihuabase.model.VideoSprite
import com.jalvetec.laihuabase.model.getEffectDuration
import com.jalvetec.laihuabase.model.getStayAnimDuration
import com.jalvetec.xlog.JalvetecLogger

class RenderInfo(
    val sprite: Sprite,
    val drawable: BaseDrawable,
) {
    val startTime: Int
    val endTime: Int
    var enterDuration: Int = 0
    var stayDuration: Int = 0
    var exitDuration: Int = 0

    init {
        // Seconds become whole milliseconds, truncated: 1.25 s becomes 1250.
        startTime = (sprite.startTime * 1000).toInt()
        endTime = (sprite.localData.endTime * 1000).toInt()
        // Write and type text effects last as long as the text takes to draw, capped by the
        // sprite's lifespan: drawing 3000 ms in a 2000 ms sprite gives 2000, and textDrawTime
        // becomes 2.0 s.
        enterDuration = if (drawable is TextDrawable && (sprite.enterEffect?.type == ValueOf.ElementsAniType.write || sprite?.enterEffect?.type == ValueOf.ElementsAniType.type)) {
            val min = minOf(drawable.getDuration(), (endTime - startTime))
            if (sprite is TextSprite) {
                sprite.textDrawTime = min / 1000f
            }
            min
        } else {
            sprite.enterEffect.getEffectDuration()
        }
        stayDuration = sprite.stayEffect.getStayAnimDuration()
        JalvetecLogger.d("RenderInfo info.enterDuration = ${enterDuration} id = ${sprite.resourceId}")
        exitDuration = sprite.exitEffect.getEffectDuration()

        if (endTime - startTime < 500) {
            JalvetecLogger.e("Sprite duration must greater than 0.5s, current ${(endTime - startTime) / 1000}! title: ${SceneEntitySetMgr.mTemplateModel.title}")
        }

        // Enter plus exit animations longer than the sprite are reported but left unchanged.
        if (enterDuration + exitDuration > endTime - startTime) {
            JalvetecLogger.e("出入场动画时长${enterDuration + exitDuration}大于元素时长${endTime - startTime}")
        }
    }

    /**
     * Length in milliseconds of the sprite's own media; 0 when no Lottie composition is loaded or
     * when the sprite and drawable kinds do not match.
     */
    val selfDuration: Int
        get() = when {
            sprite is LottieSprite -> {
                sprite.localData.lottieComposition?.duration?.toInt() ?: 0
            }
            sprite is GifSprite && drawable is GifDrawable -> {
                drawable.getDuration()
            }
            sprite is VideoSprite && drawable is VideoDrawable -> {
                drawable.duration.toInt()
            }
            else -> {
                0
            }
        }


    /**
     * The offset past the enter animation is wrapped by the loop length: start 1000, enter 500,
     * scene 4000 and loop 1000 give 2500 % 1000 / 1000 = 0.5. The type checks use the drawable
     * argument, not the field.
     */
    fun getDrawableProgress(sceneTime: Int, drawable: BaseDrawable): Float {
        return if (drawable is CreativeLottieDrawable) {
            val composition = sprite.localData.lottieComposition
            if (composition == null) {
                return 0f
            } else {
                val duration = composition.duration.toInt()
                ((sceneTime - startTime - enterDuration) % duration) / composition.duration
            }
        } else if (drawable is VideoDrawable) {
            val duration = drawable.duration
            if (duration > 0) {
                ((sceneTime - startTime - enterDuration) % duration) / duration.toFloat()
            } else {
                // -1 marks an unknown video length, so it is not mistaken for a real progress of
                // 0.
                JalvetecLogger.d("decoder not init. sceneTime $sceneTime")
                -1f
            }
        } else if (drawable is GifDrawable) {
            // A zero GIF length falls back to 1000 ms, so the modulo never divides by zero.
            val duration = if (drawable.getDuration() == 0) 1000 else drawable.getDuration()
            ((sceneTime - startTime - enterDuration) % duration) / duration.toFloat()
        } else if (drawable is SvgPhotoFrameDrawable && drawable.isVideo()) {
            val duration = if (drawable.duration == 0) 1000 else drawable.duration
            ((sceneTime - startTime - enterDuration) % duration) / duration.toFloat()
        } else {
            0f
        }
    }
}
