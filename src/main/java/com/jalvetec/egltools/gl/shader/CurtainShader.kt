package com.jalvetec.egltools.gl.shader

/**
 * For overlay (filter) videos that carry their own transparency side by side: the left half of each
 * frame is the colour, the right half is the mask whose red channel is the alpha. The output is the
 * left half with that alpha (premultiplied), so the overlay can be drawn over the scene.
 */
class CurtainShader : BaseShader() {
    override val FRAGMENT_SHADER: String = """
        precision mediump float;
        varying vec2 vTextureCoord;
        uniform sampler2D sTexture;
        void main() {
            vec2 colorCoord = vec2(vTextureCoord.x * 0.5, vTextureCoord.y);
            vec2 alphaCoord = vec2(vTextureCoord.x * 0.5 + 0.5, vTextureCoord.y);
            vec4 color = texture2D(sTexture, colorCoord);
            float alpha = texture2D(sTexture, alphaCoord).r;
            gl_FragColor = vec4(color.rgb * alpha, alpha);
        }
    """.trimIndent()
}
