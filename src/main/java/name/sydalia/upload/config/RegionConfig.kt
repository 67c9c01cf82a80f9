/*
 * Base configuration for upload targets whose form implements IRegionForm, adding a region, a
 * custom host and URL options to what AbsConfig holds. appendItems asks the form for key, secret
 * and repository input items, each bound through a callback that writes edits back into the
 * inherited field. Equality, hashing and hasConfig extend the parent's versions with these fields.
 */
package name.sydalia.upload.config

import java.util.ArrayList
import name.sydalia.upload.entity.form.AbsFormItem
import name.sydalia.upload.entity.form.IRegionForm
import name.sydalia.upload.entity.form.InputFormItem

abstract class RegionConfig<F> : AbsConfig<F>() where F: IRegionForm {

    /**
     * Starts empty, so hasConfig reports false until a region is set.
     */
    var region: String= ""

    var customHost = ""

    var urlOptions = ""

    /**
     * mForm must be set before this runs, since each !! throws when it is null. Each callback
     * starts from the field's current value and stores later edits in it. Items the form returns
     * null for are left out, so the list gains zero to three entries.
     */
    override fun appendItems(list: ArrayList<AbsFormItem>) {
        val keyItem = mForm!!.hintKey(object : InputFormItem.ValueCallback(secretKey) {
            override fun setValue(value: String) {
                secretKey = value
            }
        })
        if (keyItem != null) {
            list.add(keyItem)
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
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        // The javaClass check means configs of two different subclasses are never equal, even with
        // identical field values.
        if (!super.equals(other)) return false

        other as RegionConfig<*>

        if (region != other.region) return false
        if (customHost != other.customHost) return false
        if (urlOptions != other.urlOptions) return false

        return true
    }

    override fun hasConfig(): Boolean {
        // For example, a config the parent considers complete but whose region is "" gives false
        // here.
        return super.hasConfig() && region.isNotEmpty()
    }

    override fun hashCode(): Int {
        // Folds in the same fields equals compares, so equal configs produce equal hashes.
        var result = super.hashCode()
        result = 31 * result + region.hashCode()
        result = 31 * result + customHost.hashCode()
        result = 31 * result + urlOptions.hashCode()
        return result
    }


}
