/*
 * Adds no fields or binding; it shows only what its view contains.
 */
package com.jalvetec.video.home.vh

import android.view.View

import com.jalvetec.laihuabase.base.BaseViewHolder

class NoHasMoreViewHolder(view: View):BaseViewHolder(view){
}
