/*
 * Used as an RxJava map step, it passes results with code 200 and turns others into errors from
 * ApiCodeUtils.
 */
package com.jalvetec.laihuabase.http

import com.jalvetec.laihuabase.model.ResultData
import io.reactivex.functions.Function

class ResultFilter<T>: Function<ResultData<T>, ResultData<T>> {
    @Throws(ApiException::class)
    override fun apply(t: ResultData<T>): ResultData<T> {
        if (t.code != 200) {
            throw ApiCodeUtils.handApiCode(t.code, t.msg)
        }
        return t
    }
}
