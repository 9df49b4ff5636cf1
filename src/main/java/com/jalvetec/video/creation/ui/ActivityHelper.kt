/*
 * Helpers for launching activities and handling their results. The reified `start`,
 * `startForResult` and `startActivityResult` extensions build an explicit Intent for `T`, attach
 * the given pairs as extras through `bundleOf` and start it, with or without a request code.
 * `startCrop` and `onCropResult` are used as a pair: the first opens UCrop, and the caller passes
 * its `onActivityResult` arguments to the second to receive the cropped file path. The share and
 * web launchers put fixed extra keys that the target screens read.
 */
package com.jalvetec.video.creation.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.jalvetec.framework.utils.NetworkUtils
import com.jalvetec.framework.utils.toastS
import com.jalvetec.imgselector.config.PictureMimeType
import com.jalvetec.imgselector.tools.AttrsUtils
import com.jalvetec.video.R
import com.jalvetec.video.share.ShareActivity
import com.jalvetec.video.share.ShareBean
import com.jalvetec.video.web.WebActivity
import com.yalantis.ucrop.UCrop
import java.io.File

/**
 * Uses the fragment's host activity as the Intent context; extras are attached only when at least
 * one pair is given.
 */
inline fun <reified T : Context> Fragment.start(vararg params: Pair<String, Any?>) {
    val intent = Intent(activity, T::class.java)
    if (params.isNotEmpty()) intent.putExtras(bundleOf(*params))
    startActivity(intent)
}

inline fun <reified T : Context> Context.start(vararg params: Pair<String, Any?>) {
    val intent = Intent(this, T::class.java)
    if (params.isNotEmpty()) intent.putExtras(bundleOf(*params))
    startActivity(intent)
}

/**
 * The `startForResult` variants accept any `Context` subtype as the target, while
 * `startActivityResult` restricts `T` to `AppCompatActivity`; the Intents they build are the same.
 */
inline fun <reified T : Context> Fragment.startForResult(requestCode: Int, vararg params: Pair<String, Any?>) {
    val intent = Intent(this.context, T::class.java)
    if (params.isNotEmpty()) intent.putExtras(bundleOf(*params))
    startActivityForResult(intent, requestCode)
}

inline fun <reified T : Context> AppCompatActivity.startForResult(requestCode: Int, vararg params: Pair<String, Any?>) {
    val intent = Intent(this, T::class.java)
    if (params.isNotEmpty()) intent.putExtras(bundleOf(*params))
    startActivityForResult(intent, requestCode)
}

inline fun <reified T : AppCompatActivity> Fragment.startActivityResult(requestCode: Int, vararg params: Pair<String, Any?>) {
    val intent = Intent(this.context, T::class.java)
    if (params.isNotEmpty()) intent.putExtras(bundleOf(*params))
    startActivityForResult(intent, requestCode)
}
inline fun <reified T : AppCompatActivity> AppCompatActivity.startActivityResult(requestCode: Int, vararg params: Pair<String, Any?>) {
    val intent = Intent(this, T::class.java)
    if (params.isNotEmpty()) intent.putExtras(bundleOf(*params))
    startActivityForResult(intent, requestCode)
}


/**
 * `w` and `h` only fix the crop frame's aspect ratio, so 16f and 9f give a 16:9 frame; toolbar,
 * status bar and title colours come from the activity theme attributes.
 */
fun startCrop(activity: Activity, originalPath: String, w: Float, h: Float) {

    val options = UCrop.Options()
    val toolbarColor = AttrsUtils.getTypeValueColor(activity, R.attr.picture_crop_toolbar_bg)
    val statusBarColor = AttrsUtils.getTypeValueColor(activity, R.attr.picture_crop_status_color)
    val titleColor = AttrsUtils.getTypeValueColor(activity, R.attr.picture_crop_title_color)

    options.setToolbarColor(toolbarColor)
    options.setStatusBarColor(statusBarColor)
    options.setToolbarWidgetColor(titleColor)

    // Paths that `isHttp` accepts are parsed as remote URIs; anything else is treated as a local
    // file path.
    val uriSrc = if (PictureMimeType.isHttp(originalPath))
        Uri.parse(originalPath)
    else
        Uri.fromFile(File(originalPath))

    // The output file name is the current millisecond time plus `OUT_PUT_FORMAT`, so each crop
    // writes a separate file in the app cache directory.
    UCrop.of<Any>(uriSrc, Uri.fromFile(File(activity.cacheDir, System.currentTimeMillis()
        .toString() + UCrop.OUT_PUT_FORMAT)))
        .withAspectRatio(w, h)
        .withOptions(options)
        .start(activity)
}

/**
 * `success` runs only for `RESULT_OK` with `UCrop.REQUEST_CROP` and non-null data; every other
 * combination returns silently.
 */
fun onCropResult(requestCode: Int, resultCode: Int, data: Intent?, success: ((path: String) -> Unit) = {}) {
    if (resultCode == Activity.RESULT_OK) {
        when (requestCode) {
            UCrop.REQUEST_CROP -> {
                if (data == null) {
                    return
                }
                // A null output URI from UCrop throws a NullPointerException instead of calling
                // `success`.
                val resultUri = UCrop.getOutput(data) ?: throw NullPointerException()
                success.invoke(resultUri.path)
            }
        }
    }
}

/**
 * Does nothing when `activity` is null; `creationType` defaults to 0.
 */
fun gotoShareActivity(activity: Activity?, shareType: Int, shareBean: ShareBean, creationType: Int = 0) {
    activity?.let {
        val intent = Intent(it, ShareActivity::class.java)
        val bundle = bundleOf("share_type" to shareType, "share_bean" to shareBean, "creation_type" to creationType)
        intent.putExtras(bundle)
        it.startActivity(intent)
        // Applied right after `startActivity` so the share screen slides in from the bottom.
        it.overridePendingTransition(R.anim.dialog_enter_bottom_anim, R.anim.dialog_exit_bottom_anim)
    }
}

fun Context.gotoWebActivity(url: String,
                    title: String = "", isShowShareBtn: Boolean = false) {
    // When there is no network, a short toast is shown and no activity starts.
    if (!NetworkUtils.isConnected()) {
        toastS("无网络连接，请检查网络")
        return
    }
    val intent = Intent(this, WebActivity::class.java)
    intent.putExtras(
        bundleOf(
            "web_title" to title, "web_url" to url, "web_show_share" to isShowShareBtn
        )
    )

    startActivity(intent)
}

fun startActivityFromCtx(intent: Intent, context: Context) {
    context.startActivity(intent)
}
