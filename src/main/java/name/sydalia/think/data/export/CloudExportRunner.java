package name.sydalia.think.data.export;

import name.sydalia.think.CloudExportService;

final class CloudExportRunner implements Runnable {
    public static final CloudExportRunner INSTANCE = new CloudExportRunner();

    @Override
    public final void run() {
        CloudExportService.Companion.startExport();
    }
}
