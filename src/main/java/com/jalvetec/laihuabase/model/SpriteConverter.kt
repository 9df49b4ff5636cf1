package com.jalvetec.laihuabase.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.jalvetec.laihuabase.constants.ValueOf
import java.lang.reflect.Type

/**
 * Gson adapter of the sprite hierarchy: reads each sprite as the class its "type" names and
 * writes it with all fields of its own class.
 */
class SpriteConverter : JsonDeserializer<Sprite>, JsonSerializer<Sprite> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Sprite {
        val obj = json.asJsonObject
        val type = obj.get("type")?.takeIf { it.isJsonPrimitive }?.asString
            ?: throw JsonParseException("sprite without type")
        val clazz = classOf(type) ?: throw JsonParseException("unknown sprite type $type")
        val sprite: Sprite = context.deserialize(json, clazz)
        // Constructed without a constructor: fields missing from the json hold null or 0.
        if (isMissing(sprite.localData)) sprite.localData = SpriteLocalData()
        if (isMissing(sprite.outward)) sprite.outward = Outward()
        if (isMissing(sprite.stayEffect)) sprite.stayEffect = TransformEffect(ValueOf.ElementsAniType.none, ValueOf.TemplateDefault.stayAnimationTime)
        if (isMissing(sprite.url)) sprite.url = ""
        when (sprite) {
            is TextSprite -> {
                        if (isMissing(sprite.text)) sprite.text = ""
                        if (isMissing(sprite.font)) sprite.font = Font()
                        if (isMissing(sprite.newId)) sprite.newId = ""
            }
            is VideoSprite -> if (!obj.has("volume")) sprite.volume = 100
            else -> {}
        }
        return sprite
    }

    override fun serialize(src: Sprite, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        return context.serialize(src, src.javaClass)
    }

    companion object {
        /** Gson fills fields missing from the json with null, whatever their declared type. */
        private fun isMissing(value: Any?): Boolean = value == null

        /** The sprite class of a saved type; null for a type this app doesn't know. */
        fun classOf(type: String): Class<out Sprite>? = when (type) {
            ValueOf.ElementsType.text -> TextSprite::class.java
            ValueOf.ElementsType.image -> ImageSprite::class.java
            ValueOf.ElementsType.svg -> SvgSprite::class.java
            ValueOf.ElementsType.lottie -> LottieSprite::class.java
            ValueOf.ElementsType.chart -> ChartSprite::class.java
            ValueOf.ElementsType.video -> VideoSprite::class.java
            ValueOf.ElementsType.photoFrame -> PhotoFrameSprite::class.java
            ValueOf.ElementsType.GIF, ValueOf.ElementsType.MODELLING -> GifSprite::class.java
            else -> null
        }
    }
}
