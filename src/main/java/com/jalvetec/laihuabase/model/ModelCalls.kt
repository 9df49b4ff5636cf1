package com.jalvetec.laihuabase.model

// Plain-function forms of the model's extensions, for callers that pass the receiver as the
// first argument.

fun inToOutType(type: String): String = type.inToOutType()

fun addSoundToList(scene: Scene, list: MutableList<Sound>, sceneStartTime: Int) {
    if (list is ArrayList<Sound>) {
        scene.addSoundToList(list, sceneStartTime)
    } else {
        val added = ArrayList<Sound>()
        scene.addSoundToList(added, sceneStartTime)
        list.addAll(added)
    }
}

fun getAttachAnim(effect: TransformEffect?): AttachAnim? = effect.getAttachAnim()

/** True when the file at this path has an audio track. */
fun String.hasAudioTrack(): Boolean = hasAudioTrack(this)

/** Seconds to milliseconds, truncated. */
fun secToMills(seconds: Float): Int = seconds.secToMills()
