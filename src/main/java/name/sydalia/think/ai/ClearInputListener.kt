/*
 * Empties the input text of the dialog whose neutral button was pressed.
 */
package name.sydalia.think.ai

import android.view.View
import name.sydalia.think.DialogBuilder

class ClearInputListener : DialogBuilder.NeutralListener {
    override fun onClick(view: View, dialog: DialogBuilder) {
        dialog.setInputText("")
    }

}
