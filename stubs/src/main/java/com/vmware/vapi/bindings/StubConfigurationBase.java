/* Stand-in for the vAPI runtime (in-process, no network): stub configuration; this stand-in has no settings. */
package com.vmware.vapi.bindings;

public class StubConfigurationBase {
}
