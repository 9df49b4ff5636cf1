package com.jalvetec.laihuabase.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import com.android.laihuabase.R

class UploadTopView(context: Context, attr: AttributeSet) : ConstraintLayout(context, attr) {

    init {
        // Inflating against this parent keeps the layout params of the layout's own root.
        val view = LayoutInflater.from(context).inflate(R.layout.layout_upload_view, this, false)
        addView(view)
    }

}
