/*
 * Holds an Android context and a replaceable scene reference, with no behaviour of its own.
 */
package com.jalvetec.laihuabase.illustrate.scene

import android.content.Context

import com.jalvetec.laihuabase.model.illustrate.IllustrateScene

class IllustrateOrnamentRender(val context: Context, var scene: IllustrateScene) {


}
