/*
 * Lists the phases a sprite can be rendered in, including None.
 */
package com.jalvetec.laihuabase.creative.renderer

enum class RenderType {
    Enter, Exit, Stay, Loop, Self, None
}
