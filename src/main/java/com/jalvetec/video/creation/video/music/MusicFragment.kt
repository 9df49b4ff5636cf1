/*
 * Music list fragment that loads pages either from one category or from a keyword search,
 * depending on how it was created. Each newInstance stores its inputs in the arguments bundle, the
 * lazy properties read them back, and fetchData picks the matching getMusic call for each page
 * request.
 */
package com.jalvetec.video.creation.video.music

import androidx.core.os.bundleOf
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.Category
import com.jalvetec.laihuabase.model.MediaMaterial
import com.jalvetec.laihuabase.model.Page
import io.reactivex.Observable

/**
 * 音乐列表
 */
class MusicFragment :
    BaseMusicFragment() {


    companion object {

        private const val KEY_CATEGORY = "category"

        private const val KEY_WORD = "keyword"

        /***
         * 分类列表
         */
        fun newInstance(category: Category, source: String?): MusicFragment {
            // Category variant: the keyword stays unset, so fetchData takes the category branch.
            return MusicFragment().apply {
                arguments = bundleOf(KEY_CATEGORY to category).apply {
                    putString("source", source)
                }
            }
        }

        /***
         * 搜索
         */
        fun newInstance(keyWord: String, keyWordType: String?, source: String?): MusicFragment {
            return MusicFragment().apply {
                arguments = bundleOf().apply {
                    putString(KEY_WORD, keyWord)
                    putString("keywordType", keyWordType)
                    putString("source", source)
                }
            }
        }
    }

    private val category: Category? by lazy { arguments!!.getSerializable(KEY_CATEGORY) as Category? }

    private val keyWord: String? by lazy {
        arguments!!.getString(
            KEY_WORD
        )
    }

    private val elementApi: JalveTecApi.ElementApi by lazy {
        RetrofitMgr.commonRetrofit.create(JalveTecApi.ElementApi::class.java)
    }

    /**
     * On every page request, reads the keyword type and source from the arguments and passes them
     * with the keyword to setTrackData before building the request.
     */
    override fun fetchData(pageIndex: Int, pageNum: Int): Observable<Page<MediaMaterial>> {
        var keyWordType: String? = null
        var source: String? = null
        arguments?.apply {
            keyWordType = getString("keywordType")
            source = getString("source")
            //添加埋点
            setTrackData(keyWord, keyWordType, source)
        }

        // Category listing is used only when there is no non-blank keyword and a category was
        // given. Otherwise a search is made, with an empty keyword if neither was set.
        return if (keyWord.isNullOrBlank() && category != null) {
            elementApi.getMusic(
                category!!.id,
                if (source.isNullOrEmpty()||source!="视频剪辑") SceneEntitySetMgr.getStyleId() else null,
                pageIndex,
                pageNum
            )
        } else {
            elementApi.getMusic(
                pageIndex,
                pageNum,
                keyWord.orEmpty(),
                if (source.isNullOrEmpty()||source!="视频剪辑") SceneEntitySetMgr.getStyleId() else null
            )
        }
    }


    override val type: MusicType
        get() = MusicType.MUSIC

}
