package name.sydalia.upload.entity.form;

import name.sydalia.think.App;
import name.sydalia.upload.R;

public final class GitCodingForm implements name.sydalia.upload.entity.form.ITokenForm {

    @java.lang.Override()
    @org.jetbrains.annotations.NotNull()
    public name.sydalia.upload.entity.form.InputFormItem hintKey(@org.jetbrains.annotations.NotNull()
    name.sydalia.upload.entity.form.InputFormItem.ValueCallback value) {
        return FormUtils.INSTANCE.tokenFormItem(value);
    }

    @java.lang.Override()
    @org.jetbrains.annotations.NotNull()
    public name.sydalia.upload.entity.form.InputFormItem hintValue(@org.jetbrains.annotations.NotNull()
    name.sydalia.upload.entity.form.InputFormItem.ValueCallback value) {
        return new name.sydalia.upload.entity.form.InputFormItem("userName", value) {

            @java.lang.Override()
            @org.jetbrains.annotations.NotNull()
            public java.lang.String hint() {
                return App.Companion.instance().getString(R.string.hint_gitcoding_username);
            }

            @java.lang.Override()
            @org.jetbrains.annotations.NotNull()
            public name.sydalia.upload.entity.form.InputFormItem.InputParam inputParam() {
                return FormUtils.INSTANCE.inputSafety();
            }
        };
    }

    @java.lang.Override()
    @org.jetbrains.annotations.NotNull()
    public name.sydalia.upload.entity.form.InputFormItem hintRepo(@org.jetbrains.annotations.NotNull()
    name.sydalia.upload.entity.form.InputFormItem.ValueCallback value) {
        return new name.sydalia.upload.entity.form.InputFormItem("bucketName", value) {

            @java.lang.Override()
            @org.jetbrains.annotations.NotNull()
            public java.lang.String hint() {
                return App.Companion.instance().getString(R.string.hint_repo_name);
            }
        };
    }

    @java.lang.Override()
    @org.jetbrains.annotations.NotNull()
    public name.sydalia.upload.entity.form.InputFormSwitchItem hintPath(@org.jetbrains.annotations.NotNull()
    name.sydalia.upload.entity.form.InputFormItem.ValueCallback value) {
        return FormUtils.INSTANCE.pathFormItem(value);
    }

    @java.lang.Override()
    @org.jetbrains.annotations.NotNull()
    public name.sydalia.upload.entity.form.InputFormItem hintBranch(@org.jetbrains.annotations.NotNull()
    name.sydalia.upload.entity.form.InputFormItem.ValueCallback helper) {
        return FormUtils.INSTANCE.branchFormItem(helper);
    }

    @java.lang.Override()
    @org.jetbrains.annotations.NotNull()
    public name.sydalia.upload.entity.form.TextLinkFormItem linkUsage() {
        return new name.sydalia.upload.entity.form.TextLinkFormItem() {

            @java.lang.Override()
            @org.jetbrains.annotations.NotNull()
            public java.lang.String textLink() {
                return "https://docs.example/upload/usage";
            }
        };
    }

    public GitCodingForm() {
        super();
    }

    @java.lang.Override()
    @org.jetbrains.annotations.Nullable()
    public <T extends name.sydalia.upload.entity.form.ITokenForm> name.sydalia.upload.entity.form.AdvanceFormContainer advanceContainer(@org.jetbrains.annotations.NotNull()
    name.sydalia.upload.config.TokenConfig<T> cfg) {
        name.sydalia.upload.entity.form.AdvanceFormContainer container = new name.sydalia.upload.entity.form.AdvanceFormContainer();
        container.addItem(hintPath(FormUtils.INSTANCE.getRepoPathInputCallback(cfg)));
        return container;
    }

    @java.lang.Override()
    @org.jetbrains.annotations.Nullable()
    public name.sydalia.upload.entity.form.InputFormItem hintPassword(@org.jetbrains.annotations.NotNull()
    name.sydalia.upload.entity.form.InputFormItem.ValueCallback helper) {
        return null;
    }

    @java.lang.Override()
    @org.jetbrains.annotations.Nullable()
    public name.sydalia.upload.entity.form.FormLskyTokenItem fetchToken(@org.jetbrains.annotations.NotNull()
    name.sydalia.upload.entity.form.InputFormItem.ValueCallback callback) {
        return ITokenForm.super.fetchToken(callback);
    }

    @java.lang.Override()
    @org.jetbrains.annotations.Nullable()
    public name.sydalia.upload.entity.form.FormSwitchItem cdnSwitch(@org.jetbrains.annotations.NotNull()
    name.sydalia.upload.entity.form.FormSwitchItem.ValueCallback value) {
        return null;
    }

    @java.lang.Override()
    @org.jetbrains.annotations.Nullable()
    public name.sydalia.upload.entity.form.InputFormItem hintHost(@org.jetbrains.annotations.NotNull()
    name.sydalia.upload.entity.form.InputFormItem.ValueCallback helper) {
        return null;
    }
}
