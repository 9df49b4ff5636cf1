/*
 * Copies a TextSprite through its copy method, passing an empty newId.
 */
package com.jalvetec.laihuabase.model

fun TextSprite.deepCopy() = copy(newId = "")
