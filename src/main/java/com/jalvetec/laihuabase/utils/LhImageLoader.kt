/*
 * Loads images into ImageViews through Glide, turning relative paths into full URLs by prefixing
 * UrlHelper.getResourceUrl(). The three loadImage overloads differ only in how they obtain a
 * RequestManager, from a Context, Activity or Fragment, and all pass into loadInternal.
 * loadInternal builds RequestOptions from the placeholder and error ids, lets the caller edit
 * them, and reports success or failure as a Boolean. The loadCommon* and loadRoundImgCenterCrop
 * helpers go through GlideApp instead and default both drawables to R.color.light_gray. Every
 * listener returns false, so Glide still puts the loaded image or the error drawable into the view
 * itself.
 */
package com.jalvetec.laihuabase.utils

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.android.laihuabase.R
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.framework.utils.function.getResDrawable
import com.jalvetec.laihuabase.base.GlideApp
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.http.api.UrlHelper
import java.io.File

fun loadImage(context: Context?
              , url: String?
              ,  imageView: ImageView
              , placeholderId: Int = -1
              , errorId: Int = -1
              , isLocal: Boolean = false
              , option: (RequestOptions) -> Unit = {}
              , callback: (Boolean)->Unit = {}){
    // A null context returns at once, so nothing is loaded and the callback is never invoked.
    context ?: return
    val requestManager = Glide.with(context)
    loadInternal(requestManager, url, imageView, placeholderId, errorId, isLocal, option, callback)
}

fun loadImage(activity: Activity
              , url: String?
              ,  imageView: ImageView
              , placeholderId: Int = -1
              , errorId: Int = -1
              , isLocal: Boolean = false
              , option: (RequestOptions) -> Unit = {}
              , callback: (Boolean)->Unit = {}){
    val requestManager = Glide.with(activity)
    loadInternal(requestManager, url, imageView, placeholderId, errorId, isLocal, option, callback)
}

fun loadImage(fragment: Fragment
              , url: String?
              ,  imageView: ImageView
              , placeholderId: Int = -1
              , errorId: Int = -1
              , isLocal: Boolean = false
              , option: (RequestOptions) -> Unit = {}
              , callback: (Boolean)->Unit = {}){
    val requestManager = Glide.with(fragment)
    loadInternal(requestManager, url, imageView, placeholderId, errorId, isLocal, option, callback)
}

/**
 * Receiver forms of loadImage: def is both placeholder and error drawable, isCenterCrop crops to
 * the view, and transform edits the request options last.
 */
fun Context?.loadImage(url: String?, imageView: ImageView, def: Int = -1, isLocal: Boolean = false,
                       isCenterCrop: Boolean = false, transform: (RequestOptions) -> Unit = {}) {
    // Since this is Context?, the call resolves to the Context? overload above, and def becomes
    // both the placeholder and the error id.
    loadImage(this, url, imageView, def, def, isLocal, option = {
        if (isCenterCrop) it.centerCrop()
        transform(it)
    })
}

fun Fragment.loadImage(url: String?, imageView: ImageView, def: Int = -1, isLocal: Boolean = false,
                       isCenterCrop: Boolean = false, transform: (RequestOptions) -> Unit = {}) {
    // Here this is a Fragment, so the Fragment overload is chosen and Glide ties the request to
    // that fragment's lifecycle rather than to a context.
    loadImage(this, url, imageView, def, def, isLocal, option = {
        if (isCenterCrop) it.centerCrop()
        transform(it)
    })
}

/**
 * The defaults are never used because every caller passes all the arguments.
 */
private fun loadInternal(requestManager: RequestManager
                 , url: String?,
                 imageView: ImageView,
                 placeholderId: Int = -1,
                 errorId: Int = -1,
                 isLocal: Boolean = false,
                 option: (RequestOptions) -> Unit = {},
                 callback: (Boolean)->Unit = {}){
    val requestOptions = RequestOptions()
    // The placeholder is set only when getResDrawable yields a drawable for the id, and the error
    // drawable below follows the same rule.
    getResDrawable(placeholderId)?.let {
        requestOptions.placeholder(it)
    }
    getResDrawable(errorId)?.let {
        requestOptions.error(it)
    }
    // option runs after the placeholder and error are set, so a caller can replace them. Its
    // return value is ignored, so its edits take effect only by changing requestOptions in place.
    option.invoke(requestOptions)
    // With isLocal the url is passed unchanged, null included. Otherwise getRealUrl turns a null
    // or blank url into "" and prefixes relative paths.
    requestManager.load(if (isLocal) url else url.getRealUrl())
        .apply(requestOptions)
        .listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                callback.invoke(false)
                // Returning false leaves Glide to show the error drawable. Returning true would
                // stop it.
                return false
            }
            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                callback.invoke(true)
                return false
            }
        }).into(imageView)
}

/**
 * Null and "" give false. Otherwise the result is true only for strings starting with
 * StorageConstants.MAIN_PATH.
 */
fun String?.isLocalPath(): Boolean {
    if (isNullOrEmpty()) return false
    return this?.startsWith(StorageConstants.MAIN_PATH) == true
}

/**
 * 传进来的路径是按照字段的格式
 */
fun String?.getRealUrl(): String{
    var url = ""
    if (!this.isNullOrBlank()){
        url = if (isFullUrl(this)){
            this + ""
        }else{
            UrlHelper.getResourceUrl() + this
        }
    }
    return url.trim()
}

/**
 * 传进来的路径是按照字段的格式
 */
fun String.realUrl(): String{
    // Unlike getRealUrl, a blank receiver is not special-cased, so "" returns the resource base
    // URL on its own.
    var url = this
    url = if (isFullUrl(url)){
            url + ""
        }else{
            UrlHelper.getResourceUrl() + url
        }
    return url.trim()
}

/**
 * The check is a case-insensitive prefix test, so "https" also matches, as does any string
 * starting with those four letters.
 */
fun isFullUrl(url: String?) = url?.toLowerCase()?.startsWith("http") == true

/**
 * Paths under /storage or /mnt are parsed unchanged as local files. Anything else goes through
 * getRealUrl, and null or empty input parses "".
 */
fun parseUri(url: String?): Uri {
    var parseUrl = ""
    if (url.isNullOrEmpty()){
        parseUrl = ""
    }else{
        if (url.startsWith("/storage") || url.startsWith("/mnt")){
            parseUrl = url + ""
        }else{
            parseUrl = url.getRealUrl()
        }
    }
    return Uri.parse(parseUrl)
}

/**
 * When the load succeeds, dimensionRatioListener gets true and width over height. When it fails,
 * it gets false and 0f.
 */
fun loadCommonImgReturnDimensionRatio(context: Context, url: String?,
                                iv: ImageView, placeResId: Int = R.color.light_gray,
                                errorResId: Int = R.color.light_gray,
                                isLocal: Boolean = false,
                                dimensionRatioListener: ((isLoadSuccessful: Boolean, dimensionRatio: Float) -> Unit)?){
    GlideApp.with(context)
        .load(if (isLocal) url else url.getRealUrl())
        .apply(RequestOptions.placeholderOf(placeResId)
            .error(errorResId))
        .listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                dimensionRatioListener?.invoke(false,0f)
                return false
            }

            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                // A null resource skips the listener entirely, so the caller then hears nothing
                // for a success.
                resource?.let {
                    // The ratio is intrinsic width / intrinsic height: 200 x 100 gives 2.0. A zero
                    // height gives Infinity or NaN rather than throwing.
                    dimensionRatioListener?.invoke(true,it.intrinsicWidth.toFloat() / it.intrinsicHeight.toFloat())
                }
                return false
            }
        })
        .into(iv)
}

/**
 * Unlike loadImage, this has no callback and no caller hook for the options.
 */
fun loadCommonImg(context: Context, url: String?,
                  iv: ImageView, placeResId: Int = R.color.light_gray,
                  errorResId: Int = R.color.light_gray,
                  isLocal: Boolean = false){
    GlideApp.with(context)
        .load(if (isLocal) url else url.getRealUrl())
        .apply(RequestOptions.placeholderOf(placeResId)
            .error(errorResId))
        .into(iv)
}

fun loadCommonCenterCropImg(context: Context, url: String?,
                            iv: ImageView, placeResId: Int = R.color.light_gray,
                            errorResId: Int = R.color.light_gray,
                            isLocal: Boolean = false){

    // The MultiTransformation wraps a single CenterCrop, so the image is simply cropped to fill
    // the view.
    val requestOptions =  RequestOptions.bitmapTransform(MultiTransformation(
        CenterCrop()
    )).placeholder(placeResId).error(errorResId)
    GlideApp.with(context)
        .load(if (isLocal) url else url.getRealUrl())
        .apply(requestOptions)
        .into(iv)
}

/**
 * isCenterCrop false keeps the rounded corners but skips the crop.
 */
fun loadRoundImgCenterCrop(context: Context, url: String?, iv: ImageView, radius: Float = 5f, placeResId: Int = R.color.light_gray, errorResId: Int = R.color.light_gray, isLocal: Boolean = false, callBack: ((Boolean) ->Unit)? = null, isCenterCrop: Boolean = true){
    // radius is in dp and dip2px converts it to pixels. CenterCrop comes first so the corners are
    // rounded on the already cropped bitmap.
    val requestOptions =  RequestOptions.bitmapTransform(if (isCenterCrop) MultiTransformation(
        CenterCrop(),
        RoundedCorners(dip2px(radius))
    ) else RoundedCorners(dip2px(radius))).placeholder(placeResId).error(errorResId)

    // local files are keyed by modification time so a changed file is reloaded
    val lastModified = when {
        // A local file that is missing gets 0L, the same key as every remote url, so it is not
        // told apart by modification time.
        isLocal && !url.isNullOrEmpty() -> {
            val file = File(url)
            if (file.exists()){
                file.lastModified()
            }else{
                0L
            }
        }
        else -> 0L
    }
    val requestBuilder = GlideApp.with(context)
            .load(if (isLocal) url else url.getRealUrl())
            .diskCacheStrategy(if (isLocal) DiskCacheStrategy.NONE else DiskCacheStrategy.ALL)
    // The ObjectKey signature becomes part of Glide's cache key, so a new lastModified value
    // forces a fresh decode instead of a memory-cache hit.
    requestBuilder
            .signature(ObjectKey(lastModified))
            .apply(requestOptions)
            .listener(object : RequestListener<Drawable>{
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                    callBack?.invoke(false)
                    return false
                }

                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    // callBack is nullable, so with the default null the outcome is not reported
                    // and the image still loads into iv.
                    callBack?.invoke(true)
                    return false
                }

            })
            .into(iv)
}
