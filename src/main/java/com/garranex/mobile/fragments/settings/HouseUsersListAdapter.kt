/*
 * Binds house users to rows of the house_user_row layout through the TermaListAdapter base, which
 * calls getItemView for each position. Each row shows the user name, an avatar picked by role, and
 * a delete button that is shown only when the viewer is master and the row's user is a Slave. Taps
 * on that button are passed to onDeleteButtonClickAction.
 */
package com.garranex.mobile.fragments.settings

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.garranex.mobile.R
import com.garranex.mobile.core.api.models.house.HouseUserModel
import com.garranex.mobile.core.api.models.house.UserHouseRole
import com.garranex.mobile.view.components.TermaListAdapter

class HouseUsersListAdapter(
    context: Context,
    users: List<HouseUserModel>,
    private val currentUsername: String,
    private val isCurrentUserMaster: Boolean
) : TermaListAdapter<HouseUserModel>(
    context,
    R.layout.house_user_row,
    users
) {
    /**
     * Defaults to a no-op, so delete taps do nothing until a caller assigns a handler; it receives
     * the user of the tapped row.
     */
    var onDeleteButtonClickAction: (HouseUserModel) -> Unit = {}

    override fun getItemView(position: Int, convertView: View, parent: ViewGroup): View {
        val userViewModel = getItem(position)
        // A null item returns the row as passed in, without binding it.
        userViewModel ?: return convertView

        setEmail(convertView, userViewModel)
        setImage(convertView, userViewModel)
        setDeleteButton(convertView, userViewModel)

        return convertView
    }

    private fun setEmail(convertView: View, user: HouseUserModel) {
        convertView.findViewById<TextView>(R.id.user_email_text_view).text = user.userName
    }

    private fun setImage(convertView: View, user: HouseUserModel) {
        // Master gets the coloured avatar; every other role gets the grey one.
        convertView.findViewById<ImageView>(R.id.user_avatar_image_view).setImageResource(when(user.role) {
            UserHouseRole.Master -> R.drawable.avatar
            else -> R.drawable.avatar_grey
        })
    }

    private fun setDeleteButton(convertView: View, user: HouseUserModel) {
        val button = convertView.findViewById<ImageView>(R.id.user_delete_button)
        // For example, a master viewer and a Slave row give VISIBLE; a Master row or a non-master
        // viewer gives GONE.
        button.visibility = when {
            isCurrentUserMaster && user.role == UserHouseRole.Slave -> View.VISIBLE
            else -> View.GONE
        }

        // The listener is attached only when the button is visible. A hidden button keeps any
        // earlier listener, but it cannot be tapped while GONE.
        if(button.visibility == View.VISIBLE) button.setOnClickListener { onDeleteButtonClickAction(user) }
    }
}
