/*
 * Drives the Memos settings screen under Robolectric against a local MemosServer, filling the
 * address and token fields and pressing save or test through the fill helper. One test follows a
 * Pro member from the storage screen: Memos is picked as the cloud type, a config is saved, the
 * stored server version is refreshed on resume, and the config is then deleted. The other test
 * checks that a malformed address, a refused token and a plain connection test all leave
 * StorageSettings without a Memos config. The server is stopped after every test.
 */
package name.sydalia.think.data.memos

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonObject
import name.sydalia.think.HttpClients
import name.sydalia.think.MemosServer
import name.sydalia.think.R
import name.sydalia.think.StorageSettings
import name.sydalia.think.CloudStatus
import name.sydalia.think.data.DataStorageActivity
import name.sydalia.think.home
import name.sydalia.think.pick
import name.sydalia.think.signInPro
import name.sydalia.think.startedActivity
import name.sydalia.think.waitUntil
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MemosCfgActivityTest {

    /**
     * JUnit builds a new instance for every test method, so each test gets its own server, and the
     * After hook stops it.
     */
    private val server = MemosServer()

    /** The access token of a new user "lin" on the server. */
    private val token: String by lazy {
        // Registers a user by POSTing JSON and reads accessToken from the JSON reply. The lazy
        // delegate runs this only when a test first reads token, so each instance registers once.
        val body = """{"username":"lin"}""".toRequestBody("application/json".toMediaType())
        HttpClients.client.newCall(Request.Builder().url(server.address + "api/v1/users").post(body).build()).execute()
            .use { com.google.gson.Gson().fromJson(it.body!!.string(), JsonObject::class.java).get("accessToken").asString }
    }

    @After
    fun stop() = server.stop()

    /**
     * Sets both fields and then clicks the given button id, so one helper drives both save and
     * test.
     */
    private fun MemosCfgActivity.fill(address: String, token: String, button: Int) {
        findViewById<TextView>(R.id.etMemosAddress).text = address
        findViewById<TextView>(R.id.etAccessToken).text = token
        findViewById<View>(button).performClick()
    }

    @Test
    fun aProMemberChoosesMemosSignsInAndTheVersionIsRefreshedOnResume() {
        // The test signs in as a Pro member before opening the storage screen, where option 2 of
        // changeCloudType must store CloudStatus.Memos.
        signInPro()
        val home = home()
        DataStorageActivity.start(home)
        val storage = startedActivity<DataStorageActivity>(home)
        // Idling the main looper lets the storage screen attach its fragment before
        // currentFragment is read.
        shadowOf(Looper.getMainLooper()).idle()
        storage.currentFragment()!!.pick("changeCloudType", 2)
        assertEquals(CloudStatus.Memos, StorageSettings().currentType())
        // Runs the work posted on the main looper within 300 ms of simulated time, so the Memos
        // screen has been started before startedActivity looks for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val screen = startedActivity<MemosCfgActivity>(storage)
        // When the screen is opened from the storage flow, the lifecycle switch is visible. The
        // second test expects it GONE when the screen is built directly.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.swLifecycle).visibility)

        // The address is given without its trailing slash, yet the saved config below equals
        // server.address, so saving adds the slash back.
        screen.fill(server.address.trimEnd('/'), token, R.id.btnSaveMemos)
        // Saving runs asynchronously, so waitUntil polls until the screen finishes, which marks a
        // completed save.
        waitUntil { screen.isFinishing }
        // Besides the address and token, the save stores the user id, account case and server
        // version that the server reports.
        val saved = StorageSettings().getMemosConfig()!!
        assertEquals(listOf(server.address, token, "1", "MEMOS_V2", "0.26.1"),
            listOf(saved.address, saved.accessToken, saved.userId, saved.accountCase, saved.serverVersion))

        // Changing the version the server reports makes the refresh on resume visible, because
        // both the saved config and the version line must pick it up.
        server.version = "0.27.0"
        val again = Robolectric.buildActivity(MemosCfgActivity::class.java).setup()
        assertEquals(token, again.get().findViewById<TextView>(R.id.etAccessToken).text.toString())
        // The token field was prefilled from the saved config. Pausing and resuming the set-up
        // activity then triggers the refresh.
        again.pause().resume()
        waitUntil { StorageSettings().getMemosConfig()!!.serverVersion == "0.27.0" }
        // The version line joins the version and the saved address with a middle dot.
        waitUntil { again.get().findViewById<TextView>(R.id.tvServerVersion).text == "0.27.0 · ${server.address}" }

        // Deleting asks for confirmation. The config is cleared once the latest dialog's positive
        // button is clicked and the looper is idled.
        again.get().findViewById<View>(R.id.btnDeleteMemos).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(StorageSettings().getMemosConfig())
    }

    @Test
    fun aBadAddressOrTokenSavesNothingAndATestOnlyTells() {
        // Built directly rather than through the storage screen.
        val screen = Robolectric.buildActivity(MemosCfgActivity::class.java).setup().get()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.swLifecycle).visibility)

        // A non-URL address is rejected at once with an error on the address field, so no waiting
        // is needed.
        screen.fill("not an address", token, R.id.btnSaveMemos)
        assertEquals("⚠️ 请输入有效的服务器地址 (如: https://memos.example.com/)",
            screen.findViewById<TextInputLayout>(R.id.tilMemosAddress).error)
        // A wrong token reaches the server, and its 401 shows in a toast.
        screen.fill(server.address, "wrong", R.id.btnSaveMemos)
        waitUntil { ShadowToast.getTextOfLatestToast()?.contains("HTTP 401") == true }
        // The test button toasts success with the user name and account case, yet, as the next
        // assertion checks, writes no config.
        screen.fill(server.address, token, R.id.btnTestMemos)
        waitUntil { ShadowToast.getTextOfLatestToast() == "✅ 连接成功: lin (MEMOS_V2)" }
        assertNull(StorageSettings().getMemosConfig())

        // The doc link starts an ACTION_VIEW intent for a fixed help URL.
        screen.findViewById<View>(R.id.tvViewDoc).performClick()
        val doc = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, doc.action)
        assertEquals("https://docs.example/inbox/memos.html", doc.dataString)
    }
}
