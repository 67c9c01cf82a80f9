/*
 * Builds the settings form for this region-based storage service. The parent's items come first,
 * then a region input and an optional advanced section. The config counts as complete only when
 * its key, secret, repo name and region are all filled in.
 */
package name.sydalia.upload.config;

import java.util.ArrayList;

import name.sydalia.upload.entity.form.AbsFormItem;
import name.sydalia.upload.entity.form.AdvanceFormContainer;
import name.sydalia.upload.entity.form.AliyuncsForm;
import name.sydalia.upload.entity.form.InputFormItem;

public final class AliyuncsConfig extends RegionConfig<AliyuncsForm> {
    @Override
    public void appendItems(ArrayList<AbsFormItem> list) {
        super.appendItems(list);
        AliyuncsForm form = this.getMForm();
        String region = this.getRegion();
        // The callback starts with the current region and writes each edit back into this config,
        // so the form and the stored region stay in step.
        list.add(form.hintRegion(new InputFormItem.ValueCallback(region) {
            @Override
            public void setValue(String value) {
                AliyuncsConfig.this.setRegion(value);
            }
        }));
        AdvanceFormContainer container = form.advanceContainer(this);
        // The form may return no advanced section, and null is kept out of the list.
        if (container != null) {
            list.add(container);
        }
    }

    @Override
    public boolean hasConfig() {
        // Every field must be non-empty, so a config with key, secret and repo set but region ""
        // reports false.
        return this.getSecretKey().length() > 0
                && this.getSecretValue().length() > 0
                && this.getRepoName().length() > 0
                && this.getRegion().length() > 0;
    }
}
