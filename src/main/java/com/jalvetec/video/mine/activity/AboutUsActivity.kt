/*
 * Fills the version line and opens the two agreement pages in WebActivity. The version name from
 * AppUtils is formatted into the current_version_xxx string. The activity itself listens to both
 * links and onClick tells them apart by view id.
 */
package com.jalvetec.video.mine.activity

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.jalvetec.framework.utils.AppUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.base.ActivityConfig
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.video.R
import com.jalvetec.video.web.WebActivity

/**
 * 关于我们: the app's name and version, and the user agreement and privacy policy pages (the same
 * addresses Settings opens). The back arrow is wired by BaseActivity's title bar.
 */
class AboutUsActivity : BaseActivity<BasePresenter>(), View.OnClickListener {

    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        // Set after super so the base defaults don't overwrite it; this screen opts out of RxBus.
        activityConfig.isApplyRxBus = false
    }

    override fun getResId(): Int = R.layout.activity_about_us

    override fun init(savedInstanceState: Bundle?) {
        findViewById<TextView>(R.id.tvAboutVersion).text =
            String.format(getS(R.string.current_version_xxx), AppUtils.getAppVersionName())
        findViewById<TextView>(R.id.tvAboutUserAgreement).setOnClickListener(this)
        findViewById<TextView>(R.id.tvAboutPrivacy).setOnClickListener(this)
    }

    /**
     * The status bar is white to match this page.
     */
    override fun getStatusBarColor(): Int = Color.WHITE

    override fun onClick(v: View?) {
        // A null view or any other id does nothing.
        when (v?.id) {
            R.id.tvAboutUserAgreement ->
                WebActivity.goWebActivity(this, "https://www.app.example/mobile/agreements/user")
            R.id.tvAboutPrivacy ->
                WebActivity.goWebActivity(this, "https://www.app.example/mobile/agreements/privacy")
        }
    }
}
