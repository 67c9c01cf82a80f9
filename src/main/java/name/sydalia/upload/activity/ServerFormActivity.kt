/*
 * Builds a host's edit screen in code. The screen is a vertical list inside a scroll view: the
 * config's own form items, a usage link for token-based kinds, then a save button. The items write
 * edits straight into the config taken from the intent. save refuses an incomplete config, upserts
 * the config into the host list under its serverLocalKey, signals ServerEvents and closes. start
 * is the entry point, and it is the one that puts the config into the intent.
 */
package name.sydalia.upload.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import name.sydalia.base.BaseActivity
import name.sydalia.think.ServerEvents
import name.sydalia.think.ToastUtils
import name.sydalia.upload.PicServerSettingsMulti
import name.sydalia.upload.config.AbsConfig
import name.sydalia.upload.entity.form.AbsFormItem
import name.sydalia.upload.entity.form.ITokenForm

/** The edit form of one image host; saving keeps the host only once its config is complete. */
class ServerFormActivity : BaseActivity() {

    private lateinit var config: AbsConfig<*>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra must be an AbsConfig, as start puts it. Anything else makes the cast throw.
        config = intent.getSerializableExtra(EXTRA_ENTITY) as AbsConfig<*>
        initToolBar(true, config.serverName)
        val items = ArrayList<AbsFormItem>()
        // Each item's callback writes into this config object. The config therefore holds the
        // edits when save runs.
        config.appendItems(items)
        (config.mForm as? ITokenForm)?.let { items.add(it.linkUsage()) }
        val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        items.forEach { form.addView(it.createView(this)) }
        // The save button is added after all the items, so it sits at the end of the form.
        form.addView(Button(this).apply {
            text = "保存"
            setOnClickListener { save() }
        })
        setContentView(ScrollView(this).apply { addView(form) })
    }

    private fun save() {
        if (!config.hasConfig()) {
            ToastUtils.show("请填写完整的图床配置")
            return
        }
        // The save goes by serverLocalKey, so saving a config again replaces its entry rather than
        // adding another. ServerEvents is notified only after the write.
        PicServerSettingsMulti().save(config)
        ServerEvents.notifyChanged()
        ToastUtils.show("已保存")
        finish()
    }

    companion object {
        private const val EXTRA_ENTITY = "entity"

        fun start(context: Context, config: AbsConfig<*>) =
            context.startActivity(Intent(context, ServerFormActivity::class.java).putExtra(EXTRA_ENTITY, config))
    }
}
