/*
 * A search panel view that shows two sections: the user's past search terms, stored as one
 * comma-joined string in SPUtils under a per-type key, and a flexbox of recommended tags fetched
 * from the network. initHistory sets the storage key and creates historyAdapter, so it must run
 * before insertHistory or clearAllHistory. Tapping a history row or a tag records the term through
 * insertHistory, then passes it with a source label to the callback given to bindSearch. Each
 * history change writes storage first and then reloads the list from it. The recommendation
 * request is tracked in compositeDisposable and cleared on detach.
 */
package com.jalvetec.video.creation.video.music

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexboxItemDecoration
import com.google.android.flexbox.FlexboxLayoutManager
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.function.round
import com.jalvetec.framework.utils.parseColor
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.RecommendTag
import com.jalvetec.laihuabase.utils.callBack
import com.jalvetec.laihuabase.utils.setVisible
import com.jalvetec.video.R

import io.reactivex.disposables.CompositeDisposable

class SearchContentView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        private const val HISTORY = "search_history"
    }

    private var historyKey = ""
    private lateinit var historyAdapter: AcrobatAdapter<String>
    private lateinit var recommendAdapter: AcrobatAdapter<RecommendTag>
    private var doSearch: ((String, String) -> Unit)? = null

    /**
     * Each type keeps its own list; for example, typeKey "music" gives the key
     * "musicsearch_history".
     */
    private fun setHistoryKey(value: String){
        historyKey = value + HISTORY
    }

    private val compositeDisposable: CompositeDisposable by lazy {
        CompositeDisposable()
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_search_content, this)
        initRecommend()
        val delImage = findViewById<ImageView>(R.id.sc_del_img)
        delImage.click { clearAllHistory() }
    }

    private fun initRecommend(){
        val flexboxLayoutManager = FlexboxLayoutManager(context)
        findViewById<RecyclerView>(R.id.sc_recommend_rv).layoutManager = flexboxLayoutManager
        val itemDecoration = FlexboxItemDecoration(context)
        itemDecoration.setDrawable(ViewUtils.getDrawable(R.drawable.search_recommend_itemdecoration))
        findViewById<RecyclerView>(R.id.sc_recommend_rv).addItemDecoration(itemDecoration)
        // Built during init, so tryRequestRecommend can fill it at any time after construction.
        recommendAdapter = AcrobatAdapter<RecommendTag> {
            itemDSL {
                resId(R.layout.item_search_recommend)
                showItem { d, _, v ->
                    v.findViewById<TextView>(R.id.ir_title_tv).text = d.name
                }
                onViewCreate { _, v, _ ->
                    v.round(15f, "#f8f8f8".parseColor())
                }
                onClick { d, _ ->
                    insertHistory(d.name)
                    // The second argument labels the source as recommendation; history taps pass a
                    // different label.
                    doSearch?.invoke(d.name,"热门推荐词")
                }
            }
        }
        findViewById<RecyclerView>(R.id.sc_recommend_rv).adapter = recommendAdapter
    }

    fun insertHistory(d: String) {
        // Commas separate stored entries, so a comma inside a term is kept as a full-width comma.
        val lastData = d.trim().replace(',', '，')
        val dataList = getHistoryData()
        // Removing an existing copy before inserting at index 0 moves a repeated term to the front
        // instead of duplicating it: [b, a, c] plus a gives [a, b, c].
        if (dataList.contains(lastData)){
            dataList.remove(lastData)
        }
        dataList.add(0,lastData)
        // keep at most 15 entries, newest first
        if (dataList.size > 15){
            // One entry is added per call, so dropping only the last one holds the list at 15, and
            // a 16th term evicts the oldest.
            dataList.removeAt(dataList.lastIndex)
        }
        val history = StringBuilder()
        dataList.forEach {
            history.append(it).append(",")
        }
        // Removes the trailing comma; dataList always has at least the new entry here, so the
        // builder is never empty.
        history.deleteCharAt(history.lastIndex)
        SPUtils.putString(historyKey, history.toString())
        // Reloads from storage instead of reusing dataList, so the adapter shows exactly what the
        // stored string splits into.
        historyAdapter.setData(getHistoryData())
        findViewById<TextView>(R.id.sc_history_tv).setVisible(historyAdapter.getData().size > 0)
        findViewById<ImageView>(R.id.sc_del_img).setVisible(historyAdapter.getData().size > 0)
    }

    fun initHistory(typeKey:String) {
        setHistoryKey(typeKey)
        findViewById<RecyclerView>(R.id.sc_history_rv).layoutManager  = LinearLayoutManager(context)
        historyAdapter = AcrobatAdapter<String> {
            itemDSL {
                resId(R.layout.item_search_history)
                showItem { d, _, v ->
                    v.findViewById<TextView>(R.id.ih_content_tv).text = d
                }
                onClick { d, _ ->
                    insertHistory(d)
                    doSearch?.invoke(d,"历史词")
                }
            }
        }
        // setData's return value is assigned as the adapter, so loading the data and attaching the
        // adapter happen in one step.
        findViewById<RecyclerView>(R.id.sc_history_rv).adapter = historyAdapter.setData(getHistoryData())
        findViewById<TextView>(R.id.sc_history_tv).setVisible(historyAdapter.getData().size > 0)
        findViewById<ImageView>(R.id.sc_del_img).setVisible(historyAdapter.getData().size > 0)
    }

    private fun getHistoryData(): ArrayList<String> {
        Log.d("searchView", "historyKey : $historyKey")
        val historyStr = SPUtils.getString(historyKey)
        // A null or blank value, as written by clearAllHistory, gives an empty list; splitting it
        // would give a one-item list instead.
        if (historyStr.isNullOrBlank()) return arrayListOf()
        // Terms cannot contain an ASCII comma because insertHistory replaces it, so each stored
        // term splits back out whole.
        return ArrayList(historyStr.split(","))
    }

    fun bindSearch(s: (String, String) -> Unit) {
        doSearch = s
    }

    private fun clearAllHistory() {
        // Writes an empty value rather than removing the key; getHistoryData treats it as no
        // history.
        SPUtils.putString(historyKey, "")
        historyAdapter.setData(getHistoryData())
        findViewById<TextView>(R.id.sc_history_tv).setVisible(historyAdapter.getData().size > 0)
        findViewById<ImageView>(R.id.sc_del_img).setVisible(historyAdapter.getData().size > 0)
    }

    fun tryRequestRecommend(type: Int) {
        val observable = RetrofitMgr.getCommonRetrofit().create(JalveTecApi.CommonApi::class.java)
            .recommendTag(type)
            .setCheckEmpty(true)
            .buildScheduler()
        // On success the title and tag list are shown and filled from it.data; on failure both are
        // hidden.
        val d = observable.callBack(success = {
            setRecommendVisible(true)
            recommendAdapter.setData(it.data)
        }, failed = {
            setRecommendVisible(false)
        })
        compositeDisposable.add(d)
    }

    private fun setRecommendVisible(visible:Boolean) {
        findViewById<TextView>(R.id.sc_recommend_tv).setVisible(visible)
        findViewById<RecyclerView>(R.id.sc_recommend_rv).setVisible(visible)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // clear() disposes the pending request but leaves the container usable, so a re-attached
        // view can request again.
        compositeDisposable.clear()
    }
}
