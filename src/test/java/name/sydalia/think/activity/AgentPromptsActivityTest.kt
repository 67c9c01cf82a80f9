/*
 * Tests the agent prompt screen. With no cloud storage the copy button is hidden and the other
 * button opens DataStorageActivity. With S3 chosen and configured, copying puts on the clipboard a
 * shell command built from the S3 settings.
 */
package name.sydalia.think.activity

import android.view.View
import name.sydalia.think.CloudSettings
import name.sydalia.think.CloudStatus
import name.sydalia.think.R
import name.sydalia.think.StorageSettings
import name.sydalia.think.clipboardText
import name.sydalia.think.data.DataStorageActivity
import name.sydalia.think.entity.S3Cfg
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgentPromptsActivityTest {

    private fun open() = Robolectric.buildActivity(AgentPromptsActivity::class.java).setup().get()

    @Test
    fun thePromptCarriesTheS3ConfigAndWithoutACloudTheButtonOpensTheStorageSettings() {
        val empty = open()
        // No cloud type is stored yet, so there is nothing to copy.
        assertEquals(View.GONE, empty.findViewById<View>(R.id.btCopy).visibility)
        empty.findViewById<View>(R.id.btGoConfig).performClick()
        assertEquals(DataStorageActivity::class.java.name, shadowOf(empty).nextStartedActivity.component!!.className)

        // A second screen is opened after these settings are stored, since the first was built
        // with no cloud.
        StorageSettings().putString(StorageSettings.Keys.cloudTypeKey(), CloudStatus.S3.name)
        CloudSettings().saveS3Config(S3Cfg("ak", "s'k", "s3.example.org", "notes", "", true))
        open().findViewById<View>(R.id.btCopy).performClick()
        val prompt = clipboardText()
        assertTrue(prompt, prompt.contains("--cloud-type s3 \\\n  --endpoint 'https://s3.example.org' \\\n  --bucket 'notes' \\\n  --access-key 'ak' \\\n  --secret-key 's'\"'\"'k' \\\n  --region 'auto' \\\n  --force-path-style \\\n"))
    }
}
