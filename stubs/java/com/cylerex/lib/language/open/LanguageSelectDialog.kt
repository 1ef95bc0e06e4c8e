// Stand-in for the maker's language library (com.cylerex.lib.language): a list dialog of the
// languages offered, whose choice goes to the view model.
package com.cylerex.lib.language.open

import android.app.Activity
import android.app.AlertDialog
import com.cylerex.lib.language.viewModel.LDLanguageViewModel

class LanguageSelectDialog {
    private var dialog: AlertDialog? = null

    fun show(activity: Activity, viewModel: LDLanguageViewModel, isSource: Boolean) {
        val languages = viewModel.languages
        val current = (if (isSource) viewModel.sourceLang else viewModel.targetLang).value
        dialog = AlertDialog.Builder(activity)
            .setSingleChoiceItems(languages.map { it.name }.toTypedArray(), languages.indexOfFirst { it.name == current }) { d, which ->
                if (isSource) viewModel.updateSourceLanguage(languages[which]) else viewModel.updateTargetLanguage(languages[which])
                d.dismiss()
            }
            .show()
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }
}
