/*
 * Forwards account operations to AccountApi, each returning a Single of ResultData: registration,
 * password, verification-code, one-key and third-party login, verification codes, password
 * changes, phone binding, session refresh, logout and account deletion. Most calls apply
 * jalveTecApiTransformer() and then schedule(). requestRegister, requestCheckVerifyCode and
 * requestEditOrResetPassword skip schedule(), and requestAccountCheck skips the transformer.
 * Third-party login is the only call that builds its own request: it turns the platform SDK's
 * profile map into API fields and adds the app channel, the caller's source and the analytics
 * anonymous id.
 */
package com.jalvetec.business.mine.account

import com.jalvetec.business.data.ThirdLoginData
import com.jalvetec.business.data.UserEntity
import com.jalvetec.business.data.UserTypeBean
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.business.ibusiness.BaseBusiness
import com.jalvetec.business.ibusiness.IAccountBusiness
import com.jalvetec.framework.inject.Injection
import com.jalvetec.framework.utils.FkConstants
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.security.RSACryptTools
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.utils.schedule
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.umeng.analytics.AnalyticsConfig

import io.reactivex.Single

class AccountBusiness : BaseBusiness(), IAccountBusiness {
    /**
     * Created once per instance from the shared commonRetrofit and used by every request method
     * below.
     */
    private val api = RetrofitMgr.commonRetrofit.create(JalveTecApi.AccountApi::class.java)

    /**
     * The three platform strings are matched against the lowercased platform in checkNeedUnionId;
     * weibo is not matched there, so it takes the id branch of getThirdLoginParams.
     */
    companion object {
        const val THIRD_PLATFORM_TYPE_QQ = "qq"
        const val THIRD_PLATFORM_TYPE_WECHAT = "wechat"
        const val THIRD_PLATFORM_TYPE_WEIBO = "weibo"
        const val USER_INFO_TYPE_EDUCATION = 23
    }

    /**
     * Only the transformer is applied, with no schedule(), so scheduling is left to whoever
     * subscribes.
     */
    override fun requestRegister(
        phone: String,
        psw: String,
        source: String,
        anonymousId: String
    ): Single<ResultData<Any>> {
        return api.requestRegister(phone, psw, source, anonymousId)
            .compose(jalveTecApiTransformer())
    }

    override fun requestLogin(
        userName: String,
        password: String
    ): Single<ResultData<UserEntity>> {
        return api.requestLogin(userName, password)
            .compose(jalveTecApiTransformer())
            .schedule()
    }

    override fun requestVerifyCodeLogin(
        phone: String,
        code: String,
        source: String,
        utmSource: String,
        anonymousId: String
    ): Single<ResultData<UserEntity>> {
        return api.requestVerifyCodeLogin(
            phone,
            code,
            source,
            utmSource,
            anonymousId
        ).compose(jalveTecApiTransformer())
            .schedule()
    }

    override fun requestOneKeyLogin(params: Map<String, String>): Single<ResultData<UserEntity>> {
        return api.requestOneKeyLogin(params)
            .compose(jalveTecApiTransformer())
            .schedule()
    }

    /**
     * The caller's source is sent as utmSource, while the source field is filled with the channel
     * from AnalyticsConfig. The map from getThirdLoginParams never sets those keys, so nothing is
     * overwritten.
     */
    override fun requestThirdLogin(
        data: Map<String, String>, platform: String,
        source: String
    ): Single<ResultData<ThirdLoginData>> {
        val params = getThirdLoginParams(data, platform)
        params["source"] = AnalyticsConfig.getChannel(Injection.appInject.application.applicationContext)
        params["utmSource"] = source
        // Read at call time from the shared SensorsDataAPI instance and added to the request with
        // the other fields.
        val analyticsId = SensorsDataAPI.sharedInstance().anonymousId
        params["anonymousId"] = analyticsId
        return api.requestThirdLogin(params)
            .compose(jalveTecApiTransformer())
            .schedule()

    }

    override fun requestSendVerifyCode(
        phone: String,
        email: String
    ): Single<ResultData<Any>> {
        return api.requestSendVerifyCode(phone, email)
            .compose(jalveTecApiTransformer())
            .schedule()

    }

    /**
     * No schedule() here, unlike requestSendVerifyCode.
     */
    override fun requestCheckVerifyCode(
        phone: String,
        code: String
    ): Single<ResultData<Any>> {
        return api.requestCheckVerifyCode(phone, code)
            .compose(jalveTecApiTransformer())

    }

    /**
     * oldpsw and psw are nullable and go to the API as given, nulls included; only the transformer
     * is applied.
     */
    override fun requestEditOrResetPassword(
        action: String,
        phone: String,
        oldpsw: String?,
        psw: String?
    ): Single<ResultData<Any>> {
        return api.requestEditOrResetPassword(
            action,
            phone,
            oldpsw,
            psw
        ).compose(jalveTecApiTransformer())

    }

    /**
     * Only schedule() is applied, so this response does not pass through jalveTecApiTransformer()
     * like the others.
     */
    override fun requestAccountCheck(account: String): Single<ResultData<Any>> {
        return api.requestAccountCheck(account)
            .schedule()

    }

    override fun requestRefreshSession(): Single<ResultData<UserEntity>> {
        return api.requestRefreshSession()
            .compose(jalveTecApiTransformer())
            .schedule()

    }

    override fun requestLogout(): Single<ResultData<Any>> {
        return api.requestLogout()
            .compose(jalveTecApiTransformer())
            .schedule()

    }

    override fun requestUserInfoType(type: Int): Single<ResultData<UserTypeBean>> {
        return api.requestUserInfoType(type)
            .compose(jalveTecApiTransformer())
            .schedule()

    }

    /**
     * phone and email are both nullable, so the caller supplies whichever one the action needs.
     */
    override fun requestBindUnbindPhone(
        action: String,
        phone: String?,
        email: String?,
        code: String
    ): Single<ResultData<Any>> {
        return api.requestBindUnbindPhone(action, phone, email, code)
            .compose(jalveTecApiTransformer())
            .schedule()

    }

    override fun requestUnbindThirdPlatform(platform: String): Single<ResultData<Any>> {
        return api.requestUnbindThirdPlatform(platform)
            .compose(jalveTecApiTransformer())
            .schedule()

    }

    /**
     * code may be null and is forwarded unchanged.
     */
    override fun requestDeleteAccount(code: String?): Single<ResultData<Any>> {
        return api.requestDeleteAccount(code)
            .compose(jalveTecApiTransformer())
            .schedule()

    }

    /**
     * A null data map gives an empty result, so requestThirdLogin then sends only source,
     * utmSource and anonymousId. Otherwise name, gender and iconurl must be present, or the !!
     * throws a NullPointerException.
     */
    private fun getThirdLoginParams(
        data: Map<String, String>?,
        platform: String
    ): HashMap<String, Any> {
        val params = HashMap<String, Any>()
        if (data != null) {
            val name = data["name"]!!
            val gender = data["gender"]!!
            val iconUrl = data["iconurl"]!!
            params["name"] = name
            params["gender"] = gender
            params["iconurl"] = iconUrl
            params["platform"] = platform
            // For WeChat and QQ, openid is required and becomes usid. unionid may be absent and
            // goes through LhStringUtils.getString. For example, a platform of "WeChat" lowercases
            // to "wechat" and takes this branch, while "weibo" must supply id instead.
            if (checkNeedUnionId(platform)) {
                val unionId = data["unionid"]
                val openId = data["openid"]!!
                params["unionid"] = LhStringUtils.getString(unionId)
                params["usid"] = openId
            } else {
                val id = data["id"]!!
                params["usid"] = id
            }

        }
        return params
    }

    // WeChat and QQ logins identify the user by openid and also send the unionid
    private fun checkNeedUnionId(platform: String): Boolean {
        // An empty platform returns false, so the caller reads the id key.
        if (LhStringUtils.isEmpty(platform)) return false
        return platform.toLowerCase() == THIRD_PLATFORM_TYPE_WECHAT
                || platform.toLowerCase() == THIRD_PLATFORM_TYPE_QQ
    }

    // Encrypts "timestamp:phone" with the phone RSA public key
    private fun getPhoneParams(phone: String?): String {
        val timeStamp = System.currentTimeMillis()
        val encryptPhone = "$timeStamp:$phone"
        return RSACryptTools().encryptByPublicKey(
            encryptPhone,
            FkConstants.PHONE_SEC_PUBKEY
        )
    }
}
