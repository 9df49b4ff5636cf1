package com.jalvetec.business.data.rxevent

import com.jalvetec.business.data.TemplateData

/**
 * desc   : 更改收藏状态
 */
data class CollectStateEvent(val data: TemplateData,val materialType:Int)
