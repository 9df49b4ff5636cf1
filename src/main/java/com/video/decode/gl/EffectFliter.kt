package com.video.decode.gl

import com.jalvetec.laihuabase.video.decode.gl.BaseFilter

/**
 * Filter for overlay (effect) videos that carry their transparency side by side: the left half of
 * the frame is the colour, the right half a mask whose red channel is the alpha. Draws the left half
 * with that alpha (premultiplied), at the full output size.
 */
class EffectFliter : BaseFilter(VERTEX_SHADER, FRAGMENT_SHADER_EFFECT) {
    companion object {
        const val FRAGMENT_SHADER_EFFECT = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 vTextureCoord;
            uniform samplerExternalOES sTexture;
            void main() {
                vec2 colorCoord = vec2(vTextureCoord.x * 0.5, vTextureCoord.y);
                vec2 alphaCoord = vec2(vTextureCoord.x * 0.5 + 0.5, vTextureCoord.y);
                vec4 color = texture2D(sTexture, colorCoord);
                float alpha = texture2D(sTexture, alphaCoord).r;
                gl_FragColor = vec4(color.rgb * alpha, alpha);
            }
        """
    }
}
