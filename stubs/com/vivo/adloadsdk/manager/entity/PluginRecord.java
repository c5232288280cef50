// Stand-in for the vivo plugin framework's selection record: the newest saved version and the active one.
package com.vivo.adloadsdk.manager.entity;

public class PluginRecord {
    public int latestVersion;
    public int activeVersion = -1;
}
