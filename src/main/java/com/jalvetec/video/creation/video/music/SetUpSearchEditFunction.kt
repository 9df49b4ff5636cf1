/*
 * Links an EditText to an ImageView that acts as both search indicator and clear control. The
 * image is selected while the text is non-blank, and tapping it calls clearContent on the edit.
 * onClear runs on every text change that leaves the text blank, including a change caused by that
 * tap.
 */
package com.jalvetec.video.creation.video.music

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView

import com.jalvetec.framework.utils.function.clearContent
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.function.select
import com.jalvetec.video.R

fun setUpSearchEditFunction(edit: EditText, image: ImageView, onClear: () -> Unit = {}) {

    image.select(R.drawable.ic_search_black, R.drawable.ic_search_cancel)

    image.click {
        edit.clearContent()
    }

    edit.addTextChangedListener(object : TextWatcher{
        override fun afterTextChanged(s: Editable?) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Whitespace-only text counts as blank, so "  " deselects the image and triggers
            // onClear.
            image.isSelected = !s.isNullOrBlank()
            if (s.isNullOrBlank()) {
                onClear()
            }
        }

    })
}
