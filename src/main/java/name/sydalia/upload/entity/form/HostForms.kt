/*
 * Edit forms for the host kinds. GithubForm serves the token-based kinds: it returns the items for
 * user, repository, branch, token and path, and returns null for fields it lacks. Its advanced
 * section holds the path and a CDN switch bound to the config. BucketForm and its Regional and
 * Domain variants serve the bucket hosts. Each concrete form only supplies the hint texts for the
 * access key, the secret and either the region example or the domain.
 */
package name.sydalia.upload.entity.form

import name.sydalia.upload.config.RegionConfig
import name.sydalia.upload.config.TokenConfig

class GithubForm : ITokenForm {
    /**
     * Null tells the caller that this kind asks for no host. hintPassword below returns null the
     * same way.
     */
    override fun hintHost(helper: InputFormItem.ValueCallback): InputFormItem? = null
    override fun hintValue(value: InputFormItem.ValueCallback) = InputFormItem("userName", value, "GitHub 用户名")
    override fun hintRepo(value: InputFormItem.ValueCallback) = InputFormItem("bucketName", value, "仓库名")
    override fun hintPassword(helper: InputFormItem.ValueCallback): InputFormItem? = null
    override fun hintBranch(helper: InputFormItem.ValueCallback) = FormUtils.branchFormItem(helper)
    override fun hintKey(value: InputFormItem.ValueCallback) = FormUtils.tokenFormItem(value)
    override fun hintPath(value: InputFormItem.ValueCallback) = FormUtils.pathFormItem(value)

    /**
     * Both items write into cfg. The path callback starts from cfg.repoPath, and the switch starts
     * from cfg.enableCDN.
     */
    override fun <T : ITokenForm> advanceContainer(cfg: TokenConfig<T>) = AdvanceFormContainer().apply {
        addItem(hintPath(FormUtils.getRepoPathInputCallback(cfg)))
        addItem(cdnSwitch(object : FormSwitchItem.ValueCallback(cfg.enableCDN) {
            override fun setValue(value: Boolean) {
                cfg.enableCDN = value
            }
        }))
    }

    override fun linkUsage() = object : TextLinkFormItem() {
        override fun textLink() = "https://docs.example/upload/usage"
    }

    override fun cdnSwitch(value: FormSwitchItem.ValueCallback) = FormSwitchItem("使用 jsDelivr CDN 加速", value)
}

/** The form of a bucket host: access key, secret and bucket, with the hints of the host. */
abstract class BucketForm(private val keyHint: String, private val valueHint: String) : IRegionForm {
    /**
     * The hint texts come from the subclass constructor, so one class covers every bucket host.
     */
    override fun hintKey(value: InputFormItem.ValueCallback) = InputFormItem("secretKey", value, keyHint)
    override fun hintValue(value: InputFormItem.ValueCallback) = InputFormItem("secretValue", value, valueHint)
    override fun hintRepo(value: InputFormItem.ValueCallback) = InputFormItem("bucketName", value, "Bucket 名称")
}

/** A bucket host reached through its region; its own domain is an advanced item. */
abstract class RegionalForm(keyHint: String, valueHint: String, private val example: String) : BucketForm(keyHint, valueHint) {
    /**
     * The example is shown inside the hint. For AliyuncsForm, for instance, the hint shows
     * oss-cn-hangzhou as the sample region.
     */
    fun hintRegion(value: InputFormItem.ValueCallback) = InputFormItem("region", value, "地域,如 $example")
    fun advanceContainer(cfg: RegionConfig<*>) = FormUtils.regionAdvance(cfg, true)
}

/** A bucket host reached through a domain of the user's own. */
abstract class DomainForm(keyHint: String, valueHint: String, private val hostHint: String) : BucketForm(keyHint, valueHint) {
    /**
     * Here the domain is a main field, with a hint that depends on the kind.
     */
    fun hintCustomHost(value: InputFormItem.ValueCallback) = InputFormItem("customHost", value, hostHint)
    fun advanceContainer(cfg: RegionConfig<*>) = FormUtils.regionAdvance(cfg, false)
}

/**
 * The concrete forms only pass hint texts: key, secret, then the region example or the domain
 * hint.
 */
class AliyuncsForm : RegionalForm("AccessKey ID", "AccessKey Secret", "oss-cn-hangzhou")

class TencentForm : RegionalForm("SecretId", "SecretKey", "ap-guangzhou")

class QiniuForm : DomainForm("AccessKey", "SecretKey", "访问域名")

class UpyunForm : DomainForm("操作员", "操作员密码", "加速域名")
