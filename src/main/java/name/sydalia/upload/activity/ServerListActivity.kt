/*
 * Shows the stored image-server configurations as a vertical list of radio rows and lets the user
 * select, configure, rename, check, copy, delete or add them. Each change first updates
 * serverListStore, the shared registry or mPicServerSettings, and then calls fillUi, which
 * rebuilds every row from serverListStore. Tapping a row records it in mPicServerSettings and
 * fires ServerEvents.notifyChanged so other screens can react. Each row's overflow button opens a
 * popup whose choices are handled in onClickMenuItem. Subclasses supply appType and may override
 * pickerServerCheck to limit which server kinds the add controller offers.
 */
package name.sydalia.upload.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import name.sydalia.base.AppType
import name.sydalia.base.BaseActivity
import name.sydalia.think.DialogBuilder
import name.sydalia.think.DialogView
import name.sydalia.think.MaterialDialog
import name.sydalia.pic.widget.PicServerRadio
import name.sydalia.think.Browser
import name.sydalia.think.Dimens
import name.sydalia.think.PicServerRegistry
import name.sydalia.think.ServerCheck
import name.sydalia.think.ServerEvents
import name.sydalia.think.Toaster
import name.sydalia.upload.PicServer
import name.sydalia.upload.PicServerSettings
import name.sydalia.upload.PicServerSettingsMulti
import name.sydalia.upload.R
import name.sydalia.upload.config.AbsConfig
import name.sydalia.upload.controller.AddServerController

abstract class ServerListActivity : BaseActivity() {

    /**
     * Holds the row tapped most recently or, after a rebuild, the row whose config equals the
     * current selection.
     */
    private var lastSelect: PicServerRadio? = null

    /**
     * Stays null until onCreateOptionsMenu runs, so code reaches it only through safe calls.
     */
    private var mMenu: Menu? = null

    //用来存储 多渠道
    private val serverListStore = PicServerSettingsMulti()

    /**
     * The controller calls isSelectable for each server kind, and the answer comes from
     * pickerServerCheck, so a subclass decides what can be added.
     */
    private val mAddServerController = AddServerController(this, object : AddServerController.Listener {
        override fun isSelectable(server: PicServer): Boolean {
            return this@ServerListActivity.pickerServerCheck(server)
        }
    })

    abstract fun appType(): AppType

    private val listServerManager = ArrayList<PicServer>()

    private val mPicServerSettings = PicServerSettings()

    /**
     * By default every server kind is accepted.
     */
    open fun pickerServerCheck(server: PicServer): Boolean {
        return true
    }

    /**
     * The popup hands the chosen item id, with the same config, to onClickMenuItem, and the
     * listener returns true to mark the click as handled.
     */
    private fun showPopMenu(context: Context, config: AbsConfig<*>, view: View) {
        val popupMenu = PopupMenu(context, view)
        popupMenu.menuInflater.inflate(R.menu.menu_server_item, popupMenu.menu)

        popupMenu.menu.findItem(R.id.action_config).isVisible = config.picServer().needConfig
        popupMenu.menu.findItem(R.id.action_copy).isVisible = false
        popupMenu.menu.findItem(R.id.action_check).isVisible = false
        popupMenu.menu.findItem(R.id.action_config).isVisible = false
        popupMenu.menu.findItem(R.id.action_rename).isVisible = false

        popupMenu.setOnMenuItemClickListener {
            onClickMenuItem(it.itemId, config)
            true
        }
        popupMenu.show()
    }

    /**
     * Clears the container and adds one row per stored config, so calling it again does not
     * duplicate rows.
     */
    private fun fillUi() {
        val config = mPicServerSettings.currentConfig()
        val list = serverListStore.servers
        if (list.isEmpty()) {
            findViewById<TextView>(R.id.tv_empty).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tv_empty).visibility = View.GONE
        }
        // Posting delays the menu update to a later UI pass. On the first call from onCreate the
        // options menu may not exist yet, and the add item is shown only when the list is empty.
        findViewById<TextView>(R.id.tv_empty).post {
            val item = mMenu?.findItem(R.id.action_add)
            item?.isVisible = list.isEmpty()
        }

        findViewById<LinearLayout>(R.id.ll_server_list).removeAllViews()
        list.forEach {
            val vh = generateServerView(it)
            findViewById<LinearLayout>(R.id.ll_server_list).addView(vh)
            vh.setOnClickListener { _ ->
                mPicServerSettings.select(it)
                ServerEvents.notifyChanged()
                lastSelect = vh
            }
            // Compares the current config with each stored one to find the row that should count
            // as selected.
            if (config == it) {
                lastSelect = vh
            }
            val actionIcon = resources.getDrawable(R.drawable.ic_more)
            vh.setActionIcon(actionIcon)
            // The gear button appears only for server kinds that need configuration.
            vh.setConfigVisible(it.picServer().needConfig)
            vh.setMenuClickListener { view ->
                showPopMenu(this@ServerListActivity, it, view!!)
            }
            vh.setConfigClickListener {
                ServerFormActivity.start(this@ServerListActivity, it)
            }
        }
    }

    init {
        listServerManager.add(PicServer.SMMS)
        listServerManager.add(PicServer.github)
        listServerManager.add(PicServer.lsky)
    }

    private fun generateServerView(config: AbsConfig<*>): PicServerRadio {
        val vh = PicServerRadio(this)
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // Applies a 16dp margin, converted to pixels, on all four sides of the row.
        val padding = Dimens.dp(16f).toInt()
        lp.setMargins(padding, padding, padding, padding)
        vh.layoutParams = lp
        vh.setTitle(config.serverName)
        vh.setDesc(config.picServer().desc)
        return vh
    }


    private fun onClickMenuItem(itemId: Int, config: AbsConfig<*>) {
        if (itemId == R.id.action_config) {
            ServerFormActivity.start(this, config)
        } else if (itemId == R.id.action_rename) {
            showEditDialog(config)
        } else if (itemId == R.id.action_check) {
            ServerCheck.check(this, config)
        } else if (itemId == R.id.action_site) {
            Browser.openUrl(this, config.picServer().site)
        } else if (itemId == R.id.action_copy) {
            // Changes this config object in place. A server named "A" becomes "A-" plus the copy
            // string, and it gets a new id from the current time in milliseconds. It is then
            // saved, shown in the rebuilt list, and opened in the form.
            config.serverLocalKey = config.picServer().configKeyMulti
            config.serverName += "-" + getString(R.string.copy)
            config.id = System.currentTimeMillis()
            serverListStore.save(config)
            fillUi()
            ServerFormActivity.start(this, config)
        } else if (itemId == R.id.action_delete) {
            MaterialDialog.Builder(this)
                .title("确定要删除该图床配置吗?")
                .message("删除后不可恢复")
                .positiveButton(R.string.delete, object : MaterialDialog.ClickListener {
                    override fun onClick(view: View, dialog: MaterialDialog) {
                        // The delete uses serverLocalKey. After the rebuild, clicking the first
                        // row moves the selection to the first remaining config; when none remain,
                        // getChildAt returns null and nothing is clicked.
                        serverListStore.delete(config.serverLocalKey)
                        fillUi()
                        findViewById<LinearLayout>(R.id.ll_server_list).getChildAt(0)?.performClick()
                        Toaster.show("已删除" + config.serverName)
                    }

                })
                .build()
                .show()
        }
    }


    private fun showEditDialog(config: AbsConfig<*>) {
        DialogBuilder.InputBuilder(this)
            .title("编辑图床名称")
            .positiveText(R.string.confirm)
            .prefill(config.serverName)
            .hint("请输入图床名称")
            .onInput(EditConfirmListener(config, this))
            .build().show()
    }

    /**
     * This nested class keeps a reference to the activity so it can reach the activity's private
     * store and fillUi after the dialog confirms.
     */
    class EditConfirmListener(private val config: AbsConfig<*>, private val activity: ServerListActivity) : DialogBuilder.InputCallback {
        override fun onInput(input: String, view: DialogView, dialog: MaterialDialog) {
            // The new name is saved, broadcast and then shown by rebuilding the list.
            config.serverName = input
            activity.serverListStore.save(config)
            ServerEvents.notifyChanged()
            activity.fillUi()
            Toaster.show("已更新")
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_server_list)
        initToolBar(true, getString(R.string.server_list))
        initStatusBar()
        fillUi()
        // Subscribes to the add-server action handled in dispatchAction.
        registerAction("name.sydalia.action.addPicServer")
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_server_list, menu)
        this.mMenu = menu
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_add) {
            mAddServerController.show(appType())
        }
        if (item.itemId == R.id.action_help) {
            Browser.openUrl(this, "https://help.example/inbox/image_server.html")
        }
        // Both handled items still pass through to the base implementation.
        return super.onOptionsItemSelected(item)
    }

    override fun dispatchAction(action: String?, intent: Intent) {
        super.dispatchAction(action, intent)
        if (action == "name.sydalia.action.addPicServer") {
            // The intent must carry an AbsConfig under "entity". A missing or differently typed
            // extra makes this non-null cast throw.
            val config = intent.getSerializableExtra("entity") as AbsConfig<*>

            // The new config goes into the shared registry before the list is rebuilt.
            PicServerRegistry.getShared().save(config)
            fillUi()
        }
    }

    /**
     * Nothing to load here, because onCreate already fills the list.
     */
    override fun initData() {

    }

}
