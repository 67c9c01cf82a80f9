/*
 * Lists backup files and restores one of them. The fragment takes DataListViewModel from its
 * DataListActivity, observes its files and message LiveData, and calls load with the local flag
 * from its arguments. The view model does the file or WebDAV work on the IO dispatcher and posts
 * the results back. A tap asks for confirmation, shows a loading state and calls restore; the
 * posted message then hides the loading.
 */
package name.sydalia.think

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.ListFragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import name.sydalia.base.entity.ActionResult
import name.sydalia.think.data.export.DataListActivity
import name.sydalia.think.data.export.DescendingLongComparator
import name.sydalia.think.data.export.FileModifiedComparator
import name.sydalia.think.data.export.ShowMessageAction
import java.io.File
import java.util.Date

/** The backups, in the local backups' folder or in the backups' folder of the WebDAV server, newest first. */
class DataListViewModel : ViewModel() {

    /** The backups' names and times. */
    val files = MutableLiveData<List<Pair<String, Long>>>()
    val message = MutableLiveData<ActionResult>()

    private fun localDir() = File(StorageManager.getInstance().backupDir()!!)

    fun load(local: Boolean) = viewModelScope.launch(Dispatchers.IO) {
        try {
            // Local backups are the regular files of that folder. Remote ones are listed under
            // cloudPath() plus a slash and named by the part of their path after the last slash,
            // so "/inbox/b1.zip" becomes "b1.zip".
            files.postValue(
                if (local) localDir().listFiles().orEmpty().filter { it.isFile }.sortedWith(FileModifiedComparator())
                    .map { it.name to it.lastModified() }
                else WebDavCloudService().listFiles(AppSettings.cloudPath() + "/").sortedWith(DescendingLongComparator())
                    .map { it.path.substringAfterLast('/') to it.lastModified }
            )
        } catch (e: Exception) {
            // A failed listing leaves files unchanged and reports through message, the same
            // channel restore uses; the observer hides the loading and shows the text in either
            // case.
            message.postValue(ActionResult(false, "读取备份列表失败：${e.message}"))
        }
    }

    /** Replaces all notes with the backup's; a WebDAV backup is fetched first. */
    fun restore(local: Boolean, name: String) = viewModelScope.launch(Dispatchers.IO) {
        val result = try {
            // A remote backup is first downloaded into the cache folder under its own name, so
            // BackupRestorer always gets a local file.
            val file = if (local) File(localDir(), name) else File(App.instance().cacheDir, name).also {
                WebDavCloudService().download(AppSettings.cloudPath() + "/" + name, it)
            }
            BackupRestorer(App.instance()).restore(file, null)
            ActionResult(true, "数据已恢复成功")
        } catch (e: Exception) {
            ActionResult(false, "恢复失败：${e.message}")
        }
        // postValue is used because this runs on the IO dispatcher; observers receive the result
        // on the main thread.
        message.postValue(result)
    }
}

/** Lists the backups of DataListViewModel; a tap restores one, after a confirm. */
class DataListFragment : ListFragment() {

    /**
     * A missing argument means local, the same flag key newInstance writes.
     */
    private val local get() = requireArguments().getBoolean("flag", true)
    /**
     * The cast to DataListActivity means this fragment works only inside that activity, and the
     * view model belongs to the activity, not to this fragment.
     */
    private val vm get() = (requireActivity() as DataListActivity).getViewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setEmptyText("还没有备份")
        // Each new list replaces the adapter; row i shows the name and date of files[i], which
        // onListItemClick relies on.
        vm.files.observe(viewLifecycleOwner) { list ->
            listAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1,
                list.map { (name, time) -> name + "\n" + DateUtils.format(Date(time)) })
        }
        vm.message.observe(viewLifecycleOwner) {
            (requireActivity() as BaseActivity2).hideLoading()
            // On success the import, home-refresh and backup actions are broadcast, so receivers
            // of those actions learn that the notes changed.
            if (it.success) {
                ActionBroadcaster.sendAction("name.sydalia.action.import")
                ActionBroadcaster.sendAction("name.sydalia.action.refreshHome")
                ActionBroadcaster.sendAction(AppSettings.getBackupAction())
            }
            ShowMessageAction(it.msg).run()
        }
        vm.load(local)
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        // The position indexes files directly because the adapter was built from that list in the
        // same order.
        val name = vm.files.value!![position].first
        MaterialDialog.DialogBuilder(requireContext())
            .title("还原备份")
            .message("将使用备份 $name 中的笔记覆盖当前的全部笔记，是否继续？")
            .positive(R.string.action_confirm) { _, _ ->
                (requireActivity() as BaseActivity2).showLoading("恢复数据中，请勿退出...", false)
                // The loading shown just before this cannot be cancelled; the message observer
                // hides it when restore posts its result.
                vm.restore(local, name)
            }
            .withCancel()
            .show()
    }

    companion object {
        /**
         * Stores the choice under the same flag key that the local property reads.
         */
        fun newInstance(local: Boolean) = DataListFragment().apply { arguments = Bundle().apply { putBoolean("flag", local) } }
    }
}
