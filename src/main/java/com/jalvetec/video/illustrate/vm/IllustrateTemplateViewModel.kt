/*
 * Connects the illustration template screens to IllustrateTemplateBusiness by turning its Rx
 * results into LiveData and UI state. Each request first sets a loading state, then adds its
 * subscription to mCompositeDisposable. A page of templates is published through
 * mIllustrateTemplateListObserver. A chosen template is fetched, downloaded and unzipped, stored
 * in IllustrateModelMgr, and only then announced through mIllustrateTemplateLoadFinishObserver.
 */
package com.jalvetec.video.illustrate.vm

import androidx.lifecycle.MutableLiveData

import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.data.illustrate.IllustrateTemplateDataBean
import com.jalvetec.business.illusrate.IllustrateTemplateBusiness
import com.jalvetec.laihuabase.base.BaseViewModel
import com.jalvetec.laihuabase.illustrate.IllustrateModelMgr
import com.jalvetec.laihuabase.utils.schedule

import io.reactivex.schedulers.Schedulers

class IllustrateTemplateViewModel(
    private val mBusiness: IllustrateTemplateBusiness
) : BaseViewModel() {

    val mIllustrateTemplateListObserver = MutableLiveData<ArrayList<TemplateData>>()
    val mIllustrateTemplateLoadFinishObserver = MutableLiveData<Boolean>()

    //加载插画模版分类
    fun requestIllustrateTemplateCategory(styleId: Int = 49) {
        setLoadingState()
        mCompositeDisposable.add(mBusiness.loadIllustrateTemplateCategory(styleId)
            .subscribe({ data ->
                val list = arrayListOf<com.jalvetec.laihuabase.model.Category>()
                data.data.forEach {
                    list.addAll(it.data)
                }
            }, {
                mUiState.value = BaseViewModel.UiState(false, it.message)
            })
        )
    }

    //插画模版列表
    fun requestIllustrateTemplateList(category: Int, pageIndex: Int, templateType: Int = 3) {
        setLoadingState()
        val params = HashMap<String, Any>()
        // A category of 0 leaves the filter out of the request. For example, category 5 on page 2
        // sends category=5, pIndex=2, sOfPage=30 and the templateType.
        if (category != 0) {
            params["category"] = category
        }
        params["pIndex"] = pageIndex
        params["sOfPage"] = 30
        params["templateType"] = templateType
        mCompositeDisposable.add(mBusiness.loadIllustrateTemplateList(params)
            .subscribe({ data ->
                setDismissLoadingState()
                mIllustrateTemplateListObserver.value = data.data
            }, {
                mUiState.value = BaseViewModel.UiState(false, it.message)
            })
        )
    }

    fun requestIllustrateTemplateDownloadAndUnzip(id: String) {
        setLoadingState()
        // The detail response is cast to IllustrateTemplateDataBean inside flatMap, so a failed
        // cast reaches the error callback below, just as a failed download does.
        val single = mBusiness.loadIllustrateTemplateDetail(id)
            .observeOn(Schedulers.io())
            .flatMap {
                mBusiness.loadIllustrateTemplateDownloadAndUnzip(it.data as IllustrateTemplateDataBean)
            }
        mCompositeDisposable.add(
            schedule(single)
                .subscribe({ data ->
                    setDismissLoadingState()
                    // The model is stored under its templateId before the flag is set, so an
                    // observer reacting to true can already read it.
                    IllustrateModelMgr.setTemplateModel(data.data.templateId, data.data)
                    mIllustrateTemplateLoadFinishObserver.value = true
                }, {
                    setDismissLoadingState(it.message)
                })
        )
    }
}
