/*
 * A bound, mutable property reference to SubtitleMainActivity.videoPlayer, of the kind
 * ::videoPlayer denotes, on which isInitialized can be asked before the player is used. get and
 * set go straight to the receiver's field, and the signature names its getter.
 */
package com.jalvetec.video.subtitle

import com.jalvetec.video.videoplayer.IVideoPlayer
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class SubtitleMainActivityOnDestroy1(activity: SubtitleMainActivity): MutablePropertyReference0(activity) {

    override fun get(): Any? {
        return (receiver as SubtitleMainActivity).videoPlayer
    }

    /**
     * The cast throws ClassCastException for any value that is not an IVideoPlayer.
     */
    override fun set(value: Any?) {
        (receiver as SubtitleMainActivity).videoPlayer = value as IVideoPlayer
    }

    override val name: String
        get() = "videoPlayer"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(SubtitleMainActivity::class.java)
    }

    override fun getSignature(): String {
        return "getVideoPlayer()Lcom/jalvetec/video/videoplayer/IVideoPlayer;"
    }
}
