/*
 * Empty abstract base type in the remote package, with no members.
 */
package com.renvaren.dmdplayground.devices.remote;

public abstract class RemoteBase {
}
