/*
 * Inflates the input panel into a container the screen gives it and keeps the panel's views until
 * the next show. show fills it from the view model's language names and any saved text, selection,
 * side and keyboard state, and sets dimState false; dismiss empties the container and sets it
 * true. The getters let the screen save the panel, and pause and resume carry the keyboard across
 * the screen's own pause.
 */
package dialog

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.RadioButton
import conversation.FaceViewModel
import com.cylerex.master.R
import event.DataWrapper

/**
 * The text input panel, shown inside the conversation's dialog layout over the dim layer: the side
 * typed on (left is the source side), the text, and send, which hands the text to textInput.
 */
class DialogController private constructor() {
    private var container: ViewGroup? = null
    private var viewModel: FaceViewModel? = null
    private var input: EditText? = null
    private var sourceSide: RadioButton? = null
    private var keyboardShown = false

    fun show(activity: Activity, inflater: LayoutInflater, container: ViewGroup, viewModel: FaceViewModel) =
        show(activity, inflater, container, viewModel, "", 0, true, true)

    fun show(
        activity: Activity, inflater: LayoutInflater, container: ViewGroup, viewModel: FaceViewModel,
        text: String, selection: Int, isKeyboardShown: Boolean, isSelectLeft: Boolean,
    ) {
        this.container = container
        this.viewModel = viewModel
        // Clearing first makes a second show replace the panel instead of adding another.
        container.removeAllViews()
        val view = inflater.inflate(R.layout.mol_dialog_input, container, true)
        val input: EditText = view.findViewById(R.id.input_text)
        val source: RadioButton = view.findViewById(R.id.input_source)
        val target: RadioButton = view.findViewById(R.id.input_target)
        this.input = input
        sourceSide = source
        source.text = viewModel.sourceName.value
        target.text = viewModel.targetName.value
        (if (isSelectLeft) source else target).isChecked = true
        input.setText(text)
        // coerceIn keeps a saved selection inside the text, so setSelection does not throw. For
        // example, 12 with a 5-character text becomes 5.
        input.setSelection(selection.coerceIn(0, text.length))
        view.findViewById<View>(R.id.input_send).setOnClickListener { send() }
        viewModel.dimState.value = DataWrapper(false)
        // Without the keyboard the flag is cleared so resume won't raise it.
        if (isKeyboardShown) showKeyboard() else keyboardShown = false
    }

    private fun send() {
        val text = getText().trim()
        // Whitespace-only text sends nothing and leaves the panel open.
        if (text.isEmpty()) return
        val isSource = isSelectLeft()
        // dismiss runs before the event, so the panel and keyboard are gone when textInput's
        // observers run.
        dismiss()
        viewModel?.textInput?.value = DataWrapper(Pair(text, isSource))
    }

    fun isShowing() = (container?.childCount ?: 0) > 0

    fun dismiss() {
        if (!isShowing()) return
        hideKeyboard()
        container?.removeAllViews()
        viewModel?.dimState?.value = DataWrapper(true)
    }

    /** The keyboard goes with the screen and comes back with it. */
    fun pause() {
        // hideKeyboard clears the flag, so it is saved first and restored, letting resume raise
        // the keyboard again.
        val shown = keyboardShown
        hideKeyboard()
        keyboardShown = shown
    }

    fun resume() {
        if (isShowing() && keyboardShown) showKeyboard()
    }

    fun getText() = input?.text?.toString().orEmpty()

    fun getSelection() = input?.selectionStart ?: 0

    fun isKeyboardShown() = keyboardShown

    /**
     * True before any show: the source side is the default.
     */
    fun isSelectLeft() = sourceSide?.isChecked ?: true

    private fun showKeyboard() {
        val input = input ?: return
        input.requestFocus()
        // The flag is set whether or not the input method actually shows the keyboard.
        inputMethods(input.context).showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
        keyboardShown = true
    }

    private fun hideKeyboard() {
        input?.let { inputMethods(it.context).hideSoftInputFromWindow(it.windowToken, 0) }
        keyboardShown = false
    }

    private fun inputMethods(context: Context) =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    companion object {
        fun newInstance() = DialogController()
    }
}
