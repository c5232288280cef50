// Stand-in for the vivo plugin framework's record of a plugin receiver.
package com.vivo.adloadsdk.loader;

public class PluginReceiverInfo {
}
