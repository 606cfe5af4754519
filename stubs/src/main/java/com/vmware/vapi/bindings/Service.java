/* Stand-in for the vAPI runtime (in-process, no network): marks a service interface of the bindings. */
package com.vmware.vapi.bindings;

public interface Service {
}
