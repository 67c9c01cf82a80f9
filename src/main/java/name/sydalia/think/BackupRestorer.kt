/*
 * Writes and reads the app's backup zips. write reads every note from the database, packs the
 * notes' local files first when asked, then stores the notes as JSON, encrypted with AES-GCM when
 * asked. restore unpacks a zip into the data folder, and importFrom swaps the database's notes for
 * the backup's in one transaction. The backup entry points name a timestamped file and write it to
 * the cache or the local backup folder; for WebDAV they upload it and delete the cache copy.
 * CloudExportService runs those backups on a background coroutine for backup events.
 */
package name.sydalia.think

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import name.sydalia.base.entity.Wrap
import name.sydalia.think.data.cloud.NoteBlockListType
import name.sydalia.think.entity.XBlock
import java.io.File
import java.io.OutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The backup format: a zip holding all notes as one JSON list of XBlock (the entry inBoxData.json, encrypted when
 * asked) and, in a full pack, the notes' local files under their path in the data folder, which the notes then
 * name. A restore puts the files back into the data folder and replaces all notes with the backup's.
 * The calls block: run them off the main thread.
 */
class BackupRestorer(private val context: Context) {

    /** Dates as epoch milliseconds, so that a backup reads the same in every locale. */
    val gson: Gson = GsonBuilder()
        .registerTypeAdapter(Date::class.java, JsonSerializer<Date> { date, _, _ -> JsonPrimitive(date.time) })
        .registerTypeAdapter(Date::class.java, JsonDeserializer { json, _, _ -> Date(json.asLong) })
        .create()

    /**
     * Getters, so each use asks again for the database and the data folder rather than keeping the
     * first answer.
     */
    private val database get() = App.database
    private val dataDir get() = File(StorageManager.getInstance().dataDir())

    /** Writes a backup of all notes to [out]; with [withFiles] the notes' local files go in too. */
    fun write(out: OutputStream, encrypt: Boolean, withFiles: Boolean) {
        val blocks = database.blockDao().everything()
        // Files must be packed before the notes entry: packFiles rewrites each resource's src and
        // the notes' imageJson, and the JSON written next has to carry those entry paths.
        ZipOutputStream(out).use { zip ->
            if (withFiles) packFiles(zip, blocks)
            zip.putNextEntry(ZipEntry(DATA))
            val json = gson.toJson(blocks).toByteArray()
            zip.write(if (encrypt) encrypt(json) else json)
            zip.closeEntry()
        }
    }

    /** Puts each note's local files into the zip, once each, and points the note's resources at their entries. */
    private fun packFiles(zip: ZipOutputStream, blocks: List<XBlock>) {
        val packed = mutableSetOf<String>()
        // The trailing slash stops a sibling folder whose name merely starts the same way from
        // matching, and makes the stripped path relative: /x/data/images/a.png becomes
        // images/a.png.
        val root = dataDir.canonicalPath + "/"
        for (block in blocks) {
            val resources = block.resourceList.takeIf { it.isNotEmpty() } ?: continue
            for (resource in resources) {
                val file = File(resource.getAbsoluteLocalPath()).takeIf { it.isFile } ?: continue
                val path = file.canonicalPath
                // Files outside the data folder go under files/ by bare name, so /sdcard/a.png
                // becomes files/a.png; two outside files named a.png both point at files/a.png,
                // and only the first is packed.
                resource.src = if (path.startsWith(root)) path.removePrefix(root) else "files/${file.name}"
                // A file that several notes share goes into the zip once; the later resources
                // still get the same src.
                if (!packed.add(resource.src)) continue
                zip.putNextEntry(ZipEntry(resource.src))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
            // Nothing here saves this change to the database; it only reaches the JSON written
            // after packing.
            block.imageJson = ResourceJsonConverter.toJson(resources)
        }
    }

    /** A backup of the notes' text in the cache, to be sent elsewhere; null when it could not be made. */
    fun createBackupFile(encrypt: Boolean): File? = runCatching { writeFile(context.cacheDir, encrypt) }.getOrNull()

    /**
     * Same as createBackupFile: any failure gives null instead of throwing.
     */
    fun exportToFile(encrypt: Boolean) = createBackupFile(encrypt)

    /** A new backup of the notes' text in [dir]. */
    private fun writeFile(dir: File, encrypt: Boolean): File {
        // The name has second resolution, so two backups in the same second and folder share a
        // name, and the later overwrites the earlier.
        dir.mkdirs()
        val file = File(dir, "inBox_backup_${stamp()}.zip")
        file.outputStream().use { write(it, encrypt, withFiles = false) }
        return file
    }

    /** Backs the notes' text up into the local backups' folder. */
    fun backupToLocal(encrypt: Boolean): File =
        writeFile(File(StorageManager.getInstance().backupDir()!!), encrypt).also { CloudConfig().setLastBackup(false, System.currentTimeMillis()) }

    /** Backs the notes' text up into the backups' folder of the WebDAV server; returns the file's path there. */
    suspend fun backupToWebDav(encrypt: Boolean): String {
        // Written to the cache first; if the upload throws, the copy stays there and the last
        // WebDAV backup time is not updated.
        val file = writeFile(context.cacheDir, encrypt)
        val path = WebDavCloudService().upload("${AppSettings.cloudPath()}/${file.name}", file)
        file.delete()
        CloudConfig().setLastBackup(true, System.currentTimeMillis())
        return path
    }

    /** Restores from a backup zip, telling [progress] each step. */
    fun restore(file: File, progress: ResultCallback<String>?) {
        progress?.onCall("解压备份文件...")
        // Removes any notes file left by an earlier restore, so a zip without one makes importFrom
        // fail on a missing file instead of importing old notes.
        File(dataDir, DATA).delete()
        ZipUtils.unzip(file.path, dataDir.path)
        progress?.onCall("恢复笔记中...")
        importFrom(File(dataDir, DATA))
    }

    /** Replaces all notes with the ones of an unpacked backup's notes file. */
    fun importFrom(file: File) {
        // Parsing happens before the transaction, so a file that cannot be decrypted or read
        // throws with the database untouched.
        val blocks: List<XBlock> = gson.fromJson(String(decrypt(file.readBytes())), NoteBlockListType().type)
        // Delete and insert share one transaction; if the insert fails, the delete is rolled back
        // and the old notes stay.
        database.runInTransaction {
            database.blockDao().deleteAll()
            database.blockDao().insertAll(blocks)
        }
        // Tag names are reloaded afterwards on IO without waiting, so the suggestions catch up
        // shortly after this returns.
        GlobalScope.launch(Dispatchers.IO) { TagNames.reload() }
    }

    /**
     * The AES key is the 32-byte SHA-256 of KEY, so encrypt and decrypt derive the same key; the
     * 128-bit tag makes doFinal fail on a changed file.
     */
    private fun cipher(mode: Int, iv: ByteArray) = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(mode, SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(KEY.toByteArray()), "AES"), GCMParameterSpec(128, iv))
    }

    private fun encrypt(bytes: ByteArray): ByteArray {
        // A new 12-byte IV for each backup, stored in the clear after MAGIC so that decrypt can
        // read it back.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        // The layout is MAGIC, then the IV, then the ciphertext with its 16-byte tag: 100 bytes of
        // JSON become 9 + 12 + 116 = 137 bytes.
        return MAGIC + iv + cipher(Cipher.ENCRYPT_MODE, iv).doFinal(bytes)
    }

    /** The plain bytes of a notes file, encrypted or not. */
    private fun decrypt(bytes: ByteArray): ByteArray {
        // Files that do not start with MAGIC are taken as plain JSON; copyOf pads a file shorter
        // than MAGIC with zeros, so it fails the check and is returned as is.
        if (!bytes.copyOf(MAGIC.size).contentEquals(MAGIC)) return bytes
        val iv = bytes.copyOfRange(MAGIC.size, MAGIC.size + 12)
        // Decrypts from just past the IV to the end; for the 137-byte example, that is offset 21
        // and length 116.
        return cipher(Cipher.DECRYPT_MODE, iv).doFinal(bytes, MAGIC.size + 12, bytes.size - MAGIC.size - 12)
    }

    companion object {
        const val DATA = "inBoxData.json"
        /**
         * Marks an encrypted notes file; plain JSON from gson starts with [ and never matches it.
         */
        private val MAGIC = "inBoxEnc1".toByteArray()
        private const val KEY = "name.sydalia.think.backup"

        /** The time in a backup's name. */
        fun stamp(): String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())

        /** Copies a picked backup into the cache: its path, or null when it is no backup (holds no notes file). */
        fun getPath(uri: Uri?): String? = runCatching {
            // One fixed cache name, so each pick overwrites the last copy.
            val file = File(App.instance().cacheDir, "copied_zip_file.zip")
            FileHelper.copyUriToFile(uri, file)
            // A file that is no zip makes ZipFile throw, and runCatching turns that into null.
            file.path.takeIf { ZipFile(file).use { it.getEntry(DATA) != null } }
        }.getOrNull()
    }
}

/** Runs the backups asked for by events: the automatic one before a restore, or an export to the cloud. */
class CloudExportService {
    companion object {
        fun post(event: Wrap.BackupEvent) {
            Tracker.track("${event.triggerWay} backup to ${event.location}: ${event.backupReason}")
            GlobalScope.launch(Dispatchers.IO) {
                runCatching {
                    val restorer = BackupRestorer(App.instance())
                    // Only local writes to the local folder; every other location uploads to
                    // WebDAV, and both write the notes unencrypted.
                    if (event.location == BackupLocation.local) restorer.backupToLocal(false) else restorer.backupToWebDav(false)
                }.onFailure { Logger.tag("Backup").error("backup failed", it) }
            }
        }

        /** Backs the notes up to the WebDAV server now. */
        fun startExport() = post(Wrap.eventAutoWeb("导出到云盘"))
    }
}
