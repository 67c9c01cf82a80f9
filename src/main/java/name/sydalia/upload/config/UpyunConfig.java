/*
 * Builds the settings form for this storage service from the parent's items, a custom-host input
 * and an optional advanced section. The config is complete only when key, secret, repo name and
 * custom host are all non-empty.
 */
package name.sydalia.upload.config;

import java.util.ArrayList;

import name.sydalia.upload.entity.form.AbsFormItem;
import name.sydalia.upload.entity.form.AdvanceFormContainer;
import name.sydalia.upload.entity.form.InputFormItem;
import name.sydalia.upload.entity.form.UpyunForm;

public final class UpyunConfig extends RegionConfig<UpyunForm> {
    @Override
    public void appendItems(ArrayList<AbsFormItem> list) {
        super.appendItems(list);
        UpyunForm form = this.getMForm();
        String customHost = this.getCustomHost();
        // The callback is seeded with the current custom host and sends each edit back to
        // setCustomHost, keeping the form and the config in step.
        list.add(form.hintCustomHost(new InputFormItem.ValueCallback(customHost) {
            @Override
            public void setValue(String value) {
                UpyunConfig.this.setCustomHost(value);
            }
        }));
        AdvanceFormContainer container = form.advanceContainer(this);
        // The form may return no advanced section, and in that case nothing is appended.
        if (container != null) {
            list.add(container);
        }
    }

    @Override
    public boolean hasConfig() {
        // The region is not required here; for example, a config with key, secret and repo set but
        // custom host "" returns false.
        return this.getSecretKey().length() > 0
                && this.getSecretValue().length() > 0
                && this.getRepoName().length() > 0
                && this.getCustomHost().length() > 0;
    }
}
