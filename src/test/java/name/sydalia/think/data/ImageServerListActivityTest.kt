/*
 * Walks the image-host list the way a user reaches it: from the image settings, through the
 * hosting switch, to the list row. It checks adding, selecting, editing, deleting, renaming,
 * copying and checking hosts. Hosts are saved straight into the shared multi-host store before the
 * list is opened, and the list shows one row per stored host in saved order. Row actions go
 * through each row's child views and popup menu. Results are read back from the store,
 * PicServerSettings, the preferences, toasts and started activities.
 */
package name.sydalia.think.data

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import name.sydalia.account.entity.AccountSession
import name.sydalia.pic.widget.PicServerRadio
import name.sydalia.think.ProManager
import name.sydalia.think.ServerEvents
import name.sydalia.think.activity.SettingActivityImage
import name.sydalia.think.appPrefs
import name.sydalia.think.broadcasts
import name.sydalia.think.clickDialogButton
import name.sydalia.think.clickRow
import name.sydalia.think.startedActivity
import name.sydalia.think.waitUntil
import name.sydalia.upload.ImageHost
import name.sydalia.upload.PicServer
import name.sydalia.upload.PicServerSettings
import name.sydalia.upload.PicServerSettingsMulti
import name.sydalia.upload.R
import name.sydalia.upload.activity.ServerFormActivity
import name.sydalia.upload.config.AbsConfig
import name.sydalia.upload.config.AliyuncsConfig
import name.sydalia.upload.config.GithubConfig
import name.sydalia.upload.config.TencentConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ImageServerListActivityTest {

    /**
     * JUnit creates a new test instance for each test, so each test gets its own store object. It
     * reads and writes the same saved hosts the screens use.
     */
    private val store = PicServerSettingsMulti()

    /** Opens the host list as a user does: the image settings, the hosting switch, then the host row. */
    private fun openList(): ImageServerListActivity {
        val settings = Robolectric.buildActivity(SettingActivityImage::class.java).setup().get()
        val fragment = settings.getFragment()!!
        idle()
        fragment.clickRow("keyImageList")
        // While the hosting switch is off, the list row starts nothing.
        assertNull(shadowOf(settings).nextStartedActivity)
        fragment.clickRow("keyImageSwitch")
        fragment.clickRow("keyImageList")
        return startedActivity<ImageServerListActivity>(settings).also { idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Each host is named and saved at once, so it already exists when the list is opened.
     */
    private fun host(server: PicServer, name: String) = server.newConfig().apply { serverName = name }.also { store.save(it) }

    private fun ImageServerListActivity.rows() = findViewById<LinearLayout>(R.id.ll_server_list).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) as PicServerRadio }
    }

    /**
     * The title is the first text view inside the row's first child group.
     */
    private fun PicServerRadio.title() = ((getChildAt(0) as ViewGroup).getChildAt(0) as TextView).text.toString()

    /** Opens the menu of a row and picks an item of it, as the popup hands it on. */
    private fun ImageServerListActivity.menu(row: Int, item: Int) {
        // The row's third child is its menu button. The picked item is passed straight to the
        // popup's listener.
        rows()[row].getChildAt(2).performClick()
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        idle()
    }

    private fun addFromMenu(list: ImageServerListActivity, kind: Int) {
        shadowOf(list).clickMenuItem(R.id.action_add)
        // kind is the index of the host type in the add dialog's list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(kind)
        idle()
    }

    @Test
    fun theHostingSwitchOpensAnEmptyListWithAddAndHelp() {
        val list = openList()
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.tv_empty).visibility)
        val add = ArrayList<View>().also { list.window.decorView.findViewsWithText(it, "添加", View.FIND_VIEWS_WITH_TEXT) }
        // Besides the empty-state text, another add view is shown.
        assertTrue(add.single { it.id != R.id.tv_empty }.isShown)
        shadowOf(list).clickMenuItem(R.id.action_help)
        assertEquals("https://help.example/inbox/image_server.html", shadowOf(list).nextStartedActivity.dataString)
    }

    @Test
    fun addingAHostAsksToSignInFirstThenSavesShowsAndOpensItsForm() {
        val list = openList()
        // Index 4 needs a signed-in account. Without one, only a toast is shown and nothing is
        // saved.
        addFromMenu(list, 4)
        assertEquals("请先登录 inBox", ShadowToast.getTextOfLatestToast())
        assertTrue(store.servers.isEmpty())

        ProManager.instance().signIn(AccountSession("lin@mail.cn"))
        addFromMenu(list, 4)
        val added = store.servers.single() as AliyuncsConfig
        assertEquals(listOf("阿里云 OSS"), list.rows().map { it.title() })
        assertEquals(View.GONE, list.findViewById<View>(R.id.tv_empty).visibility)
        // The new host's form opens with the saved config as its entity extra, matched by local
        // key.
        assertEquals(added.serverLocalKey, startedActivity<ServerFormActivity>(list).intent.let { (it.getSerializableExtra("entity") as AbsConfig<*>).serverLocalKey })
    }

    @Test
    fun tappingARowMakesItTheHostInUse() {
        host(PicServer.github, "图床一")
        val second = host(PicServer.qiniu, "图床二")
        val list = openList()
        list.rows()[1].performClick()
        idle()
        // Tapping the second row makes it the current host. It also stores its local key under the
        // list preference and sends the change broadcast.
        assertEquals(second, PicServerSettings().currentConfig())
        assertEquals(second.serverLocalKey, appPrefs().getString("keyImageList", null))
        assertTrue(ServerEvents.ACTION_CHANGED in broadcasts())
    }

    @Test
    fun eachKindsFormTellsWhenItsConfigIsCompleteAndSavesIt() {
        // Only kinds with a config class get a row, in the same order as the store.
        val kinds = PicServer.values().filter { it.configClass != null }
        kinds.forEach { host(it, it.desc) }
        val list = openList()
        kinds.forEachIndexed { i, kind ->
            list.rows()[i].getChildAt(1).performClick()
            val form = startedActivity<ServerFormActivity>(list)
            val views = ArrayList<View>().also { form.window.decorView.findViewsWithText(it, "保存", View.FIND_VIEWS_WITH_TEXT) }
            views.single().performClick()
            // Saving with empty fields keeps the form open and shows the incomplete-config toast.
            // The kind's description is the assertion message.
            assertEquals(kind.desc, "请填写完整的图床配置", ShadowToast.getTextOfLatestToast())
            // Only empty fields are filled, so prefilled values survive. For GitHub this keeps the
            // branch main.
            fields(form.window.decorView).filter { it.text.isEmpty() }.forEach { it.setText("v") }
            views.single().performClick()
            val saved = store.servers[i]
            assertTrue(kind.desc, saved.hasConfig() && saved.secretKey == "v" && form.isFinishing)
            if (saved is GithubConfig) assertEquals("main", saved.repoBranch)
        }
    }

    private fun fields(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { fields(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun aRowsMenuOpensTheSiteAndDeletesSoTheNextHostIsInUse() {
        val first = host(PicServer.github, "甲")
        val second = host(PicServer.gitee, "乙")
        PicServerSettings().select(first)
        val list = openList()
        list.rows()[0].getChildAt(2).performClick()
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        // Only the site and delete items are visible for this row.
        val shown = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.filter { it.isVisible }.map { it.itemId }
        assertEquals(listOf(R.id.action_site, R.id.action_delete), shown)
        list.menu(0, R.id.action_site)
        assertEquals(Intent.ACTION_VIEW to "https://github.com", shadowOf(list).nextStartedActivity.let { it.action to it.dataString })

        list.menu(0, R.id.action_delete)
        // The first host was selected, so deleting it makes the remaining host the one in use.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("已删除甲", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("乙"), list.rows().map { it.title() })
        assertEquals(second, PicServerSettings().currentConfig())

        list.menu(0, R.id.action_delete)
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        // Deleting the last host empties both the store and the list and shows the empty text
        // again.
        assertTrue(store.servers.isEmpty() && list.rows().isEmpty())
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.tv_empty).visibility)
    }

    @Test
    fun theMenuHandlerRenamesAndCopiesAHost() {
        host(PicServer.upyun, "旧名")
        val list = openList()
        list.menu(0, R.id.action_rename)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText("新名")
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("新名"), store.servers.map { it.serverName })
        assertEquals(listOf("新名"), list.rows().map { it.title() })
        assertTrue(ServerEvents.ACTION_CHANGED in broadcasts())

        list.menu(0, R.id.action_copy)
        // The copy takes the original name with a suffix and gets its own local key. Its form then
        // opens.
        assertEquals(listOf("新名", "新名-复制"), store.servers.map { it.serverName })
        assertEquals(2, store.servers.map { it.serverLocalKey }.distinct().size)
        assertEquals("新名-复制", (startedActivity<ServerFormActivity>(list).intent.getSerializableExtra("entity") as AbsConfig<*>).serverName)
    }

    @Test
    fun checkingAHostPutsAFileOnItAndReadsItBack() {
        val config = host(PicServer.tencent, "腾讯") as TencentConfig
        val list = openList()
        // An incomplete config fails the check, shows a toast and opens the host's form.
        list.menu(0, R.id.action_check)
        assertEquals("图床配置不完整", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(list).nextStartedActivity.component!!.className.endsWith("ServerFormActivity"))

        config.apply { secretKey = "id"; secretValue = "key"; repoName = "pics"; region = "ap-guangzhou" }.also { store.save(it) }
        val host = ImageHost.Server()
        // The check talks to this local server, found through the stored address.
        appPrefs().edit().putString(ImageHost.ADDRESS_KEY, host.address).apply()
        // A second list screen is set up after the completed config and address are stored, and
        // the check runs from it.
        val again = Robolectric.buildActivity(ImageServerListActivity::class.java).setup().get()
        again.menu(0, R.id.action_check)
        waitUntil { ShadowToast.getTextOfLatestToast() == "检测通过" }
        host.close()
        // After the server is closed, the same check ends with a failure toast.
        again.menu(0, R.id.action_check)
        waitUntil { ShadowToast.getTextOfLatestToast().startsWith("检测失败") }
    }
}
