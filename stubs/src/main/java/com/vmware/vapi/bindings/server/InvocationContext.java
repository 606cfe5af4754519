/* Stand-in for the vAPI runtime (in-process, no network): the context of one incoming call; each call gets a fresh one. */
package com.vmware.vapi.bindings.server;

public final class InvocationContext {
}
