/*
 * Exercises the project's RxJava2CallAdapterFactory on a Retrofit whose OkHttp client answers
 * every call with fixed JSON. The adapter is expected to unwrap the code/msg/data envelope: a
 * success code yields data, any other code becomes ApiException, and a method declared with
 * ResultData gets the whole envelope. Methods returning DataBuilder make their stream on build(),
 * and setCheckEmpty(true) turns an empty list into an ApiException marked as empty.
 */
package com.jalvetec.laihuabase.http

import com.jalvetec.laihuabase.http.calladapter.DataBuilder
import com.jalvetec.laihuabase.http.calladapter.RxJava2CallAdapterFactory
import com.jalvetec.laihuabase.model.ResultData
import io.reactivex.Observable
import io.reactivex.Single
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.http.GET

@RunWith(RobolectricTestRunner::class)
class RxJava2CallAdapterFactoryTest {

    /**
     * Shape of the data object; only name is read.
     */
    class Item(val name: String)

    interface Api {
        @GET("item")
        fun item(): Single<Item>

        @GET("item")
        fun itemObservable(): Observable<Item>

        @GET("item")
        fun envelope(): Single<ResultData<Item>>

        @GET("items")
        fun items(): DataBuilder<ResultData<ArrayList<Item>>>
    }

    /** An OkHttp client whose interceptor answers every request with [json]. */
    private fun api(json: String): Api {
        // Every path gets the same answer, so one client serves all four methods.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            Response.Builder()
                .request(chain.request())
                .protocol(Protocol.HTTP_1_1)
                .code(200)
                .message("OK")
                .body(ResponseBody.create(MediaType.parse("application/json"), json))
                .build()
        }.build()
        return Retrofit.Builder()
            .baseUrl("http://127.0.0.1/")
            .client(client)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(Api::class.java)
    }

    @Test
    fun successAnswerGivesItsData() {
        val api = api("""{"code":200,"msg":"ok","data":{"name":"first"}}""")
        // The Single and Observable forms both receive data's object, not the envelope.
        assertEquals("first", api.item().blockingGet().name)
        assertEquals("first", api.itemObservable().blockingFirst().name)
        val envelope = api.envelope().blockingGet()
        assertEquals(200, envelope.code)
        assertEquals("first", envelope.data!!.name)
    }

    @Test
    fun errorCodeBecomesApiException() {
        val api = api("""{"code":416,"msg":"wrong password","data":null}""")
        try {
            api.item().blockingGet()
            fail("expected ApiException")
        } catch (e: ApiException) {
            // The body's code and msg are carried on the exception.
            assertEquals(416, e.code)
            assertEquals("wrong password", e.msg)
        }
        // The whole answer is handed on when the method asks for ResultData.
        assertEquals(416, api.envelope().blockingGet().code)
        try {
            api.items().build().blockingFirst()
            fail("expected ApiException")
        } catch (e: ApiException) {
            assertEquals(416, e.code)
        }
    }

    @Test
    fun emptyListIsEmptyExceptionWhenChecked() {
        val api = api("""{"code":200,"msg":"ok","data":[]}""")
        // Without the check, an empty list passes through as a success of size 0.
        assertEquals(0, api.items().build().blockingFirst().data!!.size)
        try {
            api.items().setCheckEmpty(true).build().blockingFirst()
            fail("expected ApiException")
        } catch (e: ApiException) {
            assertTrue(e.isEmptyException)
        }
    }
}
