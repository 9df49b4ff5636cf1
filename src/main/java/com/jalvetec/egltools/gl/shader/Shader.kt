/*
 * Declares a pair of vertex and fragment shader sources that each subclass must provide.
 */
package com.jalvetec.egltools.gl.shader

abstract class Shader {
    abstract val VERTEX_SHADER: String
    abstract val FRAGMENT_SHADER: String
}
