/*
 * Offers the configurable host kinds in a dialog. A pick is passed to the listener, which can veto
 * it. If allowed, a new config is created, broadcast and opened for editing. Nothing is saved at
 * this point; that happens only when the form's save button succeeds.
 */
package name.sydalia.upload.controller

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import name.sydalia.base.AppType
import name.sydalia.think.ActionBroadcaster
import name.sydalia.upload.PicServer
import name.sydalia.upload.activity.ServerFormActivity

/**
 * The add-host dialog: lists the kinds of host that can be configured; a kind the listener allows becomes a
 * new host, announced to the host list, and its form opens.
 */
class AddServerController(private val activity: Activity, private val listener: Listener) {

    interface Listener {
        fun isSelectable(server: PicServer): Boolean
    }

    fun show(appType: AppType) {
        // The tapped index `which` refers to this filtered list. Kinds without a config class
        // never show.
        val servers = PicServer.values().filter { it.configClass != null }
        AlertDialog.Builder(activity)
            .setTitle("添加图床")
            .setItems(servers.map { it.desc }.toTypedArray()) { _, which -> add(servers[which]) }
            .show()
    }

    private fun add(server: PicServer) {
        if (!listener.isSelectable(server)) return
        val config = server.newConfig()
        // The broadcast goes out before the form opens. It carries the config under the same
        // "entity" extra name that the form uses.
        ActionBroadcaster.send(Intent("name.sydalia.action.addPicServer").putExtra("entity", config))
        ServerFormActivity.start(activity, config)
    }
}
