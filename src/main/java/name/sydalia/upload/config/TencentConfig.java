package name.sydalia.upload.config;

import java.util.ArrayList;

import name.sydalia.upload.entity.form.AbsFormItem;
import name.sydalia.upload.entity.form.AdvanceFormContainer;
import name.sydalia.upload.entity.form.IServerForm;
import name.sydalia.upload.entity.form.InputFormItem;
import name.sydalia.upload.entity.form.TencentForm;

public final class TencentConfig extends RegionConfig<TencentForm> {
    @Override
    public void appendItems(ArrayList<AbsFormItem> list) {
        super.appendItems(list);
        IServerForm mForm = this.getMForm();
        TencentForm form = (TencentForm) mForm;
        String region = this.getRegion();
        list.add(form.hintRegion(new InputFormItem.ValueCallback(region) {
            // Edits made in the region field are written back into this config.
            @Override
            public void setValue(String value) {
                TencentConfig.this.setRegion(value);
            }
        }));
        IServerForm advanceForm = this.getMForm();
        AdvanceFormContainer container = ((TencentForm) advanceForm).advanceContainer(this);
        if (container != null) {
            list.add(container);
        }
    }
}
