package com.jalvetec.laihuabase.http.calladapter

import com.jalvetec.laihuabase.http.ApiCodeUtils
import com.jalvetec.laihuabase.http.ApiException
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.utils.schedule
import io.reactivex.Observable

/**
 * What a service method declared as DataBuilder<ResultData<X>> returns: the request, not yet
 * started. build() gives an Observable of the answer that fails with ApiException when the
 * server's code is not 200, or (with setCheckEmpty(true)) when the data is null or an empty list.
 */
class DataBuilder<T>(private val source: Observable<T>) {

    private var checkEmpty = false

    fun setCheckEmpty(checkEmpty: Boolean): DataBuilder<T> {
        this.checkEmpty = checkEmpty
        return this
    }

    fun build(): Observable<T> {
        return source.map { answer ->
            if (answer is ResultData<*>) {
                if (answer.code != BodyParser.SUCCESS) {
                    // The message comes from ApiCodeUtils, which knows the server's codes.
                    throw ApiException(answer.code, ApiCodeUtils.handApiCode(answer.code, answer.msg).errorMsg)
                }
                if (checkEmpty && isEmpty(answer.data)) throw ApiException.empty()
            } else if (checkEmpty && isEmpty(answer)) {
                throw ApiException.empty()
            }
            answer
        }.onErrorResumeNext { e: Throwable -> Observable.error(ApiCodeUtils.checkError(e)) }
    }

    /** build() run on the io pool, delivering on the main thread. */
    fun buildScheduler(): Observable<T> = build().schedule()

    private fun isEmpty(data: Any?): Boolean = when (data) {
        null -> true
        is Collection<*> -> data.isEmpty()
        is Map<*, *> -> data.isEmpty()
        is Array<*> -> data.isEmpty()
        else -> false
    }
}
