/*
 * Renders the rows of a house picker, each showing a house name. The row whose name matches
 * selected, ignoring case, gets a visible checkmark and the primary text colour. Each row's tag
 * holds that house's identifier, so a caller can read it back from the row view.
 */
package com.garranex.mobile.fragments.houses

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.garranex.mobile.R
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.utils.TermaColors
import com.garranex.mobile.view.components.TermaListAdapter

internal class HouseListAdapter(context: Context, objects: List<HouseModel>, private val selected: String?) : TermaListAdapter<HouseModel>(context, R.layout.select_house_row, objects) {
    /**
     * Holds the constructor's list, assigned in init; getCount reports its size.
     */
    private var houses: List<HouseModel>

    override fun getCount(): Int = houses.size

    override fun getItemView(position: Int, convertView: View, parent: ViewGroup): View {
        val objRef = getItem(position) ?: return convertView

        val houseName = convertView.findViewById<TextView>(R.id.select_house_name)
        val selectedMark = convertView.findViewById<ImageView>(R.id.select_house_name_checkmark)
        // The row is reset to the unselected look first, so a reused row does not keep the
        // checkmark or colour of an earlier house.
        selectedMark.visibility = View.GONE
        houseName.setTextColor(TermaColors.getColor(context!!, R.color.terma_default_cell_foreground_color))

        // The match ignores case, so selected "home" marks a house named "Home"; a null selected
        // marks no row.
        if (selected != null && objRef.name.equals(selected, true)) {
            selectedMark.visibility =  View.VISIBLE
            houseName.setTextColor(TermaColors.primary)
        }
        houseName.text = objRef.name
        // use the tag to store the house identifier
        convertView.tag = objRef.identifier
        return convertView
    }

    init {
        houses = objects
    }
}
