/*
 * Shared LiveData that lets screens exchange an operation pair, the selected item count and the
 * selected materials. It only stores values and applies no logic to them.
 */
package com.jalvetec.video.mine.vm

import androidx.lifecycle.MutableLiveData

import com.jalvetec.laihuabase.base.BaseViewModel
import com.jalvetec.laihuabase.model.MediaMaterial

import kotlin.Pair

class CloudMaterialOperationViewModel: BaseViewModel() {
    val mOperationObserver = MutableLiveData<Pair<Int, Int>>()
    //选中数量
    val mSelectedNumObserver = MutableLiveData<Int>()
    //选中数据
    val mSelectedDataObserver = MutableLiveData<List<MediaMaterial>>()

}
