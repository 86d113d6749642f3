/*
 * Exposes single-call wrappers that read tinting, text-layout and back-dispatch properties from
 * AppCompat widgets, a Configuration context from a ContextThemeWrapper, and write two
 * Configuration fields. Every method forwards one property read or one field write straight to the
 * object it is given and returns the platform result unchanged, with no conversion, caching or
 * defaulting. The object holds no state, so calls are independent and need no particular order.
 * Each getter only touches the widget passed in, and the two setters change the Configuration
 * passed in.
 */
package androidx.activity

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.window.OnBackInvokedDispatcher

import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.ActionBarContainer
import androidx.appcompat.widget.AlertDialogLayout
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatSpinner

/**
 * A Kotlin object is a single instance, and with no fields there is nothing shared between callers
 * or threads beyond the arguments themselves.
 */
object ComponentDialogExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun getSpinnerTextDirection(appCompatSpinner: AppCompatSpinner): Int = appCompatSpinner.textDirection

    /**
     * Returns the resolved direction, View.LAYOUT_DIRECTION_LTR (0) or View.LAYOUT_DIRECTION_RTL
     * (1), not the raw value that may have been set as inherit or locale.
     */
    @JvmStatic
    fun getAlertDialogLayoutDirection(alertDialogLayout: AlertDialogLayout): Int = alertDialogLayout.layoutDirection

    /**
     * The double-bang means a null configuration throws NullPointerException here, even though the
     * parameter type allows null; the wrapper's own theme is not carried into the returned Context
     * by this call.
     */
    @JvmStatic
    fun createConfigurationContextOf(contextThemeWrapper: ContextThemeWrapper, configuration: Configuration?): Context? =
        contextThemeWrapper.createConfigurationContext(configuration!!)

    /**
     * The background tint family covers the view's background drawable only; the value may be
     * null, in which case the caller gets null rather than a default list.
     */
    @JvmStatic
    fun getAutoCompleteBackgroundTintList(appCompatAutoCompleteTextView: AppCompatAutoCompleteTextView): ColorStateList? =
        appCompatAutoCompleteTextView.backgroundTintList

    @JvmStatic
    fun getButtonBackgroundTintList(appCompatButton: AppCompatButton): ColorStateList? = appCompatButton.backgroundTintList

    @JvmStatic
    fun getCheckBoxBackgroundTintList(appCompatCheckBox: AppCompatCheckBox): ColorStateList? = appCompatCheckBox.backgroundTintList

    @JvmStatic
    fun getCheckedTextBackgroundTintList(appCompatCheckedTextView: AppCompatCheckedTextView): ColorStateList? =
        appCompatCheckedTextView.backgroundTintList

    @JvmStatic
    fun getEditTextBackgroundTintList(appCompatEditText: AppCompatEditText): ColorStateList? = appCompatEditText.backgroundTintList

    @JvmStatic
    fun getImageButtonBackgroundTintList(appCompatImageButton: AppCompatImageButton): ColorStateList? =
        appCompatImageButton.backgroundTintList

    @JvmStatic
    fun getImageViewBackgroundTintList(appCompatImageView: AppCompatImageView): ColorStateList? = appCompatImageView.backgroundTintList

    @JvmStatic
    fun getMultiAutoCompleteBackgroundTintList(appCompatMultiAutoCompleteTextView: AppCompatMultiAutoCompleteTextView): ColorStateList? =
        appCompatMultiAutoCompleteTextView.backgroundTintList

    @JvmStatic
    fun getRadioButtonBackgroundTintList(appCompatRadioButton: AppCompatRadioButton): ColorStateList? =
        appCompatRadioButton.backgroundTintList

    @JvmStatic
    fun getSpinnerBackgroundTintList(appCompatSpinner: AppCompatSpinner): ColorStateList? = appCompatSpinner.backgroundTintList

    /**
     * Tint modes pair with the tint lists and say how the tint colour is blended, for example
     * PorterDuff.Mode.SRC_IN; null is passed back as is.
     */
    @JvmStatic
    fun getAutoCompleteBackgroundTintMode(appCompatAutoCompleteTextView: AppCompatAutoCompleteTextView): PorterDuff.Mode? =
        appCompatAutoCompleteTextView.backgroundTintMode

    /**
     * Compound drawable tint applies to the drawables drawn beside the text (start, top, end,
     * bottom), separately from the background tint read by the neighbouring getters.
     */
    @JvmStatic
    fun getButtonCompoundDrawableTintMode(appCompatButton: AppCompatButton): PorterDuff.Mode? = appCompatButton.compoundDrawableTintMode

    @JvmStatic
    fun getCheckBoxCompoundDrawableTintMode(appCompatCheckBox: AppCompatCheckBox): PorterDuff.Mode? =
        appCompatCheckBox.compoundDrawableTintMode

    @JvmStatic
    fun getCheckedTextCompoundDrawableTintMode(appCompatCheckedTextView: AppCompatCheckedTextView): PorterDuff.Mode? =
        appCompatCheckedTextView.compoundDrawableTintMode

    @JvmStatic
    fun getEditTextBackgroundTintMode(appCompatEditText: AppCompatEditText): PorterDuff.Mode? = appCompatEditText.backgroundTintMode

    @JvmStatic
    fun getImageButtonBackgroundTintMode(appCompatImageButton: AppCompatImageButton): PorterDuff.Mode? =
        appCompatImageButton.backgroundTintMode

    @JvmStatic
    fun getImageViewBackgroundTintMode(appCompatImageView: AppCompatImageView): PorterDuff.Mode? = appCompatImageView.backgroundTintMode

    @JvmStatic
    fun getMultiAutoCompleteBackgroundTintMode(appCompatMultiAutoCompleteTextView: AppCompatMultiAutoCompleteTextView): PorterDuff.Mode? =
        appCompatMultiAutoCompleteTextView.backgroundTintMode

    @JvmStatic
    fun getRadioButtonCompoundDrawableTintMode(appCompatRadioButton: AppCompatRadioButton): PorterDuff.Mode? =
        appCompatRadioButton.compoundDrawableTintMode

    @JvmStatic
    fun getSpinnerBackgroundTintMode(appCompatSpinner: AppCompatSpinner): PorterDuff.Mode? = appCompatSpinner.backgroundTintMode

    /**
     * Reads the dispatcher through the Dialog property; callers register back callbacks on the
     * returned object, so a null result leaves nothing to register on.
     */
    @JvmStatic
    fun getDialogBackInvokedDispatcher(componentDialog: ComponentDialog): OnBackInvokedDispatcher? =
        componentDialog.onBackInvokedDispatcher

    /**
     * Writes straight into the passed Configuration, so if that object is shared, every holder
     * sees the new density; copy it first when only a derived context should change.
     */
    @JvmStatic
    fun setDensityDpi(configuration: Configuration, densityDpi: Int) {
        configuration.densityDpi = densityDpi
    }

    /**
     * True only once the view has been through at least one layout pass since it was last
     * attached, so measured sizes read before that are not reliable.
     */
    @JvmStatic
    fun isActionBarContainerLaidOut(actionBarContainer: ActionBarContainer): Boolean = actionBarContainer.isLaidOut

    /**
     * Returns one of the View TEXT_ALIGNMENT constants as stored on the spinner, paired with the
     * text direction read above.
     */
    @JvmStatic
    fun getSpinnerTextAlignment(appCompatSpinner: AppCompatSpinner): Int = appCompatSpinner.textAlignment

    /**
     * Like the compound drawable tint mode getters, this reads the tint for the drawables beside
     * the text, not the background.
     */
    @JvmStatic
    fun getAutoCompleteCompoundDrawableTintList(appCompatAutoCompleteTextView: AppCompatAutoCompleteTextView): ColorStateList? =
        appCompatAutoCompleteTextView.compoundDrawableTintList

    @JvmStatic
    fun getButtonCompoundDrawableTintList(appCompatButton: AppCompatButton): ColorStateList? = appCompatButton.compoundDrawableTintList

    /**
     * Button tint on a check box or radio button colours the check glyph itself, distinct from
     * both its background and its compound drawables.
     */
    @JvmStatic
    fun getCheckBoxButtonTintList(appCompatCheckBox: AppCompatCheckBox): ColorStateList? = appCompatCheckBox.buttonTintList

    /**
     * Check mark tint applies to the mark drawn by the checked text view, which is a separate
     * drawable from the button tint of check boxes.
     */
    @JvmStatic
    fun getCheckedTextCheckMarkTintList(appCompatCheckedTextView: AppCompatCheckedTextView): ColorStateList? =
        appCompatCheckedTextView.checkMarkTintList

    @JvmStatic
    fun getEditTextCompoundDrawableTintList(appCompatEditText: AppCompatEditText): ColorStateList? =
        appCompatEditText.compoundDrawableTintList

    /**
     * Image tint applies to the drawable shown in the image view, not to its background, so both
     * getters may return different lists for the same view.
     */
    @JvmStatic
    fun getImageButtonImageTintList(appCompatImageButton: AppCompatImageButton): ColorStateList? = appCompatImageButton.imageTintList

    @JvmStatic
    fun getImageViewImageTintList(appCompatImageView: AppCompatImageView): ColorStateList? = appCompatImageView.imageTintList

    @JvmStatic
    fun getMultiAutoCompleteCompoundDrawableTintList(appCompatMultiAutoCompleteTextView: AppCompatMultiAutoCompleteTextView): ColorStateList? =
        appCompatMultiAutoCompleteTextView.compoundDrawableTintList

    @JvmStatic
    fun getRadioButtonButtonTintList(appCompatRadioButton: AppCompatRadioButton): ColorStateList? = appCompatRadioButton.buttonTintList

    @JvmStatic
    fun getAutoCompleteCompoundDrawableTintMode(appCompatAutoCompleteTextView: AppCompatAutoCompleteTextView): PorterDuff.Mode? =
        appCompatAutoCompleteTextView.compoundDrawableTintMode

    @JvmStatic
    fun getButtonBackgroundTintMode(appCompatButton: AppCompatButton): PorterDuff.Mode? = appCompatButton.backgroundTintMode

    @JvmStatic
    fun getCheckBoxBackgroundTintMode(appCompatCheckBox: AppCompatCheckBox): PorterDuff.Mode? = appCompatCheckBox.backgroundTintMode

    @JvmStatic
    fun getCheckedTextBackgroundTintMode(appCompatCheckedTextView: AppCompatCheckedTextView): PorterDuff.Mode? =
        appCompatCheckedTextView.backgroundTintMode

    @JvmStatic
    fun getEditTextCompoundDrawableTintMode(appCompatEditText: AppCompatEditText): PorterDuff.Mode? =
        appCompatEditText.compoundDrawableTintMode

    @JvmStatic
    fun getImageButtonImageTintMode(appCompatImageButton: AppCompatImageButton): PorterDuff.Mode? = appCompatImageButton.imageTintMode

    @JvmStatic
    fun getImageViewImageTintMode(appCompatImageView: AppCompatImageView): PorterDuff.Mode? = appCompatImageView.imageTintMode

    @JvmStatic
    fun getMultiAutoCompleteCompoundDrawableTintMode(appCompatMultiAutoCompleteTextView: AppCompatMultiAutoCompleteTextView): PorterDuff.Mode? =
        appCompatMultiAutoCompleteTextView.compoundDrawableTintMode

    @JvmStatic
    fun getRadioButtonBackgroundTintMode(appCompatRadioButton: AppCompatRadioButton): PorterDuff.Mode? =
        appCompatRadioButton.backgroundTintMode

    /**
     * colorMode packs the wide-colour-gamut and HDR bits into one Int; this assignment replaces
     * the whole field, so a caller changing one part must merge it with the current value first.
     */
    @JvmStatic
    fun setColorMode(configuration: Configuration, colorMode: Int) {
        configuration.colorMode = colorMode
    }

    @JvmStatic
    fun getCheckBoxCompoundDrawableTintList(appCompatCheckBox: AppCompatCheckBox): ColorStateList? =
        appCompatCheckBox.compoundDrawableTintList

    @JvmStatic
    fun getCheckedTextCompoundDrawableTintList(appCompatCheckedTextView: AppCompatCheckedTextView): ColorStateList? =
        appCompatCheckedTextView.compoundDrawableTintList

    @JvmStatic
    fun getRadioButtonCompoundDrawableTintList(appCompatRadioButton: AppCompatRadioButton): ColorStateList? =
        appCompatRadioButton.compoundDrawableTintList

    /**
     * Returns the blend mode used with the check box button tint above; null is returned
     * unchanged.
     */
    @JvmStatic
    fun getCheckBoxButtonTintMode(appCompatCheckBox: AppCompatCheckBox): PorterDuff.Mode? = appCompatCheckBox.buttonTintMode

    /**
     * Blend mode for the check mark tint; read together with getCheckedTextCheckMarkTintList to
     * rebuild the full tint of the mark.
     */
    @JvmStatic
    fun getCheckedTextCheckMarkTintMode(appCompatCheckedTextView: AppCompatCheckedTextView): PorterDuff.Mode? =
        appCompatCheckedTextView.checkMarkTintMode

    /**
     * Blend mode for the radio button glyph tint, the counterpart of getRadioButtonButtonTintList.
     */
    @JvmStatic
    fun getRadioButtonButtonTintMode(appCompatRadioButton: AppCompatRadioButton): PorterDuff.Mode? = appCompatRadioButton.buttonTintMode
}
