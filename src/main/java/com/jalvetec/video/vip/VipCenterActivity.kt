/*
 * Runs the VIP membership screen, with a user header, a promo banner, a list of VIP levels with a
 * personal tab and an education tab, and an open button that leads to payment or education
 * certification. initView wires the views and adapters, initData fires the requests, and
 * initObserve applies each LiveData result to the views. ivTabBg.isSelected holds which tab is
 * active (true means personal), and mSelectedBean holds the chosen level; changeOpenStatus derives
 * the button text, colour and opacity from both. Results from payment or certification, both
 * started with request code 9, trigger a user-type query or a session refresh, whose observers
 * redraw the header and may show the new-user dialog.
 */
package com.jalvetec.video.vip

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.gyf.immersionbar.ImmersionBar
import com.jalvetec.business.data.UserEntity
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.data.dao.VIPMgr
import com.jalvetec.business.sensors.trackBuyVip
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.function.getResColor
import com.jalvetec.framework.utils.function.round
import com.jalvetec.framework.utils.time.DateTools
import com.jalvetec.kotlin.view.roundRect
import com.jalvetec.kotlin.view.setVisible
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.laihuabase.ext.getDpInt
import com.jalvetec.laihuabase.extension.dp2px
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.api.UrlHelper
import com.jalvetec.laihuabase.pay.entity.VIPLevelEntity
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.video.R
import com.jalvetec.video.account.vm.AccountViewModel
import com.jalvetec.video.home.adapter.LoopAdapter
import com.jalvetec.video.pay.PayActivity
import com.jalvetec.video.vip.adapter.VipAdapter
import com.jalvetec.video.vip.dialog.VipNewUserTipsDialog
import com.jalvetec.video.vip.vm.VipViewModel
import com.jalvetec.video.vm.CommonViewModel
import com.jalvetec.video.vm.Injection
import com.jalvetec.video.web.WebActivity
import kotlinx.android.synthetic.main.activity_vip_center.*

class VipCenterActivity : BaseVMActivity<VipViewModel>(), View.OnClickListener {

    // Level picked in the list; null until the adapter callback fires, and reset to null when the
    // user switches tabs, so tvOpen shows a toast instead of paying.
    private var mSelectedBean: VIPLevelEntity? = null
    private lateinit var mCommonViewModel: CommonViewModel// 轮播图viewModel
    private lateinit var mAccountViewModel: AccountViewModel
    private lateinit var mVipAdapter: VipAdapter // 会员推荐列表适配器
    private lateinit var mBannerAdapter: LoopAdapter // 轮播图适配器
    // Set only by the user-type observer, true when the reported type is 23; gates both buying on
    // the education tab and the education badges.
    private var isEducationAuth: Boolean = false // 是否是教育用户
    // Kept after creation so the dialog is built and shown at most once per activity instance;
    // both observers that show it check it for null first.
    private var mVipNewUserDialog: VipNewUserTipsDialog? = null // 新用户入会弹窗

    override fun initVM() = ViewModelProvider(this, Injection.provideViewModelFactory()).get(VipViewModel::class.java)

    override fun getLayoutResId() = R.layout.activity_vip_center

    override fun initView() {
        ImmersionBar.with(this)
            .run {
                transparentStatusBar()
                titleBar(R.id.clToolbar)
                init()
            }
        mCommonViewModel = ViewModelProvider(this, Injection.provideViewModelFactory()).get(CommonViewModel::class.java)
        mAccountViewModel = ViewModelProvider(this, Injection.provideViewModelFactory()).get(AccountViewModel::class.java)
        // 滚动标题动态背景
        val height = dp2px(130.0f)
        // Toolbar turns solid once the content has scrolled 130dp or more, and stays transparent
        // above that so the header image shows through.
        scrollView.setOnScrollChangeListener { _: NestedScrollView?, _: Int, scrollY: Int, _: Int, _: Int ->
            clToolbar.setBackgroundColor(if (scrollY >= height) getResColor(R.color.colorLightBlack) else Color.TRANSPARENT)
        }
        //会员列表tab背景
        ivTabBg.isSelected = true
        //活动按钮的背景
        clActCountDown.roundRect(
            fillColor = Color.parseColor("#66000000"),
            topLeftCorner = dp2px(6.0f),
            bottomLeftCorner = dp2px(6.0f)
        )
        //使用新会员码的背景
        round(tvUseCode, 15f, Color.parseColor("#80000000"))
        round(tvDay, 4f, Color.WHITE)
        round(tvHour, 4f, Color.WHITE)
        round(tvMinute, 4f, Color.WHITE)
        round(tvSecond, 4f, Color.WHITE)
        //开通按钮背景
        round(tvOpen, 22f, getResColor(R.color.colorThemeColor))
        // Dimmed because no level is selected yet; changeOpenStatus raises it to 1 once one is.
        tvOpen.alpha = 0.6f

        ivBack.setOnClickListener(this)
        tvUseCode.setOnClickListener(this)
        tvOpen.setOnClickListener(this)
        vVipPersonTab.setOnClickListener(this)
        vVipEduTab.setOnClickListener(this)

        // Fills the header from the cached account before any refresh arrives; setUserInfo returns
        // early on null.
        setUserInfo(AccountMgr.getAccountInfo())
        mBannerAdapter = LoopAdapter(banner, getS(R.string.vip_center_title))
        banner.adapter = mBannerAdapter
        round(banner, 8f, Color.TRANSPARENT)

        mVipAdapter = VipAdapter(this) {
            mSelectedBean = it
            // Passes the current tab with isNeedUpdateData false, so the new selection is kept and
            // the list is not requested again; only the button is redrawn.
            changeOpenStatus(if (ivTabBg.isSelected) R.id.vVipPersonTab else R.id.vVipEduTab, false)
        }
        rcv.run {
            layoutManager = LinearLayoutManager(this@VipCenterActivity)
            adapter = mVipAdapter
        }
    }

    override fun initData() {
        // The call without an argument loads the personal list; changeOpenStatus passes 1 for the
        // education list.
        mViewModel.requestVipList()
        // The banner observer below acts only on type 15, so results for other types change
        // nothing on screen.
        mCommonViewModel.requestBannerAndType(15)
        mCommonViewModel.requestBannerAndType(23)
        mCommonViewModel.requestConfigInfo(14)
        mAccountViewModel.requestUserInfoType()
        AccountMgr.getAccountInfo()?.let {
            // A new VIP user first asks the server to set the new-VIP time; its observer refreshes
            // the session, and the refresh observer then feeds the adapter and the dialog check.
            if (it.isVIPNewUser) {
                mViewModel.requestSetNewVipTime()
            } else {
                // appNewVipTime is multiplied by 1000, matching the millisecond
                // System.currentTimeMillis comparisons used elsewhere.
                mVipAdapter.setShowNewUserVip(it.appNewVipTime * 1000,  VIPMgr.instance.isVideoVip(it.id))
            }
        }
    }

    override fun initObserve() {
        mViewModel.mUiState.observe(this){
            // Loading dialog follows showLoading on every emission; any error text is toasted as
            // well.
            if (it.showLoading) showLoadingDialog(it.msg) else dismissLoadingDialog()
            it.showError?.let { msg -> ToastUtils.show(msg) }
        }
        //会员列表数据
        mViewModel.mVipLevelListObserver.observe(this){data ->
            mVipAdapter.clearData()
            mVipAdapter.addData(data)
            mVipAdapter.notifyDataSetChanged()
            if (data.isNotEmpty()) {
                AccountMgr.getAccountInfo()?.let{ user ->
                    val showDialog = data.first().getNewUserEndTime(user.appNewVipTime * 1000L) > System.currentTimeMillis()
                        && !VIPMgr.instance.isVideoVip(user.id)
                    // The dialog appears only while the first level's new-user window, derived
                    // from appNewVipTime in milliseconds, is still open and the user is not yet a
                    // video VIP.
                    if (showDialog) {
                        // The null check stops the dialog from reappearing when the list reloads
                        // after a tab switch.
                        if (mVipNewUserDialog == null) {
                            mVipNewUserDialog = VipNewUserTipsDialog(this, data.first())
                            mVipNewUserDialog?.show()
                        }
                    }
                }
            }
        }
        //设置新用户会员时间后 刷新session
        mViewModel.mNeedSetNewVipTimeObserver.observe(this){
            mAccountViewModel.requestRefreshSession(1)
        }
        //轮播图
        mCommonViewModel.mBannerTypeAndListObserver.observe(this){pair ->
            when(pair.first){
                15 -> {
                    // With no banners, the banner is hidden and the intro image is pinned to the
                    // parent top: margins 15, 184, 15 dp, 30dp top padding, 8dp corners, so it
                    // sits below the toolbar.
                    if (pair.second.isEmpty()){
                        banner.visibility = View.GONE
                        //将引荐图片顶到toolbar下面
                        ivVipBenefitIntroduce.run {
                            val layoutParams = layoutParams as ConstraintLayout.LayoutParams
                            // Both branches set topToTop and topToBottom, clearing the other one,
                            // so neither anchor lingers when the layout changes.
                            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                            layoutParams.topToBottom = View.NO_ID
                            layoutParams.setMargins(dp2px(15.0f), dp2px(184.0f)!!, dp2px(15.0f)!!, 0)
                            this.layoutParams = layoutParams
                            setPadding(0, 30f.getDpInt(), 0, 0)
                            round(this, 8f)
                        }
                    }else {
                        // Banners autoplay every 4000 ms with a 4000 ms animation; the intro image
                        // is anchored below the banner with margins 30, 40, 30 dp and square
                        // corners.
                        mBannerAdapter.setData(pair.second)
                        banner.setPlayDelay(4 * 1000)
                        banner.setAnimationDurtion(4 * 1000)
                        ivVipBenefitIntroduce.run {
                            val layoutParams = layoutParams as ConstraintLayout.LayoutParams
                            layoutParams.topToBottom = R.id.banner
                            layoutParams.topToTop = View.NO_ID
                            layoutParams.setMargins(dp2px(30.0f)!!, dp2px(40.0f)!!, dp2px(30.0f)!!, 0)
                            this.layoutParams = layoutParams
                            setPadding(0, 0, 0, 0)
                            round(this, 0f)
                        }
                    }
                }
            }
        }
        //获取动态配置数据 规则
        mCommonViewModel.mVipCodeUrl.observe(this){
            // Shown only when the configured code URL is non-empty; the tvUseCode click opens that
            // URL.
            tvUseCode.setVisible(!it.isNullOrEmpty())
        }
        mAccountViewModel.mRefreshSessionPairObserver.observe(this){
            AccountMgr.getAccountInfo()?.let { account ->
                setUserInfo(account)
                mVipAdapter.setShowNewUserVip(account.appNewVipTime * 1000, VIPMgr.instance.isVideoVip(account.id))
                mVipAdapter.getFirstData()?.let { bean ->
                    val showDialog = bean.getNewUserEndTime(account.appNewVipTime * 1000L) > System.currentTimeMillis()
                        && !VIPMgr.instance.isVideoVip(account.id)
                    if (showDialog) {
                        if (mVipNewUserDialog == null) {
                            mVipNewUserDialog = VipNewUserTipsDialog(this, bean)
                            mVipNewUserDialog?.show()
                        }
                    }
                }
            }
        }
        //获取用户类型
        mAccountViewModel.mUserInfoTypeObserver.observe(this){
            // User type 23 marks the account as education-certified.
            isEducationAuth = it == 23
            // On the personal tab nothing shown depends on the flag. Past this return the
            // education tab is active, so the call redraws it without reloading or clearing the
            // selection.
            if (ivTabBg.isSelected) return@observe
            changeOpenStatus(if (ivTabBg.isSelected) R.id.vVipPersonTab else R.id.vVipEduTab, false)
        }

    }

    private fun setUserInfo(userInfo: UserEntity?){
        if (userInfo == null) return
        tvName.text = userInfo.nickname
        val isVip = VIPMgr.instance.isVideoVip(userInfo.id)
        val headUrl = userInfo.headImgUrl
        loadImage(this, headUrl, ivAvatar, R.drawable.def_user_icon, R.drawable.def_user_icon, false)
        ivVipMark.setVisible(isVip)
        // The mark icon follows the account's isEdu flag; whether it is shown follows VIP status.
        ivVipMark.setImageResource(if (userInfo.isEdu == 1) R.mipmap.ic_vip_education_mark else R.mipmap.ic_vip_person_mark)
        ivAvatar.setBorderColorResource(if (isVip) R.color.transparent else R.color.white)
        tvVipTime.setVisible(isVip)
        val time = VIPMgr.instance.getVideoVipExpireTime()
        // Lifetime members get a fixed label; others see the expiry time formatted as yyyy.MM.dd.
        tvVipTime.text = if (userInfo.isLifetimeVIP) getString(R.string.lief_time) else getString(R.string.vip_expire_time, DateTools.formatTimeLimit(time, "yyyy.MM.dd"))
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.ivBack -> finish()

            R.id.tvUseCode -> WebActivity.goWebActivity(this, mCommonViewModel.mVipCodeUrl.value!!)

            // The default isNeedUpdateData of true clears the selection and reloads the list for
            // the tapped tab.
            R.id.vVipPersonTab,R.id.vVipEduTab -> changeOpenStatus(v.id)

            R.id.tvOpen -> {
                // Buying is allowed on the personal tab, or on the education tab once certified;
                // otherwise the certification page opens with the same request code.
                if (ivTabBg.isSelected || isEducationAuth){
                    mSelectedBean?.let {
                        // The new-user price applies while the window is open and the user is not
                        // a video VIP; otherwise, or if it stays empty, the regular price is used.
                        var price = ""
                        AccountMgr.getAccountInfo()?.let { account ->
                            if (it.getNewUserEndTime(account.appNewVipTime * 1000L) > System.currentTimeMillis()
                                && !VIPMgr.instance.isVideoVip(account.id)){
                                price = it.newUserPrice
                            }
                        }
                        if (price.isEmpty()) price = it.price
                        trackBuyVip(it, price.toFloat(), mPageSource)
                        //普通用户会员支付
                        if (it.isEdu != 1){
                            val bundle = bundleOf("PAY_PROGRAM_TYPE" to 1, "id" to it.id,
                                "KEY_PAY_PROGRAM_PRICE" to "$price", "KEY_PAY_PROGRAM_VIP_MONTH" to it.month.toString(),
                                "KEY_PAY_PROGRAM_VIP_LEVEL_NAME" to it.levelName)
                            val intent = Intent(this, PayActivity::class.java)
                            intent.putExtras(bundle)
                            // Request code 9 is shared with the certification flow;
                            // onActivityResult tells them apart by the type extra.
                            startActivityForResult(intent, 9)
                        }else if (isEducationAuth){
                            val bundle = bundleOf("PAY_PROGRAM_TYPE" to 4, "id" to it.id,
                                "KEY_PAY_PROGRAM_PRICE" to "$price", "KEY_PAY_PROGRAM_VIP_MONTH" to it.month.toString(),
                                "KEY_PAY_PROGRAM_VIP_LEVEL_NAME" to it.levelName)
                            val intent = Intent(this, PayActivity::class.java)
                            intent.putExtras(bundle)
                            startActivityForResult(intent, 9)
                        }
                    } ?: ToastUtils.show("请选择需要购买的会员")
                }else{
                    //去教育认证
                    WebActivity.goWebActivityForResult(this, UrlHelper.eduCertificationUrl, getS(R.string.edu_certification), requestCode = 9)
                }
            }
        }
    }

    // isNeedUpdateData is false for adapter and observer calls, which only repaint the button, and
    // true for tab taps, which also drop the selection and reload.
    private fun changeOpenStatus(vipTabId: Int, isNeedUpdateData: Boolean = true){
        ivTabBg.isSelected = vipTabId == R.id.vVipPersonTab
        if (isNeedUpdateData) mSelectedBean = null
        ivTabBg.setImageResource(if (vipTabId == R.id.vVipPersonTab) R.mipmap.ic_vip_tab_bg_left else R.mipmap.ic_vip_tab_bg_right)
        val alpha = 0.6f
        if (vipTabId == R.id.vVipPersonTab){
            if (isNeedUpdateData) mViewModel.requestVipList()
            ivVipEducationAuth.visibility = View.GONE
            tvVipEducationAuthStatus.visibility = View.GONE
            round(tvOpen, 22f, getResColor(R.color.colorThemeColor))
            // On the personal tab, the label is renew or open based on VIP status once a level is
            // chosen, or a prompt to pick one; opacity is full only with a selection.
            tvOpen.text = if (mSelectedBean != null) {
                if (VIPMgr.instance.isVideoVip(AccountUtils.getUserId())) getS(R.string.immediately_renew) else getS(R.string.immediately_open)
            } else {
                getS(R.string.please_select_set_meal)
            }
            tvOpen.alpha = if (mSelectedBean != null) 1f else alpha
        }else{
            if (isNeedUpdateData) mViewModel.requestVipList(1)
            ivVipEducationAuth.setVisible(isEducationAuth)
            tvVipEducationAuthStatus.setVisible(isEducationAuth)
            round(tvOpen, 22f, Color.parseColor("#FFEBC597"))
            // On the education tab, uncertified users see a certify prompt at full opacity, since
            // tapping leads to certification. Certified users get the dimmed button until a level
            // is chosen.
            tvOpen.text = if (isEducationAuth) {
                if (VIPMgr.instance.isVideoVip(AccountUtils.getUserId())) getS(R.string.immediately_renew) else getS(R.string.immediately_open)
            } else {
                getS(R.string.click_and_go_to_education_authorization)
            }
            tvOpen.alpha = if (isEducationAuth && mSelectedBean == null) alpha else 1f
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only successful results for request code 9 are handled.
        if (requestCode == 9 && resultCode == Activity.RESULT_OK){
            //购买会员和去教育认证
            if (data != null){
                val type = data.getIntExtra("type", 0)
                // Type 23 re-queries the user type so certification unlocks the education tab; any
                // other type, or no data, refreshes the session to pick up a purchase.
                if (type == 23){
                    mAccountViewModel.requestUserInfoType()
                } else {
                    mAccountViewModel.requestRefreshSession(1)
                }
            }else{
                mAccountViewModel.requestRefreshSession(1)
            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the adapter's countdown when the screen is destroyed.
        mVipAdapter.cancelCountDown()
    }
}
