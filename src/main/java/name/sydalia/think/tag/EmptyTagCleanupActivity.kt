/*
 * Lists the tags that have nothing linked to them (skipping the box, all and recycle tags), lets
 * the user choose which to remove, and deletes them after a confirmation dialog. Loading reads all
 * tags and their link counts on the IO dispatcher, then fills the list with every tag preselected.
 * The shared selectedTagIds set drives both each row's check state and the delete button's count,
 * so a toggle updates both. Deleting passes the selected loaded tags to TagStore off the main
 * thread, broadcasts a tag change and closes the screen.
 */
package name.sydalia.think.tag

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.sydalia.think.ActionBroadcaster
import name.sydalia.think.App
import name.sydalia.think.BaseActivity2
import name.sydalia.think.BroadcastActions
import name.sydalia.think.Logger
import name.sydalia.think.MaterialDialog
import name.sydalia.think.R
import name.sydalia.think.TagStore
import name.sydalia.think.TagAdapter
import name.sydalia.think.TagCountRepository
import name.sydalia.think.TagRepository
import name.sydalia.think.ToastUtils
import name.sydalia.think.entity.XTag

class EmptyTagCleanupActivity : BaseActivity2() {

  private lateinit var recyclerView: RecyclerView
  private lateinit var progressBar: ProgressBar
  private lateinit var tvEmpty: TextView
  private lateinit var btnDelete: MaterialButton

  private val tagRepository: TagRepository = App.instance().tagRepository
  private val tagCountRepository: TagCountRepository = App.instance().tagCountRepository
  private val tagDeleter: TagStore = TagStore()

  /**
   * Stays empty until loadEmptyTags finishes, and is not reloaded afterwards.
   */
  private var tags: List<XTag> = emptyList()
  /**
   * Read by the adapter's isSelected lambda on every bind, so changes show up only after the
   * adapter is notified.
   */
  private val selectedTagIds = mutableSetOf<Long>()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_empty_tag_cleanup)

    setupToolbar(true, "清理空标签")
    recyclerView = findViewById(R.id.recycler_view)
    progressBar = findViewById(R.id.progress_bar)
    tvEmpty = findViewById(R.id.tv_empty)
    btnDelete = findViewById(R.id.btn_delete)

    loadEmptyTags()
  }

  private fun loadEmptyTags() {
    showLoading()

    lifecycleScope.launch {
      val emptyTags =
          withContext(Dispatchers.IO) {
            val allTags = tagRepository.getAllTags()

            val tagCounts = tagCountRepository.getTagCounts()
            // If a tagId appears more than once, associate keeps the last count for it.
            val tagCountMap = tagCounts.associate { it.tagId to it.count }
            Logger.tag("TagNormalize").log("loadEmptyTags: 共 ${allTags.size} 个标签,其中 ${tagCountMap.size} 个有有效关联")

            // Built-in tags are never offered; the rest qualify when nothing is linked to them
            allTags.filter { tag ->
              !tag.isBox && !tag.isAll && !tag.isRecycle && (tagCountMap[tag.tagId] ?: 0) == 0
            }
          }

      // Back on the main thread here, because lifecycleScope launches on the main dispatcher, so
      // views and fields can be touched.
      tags = emptyTags
      // Every empty tag starts out selected: with 3 empty tags, the button first shows a count of
      // 3.
      selectedTagIds += emptyTags.map { it.tagId }
      renderState()
    }
  }

  private fun renderState() {
    progressBar.visibility = View.GONE
    if (tags.isEmpty()) {
      tvEmpty.visibility = View.VISIBLE
      recyclerView.visibility = View.GONE
      btnDelete.visibility = View.GONE
    } else {
      recyclerView.visibility = View.VISIBLE
      tvEmpty.visibility = View.GONE
      btnDelete.visibility = View.VISIBLE
      updateDeleteButtonText()
      // Wired only when there is something to delete, because the button stays hidden in the empty
      // state.
      btnDelete.setOnClickListener { showDeleteConfirm() }
      recyclerView.layoutManager = LinearLayoutManager(this)
      recyclerView.adapter =
          TagAdapter(
              tags,
              isSelected = { it in selectedTagIds },
              onToggleSelection = ::toggleSelection
          )
    }
  }

  private fun showLoading() {
    progressBar.visibility = View.VISIBLE
    recyclerView.visibility = View.GONE
    tvEmpty.visibility = View.GONE
    btnDelete.visibility = View.GONE
  }

  private fun toggleSelection(tag: XTag) {
    // When the id was not present, remove returns false, so a single lookup either unselects or
    // selects the tag.
    if (!selectedTagIds.remove(tag.tagId)) {
      selectedTagIds += tag.tagId
    }
    updateDeleteButtonText()
    // Rebinds every row so each checkbox re-reads selectedTagIds.
    recyclerView.adapter?.notifyDataSetChanged()
  }

  private fun updateDeleteButtonText() {
    btnDelete.text = getString(R.string.action_delete_selected, selectedTagIds.size)
  }

  private fun deleteSelectedTags() {
    showLoadingDialog("正在删除...", false)

    lifecycleScope.launch {
      withContext(Dispatchers.IO) {
        // Walks the loaded list rather than the id set, so only tags shown on screen can be
        // deleted, one call each.
        for (tag in tags) {
          if (tag.tagId in selectedTagIds) tagDeleter.deleteTag(tag)
        }
        // Sent only after all the deletions have returned, so listeners see the final state.
        ActionBroadcaster.send(BroadcastActions.tagChangedAction)
      }

      dismissLoadingDialog()
      // The set is not changed during deletion, so this count matches the number of tags passed to
      // deleteTag.
      ToastUtils.show("已删除 ${selectedTagIds.size} 个空标签")
      finish()
    }
  }

  /**
   * Nothing is deleted unless the positive button is pressed; the negative button just closes the
   * dialog.
   */
  private fun showDeleteConfirm() {
    MaterialDialog.DialogBuilder(this)
        .title("确认")
        .message("将删除 ${selectedTagIds.size} 个空标签,确认?")
        .positiveButton("确认") { _, _ ->
          deleteSelectedTags()
        }
        .negativeButton()
        .show()
  }
}
