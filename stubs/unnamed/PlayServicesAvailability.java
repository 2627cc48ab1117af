// Stand-in for Play services' availability check: answers from the device's installed
// com.google.android.gms package. 0: ready, 1: missing, 2: older than the minimum.
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PlayServicesAvailability {
    public static final PlayServicesAvailability INSTANCE = new PlayServicesAvailability();

    public int check(Context context, int minimum) {
        try {
            long version = context.getPackageManager().getPackageInfo("com.google.android.gms", 0).getLongVersionCode();
            return version >= minimum ? 0 : 2;
        } catch (PackageManager.NameNotFoundException exception) {
            return 1;
        }
    }
}
