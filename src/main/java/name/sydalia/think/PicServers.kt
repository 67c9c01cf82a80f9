/*
 * Announces image-host changes and checks one host's configuration. An incomplete config only
 * opens its form. A complete one is tested by ImageHost.check on the IO dispatcher inside the
 * activity's lifecycle scope, and the result is shown in a toast.
 */
package name.sydalia.think

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.sydalia.upload.ImageHost
import name.sydalia.upload.activity.ServerFormActivity
import name.sydalia.upload.config.AbsConfig

/** The store of the configured image hosts. */
typealias PicServerRegistry = name.sydalia.upload.PicServerSettingsMulti

/** Announces that the image hosts or the one in use changed. */
object ServerEvents {
    /**
     * Receivers must register for exactly this action string, because notifyChanged sends it with
     * no extra data.
     */
    const val ACTION_CHANGED = "name.sydalia.action.picServerChanged"

    fun notifyChanged() = ActionBroadcaster.send(ACTION_CHANGED)
}

/** Checks a host: an incomplete config opens its form; a complete one is tried on the host. */
object ServerCheck {
    fun check(activity: AppCompatActivity, config: AbsConfig<*>) {
        if (!config.hasConfig()) {
            ToastUtils.show("图床配置不完整")
            ServerFormActivity.start(activity, config)
            return
        }
        activity.lifecycleScope.launch {
            // A null error means the host passed. Any other value is appended to the failure
            // toast.
            val error = withContext(Dispatchers.IO) { ImageHost.check(config) }
            ToastUtils.show(if (error == null) "检测通过" else "检测失败:$error")
        }
    }
}
