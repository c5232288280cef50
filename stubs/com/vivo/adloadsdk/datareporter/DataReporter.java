// Stand-in for the vivo plugin framework's reporter, handed in by the SDK: getType() is the SDK's code, report(id, data) sends one event.
package com.vivo.adloadsdk.datareporter;

import java.util.HashMap;

public abstract class DataReporter implements ReportConfig {
    public abstract void report(String eventId, HashMap data);
}
