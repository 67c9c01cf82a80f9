/*
 * Base of every host config. It holds generic credential and location slots, a name, a key and an
 * id, all shared by the subclasses. Its edit form is built lazily from its kind and is never
 * stored. equals and hashCode compare the runtime class and the nine stored values, so two configs
 * with the same class and content are equal whatever their forms.
 */
package name.sydalia.upload.config

import java.io.Serializable
import java.util.ArrayList
import name.sydalia.upload.PicServer
import name.sydalia.upload.entity.form.AbsFormItem
import name.sydalia.upload.entity.form.IServerForm

/**
 * One configured image host: its name and key in the host list, and the account, repository or bucket it
 * uploads to. Its edit form, made for its kind, is not saved with it.
 */
abstract class AbsConfig<F : IServerForm> : Serializable {

    /**
     * Transient, so it is skipped by both Java serialization and Gson. After either kind of
     * deserialization it is null until mForm rebuilds it.
     */
    @Transient
    private var form: F? = null

    /**
     * The cast is unchecked. It holds only if the kind's form class matches F.
     */
    @Suppress("UNCHECKED_CAST")
    val mForm: F?
        get() = form ?: (picServer().newForm() as F).also { form = it }

    var secretKey = ""
    var secretValue = ""
    var repoName = ""
    var host = ""
    var repoPassword = ""
    var repoPath = ""

    var serverName = ""
    var serverLocalKey = ""
    var id = 0L

    fun picServer(): PicServer = PicServer.of(this)

    /** Appends the items of the edit form; each writes its edits back into this config. */
    open fun appendItems(list: ArrayList<AbsFormItem>) {}

    /** Whether the config holds all that an upload needs. */
    open fun hasConfig(): Boolean = secretKey.isNotEmpty() && secretValue.isNotEmpty() && repoName.isNotEmpty()

    private fun values() = listOf(secretKey, secretValue, repoName, host, repoPassword, repoPath, serverName, serverLocalKey, id)

    /**
     * The form is left out of the comparison. The id and serverLocalKey set at creation still tell
     * apart two hosts of one kind that have the same credentials.
     */
    override fun equals(other: Any?): Boolean =
        other is AbsConfig<*> && javaClass == other.javaClass && values() == other.values()

    override fun hashCode(): Int = values().hashCode()
}
