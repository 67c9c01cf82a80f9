/*
 * Restores notes from backups in two ways. restore runs BackupRestorer on the IO dispatcher from a
 * global coroutine. While it runs, it shows progress text on the hosting BaseActivity2 if there is
 * one, and after a success it broadcasts the import and refresh actions. recoveryBlockFromFile
 * parses a JSON list of blocks and saves each one as a new note through NoteBlockMapper.
 */
package name.sydalia.think

import android.app.Activity
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.sydalia.base.entity.ActionResult
import name.sydalia.think.data.cloud.ProgressCallback
import name.sydalia.think.entity.XBlock
import java.lang.reflect.Type
import java.util.Date

/**
 * The notes' backups: a JSON list of notes (as in the backup zip's notes file, see [BackupRestorer]) is added to
 * the notes; a backup zip restores them, replacing all.
 */
class NoteBackup(private val activity: Activity? = null) {

    private val TAG = "NoteBackup"

    /**
     * Taken from a BackupRestorer, so the JSON is read with the same Gson configuration the
     * restorer uses.
     */
    val gson: Gson = BackupRestorer(App.instance()).gson

    /** Replaces all notes with the backup zip's, showing its steps on the screen; then tells the screens. */
    fun restore(file: BackupFile) {
        // With no activity, or one that is not a BaseActivity2, the restore still runs but shows
        // no loading text.
        val screen = activity as? BaseActivity2
        val progress = ProgressCallback(object : ResultCallback<String> {
            override fun onResult(result: String?) {
                screen?.showLoading(result.orEmpty())
            }
        })
        // GlobalScope keeps the restore going if the activity goes away; the Main dispatcher
        // brings the result back to the UI thread.
        GlobalScope.launch(Dispatchers.Main) {
            val restored = withContext(Dispatchers.IO) {
                // runCatching turns any thrown error into a false result and drops the exception.
                // The user then sees the failure toast instead of a crash.
                runCatching { BackupRestorer(App.instance()).restore(file.file, progress) }.isSuccess
            }
            screen?.hideLoading()
            ToastUtils.show(if (restored) "数据已恢复成功" else "恢复失败，请选择正确的备份文件")
            if (restored) {
                // Both broadcasts go out only after a successful restore.
                ActionBroadcaster.send("name.sydalia.action.import")
                ActionBroadcaster.send("name.sydalia.action.refreshHome")
            }
        }
    }

    // Restores notes from a JSON backup file and stores each one.
    suspend fun recoveryBlockFromFile(file: BackupFile?): ActionResult {
      // A null file is treated the same as an empty one: a failure result with only a message set.
      val value = if (file != null) FileUtils.readText(this.activity, file) else null
      val resultStatus = ActionResult()
      if (value.isNullOrEmpty()) {
        resultStatus.msg = "数据为空，请检查文件是否正确"
        Logger.error(resultStatus.msg)
        return resultStatus
      }
      try {
        // TypeToken keeps the List<XBlock> element type that erasure would drop; without it Gson
        // could not know to build XBlock elements.
        val type: Type = object : TypeToken<List<XBlock>>() {}.type
        val xblocks = gson.fromJson<List<XBlock>>(value, type)
        // Blocks are saved one by one; if a save throws partway, earlier blocks stay saved while a
        // failure message is returned.
        for (xblock in xblocks) {
          LogUtil.tag(TAG).debug("recoveryBlockFromFile: ${xblock.content}")
          // Each block passes through NoteBlockMapper first, so it is inserted as a new row under
          // a new noteId. saveBlock also writes its tag and link rows and broadcasts the update.
          NoteRepository.saveBlock(
              NoteBlockMapper.map(
                  xblock
              )
          )
        }
        // For example, a backup holding 12 blocks yields "成功导入 12 条笔记".
        resultStatus.msg = "成功导入 ${xblocks.size} 条笔记"
        resultStatus.isSuccess = true
        return resultStatus
      } catch (e: JsonParseException) {
        // Caught before the general Exception, so malformed JSON gets its own message.
        resultStatus.msg = "数据格式异常，请检查"
        Logger.error(resultStatus.msg + " " + e.message)
        return resultStatus
      } catch (e: Exception) {
        resultStatus.msg = "导入异常，请选择正确的备份文件"
        Logger.error(resultStatus.msg + " " + e.message)
        e.printStackTrace()
        return resultStatus
      }
    }
}

/** A note read from a backup, made ready to be added as a new note. */
object NoteBlockMapper {
    /**
     * Changes the given block in place and returns that same object.
     */
    fun map(block: XBlock): XBlock = block.apply {
        // A blockId of 0 makes saveBlock insert a new row. The fresh noteId keeps the copy apart
        // from the note it was backed up from.
        blockId = 0
        noteId = IdGenerator.next()
        // A missing publish date becomes the time of the import.
        if (published == null) published = Date()
        // hasTag is recomputed from the text instead of being taken from the backup.
        hasTag = MarkdownUtils.parseTags(content).isNotEmpty()
    }

    fun prepareForImport(block: XBlock) = map(block)
}

/**
 * Other names for the same objects; BlockUtils.map and NoteBlockMapper.map are one function.
 */
typealias BlockUtils = NoteBlockMapper
typealias LogUtil = Logger
typealias LogHelper = Logger
