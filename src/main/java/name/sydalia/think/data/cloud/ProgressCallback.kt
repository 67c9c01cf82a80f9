package name.sydalia.think.data.cloud

import name.sydalia.think.CoroutineBuilders
import name.sydalia.think.GlobalScopes
import name.sydalia.think.ResultCallback
import name.sydalia.think.uv0

class ProgressCallback(private val progress: ResultCallback<String>?) : ResultCallback<String> {

  /**
   * Each result is relayed inside a launch on uv0.e(); a null progress turns this into a no-op.
   */
  override fun onCall(result: String?) {
    CoroutineBuilders.launch(GlobalScopes, uv0.e()) {
      progress?.onCall(result)
    }
  }
}
