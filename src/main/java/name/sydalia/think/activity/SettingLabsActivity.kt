/*
 * Hosts a lab settings screen whose preferences trigger one-off maintenance jobs over notes, tags
 * and link records, or open separate tool activities. Each job starts on the main thread, usually
 * with a progress message. It then does its database work in a GlobalScope coroutine on
 * Dispatchers.IO and posts results back to the main thread. Results are handed to small helper
 * objects whose run() is called there. The repositories held as fragment fields are shared by all
 * jobs, and jobs can overlap if the user triggers several in turn.
 */
package name.sydalia.think.activity

import android.content.Intent
import android.os.Bundle
import android.widget.CompoundButton
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.room.withTransaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import name.sydalia.base.pref.XPreferenceUI
import name.sydalia.base.pref.XSwitchUI
import name.sydalia.think.ActionBroadcaster
import name.sydalia.think.App
import name.sydalia.think.AppServices
import name.sydalia.think.AppSettings
import name.sydalia.think.BaseSettingActivity
import name.sydalia.think.BiLinkRepository
import name.sydalia.think.BlockRepository
import name.sydalia.think.BroadcastActions
import name.sydalia.think.CloudConfig
import name.sydalia.think.CloudSettings
import name.sydalia.think.CompoundButtonListener
import name.sydalia.think.LinkDataRepository
import name.sydalia.think.Logger
import name.sydalia.think.MarkdownUtils
import name.sydalia.think.MaterialDialog
import name.sydalia.think.ProgressTracker
import name.sydalia.think.R
import name.sydalia.think.TagStore
import name.sydalia.think.TagCountRepository
import name.sydalia.think.TagRepository
import name.sydalia.think.entity.BlockLinkRef
import name.sydalia.think.entity.XBlock
import name.sydalia.think.entity.XTag
import java.util.concurrent.CountDownLatch
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref

/**
 * The activity only supplies the title and the fragment; all lab behaviour lives in
 * SettingFragment.
 */
class SettingLabsActivity : BaseSettingActivity<BaseSettingActivity.BasePreferenceFragment>() {

    /**
     * The preference layout comes from getPreferenceXml, and bindPreferences wires each preference
     * to a handler that either starts a background job or launches another activity.
     */
    class SettingFragment : BaseSettingActivity.BasePreferenceFragment() {
        /**
         * These data sources are read from the App singleton as field initializers, so they exist
         * as soon as the fragment object is constructed, before onCreate.
         */
        private val tagDao: TagRepository = App.getInstance().tagDao()
        private val tagRefDao: TagCountRepository = App.getInstance().tagRefDao()
        private val blockRepo: BlockRepository = App.getInstance().blockDao()
        private val blockLinkRepo: BiLinkRepository = BiLinkRepository()
        private val settingsStore: CloudConfig = CloudConfig()
        private val labsConfig: CloudSettings = CloudSettings()
        private val tagRefRepo: TagCountRepository = App.getInstance().tagRefDao()
        private val progressTracker: ProgressTracker = ProgressTracker()
        private val tagSyncService: TagStore = TagStore()

        /**
         * Lookups are lazy so they run on first use, after the preference hierarchy is in place;
         * the !! makes a missing key throw at that first access.
         */
        private val fixTagBlockPref: XPreferenceUI by lazy {
            findPreference<XPreferenceUI>("fixTagBlock")!!
        }

        private val fixBlockLinkRefPref: XPreferenceUI by lazy {
            findPreference<XPreferenceUI>("fixBlockLinkRef")!!
        }

        private val findDuplicateNotePref: XPreferenceUI by lazy {
            findPreference<XPreferenceUI>("findDuplicateNote")!!
        }

        /**
         * Unlike the others, this preference is nullable and used with ?., so the XML may leave
         * out the "fixBiLink" key without breaking bindPreferences.
         */
        private val fixBiLinkPref: XPreferenceUI? by lazy {
            findPreference<XPreferenceUI>("fixBiLink")
        }

        private val switchPref: XSwitchUI by lazy {
            findPreference<XSwitchUI>(CloudSettings.Keys.labSwitchKey())!!
        }

        private val logTag = "SettingLabsActivity"

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Posting to the handler defers runDeferredInit until after onCreate has returned, on
            // a later turn of the message loop.
            handler.post {
                runDeferredInit()
            }
        }

        override fun bindPreferences() {
            fixTagBlockPref.setOnPreferenceClickListener(this::onRescanClick)
            fixBlockLinkRefPref.setOnPreferenceClickListener(this::onFixDuplicateClick)
            findDuplicateNotePref.setOnPreferenceClickListener(this::onFindDuplicateClick)
            fixBiLinkPref?.setOnPreferenceClickListener(this::onFixBiLinkClick)

            switchPref.setOnCheckedChangeListener(object : CompoundButtonListener {
                // The notice dialog appears only when the switch is turned on; it warns that the
                // feature suits plain-text notes only, not rich styles such as bold or highlight.
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean): Boolean {
                    if (isChecked) {
                        val context = requireContext()
                        MaterialDialog.Builder(context)
                            .title("提示")
                            .message("改功能仅适用于纯文本笔记，不支持包含富文本样式的笔记，比如加粗、高亮等效果。")
                            .build()
                            .show()
                    }
                    // The settings-change event is broadcast for both on and off, and returning
                    // true lets the change go through.
                    ActionBroadcaster.sendEvent(AppSettings.changeEvent())
                    return true
                }
            })
        }

        override fun getPreferenceXml(): Int = R.xml.setting_lab

        /**
         * Every click handler returns true so the preference click counts as handled.
         */
        private fun onRescanClick(preference: Preference): Boolean {
            scanNoteList()
            return true
        }

        private fun onFixDuplicateClick(preference: Preference): Boolean {
            fixDuplicateBlockLinkRef()
            return true
        }

        private fun onFindDuplicateClick(preference: Preference): Boolean {
            startActivity(Intent(requireContext(), DuplicateNoteActivity::class.java))
            return true
        }

        private fun onFixBiLinkClick(preference: Preference): Boolean {
            startActivity(Intent(requireContext(), FixBiLinkActivity::class.java))
            return true
        }

        private fun runDeferredInit() {
        }

        private fun fixContentLink() {
            showProgress("操作中...")
            var count = 0
            // 重新计算所有笔记的 hasLink 标记，统计发生变化的笔记数量
            GlobalScope.launch(Dispatchers.IO) {
                blockRepo.getAllBlocks().forEach { block ->
                    val old = block.hasLink
                    // A block counts as linked if its content has a web link or an inner link;
                    // null content is checked as an empty string.
                    val newHasLink = MarkdownUtils.containsWebLink(block.content ?: "") || MarkdownUtils.containsInnerLink(block.content ?: "")
                    block.hasLink = newHasLink
                    // updateBlockLinks runs for every block, changed or not, while count grows
                    // only when the flag flipped, for example true to false.
                    blockLinkRepo.updateBlockLinks(block, false)
                    if (block.hasLink != old) {
                        count++
                    }
                }
                // This launch sits after the forEach inside the IO coroutine, so the count it
                // reads is the final total.
                GlobalScope.launch(Dispatchers.Main) {
                    fixContentLinkResult(count)
                }
            }
        }

        /**
         * 清理双链引用表中重复的记录，限定条件：blockId + blockLinkId + blockLinkTitle 都完全相同才视为重复
         */
        private fun fixDuplicateBlockLinkRef() {
            showProgress("清理重复关联记录中...")
            GlobalScope.launch(Dispatchers.IO) {
                val blockLinkDao = App.getInstance().blockLinkDao()
                val all = blockLinkDao.getAll()
                val originalCount = all.size

                // 以 blockId+blockLinkId+blockLinkTitle 为唯一标识去重
                val seen = HashSet<String>()
                val uniqueList = mutableListOf<BlockLinkRef>()
                all.forEach { item ->
                    val key = "${item.blockId}_${item.blockLinkId}_${item.blockLinkTitle}"
                    if (seen.add(key)) {
                        uniqueList.add(item)
                    }
                }

                val uniqueCount = uniqueList.size
                // For example, 10 rows containing 3 repeats give uniqueCount 7 and duplicateCount
                // 3.
                val duplicateCount = originalCount - uniqueCount

                // With no duplicates the table is left untouched, but the result is still reported
                // below with a count of zero.
                if (duplicateCount > 0) {
                    // 先清空所有记录，再把去重后的数据写回；同一事务内完成，中途失败则原记录保留
                    App.getInstance().database().withTransaction {
                        blockLinkDao.deleteAll()
                        uniqueList.forEach { item ->
                            blockLinkDao.insert(item)
                        }
                    }

                    Logger.tag(logTag)
                        .log("fixDuplicateBlockLinkRef: 原始记录 $originalCount 条，去重后 $uniqueCount 条，删除重复 $duplicateCount 条")
                }

                // Scoped to this screen: once it is gone there is no context for the dialog.
                lifecycleScope.launch(Dispatchers.Main) {
                    fixDuplicateResult(duplicateCount, originalCount, uniqueCount)
                }
            }
        }

        private fun fixContentLinkResult(count: Int) {
            // The count is wrapped in a Ref.IntRef because the helper takes a mutable holder
            // rather than a plain Int.
            SettingFragmentFixLinkCoroutine(this, Ref.IntRef().apply { element = count }).run()
        }

        private fun fixDuplicateResult(duplicateCount: Int, totalCount: Int, uniqueCount: Int) {
            SettingFragmentDuplicateCoroutine(this, duplicateCount, totalCount, uniqueCount).run()
        }

        private fun extractImageUrls(content: String): List<String> {
            // Matches Markdown image syntax ![alt](url), with lazy groups so several images on one
            // line match separately.
            val regex = Pattern.compile("(?:!\\[(.*?)\\]\\((.*?)\\))")
            val matcher = regex.matcher(content)
            val urlList = mutableListOf<String>()
            while (matcher.find()) {
                val imageUrl = matcher.group()
                // The URL is cut between the first "(" and the first ")" of the match, so
                // "![a](x.png)" yields "x.png".
                urlList.add(imageUrl.substring(imageUrl.indexOf("(") + 1, imageUrl.indexOf(")")))
            }
            return urlList
        }

        /**
         * 重新扫描所有笔记  收集其中包含的标签
         */
        private fun scanNoteList() {
            showProgress("重新解析、关联中...")
            GlobalScope.launch(Dispatchers.IO) {
                // The tag service is reset before any block is parsed.
                tagSyncService.reset()

                val listAll = blockRepo.loadBlocks()
                val totalTags = Ref.IntRef()
                val index = Ref.IntRef()
                listAll.forEach { block ->
                    val tagList = MarkdownUtils.parseTags(block.content ?: "")

                    // saveTags returns the stored tag records for this block; their number feeds
                    // the running total and decides hasTag.
                    val tagDbList = tagSyncService.saveTags(tagList)
                    totalTags.element += tagDbList.size
                    block.hasTag = tagDbList.isNotEmpty()
                    // 1. 缓存标签 数据
                    blockRepo.updateBlock(block)

                    // 2. 缓存标签 关联笔记信息
                    tagSyncService.saveTagRefs(block, tagDbList)

                    Logger.tag(logTag).log("scanNoteList: blockId=${block.blockId}, tags=${tagDbList.size}")

                    // The percentage uses index before it is incremented, so 4 blocks report 0%,
                    // 25%, 50% and 75%, and 100% is never posted by this loop.
                    val progress = String.format("%d%%", (index.element.toFloat() / listAll.size * 100).toInt())
                    // Each block posts its own main-thread progress update, so updates may queue
                    // up while the IO loop keeps running.
                    GlobalScope.launch(Dispatchers.Main) {
                        scanProgress(progress)
                    }
                    index.element++
                }
                // The tag-changed broadcast goes out once, after all blocks are processed and
                // before the result is posted.
                ActionBroadcaster.sendAction(BroadcastActions.tagChangedAction)
                GlobalScope.launch(Dispatchers.Main) {
                    scanNoteResult(listAll, totalTags)
                }
            }
        }

        private fun scanNoteResult(list: List<XBlock>, tagCount: Ref.IntRef) {
            SettingFragmentScanDoneCoroutine(this, list, tagCount).run()
        }

        private fun scanProgress(progress: String) {
            SettingFragmentScanProgressCoroutine(this, progress).run()
        }

        private fun startFetchLinkData() {
            val linkDataRepo = LinkDataRepository()
            showProgress("操作中...")
            var fetchCount = 0
            // 补全网页链接信息为空的数据
            val context = activity
            GlobalScope.launch(Dispatchers.IO) {
                val needFetchList = blockLinkRepo.findBlocksToFetch()
                // The latch is sized to the number of blocks to fetch; await blocks this IO thread
                // until it reaches zero and returns at once for an empty list.
                val latch = CountDownLatch(needFetchList.size)
                needFetchList.forEach { block ->
                    linkDataRepo.fetch(this, block, context)
                }
                latch.await()
                GlobalScope.launch(Dispatchers.Main) {
                    fetchDoneResult(fetchCount)
                }
            }
        }

        private fun fetchDoneResult(count: Int) {
            SettingFragmentFetchDoneCoroutine(this, Ref.IntRef().apply { element = count }).run()
        }

        /**
         * 切换到主线程更新进度提示
         */
        private fun updateProgressSafe(msg: String) {
            // runCatching covers only the launch call; updateProgress itself runs later inside the
            // new coroutine, outside this guard.
            runCatching {
                GlobalScope.launch(Dispatchers.Main) {
                    updateProgress(msg)
                }
            }
        }

        private fun checkAndTip() {
            GlobalScope.launch(Dispatchers.IO) {
                val result = mutableListOf<XTag>()
                App.getInstance().tagDao().getAll().forEach { tag ->
                    // 标签关联的笔记为空
                    val blockList = App.getInstance().tagRefDao().getTagWithBlocks(tag.tagId)?.blockList?.filter { it.isRemoved == false }
                    // A tag is empty only when its non-removed block list exists and is empty; a
                    // null result or null blockList gives null, which is not == true, so such tags
                    // are skipped.
                    if (blockList?.isEmpty() == true) {
                        result.add(tag)
                        Logger.tag(logTag).log("空标签: ${tag.name}")
                    }
                }
                val tipMsg: String
                val btnText: String
                if (result.isNotEmpty()) {
                    val sb = StringBuilder()
                    result.forEach {
                        // Each name is followed by "、", so the list ends with a trailing
                        // separator, for example "a、b、".
                        sb.append(it.name)
                        sb.append("、")
                    }
                    tipMsg = "检查到标签 " + sb + " 下没有任何笔记，是否删除标签?"
                    btnText = "删除"
                } else {
                    tipMsg = "没有检查到空标签"
                    btnText = "知道了"
                }
                // The dialog is posted through lifecycleScope so it is not shown once the
                // fragment's lifecycle has ended; the log line below may run before it.
                lifecycleScope.launch(Dispatchers.Main) {
                    showEmptyTagsTip(tipMsg, btnText, result)
                }
                Logger.tag(logTag).log("空标签 size: ${result.size}")
            }
        }

        private fun showEmptyTagsTip(tipMsg: String, btnText: String, emptyTags: List<XTag>) {
            SettingFragmentTipCoroutine(this, Ref.ObjectRef<String>().apply { element = tipMsg },
                Ref.ObjectRef<String>().apply { element = btnText }, emptyTags).run()
        }

        /**
         * This method is public and runs the deletion helper on Dispatchers.IO, off the main
         * thread.
         */
        fun deleteTags(emptyTags: List<XTag>) {
            GlobalScope.launch(Dispatchers.IO) {
                SettingFragmentDeleteTagsCoroutine(emptyTags).run()
            }
        }

        /**
         * 遍历所有标签及其关联的笔记内容
         */
        private fun scannerTagContent() {
            GlobalScope.launch(Dispatchers.IO) {
                // 查找所有的标签
                val allTags = tagSyncService.getAllTags()
                // For each tag, its block references are loaded and each referenced block is
                // looked up by an id narrowed to Int with toInt().
                allTags.forEach {
                    Logger.tag(logTag).log("scannerTagContent: ${it.name}")
                    val list = App.getInstance().tagRefDao().getTagBlockRefs(it.tagId)
                    list.forEach { ref ->
                        App.getInstance().blockDao().getBlockById(ref.blockId.toInt())?.content
                    }
                }
            }
        }
    }

    override fun getActivityTitle(): String = getString(R.string.title_lab)

    override fun createFragment(): SettingFragment = SettingFragment()

    /**
     * AppServices.refresh() runs after the superclass teardown, each time the lab screen is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        AppServices.refresh()
    }
}
