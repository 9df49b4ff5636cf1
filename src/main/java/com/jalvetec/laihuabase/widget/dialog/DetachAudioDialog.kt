/*
 * Shows an audio file name with two rounded buttons whose taps are forwarded to lambdas supplied
 * by the caller. Callers register both lambdas with setCallback and may set the name before or
 * after the view exists. init styles the views, routes both buttons to onClick, and shows any name
 * stored earlier. Until setCallback runs, taps do nothing because both callbacks are null.
 */
package com.jalvetec.laihuabase.widget.dialog

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.android.laihuabase.R
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.base.BaseDialogFragment

class DetachAudioDialog : BaseDialogFragment(), View.OnClickListener {
    private var mOkCb: (() -> Unit)? = null
    private var mPlayCb: (() -> Unit)? = null
    private var mFileName: String? = null

    override fun getResId() = R.layout.dialog_audio_detach

    /**
     * Calling this again replaces both stored lambdas at once.
     */
    fun setCallback(playCB: () -> Unit, okCB: () -> Unit) {
        mPlayCb = playCB
        mOkCb = okCB

    }

    override fun init(savedInstanceState: Bundle?) {
        requireView().findViewById<ConstraintLayout>(R.id.view_parent)!!.apply {
            round(14f)
        }
        requireView().findViewById<TextView>(R.id.tv_audio_ok)!!.apply {
            round(22f,Color.parseColor("#42ccff"))
        }
        requireView().findViewById<TextView>(R.id.tv_audio_play)!!.apply {
            round(22f,Color.parseColor("#82828a"))
        }
        requireView().findViewById<TextView>(R.id.tv_audio_ok)!!.apply {
            setOnClickListener(this@DetachAudioDialog)
        }
        requireView().findViewById<TextView>(R.id.tv_audio_play)!!.apply {
            setOnClickListener(this@DetachAudioDialog)
        }
        // This is skipped when no name was set before the view was created, so the layout's own
        // text stays.
        mFileName?.run {
            requireView().findViewById<TextView>(R.id.tv_name)!!.apply {
                text = mFileName
            }
        }

    }

    fun setFileName(name: String) {
        mFileName = name
        // The view may not exist yet; init() applies the stored name later
        view?.findViewById<TextView>(R.id.tv_name)?.apply {
            text = name
        }
    }


    override fun initFragmentConfig(fragmentConfig: DialogFragmentConfig) {

    }

    override fun onClick(v: View?) {

        // Taps from any other view, or a null view, match no branch and are ignored.
        when (v?.id) {
            R.id.tv_audio_ok -> {
                mOkCb?.invoke()
            }
            R.id.tv_audio_play -> {
                mPlayCb?.invoke()
            }
        }
    }
}
