/*
 * Sends requests through an OkHttp client whose first interceptor is a CommonParamsInterceptor set
 * to add an "os" parameter and an "h" header.
 */
package com.jalvetec.laihuabase.http

import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommonParamsInterceptorTest {

    /**
     * Returns the request as it left CommonParamsInterceptor; the second interceptor runs after
     * it, captures the request and answers 200 itself, so no network is touched.
     */
    private fun send(request: Request): Request {
        var seen: Request? = null
        val client = OkHttpClient.Builder()
            .addInterceptor(CommonParamsInterceptor.Builder().addParam("os", "android").addHeader("h", "1").bulid())
            .addInterceptor(Interceptor { chain ->
                seen = chain.request()
                Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(null, "")).build()
            })
            .build()
        client.newCall(request).execute().close()
        return seen!!
    }

    @Test
    fun getCarriesParamsInQueryAndPostFormAppendsThem() {
        val get = send(Request.Builder().url("http://127.0.0.1/a?x=1").build())
        // For a GET the parameter joins the existing x=1 in the query string, and the header is
        // set as well.
        assertEquals("android", get.url().queryParameter("os"))
        assertEquals("1", get.header("h"))

        val post = send(Request.Builder().url("http://127.0.0.1/a")
            .post(FormBody.Builder().add("x", "1").build()).build())
        val form = post.body() as FormBody
        // For a form POST the common parameter is appended after the caller's own field and stays
        // out of the URL.
        assertEquals(listOf("x", "os"), (0 until form.size()).map { form.name(it) })
        assertEquals(null, post.url().queryParameter("os"))
    }
}
