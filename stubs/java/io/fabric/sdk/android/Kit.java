/*
 * Stand-in for the crash-reporting SDK's kit type: a part that Fabric.with starts. Crash reporting
 * is an outside service and is not rebuilt.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
