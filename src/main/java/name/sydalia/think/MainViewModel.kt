package name.sydalia.think

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import name.sydalia.base.entity.Wrap
import name.sydalia.think.entity.XBlock

/** The main screen's model; the quick input and the template editor hand it their results too. */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    val savedBlock = EventChannel<XBlock>()
    val inputContent = EventChannel<String>()
    val patchSelectTagChannel = EventChannel<Wrap.ActionSelectTag>()
    val filterSelectTagChannel = EventChannel<Wrap.ActionSelectTag>()

    /** Runs [onConfirm], the step that sends and then clears the input. */
    fun confirmClear(activity: Activity, onConfirm: () -> Unit) = onConfirm()

    fun onBlockSaved(block: XBlock, activity: Activity) = savedBlock.post(block)

    fun updateBlock(block: XBlock, tags: List<String>) = savedBlock.post(block)

    fun setInputContent(content: String) = inputContent.post(content)
}
