/*
 * Stand-in for the Fabric SDK, which no registry serves: the common type of the kits handed to
 * Fabric.with. It holds nothing.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
