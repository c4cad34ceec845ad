/*
 * Array adapter that inflates resourceId anew for every row, without a parent and without using
 * convertView, then passes the fresh view to the subclass's getItemView to fill in for that
 * position.
 */
package com.garranex.mobile.view.components

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

abstract class TermaListAdapter<T>(context: Context, resourceId: Int, objects : List<T>)
    : ArrayAdapter<T>(context, resourceId, objects) {

    private val resourceLayoutId: Int = resourceId

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = LayoutInflater.from(context).inflate(resourceLayoutId, null)
        return getItemView(position, view, parent)
    }

    abstract fun getItemView(position: Int, convertView: View, parent: ViewGroup): View
}
