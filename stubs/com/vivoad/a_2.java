// Stand-in for the vivo ad SDK's core: a() is its code.
package com.vivoad;

import android.app.Application;

public class a_2 {
    public static final long SDK_CODE = 6311;

    public a_2(Application application) {
    }

    public long a() {
        return SDK_CODE;
    }
}
