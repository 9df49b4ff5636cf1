/*
 * Collects app and device helpers in a companion object that cannot be instantiated: APK
 * installation with an unknown-sources permission detour, version name and code lookups,
 * running-task and running-service checks, installed-package lookup, device strings and clipboard
 * copying. The install flow shares state through mApkPath: installApp stores the path before
 * checking permission, and retryInstall later reads it back, so a retry needs no path. The
 * application used for package and context lookups is read from Injection on every access.
 */
package com.jalvetec.framework.utils

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import androidx.core.content.FileProvider
import com.jalvetec.framework.inject.Injection
import java.io.File
import java.util.Locale

/**
 *
 * 描述	   获取APP信息的工具类
 *
 */
class AppUtils private constructor() {

    /**
     * The private constructor plus this throwing init block make even reflective construction
     * fail, so every member is reached through the companion.
     */
    init {
        throw UnsupportedOperationException("u can't instantiate me...")
    }

    companion object {

        /**
         * Request code passed to startActivityForResult for the unknown-sources settings screen,
         * so an activity's result handler can match it.
         */
        val INSTALL_PERMISS_CODE = 2385

        /**
         * Mutable path of the last APK passed to installApp; retryInstall reads it back, and it
         * stays empty until the first installApp call.
         */
        var mApkPath:String = ""

        /**
         * Re-read from Injection on every access rather than cached here.
         */
        private val application: Application
            get() = Injection.getAppInject().application

        /**
         * Without permission only a toast is shown, plus the settings screen on API 26+; below 26
         * hasInstallPermission returns true, so that branch cannot be reached there. A missing
         * file returns silently without starting anything.
         */
        fun installApp(activity: Activity, filePath: String, authorities: String){
            mApkPath = filePath
            if (!hasInstallPermission(activity)) {
                ToastUtils.show("请允许未知来源")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {// 不具有安装未知来源APK的权限
                    startInstallPermissionSettingActivity(activity)//引导用户自己开启.
                }
            } else {
                val file = File(filePath)
                if (!file.exists()) return
                val intent = Intent(Intent.ACTION_VIEW)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // NEW_TASK is needed because the intent is started from the application context,
                // not from the activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                //在AndroidManifest中的android:authorities值
                val data: Uri
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    //兼容7.0
                    data = FileProvider.getUriForFile(application.applicationContext, authorities, file)
                } else {
                    data = Uri.fromFile(file)
                }
                intent.setDataAndType(data, "application/vnd.android.package-archive")
                application.applicationContext.startActivity(intent)
            }
        }

        /**
         * 是否有安装未知来源的权限
         */
        fun hasInstallPermission(activity: Activity): Boolean {
            // Before API 26 there is no per-app unknown-sources switch, so true is returned.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.packageManager.canRequestPackageInstalls()
            } else true
        }

        fun retryInstall(activity: Activity, authorities: String){
            installApp(activity, mApkPath, authorities)
        }

        /**
         * 开启安装未知来源权限的界面
         */
        fun startInstallPermissionSettingActivity(activity: Activity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //注意这个是8.0新API
                val packageURI = Uri.parse("package:com.jalvetec.video")
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI)
                activity.startActivityForResult(intent, INSTALL_PERMISS_CODE)
            }
        }

        fun isDebug(): Boolean{
            // Case-sensitive substring test: "2.1.0-debug" gives true, "2.1.0-DEBUG" gives false.
            return getAppVersionName().contains("debug")
        }

        /**
         * 获取 版本名
         */
        fun getAppVersionName(): String {
            return getAppVersionName(application.packageName)
        }

        val appVersionName: String
            /**
             * JvmName keeps this property's getter from clashing on the JVM with
             * getAppVersionName() of the same signature.
             */
            @JvmName("appVersionNameOf") get() = getAppVersionName()

        /**
         * 获取 版本名
         */
        fun getAppVersionName(packageName: String): String {
            // A blank name returns "" without querying; a package that is not installed also
            // yields "" after the stack trace is printed.
            if (isSpace(packageName)) return ""
            try {
                val pi = application.packageManager.getPackageInfo(packageName, 0)
                return LhStringUtils.getString(pi?.versionName)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            return ""
        }

        /**
         * 获取versioncode
         */
        fun getAppVersionCode(): Int {
            return getAppVersionCode(application.packageName)
        }

        /**
         * 获取versioncode
         */
        fun getAppVersionCode(packageName: String): Int {
            // Mirrors the version-name lookup but signals a blank name or a missing package with
            // -1; reads the int versionCode field.
            if (isSpace(packageName)) return -1
            try {
                val pm = application.packageManager
                val pi = pm.getPackageInfo(packageName, 0)
                return pi?.versionCode ?: -1
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            return -1
        }

        /**
         * 判断字符串是否为 null 或长度为 0 或纯空白字符
         */
        private fun isSpace(s: String?): Boolean {
            // Example: "  \t" runs to the end and returns true, while " a" returns false at index
            // 1.
            if (s == null) return true
            var i = 0
            val len = s.length
            while (i < len) {
                if (!Character.isWhitespace(s[i])) {
                    return false
                }
                ++i
            }
            return true
        }
        /**
         * 判断app是否正在运行
         *
         * @param context 上下文
         * @param packageName 包名
         * @return `true`: 是<br></br>`false`: 否
         */
        fun isAppRunning(context: Context, packageName: String): Boolean {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Looks only at the 10 most recent tasks, matching on the package of each task's base
            // activity.
            val taskInfo = am.getRunningTasks(10)
            if (taskInfo.size <= 0) {
                return false
            }
            for (aInfo in taskInfo) {
                if (aInfo.baseActivity?.packageName == packageName) {
                    return true
                }
            }
            return false
        }


        fun isAPPNotLaunched(context: Context): Boolean {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val topActivity = am.getRunningTasks(1)[0]
            // True when the top task holds at most one activity: numActivities 1 gives true, 3
            // gives false.
            return if (topActivity.numActivities > 1) false else true
        }

        /**
         * 判断服务是否开启
         *
         * @return `true`: 是<br></br>`false`: 否
         */
        fun isServiceRunning(context: Context, serviceName: String): Boolean {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Checks at most 50 running services; serviceName must be the fully qualified class
            // name to equal className.
            val serviceList = activityManager.getRunningServices(50)
            if (serviceList.isNullOrEmpty()) return false
            for(serviceInfo in serviceList) {
                val componentName = serviceInfo.service
                if (componentName.className == serviceName) {
                    return true
                }
            }
            return false
        }

        fun getSdkVersion(): String = Build.VERSION.RELEASE

        /**
         * Joins brand, model and board with FkConstants.BOTTOM_LINE between each pair.
         */
        fun getDeviceName(): String = TextUtils.concat(
                Build.BRAND, FkConstants.BOTTOM_LINE,
                Build.MODEL, FkConstants.BOTTOM_LINE,
                Build.BOARD
        ).toString()


        fun isClientAvailable(context: Context, pkgName: String): Boolean{
            val manager = context.applicationContext.packageManager ?: return false
            val pkg = manager.getInstalledPackages(0)
            // The comparison ignores case, so "Com.Example.App" matches an installed
            // "com.example.app".
            val pkgNames = pkg.map { it.packageName.toLowerCase(Locale.ENGLISH) }
            pkgNames.forEach {
                if (pkgName.equals(it, true)){
                    return true
                }
            }
            return false
        }

        fun copyTextToClipboard(context: Context?, text: String) {
            // A null context or blank text leaves the clipboard untouched.
            if(context == null || LhStringUtils.isBlank(text)) {
                return
            }
            val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The first argument is the clip's label, not its MIME type; newPlainText sets
            // text/plain on its own.
            val clipData = ClipData.newPlainText("text/plain", text)
            clipboardManager.setPrimaryClip(clipData)
        }
    }
}
