/*
 * Fills the WebDAV form against a local WebDavServer and shows that a config is stored only once
 * the server accepts it. A wrong password gives an HTTP 401 toast and an address with nothing
 * listening gives a connection failure; neither saves. The right password saves the config, shows
 * a toast and finishes the screen. The server is closed after each test.
 */
package name.sydalia.think.data

import android.widget.EditText
import name.sydalia.base.entity.WebDavCfg
import name.sydalia.think.CloudConfig
import name.sydalia.think.CloudStatus
import name.sydalia.think.R
import name.sydalia.think.WebDavServer
import name.sydalia.think.openStorageConfig
import name.sydalia.think.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebDavCfgActivityTest {

    private val server = WebDavServer()

    @After
    fun stop() = server.close()

    @Test
    fun aConfigIsSavedOnlyWhenTheServerAcceptsIt() {
        val screen = openStorageConfig<WebDavCfgActivity>(CloudStatus.WebDAV)
        // Fills address, account and password and presses save. The check runs asynchronously, so
        // callers wait for its toast.
        fun fill(address: String, password: String) {
            screen.findViewById<EditText>(R.id.etWebDavAddress).setText(address)
            screen.findViewById<EditText>(R.id.etWebDavAccount).setText("u")
            screen.findViewById<EditText>(R.id.etWebDavPassword).setText(password)
            screen.findViewById<android.view.View>(R.id.btWebDavSave).performClick()
        }

        fill(server.address + "inBox/", "wrong")
        waitUntil { ShadowToast.getTextOfLatestToast()?.contains("HTTP 401") == true }
        // Opening and at once closing a socket on port 0 yields a free local port with nothing
        // listening, so the connection is refused.
        fill("http://127.0.0.1:${java.net.ServerSocket(0).use { it.localPort }}/", "p")
        // The toast count of 2 makes sure this is the second attempt's toast, not the first one
        // still on record.
        waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("连接失败") == true && ShadowToast.shownToastCount() == 2 }
        assertNull(CloudConfig().webDavConfig())

        fill(server.address + "inBox/", "p")
        waitUntil { screen.isFinishing }
        assertEquals(WebDavCfg(server.address + "inBox/", "u", "p"), CloudConfig().webDavConfig())
        assertEquals("WebDAV 配置已保存", ShadowToast.getTextOfLatestToast())
    }
}
