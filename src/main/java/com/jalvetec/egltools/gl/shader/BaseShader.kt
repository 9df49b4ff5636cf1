package com.jalvetec.egltools.gl.shader

/**
 * Plain textured quad: the sampled colour as it is. Attribute / uniform names are the ones
 * Texture2dProgram binds: aPosition, aTextureCoord, uMVPMatrix, uTexMatrix, sTexture.
 */
open class BaseShader : Shader() {
    override val VERTEX_SHADER: String = """
        uniform mat4 uMVPMatrix;
        uniform mat4 uTexMatrix;
        attribute vec4 aPosition;
        attribute vec4 aTextureCoord;
        varying vec2 vTextureCoord;
        void main() {
            gl_Position = uMVPMatrix * aPosition;
            vTextureCoord = (uTexMatrix * aTextureCoord).xy;
        }
    """.trimIndent()

    override val FRAGMENT_SHADER: String = """
        precision mediump float;
        varying vec2 vTextureCoord;
        uniform sampler2D sTexture;
        void main() {
            gl_FragColor = texture2D(sTexture, vTextureCoord);
        }
    """.trimIndent()
}
