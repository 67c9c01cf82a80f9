/*
 * Shows and edits the settings of one box, found by the id passed in the launching Intent. The
 * view model loads the box and publishes it through LiveData; each delivery is stored in `box` and
 * drawn by renderBox. Switch, rename and delete actions change that same XBox in memory, redraw
 * it, then hand it to the view model. The isUpdating flag keeps renderBox's own switch changes
 * from counting as user actions. Default boxes get a disabled switch and no delete button.
 */
package name.sydalia.think.main.top

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.Observer
import name.sydalia.think.AppConstants
import name.sydalia.think.AppDialog
import name.sydalia.think.BaseActivity
import name.sydalia.think.Analytics
import name.sydalia.think.BoxViewModel
import name.sydalia.think.ConfirmDialogBuilder
import name.sydalia.think.DialogView
import name.sydalia.think.InputDialog
import name.sydalia.think.R
import name.sydalia.think.ToastUtil
import name.sydalia.think.entity.XBox

class BoxSettingActivity : BaseActivity<BoxViewModel>() {
    companion object {
        private const val EXTRA_BOX_ID = "extra_box_id"

        /**
         * 打开指定盒子的设置页。
         */
        fun start(context: Context, box: XBox) {
            // Only the id goes into the extra, so the screen always reloads the box through the
            // view model.
            val intent = Intent(context, BoxSettingActivity::class.java)
            intent.putExtra(EXTRA_BOX_ID, box.boxId)
            context.startActivity(intent)
        }
    }

    private lateinit var rowRename: View
    private lateinit var rowHomeVisibility: View
    private lateinit var tvBoxName: TextView
    private lateinit var tvHomeSummary: TextView
    private lateinit var swNotInHome: SwitchCompat
    private lateinit var tvDelete: TextView

    /**
     * Stays null until the first LiveData delivery, so rename and delete taps before then do
     * nothing.
     */
    private var box: XBox? = null

    // 渲染界面时置为 true，避免开关回调被当作用户操作
    private var isUpdating: Boolean = false
    /**
     * Falls back to an empty string when the extra is missing, and that value is still passed to
     * loadBox.
     */
    private var boxId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_box_setting)
        setupToolbar(true, getString(R.string.title_box_setting))

        boxId = intent.getStringExtra(EXTRA_BOX_ID) ?: ""

        bindViews()
        // The observer is registered before the load is requested.
        observeBox()
        currentViewModel()?.loadBox(boxId)
    }

    private fun bindViews() {
        rowRename = findViewById(R.id.rowRename)
        rowHomeVisibility = findViewById(R.id.rowHomeVisibility)
        tvBoxName = findViewById(R.id.tvBoxName)
        tvHomeSummary = findViewById(R.id.tvHomeSummary)
        swNotInHome = findViewById(R.id.swNotInHome)
        tvDelete = findViewById(R.id.tvDelete)

        rowRename.setOnClickListener { box?.let { showRenameDialog(it) } }
        rowHomeVisibility.setOnClickListener {
            // 点击整行也切换开关。
            if (swNotInHome.isEnabled) {
                // Changing isChecked fires the checked-change listener, so the row click reuses
                // the switch's handling.
                swNotInHome.isChecked = !swNotInHome.isChecked
            }
        }
        swNotInHome.setOnCheckedChangeListener { _, isChecked ->
            if (isUpdating) return@setOnCheckedChangeListener
            val b = box ?: return@setOnCheckedChangeListener
            // A checked switch means the box is kept out of the home page, so checked true gives
            // includeInHome false.
            val nextInclude = !isChecked
            b.includeInHome = nextInclude
            // renderBox sets isChecked again; isUpdating makes that nested listener call return at
            // once.
            renderBox(b)
            currentViewModel()?.updateIncludeInHome(b, nextInclude)
            Analytics.logEvent(if (isChecked) "笔记不进入首页" else "笔记进入首页")
        }
        tvDelete.setOnClickListener { box?.let { confirmDelete(it) } }
    }

    private fun observeBox() {
        currentViewModel()?.boxLiveData()?.observe(this, Observer { found ->
            if (found == null) {
                ToastUtil.showRes(R.string.box_not_exist)
                finish()
                return@Observer
            }
            box = found
            renderBox(found)
        })
    }

    private fun renderBox(b: XBox) {
        // CompoundButton calls the listener synchronously inside the isChecked setter, so the flag
        // must wrap the whole render.
        isUpdating = true
        tvBoxName.text = b.name ?: ""
        swNotInHome.isChecked = !b.includeInHome
        if (b.isDefaultBox) {
            swNotInHome.isEnabled = false
            rowHomeVisibility.isEnabled = false
            tvHomeSummary.text = getString(R.string.box_legacy_tip)
            tvDelete.visibility = View.GONE
        } else {
            swNotInHome.isEnabled = true
            rowHomeVisibility.isEnabled = true
            // For example, includeInHome true shows box_home_off_summary and leaves the switch
            // unchecked.
            tvHomeSummary.text = if (b.includeInHome) {
                getString(R.string.box_home_off_summary)
            } else {
                getString(R.string.box_home_on_summary)
            }
            tvDelete.visibility = View.VISIBLE
        }
        isUpdating = false
    }

    private fun confirmDelete(b: XBox) {
        // Repeats the rule that hides the delete button for the default box.
        if (b.isDefaultBox) return
        ConfirmDialogBuilder(this)
            .title(R.string.title_delete_box_confirm)
            .message(getString(R.string.msg_delete_box, b.name))
            .positiveButton(R.string.action_delete) { _, _ ->
                currentViewModel()?.deleteBox(b)
                ToastUtil.showText(getString(R.string.toast_box_deleted, b.name))
                Analytics.logEvent("删除盒子")
                // Closes right after asking the view model to delete, without waiting for a
                // result.
                finish()
            }
            .negativeButton(R.string.action_cancel, null)
            .show()
    }

    private fun showRenameDialog(b: XBox) {
        InputDialog.DialogBuilder(this)
            .titleRes(R.string.title_rename_box)
            .input(b.name)
            .positiveRes(R.string.action_confirm)
            .withNegativeButton()
            .cancelable(false)
            .canceledOnTouchOutside(false)
            .inputListener(object : InputDialog.InputListener {
                override fun onInput(content: String, view: DialogView, dialog: AppDialog) {
                    // A rejected name shows a tip and returns without dismissing, so the dialog
                    // stays open for another try.
                    if (content.contains(AppConstants.tagSymbol())) {
                        view.setTip(R.string.box_no_hash)
                        return
                    }
                    // An 11-character name is rejected, while exactly 10 characters is accepted.
                    if (content.length > 10) {
                        view.setTip(R.string.box_max_length)
                        return
                    }
                    // The shared box object is renamed in place, so the screen shows the new name
                    // before updateBox runs.
                    b.name = content
                    dialog.dismiss()
                    renderBox(b)
                    currentViewModel()?.updateBox(b)
                    Analytics.logEvent("修改盒子名称")
                }
            })
            .show()
    }

}
