/*
 * Shows a house's notifications in a RecyclerView, newest first, and reports confirmations or
 * dismissals to the notification service. Incoming notifications enter through
 * tryAddNotifications, which skips ids already on screen. Each insertion finds its slot by date
 * through insertNotification. Rows that need acceptance use a separate layout with confirm and
 * do-not-show-again buttons. A removed row leaves the list at once while the request runs on the
 * IO dispatcher, and comes back with a toast if the service reports failure.
 */
package com.garranex.mobile.fragments.houses

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garranex.mobile.R
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.internal.requests.house.notifications.NotificationConfirmation
import com.garranex.mobile.core.api.models.house.notifications.Notification
import com.garranex.mobile.core.api.models.house.notifications.NotificationModel
import com.garranex.mobile.core.providers.extensions.DateTime
import com.garranex.mobile.view.components.common.services.ToastService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NotificationsRecyclerViewAdapter(
    val ctx: Context,
    private val houseId: String,
    private var onAllNotificationsRemoved: () -> Unit
) : RecyclerView.Adapter<NotificationsRecyclerViewAdapter.NotificationViewHolder>() {
    /**
     * Backing list for the rows, kept newest first; every add or remove is paired with the
     * matching notifyItem call so positions stay in step with the view.
     */
    private var displayItems: MutableList<NotificationModel> = ArrayList()

    class NotificationViewHolder(v: View, val needsAcceptance: Boolean) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.notification_row_title)
        val body: TextView = v.findViewById(R.id.notification_row_body)
        val datetime: TextView = v.findViewById(R.id.notification_row_datetime)
        var confirmButton: TextView? = null
        var doNotShowAgainButton: TextView? = null

        // The buttons are looked up only for acceptance rows and stay null otherwise, so the
        // non-null assertions in onBindViewHolder rely on needsAcceptance matching the inflated
        // layout.
        init {
            if (needsAcceptance) {
                confirmButton = v.findViewById(R.id.notification_row_confirm_button)
                doNotShowAgainButton = v.findViewById(R.id.notification_row_do_not_show_again_button)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        // View type 1 comes from getItemViewType and means the notification needs acceptance.
        val layout = if (viewType == 1) R.layout.notification_row_confirm else R.layout.notification_row
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return NotificationViewHolder(view, viewType == 1)
    }

    override fun getItemCount(): Int {
        return displayItems.size
    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        holder.title.text = displayItems[position].title
        holder.body.text = displayItems[position].body
        holder.datetime.text = DateTime.getDateTime(ctx, displayItems[position].date)

        if (holder.needsAcceptance) {
            // true sends an acceptance and false a refusal for every id in the row.
            holder.confirmButton!!.setOnClickListener { deleteNotification(holder, true) }
            holder.doNotShowAgainButton!!.setOnClickListener { deleteNotification(holder, false) }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (displayItems[position].needAcceptance) 1 else 0
    }

    /**
     * Swiping an acceptance row does not dismiss it: the same model is removed and reinserted at
     * its date position, so the row returns. Any other row is dismissed as accepted.
     */
    fun removeItemOnSwipe(viewHolder: NotificationViewHolder) {
        if (viewHolder.needsAcceptance) {
            val position = viewHolder.adapterPosition
            val notification = displayItems[position]
            displayItems.removeAt(viewHolder.adapterPosition)
            notifyItemRemoved(viewHolder.adapterPosition)
            insertNotification(notification)
        } else {
            deleteNotification(viewHolder, true)
        }
    }

    fun tryAddNotifications(notifications: List<Notification>) {
        val orderedNotifications = notifications.sortedByDescending { it.date }

        for (notification in orderedNotifications) {
            // The flag is true when some shown model already carries this id, and such
            // notifications are skipped.
            val showable = displayItems.any { it.ids.contains(notification.id) }
            if (!showable) {
                insertNotification(toNotificationModel(notification))
            }
        }
    }

    private fun toNotificationModel(notification: Notification) : NotificationModel {
        return NotificationModel(
            notification.type,
            mutableListOf(notification.id),
            notification.title,
            notification.body,
            notification.date,
            notification.needAcceptance,
        )
    }

    /**
     * NO_POSITION means the holder is no longer bound to a row, so a repeated tap does nothing.
     */
    private fun deleteNotification(holder: NotificationViewHolder, accepted: Boolean) {
        val position = holder.adapterPosition
        if (position == RecyclerView.NO_POSITION) return
        val notificationModel = displayItems[position]
        displayItems.removeAt(position)
        notifyItemRemoved(position)
        val ids = ArrayList<NotificationConfirmation>()
        // Acceptance rows send the chosen answer for every id; other rows always send true.
        for (id in notificationModel.ids) {
            if (notificationModel.needAcceptance) {
                ids.add(NotificationConfirmation(id, accepted))
            }
            else ids.add(NotificationConfirmation(id, true))
        }

        // The list has already changed before the call, and only the failure branch switches back
        // to Main to restore the row.
        CoroutineScope(Dispatchers.IO).launch {
            val notificationService = GarraNexClient.notificationService
            val success = notificationService.confirm(houseId, ids)
            if (!success) {
                withContext(Dispatchers.Main) {
                    insertNotification(notificationModel)
                    // The confirm-failed message is used only when an acceptance row was
                    // confirmed; refusals and plain dismissals get the dismiss-failed message.
                    if (holder.needsAcceptance && accepted) {
                        ToastService.toast(
                            ctx,
                            ctx.getString(R.string.notification_confirm_failed)
                        )
                    } else ToastService.toast(
                        ctx,
                        ctx.getString(R.string.notification_dismiss_failed)
                    )
                }
            } else if (!displayItems.any())  {
                // Runs only after a successful call that leaves no rows.
                onAllNotificationsRemoved()
            }
        }
    }

    /**
     * Inserts a notification in the list.
     * Order is based on notification.date
     *
     * @param notification The notification.
     */
    private fun insertNotification(notification: NotificationModel) {
        // The slot is found by sorting a copy with the new item appended. With dates 30, 20, 10
        // and a new 25, the copy sorts to 30, 25, 20, 10, so the item goes in at index 1. The
        // stable sort puts it after rows with an equal date.
        val newList = displayItems.toMutableList()
        newList.add(notification)

        if (newList.size > 1) {
            newList.sortByDescending { it.date }
        }

        val newIndex = newList.indexOf(notification)
        displayItems.add(newIndex, notification)
        notifyItemInserted(newIndex)
    }
}
