/*
 * Tests the account screen. Without a session it refuses to open. With a PRO session it shows and
 * copies the account fields, opens the API help and logs out. A free session is sent to a payment
 * screen that sells nothing, and PRO edits the nickname and avatar. Each test signs in through
 * ProManager before AccountInfoActivity.start and builds the started activity from home's queue of
 * started intents; clicks idle the main looper so dialogs and toasts are there to read.
 */
package name.sydalia.think.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import name.sydalia.account.entity.AccountSession
import name.sydalia.account.pay.PayActivity
import name.sydalia.think.ConfigHolder
import name.sydalia.think.ProManager
import name.sydalia.think.R
import name.sydalia.think.clickDialogButton
import name.sydalia.think.clipboardText
import name.sydalia.think.home
import name.sydalia.think.startedActivity
import name.sydalia.think.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AccountInfoActivityTest {

    /**
     * Lazy so the home activity is built inside each test, after Robolectric has set up the
     * application.
     */
    private val home by lazy { home() }

    private fun open(pro: Boolean): AccountInfoActivity {
        val status = AccountSession.Status(pro = pro)
        // The token and deadline given here are what the screen shows; the token is later expected
        // masked.
        ProManager.instance().signIn(AccountSession("lin@mail.cn", "tk-0123456789abcdef", 0, "小林", status, "2027-05-01"))
        AccountInfoActivity.start(home)
        return startedActivity(home)
    }

    private fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun signedOutItOnlyAsksToSignIn() {
        AccountInfoActivity.start(home)
        // Without a signed-in session, start only toasts and starts no activity, so the queue
        // stays empty.
        assertEquals("请先登录 inBox", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun showsCopiesOpensTheApiDocAndLogsOut() {
        val account = open(pro = true)
        // The token is masked by keeping its first four and last four characters:
        // tk-0123456789abcdef shows as tk-0****cdef.
        assertEquals(listOf("lin@mail.cn", "tk-0****cdef", "PRO", "2027-05-01", "小林"),
            listOf(R.id.tvEmailValue, R.id.tvApiToken, R.id.tvProStatus, R.id.tvProDeadline, R.id.tvNickname).map { account.text(it) })
        account.click(R.id.tvEmailValue)
        assertEquals("lin@mail.cn", clipboardText())
        account.click(R.id.tvCopyAPI)
        // The copy action puts the whole unmasked token on the clipboard.
        assertEquals("tk-0123456789abcdef", clipboardText())
        account.click(R.id.tvAboutApi)
        // The API help opens as an intent whose data is the documentation address.
        assertEquals("https://doc.example/inbox/api.html", shadowOf(account).nextStartedActivity.dataString)
        account.click(R.id.tvExit)
        // Logging out asks first; after the positive button the session is gone and the email
        // label is empty.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertFalse(ProManager.instance().isLoggedIn)
        assertEquals("", account.text(R.id.tvEmailValue))
    }

    @Test
    fun aFreeAccountIsOfferedProWhichTheBuildDoesNotSell() {
        val account = open(pro = false)
        assertEquals("免费版", account.text(R.id.tvProStatus))
        // None of the API, avatar or nickname rows show for a free account.
        assertFalse(account.shown(R.id.llApi) || account.shown(R.id.llAvatar) || account.shown(R.id.llNickname))
        account.click(R.id.tvProPromptAction)
        val pay = startedActivity<PayActivity>(account)
        // The pay screen's whole content is one TextView saying this build offers no purchase.
        assertEquals("此版本不提供购买", (pay.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text)
    }

    @Test
    fun proChangesTheNicknameAndSetsAndDeletesTheAvatar() {
        val account = open(pro = true)
        account.click(R.id.llNickname)
        (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as EditText).setText("阿林")
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        // The nickname typed into the dialog's EditText updates both the label and ProManager.
        assertEquals("阿林" to "阿林", account.text(R.id.tvNickname) to ProManager.instance().nickname)

        account.click(R.id.llAvatar)
        // The avatar dialog's negative button starts a picker for a result, which the next lines
        // answer with an image.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE)
        val image = Uri.parse("content://media/external/images/7")
        shadowOf(account.contentResolver).registerInputStream(image, "avatar".byteInputStream())
        // The picker's intent is answered with RESULT_OK and a content URI whose stream was
        // registered above, so reading it yields the bytes avatar.
        shadowOf(account).receiveResult(shadowOf(account).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(image))
        // The copy finishes off the main thread; the toast marks it done.
        waitUntil { ShadowToast.getTextOfLatestToast() == "已设置" }
        val avatar = File(ConfigHolder().avatarPath())
        // The avatar file holds exactly the bytes read from the picked URI.
        assertEquals("avatar", avatar.readText())

        account.click(R.id.llAvatar)
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        // Deleting answers two dialogs in turn; afterwards the stored path is empty and the file
        // is gone.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("" to "已删除", ConfigHolder().avatarPath() to ShadowToast.getTextOfLatestToast())
        assertFalse(avatar.exists())
    }
}
