/*
 * Wires share buttons to SHARE_MEDIA values, builds a shareable poster image, and turns platforms
 * and share-type codes into labels. initShareView attaches click handlers that pass each button's
 * platform to a caller callback. getPoster looks up two cached image files off the main thread and
 * has getPosterImg combine them into one bitmap with a generated QR code, avatar, texts and
 * drawable overlays. It then saves that bitmap and reports the file path on the main thread.
 * getPosterImg writes the orientation into the shared POSTER_ITEM_POSITION object before reading
 * any layout values from it, so every poster build goes through that shared state.
 */
package com.jalvetec.video.share

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.text.TextPaint
import android.util.SparseArray
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.view.children

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.function.click
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION
import com.jalvetec.laihuabase.utils.PosterUtils
import com.jalvetec.video.R
import com.umeng.socialize.bean.SHARE_MEDIA

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Hashtable

/**
 * TIKTOK and POSTER are aliases of existing SHARE_MEDIA values, so the click map and
 * shareMedia2Str treat WHATSAPP and TUMBLR as these two entries.
 */
val TIKTOK = SHARE_MEDIA.WHATSAPP
val POSTER = SHARE_MEDIA.TUMBLR


/**
 * The lookup is rebuilt on every call; any platform not listed, including TIKTOK and POSTER, falls
 * back to an empty string.
 */
fun SHARE_MEDIA.getShareChannel(): String {
    val mediaMap = hashMapOf(
        SHARE_MEDIA.WEIXIN to "WeChat",
        SHARE_MEDIA.WEIXIN_CIRCLE to "moments",
        SHARE_MEDIA.SINA to "weibo",
        SHARE_MEDIA.QQ to "QQ",
        SHARE_MEDIA.QZONE to "qqzone",
        SHARE_MEDIA.MORE to "download"
    )
    return mediaMap[this] ?: ""
}

/**
 * Only direct LinearLayout children of the layout are scanned, and every direct child of each one
 * gets a click handler; deeper descendants are not wired.
 */
fun initShareView(shareContentLayout: ViewGroup, isMulti: Boolean = false, itemClick: (SHARE_MEDIA) -> Unit) {
    // Built lazily, so the id table is created on the first click and then shared by every handler
    // set up in this call.
    val map by lazy {
        val media = SparseArray<SHARE_MEDIA>()
        media.put(R.id.share_poster_view, POSTER)
        media.put(R.id.tiktok_tv, TIKTOK)
        media.put(R.id.wechat_tv, SHARE_MEDIA.WEIXIN)
        media.put(R.id.moment_tv, SHARE_MEDIA.WEIXIN_CIRCLE)
        media.put(R.id.weibo_tv, SHARE_MEDIA.SINA)
        media.put(R.id.qq_tv, SHARE_MEDIA.QQ)
        media.put(R.id.qzone_tv, SHARE_MEDIA.QZONE)
        media
    }
    val mapStr by lazy {
        val media = SparseArray<String>()
        media.put(R.id.share_poster_view, "all_click_Poster_share")
        media.put(R.id.tiktok_tv, "all_click_TikTok_share")
        media.put(R.id.wechat_tv, "all_click_WeChat_share")
        media.put(R.id.moment_tv, "all_click_wechat_share")
        media.put(R.id.weibo_tv, "all_click_weibo_share")
        media.put(R.id.qq_tv, "all_click_QQ_share")
        media.put(R.id.qzone_tv, "all_click_qqzone_share")
        media
    }
    shareContentLayout.children.forEach { child ->
        if (child is LinearLayout) {
            child.children.forEach { iv ->
                iv.click {
                    // The clicked view's id picks the platform from map, so a button's id must be
                    // one of the keys above for a platform to be passed on.
                    itemClick(map[it.id])
                }
            }
        }
    }
}

fun getPoster(activity: Activity, direction: ValueOf.TemplateOptimized.Orientation, id: String,
              imgUrl: Array<String>,
              nickName: String, title: String, qrUrl: String,
              callback: (String?) -> Unit) {
    // The callable runs on the io scheduler and the callback always runs on the main thread,
    // receiving either the saved path or null. imgUrl needs at least two entries: index 0 is the
    // avatar and index 1 the thumbnail. A shorter array throws inside the callable and ends in
    // callback(null) through the error branch.
    Observable.fromCallable {
        val imgPath = mutableListOf<String>()
        imgUrl.forEach {
            val imgItem = CacheMgr.getFileLocalFilePath(it)
            imgPath.add(imgItem)
        }
        val posterImg = getPosterImg(activity, direction, imgPath[0], imgPath[1], nickName, title, qrUrl)
        var saveFilePath: String?
        if (ImageUtils.isValidateBitmap(posterImg)) {
            // The bitmap is written under CacheMgr's poster path for this id and recycled right
            // after, so only the file outlives this call.
            val mergePath = CacheMgr.getPosterPath(id)
            FileTools.saveToFile(posterImg!!, mergePath)
            ImageUtils.recycle(posterImg)
            saveFilePath = mergePath
        } else {
            saveFilePath = null
        }
        saveFilePath
    }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
            callback(it)
        }, {
            it.printStackTrace()
            callback(null)
        })
}

fun getPosterImg(context: Context,
                 direction: ValueOf.TemplateOptimized.Orientation,
                 facePath: String,
                 thumbPath: String,
                 nickname: String,
                 title: String, url: String): Bitmap? {
    // Set before any other POSTER_ITEM_POSITION value is read here; because the object is shared,
    // concurrent builds with different orientations write the same field.
    POSTER_ITEM_POSITION.DIRECTION = direction
    //生成底下的缩略图
    val scaleThumb = ImageUtils.getImageFromPath(thumbPath,
        750,
        POSTER_ITEM_POSITION.THUMB_H)
    //生成头像
    var scaleFace = ImageUtils.getImageFromPath(facePath, 114, 114)
    // If the avatar file cannot be decoded, the bundled default icon is scaled to the same 114x114
    // size instead.
    if (!ImageUtils.isValidateBitmap(scaleFace)) {
        val defFace = BitmapFactory.decodeResource(context.resources, R.drawable.def_user_icon)
        scaleFace = ImageUtils.scale(defFace, 114, 114, true)
    }
    val logo = BitmapFactory.decodeResource(ViewUtils.getResources(), R.mipmap.ic_launcher)
    var bitmapQR: Bitmap?
    val width: Int
    var height: Int
    var x0: Int
    var y0: Int
    try {
        val hst = Hashtable<EncodeHintType, Any>()
        hst[EncodeHintType.CHARACTER_SET] = "utf-8"//设置编码格式
        // High error correction lets the code still scan while its center is covered by the logo.
        hst[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.H//设置容错率
        //第一个字符串是二维码的内容，第二个是二维码类型
        val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 150, 150, hst)
        width = matrix.width
        height = matrix.height
        //二维码中心点，用于放置缩小后的 Logo
        x0 = width / 2
        y0 = height / 2
        val matrix1 = Matrix()
        // The logo is scaled to 30x30 pixels, matching the 15-pixel half-window around the center
        // used in the loop below.
        val radiaScale = 15 * 2
        matrix1.setScale(radiaScale.toFloat() / logo.width,
            radiaScale.toFloat() / logo.height)
        val scaleLogo = Bitmap.createBitmap(
            logo,
            0,
            0,
            logo.width,
            logo.height,
            matrix1,
            false
        )
        ImageUtils.recycle(logo)
        //按二维码顺序赋值颜色
        val pixels = IntArray(150 * 150)
        for (y in 0 until 150) {
            for (x in 0 until 150) {
                // With a 150-pixel matrix, x0 = y0 = 75, so the window covers x and y from 61 to
                // 89. The logo is read at x - 60, so pixel 61 takes logo column 1 and pixel 89
                // takes column 29.
                if (x > x0 - 15 && x < x0 + 15 && y > y0 - 15 && y < y0 + 15) {
                    //中心区域绘制 Logo
                    pixels[y * width + x] = scaleLogo.getPixel(x - x0 + 15, y - y0 + 15)
                } else {
                    //这里是对二维码各个点进行赋值
                    if (matrix.get(x, y)) {//计算图片的像素值
                        // Set modules become opaque black in ARGB and clear ones opaque white.
                        pixels[y * 150 + x] = -0x1000000
                    } else {
                        pixels[y * 150 + x] = -0x1
                    }
                }
            }
        }
        bitmapQR = Bitmap.createBitmap(
            150,
            150, Bitmap.Config.ARGB_8888
        )
        //填充像素
        bitmapQR.setPixels(
            pixels, 0,
            150,
            0,
            0,
            150,
            150
        )
    } catch (e: WriterException) {
        // A null QR bitmap makes the validity check below fail, so an encoding failure ends in a
        // null poster.
        bitmapQR = null
        e.printStackTrace()
    }
    val playIcon = BitmapFactory.decodeResource(context.resources, R.drawable.icon_poster_play)
    //生成顶部渐变遮罩
    val poster_top_mask = BitmapFactory.decodeResource(context.resources, R.drawable.poster_top_mask)
    //生成底部阴影遮罩图
    val poster_bottom_mask = BitmapFactory.decodeResource(context.resources, R.drawable.poster_bottom_mask)
    //生成底部选项背景
    val poster_bottom_bg = BitmapFactory.decodeResource(context.resources, R.drawable.poster_bottom_bg)
    // All seven bitmaps must be valid to build the poster; if any is not, the code below recycles
    // them and returns null.
    if (ImageUtils.isValidateBitmap(scaleThumb)
        && ImageUtils.isValidateBitmap(scaleFace)
        && ImageUtils.isValidateBitmap(bitmapQR)
        && ImageUtils.isValidateBitmap(playIcon)
        && ImageUtils.isValidateBitmap(poster_top_mask)
        && ImageUtils.isValidateBitmap(poster_bottom_bg)
        && ImageUtils.isValidateBitmap(poster_bottom_mask)) {
        //底下的缩略图
        val thumbImage = PosterUtils.ImageItem(
            ImageUtils.createRoundImage(scaleThumb!!, 0f),
            0f,
            0f,
            0f)
        //头像
        val faceImage = PosterUtils.ImageItem(
            ImageUtils.createCircleImage(scaleFace!!, 114),
            44f,
            POSTER_ITEM_POSITION.FACE_Y)
        //名称
        val namePaint = TextPaint()
        namePaint.color = POSTER_ITEM_POSITION.NICKNAME_TEXT_COLOR
        namePaint.textSize = 35f
        // The nickname is cut to 10 characters and the title, further down, to 14, each with an
        // ellipsis appended.
        val nicknameItem = PosterUtils.TextItem(
            getEllipsizeText(nickname, 10),
            212f,
            POSTER_ITEM_POSITION.USER_NAME_Y,
            namePaint,
            0,
            false)
        //标题
        val titlePaint = TextPaint()
        titlePaint.color = POSTER_ITEM_POSITION.TITLE_TEXT_COLOR
        titlePaint.textSize = 40f
        val titleItem = PosterUtils.TextItem(
            getEllipsizeText(title, 14),
            44f, 17f,
            titlePaint,
            0,
            false)
        //二维码
        val qrImage = PosterUtils.ImageItem(
            ImageUtils.createRoundImage(bitmapQR!!, 0f),
            594f,
            POSTER_ITEM_POSITION.QR_Y)
        //播放按钮
        val playBt = PosterUtils.ImageItem(
            ImageUtils.scale(playIcon, 173, 173, true),
            289f,
            POSTER_ITEM_POSITION.PLAY_ICON_Y)
        //顶部遮罩
        val topMask = PosterUtils.ImageItem(
            ImageUtils.scale(poster_top_mask, 750, 100, true),
            0f,
            0f)
        //底部遮罩
        val bottomMask = PosterUtils.ImageItem(
            ImageUtils.scale(poster_bottom_mask, 750, 100, true),
            0f,
            POSTER_ITEM_POSITION.BOTTOM_MASK_Y)
        //底部背景
        val bottomBg = PosterUtils.ImageItem(
            ImageUtils.scale(poster_bottom_bg, 750, 281, true),
            0f,
            POSTER_ITEM_POSITION.BOTTOM_BG_Y)
        //背景
        val background = PosterUtils.BackgroundItem(Color.WHITE, 750, POSTER_ITEM_POSITION.POSTER_HEIGHT)
        // The image items and the text items are each passed in their array order. The background
        // fixes the width at 750 and takes its height from POSTER_ITEM_POSITION.
        return PosterUtils.createPoster(context, background,
            arrayOf(thumbImage, topMask, bottomMask, bottomBg, faceImage, qrImage, playBt),
            arrayOf(nicknameItem, titleItem))
    }
    // On the failure path the bitmaps loaded above are released before null is returned.
    ImageUtils.recycle(scaleThumb)
    ImageUtils.recycle(bitmapQR)
    ImageUtils.recycle(scaleFace)
    ImageUtils.recycle(playIcon)
    ImageUtils.recycle(poster_top_mask)
    ImageUtils.recycle(poster_bottom_bg)
    ImageUtils.recycle(poster_bottom_mask)
    return null
}


/**
 * Cuts after length UTF-16 characters and appends three dots. For example, "abcdefghijkl" with
 * length 10 gives "abcdefghij..." (13 characters). A text no longer than length, or a length of 0
 * or less, comes back unchanged.
 */
fun getEllipsizeText(text: String, length: Int): String {
    var result = text
    if (text.length > length && length > 0) {
        result = text.subSequence(0, length).toString() + "..."
    }
    return result
}

fun shareMedia2Str(platform: SHARE_MEDIA): String {
    // The WEIXIN label is also the default, so WEIXIN and every platform not matched below return
    // it.
    var type = "微信"
    when (platform) {
        SHARE_MEDIA.WEIXIN_CIRCLE -> type = "微信朋友圈"
        SHARE_MEDIA.QQ -> type = "QQ"
        SHARE_MEDIA.QZONE -> type = "QQ空间"
        SHARE_MEDIA.SINA -> type = "微博"
        SHARE_MEDIA.WHATSAPP -> type = "抖音"
        SHARE_MEDIA.TUMBLR -> type = "海报"
        else -> {
        }
    }
    return type
}

/**
 * 分享不同类型的埋点
*/
fun shareTypeName(shareType: Int): String {
    // Codes 1 to 6 map to fixed labels; any other value, including 0 or a negative code, gets the
    // unknown label.
    return when(shareType){
        1 -> "模板"
        2 -> "作品"
        3 -> "web端作品"
        4 -> "发现"
        5 -> "学院"
        6 -> "H5"
        else -> "未知"
    }
}

fun trackShareEvent(shareType: Int, id: String, name: String, source: String, platform: SHARE_MEDIA) {
}

fun trackShareEvent(shareData: ShareData?, platform: SHARE_MEDIA) {
}
