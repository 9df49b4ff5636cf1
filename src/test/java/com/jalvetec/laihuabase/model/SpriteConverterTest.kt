/*
 * Round-trips TemplateModel drafts through a Gson set up with SpriteConverter for the polymorphic
 * Sprite type, and checks the model's time helpers and its clone. The sprite list covers text,
 * image, svg, lottie, chart, video, photo-frame and gif, each at a fixed index that the assertions
 * rely on. The converter is expected to pick the subclass from the JSON type field, fill defaults
 * for missing fields, and rebuild localData after parsing. It should also leave localData out when
 * writing and reject unknown types with JsonParseException.
 */
package com.jalvetec.laihuabase.model

import android.app.Application
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.jalvetec.laihuabase.constants.ValueOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SpriteConverterTest {

    /**
     * Special float values are allowed, so writing a draft does not fail when a float is NaN or
     * infinite.
     */
    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(Sprite::class.java, SpriteConverter())
        .serializeSpecialFloatingPointValues()
        .create()

    private fun outward() = Outward(10f, 20f, 100f, 50f, 30f, 0.8f, true)
    /**
     * A stay effect of type none; its duration feeds calculateEndTime.
     */
    private fun stay(duration: Float = 3f) = TransformEffect(ValueOf.ElementsAniType.none, duration)

    private fun allSprites(): ArrayList<Sprite> = arrayListOf(
        TextSprite("", "t1", 11, 0, false, "text", outward(), 0.5f, TransformEffect(ValueOf.ElementsAniType.write, 1f), stay(), null,
            text = "hello", font = Font(fontSize = 40f, color = "#FF0000")),
        ImageSprite("img.png", "i1", 18, 1, false, "pic", outward(), 0f, null, stay(), null),
        SvgSprite("a.svg", "#000000", "s1", 4, 2, false, "prop", outward(), 0f, null, stay(), null),
        LottieSprite("a.json", "l1", 5, 3, false, "prop", outward(), 0f, null, stay(), null),
        ChartSprite("chart.png", "c1", 0, 4, false, null, outward(), 0f, null, stay(), null, data = "{\"k\":1}"),
        VideoSprite("v.mp4", 100, "v1", 5, null, outward(), 0f, false, null, stay(4f), null, volume = 60, localData = SpriteLocalData()),
        PhotoFrameSprite("frame.svg", "p1", 35, 6, false, "frame", outward(), 0f, null, stay(), null,
            fillContent = FillContent("fill.mp4", ValueOf.ElementFileType.VIDEO.type, 80f, 40f, offsetX = 3f, duration = 2000f)),
        GifSprite("a.gif", "g1", 7, "gif", 34, false, outward(), 0f, null, stay(), null)
    )

    @Test
    fun draftJsonRoundTripKeepsEverySpriteType() {
        val model = TemplateModel("id-1", "title", ValueOf.TemplateOptimized.Vertical, Resolution(720f, 1280f))
        model.scenes.add(Scene(index = 0, id = "scene-1", sprites = allSprites(), duration = 5f))

        val json = gson.toJson(model)
        val parsed = gson.fromJson(json, TemplateModel::class.java)

        val before = model.scenes[0].sprites
        val after = parsed.scenes[0].sprites
        // The same subclasses in the same order show that the type field chose each class.
        assertEquals(before.map { it.javaClass }, after.map { it.javaClass })
        assertEquals(before.map { it.type }, after.map { it.type })
        // localData is present after parsing even though the JSON never contains it.
        after.forEach { assertNotNull(it.localData) }
        assertEquals("hello", (after[0] as TextSprite).text)
        assertEquals(40f, (after[0] as TextSprite).font.fontSize, 0f)
        assertEquals(outward(), after[1].outward)
        assertEquals("{\"k\":1}", (after[4] as ChartSprite).data)
        assertEquals(60, (after[5] as VideoSprite).volume)
        assertEquals("fill.mp4", (after[6] as PhotoFrameSprite).fillContent?.url)
        assertTrue((after[6] as PhotoFrameSprite).fillContent.isVideo())
        // Runtime state is never written to the draft.
        assertFalse(json.contains("localData"))
        // Writing the parsed model again gives the same draft.
        assertEquals(JsonParser.parseString(json), JsonParser.parseString(gson.toJson(parsed)))
    }

    @Test
    fun spriteFieldsMissingFromJsonGetDefaults() {
        // The text sprite lacks text, font and opacity, and the video sprite lacks volume and
        // localData, so defaults must fill them.
        val json = """{"id":"d","title":"t","optimized":"Horizontal","resolution":{"width":1280,"height":720},
            "scenes":[{"index":0,"id":"s","duration":4,"enterEffect":{"type":"None","duration":0.5},"sprites":[
              {"type":"Text","url":"","zIndex":0,"outward":{"x":1,"y":2,"width":3,"height":4},"startTime":0,
               "stayEffect":{"type":"None","duration":2}},
              {"type":"Video","url":"v.mp4","fileType":100,"zIndex":1,"outward":{"width":10,"height":10},"startTime":1,
               "stayEffect":{"type":"None","duration":3}}]}]}"""
        val model = gson.fromJson(json, TemplateModel::class.java)
        val text = model.scenes[0].sprites[0] as TextSprite
        assertEquals("", text.text)
        assertNotNull(text.font)
        // An outward without opacity falls back to 1.
        assertEquals(1f, text.outward.opacity, 0f)
        val video = model.scenes[0].sprites[1] as VideoSprite
        // A missing volume falls back to 100.
        assertEquals(100, video.volume)
        assertNotNull(video.localData)
    }

    @Test(expected = com.google.gson.JsonParseException::class)
    fun unknownSpriteTypeIsRejected() {
        // An unrecognised type string must fail to parse with JsonParseException.
        gson.fromJson("""{"type":"Hologram","url":""}""", Sprite::class.java)
    }

    @Test
    fun sceneAndSpriteTimes() {
        val text = TextSprite("", "t", 11, 0, false, null, Outward(0f, 0f, 200f, 100f), 1.5f, null, stay(2.5f), null)
        // A start time of 1.5 plus a stay duration of 2.5 gives an end time of 4.
        assertEquals(4f, text.calculateEndTime(), 0f)

        // prepareSprite fills localData with that same end time and a viewbox as wide as the
        // outward, 200.
        TemplateModel.prepareSprite(text)
        assertEquals(4f, text.localData.endTime, 0f)
        assertEquals(200f, text.localData.viewbox.width(), 0f)

        val model = TemplateModel("m")
        model.scenes.add(Scene(duration = 3f, sprites = arrayListOf(text)))
        model.scenes.add(Scene(duration = 2.5f))
        // totalTime adds the scene durations, 3 + 2.5; the sprite ending at 4 does not stretch the
        // first scene.
        assertEquals(5.5f, model.totalTime, 0f)

        val graphs = AnimationGraphs("Path", 1.25f)
        // Durations in seconds become milliseconds: 1.25 gives 1250, and StayAnim's 2 gives 2000.
        assertEquals(1250L, transformDurationToLong(graphs))
        assertEquals(2000L, transformDurationToLong(StayAnim(duration = 2f)))
    }

    @Test
    fun cloneIsDeep() {
        val model = TemplateModel("m")
        model.scenes.add(Scene(duration = 3f, sprites = allSprites()))
        val copy = model.clone()
        // Changing the copy's outward and its localData matrix must leave the original untouched,
        // so both have to be copied, not shared.
        copy.scenes[0].sprites[0].outward.x = 999f
        copy.scenes[0].sprites[0].localData.matrix.postTranslate(5f, 5f)
        assertEquals(10f, model.scenes[0].sprites[0].outward.x, 0f)
        assertTrue(model.scenes[0].sprites[0].localData.matrix.isIdentity)
        assertEquals(model.scenes[0].sprites.map { it.javaClass }, copy.scenes[0].sprites.map { it.javaClass })
    }
}
