package com.jalvetec.business.data.rxevent

/**
 * desc   : 作品操作事件
 */
data class CreationOperationEvent(val id:String,val operateType:String,val operateVale:String,val creationType:Int=0)
