/*
 * Maps a sprite's element type to the matching BaseDrawable subclass, casting the sprite to its
 * specific model class where that drawable needs one.
 */
package com.jalvetec.laihuabase.creative.drawable

import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.laihuabase.constants.ValueOf.ElementsType
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.model.GifSprite
import com.jalvetec.laihuabase.model.PhotoFrameSprite
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.TextSprite
import com.jalvetec.laihuabase.model.VideoSprite

object DrawableFactory {

    fun create(model: Sprite): BaseDrawable {
        // Any type not listed throws IllegalArgumentException naming the current template's title.
        return when (model.type) {
            ElementsType.lottie -> {
                CreativeLottieDrawable(model)
            }
            ElementsType.image -> {
                ImageDrawable(model)
            }
            ElementsType.text -> TextDrawable(model as TextSprite)
            ElementsType.video -> VideoDrawable(model as VideoSprite)
            ElementsType.photoFrame -> SvgPhotoFrameDrawable(model as PhotoFrameSprite)
            ElementsType.svg -> {
                // SVG sprites with a valid pre-rendered bitmap get the bitmap-based drawable;
                // otherwise SvgDrawable draws the SVG.
                if (ImageUtils.isValidateBitmap(model.localData.svgBitmap)) {
                    SvgImageDrawable(model)
                } else {
                    SvgDrawable(model)
                }
            }
            // MODELLING and GIF both use GifDrawable, so either must be a GifSprite or the cast
            // throws.
            ElementsType.MODELLING,ElementsType.GIF -> {
                GifDrawable(model as GifSprite)
            }
            else -> throw IllegalArgumentException("unknown element type,title = ${SceneEntitySetMgr.mTemplateModel.title}")
        }
    }
}
