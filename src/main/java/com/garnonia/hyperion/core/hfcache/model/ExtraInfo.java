package com.garnonia.hyperion.core.hfcache.model;

/**
 * The device that asks for updates.
 */
public class ExtraInfo {
    /**
     * Empty when the device id cannot be read.
     */
    public String imei;
    /**
     * PluginCacheManager sends "Android" here.
     */
    public String os;
    public String systemVersion;
    public String model;
}
