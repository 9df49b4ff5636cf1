package com.jalvetec.laihuabase.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import com.android.laihuabase.R

class UploadTopView(context: Context, attr: AttributeSet) : ConstraintLayout(context, attr) {

    init {
        // With a null root, layout params from the layout's own root are dropped.
        val view = LayoutInflater.from(context).inflate(R.layout.layout_upload_view, null, true)
        addView(view)
    }

}
