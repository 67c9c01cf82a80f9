/*
 * Gives each screen a view model made in onCreate, along with many read-only names for it. By
 * default, the model's class comes from the type argument the screen passes to BaseActivity, and
 * ViewModelProvider keeps one instance per screen across configuration changes.
 */
package name.sydalia.think

import android.os.Bundle
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.lang.reflect.ParameterizedType

/**
 * A screen with a view model of type [VM], created from the type argument of the subclass unless the screen
 * creates its own.
 */
open class BaseActivity<VM : ViewModel> : BaseActivity2() {

    private var vm: VM? = null

    open fun createViewModel(): VM {
        @Suppress("UNCHECKED_CAST")
        val type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<VM>
        return ViewModelProvider(this)[type]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vm = createViewModel()
    }

    /**
     * Throws before onCreate has run; the other accessors return null instead.
     */
    fun getViewModel(): VM = vm!!

    fun viewModel(): VM? = vm

    fun obtainViewModel(): VM? = vm

    /** The screen's name for the usage log. */
    open fun pageTitle(): String = pageName()

    fun currentViewModel(): VM? = vm

    val dataViewModel: VM?
        get() = vm

    /** Set-up a screen may add after its content is set. */
    open fun setupOptional() {}

    fun setupToolbarRes(backEnable: Boolean, @StringRes title: Int) = initToolbar(backEnable, getString(title))

    /** The same model, for the screens that read it as a property. */
    @get:JvmName("viewModelOrNull")
    val viewModel: VM?
        get() = vm

    /** The object that handles the screen's row actions, if the screen has one. */
    open fun getHandler(): Any? = null

    fun setActionBarTitle(backEnable: Boolean, titleStr: String) = initToolbar(backEnable, titleStr)

    /** A line under the title, such as a progress note; an empty text removes it. */
    fun setTitleText(text: String) = setSubtitle(text)
}
