/*
 * Drops InputMethodManager's references to views of a context that is going away, so that context
 * can be garbage-collected. Each named private field is read by reflection and set to null when it
 * holds a view of that context.
 */
package com.jalvetec.framework.utils

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

import java.lang.reflect.Field

object InputMethodManagerUtils {
    fun fixInputMethodManagerLeak(destContext: Context?) {
        if (destContext == null) {
            return
        }
        val imm = destContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // The fields are checked in this order. The loop stops at the first one holding a view
        // from a different context.
        val arr = arrayOf("mCurRootView", "mServedView", "mNextServedView")

        var f: Field?
        var fieldValue: Any?
        for (fieldName in arr) {
            try {
                f = imm.javaClass.getDeclaredField(fieldName)
                if (f == null) {
                    throw NullPointerException()
                }
                if (!f.isAccessible) {
                    f.isAccessible = true
                }
                fieldValue = f!!.get(imm)
                // Null or non-View values are skipped and the next field is tried.
                if (fieldValue != null && fieldValue is View) {
                    if (fieldValue.context === destContext) { // 被InputMethodManager持有引用的context是想要目标销毁的
                        f.set(imm, null) // 置空，破坏掉path to gc节点
                    } else {
                        // 不是想要目标销毁的，即为又进了另一层界面了，不要处理，避免影响原逻辑,也就不用继续for循环了
                        break
                    }
                }
            } catch (t: Throwable) {
                // A reflection failure, such as a field this platform version lacks, is printed
                // and the loop goes on.
                t.printStackTrace()
            }

        }
    }
}
