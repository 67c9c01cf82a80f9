/*
 * Shows the top-level notes as a checklist and merges the ticked ones into the first of them in
 * list order. Each check box adds its note's block id to the shared chosen set or takes it out.
 * merge reads the adapter's data in its current order and builds one combined text from it. It
 * saves that text onto a clone of the first note, marks the other notes removed and closes the
 * activity. The list is loaded in onViewCreated, so until that load finishes merge finds nothing
 * ticked.
 */
package name.sydalia.think

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import name.sydalia.think.entity.XBlock
import name.sydalia.think.entity.clone
import java.util.Date

/**
 * The merge-notes list: the user ticks notes, and merge writes them, oldest first, into the oldest of them
 * (later notes' titles become lines of the text, their resources and tags come along) and moves the others
 * to the recycle bin.
 */
class MergeNoteFragment : Fragment(R.layout.fragment_merge_note) {

    /**
     * Holds ids rather than positions, so a tick stays with its note when rows are rebound or
     * recycled.
     */
    private val chosen = mutableSetOf<Long>()
    private lateinit var adapter: BaseQuickAdapter<XBlock>

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter = object : BaseQuickAdapter<XBlock>(requireContext(), R.layout.item_merge_note) {
            override fun bindItem(holder: BaseViewHolder, item: XBlock, position: Int) {
                val box = holder.getView<CheckBox>(R.id.cbNote)
                box.text = item.title?.takeIf { it.isNotBlank() } ?: item.content
                // The old listener is cleared before isChecked is set. Otherwise a recycled box
                // would fire the previous item's listener and add or drop the wrong id.
                box.setOnCheckedChangeListener(null)
                box.isChecked = item.blockId in chosen
                box.setOnCheckedChangeListener { _, checked -> if (checked) chosen += item.blockId else chosen -= item.blockId }
            }
        }
        view.findViewById<RecyclerView>(R.id.rvNotes).let {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = adapter
        }
        view.findViewById<View>(R.id.btnMerge).setOnClickListener { merge() }
        // Only blocks whose parentId is null, zero or negative are listed; blocks with a positive
        // parentId are left out.
        lifecycleScope.launch { adapter.setList(NoteRepository.queryAllBlocks().filter { (it.parentId ?: 0) <= 0 }) }
    }

    private fun merge() {
        val notes = adapter.data.filter { it.blockId in chosen }
        // With fewer than two ticked notes nothing is written; returning the toast call just ends
        // the method.
        if (notes.size < 2) return ToastUtils.show(R.string.merge_note_choose_two)
        val first = notes.first()
        // Example: the first note's content "A", a second titled "T" with content "B", and an
        // untitled third with "C" give "A\n\nT\nB\n\nC". The first note's own title is not put
        // into the text.
        val content = (listOf(first.content.orEmpty()) + notes.drop(1).map {
            listOfNotNull(it.title?.takeIf(String::isNotBlank), it.content).joinToString("\n")
        }).joinToString("\n\n")
        val merged = first.clone(newContent = content, newUpdated = Date()).apply {
            // The resources of all ticked notes, the first one's included, are combined in note
            // order. The tag and link flags are true if any ticked note had them.
            imageJson = ResourceJsonConverter.toJson(notes.flatMap { it.resourceList })
            hasTag = notes.any { it.hasTag }
            hasLink = notes.any { it.hasLink }
        }
        // The merged note is saved first. The others then go through updateBlock, which writes
        // only their rows, so their tag and link rows and sync marks stay as they were.
        lifecycleScope.launch {
            NoteRepository.saveBlock(merged)
            for (note in notes.drop(1)) {
                note.isRemoved = true
                note.removedAt = Date()
                NoteRepository.updateBlock(note)
            }
            ToastUtils.show(getString(R.string.merge_note_done, notes.size))
            // activity is null once the fragment is detached, in which case nothing is finished.
            activity?.finish()
        }
    }

    companion object {
        fun newInstance() = MergeNoteFragment()
    }
}
