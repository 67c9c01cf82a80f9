/*
 * Test fixtures that run real servers as child processes on local ports. ServerProcess creates a
 * temp folder and picks a port. start launches the command and blocks until the port accepts
 * connections. Its output goes to a log file named after the folder. close ends the process.
 * Subclasses call start from init, after the base properties are set, so the object is live once
 * constructed. openStorageConfig walks the storage screens to a chosen config screen.
 */
package name.sydalia.think

import android.app.Activity
import android.os.Looper
import name.sydalia.think.data.DataStorageActivity
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files

/** A server process on 127.0.0.1 and a free port, started by a test and ended by close(). */
abstract class ServerProcess(name: String) : AutoCloseable {
    val dir: File = Files.createTempDirectory(name).toFile()
    /**
     * Binding to port 0 lets the OS choose a free port. The socket is closed at once so the child
     * process can bind it.
     */
    val port = ServerSocket(0).use { it.localPort }
    val address = "http://127.0.0.1:$port/"
    private lateinit var process: Process

    protected fun start(vararg command: String) {
        // The log file is created next to the temp folder rather than inside it, so it stays out
        // of the folder being served.
        process = ProcessBuilder(*command).redirectErrorStream(true).redirectOutput(File(dir.parentFile, "${dir.name}.log")).start()
        val end = System.currentTimeMillis() + 60_000
        // Polls every 100 ms until a connection succeeds. It fails fast if the process dies, and
        // gives up after 60 seconds; the message points at the log.
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < end) { "${command[0]} did not start: see ${dir.path}.log" }
            Thread.sleep(100)
        }
    }

    /**
     * Needs start to have run; process is lateinit. Calling close earlier throws.
     */
    override fun close() {
        process.destroy()
        process.waitFor()
    }
}

/** Debian's rclone serving a fresh folder over WebDAV, for user "u" with password "p". */
class WebDavServer : ServerProcess("webdav") {
    init {
        start("rclone", "serve", "webdav", dir.path, "--addr", "127.0.0.1:$port", "--user", "u", "--pass", "p")
    }
}

/** s3proxy (in its own JVM, on the test class path) over a folder, with the bucket "notes" and the keys "ak"/"sk". */
class S3Server : ServerProcess("s3") {
    init {
        // Under the filesystem provider, the bucket is a folder under basedir. The "notes" folder
        // is created ahead of time.
        File(dir, "notes").mkdirs()
        val properties = File(dir.parentFile, "${dir.name}.properties")
        properties.writeText(
            """
            s3proxy.endpoint=http://127.0.0.1:$port
            s3proxy.authorization=aws-v2-or-v4
            s3proxy.identity=ak
            s3proxy.credential=sk
            jclouds.provider=filesystem-nio2
            jclouds.identity=ak
            jclouds.credential=sk
            jclouds.filesystem.basedir=${dir.path}
            """.trimIndent()
        )
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Runs s3proxy in a separate JVM that uses this JVM's binary and class path.
        start(java, "-cp", System.getProperty("java.class.path"), "org.gaul.s3proxy.Main", "--properties", properties.path)
    }
}

/** The config screen of [type] as a user opens it: the storage screen's config row, with that type chosen. */
fun <T : Activity> openStorageConfig(type: CloudStatus): T {
    StorageSettings().putString(StorageSettings.Keys.cloudTypeKey(), type.name)
    val home = home()
    DataStorageActivity.start(home)
    val storage = startedActivity<DataStorageActivity>(home)
    // Draining the main looper lets the storage screen's fragment come up before its row is
    // clicked.
    shadowOf(Looper.getMainLooper()).idle()
    storage.currentFragment()!!.clickRow(StorageSettings.Keys.cloudConfigKey())
    return startedActivity(storage)
}
