/*
 * Grid adapter that turns a list of drawable resource ids into square icon tiles. Each tile is
 * cached by position, so getView returns the same view for a position every time. The tile whose
 * icon equals the resource that iconsMap gives for the selected key gets the primary rounded
 * background and a white tint.
 */
package com.garranex.mobile.view.components

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.garranex.mobile.R
import com.garranex.mobile.core.models.iconsMap
import com.garranex.mobile.core.utils.TermaColors
import com.garranex.mobile.core.utils.dpToPx

class ZoneIconTileAdapter(context: Context, icons: List<Int>, private val selected: String?): TermaBaseAdapter<Int>(context, icons) {

    /**
     * Tiles are cached by position, and convertView is ignored, so each position keeps one tile
     * for the adapter's lifetime.
     */
    val tiles = mutableMapOf<Int, SquareImageView>()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View = tiles[position] ?: createTile(position)

    private fun createTile(position: Int): SquareImageView{
        val iconRes = data[position]
        val tile = SquareImageView(context).apply {
            val iconPadding = 20.dpToPx()
            setPadding(iconPadding, iconPadding, iconPadding, iconPadding)
            background = ContextCompat.getDrawable(context, R.drawable.default_cell_ripple)
            setColorFilter(TermaColors.getColor(context, R.color.terma_default_cell_foreground_color))
            setImageResource(iconRes)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            isEnabled = false

            // selected is looked up as a key in iconsMap. If it maps to resource R, only tiles
            // whose data entry equals R are highlighted, and a key missing from the map highlights
            // nothing.
            selected?.let {
                val selectedRes = iconsMap[it]
                val iconRes = data[position]
                if (selectedRes != null && iconRes == selectedRes) {
                    background = ContextCompat.getDrawable(context, R.drawable.primary_color_rounded_shape_ripple)
                    setColorFilter(Color.WHITE)
                }
            }
        }
        tiles[position] = tile
        return tiles[position]!!
    }
}
