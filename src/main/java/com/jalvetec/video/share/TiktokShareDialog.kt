package com.jalvetec.video.share

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.view.View
import android.widget.TextView
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.file.notifyGallery
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.laihuabase.dialog.BaseCenterDialog
import com.jalvetec.laihuabase.utils.saveVideoToGallery
import com.jalvetec.laihuabase.widget.ProgressButton
import com.jalvetec.video.R
import okhttp3.Call

class TiktokShareDialog(
    private val shareBean: ShareBean,
    private val ok: (String) -> Unit,
    context: Context
) : BaseCenterDialog(context) {

    private lateinit var btnProgressButton: ProgressButton
    private lateinit var content: TextView
    private var call: Call? = null

    override fun getResId(): Int {
        return R.layout.dialog_tiktok_tip_layout
    }

    override fun getStyleId(): Int {
        return R.style.dialog_style
    }

    override fun getPadding(): Rect {
        return Rect(dip2px(30.0f), 0, dip2px(30.0f), 0)
    }

    override fun initView(contentView: View) {
        btnProgressButton = contentView.findViewById(R.id.tv_ok)
        content = contentView.findViewById(R.id.tv_content)
        btnProgressButton.setOnClickListener {
            doAction()
        }
        btnProgressButton.run {
            // In #88ffffff the leading 88 is alpha, so about 53% opaque white.
            mBackgroundProgressColor = Color.parseColor("#d20000")
            mProgressColor = Color.parseColor("#88ffffff")
            round = 0.0f
            invalidate()
        }
        // Runs release on every dismissal, however the dialog closes.
        setOnDismissListener {
            release()
        }
    }

    /**
     * Without a local file the text announces an automatic launch after download and the download
     * below starts; with a local file it is passed to ok at once.
     */
    private fun doAction() {
        val localPath = shareBean.localPath
        if (localPath.isNullOrEmpty()) {
            content.text = "下载完成后会自动调起抖音"
        } else {
            ok(localPath)
            hide()
            return
        }
        // Progress is cur divided by total, so 512 of 2048 gives 0.25.
        call = saveVideoToGallery(context, shareBean.url!!, shareBean.title, shareBean.id, {
            // A null result skips the gallery notice and ok, but the dialog still hides.
            it?.run {
                context.notifyGallery(it.first)
                ok(it.second)
            }
            hide()
        }, { cur, total ->
            btnProgressButton.progress = cur.toFloat().div(total)
        }, {
            it.printStackTrace()
            // Dismissing cancels the download; that failure is not reported.
            if (dialog.isShowing) ToastUtils.show("下载失败")
        })
    }

    /**
     * Cancels the download, if any, then clears the reference, so repeated calls do nothing more.
     */
    private fun release() {
        call?.cancel()
        call = null
    }
}
