package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's Kit (not served by any registry): the base of the kits Fabric.with takes.
 */
public abstract class Kit {
}
