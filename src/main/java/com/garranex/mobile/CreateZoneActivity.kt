/*
 * Lets the user pick an icon and name for a house zone, either creating a new zone or, when an
 * icon extra is supplied, changing an existing zone's icon. onCreate reads the intent extras
 * before calling super.onCreate. Tile clicks and name edits call validate, which recolours the
 * next button. The button runs createZone or updateZone in a coroutine wrapped by the progress
 * overlay. On success it returns RESULT_OK with a name or icon extra and finishes; on failure the
 * screen stays open.
 */
package com.garranex.mobile

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.AttachHouseZoneRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.UpdateHouseZoneRequest
import com.garranex.mobile.core.models.iconsMap
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.utils.InputValidators
import com.garranex.mobile.core.utils.TermaColors
import com.garranex.mobile.core.utils.toText
import com.garranex.mobile.core.validators.IValidator
import com.garranex.mobile.view.components.SquareImageView
import com.garranex.mobile.view.components.TermaActivity
import com.garranex.mobile.view.components.ZoneIconTileAdapter
import com.garranex.mobile.view.components.common.hookUiValidatorEvents
import com.garranex.mobile.view.components.common.onCallback
import com.garranex.mobile.view.components.common.services.ToastService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.kodein.di.Instance
import org.kodein.di.erasedComp1

class CreateZoneActivity : TermaActivity<CreateZoneActivity>() {
    /**
     * Kept in the same order as the grid's adapter, so a clicked position indexes this list
     * directly.
     */
    private val icons = iconsMap.values.toList()
    /**
     * Holds a value of iconsMap, not its key; the submit handler maps it back to a key.
     */
    private var selectedIcon: Int? = null
    /**
     * A non-null value switches the screen into edit mode throughout.
     */
    private var initialZoneIcon: String? = null
    private var initialZone: String? = null
    /**
     * Only read in create mode, where createZone asserts it non-null.
     */
    private var houseId: String? = null
    private val attachValidator: IValidator<AttachHouseZoneRequest> by ServiceProvider.fetch.Instance(
        erasedComp1<IValidator<AttachHouseZoneRequest>, AttachHouseZoneRequest>())
    private val updateValidator: IValidator<UpdateHouseZoneRequest> by ServiceProvider.fetch.Instance(
        erasedComp1<IValidator<UpdateHouseZoneRequest>, UpdateHouseZoneRequest>())

    private lateinit var adapter: ZoneIconTileAdapter

    override val viewIdentifier = R.layout.activity_create_zone
    override val className = CreateZoneActivity::class

    override fun initializeUiComponents() {
        super.initializeUiComponents()

        this.adapter = ZoneIconTileAdapter(this@CreateZoneActivity, icons, initialZoneIcon)

        this.findViewById<GridView>(R.id.create_zone_gridview).adapter = this.adapter

        this.findViewById<GridView>(R.id.create_zone_gridview).setOnItemClickListener { _, tile, i, _ ->
            selectTile(tile as SquareImageView)
            selectedIcon = icons[i]
            validate()
        }

        // On Edit icon
        if (initialZoneIcon != null) {
            // Edit mode preselects the current icon, so iconValid starts true without a tile
            // click.
            selectedIcon = iconsMap[initialZoneIcon!!]
            this.findViewById<TextView>(R.id.add_zone_header_text).visibility = View.GONE
            this.findViewById<EditText>(R.id.add_zone_name_text).visibility = View.GONE

            // The name field is hidden in edit mode but still filled, so the length check in
            // validate passes.
            this.findViewById<EditText>(R.id.add_zone_name_text).setText(initialZone)
            validate()

            this.findViewById<Button>(R.id.add_zone_next_button).setText(R.string.general_set)
        }

        // The 30-character cap matches the maximum passed to requiredLength, so typed input cannot
        // exceed it.
        this.findViewById<EditText>(R.id.add_zone_name_text).filters = arrayOf(InputFilter.LengthFilter(30))
        // The hook's result is the name check; validate is also called so the button colour
        // follows each edit.
        this.findViewById<EditText>(R.id.add_zone_name_text).hookUiValidatorEvents {
            val validation = InputValidators.requiredLength(
                this@CreateZoneActivity,
                this.findViewById<EditText>(R.id.add_zone_name_text).toText(),
                R.string.my_house_zone,
                1, 30, false)

            validate()

            validation
        }

        this.findViewById<Button>(R.id.add_zone_next_button).setOnClickListener {
            // Uses the same edit-mode flag as the setup above, so the submit path matches the
            // layout shown.
            val onSync = initialZoneIcon != null

            // A dry run reports failure and shows the icon toast when needed, instead of always
            // passing.
            if (!validate(true)) {
                return@setOnClickListener
            }

            // Reverse lookup: if several keys share the selected value, the first in map iteration
            // order is sent.
            val icon = iconsMap.filter { it.value == selectedIcon }.keys.first()
            val zoneName = this.findViewById<EditText>(R.id.add_zone_name_text).toText()

            launch {
                this@CreateZoneActivity.findViewById<FrameLayout>(R.id.progress_overlay).onCallback {
                    if (onSync) this@CreateZoneActivity.updateZone(icon, zoneName) else this@CreateZoneActivity.createZone(
                        icon, zoneName)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // These extras must be set before super.onCreate.
        this.initialZoneIcon = this.intent.getStringExtra("SELECTED_ZONE_ICON_EXTRAS")
        this.initialZone = this.intent.getStringExtra("SELECTED_ZONE_NAME_EXTRAS")

        // Edit mode never reads a house id; updateZone takes the current house instead.
        if (this.initialZoneIcon == null) {
            this.houseId = this.intent.getStringExtra("HOUSE_ID_EXTRAS")
        }

        logger.debug("Starting(house:${this.houseId}, icon: ${this.initialZoneIcon})")

        super.onCreate(savedInstanceState)
    }

    private fun selectTile(selectedTile: SquareImageView) {
        // Every tile is reset to the default look first, so only the clicked tile stays
        // highlighted.
        for ((_, tile) in this.adapter.tiles) {
            tile.background = ContextCompat.getDrawable(this, R.drawable.default_cell_ripple)
            tile.setColorFilter(TermaColors.getColor(this, R.color.terma_default_cell_foreground_color))
        }

        selectedTile.background = ContextCompat.getDrawable(this, R.drawable.primary_color_rounded_shape_ripple)
        selectedTile.setColorFilter(Color.WHITE)
    }

    /**
     * With dryRun false the expression always yields true, so live edits only recolour the button.
     * With dryRun true, a valid name and no icon gives toast and false. An invalid name gives
     * false without the toast, because && short-circuits.
     */
    private fun validate(dryRun: Boolean = false): Boolean {
        val inputValid = InputValidators.requiredLength(
            this@CreateZoneActivity,
            this.findViewById<EditText>(R.id.add_zone_name_text).toText(),
            R.string.my_house_zone,
            1, 30, dryRun)
        val iconValid = this.selectedIcon != null

        this.findViewById<Button>(R.id.add_zone_next_button).background = ContextCompat.getDrawable(
            this,
            if (inputValid && iconValid) R.drawable.primary_color_rounded_shape_ripple else R.drawable.primary_disabled_color_rounded_shape_ripple)

        return (inputValid || !dryRun) && if (iconValid || !dryRun) {
            true
        } else {
            ToastService.toast(this, this.getString(R.string.add_zone_select_icon_toast))

            false
        }
    }

    suspend fun createZone(icon: String, zoneName: String) {
        // houseId is set only when no icon extra arrived, which is the create path.
        val attachZoneRequest = AttachHouseZoneRequest(this.houseId!!, zoneName, icon)

        try {
            // A rejected request or any thrown error returns early, so the activity is neither
            // finished nor given a result.
            if (!this.attachValidator.validate(this, attachZoneRequest)) {
                return
            }

            GarraNexClient.houseService.createHouseZone(attachZoneRequest)
        } catch (e: Throwable) {
            return
        }

        try {
            // setResult and finish run on the main dispatcher; errors there are swallowed.
            withContext(Dispatchers.Main) {
                val resultIntent = Intent()
                resultIntent.putExtra("SELECTED_ZONE_NAME_EXTRAS", zoneName)
                this@CreateZoneActivity.setResult(Activity.RESULT_OK, resultIntent)
                this@CreateZoneActivity.finish()
            }
        } catch (e: Throwable) {
        }
    }

    suspend fun updateZone(icon: String, zoneName: String) {
        val houseService = GarraNexClient.houseService
        // Throws if no current house; that exception is outside the try, so it propagates to the
        // caller.
        val house = houseService.getCurrentHouse()!!
        val updateZoneRequest = UpdateHouseZoneRequest.Init.fromZoneModel(house, zoneName)
        updateZoneRequest.change.houseZoneIcon = icon

        try {
            if (!this.updateValidator.validate(this, updateZoneRequest)) {
                return
            }

            // Compared ignoring case; an unchanged icon skips the network call but still finishes
            // with RESULT_OK.
            if (!this.initialZoneIcon.equals(icon, true)) {
                GarraNexClient.houseService.updateHouseZone(updateZoneRequest, true)
            }
        } catch (e: Throwable) {
            return
        }

        try {
            withContext(Dispatchers.Main) {
                val resultIntent = Intent()
                // The caller gets back the icon key, while createZone returns the zone name
                // instead.
                resultIntent.putExtra("SELECTED_ZONE_ICON_EXTRAS", icon)
                this@CreateZoneActivity.setResult(Activity.RESULT_OK, resultIntent)
                this@CreateZoneActivity.finish()
            }
        } catch (e: Throwable) {
        }
    }
}
