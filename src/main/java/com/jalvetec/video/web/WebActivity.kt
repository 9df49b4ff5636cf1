/*
 * Hosts a WebView page that other screens open through the companion launchers, which store the
 * URL, title, share flag and source as intent extras that the lazy fields read back. initView sets
 * up the toolbar and calls initWebView, which configures settings, clients, download handling and
 * the JavaScript bridge, then loads the first URL through webLoad. Every in-page navigation is
 * also routed through webLoad, so cookies are rewritten before each load. Page scripts call
 * JsInterface to close the page, request login, open purchase or share screens and flag an
 * education certification, while login and image-picker results come back through
 * onActivityResult. Back presses walk the WebView history first and only then leave the activity,
 * sometimes with a result.
 */
package com.jalvetec.video.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import com.gyf.immersionbar.ImmersionBar
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.framework.utils.AppUtils
import com.jalvetec.framework.utils.FkConstants
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.NetworkUtils
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.toastS
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.laihuabase.base.EmptyViewModel
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.api.UrlHelper
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.utils.setVisible
import com.jalvetec.laihuabase.widget.statelayout.StateLayout
import com.jalvetec.video.R
import com.jalvetec.video.account.LoginActivity
import com.jalvetec.video.share.ShareActivity
import com.jalvetec.video.share.ShareBean
import com.jalvetec.video.share.ShareHelper
import com.jalvetec.video.vip.VipCenterActivity
import com.jalvetec.video.vm.Injection
import com.jalvetec.xlog.JalvetecLogger
import kotlinx.android.synthetic.main.activity_web.*

class WebActivity : BaseVMActivity<EmptyViewModel>() {

    // OPEN_IMG and REQUEST_LOGIN are the request codes that onActivityResult dispatches on, so
    // they must stay distinct.
    companion object {
        private const val WEB_URL = "web_url"
        private const val WEB_TITLE = "web_title"
        private const val WEB_SHOW_SHARE = "web_show_share"
        private const val OPEN_IMG = 0
        private const val ICON_CLOSE_W = 16F
        private const val REQUEST_LOGIN = 0x1251

        /**
         * Without a connection it shows a toast and starts nothing; otherwise all four values
         * travel as extras, with blank defaults when omitted.
         */
        fun goWebActivity(context: Context, url : String = "", title : String = "", isShowShare:Boolean = false, pageSource: String = ""){
            if(!NetworkUtils.isConnected()){
                toastS("无网络连接，请检查网络")
                return
            }
            val intent = Intent(context, WebActivity::class.java)
            intent.putExtras(bundleOf(WEB_URL to url,
                WEB_TITLE to title,
                WEB_SHOW_SHARE to isShowShare,
                "source" to pageSource))
            context.startActivity(intent)
        }

        fun goWebActivityForResult(context: Context, url : String = "", title : String = "", isShowShare:Boolean = false, pageSource: String = "", requestCode: Int){
            if(!NetworkUtils.isConnected()){
                toastS("无网络连接，请检查网络")
                return
            }
            // The context must be an AppCompatActivity, because the cast throws ClassCastException
            // for any other Context.
            val activity = (context as AppCompatActivity)
            val intent = Intent(activity, WebActivity::class.java)
            intent.putExtras(bundleOf(WEB_URL to url,
                WEB_TITLE to title,
                WEB_SHOW_SHARE to isShowShare, "source" to pageSource))
            activity.startActivityForResult(intent, requestCode)
        }
    }

    // Holds the page's file chooser callback from onShowFileChooser until the OPEN_IMG result
    // answers it.
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    private val mUrl:String? by lazy {
        intent.getStringExtra(WEB_URL)
    }
    private val mTitle : String? by lazy {
        intent.getStringExtra(WEB_TITLE)
    }
    private val mIsShowShare : Boolean by lazy {
        intent.getBooleanExtra(WEB_SHOW_SHARE, false)
    }
    // Set by JsInterface.showLogin; after a successful login this URL is loaded, or the current
    // page is reloaded when it is empty.
    private var mLoginNextUrl = ""

    override fun getLayoutResId(): Int = R.layout.activity_web

    /**
     * 优先使用传入的title，为空时获取H5当前的title
     */
    private fun getCurTitle():String?{
        // For example, a launch title of "Help" is returned as is, while a blank launch title
        // falls back to the title the WebView currently reports.
        return if(!LhStringUtils.isBlank(mTitle)){
            mTitle
        } else {
            getWebTitle()
        }
    }

    private fun getWebTitle():String{
        return web_webview.title
    }

    override fun initView() {
        ImmersionBar.with(this)
                .titleBar(R.id.clToolBar)
                .statusBarColor(R.color.white)
                .statusBarDarkFont(true)
                .init()
        title_bar_title_tv.ellipsize = TextUtils.TruncateAt.MIDDLE
        if(mIsShowShare){
            title_bar_share.visibility = View.VISIBLE
        }
        ivBack.setOnClickListener {
            handleWebNotCanBack()
        }
        title_bar_share.setOnClickListener {
            // Pages whose URL contains "5years" share with a fixed title and description; every
            // other page uses the string resources.
            if(web_webview.url.contains("5years")){
                ShareActivity.goShareActivity(this, ShareHelper.SHARE_TYPE_H5,ShareBean.Builder()
                    .setTitle("来画5周年庆，终身VIP限量抢购")
                    .setDes("绝无仅有的力度，会员功能无限制使用，低调！低调！低调！")
                    .setUrl(web_webview.url)
                    .setSource("H5")
                    .creative()
                )
            }else{
                ShareActivity.goShareActivity(this, ShareHelper.SHARE_TYPE_H5,ShareBean.Builder()
                    .setTitle(getS(R.string.share_competition_title))
                    .setDes(getS(R.string.share_competition_desc))
                    .setUrl(web_webview.url)
                    .setSource("H5")
                    .creative()
                )
            }

        }
        btn_copy_link.setOnClickListener {
            val url = web_webview.url
            ToastUtils.show("链接已复制到剪贴板")
            AppUtils.copyTextToClipboard(this, url)
        }
        // The copy-link button is shown only when the "develop_status" preference is true, and it
        // defaults to hidden.
        btn_copy_link.setVisible(SPUtils.getBoolean("develop_status",false))
        initWebView()
    }

    private fun initWebView() {
        // Retry after an error view reloads the launch URL, not the page that failed.
        web_state_layout.setRefreshListener(object : StateLayout.OnViewRefreshListener {
            override fun loginClick() {
            }

            override fun refreshClick() {
                webLoad(mUrl)
            }
        })

        web_webview.requestFocusFromTouch()
        web_webview.isVerticalScrollBarEnabled = false
        web_webview.isHorizontalScrollBarEnabled = false

        val settings = web_webview.settings
        settings.javaScriptEnabled = true
        //支持appUA
        settings.userAgentString = "os=Android${AppUtils.getSdkVersion()};appVersion=${AppUtils.getAppVersionName()};device=${AppUtils.getDeviceName()}"

        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.allowFileAccess = true

        settings.setAppCacheEnabled(true)
        // LOAD_NO_CACHE makes every load go to the network even though the app cache is switched
        // on.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE

        // 混合内容使用兼容模式，不加载http的脚本和框架
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        if (AppUtils.isDebug()) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        settings.setDatabaseEnabled(true)

        settings.domStorageEnabled = true
        settings.setDisplayZoomControls(false)
        settings.defaultTextEncodingName = "utf-8"
        web_webview.webViewClient = object : WebViewClient(){
            // URL parameters are re-read on each page start, so the isShare flag can change the
            // share button page by page; the loading dialog opened here is closed in
            // onPageFinished or either onReceivedError.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                handleUrlParams(url)
                showLoadingDialog(cancelCancel = true)
            }

            // Returns true for every URL, so the WebView never navigates by itself; a URL whose
            // scheme equals FkConstants.EMAIL_PREFIX_TYPE is dropped, and all others go through
            // webLoad to get a normalized URL and fresh cookies. A blank URL is parsed as
            // FkConstants.EMPTY.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                JalvetecLogger.t(TAG)
                JalvetecLogger.d("shouldOverrideUrlLoading : ")
                val uri = Uri.parse(if (LhStringUtils.isBlank(url)) FkConstants.EMPTY else url)
                val scheme = uri.scheme
                if (TextUtils.equals(FkConstants.EMAIL_PREFIX_TYPE, scheme)) {
                    return true
                }
                webLoad(url)
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                dismissLoadingDialog()
            }

            // Only a failing main-frame request swaps in the no-network view; failed images or
            // scripts just close the loading dialog.
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                dismissLoadingDialog()
                if(request.isForMainFrame) {
                    web_state_layout.showNoNetworkView()
                }
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                JalvetecLogger.t(TAG)
                JalvetecLogger.d("onReceivedError : ")
                dismissLoadingDialog()
                // From Android M onward the request-based overload above handles the error view,
                // so this legacy callback returns early to avoid handling it twice.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return
                }
                web_state_layout.showNoNetworkView()
            }
        }
        web_webview.webChromeClient = object : WebChromeClient() {

            override fun onReceivedTitle(view: WebView, title: String) {
                // With back history, the page's title wins unless it is blank; on the first page,
                // the launch title wins unless it is blank.
                if(view.canGoBack()){
                    setTitle(if(LhStringUtils.isBlank(title)) mTitle else title)
                }else{
                    setTitle(if(!LhStringUtils.isBlank(mTitle)) mTitle else title)
                }
            }

            override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
                JalvetecLogger.t(TAG)
                JalvetecLogger.d("onShowFileChooser : ")
                // Only images can be picked, through ACTION_PICK on external storage; the stored
                // callback is answered in onActivityResult.
                mFilePathCallback = filePathCallback
                val i = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                i.type = "image/*"
                startActivityForResult(i, OPEN_IMG)
                return true
            }

            // The script result is confirmed right after the native dialog is shown, so the page
            // continues without waiting for the button press.
            override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                val builder = AlertDialog.Builder(this@WebActivity)
                builder.setMessage(message).setPositiveButton(getS(R.string.sure), null)
                builder.setCancelable(false)
                val dialog = builder.create()
                dialog.show()
                result.confirm()
                return true
            }
        }
        // Downloads are handed to whatever app handles ACTION_VIEW for the URL instead of being
        // saved here.
        web_webview.setDownloadListener(DownloadListener { url, _, _, _, _ ->
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        })
        webLoad(mUrl)
        web_webview.addJavascriptInterface(JsInterface(), "android")
    }

    // For example, "h/p?a=2&isShare=1" splits on "?" into "a=2&isShare=1", then into pairs, and
    // isShare=1 shows the share button while any other value hides it. Only the text between the
    // first and second "?" is read, pairs without exactly one "=" are skipped, and the flag is
    // ignored when the launcher already asked for sharing.
    private fun handleUrlParams(url : String?){
        // 解析url参数，如 ?isShare=1
        url?.let {
            val list = it.split("?")
            if(list.size > 1){
                val str = list[1]
                val split = str.split("&")
                split.forEach { item ->
                    val split = item.split("=")
                    if(split.size == 2){
                        when(split[0]){
                            "isShare" -> {
                                if(!mIsShowShare){
                                    title_bar_share.setVisible(split[1] == "1")
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun setTitle(title: String?){
        title_bar_title_tv.text = LhStringUtils.getString(title)
    }

    // Hides any error view first, then normalizes the URL with remedyUrlHttp and writes cookies
    // before loading, so the cookies are in place for the first request.
    protected open fun webLoad(url: String?) {
        web_state_layout.hide()
        JalvetecLogger.t(TAG)
        JalvetecLogger.d("WebView.loadUrl : $url")
        web_webview?.let {
            val remedyUrl = LhStringUtils.remedyUrlHttp(url)
            loadCookie(remedyUrl)
            web_webview.loadUrl(remedyUrl)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when(requestCode){
            OPEN_IMG -> {
                // A cancelled or empty pick passes null to the callback; a successful pick passes
                // the single chosen URI and clears the callback.
                if (data != null && resultCode == RESULT_OK) {
                    if (this.mFilePathCallback != null) {
                        val uri = arrayOf(data.data!!)
                        mFilePathCallback?.onReceiveValue(uri)
                        mFilePathCallback = null
                    }
                } else {
                    mFilePathCallback?.onReceiveValue(null)
                }
            }

            REQUEST_LOGIN -> {
                // Only a successful login triggers a load; cancelling leaves the page as it was.
                if(resultCode == Activity.RESULT_OK){
                    val url =
                        if(LhStringUtils.isEmpty(mLoginNextUrl)){
                            web_webview?.url
                        } else mLoginNextUrl
                    webLoad(url)
                }

            }
        }
    }

    /**
     * 将cookie同步到WebView
     * @param url WebView要加载的url
     */
    private fun loadCookie(url: String?) {
        // Session and persistent cookies are cleared before writing, so the WebView holds only the
        // account cookies for the fixed domain. A "Path= /" cookie is added when no key in the map
        // matches "path" ignoring case, and flush persists the result.
        val cookieManager = CookieManager.getInstance()
        //允许接受 cookie
        cookieManager.setAcceptCookie(true)
        cookieManager.removeSessionCookies { }
        cookieManager.removeAllCookies { }
        cookieManager.setCookie(".webapp.example", "Domain=${UrlHelper.feedbackDomain}")
        val cookieMap = AccountUtils.getCookieMap2()
        val cookieMapKeys = cookieMap.keys.map { it.toLowerCase() }
        if (cookieMapKeys.contains("path").not()) {
            cookieManager.setCookie(".webapp.example", "Path= /")
        }
        cookieMap.entries.forEach {
            JalvetecLogger.t(TAG)
            JalvetecLogger.d(" key ${it.key}")
            cookieManager.setCookie(".webapp.example", "${it.key}=${it.value}")
        }

        cookieManager.flush()
        JalvetecLogger.t(TAG)
        JalvetecLogger.d("loadCookie : $url")
    }

    override fun onBackPressed() {
        quitWeb()
    }


    private fun quitWeb() {
        // Walks back through the WebView history while possible; only on the first page does back
        // leave the activity.
        if (web_webview?.canGoBack() == true) {
            web_webview?.goBack()
        } else {
            handleWebNotCanBack()
        }
    }

    // Set only by JsInterface.eduCertificationSuccess and read when leaving the page.
    private var isEduCertificationSuccess = false

    private fun handleWebNotCanBack() {

        // After a certification page reports success, the starting intent is returned with type 23
        // and RESULT_OK; otherwise super.onBackPressed runs the default back handling, skipping
        // this class's own onBackPressed override.
        if (mUrl!!.contains("/mobile/certification") && isEduCertificationSuccess) {
            val resultIntent = getIntent()
            resultIntent.putExtra("type", 23)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The WebView is hidden and detached from its parent before destroy is called on it.
        if (web_root_layout != null && web_webview != null) {
            web_webview?.setVisible(false)
            web_root_layout?.removeView(web_webview)
            web_webview?.destroy()
        }
    }

    // Registered under the name "android", so page scripts call these methods as
    // android.name(...); the WebView invokes them on its own background thread, not the main
    // thread.
    inner class JsInterface {
        @JavascriptInterface
        fun showCompetitionHome() {
        }

        @JavascriptInterface
        fun showPersonalCenter() {
        }

        @JavascriptInterface
        fun closePage() {
            finish()
        }

        @JavascriptInterface
        fun showLogin(nextUrl: String) {
            mLoginNextUrl = nextUrl
            startActivityForResult(Intent(this@WebActivity, LoginActivity::class.java), REQUEST_LOGIN)
        }

        /**
         * Lifetime VIP accounts get a toast and stay here; anyone else, including when no account
         * info exists, is sent to the VIP center.
         */
        @JavascriptInterface
        fun showPurchase(s:String) {
            val accountInfo = AccountMgr.getAccountInfo()
            if(accountInfo != null){
                if(accountInfo.isLifetimeVIP){
                    ToastUtils.show(R.string.already_life_time)
                    return
                }
            }
            startActivity(Intent(this@WebActivity, VipCenterActivity::class.java))
        }

        @JavascriptInterface
        fun showCompetitionWorkList(id: String) {
            JalvetecLogger.t(TAG)
            JalvetecLogger.d("showCompetitionWorkList $id")
        }

        @JavascriptInterface
        fun showCompetitionVote(data:String){
        }

        /**
         * Opens the share screen with the page-supplied title, cover and URL, using the same H5
         * share type as the toolbar button.
         */
        @JavascriptInterface
        fun shareUrl(url: String,cover: String, title: String, des: String) {
            ShareActivity.goShareActivity(this@WebActivity, ShareHelper.SHARE_TYPE_H5,ShareBean.Builder()
                .setTitle(title)
                .setCover(cover)
                .setUrl(url)
                .setSource("H5")
                .creative()
            )
        }

        inner class VoteData(val nickname: String?, val workThumbnailUrl: String?, val url: String)

        @JavascriptInterface
        fun refreshSession() {
            JalvetecLogger.d("刷新Session")
            /**
             * Posts the integer 2049 to the default RxBus instance, for whatever subscriber
             * listens for that code.
             */
            RxBus.getDefault().send(2049)
        }

        @JavascriptInterface
        fun eduCertificationSuccess() {
            isEduCertificationSuccess = true
            JalvetecLogger.d(TAG, "eduCertificationSuccess")
        }
    }

    // The view model is built through the factory from Injection, scoped to this activity.
    override fun initVM(): EmptyViewModel =
        ViewModelProvider(this, Injection.provideViewModelFactory()).get(EmptyViewModel::class.java)

    override fun initData() {

    }

    override fun initObserve() {

    }

}
