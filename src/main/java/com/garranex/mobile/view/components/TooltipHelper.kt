/*
 * Shows styled tooltips anchored to a view, and sets up state icons so that tapping them explains
 * the state. The two setup methods resolve a device or zone state to an IconState and pass it to
 * setupTooltipIcon. That method applies the icon and tint and attaches a click listener that calls
 * show with the state's info text. Each tooltip is scheduled for removal five seconds after it is
 * built.
 */
package com.garranex.mobile.view.components

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import com.github.xizzhu.simpletooltip.ToolTip
import com.github.xizzhu.simpletooltip.ToolTipView
import com.garranex.mobile.core.api.models.telemetry.DeviceTelemetry
import com.garranex.mobile.core.utils.DeviceStateResolver
import com.garranex.mobile.core.utils.IconResolver
import com.garranex.mobile.core.utils.IconState
import com.garranex.mobile.core.utils.TermaColors
import com.garranex.mobile.core.utils.ZoneStateResolver
import com.garranex.mobile.core.utils.dpToPx
import com.garranex.mobile.fragments.zones.ZoneTelemetryModel
import java.util.Timer
import java.util.TimerTask

class TooltipHelper {

    /**
     * gravity sets the side of the anchor the tooltip is placed on and defaults to Gravity.TOP.
     */
    fun show(text: String, anchorView: View, context: Context, gravity: Int = Gravity.TOP) {

        val tip =
            ToolTip.Builder().withBackgroundColor(TermaColors.primary)
                .withCornerRadius(10f).withText(text).withTextSize(14.dpToPx())
                .withPadding(12.dpToPx(), 12.dpToPx(), 12.dpToPx(), 12.dpToPx()).build()

        val view = ToolTipView.Builder(context).withAnchor(anchorView).withGravity(gravity)
            .withToolTip(tip).build()

        // Hide the tooltip automatically after 5 seconds
        Timer().schedule(object : TimerTask() {
            override fun run() {
                try {
                    // TimerTask runs on a background thread, so removal is posted to the anchor's
                    // UI queue. runCatching and the outer catch swallow any failure from posting
                    // or removing.
                    anchorView.post { runCatching { view?.remove() } }
                } catch (e: Throwable) {
                }
            }
        }, 5000)
        view.show()
    }

    fun setupTooltipIconForDeviceState(
        telemetry: DeviceTelemetry?, context: Context, iconView: ImageView, iconViewWrapper: View? = null
    ){
        val deviceState = DeviceStateResolver.resolve(telemetry)
        setupTooltipIcon(IconResolver.getDeviceStateIcon(context, deviceState), context, iconView, iconViewWrapper)
    }

    fun setupTooltipIconForZoneState(
        standBy: Boolean, isAnyDeviceAttached: Boolean, telemetry: ZoneTelemetryModel?, context: Context, iconView: ImageView, iconViewWrapper: View? = null
    ){

        val zoneState = ZoneStateResolver.resolve(standBy, isAnyDeviceAttached, telemetry)
        setupTooltipIcon(IconResolver.getZoneStateIcon(context, zoneState), context, iconView, iconViewWrapper)
    }

    private fun setupTooltipIcon(iconState: IconState, context: Context, iconView: ImageView, iconViewWrapper: View?){
        // Unpacks the drawable, the info string resource and the optional tint colour.
        val (iconRes, infoRes, iconColor) = iconState

        // A null colour clears any earlier filter, so an ImageView set up again does not keep the
        // previous state's tint.
        if (iconColor != null) {
            iconView.setColorFilter(iconColor)
        }
        else {
            iconView.colorFilter = null
        }

        iconView.setImageResource(iconRes)

        // setOnClickListener returns Unit, so the run branch executes only when iconViewWrapper is
        // null. With a wrapper, taps on it anchor the tooltip to iconView; otherwise the icon
        // itself takes the click.
        iconViewWrapper?.setOnClickListener{
            val text = context.getString(infoRes)
            show(text, iconView, context)
        }?:run {
            iconView.setOnClickListener {
                val text = context.getString(infoRes)
                show(text, it, context)
            }
        }
    }
}
