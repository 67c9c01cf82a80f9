/*
 * Configuration for token-based upload targets whose form implements ITokenForm, adding a
 * repository branch and a CDN flag to AbsConfig. appendItems builds the form's input items, each
 * bound by a callback that writes edits back into a field of this config, and finally adds an
 * advanced container that is given the whole config. When no branch has been chosen, getBranch
 * falls back to a default picked by the concrete subclass. equals and hashCode extend the parent's
 * with the branch and the flag.
 */
package name.sydalia.upload.config

import java.util.ArrayList
import name.sydalia.upload.entity.form.AbsFormItem
import name.sydalia.upload.entity.form.ITokenForm
import name.sydalia.upload.entity.form.InputFormItem

open class TokenConfig<F> : AbsConfig<F>() where F: ITokenForm {

    /**
     * 分支名称
     */
    var repoBranch = ""

    /**
     * Takes part in equals and hashCode alongside repoBranch.
     */
    var enableCDN = false

    /**
     * Items are appended in a fixed order (host, secret, repo, password, key, token, branch, advanced),
     * and any the form returns null for is skipped.
     */
    override fun appendItems(list: ArrayList<AbsFormItem>) {
        // mForm must be assigned before this is called, because every !! throws on null.
        val hostItem = mForm!!.hintHost(object : InputFormItem.ValueCallback(host) {
            override fun setValue(value: String) {
                host = value
            }
        })
        if (hostItem != null) {
            list.add(hostItem)
        }

        val secretItem = mForm!!.hintValue(object : InputFormItem.ValueCallback(secretValue) {
            override fun setValue(value: String) {
                secretValue = value
            }
        })
        if (secretItem != null) {
            list.add(secretItem)
        }
        val bucketitem = mForm!!.hintRepo(object : InputFormItem.ValueCallback(repoName) {
            override fun setValue(value: String) {
                repoName = value
            }
        })
        if (bucketitem != null) {
            list.add(bucketitem)
        }
        val bucketPaswordItem = mForm!!.hintPassword(
            object : InputFormItem.ValueCallback(repoPassword) {
                override fun setValue(value: String) {
                    repoPassword = value
                }
            }
        )
        if (bucketPaswordItem != null) {
            list.add(bucketPaswordItem)
        }
        val keyItem = mForm!!.hintKey(object : InputFormItem.ValueCallback(secretKey) {
            override fun setValue(value: String) {
                secretKey = value
            }
        })
        list.add(keyItem)
        // This callback is seeded from and writes to secretValue, the same field as the secret
        // item above.
        val tokenItem = mForm!!.fetchToken(object : InputFormItem.ValueCallback(secretValue) {
            override fun setValue(value: String) {
                secretValue = value
            }
        })
        if (tokenItem != null) {
            list.add(tokenItem)
        }

        // The field starts out showing getBranch() and hands it to the callback, so an empty
        // repoBranch is set to the default branch the field displays.
        val branchItem = mForm!!.hintBranch(object : InputFormItem.ValueCallback(getBranch()) {
            override fun setValue(value: String) {
                repoBranch = value
            }
        })
        if (branchItem != null) {
            list.add(branchItem)
        }
        // Unlike the other items, this one receives the config object itself instead of a
        // single-value callback.
        val advanceItem = mForm!!.advanceContainer(this)
        if (advanceItem != null) {
            list.add(advanceItem)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        // Parent fields are compared first, and the javaClass check keeps different subclasses
        // from ever being equal.
        if (!super.equals(other)) return false

        other as TokenConfig<*>

        if (repoBranch != other.repoBranch) return false
        if (enableCDN != other.enableCDN) return false

        return true
    }

    /**
     * Combines the same fields equals uses, so equal configs hash the same.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + repoBranch.hashCode()
        result = 31 * result + enableCDN.hashCode()
        return result
    }

    /**
     * For example, an empty repoBranch on a GithubConfig gives "main", while a repoBranch of "dev"
     * is returned as is.
     */
    fun getBranch(): String {
        return if (repoBranch.isEmpty()) {
            getDefaultBranch()
        } else {
            repoBranch
        }
    }

    fun getDefaultBranch(): String {
        // Chosen by the runtime subclass: only GithubConfig gets "main", and GiteeConfig and every
        // other subclass get "master".
        return if (this is GiteeConfig) {
            "master"
        } else if (this is GithubConfig) {
            "main"
        } else {
            "master"
        }
    }

    /**
     * Returns the URL unchanged here. Being open, it lets subclasses rewrite it.
     */
    open fun dealUrl(url: String): String {
        return url
    }

}
