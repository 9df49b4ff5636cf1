/*
 * A bound, mutable property reference to SubtitleMainActivity.mSensitiveWordMgr, so isInitialized
 * can be checked before disposing. get and set go straight to the receiver's field, and name,
 * owner and signature describe the property.
 */
package com.jalvetec.video.subtitle

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class SubtitleMainActivityOnDestroy2(activity: SubtitleMainActivity): MutablePropertyReference0(activity) {

    override fun get(): Any? {
        return (receiver as SubtitleMainActivity).mSensitiveWordMgr
    }

    /**
     * The cast throws ClassCastException for any value that is not a SensitiveWordMgr.
     */
    override fun set(value: Any?) {
        (receiver as SubtitleMainActivity).mSensitiveWordMgr = value as SensitiveWordMgr
    }

    override val name: String
        get() = "mSensitiveWordMgr"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(SubtitleMainActivity::class.java)
    }

    override fun getSignature(): String {
        return "getMSensitiveWordMgr()Lcom/jalvetec/video/subtitle/SensitiveWordMgr;"
    }
}
