/*
 * Form items that build their own views. Each item gets its starting value from a callback and
 * reports every change back through it; the callbacks are bound to config fields elsewhere.
 * InputFormItem makes a text field whose hint and input type subclasses can override.
 * FormSwitchItem makes a checkbox. TextLinkFormItem makes a tappable usage link.
 * AdvanceFormContainer stacks other items under a heading. Each createView call builds new views.
 */
package name.sydalia.upload.entity.form

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import name.sydalia.think.KeyboardUtils

/** One item of a host's edit form. */
abstract class AbsFormItem {
    abstract fun createView(context: Context): View
}

/** A text field: shows the callback's value and hands it, and each edit, to it (so a default it shows is kept). */
open class InputFormItem @JvmOverloads constructor(
    val key: String,
    private val callback: ValueCallback,
    private val hintText: String = ""
) : AbsFormItem() {

    /**
     * Open so that subclasses can give a computed hint instead of the constructor text.
     */
    open fun hint(): String = hintText

    open fun inputParam(): InputParam = InputParam(InputType.TYPE_CLASS_TEXT)

    /**
     * The watcher is attached before setText, so the initial value also passes through setValue.
     * For example, " main " is stored as "main". ValueCallback.value keeps the starting value and
     * is not updated by edits.
     */
    override fun createView(context: Context): View = EditText(context).apply {
        hint = hint()
        inputType = inputParam().inputType
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) = callback.setValue(s.toString().trim())
        })
        setText(callback.value)
    }

    /** The value a field starts with, and where its edits go. */
    abstract class ValueCallback(val value: String) {
        abstract fun setValue(value: String)
    }

    class InputParam(val inputType: Int)
}

/** The field of the path files are kept under. */
open class InputFormSwitchItem(key: String, callback: ValueCallback, hint: String) : InputFormItem(key, callback, hint)

/** The field of a token fetched from the host. */
abstract class FormLskyTokenItem(key: String, callback: ValueCallback) : InputFormItem(key, callback)

/** An on/off option. */
class FormSwitchItem(private val title: String, private val callback: ValueCallback) : AbsFormItem() {
    /**
     * isChecked is set before the listener is attached. Unlike the text field, the starting value
     * is therefore not echoed back to the callback.
     */
    override fun createView(context: Context): View = CheckBox(context).apply {
        text = title
        isChecked = callback.value
        setOnCheckedChangeListener { _, checked -> callback.setValue(checked) }
    }

    abstract class ValueCallback(val value: Boolean) {
        abstract fun setValue(value: Boolean)
    }
}

/** A link to the host's usage notes. */
abstract class TextLinkFormItem : AbsFormItem() {
    abstract fun textLink(): String

    override fun createView(context: Context): View = TextView(context).apply {
        text = "使用说明"
        setOnClickListener { KeyboardUtils.href(context, textLink()) }
    }
}

/** The advanced items, under a heading of their own. */
class AdvanceFormContainer : AbsFormItem() {
    private val items = ArrayList<AbsFormItem>()

    fun addItem(item: AbsFormItem) {
        items.add(item)
    }

    /**
     * The children are created at build time from the items added so far. An item added after
     * createView does not appear in that view.
     */
    override fun createView(context: Context): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(TextView(context).apply { text = "高级设置" })
        items.forEach { addView(it.createView(context)) }
    }
}
