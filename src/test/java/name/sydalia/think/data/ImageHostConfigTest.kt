/*
 * Checks image-host configs without any network: how an upload answer is parsed into a result, how
 * raw repository links are rewritten, and which fields make each config complete.
 */
package name.sydalia.think.data

import com.google.gson.Gson
import name.sydalia.upload.config.GithubConfig
import name.sydalia.upload.config.TencentConfig
import name.sydalia.upload.entity.UploadSmmsResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageHostConfigTest {

    @Test
    fun anSmmsAnswerIsReadIntoTheUploadResult() {
        val json = """{"success":true,"code":"200","message":"Upload success.","RequestId":"r1",
            "data":{"url":"https://img.example/a.png","delete":"https://img.example/delete/h1","hash":"h1"}}"""
        val result = Gson().fromJson(json, UploadSmmsResult::class.java)
        // The string code "200" is read as the number 200, and the server name is fixed regardless
        // of the answer.
        assertEquals(listOf(true, "https://img.example/a.png", "https://img.example/delete/h1", "h1", 200, "SM.MS"),
            listOf(result.isSuccess(), result.url(), result.deleteUrl(), result.fileId(), result.code(), result.serverName()))
        val failed = Gson().fromJson("""{"success":false,"code":"image_repeated","message":"repeated"}""", UploadSmmsResult::class.java)
        // A failed answer whose code is not numeric reports -1 as its code, its message as msg,
        // and no URL.
        assertEquals(listOf(false, -1, "repeated", null), listOf(failed.isSuccess(), failed.code(), failed.msg(), failed.url()))
    }

    @Test
    fun githubRawLinksBecomeCdnLinksOnlyWhenEnabled() {
        val config = GithubConfig().apply { secretValue = "domain"; repoName = "main-pics"; repoBranch = "main" }
        val raw = "https://raw.githubusercontent.com/domain/main-pics/main/domain/a.png"
        // While the CDN setting is off, the raw link is returned unchanged.
        assertEquals(raw, config.dealUrl(raw))
        config.enableCDN = true
        // With the CDN on, the user, repository and branch form "user/repo@branch", and the file
        // path follows unchanged.
        assertEquals("https://cdn.jsdelivr.net/gh/domain/main-pics@main/domain/a.png", config.dealUrl(raw))
    }

    @Test
    fun aConfigIsCompleteOnlyWithEveryFieldItsHostNeeds() {
        val github = GithubConfig().apply { secretKey = "token"; secretValue = "user"; repoName = "pics" }
        // A GitHub config stays incomplete until it also has a branch.
        assertFalse(github.hasConfig())
        github.repoBranch = "main"
        assertTrue(github.hasConfig())
        val tencent = TencentConfig().apply { secretKey = "id"; secretValue = "key"; repoName = "bucket" }
        // A Tencent config stays incomplete until it also has a region.
        assertFalse(tencent.hasConfig())
        tencent.region = "ap-guangzhou"
        assertTrue(tencent.hasConfig())
    }
}
