package name.sydalia.think.data.export;

import name.sydalia.think.CloudExportService;
import name.sydalia.think.uq1;

@uq1(bv = {1, 0, 3}, d1 = "\0\b\n\u0002\u0018\u0002\n\u0002\b\u0003\u0010\u0003\u001a\u00020\0H\n\u00a2\u0006\u0004\b\u0001\u0010\u0002", d2 = {"Lname/sydalia/think/xs1;",
        "run", "()V", "<anonymous>"}, k = 3, mv = {1, 4, 2})
final class CloudExportRunner implements Runnable {
    public static final CloudExportRunner INSTANCE = new CloudExportRunner();

    @Override
    public final void run() {
        CloudExportService.Companion.startExport();
    }
}
