/*
 * Retrofit asks get() about each service method's return type, and get() picks the wrapper class
 * and the inner type, unwrapping Response<...>. It then builds an Adapter around a BodyParser for
 * that inner type. adapt() returns a ParsedCall for Call, while every other form starts from one
 * Observable that runs a clone of the call on each subscription. convert() is the shared step from
 * Response<ResponseBody> to the declared value.
 */
package com.jalvetec.laihuabase.http.calladapter

import com.google.gson.Gson
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import okhttp3.Request
import okhttp3.ResponseBody
import okio.Timeout
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * The app's Retrofit call adapter. It reads the answer as a ResponseBody itself (no converter is
 * needed) and gives service methods their declared form: Observable / Single / Maybe / Flowable /
 * Completable / DataBuilder / Call of X, where X is ResultData<...> (the whole answer), Response<...>
 * (every HTTP status arrives as a value), ResponseBody, or the answer's data (code 200 gives it,
 * any other code fails with ApiException).
 */
class RxJava2CallAdapterFactory private constructor(
    private val gson: Gson,
    private val scheduler: Scheduler?
) : CallAdapter.Factory() {

    /**
     * Returns null for any other wrapper, so Retrofit moves on to its next factory. For example,
     * Single<Response<ResultData<User>>> gives raw Single, inner ResultData<User> and
     * wrapInResponse true.
     */
    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        val raw = getRawType(returnType)
        if (raw == Completable::class.java) {
            // Completable has no type argument, so the answer is parsed as an envelope of Any, and
            // a code other than 200 still fails the Completable.
            return Adapter(raw, BodyParser(gson, Any::class.java), false)
        }
        if (raw != Observable::class.java && raw != Single::class.java && raw != Maybe::class.java
            && raw != Flowable::class.java && raw != DataBuilder::class.java && raw != Call::class.java) {
            return null
        }
        if (returnType !is ParameterizedType) {
            throw IllegalStateException("${raw.simpleName} return type must be parameterized as ${raw.simpleName}<Foo>")
        }
        var inner = getParameterUpperBound(0, returnType)
        val wrapInResponse = getRawType(inner) == Response::class.java
        if (wrapInResponse) {
            if (inner !is ParameterizedType) throw IllegalStateException("Response must be parameterized as Response<Foo>")
            inner = getParameterUpperBound(0, inner)
        }
        return Adapter(raw, BodyParser(gson, inner), wrapInResponse)
    }

    private inner class Adapter(
        private val raw: Class<*>,
        private val parser: BodyParser,
        private val wrapInResponse: Boolean
    ) : CallAdapter<ResponseBody, Any> {

        /**
         * Retrofit's built-in handling delivers the raw body, and all parsing is left to
         * BodyParser.
         */
        override fun responseType(): Type = ResponseBody::class.java

        override fun adapt(call: Call<ResponseBody>): Any {
            if (raw == Call::class.java) return ParsedCall(call, this::convert)
            var observable: Observable<Any> = Observable.create { emitter ->
                val c = call.clone()
                emitter.setCancellable { c.cancel() }
                // execute() blocks. An IOException, or an ApiException thrown by convert, leaves
                // the create block, and RxJava delivers it as onError.
                val value = convert(c.execute())
                if (!emitter.isDisposed) {
                    emitter.onNext(value)
                    emitter.onComplete()
                }
            }
            // create() passes null, so no subscribeOn is added and the request runs on whichever
            // thread subscribes.
            scheduler?.let { observable = observable.subscribeOn(it) }
            return when (raw) {
                Completable::class.java -> observable.ignoreElements()
                // The source emits exactly one value, so Single and Maybe keep it, while
                // Completable keeps only the error.
                Single::class.java -> observable.singleOrError()
                Maybe::class.java -> observable.singleElement()
                Flowable::class.java -> observable.toFlowable(io.reactivex.BackpressureStrategy.LATEST)
                DataBuilder::class.java -> DataBuilder(observable)
                else -> observable
            }
        }

        fun convert(response: Response<ResponseBody>): Any {
            // With Response<...>, a non-2xx status arrives as a Response.error value rather than
            // an error. A 2xx answer still goes through parseBody and can throw ApiException.
            if (wrapInResponse) {
                return if (response.isSuccessful) {
                    Response.success(parser.parseBody(response.body()), response.raw())
                } else {
                    // Response.error needs a non-null body, hence the empty body when the server
                    // sent none.
                    Response.error<Any>(response.errorBody() ?: ResponseBody.create(null, ""), response.raw())
                }
            }
            // Completable and Void bodies end up as Unit: RxJava 2 takes no null values.
            return parser.parse(response) ?: Unit
        }
    }

    /** A Call whose answers are converted by [convert]. */
    private class ParsedCall(
        private val delegate: Call<ResponseBody>,
        private val convert: (Response<ResponseBody>) -> Any
    ) : Call<Any> {

        /**
         * Conversion errors are thrown from execute() on the calling thread.
         */
        override fun execute(): Response<Any> = toResponse(delegate.execute())

        override fun enqueue(callback: Callback<Any>) {
            delegate.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    // An exception from parsing goes to onFailure instead of escaping the OkHttp
                    // callback.
                    val converted = try {
                        toResponse(response)
                    } catch (e: Throwable) {
                        callback.onFailure(this@ParsedCall, e)
                        return
                    }
                    callback.onResponse(this@ParsedCall, converted)
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    callback.onFailure(this@ParsedCall, t)
                }
            })
        }

        /**
         * Non-2xx answers are passed on unparsed with their error body, so convert only ever sees
         * successful responses here.
         */
        private fun toResponse(response: Response<ResponseBody>): Response<Any> {
            if (!response.isSuccessful) {
                return Response.error(response.errorBody() ?: ResponseBody.create(null, ""), response.raw())
            }
            return Response.success(convert(response), response.raw())
        }

        override fun isExecuted(): Boolean = delegate.isExecuted

        override fun cancel() = delegate.cancel()

        override fun isCanceled(): Boolean = delegate.isCanceled

        override fun clone(): Call<Any> = ParsedCall(delegate.clone(), convert)

        override fun request(): Request = delegate.request()

        override fun timeout(): Timeout = delegate.timeout()
    }

    companion object {
        @JvmStatic
        fun create(): RxJava2CallAdapterFactory = RxJava2CallAdapterFactory(Gson(), null)
    }
}
