/*
 * Fills the form from the saved config, if one exists. Both buttons run the same check, which
 * lists the server's root folder in a coroutine. The WebDavCloudService for the check is built
 * from the form, not from the saved settings. Test only reports the outcome. Save, when the check
 * succeeds, stores the config, refreshes sync, notifies listeners and closes the screen.
 */
package name.sydalia.think.data

import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import name.sydalia.base.entity.WebDavCfg
import name.sydalia.think.BaseActivity2
import name.sydalia.think.CloudConfig
import name.sydalia.think.CloudSync
import name.sydalia.think.R
import name.sydalia.think.SyncService
import name.sydalia.think.ToastUtils
import name.sydalia.think.WebDavCloudService

/** The WebDAV server's settings: address, user and password, tried against the server before they are saved. */
class WebDavCfgActivity : BaseActivity2() {

    private lateinit var etAddress: EditText
    private lateinit var etAccount: EditText
    private lateinit var etPassword: EditText
    private lateinit var tvStatus: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initActionBar(true, getString(R.string.data_storage_webdav_config_title))
        setContentView(R.layout.activity_webdav)
        etAddress = findViewById(R.id.etWebDavAddress)
        etAccount = findViewById(R.id.etWebDavAccount)
        etPassword = findViewById(R.id.etWebDavPassword)
        tvStatus = findViewById(R.id.tvWebDavStatus)
        CloudConfig().webDavConfig()?.let {
            etAddress.setText(it.address)
            etAccount.setText(it.account)
            etPassword.setText(it.password)
        }
        findViewById<Button>(R.id.btWebDavTest).setOnClickListener { tryServer(save = false) }
        findViewById<Button>(R.id.btWebDavSave).setOnClickListener { tryServer(save = true) }
    }

    /** Lists the server's folder with the form's config; only when that works is the config saved. */
    private fun tryServer(save: Boolean) {
        val address = etAddress.text.toString().trim()
        // WEB_URL also accepts addresses without a scheme, so the http prefix check rejects those;
        // an invalid address makes no request.
        if (!Patterns.WEB_URL.matcher(address).matches() || !address.startsWith("http")) {
            ToastUtils.show(getString(R.string.webdav_bad_address))
            return
        }
        // The address and user are trimmed, but the password is kept exactly as typed, since
        // spaces can be part of it.
        val cfg = WebDavCfg(address, etAccount.text.toString().trim(), etPassword.text.toString())
        tvStatus.text = getString(R.string.webdav_testing)
        lifecycleScope.launch {
            val error = try {
                // Any exception, such as the IOException for a failed HTTP status, becomes the
                // error text; when it has no message, toString is used.
                WebDavCloudService(cfg).listFiles("")
                null
            } catch (e: Exception) {
                e.message ?: e.toString()
            }
            if (error != null) {
                tvStatus.text = getString(R.string.webdav_failed, error)
                ToastUtils.show(tvStatus.text.toString())
                return@launch
            }
            tvStatus.text = getString(R.string.webdav_ok)
            if (!save) {
                ToastUtils.show(tvStatus.text.toString())
                return@launch
            }
            // Reached only after a successful listing, with save requested.
            CloudConfig().saveWebDavConfig(cfg)
            SyncService.instance().refresh()
            CloudSync.notifyConfigChanged()
            ToastUtils.show(getString(R.string.webdav_saved))
            finish()
        }
    }

    companion object {
        /**
         * Uses the view's context to start the screen.
         */
        fun start(view: View) = view.context.startActivity(Intent(view.context, WebDavCfgActivity::class.java))
    }
}
