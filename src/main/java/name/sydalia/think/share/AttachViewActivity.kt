/*
 * Displays one attachment passed in by Intent extras, and leaves the choice of how to present it
 * to the view model. onCreate binds the views, hands the Intent to the view model and then
 * registers the observers. Because LiveData gives its latest value to an observer once that
 * observer becomes active, values set during handleIntent still reach them. Most observers hide
 * scrollContainer and reveal one dedicated view (voice player, image list, PDF or tip), while text
 * only fills tvContent. Menu items and the confirm button call the view model, whose open and send
 * results come back through observers to FileOpener.
 */
package name.sydalia.think.share

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.king.image.imageviewer.RichMediaAdapter
import com.rajat.pdfviewer.PdfRendererView
import name.sydalia.think.Analytics
import name.sydalia.think.AttachViewModel
import name.sydalia.think.BaseActivity
import name.sydalia.think.FileOpener
import name.sydalia.think.FileUtils
import name.sydalia.think.KeyboardUtils
import name.sydalia.think.MaterialDialog
import name.sydalia.think.R
import name.sydalia.think.RichMediaItem
import name.sydalia.think.ViewVisibility
import name.sydalia.think.VoicePlayer
import name.sydalia.think.entity.XBlock
import name.sydalia.think.entity.XResourceInfo

/**
 * 附件查看页面：按附件类型展示文本、PDF、图片或语音，也可交给其他应用打开或发送
 */
class AttachViewActivity : BaseActivity<AttachViewModel>() {
    private lateinit var scrollContainer: View
    private lateinit var tvContent: TextView
    private lateinit var pdfView: PdfRendererView
    private lateinit var flTip: View
    private lateinit var tvTip: TextView
    private lateinit var btConfirm: View
    private lateinit var rvRichMedia: RecyclerView
    private lateinit var flVoiceContainer: ViewGroup

    /**
     * Stays null unless voice info is emitted, so onDestroy calls release only when a player was
     * created.
     */
    private var voicePlayer: VoicePlayer? = null

    companion object {
        /**
         * Always puts "entity", but puts "entity2" only for a non-null block, so a receiver sees
         * the key missing rather than a null value.
         */
        fun start(context: Context, info: XResourceInfo, block: XBlock? = null) {
            val intent = Intent(context, AttachViewActivity::class.java)
            intent.putExtra("entity", info)
            if (block != null) {
                intent.putExtra("entity2", block)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initToolbar(true, "")
        setContentView(R.layout.activity_attach_view)
        scrollContainer = findViewById(R.id.scrollContainer)
        tvContent = findViewById(R.id.tvContent)
        pdfView = findViewById(R.id.pdfView)
        flTip = findViewById(R.id.flTip)
        tvTip = findViewById(R.id.tvTip)
        btConfirm = findViewById(R.id.btConfirm)
        rvRichMedia = findViewById(R.id.rvRichMedia)
        flVoiceContainer = findViewById(R.id.flVoiceContainer)

        // If there is no view model, nothing is loaded and no observers are registered, so the
        // page stays on its layout defaults.
        getViewModel()?.handleIntent(getIntent())
        observeViewModel()
        btConfirm.setOnClickListener(this::onConfirmClick)
    }

    private fun observeViewModel() {
        val viewModel = getViewModel() ?: return

        // Each emission builds a new player that attaches to the container and starts playing at
        // once; the field keeps the latest one so it can be released in onDestroy.
        viewModel.getVoiceInfo().observe(this) {
            ViewVisibility.setVisible(scrollContainer, false)
            ViewVisibility.setVisible(flVoiceContainer, true)

            voicePlayer = VoicePlayer(this).apply {
                attachTo(flVoiceContainer)
                bindVoice(it)
                play()
            }
        }
        viewModel.getShowRichMedia().observe(this) {
            val entity = viewModel.getResourceInfo().value
            ViewVisibility.setVisible(scrollContainer, false)
            ViewVisibility.setVisible(rvRichMedia, true)
            // The adapter gets a single-item list; the id falls back to the current time in
            // milliseconds when resource info is not yet set.
            val list = ArrayList<RichMediaItem>()
            list.add(
                RichMediaItem().apply {
                    id = entity?.id ?: System.currentTimeMillis()
                    localPath = entity?.getImagePathAuto()?.src
                    remotePath = entity?.remoteUrl
                    mimeType = entity?.getMimeType()?.name
                })
            rvRichMedia.adapter = RichMediaAdapter(list)
        }

        viewModel.getOpenFile().observe(this) {
            val entity = viewModel.getResourceInfo().value
            // When there is no entity or its mimeType is null, an empty string is passed, so
            // FileOpener receives no type hint.
            val mimeType: String = entity?.mimeType ?: ""
            FileOpener.openFile(this, it.path, mimeType)
        }
        viewModel.getSendFile().observe(this) {
            val entity = viewModel.getResourceInfo().value
            val mimeType: String = entity?.mimeType ?: ""
            FileOpener.sendFile(this, it.path, mimeType)
        }

        // Unlike the tip-message observer below, this shows the confirm button so the user can
        // open the file with another app.
        viewModel.getUnsupported().observe(this) {
            ViewVisibility.setVisible(scrollContainer, false)
            ViewVisibility.setVisible(flTip, true)
            ViewVisibility.setVisible(btConfirm, true)
        }
        viewModel.getPdfFile().observe(this) {
            ViewVisibility.setVisible(scrollContainer, false)
            ViewVisibility.setVisible(pdfView, true)
            pdfView.initWithFile(it)
        }
        viewModel.getTextContent().observe(this) {
            tvContent.text = it
        }
        // Sets the tip text and hides the confirm button; the unsupported case above shows the
        // same tip area with the button visible.
        viewModel.getTipMessage().observe(this) {
            tvTip.text = it
            ViewVisibility.setVisible(scrollContainer, false)
            ViewVisibility.setVisible(btConfirm, false)
            ViewVisibility.setVisible(flTip, true)
        }
        viewModel.getResourceInfo().observe(this) {
            setToolbarTitle(it.getResourceName())
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_attach, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        voicePlayer?.release()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_open -> {
                getViewModel()?.openWithOtherApp()
                Analytics.onEvent("用其他应用打开1")
            }
            R.id.menu_detail -> {
                showDetailDialog()
                Analytics.onEvent("详情")
            }
            R.id.menu_send -> {
                getViewModel()?.sendToOtherApp()
                Analytics.onEvent("发送到其他软件")
            }
        }
        // Handled items still return the superclass result instead of returning true themselves.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Does the same as the "open" menu item but logs a different analytics event, so the two entry
     * points can be told apart.
     */
    private fun onConfirmClick(view: View) {
        getViewModel()?.openWithOtherApp()
        Analytics.onEvent("用其他应用打开2")
    }

    private fun showDetailDialog() {
        // Requires both the view model and its resource info to be present; otherwise !! throws a
        // NullPointerException.
        val entity = getViewModel()
            ?.getResourceInfo()?.value!!
        val builder = StringBuilder()
        builder.append("名称：${entity.getResourceName()}\n")
        builder.append("路径：${KeyboardUtils.formatPath(entity.src)}\n")
        // The cloud URL and cloud type lines are added only when remoteName is non-empty.
        if (!entity.remoteName.isNullOrEmpty()) {
            builder.append("云端路径：${entity.remoteUrl}\n")
            builder.append("云类型：${entity.remoteName}\n")
        }
        builder.append("大小：${FileUtils.getFileSize(entity.src)}\n")
        builder.append("类型：${entity.mimeType}")
        MaterialDialog.DialogBuilder(this)
            .title("详情")
            .message(builder.toString())
            .cancelable()
            .positiveButton("复制路径", object : MaterialDialog.ClickListener {
                override fun onClick(view: View, dialog: MaterialDialog) {
                    // Copies the local src path, not the remote URL.
                    KeyboardUtils.copyText(this@AttachViewActivity, entity.src)
                    Analytics.onEvent("复制路径")
                }
            })
            .show()
    }
}
