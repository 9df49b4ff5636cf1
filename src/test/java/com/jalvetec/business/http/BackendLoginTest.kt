package com.jalvetec.business.http

import com.jalvetec.laihuabase.http.RetrofitMgr
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Logs in against the replacement server through RetrofitMgr, its interceptors and call adapter. */
@RunWith(RobolectricTestRunner::class)
class BackendLoginTest {

    private lateinit var server: server.BackendServer

    @Before
    fun setUp() {
        server = TestBackend.start()
    }

    @Test
    fun passwordLoginRefusesWrongPasswordAndKeepsSession() {
        val userApi = RetrofitMgr.jalvetecRetrofit.create(JalveTecApi.UserApi::class.java)
        val accountApi = RetrofitMgr.commonRetrofit.create(JalveTecApi.AccountApi::class.java)
        TestBackend.expectCode(416) { userApi.login("13800000000", "wrong").blockingFirst() }
        TestBackend.expectCode(2000) { userApi.login("13000000001", "demo1234").blockingFirst() }

        val user = userApi.login("13800000000", "demo1234").blockingFirst()
        assertEquals("13800000000", user.phone)
        // The session cookie set at login is sent back by the app's interceptors.
        assertEquals(user.id, accountApi.requestRefreshSession().blockingGet().data!!.id)

        assertEquals(200, accountApi.requestLogout().blockingGet().code)
        assertEquals(403, userApi.loadUserInfo().blockingGet().code)
    }

    @Test
    fun aLoginOnAnotherDeviceKicksThisSessionOut() {
        val (phone, password) = TestBackend.newAccount()
        val userApi = RetrofitMgr.jalvetecRetrofit.create(JalveTecApi.UserApi::class.java)
        assertEquals(200, userApi.loadUserInfo().blockingGet().code)
        // Another device: a plain client without this app's cookie.
        val other = okhttp3.Request.Builder().url(server.baseUrl + "login")
            .post(okhttp3.FormBody.Builder().add("account", phone).add("psw", password).build()).build()
        okhttp3.OkHttpClient().newCall(other).execute().close()
        assertEquals(4001, userApi.loadUserInfo().blockingGet().code)
    }

    @Test
    fun verifyCodeLoginNeedsTheIssuedCode() {
        val api = RetrofitMgr.commonRetrofit.create(JalveTecApi.AccountApi::class.java)
        val phone = "13712345678"
        api.requestSendVerifyCode(phone, "").blockingGet()
        val code = server.lastCode(phone)
        assertNotNull(code)
        val wrong = if (code == "000000") "111111" else "000000"
        assertEquals(412, api.requestVerifyCodeLogin(phone, wrong, "test", null, "anon").blockingGet().code)
        val ok = api.requestVerifyCodeLogin(phone, code!!, "test", null, "anon").blockingGet()
        assertEquals(200, ok.code)
        assertEquals(phone, ok.data!!.phone)
        // The account now exists; a new password can be set only after the code check.
        assertEquals(2001, api.requestAccountCheck(phone).blockingGet().code)
        assertEquals(412, api.requestEditOrResetPassword("find", phone, null, "newpw").blockingGet().code)
        api.requestSendVerifyCode(phone, "").blockingGet()
        assertEquals(200, api.requestCheckVerifyCode(phone, server.lastCode(phone)!!).blockingGet().code)
        assertEquals(200, api.requestEditOrResetPassword("find", phone, null, "newpw").blockingGet().code)
        assertEquals(200, api.requestLogin(phone, "newpw").blockingGet().code)
    }
}
