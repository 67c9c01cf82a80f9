/*
 * Acts as a TextWatcher in which only afterTextChanged does anything. It keeps the last launched
 * job so that the next change can cancel it before launching editor.checkCursor again. The
 * lifecycle scope ends those jobs with the screen.
 */
package name.sydalia.think

import android.text.Editable
import android.text.TextWatcher
import androidx.lifecycle.LifecycleCoroutineScope
import io.github.mthli.knife.KnifeText
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Watches the editor's text and, in the screen's scope, reports the cursor state after each change
 * (a change still pending is dropped by the next one).
 */
class TextChangeListener(
    private val editor: KnifeText,
    private val scope: LifecycleCoroutineScope
) : TextWatcher {

    private var job: Job? = null

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        job?.cancel()
        job = scope.launch { editor.checkCursor() }
    }
}
