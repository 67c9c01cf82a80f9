/*
 * Lists each kind of image host with its display name, site and whether it needs a config. For the
 * kinds that can be configured it also holds the classes to build one. newConfig and newForm build
 * those classes by reflection through their no-argument constructors. `of` maps a config back to
 * its kind by the config's runtime class. AbsConfig.picServer and AbsConfig.mForm both go through
 * `of`.
 */
package name.sydalia.upload

import name.sydalia.upload.config.AbsConfig
import name.sydalia.upload.config.AliyuncsConfig
import name.sydalia.upload.config.GitCodingConfig
import name.sydalia.upload.config.GiteeConfig
import name.sydalia.upload.config.GithubConfig
import name.sydalia.upload.config.QiniuConfig
import name.sydalia.upload.config.TencentConfig
import name.sydalia.upload.config.UpyunConfig
import name.sydalia.upload.entity.form.AliyuncsForm
import name.sydalia.upload.entity.form.GitCodingForm
import name.sydalia.upload.entity.form.GiteeForm
import name.sydalia.upload.entity.form.GithubForm
import name.sydalia.upload.entity.form.IServerForm
import name.sydalia.upload.entity.form.QiniuForm
import name.sydalia.upload.entity.form.TencentForm
import name.sydalia.upload.entity.form.UpyunForm

/**
 * The kinds of image host: the name a row shows, the host's site, and the config and edit form of a host of
 * this kind. A kind without a config class here cannot be added.
 */
enum class PicServer(
    val desc: String,
    val site: String,
    val needConfig: Boolean,
    val configClass: Class<out AbsConfig<*>>? = null,
    private val formClass: Class<out IServerForm>? = null
) {
    /**
     * Has no config or form class. SMMS is therefore never offered in the add dialog, and
     * newConfig or newForm on it would throw.
     */
    SMMS("SM.MS", "https://sm.ms", false),
    github("GitHub", "https://github.com", true, GithubConfig::class.java, GithubForm::class.java),
    gitee("Gitee", "https://gitee.com", true, GiteeConfig::class.java, GiteeForm::class.java),
    coding("Coding", "https://coding.net", true, GitCodingConfig::class.java, GitCodingForm::class.java),
    qiniu("七牛云", "https://www.qiniu.com", true, QiniuConfig::class.java, QiniuForm::class.java),
    aliyun("阿里云 OSS", "https://www.aliyun.com/product/oss", true, AliyuncsConfig::class.java, AliyuncsForm::class.java),
    tencent("腾讯云 COS", "https://cloud.tencent.com/product/cos", true, TencentConfig::class.java, TencentForm::class.java),
    upyun("又拍云", "https://www.upyun.com", true, UpyunConfig::class.java, UpyunForm::class.java),
    /**
     * Needs a config but has no config class. It is left out of the add dialog like SMMS.
     */
    lsky("兰空图床", "https://www.lsky.pro", true);

    /** A key of its own for one more config of this kind, under which the host list keeps it. */
    val configKeyMulti: String get() = name + "_" + System.nanoTime()

    /** A new, empty host of this kind, named after the kind. */
    fun newConfig(): AbsConfig<*> = configClass!!.getDeclaredConstructor().newInstance().also {
        // Needs a non-null configClass, or the !! throws. For github this gives serverName
        // "GitHub", a key of "github_" plus the nanoTime at that moment, and the creation time in
        // millis as id. configKeyMulti is a getter, so each read yields a new key.
        it.serverName = desc
        it.serverLocalKey = configKeyMulti
        it.id = System.currentTimeMillis()
    }

    /**
     * Needs a form class, like newConfig. Each call returns a fresh instance; AbsConfig caches the
     * one it gets.
     */
    fun newForm(): IServerForm = formClass!!.getDeclaredConstructor().newInstance()

    companion object {
        // Matches the exact runtime class. A config of an unlisted class, or of a subclass, makes
        // first throw NoSuchElementException.
        fun of(config: AbsConfig<*>): PicServer = values().first { it.configClass == config.javaClass }
    }
}
