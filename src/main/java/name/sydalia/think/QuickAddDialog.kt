/*
 * A dialog fragment that edits a quick phrase's title and content and hands the result to the
 * activity-scoped QuickViewModel. newInstance puts the phrase to edit in the arguments bundle, and
 * a null phrase means adding. On save, a new phrase is posted to addEvent and an edited one to
 * updateEvent.
 */
package name.sydalia.think

import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import name.sydalia.think.entity.XQuick

/** Adds a quick phrase, or edits the one it was given; the result goes to the screen's QuickViewModel. */
class QuickAddDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A missing or null argument means adding. The dialog title and the event chosen on save
        // both switch on this.
        val quick = arguments?.getSerializable(ARG_QUICK) as XQuick?
        val title = EditText(requireContext()).apply { hint = "标题"; setText(quick?.title) }
        val content = EditText(requireContext()).apply { hint = "内容"; setText(quick?.content) }
        val form = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            addView(title)
            addView(content)
        }
        return AlertDialog.Builder(requireContext())
            .setTitle(if (quick == null) "添加快捷短语" else "编辑快捷短语")
            .setView(form)
            .setPositiveButton("保存") { _, _ ->
                if (content.text.isBlank()) return@setPositiveButton ToastUtils.show("内容不能为空")
                // The view model is scoped to the host activity, so the dialog reaches the same
                // instance the screen observes.
                val vm = ViewModelProvider(requireActivity())[QuickViewModel::class.java]
                // Editing changes the passed phrase in place, so its other fields, such as its id
                // and sort, are kept.
                val result = (quick ?: XQuick()).apply {
                    this.title = title.text.toString()
                    this.content = content.text.toString()
                }
                if (quick == null) vm.addEvent.value = result else vm.updateEvent.value = result
            }
            .setNegativeButton("取消", null)
            .create()
    }

    companion object {
        private const val ARG_QUICK = "quick"

        fun newInstance(quick: XQuick?) = QuickAddDialog().apply {
            arguments = Bundle().apply { putSerializable(ARG_QUICK, quick) }
        }
    }
}
