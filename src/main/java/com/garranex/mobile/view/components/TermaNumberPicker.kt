/*
 * Compound view wrapping a NumberPicker with optional up and down buttons. The picker holds an
 * index into items, and every public read, write and listener call translates between that index
 * and the item value. Construction reads the XML attributes first, because building items and
 * hiding the buttons depend on them, and only then wires the buttons. Items come either from the
 * temperature provider, labelled with its unit, or from the minValue to maxValue attributes.
 */
package com.garranex.mobile.view.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.NumberPicker

import androidx.constraintlayout.widget.ConstraintLayout

import com.garranex.mobile.R
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.localization.ITemperatureProvider

import kotlinx.android.synthetic.main.fragment_number_picker.view.*

import org.kodein.di.generic.instance

class TermaNumberPicker(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

    private val temperatureProvider: ITemperatureProvider by ServiceProvider.fetch.instance()

    /**
     * Set once by initializeNumberPicker; the picker's index i stands for items[i].
     */
    private lateinit var items : List<Int>

    private var maxValue = 0
    private var minValue = 0
    private var showSuffix = true
    private var showButtons = true

    private var valueChangeListeners: MutableList<(TermaNumberPicker, Int, Int) -> Unit> = mutableListOf()

    init {
        LayoutInflater.from(context).inflate(R.layout.fragment_number_picker, this, true)

        extractAttributesValues(attrs, context)

        initializeNumberPicker()
        handleButtons()
    }

    fun getCurrentValue() : Int {
        return items[terma_number_picker_internal.value]
    }

    fun setCurrentValue(value: Int) {
        // indexOf gives -1 when value is not among items.
        terma_number_picker_internal.value = items.indexOf(value)
    }

    private fun handleButtons() {
        terma_number_picker_internal_up.setOnClickListener {
            val current = terma_number_picker_internal.value
            // Setting value from code does not fire the picker's OnValueChangeListener, so the
            // buttons notify listeners themselves, and the bounds check keeps the index inside
            // items.
            val target = terma_number_picker_internal.value + 1
            if (target < items.size) {
                terma_number_picker_internal.value = target
                notifyChangeListeners(current, target)
            }
        }

        terma_number_picker_internal_down.setOnClickListener {
            val current = terma_number_picker_internal.value
            if (terma_number_picker_internal.value > 0) {
                val target = terma_number_picker_internal.value - 1
                terma_number_picker_internal.value = target
                notifyChangeListeners(current, target)
            }
        }
    }

    // Listeners receive the item values, not the picker indices
    private fun notifyChangeListeners(current: Int, target: Int) {
        valueChangeListeners.forEach {
            it(this, items[current], items[target])
        }
    }

    private fun initializeNumberPicker() {
        val temperatureUnit = temperatureProvider.unitName
        if (showSuffix) {
            items = temperatureProvider.availableTemperatureRange
            terma_number_picker_internal.displayedValues = items.map { it.toString()+temperatureUnit }.toTypedArray()
        } else {
           // Builds an ascending range: with minValue 1 and maxValue 3, downTo yields 3, 2, 1 and
           // reversed turns that into 1, 2, 3.
           items = (maxValue.downTo(minValue)).reversed().toList()
           terma_number_picker_internal.displayedValues = items.map { it.toString() }.toTypedArray()
        }

        // The index range is 0 to items.size-1, starting on the first item, and wrapSelectorWheel
        // false stops scrolling at both ends, matching the button bounds checks.
        terma_number_picker_internal.minValue = 0
        terma_number_picker_internal.maxValue = items.size-1
        terma_number_picker_internal.value = 0
        terma_number_picker_internal.wrapSelectorWheel = false
        terma_number_picker_internal.setOnValueChangedListener { _: NumberPicker, oldVal, newVal ->
            notifyChangeListeners(oldVal, newVal)
        }

        if (!showButtons) {
            terma_number_picker_internal_down.visibility = GONE
            terma_number_picker_internal_up.visibility = GONE
        }
    }

    private fun extractAttributesValues(attrs: AttributeSet, context: Context) {
        // The attributes default to 0, 0, true and true, and the typed array is read fully before
        // recycle releases it.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.TermaNumberPicker, 0, 0)

        minValue = typedArray.getInt(R.styleable.TermaNumberPicker_minValue, 0)
        maxValue = typedArray.getInt(R.styleable.TermaNumberPicker_maxValue, 0)
        showSuffix = typedArray.getBoolean(R.styleable.TermaNumberPicker_showSuffix, true)
        showButtons = typedArray.getBoolean(R.styleable.TermaNumberPicker_showButtons, true)

        typedArray.recycle()
    }
}
