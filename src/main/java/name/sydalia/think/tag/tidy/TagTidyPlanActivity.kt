/*
 * Shows a tag tidy plan for a report that arrives as JSON in the launching intent. The user
 * accepts or rejects each proposed merge, delete and tagging, then runs the plan and can undo it.
 * onCreate binds the views, subscribes renderState to the view model's state, and calls
 * loadReport, which parses the extra and hands it to vm.load. Each emitted state turns on at most
 * one of four layout blocks. On Success the plan is kept and rows are built whose listeners write
 * straight into the plan's mutable fields, so confirmPlan passes that same edited object to
 * vm.execute. Completed broadcasts a tag change and offers undo through a Snackbar.
 */
package name.sydalia.think.tag.tidy

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.gson.GsonBuilder
import kotlinx.coroutines.launch
import name.sydalia.think.ActionBroadcaster
import name.sydalia.think.BaseActivity2
import name.sydalia.think.BroadcastActions
import name.sydalia.think.DeleteItem
import name.sydalia.think.Logger
import name.sydalia.think.MergeGroup
import name.sydalia.think.R
import name.sydalia.think.TagTidyReport
import name.sydalia.think.TagTidyViewModel
import name.sydalia.think.TaggingItem
import name.sydalia.think.TidyPlan
import name.sydalia.think.TidyResult
import name.sydalia.think.ToastUtils
import name.sydalia.think.ai.SettingAIConfigActivity

/**
 * 标签整理预览页:加载整理方案,展示给用户勾选,确认后执行并提供撤销。
 *
 * 用户步骤:
 * 1. loading → 预览(按种类分组 3 个 section);
 * 2. 勾选 / 改 keeper / 勾选新标签;
 * 3. 确认执行 → 二次确认 → 执行;
 * 4. 完成 Snackbar(5 分钟内可撤销)。
 */
class TagTidyPlanActivity : BaseActivity2() {

    private lateinit var vm: TagTidyViewModel
    /**
     * Holds the plan from the latest Success state and is null before one arrives, so confirmPlan
     * does nothing until then. The row bindings mutate this same object, so it always reflects the
     * user's current choices.
     */
    private var plan: TidyPlan? = null

    // state blocks
    private lateinit var layoutLoading: View
    private lateinit var layoutError: View
    private lateinit var layoutExecuting: View
    private lateinit var layoutSuccess: View

    private lateinit var tvErrorMessage: TextView
    private lateinit var btnRetry: MaterialButton

    // preview sections
    private lateinit var sectionMerges: View
    private lateinit var sectionDeletes: View
    private lateinit var sectionTaggings: View
    private lateinit var tvMergesTitle: TextView
    private lateinit var tvDeletesTitle: TextView
    private lateinit var tvTaggingsTitle: TextView
    private lateinit var mergesContainer: LinearLayout
    private lateinit var deletesContainer: LinearLayout
    private lateinit var taggingsContainer: LinearLayout
    /**
     * Shown only when all three plan lists are empty; in that case the confirm button is hidden.
     */
    private lateinit var tvEmpty: View
    private lateinit var btnConfirmAll: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tag_tidy_plan)
        setupToolbar(true, "标签整理预览")
        bindViews()
        // The view model must exist before the observer is registered and before loadReport calls
        // vm.load. Every onCreate runs loadReport again.
        vm = ViewModelProvider(this).get(TagTidyViewModel::class.java)
        vm.state.observe(this) { renderState(it) }
        // showRetryAsBack later replaces this listener with one that finishes the activity.
        btnRetry.setOnClickListener { retry() }
        btnConfirmAll.setOnClickListener { confirmPlan() }
        loadReport()
    }

    private fun bindViews() {
        layoutLoading = findViewById(R.id.layout_loading)
        layoutError = findViewById(R.id.layout_error)
        layoutExecuting = findViewById(R.id.layout_executing)
        layoutSuccess = findViewById(R.id.layout_success)
        tvErrorMessage = findViewById(R.id.tv_error_message)
        btnRetry = findViewById(R.id.btn_retry)
        sectionMerges = findViewById(R.id.section_merges)
        sectionDeletes = findViewById(R.id.section_deletes)
        sectionTaggings = findViewById(R.id.section_taggings)
        tvMergesTitle = findViewById(R.id.tv_merges_title)
        tvDeletesTitle = findViewById(R.id.tv_deletes_title)
        tvTaggingsTitle = findViewById(R.id.tv_taggings_title)
        mergesContainer = findViewById(R.id.merges_container)
        deletesContainer = findViewById(R.id.deletes_container)
        taggingsContainer = findViewById(R.id.taggings_container)
        tvEmpty = findViewById(R.id.tv_empty)
        btnConfirmAll = findViewById(R.id.btn_confirm_all)
    }

    /**
     * Only a report that is present, non-blank and parses reaches vm.load. Any other input shows
     * the error block with the button turned into a back action, and no view model state is
     * involved.
     */
    private fun loadReport() {
        val report = intent.getStringExtra(EXTRA_REPORT_JSON)
        if (report.isNullOrBlank()) {
            tvErrorMessage.text = "进入参数缺失"
            showRetryAsBack()
            return
        }
        // The null check below covers both the caught exception and a null result from Gson.
        val parsed = try {
            GsonBuilder().create().fromJson(report, TagTidyReport::class.java)
        } catch (e: Exception) {
            Logger.get("TagInsight")
                .error("[TagTidy] report 反序列化失败: ${e.message}")
            null
        }
        if (parsed == null) {
            tvErrorMessage.text = "诊断结果解析失败,请回到上一步重试"
            showRetryAsBack()
            return
        }
        vm.load(parsed)
    }

    /**
     * Uses the same ErrorKind test as renderState's button label, so a "去配置" button opens the AI
     * settings instead of reloading. Any other state re-reads the same intent extra.
     */
    private fun retry() {
        val state = vm.state.value
        if (state is TagTidyViewModel.UiState.Error
            && state.kind == TagTidyViewModel.ErrorKind.NO_AI_CONFIG
        ) {
            startActivity(Intent(this, SettingAIConfigActivity::class.java))
            return
        }
        loadReport()
    }

    private fun renderState(state: TagTidyViewModel.UiState) {
        // 空闲状态不改动界面
        if (state is TagTidyViewModel.UiState.Idle) return

        // 默认全隐藏,下面按状态开
        layoutLoading.visibility = View.GONE
        // All four blocks are hidden first so that each state shows at most one of them. Completed
        // and the else branch leave all four hidden.
        layoutError.visibility = View.GONE
        layoutExecuting.visibility = View.GONE
        layoutSuccess.visibility = View.GONE

        when (state) {
            is TagTidyViewModel.UiState.Loading -> {
                layoutLoading.visibility = View.VISIBLE
            }
            is TagTidyViewModel.UiState.Error -> {
                layoutError.visibility = View.VISIBLE
                tvErrorMessage.text = state.message
                btnRetry.text = when (state.kind) {
                    TagTidyViewModel.ErrorKind.NO_AI_CONFIG -> "去配置"
                    else -> "重试"
                }
            }
            is TagTidyViewModel.UiState.Success -> {
                // Cached before rendering so that confirmPlan can read the plan the rows are
                // editing.
                plan = state.plan
                showSuccess(state.plan)
            }
            is TagTidyViewModel.UiState.Executing -> {
                layoutExecuting.visibility = View.VISIBLE
            }
            is TagTidyViewModel.UiState.Completed -> {
                val result = state.result
                Logger.get("TagInsight")
                    .info("[TagTidy] 整理完成 logId=${result.logId}")
                // Announces the tag change through ActionBroadcaster before the undo Snackbar
                // appears.
                ActionBroadcaster.send(BroadcastActions.tagChangedAction)
                showUndoSnackbar(result)
            }
            else -> Unit
        }
    }

    private fun showSuccess(plan: TidyPlan) {
        layoutSuccess.visibility = View.VISIBLE
        val inflater = LayoutInflater.from(this)

        // Each section is visible only when its list is non-empty. For example, with 2 merges, 0
        // deletes and 3 taggings, the merge and tagging sections show and the delete section is
        // hidden, though its title is still set to "(0 个)".
        val hasMerges = plan.merges.isNotEmpty()
        val hasDeletes = plan.deletes.isNotEmpty()
        val hasTaggings = plan.taggings.isNotEmpty()
        val noChanges = !(hasMerges || hasDeletes || hasTaggings)

        sectionMerges.visibility = if (hasMerges) View.VISIBLE else View.GONE
        sectionDeletes.visibility = if (hasDeletes) View.VISIBLE else View.GONE
        sectionTaggings.visibility = if (hasTaggings) View.VISIBLE else View.GONE
        tvEmpty.visibility = if (noChanges) View.VISIBLE else View.GONE
        btnConfirmAll.visibility = if (noChanges) View.GONE else View.VISIBLE

        tvMergesTitle.text = "同义合并 (${plan.merges.size} 组)"
        tvDeletesTitle.text = "僵尸清理 (${plan.deletes.size} 个)"
        tvTaggingsTitle.text = "标签补打 (${plan.taggings.size} 篇)"

        // Each container is cleared before inflating, so a repeated Success replaces rows instead
        // of duplicating them. Rows are inflated without attaching, so they take the container's
        // layout params and are then added explicitly.
        mergesContainer.removeAllViews()
        plan.merges.forEach { merge ->
            val view = inflater.inflate(
                R.layout.item_tidy_merge, mergesContainer, false,
            )
            bindMergeItem(view, merge)
            mergesContainer.addView(view)
        }

        deletesContainer.removeAllViews()
        plan.deletes.forEach { delete ->
            val view = inflater.inflate(
                R.layout.item_tidy_delete, deletesContainer, false,
            )
            bindDeleteItem(view, delete)
            deletesContainer.addView(view)
        }

        taggingsContainer.removeAllViews()
        plan.taggings.forEach { tagging ->
            val view = inflater.inflate(
                R.layout.item_tidy_tagging, taggingsContainer, false,
            )
            bindTaggingItem(view, tagging)
            taggingsContainer.addView(view)
        }
    }

    private fun bindMergeItem(view: View, merge: MergeGroup) {
        val cb = view.findViewById<CheckBox>(R.id.cb_accept)
        val tvKeeper = view.findViewById<TextView>(R.id.tv_keeper)
        val tvVictims = view.findViewById<TextView>(R.id.tv_victims)
        val tvReason = view.findViewById<TextView>(R.id.tv_reason)
        val btnChange = view.findViewById<MaterialButton>(R.id.btn_change_keeper)

        // The checkbox mirrors merge.accepted and writes back to it. Rejected rows are dimmed to
        // half alpha rather than removed.
        cb.isChecked = merge.accepted
        view.alpha = if (merge.accepted) 1f else 0.5f
        cb.setOnCheckedChangeListener { _, isChecked ->
            merge.accepted = isChecked
            view.alpha = if (isChecked) 1f else 0.5f
        }
        tvKeeper.text = "#${merge.keeper}"
        tvVictims.text = merge.victims.joinToString("  ") { "#$it" }
        tvReason.text = merge.reason
        btnChange.setOnClickListener {
            // A pick updates both the model's keeper and the visible label; cancelling the dialog
            // changes neither.
            pickKeeper(merge) { newKeeper ->
                merge.keeper = newKeeper
                tvKeeper.text = "#$newKeeper"
            }
        }
    }

    private fun pickKeeper(merge: MergeGroup, onPicked: (String) -> Unit) {
        // Lists keeper candidates first, then victims, keeping the first occurrence of each
        // duplicate. For example, candidates [a, b] and victims [b, c] give [a, b, c].
        val candidates = (merge.keeperCandidates.toList() + merge.victims).distinct()
        val items = candidates.toTypedArray<CharSequence>()
        // Preselects the current keeper. If the keeper is not in the list, indexOf returns -1,
        // which is coerced to 0, so the first entry is preselected.
        val idx = candidates.indexOf(merge.keeper).coerceAtLeast(0)
        AlertDialog.Builder(this)
            .setTitle("选择 keeper")
            .setSingleChoiceItems(items, idx) { dialog, which ->
                onPicked(candidates[which])
                // A tap applies the choice immediately; no separate OK button is needed.
                dialog.dismiss()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun bindDeleteItem(view: View, item: DeleteItem) {
        val cb = view.findViewById<CheckBox>(R.id.cb_accept)
        val tvTagPath = view.findViewById<TextView>(R.id.tv_tag_path)
        val tvReason = view.findViewById<TextView>(R.id.tv_reason)

        // Delete items use the selected flag rather than accepted, and confirmPlan counts the same
        // field.
        cb.isChecked = item.selected
        view.alpha = if (item.selected) 1f else 0.5f
        cb.setOnCheckedChangeListener { _, isChecked ->
            item.selected = isChecked
            view.alpha = if (isChecked) 1f else 0.5f
        }
        tvTagPath.text = "#${item.tagPath}"
        tvReason.text = item.reason
    }

    private fun bindTaggingItem(view: View, tagging: TaggingItem) {
        val cb = view.findViewById<CheckBox>(R.id.cb_accept)
        val tvBlockTitle = view.findViewById<TextView>(R.id.tv_block_title)
        val tvBlockSnippet = view.findViewById<TextView>(R.id.tv_block_snippet)
        val layoutExistingTags = view.findViewById<View>(R.id.layout_existing_tags)
        val tvExistingTags = view.findViewById<TextView>(R.id.tv_existing_tags)
        val layoutNewTags = view.findViewById<LinearLayout>(R.id.layout_new_tags)
        val tvReason = view.findViewById<TextView>(R.id.tv_reason)

        cb.isChecked = tagging.accepted
        view.alpha = if (tagging.accepted) 1f else 0.5f
        cb.setOnCheckedChangeListener { _, isChecked ->
            tagging.accepted = isChecked
            view.alpha = if (isChecked) 1f else 0.5f
        }

        val title = tagging.title
        // A blank title falls back to the note id, e.g. "笔记 #42".
        tvBlockTitle.text = if (title.isBlank()) "笔记 #${tagging.noteId}" else title
        tvBlockSnippet.text = tagging.snippet

        if (tagging.existingTags.isNotEmpty()) {
            layoutExistingTags.visibility = View.VISIBLE
            tvExistingTags.text = tagging.existingTags.joinToString("  ") { "#$it" }
        } else {
            layoutExistingTags.visibility = View.GONE
        }

        // 新标签:每个 candidate 一个 CheckBox,默认不勾选
        layoutNewTags.removeAllViews()
        // The new-tag checkboxes are rebuilt on every bind and start unchecked. selectedNewTags
        // changes only through their listeners, which add or remove candidate.name.
        if (tagging.newTags.isEmpty()) {
            layoutNewTags.visibility = View.GONE
        } else {
            layoutNewTags.visibility = View.VISIBLE
            tagging.newTags.forEach { candidate ->
                val cb2 = CheckBox(this).apply {
                    // The label shows the candidate name and its count, e.g. "#work  ·  7".
                    text = "#${candidate.name}  ·  ${candidate.count}"
                    isChecked = false
                    setOnCheckedChangeListener { _, isChecked ->
                        if (isChecked) tagging.selectedNewTags.add(candidate.name)
                        else tagging.selectedNewTags.remove(candidate.name)
                    }
                }
                layoutNewTags.addView(cb2)
            }
        }
        tvReason.text = tagging.reason
    }

    private fun confirmPlan() {
        val currentPlan = plan ?: return
        // Counts come from the same flags the row checkboxes write. If every count is zero, a
        // toast is shown and no dialog opens.
        val mergeCount = currentPlan.merges.count { it.accepted }
        val deleteCount = currentPlan.deletes.count { it.selected }
        val taggingCount = currentPlan.taggings.count { it.accepted }
        if (mergeCount == 0 && deleteCount == 0 && taggingCount == 0) {
            ToastUtils.holder.show("没有可执行的项")
            return
        }
        // Only non-zero parts are listed. For example, 2 merges, 0 deletes and 1 tagging give
        // "将执行: 合并 2 组 补打 1 篇" followed by the confirm question.
        val msg = StringBuilder("将执行:")
        if (mergeCount > 0) msg.append(" 合并 $mergeCount 组")
        if (deleteCount > 0) msg.append(" 删除 $deleteCount 个")
        if (taggingCount > 0) msg.append(" 补打 $taggingCount 篇")
        msg.append("\n\n确认继续?")

        // The plan runs only from the positive button, and vm.execute receives the whole plan
        // object with its flags.
        AlertDialog.Builder(this)
            .setTitle("确认整理方案")
            .setMessage(msg.toString())
            .setPositiveButton("执行") { _, _ ->
                vm.execute(currentPlan)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun showUndoSnackbar(result: TidyResult) {
        // Only non-zero counts appear. For example, mergeCount 1, deleteCount 0 and tagCount 4
        // give "整理完成 · 合并 1 · 补打 4".
        val messageBuilder = StringBuilder("整理完成")
        if (result.mergeCount > 0) messageBuilder.append(" · 合并 ${result.mergeCount}")
        if (result.deleteCount > 0) messageBuilder.append(" · 删除 ${result.deleteCount}")
        if (result.tagCount > 0) messageBuilder.append(" · 补打 ${result.tagCount}")
        val msg = messageBuilder.toString()

        // 固定文案,不做倒计时
        val root = findViewById<View>(android.R.id.content)
        // Anchored to the window content view. The custom duration 5 * 60 * 1000 is 300000 ms and
        // matches the fixed text.
        val sb = Snackbar.make(
            root,
            "$msg  ·  5 分钟内可撤销",
            5 * 60 * 1000, // 5 分钟
        )
        sb.setAction("撤销") {
            // The undo call runs in lifecycleScope, so it is cancelled if the activity is
            // destroyed.
            lifecycleScope.launch { vm.undo() }
        }
        sb.show()
    }

    /**
     * Used only for a missing or unreadable intent report. The button is relabelled and its
     * listener replaced with finish, so retry is no longer reachable from this screen.
     */
    private fun showRetryAsBack() {
        layoutLoading.visibility = View.GONE
        layoutError.visibility = View.VISIBLE
        layoutSuccess.visibility = View.GONE
        layoutExecuting.visibility = View.GONE
        btnRetry.text = "返回"
        btnRetry.setOnClickListener { finish() }
    }

    companion object {
        /**
         * The launching intent must carry a serialized TagTidyReport under this key, or loadReport
         * shows the back-only error.
         */
        const val EXTRA_REPORT_JSON: String = "extra_report_json"
    }
}
