/*
 * Top-level helpers that build implicit intents to send the user out of the app: to a store
 * listing, to the system app-details settings page, to another installed app, to a chat group link
 * or to a mail composer. Several wrap startActivity in try/catch and answer a failed launch with a
 * limited toast instead of a crash. goJalvetecAnim falls back on goAppMarket when its target
 * package is absent. goQQGroup and goJalvetecAnim check with AppUtils that the target app is
 * installed before launching.
 */
package com.jalvetec.laihuabase.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.android.laihuabase.R
import com.jalvetec.framework.inject.Injection
import com.jalvetec.framework.utils.AppUtils
import com.jalvetec.framework.utils.FkConstants
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.ViewUtils

fun goAppMarket(context: Context, marketPg: String? = null) {
    try {
        // A null or empty marketPg falls back to this app's own package name, so the default call
        // opens this app's own store listing.
        val uri = Uri.parse("market://details?id=" + (if (marketPg.isNullOrEmpty()) Injection.getAppInject().application.packageName else marketPg))
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = uri
        // NEW_TASK lets a non-Activity context, such as the application, start the store activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    } catch (e: Exception) {
        // The install-a-market toast shows only in the default own-listing case; a failed launch
        // for another package is only logged.
        if (marketPg.isNullOrEmpty()) {
            ToastUtils.showLimited(ViewUtils.getString(R.string.user_never_install_market))
        }
        e.printStackTrace()
    }
}

fun goPermissionSetting(activity: Activity, packName: String, requestCode: Int) {
    val localIntent = Intent()
    localIntent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
    localIntent.data = Uri.fromParts("package", packName, null)
    // The settings screen's return reaches the activity's onActivityResult under requestCode, so
    // the caller can recheck permissions there.
    activity.startActivityForResult(localIntent, requestCode)
}

fun goOfficialJalvetecVersion(activity: Activity, packName: String, downloadUrl: String) {
    try {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("market://details?id=" + packName)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    } catch (e: Exception) {
        // Without a store handler the user is told, then sent to downloadUrl through whatever
        // handles VIEW for it; this second launch sits outside the try.
        ToastUtils.showLimited(ViewUtils.getString(R.string.user_never_install_market))
        activity.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(downloadUrl)
            )
        )
        e.printStackTrace()
    }
}

/**
 * Launches the installed "com.jalvetec.standard" app, or else sends the user to its store page.
 */
fun goJalvetecAnim(context: Context) {
    if (AppUtils.isClientAvailable(context, "com.jalvetec.standard")) {
        val intent =
            context.applicationContext.packageManager.getLaunchIntentForPackage("com.jalvetec.standard")
        context.startActivity(intent)
    } else {
        goAppMarket(context, "com.jalvetec.standard")
    }
}

fun gotoMarkets(activity: Activity, marketPg: String) {
    try {
        // The listing is always this app's own package; marketPg only chooses which store app may
        // handle it.
        val uri = Uri.parse(
            "market://details?id="
                    + Injection.getAppInject().application.packageName
        )
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = uri
        // A blank marketPg leaves the intent open to any handler of market URIs, and only that
        // case shows the no-market toast on failure.
        if (!marketPg.isBlank()) {
            intent.setPackage(marketPg)
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    } catch (e: Exception) {
        if (marketPg.isBlank()) {
            ToastUtils.showLimited(ViewUtils.getString(R.string.user_never_install_market))
        }
        e.printStackTrace()
    }
}

fun goQQGroup(activity: Activity, key: String) {
    if (AppUtils.isClientAvailable(activity, "com.tencent.mobileqq")) {
        val intent = Intent()
        intent.data = Uri.parse(FkConstants.QQ_CLIENT_URL + key)
        // A blank key returns silently after the install check, without launching anything.
        if (LhStringUtils.isBlank(key)) return
        activity.startActivity(intent)
    } else {
        ToastUtils.showLimited(ViewUtils.getString(R.string.install_qq))
    }
}

fun goEmailApp(activity: Activity, emailText: String) {
    var start = 0
    var end = emailText.length - 1
    var startFlag = false
    while (start <= end) {
        val c = emailText[if (!startFlag) start else end]
        // 判断是否还有空格
        if (!(c <= ' ')) {
            if (!startFlag) {
                // 找到首个非空白字符，转为从尾部裁剪
                startFlag = true
            } else {
                // 如果两边无空格有字母则跳出循环
                break
            }
        } else {
            if (!startFlag) {
                start++
            } else {
                end--
            }
        }
    }
    val email = emailText.subSequence(start, end + 1).toString()
    val uri = Uri.parse(FkConstants.EMAIL_PREFIX_TYPE + email)
    val intent = Intent(Intent.ACTION_SENDTO, uri)
    // The address is passed both in the URI and as EXTRA_EMAIL.
    intent.putExtra(Intent.EXTRA_EMAIL, email)
    try {
        activity.startActivity(intent)
    } catch (e: Exception) {
        // A failed launch shows the install-email toast rather than propagating.
        ToastUtils.showLimited(R.string.install_email)
    }
}
