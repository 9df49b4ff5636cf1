/*
 * Turns a banner tap into navigation. The banner's linkUrl is parsed as JSON into a
 * BannerTypeData, and that object's click opens WebActivity with its own linkUrl when type is 1;
 * any other type does nothing.
 */
package com.jalvetec.video.ext

import android.content.Context

import com.google.gson.Gson
import com.jalvetec.business.data.BannerData
import com.jalvetec.business.data.BannerTypeData
import com.jalvetec.video.web.WebActivity

fun BannerData.click(context: Context, pageSource: String = "Banner") {
    var data: BannerTypeData? = null
    try {
        data = Gson().fromJson(linkUrl, BannerTypeData::class.java)
    }catch (e: Exception) {
        e.printStackTrace()
    }

    // If parsing throws, data stays null and the tap is dropped without any error shown to the
    // user.
    data?.click(context, pageSource)
}

fun BannerTypeData.click(context: Context, pageSource: String = "Banner") {
    when(type) {
        //type:  1--网页
        1 -> {
            linkUrl?.let {
                WebActivity.goWebActivity(context, it, "", false, pageSource)
            }
        }
    }
}
