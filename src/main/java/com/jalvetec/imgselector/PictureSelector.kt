package com.jalvetec.imgselector

import android.app.Activity
import android.content.Intent
import com.jalvetec.imgselector.entity.LocalMedia

/**
 * Entry of the media picker: `PictureSelector.create(activity).openGallery(type)...forResult(code)`
 * starts [PictureSelectorActivity]; the chosen items come back to onActivityResult and are read with
 * [obtainMultipleResult].
 */
class PictureSelector private constructor(private val activity: Activity) {

    fun openGallery(mimeType: Int): PictureSelectionModel = PictureSelectionModel(this, mimeType)

    internal fun start(intent: Intent, requestCode: Int) {
        activity.startActivityForResult(intent, requestCode)
    }

    internal val context: Activity get() = activity

    companion object {
        const val EXTRA_RESULT_SELECTION = "extra_result_media"

        @JvmStatic
        fun create(activity: Activity): PictureSelector = PictureSelector(activity)

        /** The picked items of a picker result; empty when there are none. */
        @JvmStatic
        fun obtainMultipleResult(data: Intent?): MutableList<LocalMedia> {
            @Suppress("UNCHECKED_CAST", "DEPRECATION")
            val list = data?.getSerializableExtra(EXTRA_RESULT_SELECTION) as? List<LocalMedia>
            return list?.toMutableList() ?: ArrayList()
        }

        /** Result intent for a selection. */
        @JvmStatic
        fun putIntentResult(data: List<LocalMedia>): Intent =
            Intent().putExtra(EXTRA_RESULT_SELECTION, ArrayList(data))
    }
}

/** Options of one picker run; each setter returns this for chaining. */
class PictureSelectionModel internal constructor(private val selector: PictureSelector, mimeType: Int) {
    private val config = PictureSelectionConfig(mimeType = mimeType)

    fun multipleChoose(multiple: Boolean) = apply { config.multiple = multiple }
    fun maxSelectNum(max: Int) = apply { config.maxSelectNum = max }
    fun isGif(gif: Boolean) = apply { config.isGif = gif }
    fun enableCrop(enable: Boolean) = apply { config.enableCrop = enable }
    fun freeStyleCropEnabled(enable: Boolean) = apply { config.freeStyleCrop = enable }
    fun isShowOverlay(show: Boolean) = apply { config.showOverlay = show }
    fun isShowCrop(show: Boolean) = apply { config.showCrop = show }
    fun withAspectRatio(x: Int, y: Int) = apply {
        config.aspectRatioX = x
        config.aspectRatioY = y
    }
    fun compress(compress: Boolean) = apply { config.compress = compress }
    fun compressGrade(grade: Int) = apply { config.compressGrade = grade }
    fun compressMaxKB(kb: Int) = apply { config.compressMaxKB = kb }
    fun compressWH(width: Int, height: Int) = apply {
        config.compressWidth = width
        config.compressHeight = height
    }

    fun forResult(requestCode: Int) {
        val context = selector.context
        val intent = Intent(context, PictureSelectorActivity::class.java)
            .putExtra(PictureSelectorActivity.EXTRA_CONFIG, config)
        selector.start(intent, requestCode)
    }
}

/** What the picker screen was asked for. */
data class PictureSelectionConfig(
    val mimeType: Int,
    var multiple: Boolean = false,
    var maxSelectNum: Int = 1,
    var isGif: Boolean = false,
    var enableCrop: Boolean = false,
    var freeStyleCrop: Boolean = false,
    var showOverlay: Boolean = false,
    var showCrop: Boolean = false,
    var aspectRatioX: Int = 0,
    var aspectRatioY: Int = 0,
    var compress: Boolean = false,
    var compressGrade: Int = 0,
    var compressMaxKB: Int = 0,
    var compressWidth: Int = 0,
    var compressHeight: Int = 0
) : java.io.Serializable
