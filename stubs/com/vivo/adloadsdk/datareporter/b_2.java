// Stand-in for the vivo plugin framework's reporter, handed in by the SDK: a() is the SDK's code, a(id, data) sends one event.
package com.vivo.adloadsdk.datareporter;

import java.util.HashMap;

public abstract class b_2 implements ReportConfig {
    public abstract int a();

    public abstract void a(String eventId, HashMap data);

    @Override
    public int getType() {
        return a();
    }
}
