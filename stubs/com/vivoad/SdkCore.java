// Stand-in for the vivo ad SDK's core: getCode() is its code.
package com.vivoad;

import android.app.Application;

public class SdkCore {
    public static final long SDK_CODE = 6311;

    public SdkCore(Application application) {
    }

    public long getCode() {
        return SDK_CODE;
    }
}
