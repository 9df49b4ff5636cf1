/*
 * A search screen that reads a search type and source from the launching intent and sets up the
 * edit box, the back button and the clear icon. Queries typed on the keyboard, or picked through
 * the search_content callback, all go to doSearch. doSearch hands the key to search_content and
 * opens MusicLibraryActivity only when the type is the music material type. A MoreMaterialEvent on
 * RxBus finishes the screen, which is why initActivityConfig turns RxBus on.
 */
package com.jalvetec.video.creation.video.music

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo

import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider

import com.gyf.immersionbar.ImmersionBar
import com.jalvetec.business.data.rxevent.MoreMaterialEvent
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.function.clearContent
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.function.hideSoftKeyboard
import com.jalvetec.laihuabase.base.ActivityConfig
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.laihuabase.base.EmptyViewModel
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.video.R
import com.jalvetec.video.creation.video.MusicLibraryActivity
import com.jalvetec.video.vm.Injection
import kotlinx.android.synthetic.main.activity_search.*

class SearchActivity: BaseVMActivity<EmptyViewModel>() {

    companion object {
        const val SEARCH_TYPE_MATERIAL = 999
        const val SEARCH_TYPE_TEMPLATE = 8
    }

    private val searchRequestCode: Int = 1
    // This is the fallback until initView overwrites it from the "search_type" extra.
    private var type: Int = ValueOf.ElementFileType.BACKGROUND_IMG.materialType
    private var mSource: String? = null

    override fun initVM(): EmptyViewModel =
        ViewModelProvider(this, Injection.provideViewModelFactory()).get(EmptyViewModel::class.java)

    override fun getLayoutResId(): Int = R.layout.activity_search

    override fun initView() {
        ImmersionBar.with(this).run {
            titleBar(R.id.clToolBar)
            statusBarColor(R.color.white)
            statusBarDarkFont(true)
            init()
        }
        // If the launcher sends no "search_type" extra, the type falls back to the background
        // image type.
        type = intent.getIntExtra("search_type",
            ValueOf.ElementFileType.BACKGROUND_IMG.materialType)
        mSource = intent.getStringExtra("source")
        initUI()
        // Recommendations are requested only for the music type or SEARCH_TYPE_TEMPLATE; other
        // types skip the call.
        if (type == ValueOf.ElementFileType.MUSIC.materialType || type == SEARCH_TYPE_TEMPLATE) {
            search_content.tryRequestRecommend(type)
        }
    }

    override fun initData() {

    }

    override fun initObserve() {

    }

    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.isSteep = true
        // This is required for handleMoreMaterialItemClick to receive events.
        activityConfig.isApplyRxBus = true
    }

    private fun initUI() {
        if (type == SEARCH_TYPE_TEMPLATE) {//模版切换搜索提示
            search_bar_et.hint = getS(R.string.search_template_hint)
        }
        search_bar_et.requestFocus()
        search_back_img.click {
            search_bar_et.hideSoftKeyboard()
            onBackPressed()
        }

        // The icon shows ic_search_clear while there is text and ic_search_black when the text is
        // empty. Tapping search_bar_img clears the text either way, so the icon only signals the
        // state.
        search_bar_et.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    if(s.toString().isNotEmpty()) {
                        search_bar_img.setImageResource(R.drawable.ic_search_clear)
                    } else {
                        search_bar_img.setImageResource(R.drawable.ic_search_black)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int,
                                           count: Int, after: Int) { }

            override fun onTextChanged(s: CharSequence?, start: Int,
                                       before: Int, count: Int) {}
        })

        // IME_NULL together with ACTION_DOWN covers a hardware Enter key. Returning false lets the
        // editor's default action handling run as well.
        search_bar_et.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_DONE
                || (actionId == EditorInfo.IME_NULL && event?.action == KeyEvent.ACTION_DOWN)) {
                // Blank queries are ignored, and the rest are trimmed, so "  cat " is searched as
                // "cat".
                if (!search_bar_et.text.isBlank()) {
                    doSearch(search_bar_et.text.trim().toString())
                }
            }
            false
        }

        search_bar_img.click {
            search_bar_et.clearContent()
        }

        // Searches chosen in search_content pass their own keyword type string instead of the
        // default.
        search_content.bindSearch { key, type ->
            doSearch(key, type)
        }
        // History is keyed by the type as a string, so a template search uses "8".
        search_content.initHistory(type.toString())
    }

    // The parameter shadows the field, so this.type is needed below. Typed queries are tagged
    // "手动输入". For non-music types, only the history insert and the transition call take effect.
    private fun doSearch(key: String, type: String = "手动输入") {
        search_content.insertHistory(key)
        if (this.type == ValueOf.ElementFileType.MUSIC.materialType) {
            search_bar_et.hideSoftKeyboard()
            startActivity(Intent(this, MusicLibraryActivity::class.java).apply{
                putExtras(bundleOf(Pair("search_keyword_key", key),
                    Pair("source", mSource), Pair("keywordType", type)))
            })
        }
        // This runs after startActivity, so the music library opens without an animation.
        overridePendingTransition(0, 0)
    }

    // A RESULT_OK reply carrying searchRequestCode empties the search box; other codes and results
    // are ignored.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                searchRequestCode -> {
                    search_bar_et.clearContent()
                }
            }
        }
    }

    // Any MoreMaterialEvent closes this screen, whatever the event contains.
    @Subscribe()
    fun handleMoreMaterialItemClick(event: MoreMaterialEvent) {
        finish()
    }
}
