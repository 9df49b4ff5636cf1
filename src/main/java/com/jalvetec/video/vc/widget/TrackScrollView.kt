/*
 * A NestedScrollView that adds no behaviour; the @JvmOverloads constructor lets layout XML inflate
 * it.
 */
package com.jalvetec.video.vc.widget

import android.content.Context
import android.util.AttributeSet

import androidx.core.widget.NestedScrollView

class TrackScrollView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : NestedScrollView(context, attrs, defStyleAttr) {

}
