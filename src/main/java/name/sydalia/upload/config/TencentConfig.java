/*
 * Builds the settings form for this region-based service: the parent's items, then a region input,
 * then an advanced section when the form provides one. Completeness is left to the parent's
 * hasConfig.
 */
package name.sydalia.upload.config;

import java.util.ArrayList;

import name.sydalia.upload.entity.form.AbsFormItem;
import name.sydalia.upload.entity.form.AdvanceFormContainer;
import name.sydalia.upload.entity.form.InputFormItem;
import name.sydalia.upload.entity.form.TencentForm;

public final class TencentConfig extends RegionConfig<TencentForm> {
    @Override
    public void appendItems(ArrayList<AbsFormItem> list) {
        super.appendItems(list);
        TencentForm form = this.getMForm();
        String region = this.getRegion();
        // The input starts from the stored region and saves each edit straight back into this
        // config.
        list.add(form.hintRegion(new InputFormItem.ValueCallback(region) {
            @Override
            public void setValue(String value) {
                TencentConfig.this.setRegion(value);
            }
        }));
        AdvanceFormContainer container = form.advanceContainer(this);
        // Null means no advanced section, and nothing is added.
        if (container != null) {
            list.add(container);
        }
    }
}
