/* Stand-in for the vAPI runtime (in-process, no network): per-call configuration; this stand-in has no settings. */
package com.vmware.vapi.bindings.client;

public class InvocationConfig {
}
