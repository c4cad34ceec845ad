/*
 * Lists one house's notifications in a centered blur dialog, with swipe-to-remove, a close button
 * and a close-all button. The constructor supplies the house id and the notification list that
 * close-all acts on. Every later aggregate from the activity-scoped StateViewModel goes through
 * observerSelector, and the result is offered to the adapter with tryAddNotifications.
 * onCreateView must assign stateViewModel and deleteIcon before any swipe is drawn, because the
 * touch callback reads deleteIcon. Close-all sends confirmations in the background and dismisses
 * right away, without waiting for the request.
 */
package com.garranex.mobile.fragments.houses.notificationsDialogs

import android.app.Dialog
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garranex.mobile.R
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.internal.requests.house.notifications.NotificationConfirmation
import com.garranex.mobile.core.api.models.house.notifications.Notification
import com.garranex.mobile.core.api.models.house.notifications.NotificationAggregate
import com.garranex.mobile.fragments.houses.NotificationsRecyclerViewAdapter
import com.garranex.mobile.view.components.StateViewModel
import com.garranex.mobile.view.components.TermaBlurDialog
import com.garranex.mobile.view.components.setGravity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * observerSelector decides which part of each NotificationAggregate this dialog shows, so
 * subclasses can vary the filter without changing the view code.
 */
abstract class NotificationsDialogFragment(
    protected var houseId: String,
    protected var notifications: List<Notification>,
    var observerSelector: (NotificationAggregate) -> List<Notification>
) : TermaBlurDialog() {
    lateinit var stateViewModel: StateViewModel
    lateinit var deleteIcon: Drawable

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Scoping to the activity shares the same StateViewModel instance, and its notifications
        // LiveData, with other fragments of that activity.
        stateViewModel =
            ViewModelProviders.of(activity!!).get(StateViewModel::class.java)

        // add swipe actions
        val rvItemTouchHelper: ItemTouchHelper

        val recyclerViewLayoutManager = LinearLayoutManager(requireContext())
        // Create a new adapter
        val recyclerViewAdapter =
            NotificationsRecyclerViewAdapter(requireContext(), houseId, ::dismiss)

        val view = inflater.inflate(R.layout.fragment_notifications_dialog, container, false)

        view.findViewById<ImageView>(R.id.notifications_dialog_close_button).setOnClickListener {
            dismiss()
        }

        view.findViewById<Button>(R.id.notifications_dialog_close_all_button).setOnClickListener {
            // With an empty list the button does nothing and the dialog stays open.
            if (notifications.any())  {
                val notificationConfirmations = arrayListOf<NotificationConfirmation>()
                // Every notification in the constructor's list, not the adapter's current rows,
                // gets a confirmation built from its id and false.
                notifications.forEach { n -> notificationConfirmations.add(NotificationConfirmation(n.id, false)) }

                // The coroutine runs on a new IO scope that is not tied to the dialog's lifecycle,
                // so the request keeps going after dismiss() on the next line.
                CoroutineScope(Dispatchers.IO).launch {
                    GarraNexClient.notificationService.confirm(houseId, notificationConfirmations)
                }

                dismiss()
            }
        }

        view.findViewById<RecyclerView>(R.id.notifications_dialog_recycler_view).apply {
            // set a LinearLayoutManager to handle Android
            // RecyclerView behavior
            // set the custom adapter to the RecyclerView
            adapter = recyclerViewAdapter
            layoutManager = recyclerViewLayoutManager

            // The drawable is loaded once per view creation. SRC_IN tinting keeps its shape and
            // paints its opaque pixels white.
            deleteIcon =
                ContextCompat.getDrawable(requireContext(), R.drawable.bin)!!
            deleteIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)

            rvItemTouchHelper =
                ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
                    override fun onSwiped(holder: RecyclerView.ViewHolder, direction: Int) {
                        // The cast assumes the adapter only produces NotificationViewHolder rows.
                        recyclerViewAdapter.removeItemOnSwipe(holder as NotificationsRecyclerViewAdapter.NotificationViewHolder)
                    }

                    override fun onChildDraw(
                        c: Canvas,
                        recyclerView: RecyclerView,
                        viewHolder: RecyclerView.ViewHolder,
                        dX: Float,
                        dY: Float,
                        actionState: Int,
                        isCurrentlyActive: Boolean
                    ) {
                        // Rows that need acceptance get the default swipe drawing with no bin icon
                        // behind them.
                        if ((viewHolder as NotificationsRecyclerViewAdapter.NotificationViewHolder).needsAcceptance) {
                            super.onChildDraw(
                                c,
                                recyclerView,
                                viewHolder,
                                dX,
                                dY,
                                actionState,
                                isCurrentlyActive
                            )
                        } else {
                            drawBinIcon(viewHolder, dX, c)
                            super.onChildDraw(
                                c,
                                recyclerView,
                                viewHolder,
                                dX,
                                dY,
                                actionState,
                                isCurrentlyActive
                            )
                        }
                    }

                    private fun drawBinIcon(viewHolder: RecyclerView.ViewHolder, dX: Float, c: Canvas) {
                        val itemView = viewHolder.itemView

                        // Centers the icon vertically and uses the same gap from the side edge.
                        // For example, a 120px row with a 48px icon gives a margin of 36, so the
                        // icon spans top+36 to bottom-36.
                        val iconMargin = (itemView.height - deleteIcon.intrinsicHeight) / 2

                        // A dX of 0 falls into the left branch, but the clip below is then zero
                        // wide, so nothing shows.
                        if (dX > 0) { // Swiping to the right
                            deleteIcon.setBounds(
                                itemView.left + iconMargin,
                                itemView.top + iconMargin,
                                itemView.left + iconMargin + deleteIcon.intrinsicWidth,
                                itemView.bottom - iconMargin
                            )
                        } else { // Swiping to the left
                            deleteIcon.setBounds(
                                itemView.right - iconMargin - deleteIcon.intrinsicWidth,
                                itemView.top + iconMargin,
                                itemView.right - iconMargin,
                                itemView.bottom - iconMargin
                            )
                        }

                        // save/restore keeps the clip from affecting the row and other children
                        // drawn after the icon.
                        c.save()

                        if (dX > 0) {
                            // Clips to the strip the row has uncovered. At dX=100 that is
                            // left..left+100, so the icon appears gradually as the row slides.
                            c.clipRect(itemView.left, itemView.top, itemView.left + dX.toInt(), itemView.bottom)
                        } else {
                            // For a left swipe dX is negative, so right+dX is the left edge of the
                            // uncovered strip.
                            c.clipRect(
                                itemView.right + dX.toInt(),
                                itemView.top,
                                itemView.right,
                                itemView.bottom
                            )
                        }

                        deleteIcon.draw(c)

                        c.restore()
                    }

                    override fun onMove(
                        recyclerView: RecyclerView,
                        viewHolder: RecyclerView.ViewHolder,
                        target: RecyclerView.ViewHolder
                    ): Boolean {
                        // Returning false means no move is ever accepted, which matches the zero
                        // drag flags.
                        return false
                    }

                })
            rvItemTouchHelper.attachToRecyclerView(this)
        }

        // viewLifecycleOwner ends this observation when the dialog's view is destroyed. Each
        // update passes the selected notifications to the adapter, which decides what to add.
        stateViewModel.notifications.observe(viewLifecycleOwner) {
            recyclerViewAdapter.tryAddNotifications(observerSelector(it))
        }

        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // The dialog window is centered instead of using the base dialog's default position.
        dialog.setGravity(Gravity.CENTER)

        return dialog
    }
}
