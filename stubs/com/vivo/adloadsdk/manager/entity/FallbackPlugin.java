// Stand-in for the vivo plugin framework's fallback plugin of an update.
package com.vivo.adloadsdk.manager.entity;

import java.io.Serializable;

public class FallbackPlugin implements Serializable {
    public int pluginId;
    public int version;
    public String url;
    public String md5;
    public long size;
}
