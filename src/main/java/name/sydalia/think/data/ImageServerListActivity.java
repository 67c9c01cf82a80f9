package name.sydalia.think.data;

import android.os.Bundle;

import name.sydalia.account.AccountManager;
import name.sydalia.think.AppType;
import name.sydalia.think.PicServer;
import name.sydalia.think.R;
import name.sydalia.upload.activity.ServerListActivity;

/**
 * Image server list for the inbox app. Choosing a server requires a signed-in account.
 */
public final class ImageServerListActivity extends ServerListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setupToolbar(true, this.getString(R.string.key_pic_server_config));
    }

    @Override
    public boolean pickerServerCheck(PicServer server) {
        AccountManager.Companion companion = AccountManager.Companion;
        if (!companion.getInstance().isLogin()) {
            AccountManager.login(companion.getInstance(), ImageServerListActivity.this, null, 2, null);
            return false;
        }
        return super.pickerServerCheck(server);
    }

    @Override
    public void initViews() {
    }

    @Override
    public AppType appType() {
        return AppType.inbox;
    }
}
