/*
 * Reads and writes note templates as one JSON array in app preferences, rewriting the whole array
 * on every change. Each entry carries an id, name, content and rank. Until anything is stored,
 * load returns the two built-ins with rank 0.
 */
package name.sydalia.think

import name.sydalia.think.entity.NoteTemplate
import org.json.JSONArray
import org.json.JSONObject

/**
 * The note templates, kept as a JSON list in the settings: the built-in ones (ids under 1000)
 * first, then the user's in the order they were arranged.
 */
object TemplateRepository {

    private const val KEY = "noteTemplates"

    private val builtIns = listOf(
        NoteTemplate(1, "日记", "{{date}} {{week}}\n\n"),
        NoteTemplate(2, "会议记录", "{{date}} {{time}}\n主题：\n结论：\n")
    )

    private class Stored(val template: NoteTemplate, val rank: Int)

    private fun load(): List<Stored> {
        // Nothing is written here: the built-ins reach storage with the first store.
        val json = appPrefs().getString(KEY, null) ?: return builtIns.map { Stored(it, 0) }
        val array = JSONArray(json)
        return (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            // optInt gives 0 for an entry without a rank.
            Stored(NoteTemplate(o.getLong("id"), o.getString("name"), o.getString("content")), o.optInt("rank"))
        }
    }

    private fun store(list: List<Stored>) {
        val array = JSONArray()
        list.forEach {
            array.put(JSONObject().put("id", it.template.id).put("name", it.template.name)
                .put("content", it.template.content).put("rank", it.rank))
        }
        appPrefs().edit().putString(KEY, array.toString()).apply()
    }

    fun getAll(): List<NoteTemplate> =
        load().sortedWith(compareBy({ it.template.id >= 1000 }, { it.rank }, { it.template.id })).map { it.template }

    fun getTemplateById(id: Long): NoteTemplate? = load().find { it.template.id == id }?.template

    /** Adds a template under a new id; a name already in use is refused. */
    fun addTemplate(template: NoteTemplate): Boolean {
        val list = load()
        // Names are compared exactly, so names differing only in case or spaces both pass.
        if (list.any { it.template.name == template.name }) return false
        // With only built-ins 1 and 2, the new id is max(1000, 3) = 1000 and the next is 1001. The
        // new rank is one above the highest.
        val id = maxOf(1000L, (list.maxOfOrNull { it.template.id } ?: 0) + 1)
        store(list + Stored(NoteTemplate(id, template.name, template.content), (list.maxOfOrNull { it.rank } ?: 0) + 1))
        return true
    }

    /**
     * The template keeps its rank. An unknown id changes nothing, but the array is still
     * rewritten.
     */
    fun updateTemplate(template: NoteTemplate) =
        store(load().map { if (it.template.id == template.id) Stored(template, it.rank) else it })

    fun delete(id: Long) = store(load().filter { it.template.id != id })

    /** Stores the rank of each template in [order] (id to rank). */
    fun saveOrder(order: Map<Long, Int>) = store(load().map { Stored(it.template, order[it.template.id] ?: it.rank) })
}
