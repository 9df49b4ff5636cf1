/*
 * ViewHolder base whose setters look up a child of itemView by id, update it and return the holder
 * so calls can be chained.
 */
package com.jalvetec.laihuabase.base

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){

    fun setText(viewId: Int, text: String?): BaseViewHolder {
        // A null text skips the lookup, leaving the view's current text unchanged.
        if (text != null) {
            val view = itemView.findViewById<TextView>(viewId)
            view.text = text
        }
        return this
    }

    fun setText(viewId: Int, resId: Int): BaseViewHolder {
        val view = itemView.findViewById<TextView>(viewId)
        view.setText(resId)
        return this
    }

    fun setImgRes(viewId: Int, resId: Int): BaseViewHolder{
        val view = itemView.findViewById<ImageView>(viewId)
        view.setImageResource(resId)
        return this
    }

    /**
     * The return type is taken from the call site, for example findView<ImageView>(id).
     */
    fun <V : View> findView(viewId: Int): V {
        return itemView.findViewById(viewId)
    }
}
