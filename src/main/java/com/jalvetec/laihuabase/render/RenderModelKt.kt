/*
 * Swaps the base size for horizontal templates: a non-artist horizontal model gives width 1280 and
 * height 720.
 */
@file:JvmName("RenderModelKt")

package com.jalvetec.laihuabase.render

val RenderModel.width: Int
    get() = if (model.optimized == "Horizontal") RenderModel.VIDEO_HEIGHT else RenderModel.VIDEO_WIDTH

val RenderModel.height: Int
    get() = if (model.optimized == "Horizontal") RenderModel.VIDEO_WIDTH else RenderModel.VIDEO_HEIGHT
