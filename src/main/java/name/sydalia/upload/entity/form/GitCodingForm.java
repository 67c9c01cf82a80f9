package name.sydalia.upload.entity.form;

import kotlin.Metadata;
import name.sydalia.think.BaseApp;
import name.sydalia.upload.R;

@Metadata(mv = {1, 5, 1}, k = 1, d1 = {"\u0000B\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0000\n\u0002\u0018\u0002\n\u0000\n\u0002\u0018\u0002\n\u0000\n\u0002\u0018\u0002\n\u0000\n\u0002\u0018\u0002\n\u0002\b\u0004\n\u0002\u0018\u0002\n\u0002\b\u0003\n\u0002\u0018\u0002\n\u0000\u0018\u00002\u00020\u0001B\u0005¢\u0006\u0002\u0010\u0002J\"\u0010\u0003\u001a\u0004\u0018\u00010\u0004\"\b\b\u0000\u0010\u0005*\u00020\u00012\f\u0010\u0006\u001a\b\u0012\u0004\u0012\u0002H\u00050\u0007H\u0016J\u0012\u0010\b\u001a\u0004\u0018\u00010\t2\u0006\u0010\n\u001a\u00020\u000bH\u0016J\u0010\u0010\f\u001a\u00020\r2\u0006\u0010\u000e\u001a\u00020\u000fH\u0016J\u0012\u0010\u0010\u001a\u0004\u0018\u00010\r2\u0006\u0010\u000e\u001a\u00020\u000fH\u0016J\u0010\u0010\u0011\u001a\u00020\r2\u0006\u0010\n\u001a\u00020\u000fH\u0016J\u0012\u0010\u0012\u001a\u0004\u0018\u00010\r2\u0006\u0010\u000e\u001a\u00020\u000fH\u0016J\u0010\u0010\u0013\u001a\u00020\u00142\u0006\u0010\n\u001a\u00020\u000fH\u0016J\u0010\u0010\u0015\u001a\u00020\r2\u0006\u0010\n\u001a\u00020\u000fH\u0016J\u0010\u0010\u0016\u001a\u00020\r2\u0006\u0010\n\u001a\u00020\u000fH\u0016J\b\u0010\u0017\u001a\u00020\u0018H\u0016¨\u0006\u0019"}, d2 = {"Lname/sydalia/upload/entity/form/GitCodingForm;", "Lname/sydalia/upload/entity/form/ITokenForm;", "()V", "advanceContainer", "Lname/sydalia/upload/entity/form/AdvanceFormContainer;", "T", "cfg", "Lname/sydalia/upload/config/TokenConfig;", "cdnSwitch", "Lname/sydalia/upload/entity/form/FormSwitchItem;", "value", "Lname/sydalia/upload/entity/form/FormSwitchItem$ValueCallback;", "hintBranch", "Lname/sydalia/upload/entity/form/InputFormItem;", "helper", "Lname/sydalia/upload/entity/form/InputFormItem$ValueCallback;", "hintHost", "hintKey", "hintPassword", "hintPath", "Lname/sydalia/upload/entity/form/InputFormSwitchItem;", "hintRepo", "hintValue", "linkUsage", "Lname/sydalia/upload/entity/form/TextLinkFormItem;", "upload_release"})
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
                return BaseApp.Companion.getSAppContext().getString(R.string.hint_gitcoding_username);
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
                return BaseApp.Companion.getSAppContext().getString(R.string.hint_repo_name);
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
        return ITokenForm.DefaultImpls.fetchToken(this, callback);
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
