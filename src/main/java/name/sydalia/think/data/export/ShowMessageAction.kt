/*
 * Holds one message and shows it as a toast when run is called.
 */
package name.sydalia.think.data.export

import name.sydalia.think.ToastUtils

class ShowMessageAction(private val msg: String) {

    /**
     * Shows msg directly on the calling thread and launches no coroutine.
     */
    fun run() {
        ToastUtils.show(msg)
    }

}
