package name.sydalia.think.data.cloud

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import name.sydalia.think.ResultCallback

class ProgressCallback(private val progress: ResultCallback<String>?) : ResultCallback<String> {

  /**
   * Each result is relayed inside a launch on the main thread; a null progress turns this into a no-op.
   */
  override fun onCall(result: String?) {
    GlobalScope.launch(Dispatchers.Main) {
      progress?.onCall(result)
    }
  }
}
