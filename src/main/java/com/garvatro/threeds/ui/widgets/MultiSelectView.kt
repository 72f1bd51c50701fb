/*
 * Shows a vertical list of check boxes, one for each entry of values, and keeps selectedValues in
 * line with the boxes that are checked. Setting values resizes and relabels the children through
 * syncCheckBoxes. Setting selectedValues pushes checked states to the boxes, and each box's
 * listener then adds or removes its tagged option in the list. Styling is read once at
 * construction and applied to every box inflated later. SavedState keeps only the selection, not
 * values.
 */
package com.garvatro.threeds.ui.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import androidx.core.view.children
import androidx.core.widget.CompoundButtonCompat
import androidx.core.widget.TextViewCompat
import com.garvatro.threeds.Application
import com.garvatro.threeds.R
import com.garvatro.threedsobfuscation.SelectOption
import kotlin.math.abs

@SuppressLint("PrivateResource")
internal class MultiSelectView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = R.style.Cko_Widget_ThreeDS_EntrySelectView
) : LinearLayout(context, attrs) {

    /**
     * Each assignment resizes and relabels the children. Options are matched against selections by
     * equals.
     */
    internal var values: List<SelectOption> = emptyList()
        set(value) {
            field = value
            syncCheckBoxes()
        }

    /**
     * The boxes are updated before the field is replaced. Their listeners edit the previous list,
     * and the new value is stored as a copy, so later clicks never change the caller's list.
     */
    internal var selectedValues: MutableList<SelectOption> = mutableListOf()
        set(value) {
            updateCheckedStates(value)
            field = value.toMutableList()
        }

    private var labelTextAppearance: Int = 0

    private var buttonTint: ColorStateList? = null

    private val layoutInflater: LayoutInflater by lazy {
        LayoutInflater.from(context)
    }

    init {
        orientation = VERTICAL
        readStyleAttributes(attrs, defStyleAttr, defStyleRes)
    }

    /**
     * Assigning the restored selection checks the matching boxes that already exist. If values are
     * still empty there are no boxes yet, and the selection is applied when syncCheckBoxes later
     * filters it against new values.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is SavedState) {
            super.onRestoreInstanceState(state.superState)
            selectedValues = state.selectedValues.toMutableList()
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    /**
     * Stores the live selection list, which is only serialised when writeToParcel runs.
     */
    override fun onSaveInstanceState(): Parcelable {
        return SavedState(super.onSaveInstanceState()).apply {
            selectedValues = this@MultiSelectView.selectedValues
        }
    }

    /**
     * Keeps one [CheckBox] child per [values] entry. The layout is expected to contain only
     * [CheckBox] views, each of them tagged with the [values] entry it represents.
     */
    private fun syncCheckBoxes() {
        // Example: 3 values with 5 children gives diff -2, so two views from index 3 are removed.
        // 5 values with 2 children adds 3 boxes at the end.
        val diff = values.size - childCount
        when {
            diff < 0 -> {
                removeViews(values.size, abs(diff))
            }
            diff > 0 -> {
                repeat(abs(diff)) {
                    addCheckBoxItem()
                }
            }
        }
        // Children are reused in place, so each box gets the option and label for its index. The
        // tag is what onItemChecked and updateCheckedStates read.
        children.forEachIndexed { index, view ->
            if (view !is CheckBox) {
                throw IllegalStateException(Application.IdcilIvg("") + index + Application.IdcilIvg(""))
            }
            val selectOption = values[index]
            view.tag = selectOption
            view.text = selectOption.text
        }
        // Drops selections that are no longer present in values and puts the rest in values order.
        // Reassigning goes through the setter, so the checked states of the boxes follow.
        if (selectedValues.isNotEmpty()) {
            selectedValues = values.filterTo(mutableListOf()) { it in selectedValues }
        }
    }

    /**
     * Emptying values first removes all boxes, so the selection reset that follows has no boxes to
     * update.
     */
    fun clearSelection() {
        values = emptyList()
        selectedValues = mutableListOf()
    }

    @SuppressLint("CustomViewStyleable")
    private fun readStyleAttributes(attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        // defStyleRes supplies the defaults when neither the XML attributes nor the defStyleAttr
        // theme attribute set them.
        val array = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.Cko_Widget_ThreeDS_EntrySelectView, defStyleAttr, defStyleRes
        )
        labelTextAppearance = array.getResourceId(
            R.styleable.Cko_Widget_ThreeDS_EntrySelectView_cko_labelTextAppearance,
            R.style.Cko_TextAppearance_ThreeDS_Challenge_EntrySelectLabel
        )
        // Tint is stored only when the attribute is present, so otherwise the boxes keep their
        // default tint.
        if (array.hasValue(R.styleable.Cko_Widget_ThreeDS_EntrySelectView_buttonTint)) {
            buttonTint = array.getColorStateList(
                R.styleable.Cko_Widget_ThreeDS_EntrySelectView_buttonTint
            )
        }
        // The TypedArray must be recycled once reading is done.
        array.recycle()
    }

    private fun onItemChecked(buttonView: CompoundButton, isChecked: Boolean) {
        // Keeps the selected values in sync with the checked state of the tagged item
        val item = (buttonView.tag as? SelectOption)
            ?:throw IllegalStateException(Application.IdcilIvg(""))
        // Checks set from updateCheckedStates also arrive here, so they edit the list that is
        // about to be replaced.
        if (isChecked) {
            // Add just if not exists
            if (item !in selectedValues) {
                selectedValues.add(item)
            }
        } else {
            // Remove it, nothing happens when it is not contained
            selectedValues.remove(item)
        }
    }

    /**
     * Setting isChecked fires the listener only when a box's state actually changes. A child that
     * is not a CheckBox, or that has no SelectOption tag, throws IllegalStateException.
     */
    private fun updateCheckedStates(items: List<SelectOption>) {
        children.forEachIndexed { index: Int, view: View ->
            val item = view.tag
            if (view !is CheckBox) {
                throw IllegalStateException(Application.IdcilIvg("") + index + Application.IdcilIvg(""))
            }
            if (item !is SelectOption) {
                throw IllegalStateException(Application.IdcilIvg("") + index + Application.IdcilIvg(""))
            }
            view.isChecked = item in items
        }
    }

    private fun addCheckBoxItem() {
        // Just valid checkbox
        layoutInflater.inflate(R.layout.cko_multi_select_checkbox_item, this, false).let {
            it as CheckBox
        }.apply {
            // 0 means no appearance resource, so the inflated style is kept.
            if (labelTextAppearance != 0) {
                TextViewCompat.setTextAppearance(this, labelTextAppearance)
            }
            buttonTint?.let {
                CompoundButtonCompat.setButtonTintList(this, it)
            }
            setOnCheckedChangeListener { buttonView, isChecked ->
                onItemChecked(buttonView, isChecked)
            }
            addView(this)
        }
    }

    /**
     * Parcels the selection as a count followed by each option.
     */
    class SavedState : BaseSavedState {

        var selectedValues: List<SelectOption> = emptyList()

        constructor(superState: Parcelable?) : super(superState)

        constructor(parcel: Parcel) : super(parcel) {
            val temp = mutableListOf<SelectOption>()
            val len = parcel.readInt()
            for (i in 0 until len) {
                // A null entry is skipped, so the restored list can be shorter than the count that
                // was written.
                temp += parcel.readParcelable<SelectOption>(SelectOption::class.java.classLoader) ?: continue
            }
            selectedValues = temp
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeInt(selectedValues.size)
            selectedValues.forEach {
                out.writeParcelable(it, 0)
            }
        }

        companion object {
            @JvmField
            val CREATOR =
                object : Parcelable.Creator<SavedState> {
                    override fun createFromParcel(source: Parcel) = SavedState(source)

                    override fun newArray(size: Int): Array<SavedState?> = arrayOfNulls(size)
                }
        }
    }

}
