// Stand-in for the vivo plugin framework's record of a plugin activity.
package com.vivo.adloadsdk.loader;

public class PluginActivityInfo {
}
