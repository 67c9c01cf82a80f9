/*
 * Helpers that build the form items several host kinds share. Each item is bound to a config
 * through a ValueCallback. input turns a plain setter lambda into such a callback. regionAdvance
 * assembles the advanced section of the bucket hosts.
 */
package name.sydalia.upload.entity.form

import android.text.InputType
import name.sydalia.upload.config.RegionConfig
import name.sydalia.upload.config.TokenConfig

/** The form items that several hosts share. */
object FormUtils {

    /**
     * The password variation masks the token as it is typed.
     */
    fun tokenFormItem(callback: InputFormItem.ValueCallback) = object : InputFormItem("token", callback, "Token") {
        override fun inputParam() = InputParam(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
    }

    /** Plain text without suggestions, for names that must be typed exactly. */
    fun inputSafety() = InputFormItem.InputParam(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)

    fun pathFormItem(callback: InputFormItem.ValueCallback) = InputFormSwitchItem("path", callback, "存储路径")

    fun branchFormItem(callback: InputFormItem.ValueCallback) = InputFormItem("branch", callback, "分支")

    /**
     * The starting value is the repoPath at the moment the callback is made. Later edits write to
     * the same config.
     */
    fun <T : ITokenForm> getRepoPathInputCallback(cfg: TokenConfig<T>) = object : InputFormItem.ValueCallback(cfg.repoPath) {
        override fun setValue(value: String) {
            cfg.repoPath = value
        }
    }

    /** A field bound to one text field of a config. */
    fun input(key: String, hint: String, value: String, write: (String) -> Unit) =
        InputFormItem(key, object : InputFormItem.ValueCallback(value) {
            override fun setValue(value: String) = write(value)
        }, hint)

    /** The advanced items of a bucket host: its own domain, when [withHost], and the image processing options. */
    fun regionAdvance(cfg: RegionConfig<*>, withHost: Boolean) = AdvanceFormContainer().apply {
        // RegionalForm passes true, so its custom domain goes under the advanced items. DomainForm
        // passes false because it asks for the domain among its main fields.
        if (withHost) addItem(input("customHost", "自定义域名", cfg.customHost) { cfg.customHost = it })
        addItem(input("urlOptions", "图片处理参数", cfg.urlOptions) { cfg.urlOptions = it })
    }
}
