package com.jalvetec.business.data

import androidx.annotation.IntDef
import com.jalvetec.business.data.common.SelectorBean

/**
 * appNewVipTime, loginType and lifetimeVip have no defaults, so every construction must supply
 * them.
 */
data class UserEntity(
        val id: Long = 0,
        val acc: String? = null,
        val state: Int = 0,
        val regType: Int = 0,
        val mailValidate: Int = 0,
        var phone: String? = null,
        val type: Int = 0,
        val regSource: Int = 0,
        val yourType: Int = 0,//是否是动画师
        var nickname: String? = null,
        var headImgUrl: String? = null,
        var sex: Int = 0,//1男 0女
        val levelType: Int = 0,//0 表示非会员
        val appStartDay: Int = 0,//记录 vip 第一次 付费版手机端的日期 (赠送的会员也是加在这个字段上)
        val appEndDay: Long = 0,//记录 vip 最后 付费版手机端的日期 (赠送的会员也是加在这个字段上)(H5兑换时间也是后端直接加在这个字段上)
        val appNonWatermark: Int = 0,//是否是永久的去除水印功能:0否 1是
        //自动续费标记 0
        val continuous: Int = 0,
        //会员有保存视频是否买户 0：否 1：是
        val saveVideo: Int = 0,
        /**
         * 将本字段改成时间戳，用来判断用户的首月，赠送的时间是30的倍数（永远是30的倍数）；
         * 1、如果该字段为0，代表该用户【是】首月用户；
         * 2、如果该字段为-1，代表该用户【不是】首月用户；
         * 3、首月用户赠送30天的VIP，非首月用户不赠送；
         * 4、此字段过时，永远为 0 ，建议用 appEndDay - System.currentTimeMillis()
         **/
        val appNewVipTime: Long,
        val isFirstLogin: Boolean = false,
        val loginType: String,
        val lifetimeVip : Int,
        var birth: String? = "",//出生日期
        var professionName: String? = "",//行业
        var videoUsageName: List<SelectorBean>? = null,//用途
        val soomVideoRecording: Int = 300,//VIP录制时长
        /*
          *  1 高校用户
          * */
        val isEdu: Int = 0,
        var wechatId: String? = null,
        var qqId: String? = null,
        var weiboId: String? = null,
        //视频vip
        val videoLevel: Int = 0,
        val videoStartDay: Long = 0,
    val videoEndDay: Long = 0
) {
    /** Values of sex as the profile screen shows them: 1 male, 2 female, 0 not given. */
    @IntDef(0, 1, 2)
    @Retention(AnnotationRetention.SOURCE)
    annotation class GENDER

    val isContinuous: Boolean
        get() = continuous == 1

    val isVIPNewUser: Boolean
        get() = appNewVipTime == 0L

    /**
     * Shown id is the stored id times 11 as a decimal string, e.g. 123 gives "1353". Long overflow
     * wraps silently above Long.MAX_VALUE / 11.
     */
    val visibleId: String
        get() = (id * 11).toString()

    /**
     * Any nonzero levelType counts, negatives included, whereas isVideoVip needs a positive
     * videoLevel.
     */
    val isVIP: Boolean
            get() = levelType != 0

    val isVideoVip: Boolean
            get() = videoLevel > 0

    val isLifetimeVIP: Boolean
            get() = lifetimeVip == 1

    /**
     * Type 0 counts as an artist, so a default-built entity reports true. yourType is not
     * consulted.
     */
    val isArtist: Boolean
        get() = type == 2 || type == 3 || type == 6 || type == 0
}
