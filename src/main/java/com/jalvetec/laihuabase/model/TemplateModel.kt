package com.jalvetec.laihuabase.model

import android.graphics.Matrix
import android.graphics.RectF
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.xlog.JalvetecLogger
import java.io.Serializable
import java.util.UUID

/**
 * A whole work (draft or template) as saved in draft.json: its scenes, sounds and subtitle, at
 * resolution; optimized is "Vertical", "Horizontal" or "Square".
 */
data class TemplateModel(
    var id: String = UUID.randomUUID().toString(),
    var title: String = ValueOf.title,
    var optimized: String = ValueOf.TemplateOptimized.Horizontal,
    var resolution: Resolution = Resolution(1280f, 720f),
    var scenes: ArrayList<Scene> = arrayListOf(),
    var sound: ArrayList<Sound>? = arrayListOf(),
    var subtitle: Subtitle? = null,
    var templateId: String? = null,
    var teamDraftUpdateId: String? = null,
    var version: String = ValueOf.TemplateDefault.version,
    var productionPlatform: String = ValueOf.Platform.android
) : Serializable {

    /**
     * Makes the parsed model ready to draw: gives every sprite its local data from its outward
     * (box, matrix, end time) and loads its content. False when a sprite's content is missing.
     */
    fun prepareTemplate(): Boolean {
        var ok = true
        scenes.forEach { scene ->
            scene.sprites.forEach { sprite ->
                prepareSprite(sprite)
                val loaded = try {
                    sprite.createContent()
                } catch (e: Exception) {
                    JalvetecLogger.e("prepare sprite ${sprite.type} failed: ${e.message}")
                    false
                }
                if (!loaded) ok = false
            }
        }
        return ok
    }

    /**
     * Places a subtitle: its matrix puts the bottom-left of its outward box at the origin (text
     * is drawn upwards from there), turned by the outward's rotation.
     */
    fun prepareSubtitle(subtitle: Subtitle?) {
        subtitle ?: return
        val outward = subtitle.outward
        val matrix = Matrix()
        matrix.postTranslate(outward.x, outward.y + outward.height)
        matrix.postRotate(outward.rotation, outward.x + outward.width / 2f, outward.y + outward.height / 2f)
        subtitle.matrix = matrix
    }

    /** Sprites of a template may be edited and replaced. */
    fun setSpriteCanEdit() {
        scenes.forEach { scene -> scene.sprites.forEach { it.canReplace = true } }
    }

    /** Turns every sound of the template on. */
    fun setSoundEnable() {
        sound?.forEach { it.enableSound = true }
    }

    fun hasMusic(): Boolean = sound?.any { it.type == ValueOf.SoundType.background } == true

    /** Total length in seconds: the sum of the scene durations. */
    val totalTime: Float
        get() = scenes.fold(0f) { sum, scene -> sum + scene.duration }

    /** A deep copy: scenes, sprites (with their local data), sounds and subtitle are new objects. */
    fun clone(): TemplateModel {
        val newScenes = ArrayList<Scene>()
        scenes.forEach { scene ->
            val sprites = ArrayList<Sprite>()
            scene.sprites.forEach { sprites.add(deepCopy(it)) }
            newScenes.add(
                scene.copy(
                    background = scene.background?.copy(),
                    sprites = sprites,
                    enterEffect = scene.enterEffect.deepCopy(),
                    exitEffect = scene.exitEffect?.deepCopy(),
                    specialEffects = scene.specialEffects?.copy(),
                    sound = scene.sound?.mapTo(ArrayList()) { it.copy() }
                )
            )
        }
        return copy(
            resolution = resolution.copy(),
            scenes = newScenes,
            sound = sound?.mapTo(ArrayList()) { it.copy() },
            subtitle = subtitle?.let { it.copy(outward = it.outward.copy(), font = it.font.copy(), contents = ArrayList(it.contents.map { c -> c.copy() })) }
        )
    }

    companion object {
        /**
         * Sets a sprite's local data from its outward: a box of the outward's size, moved to
         * x/y and turned by rotation around its centre; endTime = start + stay duration.
         */
        fun prepareSprite(sprite: Sprite) {
            val local = sprite.localData
            val outward = sprite.outward
            local.viewbox = RectF(0f, 0f, outward.width, outward.height)
            val matrix = Matrix()
            matrix.postTranslate(outward.x, outward.y)
            matrix.postRotate(outward.rotation, outward.x + outward.width / 2f, outward.y + outward.height / 2f)
            local.matrix = matrix
            local.rotate = outward.rotation
            local.scaleX = 1f
            local.scaleY = 1f
            local.endTime = sprite.calculateEndTime()
        }
    }
}
