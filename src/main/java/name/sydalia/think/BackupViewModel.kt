/*
 * Runs the backup screen's pack and backup requests on an IO coroutine of the view model and
 * reports each outcome through LiveData. attachActivity must come first, since every request uses
 * the BackupRestorer it builds. run catches every failure into an ActionResult and sorts results
 * by whether they carry mData.
 */
package name.sydalia.think

import android.app.Activity
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import androidx.annotation.StringRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import name.sydalia.base.entity.ActionResult
import java.io.File
import java.io.OutputStream

/**
 * The work of the backup screens. A pack tells successData, with the pack's path (or document address) in mData;
 * the backups, and every failure, tell errorData a message. packResult and backupResult are the same under the
 * older screen's names.
 */
class BackupViewModel : ViewModel() {

    val successData = MutableLiveData<ActionResult>()
    val errorData = MutableLiveData<ActionResult>()
    val packResult: LiveData<ActionResult> get() = successData
    @get:JvmName("backupResultData")
    val backupResult: LiveData<ActionResult> get() = errorData

    /**
     * Unset until attachActivity runs; a request made before that throws inside run and comes back
     * as a failed result.
     */
    private lateinit var restorer: BackupRestorer

    /** Takes the screen the work is for: the backups are made with its app's context. */
    fun attachActivity(activity: Activity) {
        restorer = BackupRestorer(activity.applicationContext)
    }

    fun attach(activity: Activity) = attachActivity(activity)

    fun setup(activity: Activity) = attachActivity(activity)

    /** Every result, of the packs (successData) and of the rest (errorData), as it comes. */
    fun getBackupResult(): LiveData<ActionResult> = MediatorLiveData<ActionResult>().apply {
        // Each call builds a new merged LiveData, which only receives values while it is observed.
        addSource(successData) { value = it }
        addSource(errorData) { value = it }
    }

    fun getString(@StringRes id: Int): String = App.instance().getString(id)

    /** Packs all data into a zip in the folder the user chose: a document tree, or a folder's file address. */
    fun setSelectedUri(uri: Uri) = run("打包") {
        // A file URI names a folder to write into; any other URI is taken as a document tree.
        if (uri.scheme == "file") {
            pack(File(uri.path!!))
        } else {
            // Any null here, such as a tree the app cannot create a file in, throws and ends in
            // errorData through run.
            val doc = DocumentFile.fromTreeUri(App.instance(), uri)!!.createFile("application/zip", "inBox_" + BackupRestorer.stamp())!!
            pack(App.instance().contentResolver.openOutputStream(doc.uri)!!, doc.uri.toString())
        }
    }

    /** Packs all data into the Export folder of the data folder. */
    fun packageToLocal() = run("打包") { pack(File(StorageManager.getInstance().dataDir(), "Export")) }

    private fun pack(dir: File): ActionResult {
        dir.mkdirs()
        val file = File(dir, "inBox_${BackupRestorer.stamp()}.zip")
        return pack(file.outputStream(), file.path)
    }

    /**
     * Closes the stream when done, failure included; mData is the pack's path, which sends the
     * result to successData.
     */
    private fun pack(out: OutputStream, path: String): ActionResult {
        out.use { restorer.write(it, encrypt = false, withFiles = true) }
        return ActionResult(true, "打包成功", path)
    }

    fun backupToLocal(isCheck: Boolean) = run("备份") {
        ActionResult(true, "已备份至本地：" + restorer.backupToLocal(isCheck).name)
    }

    fun backupToWebDav(isCheck: Boolean) = run("备份") {
        ActionResult(true, "已备份至 WebDAV：" + restorer.backupToWebDav(isCheck))
    }

    fun backupToCloud(isCheck: Boolean) = backupToWebDav(isCheck)

    fun sendFile(activity: Activity, file: File) = FileOpener.sendFile(activity, file.path)

    fun sendUri(activity: Activity, uri: Uri) = FileOpener.sendUri(activity, uri)

    /**
     * Runs on IO, so results go out with postValue; catching Exception also covers the
     * uninitialized restorer.
     */
    private fun run(what: String, work: suspend () -> ActionResult) = viewModelScope.launch(Dispatchers.IO) {
        val result = try {
            work()
        } catch (e: Exception) {
            // The message is the step's name plus the exception's message, which may be null.
            ActionResult(false, "${what}失败：${e.message}")
        }
        (if (result.mData != null) successData else errorData).postValue(result)
    }
}
