/*
 * Extension helpers for contexts, views and fragments. They cover dp-to-pixel conversion,
 * null-tolerant visibility changes, reading theme colors, and launching an activity of reified
 * type T with optional extras.
 */
@file:JvmName("ContextExtKt")

package com.jalvetec.laihuabase.extension

import android.content.Context
import android.content.Intent
import android.util.TypedValue
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

/**
 * Adding 0.5 before truncating rounds to the nearest pixel for positive input: 10dp at density
 * 2.75 gives 27.5 + 0.5 = 28.
 */
fun Context.dp2px(dp: Float): Int {
    val density = resources.displayMetrics.density
    return (dp * density + 0.5f).toInt()
}

/**
 * Each view goes through View?.setVisible(Boolean), so false means GONE, not INVISIBLE.
 */
fun setVisible(visible: Boolean, vararg views: View) {
    views.forEach {
        it.setVisible(visible)
    }
}

fun setVisible(visible: Int, vararg views: View) {
    views.forEach {
        it.visibility = visible
    }
}

/**
 * A null receiver is ignored, so callers can pass optional views.
 */
fun View?.setVisible(visible: Int) {
    this?.let {
        it.visibility = visible
    }
}

fun View?.setVisible(visible: Boolean) {
    this?.let {
        val value = if (visible) View.VISIBLE else View.GONE
        // Skips the write when the view already has this visibility.
        if (value == it.visibility) return
        it.visibility = value
    }
}

/**
 * Both INVISIBLE and GONE count as hidden and become VISIBLE.
 */
fun View?.toggleVisible() {
    this?.let {
        it.visibility = if (it.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }
}

fun View.setVisibleOrInvisible(visible: Boolean) {
    val value = if (visible) View.VISIBLE else View.INVISIBLE
    if (value == this.visibility) return
    this.visibility = value
}

/**
 * The attribute must point at a color resource, because only its resolved resourceId is passed to
 * ContextCompat.getColor.
 */
fun Context.getAttrColor(attr: Int): Int {
    return ContextCompat.getColor(this, this.getAttrResourceId(attr))
}

private fun Context.getAttrResourceId(attr: Int): Int {
    val outValue = TypedValue()
    // Passing true resolves references, so an attribute that points at another attribute ends at
    // the final resource id.
    this.theme.resolveAttribute(attr, outValue, true)
    return outValue.resourceId
}

/**
 * Extras are attached only when pairs are given; bundleOf accepts only value types a Bundle can
 * hold.
 */
inline fun <reified T: Context> Fragment.start(vararg params: Pair<String, Any?>) {
    val intent = Intent(activity, T::class.java).apply {
        if (params.isNotEmpty()) {
            putExtras(bundleOf(*params))
        }
    }
    startActivity(intent)
}

inline fun <reified T: Context> Context.start(vararg params: Pair<String, Any?>) {
    val intent = Intent(this, T::class.java).apply {
        if (params.isNotEmpty()) {
            putExtras(bundleOf(*params))
        }
    }
    startActivity(intent)
}

/**
 * The result returns through the fragment's onActivityResult with requestCode.
 */
inline fun <reified T: Context> Fragment.startForResult(requestCode: Int, vararg params: Pair<String, Any?>) {
    val intent = Intent(context, T::class.java).apply {
        if (params.isNotEmpty()) {
            putExtras(bundleOf(*params))
        }
    }
    startActivityForResult(intent,requestCode)
}

inline fun <reified T: Context> AppCompatActivity.startForResult(requestCode: Int, vararg params: Pair<String, Any?>) {
    val intent = Intent(this, T::class.java).apply {
        if (params.isNotEmpty()) {
            putExtras(bundleOf(*params))
        }
    }
    startActivityForResult(intent,requestCode)
}

/**
 * Same as Fragment.startForResult, except that T must be an AppCompatActivity.
 */
inline fun <reified T : AppCompatActivity> Fragment.startActivityResult(requestCode: Int, vararg params: Pair<String, Any?>) {
    val intent = Intent(context, T::class.java).apply {
        if (params.isNotEmpty()) {
            putExtras(bundleOf(*params))
        }
    }
    startActivityForResult(intent, requestCode)
}

inline fun <reified T : AppCompatActivity> AppCompatActivity.startActivityResult(requestCode: Int, vararg params: Pair<String, Any?>) {
    val intent = Intent(this, T::class.java).apply {
        if (params.isNotEmpty()) {
            putExtras(bundleOf(*params))
        }
    }
    startActivityForResult(intent, requestCode)
}
