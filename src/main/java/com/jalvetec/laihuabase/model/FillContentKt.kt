/*
 * Extension form of isVideo, callable on a null FillContent.
 */
package com.jalvetec.laihuabase.model

fun FillContent?.isVideo(): Boolean = isVideo(this)
