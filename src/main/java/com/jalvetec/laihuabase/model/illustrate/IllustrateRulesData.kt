/*
 * Holds a calculation rule that turns a float into a new value using its first parameter.
 */
package com.jalvetec.laihuabase.model.illustrate

data class IllustrateRulesData(
    val calcu: String,
    val param: ArrayList<Float>,
) {
    //计算规则是否为AP(新增叠加） 不然为(递增）
    fun isAP() : Boolean{
        return calcu.equals("AP",true)
    }

    fun getValue(value:Float):Float{
        if(param.isNullOrEmpty()){
            return value
        }
        // Only the first param counts: value 2 with param [3] gives 5 for AP and 6 otherwise.
        val rule  = param[0]
        return if(isAP()){value+rule}else{value*rule}
    }
}
