/*
 * A radio group that shows one radio button per SelectOption and keeps a single selected option in
 * step with the checked button. Setting values inflates or removes buttons to match the list, tags
 * each button with its option and then re-applies the current selection. Setting selectedValue
 * checks the button whose tag equals it, while user taps come back through onCheckedChanged and
 * set selectedValue. Only the selection is saved and restored, not the list, and a restored
 * selection is matched again once values are set.
 */
package com.garvatro.threeds.ui.widgets

import android.content.Context
import android.content.res.ColorStateList
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.annotation.StyleRes
import androidx.core.view.children
import androidx.core.widget.CompoundButtonCompat
import androidx.core.widget.TextViewCompat
import com.garvatro.threeds.Application
import com.garvatro.threeds.R
import com.garvatro.threedsobfuscation.SelectOption
import kotlin.math.abs

internal class SingleSelectView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = R.style.Cko_Widget_ThreeDS_EntrySelectView
) : RadioGroup(context, attrs) {

    @get:JvmSynthetic
    @set:JvmSynthetic
    internal var selectedValue: SelectOption? = null
        set(value) {
            // The search stops at the first equal tag, so a child without a SelectOption tag
            // throws only if it is reached first; with no match the id becomes View.NO_ID, which
            // makes check clear the group.
            val buttonId = children.firstOrNull { view ->
                when (val tag = view.tag) {
                    is SelectOption -> tag == value
                    else -> throw IllegalStateException(Application.IdcilIvg(""))
                }
            }?.id ?: View.NO_ID
            // Checking programmatically must not be reported back as a user selection
            suppressListener = true
            check(buttonId)
            suppressListener = false
            // The field is stored even when no button matched, so a value restored before values
            // arrive is re-applied by updateRadioButtons.
            field = value
        }

    @get:JvmSynthetic
    @set:JvmSynthetic
    internal var values: List<SelectOption> = listOf()
        set(value) {
            field = value
            updateRadioButtons()
        }

    @StyleRes
    private var textAppearanceRes: Int = 0
    private var buttonTint: ColorStateList? = null
    private var suppressListener = false
    private val layoutInflater: LayoutInflater by lazy { LayoutInflater.from(context) }

    init {
        readAttributes(attrs, defStyleAttr, defStyleRes)
        // The super call registers the internal listener directly.
        super.setOnCheckedChangeListener(this::onCheckedChanged)
    }

    /**
     * The new selectedValue re-checks the same id with the listener suppressed, so this does not
     * recurse; a cleared group passes NO_ID, findViewById returns null and the selection becomes
     * null.
     */
    private fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        if (!suppressListener) {
            selectedValue = findViewById<View>(checkedId)?.let { view ->
                when (val tag = view.tag) {
                    is SelectOption -> tag
                    else -> throw IllegalStateException(Application.IdcilIvg(""))
                }
            }
        }
    }

    private fun updateRadioButtons() {
        // Example: with 3 values and 5 buttons, diff is -2 and the views at indexes 3 and 4 are
        // removed; with 4 values and 1 button, 3 buttons are inflated.
        val diff = values.size - childCount
        when {
            diff < 0 -> removeViews(values.size, abs(diff))
            diff > 0 -> repeat(abs(diff)) {
                // Styling is applied here only, at inflation, so changing the attributes later
                // does not restyle existing buttons.
                val view = layoutInflater.inflate(R.layout.cko_single_select_radio_item, this, false)
                (view as RadioButton).apply {
                    if (textAppearanceRes != 0){
                        TextViewCompat.setTextAppearance(view, textAppearanceRes)
                    }
                    buttonTint?.let { CompoundButtonCompat.setButtonTintList(view, it) }
                }
                addView(view)
            }
        }

        // After the resize, the child count equals values.size, so every index is in range and
        // existing buttons are reused with new tags and text.
        children.forEachIndexed { index, view ->
            val option = values[index]
            (view as? RadioButton)?.apply {
                tag = option
                text = option.text
            } ?: throw IllegalStateException(Application.IdcilIvg("") + index + Application.IdcilIvg(""))
        }

        // Re-assigning re-checks the button that now carries an equal option, or clears the
        // selection when the new list has none.
        selectedValue?.let {
            selectedValue = values.firstOrNull { option -> option == it }
        }
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is SavedState) {
            super.onRestoreInstanceState(state.superState)
            selectedValue = state.selectedValue
        } else super.onRestoreInstanceState(state)
    }

    override fun onSaveInstanceState(): Parcelable {
        return SavedState(super.onSaveInstanceState()).apply {
            selectedValue = this@SingleSelectView.selectedValue
        }
    }

    @JvmSynthetic
    fun clear() {
        // Emptying the list removes every button before the selection is cleared.
        values = listOf()
        selectedValue = null
    }

    private fun readAttributes(attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.Cko_Widget_ThreeDS_EntrySelectView, defStyleAttr, defStyleRes)
        // Falls back to the default label style when the attribute is absent, so textAppearanceRes
        // is normally non-zero.
        textAppearanceRes = a.getResourceId(
            R.styleable.Cko_Widget_ThreeDS_EntrySelectView_cko_labelTextAppearance,
            R.style.Cko_TextAppearance_ThreeDS_Challenge_EntrySelectLabel
        )
        // The tint is read only when set, so buttons otherwise keep the tint from their layout.
        if (a.hasValue(R.styleable.Cko_Widget_ThreeDS_EntrySelectView_buttonTint)) {
            buttonTint = a.getColorStateList(R.styleable.Cko_Widget_ThreeDS_EntrySelectView_buttonTint)
        }
        a.recycle()

    }

    internal class SavedState : BaseSavedState {
        var selectedValue: SelectOption? = null
        constructor(parcel: Parcel) : super(parcel) {
            // Must read fields in the same order writeToParcel writes them: superclass state
            // first, then the option.
            selectedValue = parcel.readParcelable<SelectOption>(SelectOption::class.java.classLoader)
        }

        constructor(parcelable: Parcelable?) : super(parcelable)

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            super.writeToParcel(parcel, flags)
            parcel.writeParcelable(selectedValue, 0)
        }

        companion object {

            @JvmField
            val CREATOR = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(parcel: Parcel): SavedState {
                    return SavedState(parcel)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }
}
