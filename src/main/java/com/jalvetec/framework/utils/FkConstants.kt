/*
 * Shared constants kept as plain vals in a singleton object, so they are read through the object
 * at runtime rather than inlined. Groups cover symbols, time spans in milliseconds, byte sizes,
 * and HTTP header and method names. Most numbers are Int, but a few are Long, so callers may need
 * to convert.
 */
package com.jalvetec.framework.utils

/**
 * 常量类
 */
object FkConstants {
    //数字常量
    val ZERO_NUM = 0
    val ONE_NUM = 1

    val NEGATIVE_ONE_NUM = -1

    val EMPTY = ""
    val BLANK_THREE = "   " // 3空格
    val BLANK_TWO = "  " // 两空格

    val TMP_FILE_EXT = ".gntmp"

    //通用常量
    val PACKAGE = "package"
    val FILE_PREFIX = "file://"
    val UTF_8 = "UTF-8"

    val APK = ".apk"
    val JPG = ".jpg"
    val PNG = ".png"
    val DRAWABLE = "drawable://"
    val CONNECTOR = "~"
    val COLON = ":"

    val MONEY_SYMBOL = "￥" // 价格符号
    val COMMA_SYMBOL = "," //逗号
    val QUOTATION_MARKS_SYMBOL = "'" //引号
    val MONEY_K = "K" //数量单位
    val MONEY_W = "万" //数量单位
    val MONEY_TEN_MILLION = "千万"//数量单位
    val PERCENTAGE = "%" //百分号

    // 数字
    val THOUSAND = 1000
    val TEN_THOUSAND = 10000
    val MILLION = 1000000
    val TEN_MILLION = 10000000
    val HUNDRED_MILLION = 100000000

    //时间常量
    val MILLIS_30 = 30
    /**
     * Only this millisecond value is Long. The others in the group are Int.
     */
    val MILLIS_100 = 100L
    val MILLIS_200 = 200
    val MILLIS_250 = 250
    val MILLIS_300 = 300
    val MILLIS_400 = 400
    val MILLIS_500 = 500
    val MILLIS_600 = 600
    val MILLIS_700 = 700
    val MILLIS_800 = 800

    val SECOND_0 = 0
    val SECOND_1 = 1000
    val SECOND_2 = 2000
    val SECOND_3 = 3000
    val SECOND_5 = 5000
    val SECOND_10 = 10000
    val SECOND_20 = 20000
    val SECOND_30 = 30000

    /**
     * Minutes and hours stay Int milliseconds. The largest, HOUR_8, is 28,800,000, well under
     * Int's 2,147,483,647.
     */
    val MINUTE_1 = 1000 * 60
    val MINUTE_2 = 1000 * 60 * 2
    val MINUTE_5 = 1000 * 60 * 5
    val MINUTE_10 = 1000 * 60 * 10

    val HOUR_1 = 1000 * 60 * 60
    val HOUR_2 = 1000 * 60 * 60 * 2
    val HOUR_3 = 1000 * 60 * 60 * 3
    val HOUR_8 = 1000 * 60 * 60 * 8

    /**
     * Multiplication runs left to right, so 1000*60*60*24 = 86,400,000 is computed in Int before
     * the trailing L widens the result to Long. For YEAR_1 that gives 86,400,000 * 365 =
     * 31,536,000,000, which only fits because the last factor is Long.
     */
    val DAY_1 = 1000 * 60 * 60 * 24L
    val DAY_2 = 1000 * 60 * 60 * 24 * 2L
    val DAY_3 = 1000 * 60 * 60 * 24 * 3L
    val DAY_7 = 1000 * 60 * 60 * 24 * 7L

    val YEAR_1 = 1000 * 60 * 60 * 24 * 365L

    val ZERO = "0"
    val ONE = "1"

    // 文件大小
    val B = "B"
    val K = "KB"
    val M = "MB"
    val G = "GB"

    // 文件字节个数
    val KB = 1024
    val MB = 1024 * 1024
    /**
     * 1024^3 = 1,073,741,824 still fits Int, but doubling it would overflow. Sizes of 2 GB or more
     * need Long arithmetic.
     */
    val GB = 1024 * 1024 * 1024

    // 算术符号
    val SLASH_SYMBOL = "/" //斜线
    val PLUS_SYMBOL = "+" //加
    val BOTTOM_LINE = "_"//横线
    val MIDDLE_LINE = "-"//横线中
    val QUESTION_SYMBOL = "?" //问号
    val AND_SYMBOL = "&" //和

    //换行符
    val LINE_BREAK = "\n"

    //数字
    val NUM_WAN = 10000//万
    /**
     * 10000 * 10000 = 100,000,000 fits Int and equals HUNDRED_MILLION.
     */
    val NUM_YI = 10000 * 10000//亿
    val UNIT_WAN = "万"//万
    val UNIT_YI = "亿"//亿

    //URL前缀
    val EMAIL_PREFIX_TYPE = "mailto:"

    val ELLIPSIS = "……" // 省略符

    // 请求头
    val SET_COOKIE = "set-cookie"
    val COOKIE = "Cookie"
    val USER_AGENT = "User-Agent"
    val APP_VERSION = "App-Version"
    val Distinct_ID = "Distinct-Id"

    // 请求方式
    val POST = "POST"
    val GET = "GET"
    val PUT = "PUT"

    val ANDROID_USER_AGENT = "android"

    /**
     * The nested URL is percent-encoded, and its last query parameter is left empty.
     */
    val QQ_CLIENT_URL = "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D"

    val PHONE_SEC_PUBKEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtwG26Wcs9GJxG0q6Bn2NvipRAYu4PUoVjQgC2fHEAB+kP58KcRRv+BuM4CSQXVMbeD0fG14Xc217S6beDyhER2W9WjHxecNjtcgfe4HWwM8PPxVbJHRXbU8SJ7KypU6ALqTKS7ojy5Tx/7agCuHlzEYDdqeLEwy/RlziN64tgY7iciA3LyyFUu/DsuJyHKgED+j7hLCXOwtRTF8BjTWsBGzmoaNKOoGMYYwTssXjQ9AMxe3ORadLK8wEuICoU75pKJ3kJaOH6bIVgTft1FXR4Tu69Y9xzdz01fz0xH0051d7qDhxKEiOqTiXV4iaaU/oOouXYLilyyrPzMtRAYFOYwIDAQAB"

    /**
     * 腾讯广点通开屏广告
     */
    val TENCENT_AD_SPLASH_POS_ID = "YOUR_TENCENT_AD_SPLASH_POS_ID"

    /**
     * 腾讯广点通激励式视频广告
     */
    val TENCENT_AD_REWARD_POS_ID = "YOUR_TENCENT_AD_REWARD_POS_ID"

}
