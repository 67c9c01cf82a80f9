/*
 * Shows one note full screen by hosting the detail fragment. The note arrives either as a whole
 * block in the intent or as an id that is looked up in the database inside the lifecycle coroutine
 * scope. Either way, openBlockDetail wraps the block as an open-detail action and places the
 * fragment in the container. Loading runs only on first creation, because after recreation the
 * fragment manager restores the fragment itself.
 */
package name.sydalia.think.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import name.sydalia.think.ToastUtils
import name.sydalia.think.DetailFragment
import name.sydalia.think.App
import name.sydalia.think.R
import name.sydalia.think.StatusBarUtils
import name.sydalia.base.entity.Wrap
import name.sydalia.think.entity.XBlock

/**
 * 独立的笔记详情页面
 */
class NoteDetailActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_BLOCK_ID = "extra_block_id"
        private const val EXTRA_BLOCK = "extra_block"

        /**
         * 通过 Block ID 启动详情页
         */
        fun startById(context: Context, blockId: Long) {
            context.startActivity(intentById(context, blockId))
        }

        /**
         * Builds the same intent that startById uses, for callers that need the Intent itself.
         */
        fun intentById(context: Context, blockId: Long): Intent =
            Intent(context, NoteDetailActivity::class.java).apply {
                putExtra(EXTRA_BLOCK_ID, blockId)
            }

        /**
         * 通过 Block 对象启动详情页
         */
        fun startWithBlock(context: Context, block: XBlock) {
            val intent = Intent(context, NoteDetailActivity::class.java).apply {
                // loadAndShowBlock reads this back with getSerializableExtra.
                putExtra(EXTRA_BLOCK, block)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_note_detail)

        StatusBarUtils.setColor(this, resources.getColor(R.color.bg_app_github_new))

        if (savedInstanceState == null) {
            loadAndShowBlock()
        }
    }

    private fun loadAndShowBlock() {
        val block = intent.getSerializableExtra(EXTRA_BLOCK) as? XBlock
        // A missing id reads as 0. A full block takes priority over an id, and with neither, or
        // with an id of 0 or less, the page closes at once.
        val blockId = intent.getLongExtra(EXTRA_BLOCK_ID, 0)

        when {
            block != null -> openBlockDetail(block)
            blockId > 0 -> loadBlockById(blockId)
            else -> finish()
        }
    }

    private fun loadBlockById(id: Long) {
        // The lookup runs in lifecycleScope, so it is cancelled if the activity is destroyed
        // first; a null result shows a not-found toast and closes the page.
        lifecycleScope.launch {
            val repository = App.instance().database().blockDao()
            val block = repository.findById(id)
            if (block != null) {
                openBlockDetail(block)
            } else {
                ToastUtils.show("笔记不存在")
                finish()
            }
        }
    }

    private fun openBlockDetail(block: XBlock) {
        val wrap = Wrap.ActionOpenDetail(block).apply {
            // Tags the detail as opened from the media library.
            openFrom = Wrap.DetailPageFrom.mediaLibrary
        }
        val fragment = DetailFragment.newInstance(wrap)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()
    }
}
