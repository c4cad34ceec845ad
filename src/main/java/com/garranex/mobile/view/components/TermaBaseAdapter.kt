/*
 * Adapts a list for list views, exposing items by position and swapping the list either silently
 * or with a change notification.
 */
package com.garranex.mobile.view.components

import android.content.Context
import android.widget.BaseAdapter

/**
 * BaseAdapter with data initialization to reuse code
 */
abstract class TermaBaseAdapter<T>(protected val context: Context, @set:JvmName("replaceData") protected var data: List<T>) : BaseAdapter() {
    /**
     * The JVM names keep this method and the property setter from clashing, since both take a
     * List. Unlike setNewData, this method does not notify the view.
     */
    @JvmName("assignData")
    protected fun setData(value: List<T>){
        data = value
    }

    fun setNewData(newData: List<T>){
        data = newData
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): T = data[position]

    override fun getItemId(position: Int): Long = 0L

    override fun getCount(): Int = data.size
}
