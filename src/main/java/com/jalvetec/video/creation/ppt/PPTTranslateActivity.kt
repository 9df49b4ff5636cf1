/*
 * Shows a dialog-style screen while PPTTranslateService translates a PPT file, and starts that
 * translation when the screen is opened from file selection. initView reads the file path and the
 * origin type from the intent extras. Both buttons hand off to the service and close the screen:
 * one moves the work to the foreground, the other cancels it. An event-bus subscriber also closes
 * the screen once the translation reports success.
 */
package com.jalvetec.video.creation.ppt

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.video.R
import com.jalvetec.video.service.PPTTranslateService
import com.jalvetec.video.vm.Injection
import com.jalvetec.xlog.JalvetecLogger
import kotlinx.android.synthetic.main.activity_ppt_translating.*

class PPTTranslateActivity : BaseVMActivity<PPTViewModel>() {


    // Intent extra keys, plus the two accepted FROM_TYPE values that initView switches on.
    companion object {
        const val FROM_TYPE = "fromType"
        const val FROM_FILE_SELECT = 1
        const val FROM_NOTIFICATION = 2
        const val FILE_PATH = "filePath"
    }


    private var mFilePath = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // The transition is set before super.onCreate, so the screen opens with the scale
        // animation.
        overridePendingTransition(R.anim.dialog_enter_scale_anim, R.anim.dialog_exit_scale_anim)
        super.onCreate(savedInstanceState)
    }

    override fun getLayoutResId() = R.layout.activity_ppt_translating

    override fun initData() {
    }

    override fun initView() {
        val bundle = intent.extras
        val fromType: Int
        if (bundle != null) {
            // The empty default keeps mFilePath non-null even when the extra is absent.
            mFilePath = bundle.getString(FILE_PATH, "")
            fromType = bundle.getInt(FROM_TYPE)
        } else {
            // Without extras, the screen is treated as opened from file selection, so the service
            // is started with an empty path.
            fromType = FROM_FILE_SELECT
        }

        tvHideDialog.setOnClickListener {
            PPTTranslateService.startFrontService(this)
            finish()
        }


        tvCancelTranslate.setOnClickListener {
            PPTTranslateService.cancelTranslate(this)
            finish()
        }

        // Opened from the notification: the translation is already running
        when (fromType) {
            FROM_NOTIFICATION -> {
            }
            FROM_FILE_SELECT -> {
                PPTTranslateService.startTranslateService(this, mFilePath)
            }
            else -> {
                JalvetecLogger.e("fromType params Error!!!")
                return
            }
        }
    }

    // Runs for bus events with code 1689 and simply closes the dialog.
    @Subscribe(code = 1689)
    fun pptTranslateSuccess() {
        finish()
    }


    override fun onPause() {
        super.onPause()
        overridePendingTransition(R.anim.dialog_enter_scale_anim, R.anim.dialog_exit_scale_anim)
    }

    override fun initVM(): PPTViewModel {
        val factory = Injection.provideViewModelFactory()
        return ViewModelProvider(this, factory).get(PPTViewModel::class.java)
    }

    override fun initObserve() {
    }
}
