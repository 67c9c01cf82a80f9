/*
 * Shows the image-server list screen with a toolbar titled from a string resource, and requires a
 * login before any server can be picked. The parent's server check runs only for a logged-in user.
 */
package name.sydalia.think.data;

import android.os.Bundle;

import name.sydalia.base.AppType;
import name.sydalia.think.ProManager;
import name.sydalia.think.R;
import name.sydalia.upload.PicServer;
import name.sydalia.upload.activity.ServerListActivity;

public final class ImageServerListActivity extends ServerListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setupToolbar(true, this.getString(R.string.key_pic_server_config));
    }

    @Override
    public boolean pickerServerCheck(PicServer server) {
        // A user who is not logged in is sent to the login flow, and returning false refuses this
        // pick without consulting the parent's check.
        if (!ProManager.getInstance().isLoggedIn()) {
            ProManager.getInstance().login(ImageServerListActivity.this);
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
