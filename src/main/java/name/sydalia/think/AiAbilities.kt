/*
 * Defines AI abilities and keeps the user's list as one JSON string in appPrefs. Each edit reads
 * the whole list, changes it and writes it back. Edited commands live under separate keys named by
 * each ability's cmdKey, and the settings screen's model reads the same list.
 */
package name.sydalia.think

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.reflect.TypeToken
import name.sydalia.think.ai.entity.AiAbility
import name.sydalia.think.ai.entity.AiActionType
import java.io.Serializable

/** An AI ability: a command sent to the AI with a note's text, and what is done with the answer. */
interface IAiAbility : Serializable {
    val actionId: Int
    val name: String
    val desc: String
    val aiAction: AiActionType
    val defaultCmd: String
    val key: String
    /** The setting under which an edited command is kept. */
    val cmdKey: String

    /** The command to send: the edited one, else the default. */
    fun getCmdContent(): String
}

/** The command of the AI batch processing, edited from its settings screen. */
class DefaultAiCommand : IAiAbility {
    override val actionId = 0
    override val name = "AI 批处理"
    override val desc = "自定义 AI 批处理命令"
    override val aiAction = AiActionType.CUSTOM
    override val defaultCmd = AiActionType.CUSTOM.defaultCommand
    override val key = "ai_batch"
    override val cmdKey = "ai_batch_cmd"

    override fun getCmdContent(): String = AppSettings.prefs().getString(cmdKey, null) ?: defaultCmd
}

/**
 * The user's AI abilities, kept in order in the settings as one JSON list, and their edited commands.
 * Abilities marked to run by themselves are the pending tasks of a new note.
 */
object AutoTaskQueue {
    private const val KEY = "ai_abilities"
    private val json = JsonHelper()
    private val listType = object : TypeToken<List<AiAbility>>() {}.type

    fun all(): List<AiAbility> =
        appPrefs().getString(KEY, null)?.let { json.fromJson<List<AiAbility>>(it, listType) }.orEmpty().sortedBy { it.sortOrder }

    private fun save(list: List<AiAbility>) = appPrefs().edit().putString(KEY, json.toJson(list)).apply()

    /** Adds the ability at the end of the list. */
    fun add(ability: AiAbility) {
        val list = all()
        // The new ability's sortOrder is the old count: with three stored, it gets 3 and sorts
        // last.
        ability.sortOrder = list.size
        save(list + ability)
    }

    /**
     * Matches by id; an ability whose id is not stored leaves the list unchanged and is not added.
     */
    fun update(ability: AiAbility) = save(all().map { if (it.id == ability.id) ability else it })

    fun delete(id: Long) {
        // first holds the abilities with that id and second holds the rest; the edited commands of
        // the removed abilities are deleted as well.
        val removed = all().partition { it.id == id }
        removed.first.forEach { appPrefs().edit().remove(it.cmdKey).apply() }
        save(removed.second)
    }

    /** Saves the list in its order; each ability carries its index as sortOrder. */
    fun saveSortOrder(list: List<AiAbility>) = save(list)

    /**
     * The tasks for a new note: abilities that are both enabled and set to run by themselves, in
     * sortOrder.
     */
    fun pendingTasks(): List<AiAbility> = all().filter { it.isEnabled && it.autoExecute }

    fun saveCmd(key: String, cmd: String) = appPrefs().edit().putString(key, cmd).apply()
}

/** The same store under the name the AI settings screen uses. */
typealias AutoTaskQueueHolder = AutoTaskQueue

/** The AI abilities shown by the AI settings screen. */
class AiAbilityViewModel : ViewModel() {
    val abilities = MutableLiveData<MutableList<IAiAbility>>()

    fun refresh() {
        // Treats each stored ability as an IAiAbility for the screen's list.
        abilities.value = AutoTaskQueue.all().toMutableList<IAiAbility>()
    }
}
