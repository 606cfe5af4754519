/* Stand-in for the vAPI runtime (in-process, no network): a binding type, which drives how a value becomes data and back. */
package com.vmware.vapi.bindings.type;

public interface Type {
}
