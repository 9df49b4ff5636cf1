/*
 * Names the rendering states a sprite can be in.
 */
package com.jalvetec.laihuabase.creative.renderer

enum class SpriteRenderStatus {
    Init,
    Downloading,
    Animating,
    Drawing,
    Failure,
    None
}
