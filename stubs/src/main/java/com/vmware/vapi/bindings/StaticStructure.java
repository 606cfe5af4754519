/* Stand-in for the vAPI runtime (in-process, no network): a structure whose fields are known at compile time. */
package com.vmware.vapi.bindings;

public interface StaticStructure extends Structure {
}
