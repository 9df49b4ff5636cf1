/*
 * Unwraps a ResultData: code 200 emits its data, and any other code throws ApiException.
 */
package com.jalvetec.laihuabase.http

import com.jalvetec.laihuabase.model.ResultData
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

class ApiFunction<T> : Function<ResultData<T>, ObservableSource<T>> {
    override fun apply(t: ResultData<T>): ObservableSource<T> {
        if (t.code == 200) {
            return Observable.just(t.data)
        } else {
            val msg = t.msg ?: ""
            // Both 401 and 403 are reported as 401.
            if (t.code == 401 || t.code == 403) {
                throw ApiException(401, msg)
            }
            throw ApiException(t.code, msg)
        }
    }
}
