/*
 * Places user markers on two ConstraintLayouts of the hosting Activity according to each user's
 * Haversine distance from the house. For each user, drawHouseUsersPositions picks one of four
 * rings and takes that ring's first free slot out of nine. It then adds that slot's vertical and
 * horizontal guidelines and a marker image, and records every view it adds. The four
 * slot-occupancy maps and the attached-view registry persist across calls. clear removes the
 * recorded views and frees every slot; without it, a second draw hands out later slots, stops
 * drawing once a ring's nine slots are used, and leaves the old markers in place.
 */
package com.garranex.mobile.fragments.schedules

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import com.garranex.mobile.R
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.utils.HaversineFormula

class PositionsDispatcher(val context: Activity) {

    /**
     * Maps ring to slot number (1..9) to a pair of vertical and horizontal guidelines. It is
     * lateinit and built only by setPositionsGuidelines, so drawUserPosition must run after that
     * call.
     */
    private lateinit var positionsGuidelines: Map<UserPositionRange, Map<Int, Pair<Guideline, Guideline>>>

    private fun getInitialPositionsMap(): MutableMap<Int, Boolean> {
        // Each of slots 1 to 9 starts free (false). dispatchPosition sets a slot to true when it
        // hands it out.
        return mutableMapOf(1 to false, 2 to false, 3 to false, 4 to false, 5 to false, 6 to false, 7 to false, 8 to false, 9 to false)
    }

    /**
     * There is one occupancy map per ring, and clear replaces all four with fresh maps.
     */
    private var positionsMapOutsideRangeCircle: MutableMap<Int, Boolean> = getInitialPositionsMap()
    private var positionsMapOuterCircle: MutableMap<Int, Boolean> = getInitialPositionsMap()
    private var positionsMapMiddleCircle: MutableMap<Int, Boolean> = getInitialPositionsMap()
    private var positionsMapInnerCircle: MutableMap<Int, Boolean> = getInitialPositionsMap()

    /**
     * Keeps every view added through addView, grouped by its parent, so that clear removes exactly
     * those views and nothing else from the layouts.
     */
    private val attachedViews = mutableMapOf<ViewGroup, MutableList<View>>()

    fun clear() {
        attachedViews.forEach { (viewGroup, viewsList) ->
            viewsList.forEach {
                viewGroup.removeView(it)
            }
        }
        attachedViews.clear()
        positionsMapOutsideRangeCircle = getInitialPositionsMap()
        positionsMapOuterCircle = getInitialPositionsMap()
        positionsMapMiddleCircle = getInitialPositionsMap()
        positionsMapInnerCircle = getInitialPositionsMap()
    }

    fun drawHouseUsersPositions(currentUser: String, house: HouseModel) {
        // Nothing is drawn unless the house location reports itself as set.
        if (house.location?.isLocationSet() != true) {
            return
        }
        val locationHouseRangeInMeters = house.configuration.locationHouseRangeInMeters
        // A fresh set of 36 guideline views is created on every call. Only the guidelines of slots
        // that are actually used get added to a layout.
        setPositionsGuidelines()
        // Users missing either coordinate are skipped. Slots are handed out in iteration order, so
        // the sort by role decides who gets the lower slots. With ten users in one ring, the last
        // one after sorting gets no slot and no marker.
        house.users.filter { it.currentLocationLatitude != null && it.currentLocationLongitude != null }.sortedBy { it.role }.forEach { user ->
            (HaversineFormula.calculate(
                house.location!!.latitude!!,
                house.location!!.longitude!!,
                user.currentLocationLatitude!!,
                user.currentLocationLongitude!!
            )).let { distanceFromHouse ->
                val isItCurrentUser = user.userName == currentUser
                // The house range is split into three equal rings; anything beyond it is outside the range
                when {
                    // Each bound is inclusive. With a range of 300, a distance of 100 is Inner,
                    // 150 is Middle, 300 is Outer and 301 is OutsideRange.
                    distanceFromHouse <= (locationHouseRangeInMeters / 3) -> drawUserPosition(
                        isItCurrentUser,
                        UserPositionRange.Inner
                    )
                    distanceFromHouse <= ((locationHouseRangeInMeters * 2) / 3) -> drawUserPosition(
                        isItCurrentUser,
                        UserPositionRange.Middle
                    )
                    distanceFromHouse <= (locationHouseRangeInMeters) -> drawUserPosition(
                        isItCurrentUser,
                        UserPositionRange.Outer
                    )
                    else -> drawUserPosition(
                        isItCurrentUser,
                        UserPositionRange.OutsideRange
                    )
                }
            }
        }

    }

    /**
     * A vertical guideline's percent is a fraction of the parent's width from its start edge, and
     * a horizontal guideline's percent is a fraction of the parent's height from its top. Each
     * pair marks one marker centre. Inner, Middle and Outer all land in the same inside-range
     * layout, while OutsideRange uses its own layout.
     */
    private fun setPositionsGuidelines() {
        positionsGuidelines = mapOf(UserPositionRange.Inner to mapOf(
            1 to (createGuideline(ConstraintLayout.LayoutParams.VERTICAL, 0.59f) to createGuideline(ConstraintLayout.LayoutParams.HORIZONTAL, 0.38f)),
            2 to (createGuideline(ConstraintLayout.LayoutParams.VERTICAL, 0.48f) to createGuideline(ConstraintLayout.LayoutParams.HORIZONTAL, 0.50f)),
            3 to (createGuideline(ConstraintLayout.LayoutParams.VERTICAL, 0.59f) to createGuideline(ConstraintLayout.LayoutParams.HORIZONTAL, 0.60f)),
            4 to (createGuideline(ConstraintLayout.LayoutParams.VERTICAL, 0.68f) to createGuideline(ConstraintLayout.LayoutParams.HORIZONTAL, 0.41f)),
            5 to (createGuideline(ConstraintLayout.LayoutParams.VERTICAL, 0.68f) to createGuideline(ConstraintLayout.LayoutParams.HORIZONTAL, 0.57f)),
            6 to (createGuideline(ConstraintLayout.LayoutParams.VERTICAL, 0.50f) to createGuideline(ConstraintLayout.LayoutParams.HORIZONTAL, 0.43f)),
            7 to (createGuideline(ConstraintLayout.LayoutParams.VERTICAL, 0.50f) to createGuideline(ConstraintLayout.LayoutParams.HORIZONTAL, 0.58f)),
            8 to (createGuideline(ConstraintLayout.LayoutParams.VERTICAL, 0.70f) to createGuideline(ConstraintLayout.LayoutParams.HORIZONTAL, 0.49f)),
            9 to (createGuideline(ConstraintLayout.LayoutParams.VERTICAL, 0.59f) to createGuideline(ConstraintLayout.LayoutParams.HORIZONTAL, 0.49f))
        ),
            UserPositionRange.Middle to mapOf(
                1 to (createGuideline(ConstraintLayout.LayoutParams.VERTICAL, 0.3f) to createGuideline(ConstraintLayout.LayoutParams.HORIZONTAL, 0.47f)),
                2 to (createGuideline(ConstraintLayout.LayoutParams.VERTICAL, 0.32f) to createGuideline(ConstraintLayout.LayoutParams.HORIZONTAL, 0.61f)),
                3 to (createGuideline(ConstraintLayout.LayoutParams.VERTICAL, 0.34f) to createGuideline(ConstraintLayout.LayoutParams.HORIZONTAL, 0.34f)),
                4 to (createGuideline(ConstraintLayout.LayoutParams.VERTICAL, 0.42f) to createGuideline(ConstraintLayout.LayoutParams.HORIZONTAL, 0.72f)),
                5 to (createGuideline(ConstraintLayout.LayoutParams.VERTICAL, 0.44f) to createGuideline(ConstraintLayout.LayoutParams.HORIZONTAL, 0.24f)),
                6 to (createGuideline(ConstraintLayout.LayoutParams.VERTICAL, 0.56f) to createGuideline(ConstraintLayout.LayoutParams.HORIZONTAL, 0.77f)),
                7 to (createGuideline(ConstraintLayout.LayoutParams.VERTICAL, 0.58f) to createGuideline(ConstraintLayout.LayoutParams.HORIZONTAL, 0.2f)),
                8 to (createGuideline(ConstraintLayout.LayoutParams.VERTICAL, 0.7f) to createGuideline(ConstraintLayout.LayoutParams.HORIZONTAL, 0.74f)),
                9 to (createGuideline(ConstraintLayout.LayoutParams.VERTICAL, 0.72f) to createGuideline(ConstraintLayout.LayoutParams.HORIZONTAL, 0.24f))
            ),
            UserPositionRange.Outer to mapOf(
                1 to (createGuideline(ConstraintLayout.LayoutParams.VERTICAL, 0.12f) to createGuideline(ConstraintLayout.LayoutParams.HORIZONTAL, 0.43f)),
                2 to (createGuideline(ConstraintLayout.LayoutParams.VERTICAL, 0.13f) to createGuideline(ConstraintLayout.LayoutParams.HORIZONTAL, 0.57f)),
                3 to (createGuideline(ConstraintLayout.LayoutParams.VERTICAL, 0.15f) to createGuideline(ConstraintLayout.LayoutParams.HORIZONTAL, 0.3f)),
                4 to (createGuideline(ConstraintLayout.LayoutParams.VERTICAL, 0.18f) to createGuideline(ConstraintLayout.LayoutParams.HORIZONTAL, 0.7f)),
                5 to (createGuideline(ConstraintLayout.LayoutParams.VERTICAL, 0.24f) to createGuideline(ConstraintLayout.LayoutParams.HORIZONTAL, 0.19f)),
                6 to (createGuideline(ConstraintLayout.LayoutParams.VERTICAL, 0.28f) to createGuideline(ConstraintLayout.LayoutParams.HORIZONTAL, 0.81f)),
                7 to (createGuideline(ConstraintLayout.LayoutParams.VERTICAL, 0.37f) to createGuideline(ConstraintLayout.LayoutParams.HORIZONTAL, 0.1f)),
                8 to (createGuideline(ConstraintLayout.LayoutParams.VERTICAL, 0.41f) to createGuideline(ConstraintLayout.LayoutParams.HORIZONTAL, 0.88f)),
                9 to (createGuideline(ConstraintLayout.LayoutParams.VERTICAL, 0.52f) to createGuideline(ConstraintLayout.LayoutParams.HORIZONTAL, 0.055f))
            ),
            UserPositionRange.OutsideRange to mapOf(
                1 to (createGuideline(ConstraintLayout.LayoutParams.VERTICAL, 0.52f) to createGuideline(ConstraintLayout.LayoutParams.HORIZONTAL, 0.43f)),
                2 to (createGuideline(ConstraintLayout.LayoutParams.VERTICAL, 0.53f) to createGuideline(ConstraintLayout.LayoutParams.HORIZONTAL, 0.57f)),
                3 to (createGuideline(ConstraintLayout.LayoutParams.VERTICAL, 0.55f) to createGuideline(ConstraintLayout.LayoutParams.HORIZONTAL, 0.3f)),
                4 to (createGuideline(ConstraintLayout.LayoutParams.VERTICAL, 0.58f) to createGuideline(ConstraintLayout.LayoutParams.HORIZONTAL, 0.7f)),
                5 to (createGuideline(ConstraintLayout.LayoutParams.VERTICAL, 0.64f) to createGuideline(ConstraintLayout.LayoutParams.HORIZONTAL, 0.19f)),
                6 to (createGuideline(ConstraintLayout.LayoutParams.VERTICAL, 0.68f) to createGuideline(ConstraintLayout.LayoutParams.HORIZONTAL, 0.81f)),
                7 to (createGuideline(ConstraintLayout.LayoutParams.VERTICAL, 0.77f) to createGuideline(ConstraintLayout.LayoutParams.HORIZONTAL, 0.1f)),
                8 to (createGuideline(ConstraintLayout.LayoutParams.VERTICAL, 0.81f) to createGuideline(ConstraintLayout.LayoutParams.HORIZONTAL, 0.88f)),
                9 to (createGuideline(ConstraintLayout.LayoutParams.VERTICAL, 0.92f) to createGuideline(ConstraintLayout.LayoutParams.HORIZONTAL, 0.055f))
            ))
    }

    private fun createGuideline(orientation: Int, guidePercent: Float): Guideline {
        val guideline = Guideline(context)
        // The generated id is what the marker's constraints reference, so it must be set before
        // getConstrainedUserImgLayoutParams reads it.
        guideline.id = View.generateViewId()
        guideline.layoutParams = ConstraintLayout.LayoutParams(0, 0).apply {
            this.guidePercent = guidePercent
            this.orientation = orientation
        }

        return guideline
    }

    /**
     * When dispatchPosition returns null because the ring is full, the user is silently not drawn.
     */
    private fun drawUserPosition(isCurrentUser: Boolean, userPositionRange: UserPositionRange) {
        val positionsGuideline = positionsGuidelines.getValue(userPositionRange)
        dispatchPosition(userPositionRange)?.let { calculatedPosition ->
            getUserImgLayout(userPositionRange).apply {
                val guidelines = positionsGuideline.getValue(calculatedPosition)
                // Both guidelines are added to the same layout as the marker, because a
                // ConstraintLayout constraint can only reference sibling views.
                addView(this, guidelines.first)
                addView(this, guidelines.second)
                val userImg = createUserImg(isCurrentUser, guidelines)

                addView(this, userImg)
            }
        }
    }

    /**
     * Adds the view to its parent and records it under that parent, creating the list on the
     * parent's first add.
     */
    private fun addView(viewGroup: ViewGroup, viewToAdd: View) {
        viewGroup.addView(viewToAdd)
        if (attachedViews.containsKey(viewGroup)) {
            attachedViews[viewGroup]!!.add(viewToAdd)
        } else attachedViews[viewGroup] = mutableListOf(viewToAdd)
    }

    // Takes the first free slot of the given ring and marks it as used; null when all slots are taken
    private fun dispatchPosition(userPositionRange: UserPositionRange): Int? {
        (1..9).forEach { position ->
            when (userPositionRange) {
                UserPositionRange.OutsideRange -> {
                    if (positionsMapOutsideRangeCircle[position] == false) {
                        positionsMapOutsideRangeCircle[position] = true
                        // Because forEach is inline, this return exits dispatchPosition itself
                        // with the slot number, not just the lambda. Only the first free slot is
                        // therefore taken.
                        return position
                    }
                }
                UserPositionRange.Outer -> {
                    if (positionsMapOuterCircle[position] == false) {
                        positionsMapOuterCircle[position] = true
                        return position
                    }
                }
                UserPositionRange.Middle -> {
                    if (positionsMapMiddleCircle[position] == false) {
                        positionsMapMiddleCircle[position] = true
                        return position
                    }
                }
                UserPositionRange.Inner -> {
                    if (positionsMapInnerCircle[position] == false) {
                        positionsMapInnerCircle[position] = true
                        return position
                    }
                }
            }
        }
        // This is reached only when all nine slots of the requested ring are already taken.
        return null
    }

    private fun getUserImgLayout(
        userPositionRange: UserPositionRange
    ): ConstraintLayout {
        return when (userPositionRange) {
            // OutsideRange markers go into the outside-range layout, and the other three rings
            // share the inside-range layout.
            UserPositionRange.OutsideRange -> context.findViewById(R.id.zone_schedule_settings_outside_range_layout)
            else -> context.findViewById(R.id.zone_schedule_settings_inside_range_layout)
        }
    }

    private fun createUserImg(
        isCurrentUser: Boolean,
        guidelines: Pair<Guideline, Guideline>
    ): ImageView {
        return ImageView(context).apply {
            id = View.generateViewId()
            // The current user gets the group_1855 drawable, and every other user gets group_2313.
            setImageResource(if (isCurrentUser) R.drawable.group_1855 else R.drawable.group_2313)
            layoutParams = getConstrainedUserImgLayoutParams(guidelines)
        }
    }

    private fun getConstrainedUserImgLayoutParams(guidelines: Pair<Guideline, Guideline>): ConstraintLayout.LayoutParams {
        return ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // Constraining both start and end to the same vertical guideline centres the marker
            // horizontally on it. Likewise, top and bottom on the horizontal guideline centre it
            // vertically, so the marker sits centred on the guidelines' crossing point.
            startToStart = guidelines.first.id
            endToEnd = guidelines.first.id
            topToTop = guidelines.second.id
            bottomToBottom = guidelines.second.id
        }
    }

    /**
     * The constants are listed in order of increasing distance from the house. The enum is
     * private, so it is only used for ring selection inside this class.
     */
    private enum class UserPositionRange {
        Inner,
        Middle,
        Outer,
        OutsideRange
    }

}
