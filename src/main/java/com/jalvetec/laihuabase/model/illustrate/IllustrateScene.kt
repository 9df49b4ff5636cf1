/*
 * Models a scene as its slots, elements and step visuals, and offers a deep copy made by a Gson
 * JSON round trip and a lookup of its media type.
 */
package com.jalvetec.laihuabase.model.illustrate

import com.google.gson.Gson

data class IllustrateScene(
    var index: Int,
    var slots: IllustrateSlots,
    val elements: ArrayList<IllustrateElements>,
    val visuals: ArrayList<IllustrateStepVisuals>,
     val localJudgeBean:LocalJudgeBean = LocalJudgeBean(false,false)


) {
    //clone
    fun deepCopy(): IllustrateScene {
        return Gson().fromJson(Gson().toJson(this), this::class.java)
    }

    val imgVideoType: String
        get() {
        elements.forEach {
            // Returns the first element typed image, video or gif, in list order; an empty string
            // means none matched.
            if(it.type=="image"||it.type=="video"||it.type=="gif"){
                return it.type
            }
        }
        return ""
    }
}
