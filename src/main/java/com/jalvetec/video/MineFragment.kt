/*
 * Shows the signed-in user's profile page: name, ID, avatar, VIP state and expiry, badges for
 * draft, works and unread message counts, and a grid of entries that open other screens. Profile
 * and VIP fields are read from the account and VIP managers each time the fragment resumes or is
 * unhidden. Draft and works counts come from two view models: they are asked to reload at setup
 * and again whenever a matching bus event arrives, and LiveData observers copy each result into
 * its badge. Message counts come straight from a bus event. A scroll listener fades the title bar
 * in and switches the status bar style, and each tap logs an analytics event before opening its
 * screen.
 */
package com.jalvetec.video

import android.content.Intent
import android.graphics.Color
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

import com.gyf.immersionbar.ImmersionBar
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.data.dao.VIPMgr
import com.jalvetec.business.sensors.trackEvent
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.function.round
import com.jalvetec.framework.utils.time.DateTools
import com.jalvetec.kotlin.view.setVisible
import com.jalvetec.laihuabase.base.AppConfig
import com.jalvetec.laihuabase.base.BaseVMFragment
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.api.UrlHelper
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.video.account.vm.AccountViewModel
import com.jalvetec.video.creation.CreationViewModel
import com.jalvetec.video.creation.MineWorksActivity
import com.jalvetec.video.illustrate.ui.MineDraftActivity
import com.jalvetec.video.illustrate.vm.IllustrateDraftViewModel
import com.jalvetec.video.mine.activity.MineCloudMaterialActivity
import com.jalvetec.video.mine.activity.MineWalletActivity
import com.jalvetec.video.mine.activity.MsgActivity
import com.jalvetec.video.mine.activity.PayHistoryActivity
import com.jalvetec.video.mine.activity.SettingActivity
import com.jalvetec.video.mine.activity.UserInfoActivity
import com.jalvetec.video.vip.VipCenterActivity
import com.jalvetec.video.vm.Injection
import com.jalvetec.video.web.WebActivity
import com.meiqia.meiqiasdk.imageloader.MQGlideImageLoader4
import com.meiqia.meiqiasdk.imageloader.MQImage
import com.meiqia.meiqiasdk.util.MQIntentBuilder
import com.scwang.smart.refresh.layout.util.SmartUtil
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import kotlinx.android.synthetic.main.fragment_mine.*

class MineFragment : BaseVMFragment<AccountViewModel>(), View.OnClickListener {

    override fun initVM(): AccountViewModel {
        // Scoped to the host activity, so this view model instance is shared with anything else in
        // that activity that asks for AccountViewModel.
        return ViewModelProvider(activity as ViewModelStoreOwner, Injection.provideViewModelFactory()).get(AccountViewModel::class.java)
    }

    private lateinit var mDraftViewModel: IllustrateDraftViewModel
    private lateinit var mWorksViewModel: CreationViewModel

    override fun initFragmentConfig(config: AppConfig) {
        super.initFragmentConfig(config)
        // Sets the config flag for the event bus, through which the @Subscribe methods at the end
        // of this class receive their events.
        config.isApplyRxBus = true
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_mine
    }

    override fun initView() {
        // Both fields are lateinit, so they must be assigned here before initObserve or any bus
        // handler reads them. Otherwise Kotlin throws UninitializedPropertyAccessException. The
        // draft model lives in the activity's scope, while the works model at the next line lives
        // in this fragment's scope.
        mDraftViewModel = ViewModelProvider(activity as ViewModelStoreOwner, Injection.provideViewModelFactory()).get(IllustrateDraftViewModel::class.java)
        mWorksViewModel = ViewModelProvider(this, Injection.provideViewModelFactory()).get(CreationViewModel::class.java)

        val statusBarH = ImmersionBar.getStatusBarHeight(this)

        // The cast requires tvTitle's parent to be a ConstraintLayout, or it throws
        // ClassCastException.
        val lp = tvTitle.layoutParams as ConstraintLayout.LayoutParams
        lp.width = ConstraintLayout.LayoutParams.MATCH_PARENT
        // The bar grows by the status bar height, and the top padding below pushes the text under
        // the status bar, so the title stays readable when the status bar is transparent.
        lp.height = SmartUtil.dp2px(45f) + statusBarH
        tvTitle.layoutParams = lp
        tvTitle.setPadding(0, statusBarH + SmartUtil.dp2px(10f), 0, 0)

        // Title fades in while scrolling and becomes opaque past this offset
        val scrollTop = SmartUtil.dp2px(130f)
        scrollView.setOnScrollChangeListener(object : View.OnScrollChangeListener {
            override fun onScrollChange(v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                // Alpha rises linearly with scroll. For example, if the threshold comes to 390 px,
                // a scrollY of 195 gives alpha 0.5. At or past the threshold it stays at 1.
                tvTitle.alpha = if (scrollY >= scrollTop) 1f else scrollY.toFloat() / scrollTop.toFloat()
                // Past the threshold the status bar turns white to match the now-opaque title.
                // Above it the bar goes back to transparent. Both branches keep dark status bar
                // icons.
                if (scrollY >= scrollTop) {
                    ImmersionBar.with(this@MineFragment)
                            .statusBarColor(R.color.white)
                            .statusBarDarkFont(true)
                            .init()
                } else {
                    ImmersionBar.with(this@MineFragment)
                            .transparentStatusBar()
                            .statusBarDarkFont(true)
                            .init()
                }
            }
        })
        // Rounds the open-VIP button with a 15 corner radius and fills it with the given color.
        tvOpenVip.round(15f, Color.parseColor("#FFEBC597"))

        ivAvatar.setOnClickListener(this)
        tvName.setOnClickListener(this)
        clVipOpenTips.setOnClickListener(this)
        tvOpenVip.setOnClickListener(this)
        ivMineDraft.setOnClickListener(this)
        tvDraft.setOnClickListener(this)
        ivMineCreative.setOnClickListener(this)
        tvMineCreative.setOnClickListener(this)
        ivMineMaterial.setOnClickListener(this)
        tvMineMaterial.setOnClickListener(this)
        tvWallet.setOnClickListener(this)
        tvBuyHistory.setOnClickListener(this)
        tvMsg.setOnClickListener(this)
        tvCustomerService.setOnClickListener(this)
        tvQAQ.setOnClickListener(this)
        tvFeedback.setOnClickListener(this)
        tvSetting.setOnClickListener(this)
        // Requests both counts once at setup, so the badges fill in without waiting for a bus
        // event.
        onIllustrateDraftNumChange()
        onWorksNumChange()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the profile on each resume, so changes made on other screens show up on
        // return.
        setUserInfo()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Showing or hiding a fragment with a transaction does not call onResume. This branch
        // refreshes the profile when the page becomes visible again.
        if(!hidden){
            setUserInfo()
        }
    }

    override fun initObserve() {
        mDraftViewModel.mIllDraftTotalNum.observe(this, Observer {
            // A count of zero or less hides the badge. The text is still updated.
            tvDraftNum.setVisible(it > 0)
            tvDraftNum.text = it.toString()
        })
        mWorksViewModel.mWorksTotalNum.observe(this, Observer {
            tvCreativeNum.setVisible(it > 0)
            tvCreativeNum.text = it.toString()
        })
    }

    override fun initData() {
    }

    private fun setUserInfo() {
        // With no account info the whole block is skipped, and the views keep whatever they showed
        // last.
        AccountMgr.getAccountInfo()?.let {
            tvName.text = it.nickname
            tvTitle.text = it.nickname
            tvUserId.text = "ID:${it.visibleId}"
            // This single flag drives the VIP mark, the avatar border, and which of the open-VIP
            // or VIP-opened/expiry views are shown.
            val foreverVIP = VIPMgr.instance.isVideoVip(it.id)
            val avatarUrl = it.headImgUrl
            loadImage(this, avatarUrl, ivAvatar, R.drawable.def_user_icon, R.drawable.def_user_icon)
            ivVipMark.setVisible(foreverVIP)
            // The mark image is picked by isEdu == 1 even when the mark is hidden, so it is
            // already correct if VIP state later turns on.
            ivVipMark.setImageResource(if (it.isEdu == 1) R.mipmap.ic_vip_education_mark else R.mipmap.ic_vip_person_mark)
            ivAvatar.setBorderColorResource(if (foreverVIP) R.color.transparent else R.color.white)
            tvOpenVip.setVisible(!foreverVIP)
            tvVipOpened.setVisible(foreverVIP)
            tvVipTime.setVisible(foreverVIP)
            val vExTime = VIPMgr.instance.getVideoVipExpireTime()
            // Lifetime VIPs get the lifetime text. Everyone else gets the expiry time formatted as
            // year.month.day inside the expiry string resource.
            tvVipTime.text = if (it.isLifetimeVIP) getString(R.string.lief_time) else getString(R.string.vip_expire_time, DateTools.formatTimeLimit(vExTime, "yyyy.MM.dd"))
        }
    }

    override fun onClick(v: View?) {
        // A null view or an unlisted id matches no branch. The analytics call after the when block
        // still runs.
        when (v?.id) {
            R.id.ivAvatar, R.id.tvName -> {
                trackEvent("myPageClick",  "entry_name", "个人资料")
                startActivity(Intent(activity, UserInfoActivity::class.java))
            }
            R.id.clVipOpenTips, R.id.tvOpenVip -> {
                trackEvent("myPageClick",  "entry_name", "会员中心")
                startActivity(Intent(activity, VipCenterActivity::class.java))
            }
            R.id.ivMineDraft, R.id.tvDraft -> {
                trackEvent("myPageClick",  "entry_name", getS(R.string.draft))
                startActivity(Intent(activity, MineDraftActivity::class.java))
            }
            R.id.ivMineCreative, R.id.tvMineCreative -> {
                trackEvent("myPageClick",  "entry_name", getS(R.string.mine_works))
                startActivity(Intent(activity, MineWorksActivity::class.java))
            }
            R.id.ivMineMaterial, R.id.tvMineMaterial -> {
                trackEvent("myPageClick",  "entry_name", getS(R.string.mine_material_library))
                startActivity(Intent(activity, MineCloudMaterialActivity::class.java))
            }
            R.id.tvWallet -> {
                trackEvent("myPageClick",  "entry_name", getS(R.string.wallet))
                startActivity(Intent(activity, MineWalletActivity::class.java))
            }
            R.id.tvBuyHistory -> {
                trackEvent("myPageClick",  "entry_name", getS(R.string.buy_history))
                // Opens the payment history with a "type" extra set to 1.
                startActivity(Intent(activity, PayHistoryActivity::class.java).putExtras(bundleOf("type" to 1)))
            }
            R.id.tvMsg -> {
                trackEvent("myPageClick",  "entry_name", getS(R.string.sys_msg))
                startActivity(Intent(activity, MsgActivity::class.java))
            }
            R.id.tvCustomerService -> {
                trackEvent("myPageClick",  "entry_name", getS(R.string.customer_service))
                // Installs the image loader just before opening the customer-service chat screen.
                // The next line attaches the user ID as client info.
                MQImage.setImageLoader(MQGlideImageLoader4())
                startActivity(MQIntentBuilder(context).setClientInfo(hashMapOf("name" to "用户ID: ${AccountUtils.getUserId()}")).build())
            }
            R.id.tvQAQ -> {
                val title = getString(R.string.use_tutorial)
                trackEvent("myPageClick",  "entry_name", title)
                // Requires the fragment to be attached, because context!! throws
                // NullPointerException when it is null.
                WebActivity.goWebActivity(context!!, "https://video-wiki.jalvetec.com/app/appindex.html", title)
            }
            R.id.tvFeedback -> {
                trackEvent("myPageClick",  "entry_name", getS(R.string.feedback))
                // The same string resource supplies both the tracking label and the page title.
                WebActivity.goWebActivity(context!!, UrlHelper.getFeedbackUrl() + "?isLV=1", getS(R.string.feedback))
            }
            R.id.tvSetting -> {
                trackEvent("myPageClick",  "entry_name", getS(R.string.setting))
                startActivity(Intent(activity, SettingActivity::class.java))
            }
        }
        // Runs after every click, whether or not a branch matched.
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    // Called by the bus for its code and also directly from initView. It only triggers a reload,
    // and the observer on mIllDraftTotalNum updates the badge when the count arrives.
    @Subscribe(code = 24579)
    fun onIllustrateDraftNumChange() {
        mDraftViewModel.requestIllDraftTotalNum()
    }

    @Subscribe(code = 24580)
    fun onWorksNumChange() {
        // Same pattern as the draft count: the result reaches tvCreativeNum through the
        // mWorksTotalNum observer.
        mWorksViewModel.requestWorksTotalNum()
    }

    @Subscribe(code = 121)
    fun onPushMsgChange(msgNum: Int) {
        // Unlike the other counts, this one is applied to the view directly from the event's
        // argument, with no view model in between.
        tvMsgNum.setVisible(msgNum > 0)
        tvMsgNum.text = msgNum.toString()
    }
}
