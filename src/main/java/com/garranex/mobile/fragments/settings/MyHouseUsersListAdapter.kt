/*
 * Binds each HouseUserModel in the list to a settings_my_house_user_row view. Each row shows the
 * user's name at a fixed scaled text size and an avatar picked from the user's house role.
 */
package com.garranex.mobile.fragments.settings

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.garranex.mobile.R
import com.garranex.mobile.core.api.models.house.HouseUserModel
import com.garranex.mobile.core.api.models.house.UserHouseRole
import com.garranex.mobile.view.components.TermaListAdapter

/**
 * List adapter for house settings.
 *
 * @param context Reference to application context.
 * @param currentUser Currently logged user.
 * @param users Elements of list.
 * @constructor Create a new adapter.
 */
class MyHouseUsersListAdapter(context: Context, private val currentUser: String, users: List<HouseUserModel>) :
    TermaListAdapter<HouseUserModel>(context, R.layout.settings_my_house_user_row, users) {

    override fun getItemView(position: Int, convertView: View, parent: ViewGroup): View {
        // With no element at this position, the row is returned untouched and keeps whatever text
        // and avatar it was last given.
        val item = getItem(position) ?: return convertView

        convertView.findViewById<TextView>(R.id.my_house_user_email_text).apply {
            text = item.userName
            setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE)
        }

        // Only the Master role gets the coloured avatar; every other role falls through to the
        // grey one.
        val avatarId = when (item.role) {
            UserHouseRole.Master -> R.drawable.avatar
            else -> R.drawable.avatar_grey
        }

        convertView.findViewById<ImageView>(R.id.my_house_user_avatar_image_view).setImageResource(avatarId)
        return convertView
    }

    companion object {
        /**
         * Applied with COMPLEX_UNIT_SP, so 12 is in scaled pixels and follows the user's font
         * scale setting.
         */
        private const val TEXT_SIZE = 12f
    }

}
