package com.jalvetec.business.ibusiness

import com.jalvetec.business.data.ThirdLoginData
import com.jalvetec.business.data.UserEntity
import com.jalvetec.business.data.UserTypeBean
import com.jalvetec.laihuabase.model.ResultData
import io.reactivex.Single

/**
 * Account operations, each returning a Single that emits the server's ResultData. Password and
 * binding calls take an action string that picks the flow, so one method serves several cases.
 * requestDeleteAccount needs a code that was sent with type delhandle. The map for
 * requestThirdLogin carries open_id, uid only when binding, and expire_in in seconds, with 0 when
 * the platform gives no expiry.
 */
interface IAccountBusiness {
    /**
     * 发送验证码
     * @param phone 手机号
     * @param email 邮箱
     */
    fun requestSendVerifyCode(phone: String = "", email: String = ""): Single<ResultData<Any>>

    /**
     * 注册
     * @param phone
     * @param psw 密码
     * @param source 公司
     * @param anonymousId 匿名ID
     */
    fun requestRegister(phone: String, psw: String, source: String, anonymousId: String): Single<ResultData<Any>>

    /**
     * 退出登录
     */
    fun requestLogout(): Single<ResultData<Any>>

    /**
     * 登录
     */
    fun requestLogin(userName: String, password: String): Single<ResultData<UserEntity>>

    /**
     * 一键登录
     */
    fun requestOneKeyLogin(params : Map<String, String>): Single<ResultData<UserEntity>>

    /**
     * 第三方登录
     * @param data
     * open_id: 第三方用户的open_id
     * uid:绑定时有值，否则无
     * expire_in:第三方返回的过期时间 单位秒，没有过期时间的传0
     */
    fun requestThirdLogin(data: Map<String, String>, platform: String, source: String = ""): Single<ResultData<ThirdLoginData>>

    /**
     * 所属行业
     */
    fun requestUserInfoType(type: Int): Single<ResultData<UserTypeBean>>

    /**
     * 校验手机号或邮箱是否已注册
     * @param account 手机号或邮箱
     *
     */
    fun requestAccountCheck(account: String): Single<ResultData<Any>>
    /**
     * 修改或重置密码
     * @param action ResetForget 忘记密码(无验证) ResetCheck 忘记密码(有验证) Change 修改密码 Bind 第一次绑定密码
     * @param phone 手机号
     * @param oldpsw SigninResult.psw传参
     * @param psw SigninResult.psw传参
     *
     */
    fun requestEditOrResetPassword(action: String, phone: String, oldpsw: String? = null, psw: String? = null): Single<ResultData<Any>>
    /**
     * 换绑或者绑定手机号或邮箱
     * @param action
     * @param email 邮箱
     * @param phone 手机号
     * @param code ，一次性验证码
     *
     */
    fun requestBindUnbindPhone(action: String, phone: String? = null, email: String? = null, code: String): Single<ResultData<Any>>
    /**
     * 校验验证码
     * @param phone 手机号或邮箱
     * @param code 验证码
     */
    fun requestCheckVerifyCode(phone: String, code: String): Single<ResultData<Any>>
    /**
     * 验证码登录
     * @param phone 手机号
     * @param code 验证码
     * @param anonymousId 匿名用户ID
     */
    fun requestVerifyCodeLogin(phone: String, code: String, source: String, utmSource:String, anonymousId: String): Single<ResultData<UserEntity>>

    /**
     * 刷新session
     */
    fun requestRefreshSession(): Single<ResultData<UserEntity>>
    /**
     * 删除账号
     * @param code 一次性验证码,发送验证码时type传delhandle
     */
    fun requestDeleteAccount(code: String?): Single<ResultData<Any>>

    /**
     * 第三方平台解绑
     */
    fun requestUnbindThirdPlatform(platform: String): Single<ResultData<Any>>

}
