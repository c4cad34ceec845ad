/*
 * This fragment shows one zone's details: current and target temperature, humidity, standby state
 * and a notification badge, and it turns taps into dialogs, activities, navigation and server
 * calls. The zone arrives as item and is restored from JSON in onCreate. The view holder is built
 * in onViewCreated, then onVisibleToUser subscribes to notifications and calls refresh, which
 * fills texts and listeners from item and the current house held in stateViewModel.
 * getSetTemperature chooses the target temperature by a fixed order of house modes. The
 * notification observer added in onVisibleToUser is removed in onPause, and nothing that touches
 * vh may run before onViewCreated.
 */
package com.garranex.mobile.fragments.zones.details

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer

import com.garranex.mobile.CreateZoneActivity
import com.garranex.mobile.R
import com.garranex.mobile.getMainNavController
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.models.device.TemperatureConfiguration
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.api.models.house.HouseZoneModel
import com.garranex.mobile.core.api.models.house.extensions.findZone
import com.garranex.mobile.core.api.models.house.notifications.NotificationAggregate
import com.garranex.mobile.core.api.models.house.notifications.distinctCountString
import com.garranex.mobile.core.api.models.schedule.ScheduleDayOfWeek
import com.garranex.mobile.core.api.models.schedule.toChangeMode
import com.garranex.mobile.core.api.models.schedule.ScheduleTime
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.localization.ITemperatureProvider
import com.garranex.mobile.core.providers.extensions.JsonConvert
import com.garranex.mobile.core.utils.IconResolver
import com.garranex.mobile.core.utils.toTemperatureString
import com.garranex.mobile.fragments.PromptDialogFragment
import com.garranex.mobile.fragments.houses.notificationsDialogs.NotificationsDialogFragmentForZone
import com.garranex.mobile.fragments.zones.ZoneModel
import com.garranex.mobile.fragments.zones.ZoneTelemetryModel
import com.garranex.mobile.fragments.zones.details.telemetryChart.ZoneTelemetryChartActivity
import com.garranex.mobile.view.components.AnimationHelper
import com.garranex.mobile.view.components.TermaFragment
import com.garranex.mobile.view.components.TooltipHelper
import com.garranex.mobile.view.components.common.onCallback
import com.garranex.mobile.view.components.common.services.ToastService

import java.util.Calendar
import java.util.Date

import kotlin.reflect.KClass

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.kodein.di.generic.instance

/**
 * Takes the zone to show and an optional context; currentContext prefers that context over the
 * fragment's own, so tooltips and toasts work even when one was passed in.
 */
class ZoneDetailsItemFragment(internal var item: ZoneModel, private val fragmentContext: Context? = null) : TermaFragment<ZoneDetailsItemFragment>() {

    /**
     * Assigned in onViewCreated; the observer, refresh, setIcons and onActivityResult all read it,
     * so calling any of them before the view exists throws UninitializedPropertyAccessException.
     */
    internal lateinit var vh : ViewHolder

    /**
     * Resolved through the Kodein delegate on first use; normalize turns dialog input into the
     * value sent to the server, denormalize turns stored values back for display, and unitName is
     * appended to the shown temperatures.
     */
    internal val temperatureProvider: ITemperatureProvider by ServiceProvider.fetch.instance()

    /**
     * Android recreates fragments through a no-argument constructor; item then starts as
     * ZoneModel.empty() and is replaced in onCreate when saved state holds a zone.
     */
    constructor() : this(ZoneModel.empty())

    /**
     * Looked up in the host activity on first use, so that first access must happen while the
     * fragment is attached, or activity!! throws.
     */
    internal val progressOverlay by lazy { activity!!.findViewById<View>(R.id.progress_overlay) }

    override val viewIdentifier: Int = R.layout.fragment_zone_details_item
    override val className: KClass<ZoneDetailsItemFragment> = ZoneDetailsItemFragment::class
    override val navigationId: Int? = R.id.zonesFragment

    /**
     * Hides the badge first, so it stays hidden when no house is loaded, the zone name is not in
     * the house, or the zone has no notifications; otherwise it shows the distinct count for this
     * zone.
     */
    private val notificationsObserver = Observer<NotificationAggregate> {
        vh.zoneNotificationsNumberBadge.visibility = View.GONE
        val house = stateViewModel.currentHouse.value ?: return@Observer
        val vm = house.findZone(item.name) ?: return@Observer

        val list = it.forZone(vm)
        
        if(list.any()) {
            vh.zoneNotificationsNumberBadge.text = list.distinctCountString
            vh.zoneNotificationsNumberBadge.visibility = View.VISIBLE
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored under the key "item", which onCreate reads back.
        outState.putString("item", JsonConvert.serialize(item))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only runs on recreation; a missing or blank string keeps the constructor's item, and a
        // null deserialize result throws through the !!.
        if (savedInstanceState != null) {
            val json = savedInstanceState.getString("item")
            if (!json.isNullOrBlank()) {
                item = JsonConvert.deserialize<ZoneModel>(json)!!
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        vh = ViewHolder(view)
    }

    override fun onVisibleToUser() {
        // The observer is tied to the activity's lifecycle rather than the fragment's, so the
        // explicit removal in onPause is what stops badge updates while this page is paused.
        stateViewModel.notifications.observe(requireActivity(), notificationsObserver)
        refresh(item)
    }

    override fun onPause() {
        logger.debug("removeObserver")
        super.onPause()
        stateViewModel.notifications.removeObserver(notificationsObserver)
    }

    /**
     * Throws when no context was passed in and the fragment is detached.
     */
    internal val currentContext : Context get() {
        return fragmentContext ?: context!!
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        
        // Only CHANGE_ZONE_REQUEST is handled, and only with RESULT_OK; a result without the icon
        // extra stores an empty icon name. Just the icon is redrawn, not the whole view.
        when(requestCode) {
            CHANGE_ZONE_REQUEST -> {
                if(resultCode != Activity.RESULT_OK) {
                    return
                }
                if(data != null) {
                    item.icon = data.getStringExtra("SELECTED_ZONE_ICON_EXTRAS") ?: ""
                    vh.zoneDetailsZoneIcon.setImageResource(IconResolver.getZoneIcon(item.icon))
                }
            }
        }
    }

    /**
     * Temperature and humidity texts come from model, while the icon, standby flags and
     * manual-mode flag come from item; onVisibleToUser passes item itself, so both agree there.
     */
    fun refresh(model: ZoneModel) {
        logger.debug("loading zone ${model.name}...")
        // Decides whether the icon opens the editor and whether the delete button is shown.
        val manager = stateViewModel.isCurrentUserMaster()
        val unitName = temperatureProvider.unitName
        val temperature = model.telemetry?.temperature?.let { t -> t.toTemperatureString() }
        // Throws through the !! if no house is loaded yet.
        val setTemperature = getSetTemperature(stateViewModel.currentHouse.value!!, model.name, item.telemetry?.anyDeviceIsManualMode)

        // If toTemperatureString gives "21.5" and unitName is "°C", the text is "21.5°C"; with no
        // temperature reading only the unit is shown.
        vh.zoneDetailsTemp.text = if(temperature != null) "$temperature$unitName" else unitName

        vh.zoneDetailsTemp.setOnClickListener {
            ((TooltipHelper()).show(getString(R.string.zone_details_tooltip_temperature), it, currentContext))
        }

        // An empty result, which getSetTemperature returns when the zone is not in the house,
        // shows only the unit.
        vh.zoneDetailsTempSet.text = if(setTemperature != "")  "$setTemperature$unitName" else unitName
        vh.zoneDetailsZoneIcon.setImageResource(IconResolver.getZoneIcon(item.icon))

        // Masters get the icon editor; other users get a tooltip instead.
        if(manager){
            vh.zoneDetailsZoneIcon.setOnClickListener {
                onZoneIconClick()
            }
        } else {
            vh.zoneDetailsZoneIcon.setOnClickListener {
                TooltipHelper().show(getString(R.string.zone_details_tooltip_zone_icon), it, currentContext)
            }
        }

        vh.zoneDetailsSetTemp.setOnClickListener {
            onSetTempClick()
        }
        // Dims the views and sets the status icon according to standby, attached devices and
        // telemetry.
        setIcons(item.standBy, item.isAnyDeviceAttached, item.telemetry)
        vh.zoneDetailsPower.setOnClickListener {
            changeStandby()
        }
        vh.zoneDetailsSchedule.setOnClickListener {
            onZoneDetailsScheduleClicked()
        }

        vh.zoneNotificationsRing.setOnClickListener {
            // The wrapper receives the fragment and the clicked view and is handed over as the
            // fallback that shows the tooltip when there is nothing to list.
            onNotificationsRingClicked(ShowNoNotificationsTooltip(this, it))
        }
        vh.zoneDetailsChart.setOnClickListener {
            onTelemetryChartClicked()
        }
        // The delete listener is set only while the button is visible, so only masters can trigger
        // a delete from here.
        vh.zoneDetailsDelete.visibility = if (manager) View.VISIBLE else View.GONE
        if(vh.zoneDetailsDelete.visibility == View.VISIBLE) {
            vh.zoneDetailsDelete.setOnClickListener {
                onDeleteZoneClick()
            }
        }
        vh.zoneDetailsHumContainer.setOnClickListener {
            TooltipHelper().show(getString(R.string.zone_details_tooltip_humidity), it, currentContext)
        }

        // Uses a single space when there is no humidity reading.
        vh.zoneDetailsHum.text = model.telemetry?.humidity?.toString() ?: " "
    }

    private fun onZoneIconClick(){
        // The chosen icon comes back through onActivityResult under CHANGE_ZONE_REQUEST in the
        // SELECTED_ZONE_ICON_EXTRAS extra.
        val i = Intent(context, CreateZoneActivity::class.java)
        i.putExtra("SELECTED_ZONE_NAME_EXTRAS", item.name)
        i.putExtra("SELECTED_ZONE_ICON_EXTRAS", item.icon)
        startActivityForResult(i, CHANGE_ZONE_REQUEST)
    }

    private fun onDeleteZoneClick(){
        // Starts from the plain prompt and switches to the devices prompt if the zone still has
        // devices. Then "{0}" is replaced by the name, so a template "Delete {0}?" for zone
        // "Kitchen" becomes "Delete Kitchen?". A zone missing from the house keeps the plain
        // prompt.
        var text = getString(R.string.zone_delete_prompt_text)
        val title = getString(R.string.zone_delete_prompt_title)
        val house = stateViewModel.currentHouse.value

        house?.findZone(item.name)?.let { zone ->
            if(zone.devices.any()) {
                text = getString(R.string.zone_delete_with_devices_prompt_text)
            }
        }

        text = text.replace("{0}", item.name)

        val dialog = PromptDialogFragment.createForDelete(text, title, currentContext)

        dialog.setOnActionButtonClicked {
            onDeleteConfirmed()
        }
        dialog.show(childFragmentManager, className.qualifiedName)
    }

    private fun onDeleteConfirmed(){
        val activity = requireActivity()

        AnimationHelper.showLoadingScreen(progressOverlay)
        // The activity is captured before the switch to the IO dispatcher, so leaving the screen
        // does not depend on the fragment still being attached. The success toast and navigation
        // run only if deleteHouseZone returns without throwing.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Runs on the IO dispatcher; any exception, including a missing house, is only
                // logged, and the user sees the overlay disappear without a success message.
                GarraNexClient.houseService.deleteHouseZone(stateViewModel.currentHouse.value!!, item.name)
                withContext(Dispatchers.Main) {
                    showDeleteSuccess(activity)
                }
            } catch (e: Exception) {
                logger.debug("deleting zone ${item.name} failed: $e")
            } finally {
                // The loading screen is hidden whether the deletion succeeded or not
                withContext(Dispatchers.Main) {
                    HideDeleteLoadingScreen(this@ZoneDetailsItemFragment).run()
                }
            }
        }
    }

    private fun onTelemetryChartClicked(){
        val i = Intent(context, ZoneTelemetryChartActivity::class.java)
        i.putExtra("SELECTED_ZONE_NAME_EXTRAS", item.name)
        i.putExtra("SELECTED_ZONE_ICON_EXTRAS", item.icon)
        startActivity(i)
    }

    // Picks the target temperature shown for the zone: holiday mode, smart localization, manual mode or the current schedule entry
    private fun getSetTemperature(house: HouseModel, zoneName: String, isManualMode: Boolean?) : String
    {
        // A zone name no longer in the house, for example after another client deleted it, has
        // no set temperature.
        val vm = house.findZone(zoneName) ?: return ""

        // The order is holiday mode, then smart localization only when the house reports itself
        // empty, then the manual set temperature, then the schedule entry for now. For example,
        // with holiday mode on, the holiday temperature is returned even if a device is in manual
        // mode.
        if(house.configuration.holidayMode) {
            val temp = temperatureProvider.denormalize(vm.holidayModeTemperature).toTemperatureString()
            logger.debug("Selecting holiday mode temp: $temp")
            return temp
        }

        if(house.configuration.smartLocalization) {

            // isEmpty is nullable here, and null counts as not empty, so smart localization is
            // skipped.
            if(house.isEmpty ?: false) {
                val temp = temperatureProvider.denormalize( vm.smartLocalizationTemperature).toTemperatureString()
                logger.debug("Selecting smart mode temp: $temp")
                return temp
            } else {
                logger.debug("Selecting smart mode temp - ignoring")
            }
        }

        // In manual mode with no setTemperature, the schedule is not consulted and the method
        // falls through to the fallback.
        if(isManualMode ?: false) {
            logger.debug("Selecting for manual mode...")
            vm.setTemperature?.let {
                val temp = temperatureProvider.denormalize(it).toTemperatureString()
                logger.debug("Selecting set temp: $temp")
                return temp
            }
        } else {
            logger.debug("Selecting for non manual mode...")
            val calendar = Calendar.getInstance()
            calendar.time = Date()
            val now = ScheduleTime.fromCalendar(calendar).toSpan()
            val today = ScheduleDayOfWeek.fromCalendar(calendar)

            for (i in vm.schedule.days) {
                // An entry matches on today's day with now between from and to, both ends
                // inclusive; the first match in list order wins.
                if(i.day == today && now >= i.entry.from.toSpan() && now <= i.entry.to.toSpan()) {
                    val temp = temperatureProvider.denormalize(i.entry.temperature).toTemperatureString()
                    logger.debug("Selecting schedule mode temp $today - (${i.entry.from} - ${i.entry.to}): $temp")
                    return temp
                }
            }
        }

        logger.debug("Selecting unknown temp: ---")
        return " "
    }

    internal fun setIcons(standBy: Boolean, anyDeviceAttached: Boolean, telemetry: ZoneTelemetryModel?) {

        // In standby the power icon uses turned_on and most views drop to 0.3 alpha, with delete
        // at 0.5. Out of standby, the temperature is dimmed when there is no reading, and the
        // humidity box is dimmed only when telemetry exists but reports no temperature sensor.
        if (standBy) {
            vh.zoneDetailsPower.setImageResource(R.drawable.turned_on)
            vh.zoneNotificationsRing.alpha = 0.3f
            vh.zoneDetailsDelete.alpha = 0.5f
            vh.zoneDetailsZoneIcon.alpha = 0.3f
            vh.zoneDetailsTemp.alpha = 0.3f
            vh.zoneDetailsHumContainer.alpha = 0.3f
            vh.zoneDetailsChart.alpha = 0.3f
            vh.zoneDetailsSchedule.alpha = 0.3f
            vh.zoneDetailsSetTemp.alpha = 0.3f
        } else {
            vh.zoneDetailsPower.setImageResource(R.drawable.turned_off)
            vh.zoneNotificationsRing.alpha = 1.0f
            vh.zoneDetailsDelete.alpha = 1.0f
            vh.zoneDetailsZoneIcon.alpha = 1.0f
            vh.zoneDetailsTemp.alpha = if(telemetry?.temperature == null) 0.5f else 1.0f
            vh.zoneDetailsHumContainer.alpha = if(telemetry == null || telemetry.hasTemperatureSensor) 1f else 0.5f
            vh.zoneDetailsChart.alpha = 1.0f
            vh.zoneDetailsSchedule.alpha = 1.0f
            vh.zoneDetailsSetTemp.alpha = 1.0f
        }
        // The status icon's image and tooltip are chosen by TooltipHelper from the same standby,
        // attachment and telemetry inputs.
        TooltipHelper().setupTooltipIconForZoneState(
            standBy,
            anyDeviceAttached,
            telemetry,
            currentContext,
            vh.zoneDetailsIcon)
    }

    private fun onSetTempClick() {
        // Throws through the !! if no house is loaded.
        val house = stateViewModel.currentHouse.value!!
        // The device check runs before the dialog is built, so no dialog is built if the zone is
        // missing or has no devices.
        if (!existDevices(stateViewModel.currentHouse.value!!.findZone(item.name))) {
            return
        }
        val zoneTemperature = getSetTemperature(house, item.name, item.telemetry?.anyDeviceIsManualMode).toDoubleOrNull()
        val setTemperatureDialog =  ZoneDetailsEditDialogFragment(item.name, zoneTemperature)
        // In manual mode the user first picks in ManualModeDialogFragment: setting a temperature
        // opens the same edit dialog, and restoring the schedule runs the exit on uiScope.
        if(item.telemetry?.anyDeviceIsManualMode == true)
        {
            val manualModeDialog =  ManualModeDialogFragment()

            manualModeDialog.onTemperatureSet = {
                showTemperatureDialog(setTemperatureDialog)
            }

            manualModeDialog.restoreSchedule = {
                uiScope.launch {
                    ExitManualModeWithOverlay(this@ZoneDetailsItemFragment).run()
                }
            }

            manualModeDialog.show(requireFragmentManager(), className.qualifiedName)
        } else {
            showTemperatureDialog(setTemperatureDialog)
        }
    }

    /**
     * Shared guard for setting the temperature and for standby: a missing zone or a zone without
     * devices shows a toast and returns false.
     */
    private fun existDevices(currentZone: HouseZoneModel?): Boolean{
        if(currentZone != null && currentZone.devices.any()) {
            return true
        }
        ToastService.toast(currentContext, getString(R.string.zone_no_devices_toast))
        return false
    }

    private fun showTemperatureDialog(setTemperatureDialog: ZoneDetailsEditDialogFragment){
        // Forwards the dialog's settings to changeTemperature, which sends them to the server.
        setTemperatureDialog.onTemperatureSet = {
            changeTemperature(it)
        }

        setTemperatureDialog.show(requireFragmentManager(), className.qualifiedName)
    }

    private fun onZoneDetailsScheduleClicked() {
        // The zone name is passed to the schedule settings destination under ZoneNameArgument.
        val bundle = bundleOf(ZoneNameArgument to item.name)
        activity!!.getMainNavController().navigate(R.id.action_zoneDetailsFragment_to_zonesScheduleSettingsFragment, bundle)
    }

    private fun onNotificationsRingClicked(showNoNotificationsTooltip: () -> Unit) {
        val notifications = stateViewModel.notifications.value
        val house = stateViewModel.currentHouse.value
        val zone = house?.findZone(item.name)

        // Any missing piece (notifications, house or zone) falls back to the tooltip instead of
        // opening a dialog.
        if(notifications == null || house == null || zone == null) {
            showNoNotificationsTooltip()
            return
        }

        val list = notifications.forZone(zone)

        if(list.any())
        {
            val dialog = NotificationsDialogFragmentForZone(house.identifier, list, zone)
            dialog.show(childFragmentManager, className.qualifiedName)
        } else {
            showNoNotificationsTooltip()
        }
    }

    private fun changeStandby() {
        if (!existDevices(stateViewModel.currentHouse.value!!.findZone(item.name))) {
            return
        }
        // applyStandby writes the requested value to item once the server call returns, and
        // redraws the icons from the house the server returns.
        var standby = item.standBy
        // The requested state is the opposite of the current one, for example standBy false
        // requests true.
        standby = !standby
        uiScope.launch {
            onCallback(progressOverlay) {
                applyStandby(standby)
            }
        }
    }

    /**
     * Picks one of four toasts from success and the requested state, for example a failed attempt
     * to enter standby shows zone_details_set_standby_failed.
     */
    internal fun showResultMessage(success: Boolean, stateToSet: Boolean){
        when{
            success && stateToSet -> ToastService.toast(currentContext, getString(R.string.zone_details_set_standby_success))
            success && !stateToSet -> ToastService.toast(currentContext, getString(R.string.zone_details_set_standby_off_success))
            !success && stateToSet -> ToastService.toast(currentContext, getString(R.string.zone_details_set_standby_failed))
            !success && !stateToSet -> ToastService.toast(currentContext, getString(R.string.zone_details_set_standby_off_failed))
        }
    }
    private fun changeTemperature(settings: TemperatureSettings)
    {
        // The value is normalized before it is sent. On success the set temperature shows the
        // un-normalized value entered in the dialog.
        val temp = temperatureProvider.normalize(settings.temperature)
        // Built from the lifetime's change mode, the normalized temperature and the duration; if
        // no house is loaded, nothing is sent.
        val configuration = TemperatureConfiguration(settings.lifetime.toChangeMode(), temp, settings.durationSeconds)
        stateViewModel.currentHouse.value?.let { house ->
            uiScope.launch {
                onCallback(progressOverlay) {
                    applyTemperature(house, settings, configuration)
                }
            }
        }
    }

    /**
     * Looks up every view once; an id missing from the layout fails here in construction, because
     * a null from findViewById is assigned to a non-null property.
     */
    internal class ViewHolder(v: View) {
        val zoneNotificationsNumberBadge: TextView = v.findViewById(R.id.zone_notifications_number_badge)
        val zoneDetailsTemp: TextView = v.findViewById(R.id.zone_details_temp)
        val zoneDetailsTempSet: TextView = v.findViewById(R.id.zone_details_temp_set)
        val zoneDetailsHumContainer: ConstraintLayout = v.findViewById(R.id.zone_details_status_humidity)
        val zoneDetailsHum: TextView = v.findViewById(R.id.zone_details_hum)
        val zoneDetailsHumPercent: TextView = v.findViewById(R.id.zone_details_hum_percent)
        val zoneDetailsHumIcon: ImageView = v.findViewById(R.id.zone_details_zone__hum_icon)
        val zoneDetailsZoneIcon: ImageView = v.findViewById(R.id.zone_details_zone_icon)
        val zoneDetailsSetTemp: ConstraintLayout = v.findViewById(R.id.zone_details_set_temp)
        val zoneDetailsPower: ImageView = v.findViewById(R.id.zone_details_power)
        val zoneDetailsIcon: ImageView = v.findViewById(R.id.zone_details_icon)
        val zoneDetailsSchedule: ImageView = v.findViewById(R.id.zone_details_schedule)
        val zoneNotificationsRing: ImageView = v.findViewById(R.id.zone_notifications_ring)
        val zoneDetailsDelete: ImageView = v.findViewById(R.id.zone_details_delete)
        val zoneDetailsChart: ImageView = v.findViewById(R.id.zone_details_chart)
    }

    companion object{
        /**
         * Matched in onActivityResult to recognize the icon editor's result.
         */
        const val CHANGE_ZONE_REQUEST = 168
        const val ZoneNameArgument = "zoneName"
    }
}
