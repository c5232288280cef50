// Stand-in for the vivo plugin framework's report config: the SDK code that plugins must be made for.
package com.vivo.adloadsdk.datareporter;

public interface ReportConfig {
    int getType();
}
