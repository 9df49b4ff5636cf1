/*
 * Shows a finished recording in a centred dialog with a rounded thumbnail, its duration, its file
 * size, a tap-to-play preview and two buttons. Each button sends a companion action code and the
 * recording path to selectListener, then hides the dialog. The caller decides what delete or save
 * actually does. The url is used both as a local image source and as a File path, so it must name
 * a file on this device.
 */
package com.jalvetec.video.illustrate.widget

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf

import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.framework.utils.Utils
import com.jalvetec.framework.utils.function.getResColor
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.dialog.BaseCenterDialog
import com.jalvetec.laihuabase.utils.getFileSize
import com.jalvetec.laihuabase.utils.getTimeFormatMilli
import com.jalvetec.laihuabase.utils.loadRoundImgCenterCrop
import com.jalvetec.video.R
import com.jalvetec.video.play.FullScreenPlayActivity

import java.io.File

import kotlin.math.roundToInt

class RecordFinishDialog(
    context: Context,
    val url: String,
    val time: Long,
    private val selectListener: (Int, String) -> Unit
) : BaseCenterDialog(context) {

    /**
     * Action codes passed to selectListener. Codes 3 and 4 are sent by RecordFinishStep2Dialog, so
     * one caller can handle both dialogs with a single when block.
     */
    companion object {
        const val RECORD_FINISH_DELETE = 1 //删除
        const val RECORD_FINISH_SAVE = 2 //保存
        const val RECORD_FINISH_SYN_CLOUD = 3 // 分享原声
        const val RECORD_FINISH_VOICE_X_SUBTITLE = 4 // 配音X字幕
    }

    override fun getResId() = R.layout.dialog_illustrate_record_finish

    override fun isBackgroundDimEnabled(): Boolean {
        return false
    }

    override fun getStyleId() = R.style.dialog_style

    override fun initView(contentView: View) {
        val iv = contentView.findViewById<ImageView>(R.id.iv)
        val tvTime = contentView.findViewById<TextView>(R.id.tvTime)
        val tvVideoSize = contentView.findViewById<TextView>(R.id.tvVideoSize)
        // The no-argument Handler posts to the current thread's looper, so the thumbnail, duration
        // and size are filled in only after initView returns. File.length() returns 0 for a
        // missing file, so a bad path shows a zero size instead of throwing.
        Handler().post {
            loadRoundImgCenterCrop(context, url, iv, 4f, isLocal = true)
            // toInt() truncates the Long, so a value beyond Int range wraps before it is
            // formatted.
            tvTime.text = time.toInt().getTimeFormatMilli()
            tvVideoSize.text = File(url).length().getFileSize()
        }
        contentView.findViewById<View>(R.id.tvDelete).round(
            22f,
            loadColor = getResColor(R.color.colorThemeLightColor),
            borderWidth = 1f
        )
        contentView.findViewById<View>(R.id.tvSave).round(
            22f,
            solidColor = getResColor(R.color.colorThemeLightColor)
        )
        tvTime.round(4f, solidColor = Color.parseColor("#4D000000"))
        // Plays the same local file full screen with a fixed 16 by 9 size and a zero seek time.
        // The constructor's context must be an AppCompatActivity for this cast to succeed.
        iv.setOnClickListener {
            val activity = context as AppCompatActivity
            activity.startActivity(Intent(activity, FullScreenPlayActivity::class.java).apply {
                putExtras(
                    bundleOf(
                        "video_id" to "",
                        "video_url" to url,
                        "video_thumb" to url,
                        "video_width" to 16,
                        "video_height" to 9,
                        "video_title" to "",
                        "user_info" to AccountMgr.getUserInfo(),
                        "VIEW_FROM" to 7,
                        "seek_time" to 0
                    )
                )
            })
        }
        contentView.findViewById<TextView>(R.id.tvDelete)
            .setOnClickListener {
                selectListener(RECORD_FINISH_DELETE, url)
                hide()
            }
        contentView.findViewById<TextView>(R.id.tvSave)
            .setOnClickListener {
                selectListener(RECORD_FINISH_SAVE, url)
                hide()
            }
    }

    override fun hideStatusBar() = true

    /**
     * Fixed dp sizes are converted to pixels. At density 2.75, the width is 360 × 2.75 = 990 px
     * and the height is 263 × 2.75 = 723.25, rounded to 723.
     */
    override fun getDialogWidth() = Utils.getApplication().resources.displayMetrics.density.times(360).roundToInt()
    override fun getDialogHeight(): Int {
        return Utils.getApplication().resources.displayMetrics.density.times(263).roundToInt()
    }
}
