// Stand-in for androidx's ContextCompat.checkSelfPermission, which Maven Central doesn't serve.
package compat;

import android.content.Context;
import android.os.Process;

public final class PermissionCompat {
    private PermissionCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
