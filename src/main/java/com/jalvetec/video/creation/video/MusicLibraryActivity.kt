/*
 * Shows a music library in which categories fetched from the common API become pages of a view
 * pager with a tab strip above it, while a keyword swaps the pager for a single result fragment
 * placed in a container. The category list is one shared object read by the activity, the pager
 * adapter and the tab navigator, so it is refilled in place and both are refreshed after each
 * successful load. Tapping or focusing the empty search box opens SearchActivity, and a keyword
 * delivered later through onNewIntent goes through updateKeyword. Destroying the screen releases
 * MusicManager and cancels pending requests.
 */
package com.jalvetec.video.creation.video

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.view.KeyEvent
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.function.hideSoftKeyboard
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.toastS
import com.jalvetec.laihuabase.base.ActivityConfig
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.laihuabase.base.EmptyViewModel
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.Category
import com.jalvetec.laihuabase.utils.plusAssign
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.video.R
import com.jalvetec.video.creation.video.music.MusicFragment
import com.jalvetec.video.creation.video.music.SearchActivity
import com.jalvetec.video.creation.video.music.setUpSearchEditFunction
import com.jalvetec.video.media.MusicManager
import com.jalvetec.video.vm.Injection
import com.jalvetec.xlog.JalvetecLogger
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_music_library.*
import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView

class MusicLibraryActivity : BaseVMActivity<EmptyViewModel>() {

    /**
     * Last keyword taken from onNewIntent; it stays an empty string until an intent carries one.
     */
    private var mKeyWord: String = ""
    /**
     * Keyword type from the latest intent, handed to each keyword MusicFragment; null when the
     * intent has none.
     */
    private var mKeyWordType: String? = null
    /**
     * The same list object is held by CustomAdapter and read by the tab navigator, so it is only
     * ever cleared and refilled, never reassigned.
     */
    val categoryList = arrayListOf<Category>()
    /**
     * Source tag from the intent; it is forwarded to SearchActivity and to every MusicFragment,
     * and it decides whether the category request carries a style id.
     */
    private var mSource: String? = null

    /**
     * Built on first use from the shared Retrofit instance.
     */
    private val commonApi: JalveTecApi.CommonApi by lazy {
        RetrofitMgr.jalvetecRetrofit.create(JalveTecApi.CommonApi::class.java)
    }

    /**
     * Holds the category request so onDestroy can cancel it.
     */
    private val compositeDisposable = CompositeDisposable()

    override fun initVM(): EmptyViewModel {
        return ViewModelProvider(this, Injection.provideViewModelFactory()).get(EmptyViewModel::class.java)
    }

    override fun getLayoutResId(): Int = R.layout.activity_music_library

    override fun getStatusBarColor() = Color.parseColor("#f8f8f8")

    override fun initData() {
    }

    override fun initObserve() {

    }

    override fun initView() {
        mSource = intent.getStringExtra("source")

        // The adapter is bound while categoryList is still empty; pages appear only once the
        // request fills the list and notifies the adapter.
        vp.adapter = CustomAdapter(supportFragmentManager, categoryList)
        // Keeps up to five pages on each side of the current one alive, so moving among nearby
        // categories does not rebuild their fragments.
        vp.offscreenPageLimit = 5
        // A tap opens SearchActivity only while the box is empty; once it holds a keyword, the tap
        // just lets the user edit the text.
        et_search.click {
            if (et_search.text.isEmpty()) {
                startActivity(Intent(this@MusicLibraryActivity, SearchActivity::class.java).apply {
                    putExtras(bundleOf("search_type" to ValueOf.ElementFileType.MUSIC.materialType, "source" to mSource))
                })
            }
        }

        // The focus listener reacts only when focus is gained, using the same empty-text rule as
        // the tap.
        et_search.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                if (et_search.text.isEmpty()) {
                    startActivity(Intent(this@MusicLibraryActivity, SearchActivity::class.java).apply {
                        putExtras(bundleOf("search_type" to ValueOf.ElementFileType.MUSIC.materialType, "source" to mSource))
                    })
                }
            }
        }

        // Returning true consumes the search and unspecified actions; any other action is reported
        // as unhandled.
        et_search.setOnEditorActionListener { _, actionId, event ->
            var isHandle = false
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_UNSPECIFIED -> {
                    isHandle = true
                    // The Enter key reports both its down and its up; only the down searches.
                    if (et_search.text.isNotBlank() && event?.action != KeyEvent.ACTION_UP) {
                        updateKeyword(et_search.text.toString())
                    }
                }
            }
            isHandle
        }
        // The lambda restores the category view: the pager and tabs are shown, the result
        // container is hidden, and focus and keyboard are dropped.
        setUpSearchEditFunction(et_search, iv_search) {
            vp.isVisible = true
            tab.isVisible = true
            container.isVisible = false
            et_search.clearFocus()
            et_search.hideSoftKeyboard()
        }
        // Opened from video editing: load categories without a style filter
        compositeDisposable += commonApi.getCategory(5,
                if (!mSource.isNullOrEmpty() && mSource == "\u89c6\u9891\u526a\u8f91") null else SceneEntitySetMgr.getStyleId())
                .schedule()
                .subscribe({
                    // A null or empty response changes nothing, so the pager stays as it was and
                    // no tabs are built.
                    if (!it.isNullOrEmpty()) {
                        categoryList.clear()
                        categoryList.addAll(it)
                        vp.adapter?.notifyDataSetChanged()
                        // The navigator is built only after data arrives, because its count and
                        // titles read categoryList.
                        initMagicIndicator()
                    }
                }, {
                    // On failure the user sees a toast and the error is logged; no retry is made.
                    toastS(getS(R.string.network_connection_err))
                    JalvetecLogger.e(it, "network error")
                })
        back.setOnClickListener { onBackPressed() }
    }

    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.isSteep = false
        activityConfig.isPortraitScreenOrientation = false
        activityConfig.isStatusBarTransparent = true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A later intent replaces the earlier values; a missing keyword becomes an empty string.
        // The keyword from SearchActivity is listed in place of the category pages.
        mKeyWord = intent.getStringExtra("search_keyword_key")?.toString() ?: ""
        mSource = intent.getStringExtra("source")
        mKeyWordType = intent.getStringExtra("keywordType")
        // Putting the keyword in the box makes its text non-empty, so further taps or focus no
        // longer open SearchActivity.
        et_search.setText(mKeyWord)
        et_search.hideSoftKeyboard()
        // A blank keyword leaves the current pager or result view unchanged.
        updateKeyword(mKeyWord)
    }

    /**
     * Each non-blank call hides the pager and tabs, shows the container and replaces any earlier
     * result fragment with a new one for this keyword.
     */
    private fun updateKeyword(keyword: String) {
        if (keyword.isNotBlank()) {
            vp.isVisible = false
            tab.isVisible = false
            container.isVisible = true
            val fragment = MusicFragment.newInstance(keyword, mKeyWordType, mSource)
            // Allowing state loss lets the replace go through even when the intent arrives after
            // the activity's state was saved; that transaction is then not restored later.
            supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss()
        }

    }

    private fun initMagicIndicator() {
        // Clearing first keeps repeated successful loads from stacking page listeners on the
        // pager.
        vp.clearOnPageChangeListeners()
        vp.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                val map = hashMapOf("name" to (vp.adapter?.getPageTitle(position) ?: "unknow").toString())
            }
        })
        tab.navigator = CommonNavigator(this).apply {
            adapter = object : CommonNavigatorAdapter() {
                override fun getIndicator(context: Context): IPagerIndicator {
                    val indicator = LinePagerIndicator(context).apply {
                        // With MODE_EXACTLY the line is drawn at the fixed lineWidth of 13dp
                        // instead of the title's width.
                        mode = LinePagerIndicator.MODE_EXACTLY
                        lineHeight = dip2px(3f).toFloat()
                        lineWidth = dip2px(13f).toFloat()
                        roundRadius = dip2px(2f).toFloat()
                        startInterpolator = AccelerateInterpolator()
                        endInterpolator = DecelerateInterpolator(2.0f)
                        setColors(Color.parseColor("#323232"))
                    }
                    indicator.yOffset = dip2px(4f).toFloat()

                    return indicator
                }

                override fun getTitleView(context: Context?, index: Int): IPagerTitleView {
                    val titleView = ColorTransitionPagerTitleView(context)
                    // If the navigator asks for an index past the list, the tab shows a
                    // placeholder title instead of throwing.
                    titleView.text = if (index < categoryList.size) categoryList[index].name else "unknow"
                    titleView.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                    titleView.setNormalColor(Color.parseColor("#888888"))
                    titleView.setSelectedColor(Color.parseColor("#323232"))
                    // A tab click moves the pager, and the binding below moves the indicator back
                    // in step with it.
                    titleView.setOnClickListener {
                        vp.currentItem = index
                    }
                    titleView.setPadding(dip2px(15f), 0, dip2px(15f), 0)
                    return titleView
                }

                override fun getCount(): Int {
                    return categoryList.size
                }
            }
        }
        // Binding forwards pager scroll and selection events to the tab strip, which drives the
        // indicator slide and the title color transition.
        ViewPagerHelper.bind(tab, vp)
    }

    override fun onResume() {
        super.onResume()
        // Dropping focus on resume means the next focus on the box counts as newly gained, so the
        // focus listener can fire again.
        et_search.clearFocus()
        et_search.hideSoftKeyboard()
    }

    override fun onDestroy() {
        super.onDestroy()
        MusicManager.release()
        // Clearing cancels a category request still in flight, so its callback cannot touch views
        // of a destroyed activity.
        compositeDisposable.clear()
    }

    companion object {
        const val VIDEO_EDIT_STYLE = 84
    }

    /**
     * Inner so getItem reads the activity's current mSource; FragmentPagerAdapter calls getItem
     * only for positions that have no fragment yet, so a later mSource change does not reach pages
     * already built.
     */
    inner class CustomAdapter(mFragmentManager: FragmentManager, val dataList: ArrayList<Category>) : FragmentPagerAdapter(mFragmentManager) {

        override fun getItem(position: Int): Fragment {
            return MusicFragment.newInstance(dataList[position], mSource)

        }

        override fun getCount(): Int {
            return dataList.size
        }

        /**
         * Titles come from the category names, and the page listener and the tabs both read them.
         */
        override fun getPageTitle(position: Int): CharSequence {
            return dataList[position].name
        }
    }
}
