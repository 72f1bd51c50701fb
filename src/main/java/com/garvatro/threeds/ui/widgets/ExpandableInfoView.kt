/*
 * Collapsible row where clicking a checkable label shows or hides a content text. The label's
 * checked state is the only record of whether the row is expanded, and updateContentVisibility
 * copies it to the content and announces the change for accessibility. On save and restore the
 * view freezes only itself and carries its children's hierarchy states inside its own SavedState.
 * Owners set the texts, appearances and footer customization through internal members.
 */
package com.garvatro.threeds.ui.widgets

import android.content.Context
import android.content.res.ColorStateList
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.accessibility.AccessibilityEvent
import android.widget.FrameLayout

import androidx.annotation.StyleRes
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.core.widget.TextViewCompat

import com.garvatro.threeds.domain.model.FooterCustomization
import com.garvatro.threedsobfuscation.ExpandableInfoViewBinding
import com.garvatro.threedsobfuscation.resolveColor
import com.garvatro.threedsobfuscation.setTextStyleCustomization

@Suppress("NewApi")
class ExpandableInfoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    /**
     * Inflated with attachToParent true, so label and content become direct children, which is
     * what the save and restore loops iterate over.
     */
    private val binding = ExpandableInfoViewBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        // Only AUTO is upgraded, so an explicit value set from XML attributes is kept.
        if (importantForAccessibility == IMPORTANT_FOR_ACCESSIBILITY_AUTO) {
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        isFocusable = true
        isClickable = true
        // Toggle the expanded state on click
        setOnClickListener { setExpanded(!binding.label.isChecked) }

        // Initial sync, so content starts hidden unless the label is already checked.
        updateContentVisibility()
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        // State of any other type goes to the superclass unchanged.
        if (state is SavedState) {

            super.onRestoreInstanceState(state.superState)

            // Null when nothing was saved for the children, in which case they keep their current
            // state.
            state.childStates?.let { childStates ->
                children.forEach { child -> child.restoreHierarchyState(childStates) }
            }

            // Restoring the label's checked state bypasses setExpanded, so content visibility has
            // to be synced again here.
            updateContentVisibility()
        } else super.onRestoreInstanceState(state)
    }

    override fun onSaveInstanceState(): Parcelable {
        val savedState = SavedState(super.onSaveInstanceState())

        val childStateArray = SparseArray<Parcelable>()
        // Children write into one shared array keyed by their view ids.
        children.forEach { child -> child.saveHierarchyState(childStateArray) }

        savedState.childStates = childStateArray

        return savedState
    }

    /*
     * Owner methods
     */

    internal var infoText: String?
        get() = binding.content.text?.toString()
        set(value) {
            binding.content.text = value
        }

    internal var labelText: String?
        get() = binding.label.text?.toString()
        set(value) {
            binding.label.text = value
        }

    internal fun setLabelAppearance(@StyleRes labelTextAppearance: Int) {
        TextViewCompat.setTextAppearance(binding.label, labelTextAppearance)
    }

    internal fun setExpandAppearance(@StyleRes expandTextAppearance: Int) {
        TextViewCompat.setTextAppearance(binding.content, expandTextAppearance)
    }

    internal fun setExpanded(value: Boolean) {
        val labelBinding = binding.label
        // Same value is a no-op, so no redundant accessibility event is sent.
        if (labelBinding.isChecked != value) {
            labelBinding.isChecked = value
            updateContentVisibility()
        }
    }

    /*
     * Internal implementation methods
     */

    private fun updateContentVisibility() {
        val isExpanded = binding.label.isChecked
        binding.content.isVisible = isExpanded

        // Sent on every sync, including construction and restore, not only on user toggles.
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
    }

    override fun getAccessibilityClassName(): CharSequence = ExpandableInfoView::class.java.name

    internal fun applyCustomization(customization: FooterCustomization?) {
        customization?.labelStyleCustomization?.let {
            binding.label.setTextStyleCustomization(it)
        }
        // Each part is optional; a null customization or field leaves the current styling as it
        // is.
        customization?.textStyleCustomization?.let {
            binding.content.setTextStyleCustomization(it)
        }

        // When resolveColor yields null the existing check mark tint stays.
        resolveColor(customization?.expandIndicatorColor)?.let {
            binding.label.checkMarkTintList = ColorStateList.valueOf(it)
        }
    }

    /*
     * Freeze/thaw only this view; child states are kept in SavedState
     */

    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>?) {
        // Children are not thawed from the shared container by id; their states come from
        // SavedState, so two instances whose children share ids do not overwrite each other.
        dispatchThawSelfOnly(container)
    }

    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>?) {
        dispatchFreezeSelfOnly(container)
    }

    /*
     * Nested class to handle part of the state saving
     */

    internal class SavedState : BaseSavedState {

        /**
         * Null until onSaveInstanceState fills it or a parcel is read.
         */
        var childStates: SparseArray<Parcelable>? = null

        constructor(superState: Parcelable?) : super(superState)

        constructor(source: Parcel) : super(source) {
            // Read with this class's class loader so the parcelled child states can be recreated.
            childStates = source.readSparseArray<Parcelable>(SavedState::class.java.classLoader)
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            // Written after the superclass data, the same order the Parcel constructor reads it
            // back.
            out.writeSparseArray(childStates)
        }

        companion object {

            @JvmField
            val CREATOR = object : Parcelable.Creator<SavedState> {

                override fun createFromParcel(source: Parcel): SavedState {
                    return SavedState(source)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }
}
