/*
 * Adapter that inflates one icon-and-name tile per house zone and caches each tile by position, so
 * it is built only once. Each tile shows the zone's resolved icon and its name in the default cell
 * foreground colour. The zone whose name matches selected, ignoring case, gets the primary rounded
 * background with a white icon and white text.
 */
package com.garranex.mobile.view.components

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.garranex.mobile.R
import com.garranex.mobile.core.api.models.house.HouseZoneModel
import com.garranex.mobile.core.utils.IconResolver
import com.garranex.mobile.core.utils.TermaColors
import com.garranex.mobile.core.utils.dpToPx

class ZoneIconWithNameAdapter(context: Context, zones: List<HouseZoneModel>, private val selected: String?): TermaBaseAdapter<HouseZoneModel>(context, zones) {

    /**
     * Tiles are cached by position, and convertView is ignored, so every position keeps its first
     * inflated tile.
     */
    val tiles = mutableMapOf<Int, View>()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View = tiles[position] ?: createTile(position)

    private fun createTile(position: Int): View{

        // With a null parent, the root's layout_ attributes in icon_tile_layout are not applied
        // when inflating.
        val tile = LayoutInflater.from(context).inflate(R.layout.icon_tile_layout, null)
        val imageView = tile.findViewById<ImageView>(R.id.icon_tile_image)
        val zone = data[position]
        imageView.setImageResource(IconResolver.getZoneIcon(zone.icon))
        imageView.setColorFilter(TermaColors.getColor(context, R.color.terma_default_cell_foreground_color))
        imageView.setPadding(20.dpToPx(), 20.dpToPx(), 20.dpToPx(), 10.dpToPx())
        val textView = tile.findViewById<TextView>(R.id.icon_tile_name)
        textView.text = zone.name
        textView.setTextColor(TermaColors.getColor(context, R.color.terma_default_cell_foreground_color))
        // Long zone names are cut to a single line that ends with an ellipsis.
        textView.ellipsize = TextUtils.TruncateAt.END
        textView.maxLines = 1

        selected?.let {
            // Matching uses the name, not an id, and ignores case. For example, selected "kitchen"
            // highlights a zone named "Kitchen", and it also highlights every other zone with that
            // name.
            if (data[position].name.equals(it, true)) {
                tile.background = ContextCompat.getDrawable(context, R.drawable.primary_color_rounded_shape_ripple)
                tile.findViewById<ImageView>(R.id.icon_tile_image).setColorFilter(Color.WHITE)
                tile.findViewById<TextView>(R.id.icon_tile_name).setTextColor(Color.WHITE)
            }
        }

        tiles[position] = tile
        return tiles[position]!!
    }

}
