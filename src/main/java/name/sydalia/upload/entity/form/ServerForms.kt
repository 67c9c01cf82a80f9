/*
 * Contracts for the edit forms. IServerForm only marks a form type, so PicServer and AbsConfig can
 * hold any form. ITokenForm gives one item-building method per field. A nullable return means the
 * kind has no such field. IRegionForm does the same for the bucket hosts.
 */
package name.sydalia.upload.entity.form

import name.sydalia.upload.config.TokenConfig

/** The edit form of a kind of image host: it makes the form items, each bound to a field of the config. */
interface IServerForm

/** The form of a host reached with an account token: user, repository, branch and path. */
interface ITokenForm : IServerForm {
    /**
     * hintPassword, advanceContainer and cdnSwitch are nullable in the same way; a null means the
     * field is absent.
     */
    fun hintHost(helper: InputFormItem.ValueCallback): InputFormItem?
    fun hintValue(value: InputFormItem.ValueCallback): InputFormItem
    fun hintRepo(value: InputFormItem.ValueCallback): InputFormItem
    fun hintPassword(helper: InputFormItem.ValueCallback): InputFormItem?
    fun hintBranch(helper: InputFormItem.ValueCallback): InputFormItem
    fun hintKey(value: InputFormItem.ValueCallback): InputFormItem
    fun hintPath(value: InputFormItem.ValueCallback): InputFormSwitchItem
    fun <T : ITokenForm> advanceContainer(cfg: TokenConfig<T>): AdvanceFormContainer?
    fun linkUsage(): TextLinkFormItem
    fun cdnSwitch(value: FormSwitchItem.ValueCallback): FormSwitchItem?

    /** Only a host that hands out its token on sign-in has an item that fetches it. */
    fun fetchToken(callback: InputFormItem.ValueCallback): FormLskyTokenItem? = null
}

/** The form of a host that keeps files in a bucket: access key, secret and bucket. */
interface IRegionForm : IServerForm {
    /**
     * Nullable items let a bucket host leave out a field.
     */
    fun hintKey(value: InputFormItem.ValueCallback): AbsFormItem?
    fun hintValue(value: InputFormItem.ValueCallback): AbsFormItem?
    fun hintRepo(value: InputFormItem.ValueCallback): AbsFormItem?
}
