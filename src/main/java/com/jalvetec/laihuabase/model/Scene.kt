package com.jalvetec.laihuabase.model

import com.jalvetec.laihuabase.constants.ValueOf
import java.io.Serializable

/**
 * One scene of a template: its background, sprites and sounds, played for duration seconds;
 * enterEffect is the transition into the scene.
 */
data class Scene(
    var index: Int = 0,
    var id: String = "",
    var background: Background? = null,
    var sprites: ArrayList<Sprite> = arrayListOf(),
    var duration: Float = ValueOf.TemplateDefault.scenesDefaultTime,
    var enterEffect: TransformEffect = TransformEffect(ValueOf.ElementsAniType.none, 0.5f),
    var exitEffect: TransformEffect? = null,
    var specialEffects: SpecialEffects? = null,
    var sound: ArrayList<Sound>? = null,
    var version: String = ValueOf.TemplateDefault.version
) : Serializable
