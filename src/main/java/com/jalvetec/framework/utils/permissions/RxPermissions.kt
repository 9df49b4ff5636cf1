package com.jalvetec.framework.utils.permissions

import android.Manifest
import android.app.Activity
import android.app.Fragment
import android.content.pm.PackageManager
import android.os.Build
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

/**
 * Asks Android's runtime permissions for activity and emits the answer as an Observable.
 * request(...) emits true once when every permission is granted, false when any is denied.
 * Permissions already granted are not asked again. The system answer comes back to a
 * headless fragment added to the activity, on the main thread whichever thread subscribes.
 */
class RxPermissions(private val activity: Activity) {

    fun isGranted(permission: String): Boolean {
        if (isImplicitlyGranted(permission)) return true
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }

    fun request(vararg permissions: String): Observable<Boolean> {
        return Observable.defer {
            val missing = permissions.filter { !isGranted(it) }
            if (missing.isEmpty()) {
                Observable.just(true)
            } else {
                getFragment().requestPermissions(missing.toTypedArray())
            }
        }.subscribeOn(AndroidSchedulers.mainThread())
    }

    private fun getFragment(): PermissionsFragment {
        val fm = activity.fragmentManager
        @Suppress("DEPRECATION")
        val existing = fm.findFragmentByTag(TAG) as? PermissionsFragment
        if (existing != null) return existing
        val fragment = PermissionsFragment()
        @Suppress("DEPRECATION")
        fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss()
        @Suppress("DEPRECATION")
        fm.executePendingTransactions()
        return fragment
    }

    /**
     * Since Android 11 apps are never granted the old external storage permissions; their
     * writes go through MediaStore and app folders, which need none. So they count as granted
     * there.
     */
    private fun isImplicitlyGranted(permission: String): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        return permission == Manifest.permission.WRITE_EXTERNAL_STORAGE ||
            (permission == Manifest.permission.READ_EXTERNAL_STORAGE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
    }

    @Suppress("DEPRECATION")
    class PermissionsFragment : Fragment() {

        private val pending = HashMap<Int, PublishSubject<Boolean>>()
        private var nextCode = 42

        fun requestPermissions(permissions: Array<String>): Observable<Boolean> {
            val subject = PublishSubject.create<Boolean>()
            val code = nextCode++ and 0xff
            pending[code] = subject
            requestPermissions(permissions, code)
            return subject
        }

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            val subject = pending.remove(requestCode) ?: return
            val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            subject.onNext(granted)
            subject.onComplete()
        }
    }

    companion object {
        private const val TAG = "RxPermissions"
    }
}
