/*
 * Covers the storage settings screen. It is opened from home with an optional start key, and its
 * rows are read through the current fragment. Main-looper idling stands in for the screen's
 * delayed actions: the scroll-and-click on a start key, and the opening of the config screen after
 * a switch. The storage type is read back through StorageSettings after each pick. The type
 * picker's order as used here is: index 0 WebDAV, index 1 the Pro-gated S3, index 3 local.
 */
package name.sydalia.think.data

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.preference.Preference
import name.sydalia.base.entity.WebDavCfg
import name.sydalia.think.CloudConfig
import name.sydalia.think.CloudStatus
import name.sydalia.think.R
import name.sydalia.think.StorageSettings
import name.sydalia.think.appPrefs
import name.sydalia.think.clickDialogButton
import name.sydalia.think.clickRow
import name.sydalia.think.home
import name.sydalia.think.pick
import name.sydalia.think.rowView
import name.sydalia.think.startedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DataStorageActivityTest {

    private fun open(key: String = ""): DataStorageActivity {
        val home = home()
        DataStorageActivity.start(home, key)
        // Idling right after the start lets the fragment build its rows before they are read.
        return startedActivity<DataStorageActivity>(home).also { shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun DataStorageActivity.row(key: String) = currentFragment()!!.findPreference<Preference>(key)!!

    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun aStartKeyScrollsToItsRowAndClicksIt() {
        // The type is WebDAV but nothing is configured, so both summaries report it as
        // unconfigured.
        StorageSettings().putString(StorageSettings.Keys.cloudTypeKey(), CloudStatus.WebDAV.name)
        val screen = open(StorageSettings.Keys.cloudConfigKey())
        assertEquals("WebDAV 云盘（未配置）", screen.row("cloudTypeStatus").summary)
        assertEquals("未配置", screen.row("keyCloudConfig").summary)
        // The start key's row is clicked only after a delay. Its config screen opens once 1.2 s
        // have run.
        later(1200)
        assertEquals(WebDavCfgActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun localStorageHidesTheCloudRowsAndShowsItsTip() {
        // The local type is the default when nothing is stored. The cloud config and pull/push
        // rows are hidden, and the tip row is shown.
        val screen = open()
        assertFalse(screen.row("keyCloudConfig").isVisible)
        assertFalse(screen.row("categoryPullPush").isVisible)
        val tip = screen.currentFragment()!!.rowView("localStorageTip").findViewById<TextView>(R.id.tv_tip)
        assertEquals("笔记只保存在本机，卸载应用或换机前请先备份。", tip.text)
        assertEquals("本地存储", screen.row("cloudTypeStatus").summary)
    }

    @Test
    fun switchingTheTypeIsProGatedAndAskedFirstWhileACloudIsOn() {
        val screen = open()
        val fragment = screen.currentFragment()!!
        // A Pro type only shows a dialog, and the stored type stays local.
        fragment.pick("changeCloudType", 1)
        assertEquals("S3 存储 是 Pro 功能", shadowOf(ShadowAlertDialog.getLatestDialog() as AlertDialog).title)
        assertEquals(CloudStatus.Local, StorageSettings().currentType())

        fragment.pick("changeCloudType", 0)
        assertEquals(CloudStatus.WebDAV, StorageSettings().currentType())
        assertEquals("已切换到 WebDAV 云盘", ShadowToast.getTextOfLatestToast())
        // The WebDAV config screen opens 300 ms after the switch.
        later(300)
        assertEquals(WebDavCfgActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        CloudConfig().saveWebDavConfig(WebDavCfg("http://127.0.0.1:8080/dav/", "u", "p"))
        // With a WebDAV config saved, switching to local first asks. The type changes only after
        // the positive button.
        fragment.pick("changeCloudType", 3)
        assertEquals(CloudStatus.WebDAV, StorageSettings().currentType())
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(CloudStatus.Local, StorageSettings().currentType())
    }

    @Test
    fun syncSettingsAreSavedAndTheCloudTitleExplainsCloudStorage() {
        StorageSettings().putString(StorageSettings.Keys.cloudTypeKey(), CloudStatus.WebDAV.name)
        val fragment = open().currentFragment()!!
        // Position 0 is the cloud category, and clicking its title opens the dialog about cloud
        // storage.
        fragment.listView.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(android.R.id.title).performClick()
        assertEquals("关于云存储", shadowOf(ShadowAlertDialog.getLatestDialog() as AlertDialog).title)
        fragment.clickRow("keySyncSwitch")
        assertTrue(appPrefs().getBoolean("keySyncSwitch", false))
        // Picking item 1 of the sync list stores the value manual under CloudConfig's list key.
        fragment.pick("keySync", 1)
        assertEquals("manual", appPrefs().getString(CloudConfig.listKey(), null))
    }
}
